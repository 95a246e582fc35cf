/*
 * Drives MainActivity in Robolectric and checks what the screen shows and what it logs. Each test
 * starts through launch, which first sets the battery to 45% charging over USB. Phone's helpers
 * then stand in for the system with battery, scan and connectivity broadcasts, and the main looper
 * is run forward so posted work is done before each assertion. Ads and analytics are checked
 * through their log lines, and the remote config through the activity's fields.
 */
package com.dorvitor.wificharger;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static android.os.Looper.getMainLooper;
import static com.dorvitor.wificharger.Phone.app;
import static com.dorvitor.wificharger.Phone.battery;
import static com.dorvitor.wificharger.Phone.broadcast;
import static com.dorvitor.wificharger.Phone.idleUntil;
import static com.dorvitor.wificharger.Phone.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The jobs of MainActivity, the test playing the phone's part, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private static final String FOUR = "Home:-45,Office:-58,Cafe:-66,Street:-81";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * A firstTime preference of true stands for a later launch, which skips the walkthrough. The
     * battery is set before create, so the first status text already shows 45%.
     */
    private void launch(boolean firstTime) {
        if (!firstTime) {
            PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("firstTime", true).commit();
        }
        battery(45, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the main looper so that the work the click posts is done before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets app time pass in steps of 0.1 s until done holds. */
    private static boolean within(int seconds, BooleanSupplier done) {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.getAsBoolean();
    }

    private static boolean logged(String tag, String text) {
        // Matches by substring, over every message logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void mainScreenTypesTheLabelAndRunsTheChronometer() {
        launch(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("Available access points: 0", text(R.id.access_points_label));
        // The label types itself out, is replaced, and types again, while the chronometer moves on
        // from 00:00.
        assertTrue(within(3, () -> text(R.id.tvChargingLabel).equals("CHARGING...")));
        assertTrue(within(3, () -> !text(R.id.tvChargingLabel).equals("CHARGING...")));
        assertNotEquals("00:00", text(R.id.chronometer));
        assertTrue(within(3, () -> text(R.id.tvChargingLabel).equals("CHARGING...")));
        controller.pause().stop().destroy();
        // After destroy the label stays as it is for 3 s, so the cycle has stopped.
        assertFalse(within(3, () -> !text(R.id.tvChargingLabel).equals("CHARGING...")));
    }

    @Test
    public void batteryStatusFollowsThePowerBroadcasts() throws Exception {
        launch(true);
        assertEquals("45% battery. WIFI + USB charging...", text(R.id.battery_status));
        battery(44, BATTERY_STATUS_DISCHARGING, 0);
        // With the plug gone and the status discharging, the text drops the USB part but keeps
        // WIFI while Wi-Fi charging is on.
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertEquals("44% battery. WIFI Charging...", text(R.id.battery_status));
    }

    @Test
    public void batteryTextBranchesOnChargingPlugAndWifiCharging() throws Exception {
        launch(true);
        // Each row pairs a status and plug with the text shown while Wi-Fi charging is on and
        // after enableWifi turns it off. Wireless plugging gives plain Charging..., and a full
        // battery on AC still reads as AC charging.
        int[][] states = {{BATTERY_STATUS_DISCHARGING, 0}, {BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB},
                {BATTERY_STATUS_FULL, BATTERY_PLUGGED_AC}, {BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_WIRELESS}};
        String[][] texts = {{"WIFI Charging...", "Discharging..."}, {"WIFI + USB charging...", "USB charging..."},
                {"WIFI + AC charging...", "AC charging..."}, {"WIFI Charging...", "Charging..."}};
        for (int i = 0; i < states.length; i++) {
            battery(50, states[i][0], states[i][1]);
            broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            assertEquals("50% battery. " + texts[i][0], text(R.id.battery_status));
            click(R.id.enableWifi);
            assertEquals("50% battery. " + texts[i][1], text(R.id.battery_status));
            // Turns Wi-Fi charging back on so the next row starts from on.
            click(R.id.enableWifi);
        }
    }

    @Test
    public void scanShowsEachNetworkAndTheStrongest() throws Exception {
        launch(true);
        scan(FOUR);
        assertEquals("Available access points: 4", text(R.id.access_points_label));
        // Each network is an icon marker, its SSID and its level, followed by two spaces.
        assertEquals(":wifi_4: Home [-45 dBm]  :wifi_3: Office [-58 dBm]  :wifi_2: Cafe [-66 dBm]  "
                + ":wifi_1: Street [-81 dBm]  ", text(R.id.wifiList));
        // The level follows the strongest network, here -45 dBm.
        assertEquals("100", text(R.id.tvWifiLevel));
        assertEquals(":wifi_4: Home [-45 dBm] --> [2 pWatt]", text(R.id.strongest_wifi));
    }

    @Test
    public void signalBucketsPickTheIconsAndTheLevelIsCapped() throws Exception {
        launch(true);
        // -49 and -50 get different icons, -60 and -69 share the orange one, and -70 gets the red
        // one.
        scan("a:-49,b:-50,c:-60,d:-69,e:-70");
        Spanned list = (Spanned) ((TextView) activity.findViewById(R.id.wifiList)).getText();
        ImageSpan[] icons = list.getSpans(0, list.length(), ImageSpan.class);
        int[] colours = {Color.rgb(67, 160, 71), Color.rgb(192, 202, 51), Color.rgb(251, 140, 0),
                Color.rgb(251, 140, 0), Color.rgb(229, 57, 53)};
        assertEquals(colours.length, icons.length);
        for (int i = 0; i < icons.length; i++) {
            BitmapDrawable icon = (BitmapDrawable) icons[i].getDrawable();
            int size = icon.getBitmap().getWidth();
            // Each icon is told apart by the colour of its centre pixel.
            assertEquals(colours[i], icon.getBitmap().getPixel(size / 2, size / 2));
        }
        assertEquals("100", text(R.id.tvWifiLevel));
        scan("a:-65,b:-65");
        // With -49 as the strongest the level reads 100, and with -65 it reads 40.
        assertEquals("40", text(R.id.tvWifiLevel));
    }

    @Test
    public void connectivityChangesShowTheirStatus() throws Exception {
        launch(true);
        Phone.connect(true);
        assertEquals(ConnectivityStatus.WIFI_CONNECTED.toString(), text(R.id.connectivity_status));
        Phone.connect(false);
        // Offline shows as the enum's text while the active network is null.
        assertEquals(ConnectivityStatus.OFFLINE.toString(), text(R.id.connectivity_status));
        controller.pause();
        // Pausing unregisters the connectivity receiver, and resume has to register it again for
        // the next change to show.
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        controller.resume();
        Phone.connect(true);
        assertEquals(ConnectivityStatus.WIFI_CONNECTED.toString(), text(R.id.connectivity_status));
    }

    @Test
    public void wifiChargingToggleStopsAndRestartsCharging() throws Exception {
        launch(true);
        scan(FOUR);
        click(R.id.enableWifi);
        // Turning Wi-Fi charging off zeroes the level, hides the charging label, disables the
        // selector and drops WIFI from the battery text. Scans made while it is off keep the level
        // at 0.
        assertEquals("0", text(R.id.tvWifiLevel));
        assertEquals(View.GONE, activity.findViewById(R.id.tvChargingLabel).getVisibility());
        assertFalse(activity.findViewById(R.id.selectWifi).isEnabled());
        assertEquals("45% battery. USB charging...", text(R.id.battery_status));
        scan(FOUR);
        assertEquals("0", text(R.id.tvWifiLevel));
        click(R.id.enableWifi);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvChargingLabel).getVisibility());
        assertTrue(activity.findViewById(R.id.selectWifi).isEnabled());
        scan(FOUR);
        // Once charging is on again, the next scan restores the level.
        assertEquals("100", text(R.id.tvWifiLevel));
    }

    @Test
    public void selectorSwitchesBetweenAllNetworksAndTheStrongest() throws Exception {
        launch(true);
        scan(FOUR);
        click(R.id.selectWifi);
        // The first click shows 2 for the same scan, and a second click brings back 100.
        assertEquals("2", text(R.id.tvWifiLevel));
        click(R.id.selectWifi);
        assertEquals("100", text(R.id.tvWifiLevel));
    }

    @Test
    public void strongestOnlyHoldsForNewScansAndAnEmptyScanShowsNone() throws Exception {
        launch(true);
        // The selector is set before any scan, and the new scan still shows 2.
        click(R.id.selectWifi);
        scan("Far:-65,Near:-45");
        assertEquals("2", text(R.id.tvWifiLevel));
        // An empty string yields no networks, since Phone.scan skips empty parts, so each field
        // shows its empty form.
        scan("");
        assertEquals("0", text(R.id.tvWifiLevel));
        assertEquals("-", text(R.id.wifiList));
        assertEquals("-", text(R.id.strongest_wifi));
        assertEquals("Available access points: 0", text(R.id.access_points_label));
    }

    @Test
    public void helpShowsTheHelpTextWithTheAccentColour() {
        launch(true);
        click(R.id.help);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.help_text), dialog.getContentView().getText().toString());
        // The OK button's text colour is the teal accent.
        assertEquals(activity.getColor(R.color.material_teal_500),
                dialog.getActionButton(DialogAction.POSITIVE).getCurrentTextColor());
    }

    @Test
    public void walkthroughRunsThreeStepsOnTheFirstLaunchOnly() {
        launch(true);
        // The walkthrough's button comes from the library's resources, and its parent is the
        // showcase overlay.
        Button next = (Button) activity.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        ShowcaseView showcase = (ShowcaseView) next.getParent();
        assertTrue(showcase.isShowing());
        // The full-charge flag stays false until the walkthrough ends.
        assertFalse(activity.bShowFullCharge);
        next.performClick();
        assertEquals("Next Step", next.getText().toString());
        next.performClick();
        assertEquals("OK", next.getText().toString());
        next.performClick();
        // Lets the overlay's closing run before it is checked.
        idleFor(1);
        assertFalse(showcase.isShowing());
        assertTrue(activity.bShowFullCharge);

        controller.pause().stop().destroy();
        // A later launch shows no walkthrough and starts with the flag set.
        launch(false);
        assertTrue(activity.bShowFullCharge);
        assertNull(activity.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button));
    }

    @Test
    public void remoteConfigTakesTheServersRow() throws Exception {
        launch(true);
        // The remote row arrives off the main thread, so this polls for up to ten seconds. The row
        // sets a wait of 3 and turns every interstitial flag on.
        assertTrue("no answer from the Parse server", idleUntil(() -> activity.bConfigLoaded));
        assertEquals(3, activity.appConfig.wait);
        assertTrue(activity.appConfig.firstAdmob && activity.appConfig.firstOther
                && activity.appConfig.initAdmob && activity.appConfig.initOther);
    }

    @Test
    public void adsShowAsTheConfigSays() throws Exception {
        launch(true);
        assertTrue(activity.bADIsShown);
        assertTrue(idleUntil(() -> activity.bConfigLoaded));
        // A fresh interstitial has no ad loaded, so the selector click logs the not-loaded line.
        activity.mADMOBInterstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        click(R.id.selectWifi);
        assertTrue(logged("TATA", "ADMOB not loaded"));
        activity.mADMOBInterstitialAd.loadAd(null);
        // After loading, waiting one second past the config's wait lets both interstitials log
        // shown.
        idleFor(activity.appConfig.wait + 1);
        assertTrue(logged("InterstitialAd", "shown"));
        assertTrue(logged("MMInterstitialAd", "shown"));
        // Clearing the log makes the next check see only the new click.
        ShadowLog.clear();
        click(R.id.selectWifi);
        assertTrue(logged("InterstitialAd", "shown"));
        // With no wait and an unloaded ad, the click logs the not-loaded line again.
        activity.appConfig.wait = 0;
        activity.mADMOBInterstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        click(R.id.selectWifi);
        assertTrue(logged("TATA", "ADMOB not loaded"));
    }

    @Test
    public void analyticsSendsAnEventPerAction() {
        // Each label below is matched together with its closing brace, so a log line whose label
        // only starts with it does not count.
        launch(false);
        click(R.id.selectWifi);
        click(R.id.enableWifi);
        click(R.id.help);
        for (String label : new String[]{"show Millennial AD INIT APP", "enableWIFI AD", "show Millennial AD selectWIFI", "Help"}) {
            assertTrue(label, logged("Tracker", "label=" + label + "}"));
        }
    }

    @Test
    public void fullChargeDialogCountsTheNetworks() throws Exception {
        launch(true);
        assertTrue(idleUntil(() -> activity.bConfigLoaded));
        scan(FOUR);
        // The flag is cleared at once, while the dialog comes only after the config's wait.
        activity.showFullChargeOLD();
        assertFalse(activity.bShowFullCharge);
        idleFor(activity.appConfig.wait + 1);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Full charge", dialog.getTitleView().getText().toString());
        // The count is the four networks from the last scan.
        assertEquals("Your phone is charging with the power of 4 WiFi networks.", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Pressing OK closes the dialog and brings up an interstitial.
        assertTrue(logged("InterstitialAd", "shown"));
    }

    @Test
    public void fiveNetworksClearTheFullChargeFlag() throws Exception {
        // Not a first launch, so the flag starts set; four networks leave it set and a fifth
        // clears it.
        launch(false);
        scan(FOUR);
        assertTrue(activity.bShowFullCharge);
        scan(FOUR + ",Park:-70");
        assertFalse(activity.bShowFullCharge);
    }

    @Test
    public void chronometerKeepsItsBaseOnRecreation() {
        launch(true);
        long base = ((Chronometer) activity.findViewById(R.id.chronometer)).getBase();
        // Five seconds pass so that a reset base would differ from the first one.
        idleFor(5);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The base is saved under ChronoTime and restored on recreation, so the counted time
        // carries on.
        assertEquals(base, saved.getLong("ChronoTime"));
        activity = controller.recreate().get();
        assertEquals(base, ((Chronometer) activity.findViewById(R.id.chronometer)).getBase());
    }
}
