package com.dorvitor.wificharger;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app in Robolectric as a phone would, playing the phone's part, and saves the
 * screen to target/screen.png. Run it with `mvn test -Dtest=Phone`, giving the phone's state as
 * -Dlevel=45 -Dstatus=2 -Dplugged=2 (BatteryManager's values), -Dwifi=SSID:dBm,... and
 * -Dconnected=true. The tests play the phone's part through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sticky ACTION_BATTERY_CHANGED that a phone keeps, with a scale of 100. */
    static void battery(int level, int status, int plugged) {
        // Sticky, so a receiver registered later gets the last state at once; with a scale of 100
        // the level is a percent.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /** Runs the main looper, with short sleeps for background threads, until done holds or ten seconds pass. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make ten seconds; the sleeps give background threads time, and
        // idle() runs what they post to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Sends a broadcast once a receiver listens for it (ReactiveNetwork subscribes on a background thread). */
    static void broadcast(Intent intent) throws InterruptedException {
        // If no receiver turns up within ten seconds, the broadcast goes out anyway and reaches
        // nobody.
        idleUntil(() -> shadowOf(app()).hasReceiverForIntent(intent));
        app().sendBroadcast(intent);
        // Runs the receiver's main-thread work before returning, so callers can check the screen
        // at once.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The phone's Wi-Fi, named in robolectric.properties. The app starts a new scan on each result;
     * a phone takes seconds for one, and Robolectric's would finish at once, again and again, so
     * here a scan finishes only when scan() says so.
     */
    @Implements(WifiManager.class)
    public static class Wifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean startScan() {
            // Reports a started scan but never finishes it; only scan() delivers results.
            return true;
        }
    }

    /** A finished Wi-Fi scan, networks given as "SSID:dBm,SSID:dBm". */
    static void scan(String networks) throws InterruptedException {
        List<ScanResult> results = new ArrayList<>();
        for (String network : networks.split(",")) {
            // Skips empty entries, so scan("") gives no networks.
            if (!network.isEmpty()) {
                String[] ssidAndLevel = network.split(":");
                // The BSSID differs by the network's index. 2412 MHz is 2.4 GHz channel 1.
                results.add(ShadowScanResult.newInstance(ssidAndLevel[0], "02:00:00:00:00:0" + results.size(), "",
                        Integer.parseInt(ssidAndLevel[1]), 2412));
            }
        }
        // Results are set before the broadcast, so the receiver reads them.
        shadowOf(app().getSystemService(WifiManager.class)).setScanResults(results);
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** A connectivity change: on Wi-Fi, or offline. */
    static void connect(boolean wifi) throws InterruptedException {
        // No active network means offline.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED)
                : null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void run() throws Exception {
        // Defaults: 45%, charging, on USB.
        battery(Integer.getInteger("level", 45), Integer.getInteger("status", BatteryManager.BATTERY_STATUS_CHARGING),
                Integer.getInteger("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        // Built after the sticky battery state, so the first screen shows it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        connect(Boolean.parseBoolean(System.getProperty("connected", "true")));
        scan(System.getProperty("wifi", "Home:-45,Office:-58,Cafe:-66,Street:-81"));
        // Three seconds let the label start typing and the views settle before the capture.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = activity.getWindow().getDecorView();
        // A phone draws each frame at its frame time; Robolectric never sets it, and the views'
        // fade-in animations would stay at their first frame.
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime",
                SystemClock.uptimeMillis());
        // Draws the whole window, status areas included, at full colour depth.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, Maven's module root when run as above.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
