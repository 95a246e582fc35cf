/*
 * Presents nearby WiFi signal strength as a charging power reading beside the device battery
 * state, while also fetching remote settings, sending analytics and showing ads. onCreate starts
 * the settings fetch and ad loading, binds the views and starts a 2-second refresh loop. onResume
 * subscribes to connectivity and access-point streams, and each scan list goes to
 * displayAccessPoints. That method recomputes the shared fields strongestWifi, totalWatt and
 * totalWIFIs and redraws the speedometer and text from them. The two toggle handlers reuse those
 * fields between scans, and many handlers decide on ads from appConfig, which is filled
 * asynchronously.
 */
package com.dorvitor.wificharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.github.glomadrian.dashedcircularprogress.DashedCircularProgress;
import com.github.pwittchen.reactivenetwork.library.ConnectivityStatus;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity {

    /**
     * Wraps the whole text in one TextAppearanceSpan, so each appended piece of a
     * SpannableStringBuilder keeps its own style.
     */
    private static SpannableString formatString(Context context, String text, int style) {
        final SpannableString styled = new SpannableString(text);
        styled.setSpan(new TextAppearanceSpan(context, style), 0, text.length(), 0);
        return styled;
    }

    Config appConfig;

    /**
     * Replaces appConfig with a new Config at once, then fills it only when the background Parse
     * query returns. Code running before the callback sees whatever the Config constructor leaves.
     */
    void getConfig() {
        appConfig = new Config();
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        ParseQuery<ParseObject> query = ParseQuery.getQuery("AppConfig");

        // The query runs off the main thread, and the callback arrives later. onCreate therefore
        // usually checks bConfigLoaded before it is set and falls back to its 5-second timer.
        query.getInBackground("tyCYvDuAWo", new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // On success, five fields are copied and only then is the flag raised. On failure,
                // appConfig keeps its constructor values and bConfigLoaded stays false.
                if (e == null) {
                    appConfig.wait = object.getInt("wait");
                    appConfig.firstAdmob = object.getBoolean("firstAdmob");
                    appConfig.firstOther = object.getBoolean("firstOther");
                    appConfig.initAdmob = object.getBoolean("initAdmob");
                    appConfig.initOther = object.getBoolean("initOther");
                    bConfigLoaded = true;
                } else {
                    // something went wrong
                    Log.d(TAG, "ha habido error" + e.getMessage());
                }
            }
        });
    }

    public static GoogleAnalytics analytics;

    public static Tracker tracker;

    /**
     * Set only by the Parse callback. onCreate reads it to choose between showing ads at once and
     * waiting 5 seconds.
     */
    public boolean bConfigLoaded = false;
    String TAG = "TATA";

    private ReactiveNetwork reactiveNetwork;
    private Subscription wifiSubscription;
    private Subscription connectivitySubscription;
    private TextView tvConnectivityStatus;
    private TextView tvWifiListLabel;
    private TextView tvWifiList;
    private TextView tvStrongestWIFI;
    private ToggleButton enableWifiToggle;
    /**
     * Mirrors the enable toggle. When false, the progress ring, speedometer and level text are
     * forced to zero and the battery text drops the "WIFI" wording.
     */
    public boolean bEnabledCharging = true;
    private ToggleButton selectWifiToggle;
    private TypeWriter tvChargingLabel;

    SpeedometerView speedometer;

    public Location lastLocation = null;
    /**
     * Step of the walkthrough: 0 and 1 move the highlight, 2 closes it, and values above 2 match
     * no case.
     */
    private int mState = 0;


    /**
     * Sum over the last scan of getWatt(level) * 1000, rebuilt from zero on every scan. It is set
     * to zero when charging is disabled or the list is empty.
     */
    float totalWatt = 0;
    private TextView tvWifiLevel;
    /**
     * Access point with the highest level in the last scan, or null when the scan was empty.
     * selectWifi reads it between scans.
     */
    ScanResult strongestWifi = null;
    /**
     * Gate for showFullCharge. It is cleared during the first-run walkthrough and set again at its
     * last step, so the full-charge path cannot fire while the walkthrough is on screen.
     */
    boolean bShowFullCharge = true;
    boolean bADIsShown = false;
    /**
     * True when the unchecked select toggle asks for the strongest access point only; false means
     * the sum of all of them.
     */
    private boolean onlyStrongestWIFI = false;

    private Chronometer mChronometer;

    private DashedCircularProgress dashedCircularProgress;

    private TextView tvBatteryStatus;
    /**
     * Raw EXTRA_LEVEL from the last battery read, not divided by the scale. The progress ring is
     * fed this raw value.
     */
    private int batteryLevel = 0;
    public boolean isCharging;
    public int chargePlug;
    public boolean usbCharge;
    public boolean acCharge;
    public boolean bMillennialFirstTime = true;
    /**
     * Size of the last non-empty scan, recorded only while charging is enabled. It is compared
     * against 5 for the full-charge trigger and shown in the full-charge dialog.
     */
    public int totalWIFIs = 0;

    private BroadcastReceiver powerMonitor = null;
    private MetaballView metaballView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Starts the remote config fetch first so it has the most time to finish before the ad
        // decisions below.
        getConfig();
        // Runs before showAds, because loadIntAD also stores lastLocation, which showAds reads.
        loadIntAD();
        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched and sent every 1800 seconds rather than one by one.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("YOUR_TRACKING_ID");

        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

        tracker.setScreenName("Main Screen");


        // Set the user interface layout for this Activity
        // The layout file is defined in the project res/layout/activity_main.xml file
        setContentView(R.layout.activity_main);

        // Broadcast receiver that refreshes the battery status on power changes
        powerMonitor = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both branches do the same refresh; the receiver is registered for connect and
                // disconnect in onResume so the status text follows plug changes.
                if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    //Do something when power connected
                    getBattery();

                }
                if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    //Do something when power disconnected
                    getBattery();

                }
            }
        };

        try {
            // Keeps the display awake only while this window is showing. Any failure here is
            // ignored so the screen still builds.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {

        }

        tvConnectivityStatus = (TextView) findViewById(R.id.connectivity_status);
        tvWifiListLabel = (TextView) findViewById(R.id.access_points_label);
        tvWifiList = (TextView) findViewById(R.id.wifiList);
        tvWifiLevel = (TextView) findViewById(R.id.tvWifiLevel);
        tvStrongestWIFI = (TextView) findViewById(R.id.strongest_wifi);
        tvBatteryStatus = (TextView) findViewById(R.id.battery_status);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        enableWifiToggle = (ToggleButton) findViewById(R.id.enableWifi); // initiate a toggle button
        selectWifiToggle = (ToggleButton) findViewById(R.id.selectWifi); // initiate a toggle button
        tvChargingLabel = (TypeWriter) findViewById(R.id.tvChargingLabel);
        myAnimation = AnimationUtils.loadAnimation(this, R.anim.textanim);
        speedometer = (SpeedometerView) findViewById(R.id.speedometer);
        metaballView = (MetaballView) findViewById(R.id.metaball);
        metaballView.setPaintMode(1);
        dashedCircularProgress = (DashedCircularProgress) findViewById(R.id.circularProgress);
        // Shows zero access points until the first scan result arrives.
        tvWifiListLabel.setText(String.format(getString(R.string.available_access_points), 0));
        // Reads the sticky battery broadcast once so batteryLevel is set before the ring below is
        // given its first value.
        getBattery();
        mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long myElapsedMillis = SystemClock.elapsedRealtime() -
                        mChronometer.getBase();
                String msg = "Elapsed milliseconds: " + myElapsedMillis;
            }
        });
        mChronometer.start();
        dashedCircularProgress.setInterpolator(new AccelerateInterpolator());
        dashedCircularProgress.setOnValueChangeListener(new DashedCircularProgress.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {

                if (value == batteryLevel) {


                }
            }
        });
        // Ring starts at the raw battery level; runnableCode later resets and refills it every 2
        // seconds.
        dashedCircularProgress.setValue(batteryLevel);
        tvChargingLabel.setCharacterDelay(100);
        tvChargingLabel.animateText("CHARGING...");

        handler = new Handler();
        // Runs the first refresh immediately; the runnable then reposts itself every 2 seconds.
        handler.post(runnableCode);
        speedometer.setLabelConverter(new SpeedometerView.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                // Tick labels are whole numbers, for example 9.6 is drawn as "10".
                return String.valueOf((int) Math.round(progress));
            }
        });
        // configure value range and ticks
        speedometer.setMaxSpeed(100);
        // With a maximum of 100, this gives major ticks at 0, 10, …, 100 and two minor ticks
        // between each pair.
        speedometer.setMajorTickStep(10);
        speedometer.setMinorTicks(2);
        // Configure value range colors
        speedometer.addColoredRange(0, 30, Color.GREEN);
        speedometer.addColoredRange(30, 70, Color.YELLOW);
        speedometer.addColoredRange(70, 100, Color.RED);
        speedometer.setSpeed(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as false, so this branch runs only on the first launch, and the key
        // is then stored as true.
        if (!prefs.getBoolean("firstTime", false)) {
            // <---- run your one time code here
            bShowFullCharge=false;
            // mark first time has runned.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstTime", true);
            // commit writes synchronously, so the flag is saved before the walkthrough starts.
            editor.commit();

            showAds();
            // On first run, interstitials are left to the walkthrough's last step, which checks
            // the firstAdmob and firstOther flags instead of the init ones.
            startWalkThrough();
        } else {
            showAds();
            try {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("show Millennial AD INIT APP")
                        .build());

                // Usually false here because the Parse callback has not yet run; then the timer
                // waits 5 seconds and reads appConfig whether or not it has loaded by then.
                if (bConfigLoaded){

                    if (appConfig.initAdmob) showIntAD();
                    if (appConfig.initOther) showMillennialInterstitial("Init APP Intento 1");
                }else {
                    new CountDownTimer(5000, 1000) {
                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            Log.d(TAG, "config loaded:"+bConfigLoaded);
                            if (appConfig.initAdmob) showIntAD();
                            if (appConfig.initOther) showMillennialInterstitial("Init APP Intento 1");
                        }
                    }.start();
                }





            } catch (Exception e) {
            }

        }
    }

    private ShowcaseView mShowcaseView;

    /**
     * Highlights the progress ring first; each press of the showcase button then runs
     * ShowcaseViewOnClick, which moves to the next target.
     */
    public void startWalkThrough() {

        mShowcaseView = new ShowcaseView.Builder(this).setTarget(
                new ViewTarget(R.id.circularProgress, this)).
                setOnClickListener(ShowcaseViewOnClick).
                setStyle(R.style.CustomShowcaseTheme2).
                setContentText("Here you can see your charge power. Green represents your current charge level").
                build();

        mShowcaseView.setButtonText("Next Step");

    }

    View.OnClickListener ShowcaseViewOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mState is read before the increment at the end, so the first button press handles
            // case 0 and moves the highlight from the ring to the enable toggle.
            switch (mState) {
                case 0:
                    mShowcaseView.setContentText("Here you can enable/disable the WiFi charging");
                    mShowcaseView.setShowcase(new ViewTarget(R.id.enableWifi, MainActivity.this), true);
                    break;
                case 1:
                    mShowcaseView.setContentText("Here you can choose charging with all WiFis or choose only the strongest");
                    mShowcaseView.setShowcase(new ViewTarget(R.id.selectWifi, MainActivity.this), true);
                    mShowcaseView.setButtonText("OK");
                    break;
                case 2:
                    // Last step: closes the walkthrough, shows the first-run ads if the config
                    // asks for them and re-enables the full-charge trigger.
                    mShowcaseView.hide();
                    if (appConfig.firstAdmob) showIntAD();
                    if (appConfig.firstOther) showMillennialInterstitial("Millenial first");
                    bShowFullCharge=true;
                    break;

            }
            mState++;
        }
    };

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the chronometer base, which is in elapsedRealtime terms, so a recreated screen
        // keeps counting from the same start.
        savedInstanceState.putLong("ChronoTime", mChronometer.getBase());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ChronoTime")) {
                mChronometer.setBase(savedInstanceState.getLong("ChronoTime"));
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    private Handler handler;

    /**
     * Re-animates the label and refills the progress ring every 2 seconds. It reposts itself, so
     * once started in onCreate it keeps running until onDestroy removes it.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            tvChargingLabel.animateText("CHARGING...");
            if (bEnabledCharging) {
                dashedCircularProgress.reset();
                dashedCircularProgress.setValue(batteryLevel);
            }
            handler.postDelayed(runnableCode, 2000);
        }
    };

    private void getBattery() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing; the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent with the current battery extras.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

        // Missing extras read as -1.
        batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so it takes the plugged branches of the status text.
        isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

        chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);
        // Percentage is level over scale, for example level 45 with scale 100 gives 0.45 and then
        // 45, printed with no decimals.
        float batteryPct = batteryLevel / (float) scale;
        batteryPct = batteryPct * 100;

        // Picks one of six texts from two facts: whether the device is charging (and from USB, AC
        // or another source) and whether WiFi charging is enabled. For example, AC charging with
        // the toggle on gives "WIFI + AC charging...".
        if (!isCharging) {
            if (!bEnabledCharging)
                tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. Discharging...");
            else
                tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. WIFI Charging...");
        } else {
            if (usbCharge) {
                if (bEnabledCharging)
                    tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. WIFI + USB charging...");
                else
                    tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. USB charging...");
            } else if (acCharge) {
                if (bEnabledCharging)
                    tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. WIFI + AC charging...");
                else
                    tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. AC charging...");

            } else {
                if (bEnabledCharging)
                    tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. WIFI Charging...");
                else
                    tvBatteryStatus.setText(new DecimalFormat("#").format(batteryPct) + "% battery. Charging...");
            }
        }
    }

    /**
     * Turns a dBm reading into the figure used for the gauge. dBm / 10 is integer division
     * truncated toward zero, so -65 gives -6, then 10^-6 * 1000 = 0.001, then times 20 = 0.02.
     */
    private float getWatt(int dBm) {
        float watt = (float) Math.pow(10, dBm / 10) * 1000;
        return watt * 20;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The action menu
     * <p>
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onPause removes both.
        registerReceiver(powerMonitor, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(powerMonitor, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));

        reactiveNetwork = new ReactiveNetwork();
        // Network work is subscribed on the io scheduler and results are observed on the main
        // thread, so the TextView updates run on the UI thread.
        connectivitySubscription = reactiveNetwork.observeConnectivity(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ConnectivityStatus>() {
                    @Override
                    public void call(ConnectivityStatus connectivityStatus) {
                        tvConnectivityStatus.setText(connectivityStatus.toString());
                    }
                });

        // Each scan list is pushed to displayAccessPoints, which rebuilds the shared scan state
        // every time.
        wifiSubscription = reactiveNetwork.observeWifiAccessPoints(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<ScanResult>>() {
                    @Override
                    public void call(List<ScanResult> scanResults) {
                        displayAccessPoints(scanResults);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(powerMonitor);
        // onResume subscribes anew, so the old subscriptions end here.
        connectivitySubscription.unsubscribe();
        wifiSubscription.unsubscribe();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting refresh loop so it does not keep touching views after the
        // screen is gone.
        handler.removeCallbacks(runnableCode);
        super.onDestroy();
    }

    /**
     * Maps dBm to an icon index: above -50 gives 4, -50 to above -60 gives 3, -60 to above -70
     * gives 2, and -70 or lower gives 1. For example -55 gives 3 and exactly -70 gives 1.
     */
    private int getSignalStrength(int level) {
        int ret = 0;

        if (level > -50)
            ret = 4;
        else if (level <= -50 && level > -60)
            ret = 3;
        else if (level <= -60 && level > -70)
            ret = 2;
        else if (level > -70)
            ret = 0;
        else ret = 1;

        return ret;
    }

    Animation myAnimation;

    /**
     * Handler for the enable toggle. It reads the toggle after the click, so isChecked already
     * holds the new state.
     */
    public void enableWifi(View view) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("enableWIFI AD")
                .build());

        if (appConfig.initOther) showMillennialInterstitial("Enable WIFI Intento 1");
        if (appConfig.initAdmob) showIntAD();
        bEnabledCharging = enableWifiToggle.isChecked();
        // When charging is off, the select toggle is disabled, so the all-or-strongest choice can
        // only change while charging is enabled.
        selectWifiToggle.setEnabled(bEnabledCharging); // selectWifiToggle is only available while charging is enabled

        // Refreshes the battery text right away because its wording depends on bEnabledCharging.
        getBattery();
        if (bEnabledCharging) {
            metaballView.setPaintMode(1);
            tvChargingLabel.setVisibility(View.VISIBLE);
            // Turning charging back on refills the ring at once instead of waiting up to 2 seconds
            // for runnableCode.
            dashedCircularProgress.setValue(batteryLevel);

        } else {
            metaballView.setPaintMode(0);
            tvChargingLabel.setVisibility(View.GONE);
            dashedCircularProgress.setValue(0);
            speedometer.setSpeed(0, true);
            tvWifiLevel.setText(new DecimalFormat("#").format(0));

        }
    }

    /**
     * Redraws the gauge from the last scan's stored values without waiting for a new scan.
     */
    public void selectWifi(View view) {

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("show Millennial AD selectWIFI")
                .build());

        if (appConfig.initOther) showMillennialInterstitial("Select WIFI Intento 1");
        if (appConfig.initAdmob) showIntAD();

        // Checked means all access points, so the stored flag is the negation.
        onlyStrongestWIFI = !selectWifiToggle.isChecked();
        if (onlyStrongestWIFI) {

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("showOnlyStrongestWIFI")
                    .build());
            if (strongestWifi == null) {
                speedometer.setSpeed(0, true);
                tvWifiLevel.setText(new DecimalFormat("#").format(0));
            } else {
                // Strongest mode uses getWatt directly, without the ×1000 applied when totalWatt
                // is summed. At -65 dBm that shows 0.02 here against 20 in the all-points sum.
                float t = getWatt(strongestWifi.level);
                speedometer.setSpeed(t, true);
                // Displayed value is capped at 100 to match the dial range, while the speedometer
                // gets the uncapped figure.
                tvWifiLevel.setText(new DecimalFormat("#").format((t > 100) ? 100 : t));
                if (bShowFullCharge && totalWIFIs>=5)
                    showFullCharge();
            }
        } else {
            speedometer.setSpeed(totalWatt, true);
            tvWifiLevel.setText(new DecimalFormat("#").format((totalWatt > 100) ? 100 : totalWatt));
            if (bShowFullCharge && totalWIFIs>=5)
                showFullCharge();
        }
    }


    com.google.android.gms.ads.InterstitialAd mADMOBInterstitialAd;
    public InterstitialAd interstitialAd;

    /**
     * Starts loading both interstitials early so they may be ready when later handlers ask to show
     * them.
     */
    public void loadIntAD() {


        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Create the interstitial.
        mADMOBInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mADMOBInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        // Begin loading your interstitial.
        mADMOBInterstitialAd.loadAd(adRequestBuilder.build());


        try {
            // MMException from initializing or creating the ad is logged and leaves interstitialAd
            // as it was, so the null checks in showMillennialInterstitial cover that case.
            MMSDK.initialize(this);

            interstitialAd = InterstitialAd.createInstance("YOUR_MILLENNIAL_PLACEMENT_ID");
            if (null != interstitialAd) {
                interstitialAd.load(this, null);
            }
        } catch (MMException e) {
            Log.e(TAG, "Error creating interstitial ad", e);
        }

        // Cached here so showAds, called later in onCreate, can branch on it.
        lastLocation = getLocation();

    }


    /**
     * Reloads the ad, then waits appConfig.wait seconds before trying to show it. The data text
     * only labels the log lines, so failures can be told apart by caller.
     */
    public void showMillennialInterstitial(final String data) {
        if (null != interstitialAd) {
            interstitialAd.load(this, null);
        }
        new CountDownTimer(appConfig.wait*1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // If the ad is not ready after the wait, the attempt is only logged and not
                // retried.
                if (interstitialAd != null && interstitialAd.isReady()) {
                    try {
                        interstitialAd.show(MainActivity.this);
                    } catch (MMException e) {
                        Log.i(TAG, "Unable to show interstitial ad content, exception occurred" + data);
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "Unable to show interstitial. Ad not loaded." + data);
                }
            }

        }.start();


    }

    public void showMoreInfo(View v) {

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("Help")
                .build());


        // A widget colour of 0 means the theme set none, so the teal resource is used instead.
        int accent = ThemeSingleton.get().widgetColor;
        if (accent == 0)
            accent = ContextCompat.getColor(this, R.color.material_teal_500);
        ChangelogDialog.create(false, accent).show(getSupportFragmentManager(), "changelog");
    }


    /**
     * Only clears the flag, so the callers' checks pass at most once until the walkthrough sets it
     * true again.
     */
    public void showFullCharge() {
        bShowFullCharge = false;
    }


    public void showFullChargeOLD() {
        bShowFullCharge = false;

        new CountDownTimer(appConfig.wait * 1000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                showFullChargeDialog();
            }
        }.start();

    }


    /**
     * Content is formatted with the last totalWIFIs count. Each of the three listeners can request
     * ads with its own log label.
     */
    public void showFullChargeDialog() {
        tracker.setScreenName("ShowFullCharge Dialog");
        new MaterialDialog.Builder(this)
                .title(R.string.title)
                .content(String.format(getResources().getString(R.string.content), totalWIFIs))
                .positiveText(R.string.agree)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (appConfig.initAdmob) showIntAD();
                        if (appConfig.initOther) showMillennialInterstitial("full charge 1");
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (appConfig.initAdmob) showIntAD();
                        if (appConfig.initOther) showMillennialInterstitial("full charge 2");
                    }
                })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (appConfig.initAdmob) showIntAD();
                        if (appConfig.initOther) showMillennialInterstitial("full charge 3");
                    }
                })
                .show();
    }


    /**
     * Called on the main thread for every scan. It rebuilds strongestWifi, totalWatt, the
     * access-point list text, the strongest-point text and the gauge, in that order.
     */
    private void displayAccessPoints(List<ScanResult> scanResults) {

        Matcher matcher;


        int signalDrawable;
        int totalAverageDBM = 0;
        int totalAverageQuality = 0;
        Bitmap bm;
        SpannableStringBuilder builder;

        // Both totals restart from zero so each scan replaces the previous values instead of
        // adding to them.
        strongestWifi = null;

        totalWatt = 0;

        Pattern wifiLevelAndSSIDPattern = Pattern.compile(":wifi_(\\d):");

        builder = new SpannableStringBuilder();

        for (ScanResult scanResult : scanResults) {

            // Keeps the first entry on ties, because only a strictly higher level replaces it.
            if (strongestWifi == null) {
                strongestWifi = scanResult;
            } else {
                if (scanResult.level > strongestWifi.level)
                    strongestWifi = scanResult;
            }


            totalAverageDBM += scanResult.level;
            // Quality maps -100 dBm to 0 and -50 dBm to 100, for example -65 gives 70.
            totalAverageQuality += ((scanResult.level + 100) * 2);

            // Each entry starts with a text marker such as ":wifi_3:", which the loop below
            // replaces with an icon image.
            builder.append(formatString(this, ":wifi_" + getSignalStrength(scanResult.level) + ": " + scanResult.SSID, R.style.SmallBlackTextAppearance));
            builder.append(formatString(this, " [" + Integer.toString(scanResult.level) + " dBm]  ", R.style.SmallGrayTextAppearance));
            // Adds 1000 times getWatt per access point. For example, two points at -65 dBm each
            // add 20, so the total is 40.
            totalWatt = totalWatt + getWatt(scanResult.level) * 1000;
        }
        if (scanResults == null) {
            tvWifiListLabel.setText(String.format(getString(R.string.available_access_points), 0));
            tvWifiList.setText("-");
            totalWatt = 0;
            tvWifiLevel.setText(new DecimalFormat("#").format(0));
            speedometer.setSpeed(totalWatt, true);
        } else if (scanResults.size() > 0) {
            // The label shows the count for this scan, for example 7 access points.
            tvWifiListLabel.setText(String.format(getString(R.string.available_access_points), scanResults.size()));
            float averageDBm = ((float) totalAverageDBM) / scanResults.size();
            float average_quality = ((float) totalAverageQuality) / scanResults.size();

            if (!bEnabledCharging) {
                totalWatt = 0;
                tvWifiLevel.setText(new DecimalFormat("#").format(0));
                speedometer.setSpeed(totalWatt, true);
            } else {
                tvWifiLevel.setText(new DecimalFormat("#").format((totalWatt > 100) ? 100 : totalWatt));
                // totalWIFIs is updated only while charging is enabled, so it keeps the earlier
                // count while charging is off.
                totalWIFIs = scanResults.size();
                if (totalWIFIs >= 5 && bShowFullCharge)
                    showFullCharge();
            }

            // Replace each ":wifi_N:" marker with the matching signal icon
            final Pattern pattern = Pattern.compile(":wifi_(\\d):");
            final Matcher m = pattern.matcher(builder);
            bm = null;
            // Icons are scaled to the font ascent so they sit at text height on the baseline.
            int textSize = (int) -tvWifiList.getPaint().ascent();
            while (m.find()) {
                signalDrawable = R.drawable.ic_signal_wifi_off_white_48dp;
                // The group is a single digit. The marker text built above always puts a value
                // from getSignalStrength, 1 to 4, there. Any other digit falls back to the "off"
                // icon.
                final int type = Integer.parseInt(m.group(1));
                switch (type) {
                    case 0:
                        signalDrawable = R.drawable.ic_signal_wifi_0_bar_white_48dp;
                        break;
                    case 1:
                        signalDrawable = R.drawable.ic_signal_wifi_1_bar_white_48dp;
                        break;
                    case 2:
                        signalDrawable = R.drawable.ic_signal_wifi_2_bar_white_48dp;
                        break;
                    case 3:
                        signalDrawable = R.drawable.ic_signal_wifi_3_bar_white_48dp;
                        break;
                    case 4:
                        signalDrawable = R.drawable.ic_signal_wifi_4_bar_white_48dp;
                        break;
                }

                // A fresh bitmap is decoded for every marker because each access point can need a
                // different icon. The full-size original is recycled once the scaled copy exists.
                Bitmap original = BitmapFactory.decodeResource(getResources(), signalDrawable);
                bm = Bitmap.createScaledBitmap(original, textSize, textSize, true);
                original.recycle();
                final ImageSpan imageSpan = new ImageSpan(this, bm, ImageSpan.ALIGN_BASELINE);
                // The span covers the whole marker text, so the marker characters are drawn as the
                // icon instead of as text.
                builder.setSpan(imageSpan, m.start(), m.end(), 0);
            }

            tvWifiList.startAnimation(myAnimation);
            // Sets a copy of the built text; the animation was started just before, so the new
            // list appears with it.
            tvWifiList.setText(builder.subSequence(0, builder.length()));

        } else {
            tvWifiListLabel.setText(String.format(getString(R.string.available_access_points), 0));
            tvWifiList.setText("-");
            totalWatt = 0;
            tvWifiLevel.setText(new DecimalFormat("#").format(0));

        }

        // After the counts, the gauge follows the mode: zero when charging is off, the strongest
        // point alone, or the summed totalWatt.
        if (!bEnabledCharging)
            speedometer.setSpeed(0);
        else if (onlyStrongestWIFI) {
            if (strongestWifi == null) {
                speedometer.setSpeed(0, true);
                tvWifiLevel.setText(new DecimalFormat("#").format(0));
            } else {
                float t = getWatt(strongestWifi.level);
                speedometer.setSpeed(t, true);
                tvWifiLevel.setText(new DecimalFormat("#").format((t > 100) ? 100 : t));
                if (bShowFullCharge && totalWIFIs>=5)
                    showFullCharge();

            }
        } else
            speedometer.setSpeed(totalWatt, true);

        // The strongest-point line is rebuilt from scratch, with the same marker format as the
        // list plus its getWatt value in two decimals.
        if (strongestWifi == null) {
            tvStrongestWIFI.setText("-");
        } else {

            builder = new SpannableStringBuilder();
            builder.append(formatString(this, ":wifi_" + getSignalStrength(strongestWifi.level) + ": " + strongestWifi.SSID, R.style.SmallBlackTextAppearance));
            builder.append(formatString(this, " [" + Integer.toString(strongestWifi.level) + " dBm]" + " --> [" + new DecimalFormat("#.##").format(getWatt(strongestWifi.level)) + " pWatt]", R.style.SmallGrayTextAppearance));
            matcher = wifiLevelAndSSIDPattern.matcher(builder);

            bm = null;
            int textSize = (int) -tvStrongestWIFI.getPaint().ascent();
            while (matcher.find()) {
                signalDrawable = R.drawable.ic_signal_wifi_off_white_48dp;
                final int type = Integer.parseInt(matcher.group(1));
                switch (type) {
                    case 0:
                        signalDrawable = R.drawable.ic_signal_wifi_0_bar_white_48dp;
                        break;
                    case 1:
                        signalDrawable = R.drawable.ic_signal_wifi_1_bar_white_48dp;
                        break;
                    case 2:
                        signalDrawable = R.drawable.ic_signal_wifi_2_bar_white_48dp;
                        break;
                    case 3:
                        signalDrawable = R.drawable.ic_signal_wifi_3_bar_white_48dp;
                        break;
                    case 4:
                        signalDrawable = R.drawable.ic_signal_wifi_4_bar_white_48dp;
                        break;
                }

                // This text has only one marker, so the icon is decoded once and reused.
                if (bm == null) {
                    Bitmap original = BitmapFactory.decodeResource(getResources(), signalDrawable);
                    bm = Bitmap.createScaledBitmap(original, textSize, textSize, true);
                    original.recycle();
                }
                final ImageSpan imageSpan = new ImageSpan(this, bm, ImageSpan.ALIGN_BASELINE);
                builder.setSpan(imageSpan, matcher.start(), matcher.end(), 0);
            }
            tvStrongestWIFI.startAnimation(myAnimation);
            tvStrongestWIFI.setText(builder.subSequence(0, builder.length()));
        }


    }


    /**
     * Returns null on API 23 and above when neither location permission is granted. Otherwise it
     * returns the network provider's cached fix, which can itself be null when none is stored.
     */
    public Location getLocation() {

        // the LocationManager gives location services
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // this provider used is to access locations only from networks
        String provider = LocationManager.NETWORK_PROVIDER;

        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // get the last know location from the provider
        return locationManager.getLastKnownLocation(provider);

    }

    /**
     * Loads the banner in the layout; bADIsShown turns true once a banner has loaded.
     */
    private void showAds() {
        AdView mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequestLoc;

        if (lastLocation != null) {
            Log.d(TAG, "AD con localizacion");
            adRequestLoc =
                    new AdRequest.Builder()
                            .build();
        } else {
            Log.d(TAG, "AD sin localizacion");
            adRequestLoc =
                    new AdRequest.Builder()
                            .build();

        }

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bADIsShown = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
        mAdView.loadAd(adRequestLoc);

    }

    /**
     * If the interstitial is not loaded yet, this schedules itself again after appConfig.wait
     * seconds. It keeps retrying until an ad loads, then shows it and loads the next one.
     */
    private void showIntAD() {

        // The interstitial can be shown only after its load finishes; until then the else branch
        // keeps polling.
        if (mADMOBInterstitialAd.isLoaded()) {
            mADMOBInterstitialAd.show();
            // A shown interstitial is used up, so the next one starts loading now.
            mADMOBInterstitialAd.loadAd(new AdRequest.Builder().build());

            // The event is sent only when an ad was actually shown, not for each attempt.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel("show interstitial ADMOB 3A")
                    .build());

            Log.d(TAG, "ADMOB INT show");
        } else {

            Log.d(TAG, "ADMOB not loaded");
            // A timer of 0 would finish within this call and recurse, so a retry waits 1 s at least.
            new CountDownTimer(Math.max(appConfig.wait, 1) * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    showIntAD();
                }
            }.start();
        }
    }
}
