package com.belvidor.focusme.Utils;

/**
 * One active group as the browser extension sees it in toFF.
 */
public class FirefoxData
{
    public String uuid;
    public String type;
    /**
     * sites is a single string, not a list.
     */
    public String sites;
    public String trigger;
}
