/*
 * Stand-in for the extension's download server, which can't be had here: serves the files under
 * stubs/download-server/files over HTTPS from 127.0.0.1:443. Its certificate is made at run time with
 * keytool, for downloads.example, in the trust store that the JVM was given
 * (-Djavax.net.ssl.trustStore); stubs/download-server/hosts points that name at this machine
 * (-Djdk.net.hosts.file).
 */
package downloadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer
{
    private final HttpsServer m_server;

    private DownloadServer(HttpsServer server)
    {
        m_server = server;
    }

    /**
     * Makes the certificate unless the trust store holds it already. The JVM reads its trust store
     * once, at its first TLS connection, so this comes before any.
     */
    public static void makeCertificate() throws Exception
    {
        String store = System.getProperty("javax.net.ssl.trustStore");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        if (!new File(store).exists())
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example",
                    "-keystore", store, "-storepass", password, "-keypass", password)
                    .inheritIO().start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
        }
    }

    public static DownloadServer start(File root) throws Exception
    {
        makeCertificate();
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        return new DownloadServer(server);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException
    {
        File file = new File(root, exchange.getRequestURI().getPath());
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public void stop()
    {
        m_server.stop(0);
    }
}
