package com.dorvitor.wificharger;

/**
 * Remote settings of the ads, read from the AppConfig row. The defaults stand until the fetch
 * succeeds: no interstitials, and a wait above 0, since showIntAD reschedules itself after wait
 * seconds and a CountDownTimer of 0 would finish within the same call.
 */
public class Config {
    public int wait = 5;
    public boolean firstAdmob = false;
    public boolean firstOther = false;
    public boolean initAdmob = false;
    public boolean initOther = false;
}
