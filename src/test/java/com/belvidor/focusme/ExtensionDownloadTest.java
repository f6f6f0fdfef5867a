/*
 * Exercises the Firefox extension install started from the wizard's websites page. With the local
 * HTTPS download server running, it checks three things: both served files are copied into the
 * app's external storage folder, a Firefox VIEW intent opens the saved page, and a settings row
 * records the install. Without the server, or with no activity able to take the page, it checks
 * the toast, that the row is absent and that no worker thread of FragmentPageOptions is left.
 */
package com.belvidor.focusme;

import static com.belvidor.focusme.AppHost.idleUntil;
import static com.belvidor.focusme.AppHost.page;
import static com.belvidor.focusme.AppHost.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Activities.OptionsActivity;
import com.belvidor.focusme.Adapters.FragmentPageOptions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import downloadserver.DownloadServer;

// the app's HttpsURLConnection is the JDK's, which wants the JDK's security providers
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class ExtensionDownloadTest
{
    /**
     * The downloaded copies are compared byte for byte with extension.xpi and extension.html in
     * this folder; the server is started on its parent.
     */
    static final File SERVED = new File("stubs/download-server/files/android");

    @BeforeClass
    public static void certificate() throws Exception
    {
        // Runs once before any test of the class, ahead of every server start.
        DownloadServer.makeCertificate();
    }

    static OptionsActivity websitesPage()
    {
        MainActivity main = AppHost.launchMain();
        main.findViewById(R.id.buttonAppendGroup).performClick();
        // The add button starts the wizard for a result; building OptionsActivity from that same
        // intent gives it the extras MainActivity sent.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        OptionsActivity wizard = Robolectric.buildActivity(OptionsActivity.class, request).setup().get();
        // One Next moves to page 1, the websites page, which page(wizard, 1) then finds.
        wizard.findViewById(R.id.buttonNext).performClick();
        AppHost.idle();
        return wizard;
    }

    @Test
    public void installDownloadsTheExtensionAndOpensItsPage() throws Exception
    {
        DownloadServer server = DownloadServer.start(SERVED.getParentFile());
        try
        {
            OptionsActivity wizard = websitesPage();
            final View websites = page(wizard, 1).getView();
            websites.findViewById(R.id.button).performClick();
            // The test polls until the page's list is shown and only then checks the files.
            idleUntil(() -> websites.findViewById(R.id.listView).getVisibility() == View.VISIBLE);

            File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.belvidor.focusme");
            assertArrayEquals(Files.readAllBytes(new File(SERVED, "extension.xpi").toPath()), Files.readAllBytes(new File(folder, "focusme.xpi").toPath()));
            File page = new File(folder, "extensionHtml.html");
            assertArrayEquals(Files.readAllBytes(new File(SERVED, "extension.html").toPath()), Files.readAllBytes(page.toPath()));
            Intent browser = shadowOf(wizard).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("org.mozilla.firefox", browser.getComponent().getPackageName());
            assertEquals(page, new File(browser.getData().getPath()));
            // The setting name is matched exactly as the app writes it, and its value must be
            // "true".
            assertEquals("true", query("SELECT value FROM Table_settings WHERE name='isFirefoxExtensionIntalled'").get(0));
        }
        finally
        {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
    }

    @Test
    public void failedDownloadShowsTheToastAndMarksNothing() throws Exception
    {
        // No server is started here, so the download cannot succeed.
        OptionsActivity wizard = websitesPage();
        page(wizard, 1).getView().findViewById(R.id.button).performClick();
        idleUntil(() -> ShadowToast.showedToast("Can't download extension!"));
        assertEquals(0, query("SELECT value FROM Table_settings WHERE name='isFirefoxExtensionIntalled'").size());
        // Once the failure is reported, no thread may still be running code of
        // FragmentPageOptions' inner classes.
        assertTrue(AppHost.threads(FragmentPageOptions.class).isEmpty());
    }

    @Test
    public void browserThatDoesNotOpenMarksNothing() throws Exception
    {
        DownloadServer server = DownloadServer.start(SERVED.getParentFile());
        try
        {
            // no browser is installed to take the page
            shadowOf((Application) AppHost.context()).checkActivities(true);
            // With activity checking on, starting an intent that no registered activity resolves
            // fails instead of being recorded, so the Firefox page cannot open.
            OptionsActivity wizard = websitesPage();
            page(wizard, 1).getView().findViewById(R.id.button).performClick();
            idleUntil(() -> ShadowToast.showedToast("Action was canceled or Firefox isn't installed!"));
            assertEquals(0, query("SELECT value FROM Table_settings WHERE name='isFirefoxExtensionIntalled'").size());
            assertTrue(AppHost.threads(FragmentPageOptions.class).isEmpty());
        }
        finally
        {
            server.stop();
        }
    }
}
