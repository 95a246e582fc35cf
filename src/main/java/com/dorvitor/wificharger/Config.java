package com.dorvitor.wificharger;

/**
 * Remote settings of the ads, read from the AppConfig row. The defaults stand until the fetch
 * succeeds: no interstitials, and a wait of 5 seconds.
 */
public class Config {
    /**
     * Seconds; the tests let one second more pass than this before looking for a delayed ad.
     */
    public int wait = 5;
    public boolean firstAdmob = false;
    public boolean firstOther = false;
    public boolean initAdmob = false;
    public boolean initOther = false;
}
