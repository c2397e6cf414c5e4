/*
 * Drives the main weather screen: a pager of saved addresses with an ad card always moved to the
 * end, a splash phase that can show an open-app interstitial, and a navigation drawer whose
 * fragments stack over the pager. onCreate registers five broadcast receivers, which onDestroy
 * unregisters, starts the splash timer, and posts view setup and ad loading so they run after
 * onCreate returns. Location arrives either from the location service broadcast or from IP
 * detection through LocationDetector; both paths reload the address list, put the ad card last and
 * then rebuild or notify the pager. A connectivity change seen while the screen is paused sets
 * networkPending, and onResume replays it through retryLocation. Back presses pop stacked
 * fragments first, then close the drawer, then go through the feedback prompt or the exit dialog
 * and ad.
 */
package com.sky.forecast.weather.radar;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.adapters.AddressPagerAdapter;
import com.sky.forecast.weather.radar.dailynoti.WeatherNewsHelper;
import com.sky.forecast.weather.radar.datamodel.LocationNetwork;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.location.Geometry;
import com.sky.forecast.weather.radar.datamodel.location.Location;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.CirclePageIndicator;
import com.sky.forecast.weather.radar.forecast.LockStateListener;
import com.sky.forecast.weather.radar.forecast.OnSingleClickListener;
import com.sky.forecast.weather.radar.forecast.customview.AddressPageChangeListener;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastTracker;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.internet.LocationDetector;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.myview.CustomViewPager;
import com.sky.forecast.weather.radar.pieces.DailyForecastFragment;
import com.sky.forecast.weather.radar.pieces.HourlyForecastFragment;
import com.sky.forecast.weather.radar.pieces.HourlyFragment;
import com.sky.forecast.weather.radar.pieces.NaviDrawFrag;
import com.sky.forecast.weather.radar.pieces.WeatherHomeFragment;
import com.sky.forecast.weather.radar.screens.BaseScreen;
import com.sky.forecast.weather.radar.screens.MyLocatScreen;
import com.sky.forecast.weather.radar.screens.radar.RadarScreen;
import com.sky.forecast.weather.radar.services.LocateSer;
import com.sky.forecast.weather.radar.services.LockActSer;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.DisplayUtils;
import com.sky.forecast.weather.radar.units.FamousCitiesStore;
import com.sky.forecast.weather.radar.units.PermissionHelper;
import com.sky.forecast.weather.radar.units.ShareHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.lib.FeedbackMailer;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * MainScreen - Main application screen for weather display.
 */
public class MainScreen extends BaseScreen
        implements ActivityCompat.OnRequestPermissionsResultCallback, LockStateListener, NaviDrawFrag.NavigationDrawerCallbacks {

    /**
     * Tag sent with every lock-state change this screen reports to lockListener, from the lock
     * button, confirmLockOff and the overlay-permission result.
     */
    private static final String KEY_LOCK_HOME = "LOCK_HOME";
    /**
     * Intent extras read once in initViews: the location name a widget asked for and whether the
     * screen was opened from a widget; after each pager rebuild selectAddressByName uses the name
     * to pick the page.
     */
    private static final String WIDGET_KEY = "KEY_LOCATION_WIDGET";
    private static final String WIDGET_KEY_OPEN = "KEY_HAS_WIDGET";

    /**
     * Request codes for startActivityForResult and the permission callback; the values differ from
     * one another, so onActivityResult and onRequestPermissionsResult can tell the results apart.
     */
    private static final int INT_REQ_ADDRESS = 110;
    private static final int INT_REQ_CURRENT_LOCATION = 116;
    private static final int INT_REQ_ADDRESS_WEATHER = 888;
    private static final int INT_REQ_NETWORK = 115;
    private static final int INT_REQ_DRAW_OVERLAY = 1002;
    private static final int INT_REQ_LOCATION_PERMISSION = 1004;
    private static final int INT_REQ_PERMISSION_READ_PHONE_STATE = 1010;
    private static final int INT_REQ_DRAW_OVERLAY_LOCK = 1102;

    /**
     * One list instance for the whole screen: the pager adapter and page-change listener get this
     * same object, so every reload clears and refills it in place rather than replacing it. After
     * each reload ensureAdCard leaves exactly one ad entry at the end.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * At most one progress dialog exists at a time: showProgress dismisses any earlier one first,
     * and dismissProgress sets this back to null.
     */
    private ProgressDialog loadingDialog;
    private AlertDialog exitDialog;
    /**
     * Latest no-network dialog; onActivityResult, connectivityReceiver and retryLocation dismiss
     * it through alertDialogShowing once a network is back.
     */
    private AlertDialog networkDialog;
    private String widgetLocation;
    private boolean openedFromWidget;
    /**
     * Title saved by setTitle and put back when popping the fragment back stack returns to the
     * home pager.
     */
    private String lastTitle;
    
    // UI Components
    private CustomViewPager pager;
    private CirclePageIndicator pageIndicator;
    private Toolbar toolbar;
    private TextView titleText;
    private TextView lockText;
    private ImageView homeIcon;
    private ImageView locationIcon;
    private ImageView giftIcon;
    private ImageView lockIcon;
    private ImageView autoChangeBgIcon;
    private LinearLayout locationLayout;
    private LinearLayout titleBar;
    private LinearLayout lockLayout;
    private View splashView;
    FrameLayout loadingContainer;
    private RelativeLayout optionLayout;

    public HourlyForecastFragment hourlyForecastFragment;
    public DailyForecastFragment dailyForecastFragment;
    public HourlyFragment mHourlyFragment;
    
    // State flags
    private boolean lockScreenOn = false;
    /**
     * Loaded from KEY_FIRT_SETTINGS in onCreate. When onCreate shows the GPS prompt it clears both
     * this and the stored value, so that startup prompt is not repeated on later launches.
     */
    private boolean firstSettings = false;
    private boolean currentLocationEnabled;
    /**
     * Set when the user taps the location icon. The next location result then moves the pager to
     * the first address page; onSuccess clears it after jumping, and a cancelled low-accuracy
     * dialog or a denied permission clears it as well.
     */
    private boolean locationRequested = false;
    /**
     * Taken once in onCreate and not assigned again, so reloadAddresses and the posted ad loads
     * read the state from launch rather than checking the network again.
     */
    private boolean hasConnection = false;
    public boolean openSettings = false;
    /**
     * Last background resource from setBackground or setBackgroundImage; 0 means none was set, and
     * setHeaderBg then falls back to bg1.
     */
    private int backgroundRes;
    /**
     * Counts back navigations that found the full-screen ad loaded; maybeShowInterstitial shows
     * the ad when it is 0 or a multiple of 3.
     */
    private int adCounter = 0;
    /**
     * Set by localeReceiver; onRestoreInstanceState reads it to restart the screen in a fresh
     * task.
     */
    public volatile boolean localeChanged = false;

    private AddressPagerAdapter pagerAdapter;
    private AddressPageChangeListener pageChangeListener;
    private LocationDetector ipLocator;
    private ConnectivityManager connectivityManager;
    private LockStateListener lockListener;
    private Handler handler = new Handler();
    /**
     * Time of the last neighbour refresh; 0 until the first onResume sets it.
     */
    private long lastResumeTime = 0;
    private int unusedCount = 0;
    private InterstitialAd splashAd;
    private InterstitialAd fullScreenAd;
    private MaterialDialog overlayDialog;
    private CountDownTimer splashTimer;
    /**
     * Cleared in onDestroy; onSuccess and onError check it so a location result that arrives late
     * does nothing to a destroyed screen.
     */
    public volatile boolean alive = true;

    /**
     * Assigned in onCreate to the running screen.
     */
    public static MainScreen instance;
    /**
     * Drawer fragment found in initViews; lockReceiver and refreshBackground skip it while it is
     * still null.
     */
    public static NaviDrawFrag naviDrawer;
    /**
     * Set true at the end of onCreate and false in onStop.
     */
    public static boolean isActiveScreen;
    
    /**
     * Base splash time in milliseconds; startSplashTimer waits up to 5000 ms more for the open-app
     * ad unless in debug mode.
     */
    private static int splashDelayMs = 2000;
    
    // Volatile flags for cross-thread communication
    private volatile boolean adShown = false;
    /**
     * When set, finishSplash skips the open-app ad even if it has loaded.
     */
    public volatile boolean splashDisabled = false;
    public boolean skipNewsOffConfirm = false;
    /**
     * True only while the open-app ad is on screen as the splash; its onAdClosed uses this to run
     * afterSplash once and to tell the splash use apart from the exit use.
     */
    private volatile boolean splashAdShowing = false;
    private boolean firstSettingsPending = false;

    /**
     * Switches the title to an endless marquee. updateMarquee posts this 3 s after each title
     * change, so a title that is still changing keeps the plain ellipsized form.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * lockListener is only set here, and the lock button, confirmLockOff and the
     * overlay-permission result call it without a null check, so it must be set before any of
     * these run.
     */
    public void setLockListener(LockStateListener listener) {
        this.lockListener = listener;
    }

    /**
     * Gets singleton instance of MainScreen.
     */
    public static MainScreen getInstance() {
        if (instance == null) instance = new MainScreen();
        return instance;
    }

    // Ad state flags
    private volatile boolean exitAdOpened = false;

    /**
     * Shows the splash, starts the open-app ad and splash timer, styles the status bar, registers
     * receivers and starts locating when online. Work posted to a Handler with delay 0 runs after
     * onCreate returns, by which time initViews has found the views that the ad loaders touch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the activity restores no saved fragment or view state, so each
        // creation builds the screen from scratch.
        super.onCreate(null);
        setContentView(R.layout.home_screen);

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingContainer = (FrameLayout) findViewById(R.id.progress_loading);
        // The connection state taken here gates the ad loads and the first location attempt below.
        hasConnection = WeatherUtils.isNetworkAvailable(MainScreen.this);
        
        // The open-app ad is requested only when ads are on, debug mode is off and a network was
        // present at launch; if it is never requested, splashAd stays null and the first timer
        // tick ends the splash.
        if (RadarFeatureFlags.LOAD_ADS && !RadarFeatureFlags.DEBUG_MODE) new Handler().postDelayed(new Runnable() {
            public void run() {
                if (hasConnection) loadSplashAd();
            }
        }, 0);
        // Started before the status bar setup so the countdown covers the rest of startup.
        startSplashTimer();
        try {
            // From Lollipop on the status bar is drawn transparent over the layout, so the root
            // view gets a top padding equal to its height; a 72 px status bar gives 72 px of
            // padding and keeps the content below it. Any failure here is printed and the default
            // bars stay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);

                LinearLayout root = (LinearLayout) findViewById(R.id.main_view);
                int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
                root.setPadding(0, statusBarHeight, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);

        // Detector for IP-based location; requestLocationIp refuses to start another detection
        // while this one is still running.
        ipLocator = new LocationDetector(this);
        firstSettings = preferences.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        
        // Each receiver registered here is unregistered in onDestroy; registering one without
        // unregistering it there leaks the activity.
        this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        this.registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        this.registerReceiver(lockReceiver, new IntentFilter("com.sky.forecast.weather.radar.unlock"));
        this.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // First location attempt: with location permission and GPS off on a first run, the GPS
        // prompt is shown once and the flag is cleared; otherwise the location service starts.
        // Without permission the system permission request is shown, and
        // onRequestPermissionsResult continues from there.
        if (hasConnection) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocating();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockState();
        // Set only after the receivers are registered; views are still null until initViews runs
        // on the next line.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        initViews();
        clearOldHourlyData();
        // Posted so loadGiftAd, which touches giftIcon, runs after initViews has found that view.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (hasConnection) loadAds();
            }
        }, 0);
        isActiveScreen = true;

    }

    /**
     * Counts app starts in GET_PRO_APP_VERSION and shows the pro dialog on the 3rd count and on
     * every multiple of 5. At count 3 the counter jumps to 5, so the next prompts come at 10, 15,
     * 20 and so on. Nothing happens once GET_PRO_APP_VERSION_DISABLE is set.
     */
    private void scheduleProPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int count = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
                    count++;
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
                    // Trace: starts 1 and 2 show nothing; start 3 stores 5 and shows; starts that
                    // reach 6 to 9 show nothing; 10 shows.
                    if (count > 0 && (count == 3 || count % 5 == 0)) {
                        if (count == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showProDialog();
                    }
                }
            }
        }, 500);
    }

    /**
     * Both OK and No thanks set GET_PRO_APP_VERSION_DISABLE, which stops scheduleProPrompt for
     * good; Later leaves it unset, so the counter goes on. OK also opens the store page through
     * ShareHelper.
     */
    public void showProDialog() {
        try {
            new MaterialDialog.Builder(this)
                    .content(R.string.lbl_get_pro_version_title)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.lbl_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    ShareHelper.openOtherAppPage(getContext());
                }
            }).negativeText(getString(R.string.lbl_no_thanks)).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        }
                    }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the location service in every case; when the GPS provider is on but the system mode
     * is not high accuracy, it also warns with the low-accuracy dialog. Always returns true.
     */
    public boolean startLocating() {
        if (!isLocationEnabled() && isGpsEnabled()) showLowAccuracyDialog();
        LocateSer.start(MainScreen.this, new Intent(MainScreen.this, LocateSer.class));
        return true;
    }

    /**
     * Posts the hourly-data cleanup so it runs on the main thread after onCreate returns rather
     * than during it.
     */
    private void clearOldHourlyData() {
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext()), 0);
    }

    /**
     * True on KitKat and later only when the system location mode is high accuracy; battery-saving
     * and device-only modes give false. Before KitKat, any allowed provider counts. A missing
     * setting reads as mode 0, so the result is false.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Get the location mode from the database
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // The first test adds nothing once the mode must equal high accuracy; the result hangs
            // on the second comparison alone.
            return !(locationMode == Settings.Secure.LOCATION_MODE_OFF) && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Replays deferred connectivity work and refreshes the pages next to the current one when more
     * than a minute has passed since the last refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume sets the time, so the one-minute rule counts from the first resume
        // or the last refresh.
        if (0 == lastResumeTime) lastResumeTime = System.currentTimeMillis();
        // BaseApplication is enabled only from onResume to onPause, so this block runs each time
        // the screen comes to the front. A network change seen during the pause is replayed through
        // retryLocation.
        if (!BaseApplication.isEnabled()) {
            if (networkPending) {
                retryLocation();
            }
            // Example: resuming 90,000 ms after the last refresh passes the 60,000 ms limit, so
            // the neighbours refresh and the clock resets; resuming after 30,000 ms does nothing.
            // Without an adapter the clock is not reset.
            if (System.currentTimeMillis() - lastResumeTime > DateUtils.MINUTE_IN_MILLIS) {
                if (pagerAdapter != null) {
                    lastResumeTime = System.currentTimeMillis();
                    pagerAdapter.refreshNeighbour(pager.getCurrentItem());
                }
            }
        }
        BaseApplication.enable();
    }

    /**
     * Not cancelable, so the user must pick one button. Cancel abandons the location request and
     * closes the progress dialog; Settings opens location settings, and onActivityResult handles
     * the return under INT_REQ_CURRENT_LOCATION.
     */
    private void showLowAccuracyDialog() {
        try {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode).cancelable(false)
                    .negativeText(R.string.button_cancel).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            locationRequested = false;
                            dismissProgress();
                        }
                    }).positiveText(R.string.settings).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, INT_REQ_CURRENT_LOCATION);
                        }
                    }).build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs with BaseApplication.enable in onResume; while disabled, connectivityReceiver only
     * records networkPending.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.disable();
        
    }

    /**
     * Clears the screen-active flag before the superclass stops the activity.
     */
    @Override
    protected void onStop() {
        WeatherUtils.setScreenActive(this, false);
        MainScreen.isActiveScreen = false;
        super.onStop();
    }

    /**
     * Unregisters the same five receivers onCreate registered; unregistering one that was never
     * registered would throw.
     */
    @Override
    protected void onDestroy() {
        alive = false;
        // A splash still counting down must not run afterSplash on this destroyed screen.
        splashTimer.cancel();
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    /**
     * Reschedules the ongoing notification on every start; failures are printed and do not stop
     * the start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            scheduleNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does anything only when KEY_NOTIFICATION_ONGOING is set; with it off this method neither
     * sets nor cancels an alarm.
     */
    public void scheduleNotification() {
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent notifyIntent = new Intent(this, NotiSer.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingNotify = PendingIntent.getService(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The first delivery is now, then every 1,800,000 ms (30 minutes).
            // FLAG_CANCEL_CURRENT replaces the pending intent from earlier starts, and onStart
            // runs this again each time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingNotify);
            // Starts the service at once as well, alongside the first alarm delivery.
            startService(new Intent(this, NotiSer.class));
        }

    }

    /**
     * Runs only when there is saved state to restore. If the locale changed meanwhile, it
     * relaunches this screen as the root of a new task and finishes this copy, so the screen comes
     * back with the new locale's resources.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            Intent intent = new Intent(this, MainScreen.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Loads every ad slot only when ads are enabled and a network is connected; loadTopAd,
     * loadGiftAd and loadMiddleAd check neither themselves and rely on this gate.
     */
    private void loadAds() {
        if (RadarFeatureFlags.LOAD_ADS) if (UtilsLib.isNetworkConnect(getContext())) {
            loadTopAd();
            loadGiftAd();
            loadExitBannerAd();
            loadMiddleAd();
            loadInterstitial();
            loadBannerAd();
        }
    }

    /**
     * The page banner is hidden on a failed load and shown on success; the null checks cover a
     * callback that arrives before the holder field is set.
     */
    private void loadBannerAd() {
        if (RadarFeatureFlags.LOAD_ADS) if (UtilsLib.isNetworkConnect(getContext())) {
            AdHolder.pageBanner = AdsHelper.createBannerAd(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.pageBanner != null) AdHolder.pageBanner.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AdHolder.pageBanner != null) AdHolder.pageBanner.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The listener reads AdHolder.topBanner, which is assigned from the value createBannerAd
     * returns.
     */
    private void loadTopAd() {
        AdHolder.topBanner = AdsHelper.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AdHolder.topBanner.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdHolder.topBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * On load it also tells the daily and hourly fragments, when they exist, to show the banner
     * that has just become available.
     */
    private void loadMiddleAd() {
        AdHolder.middleBanner = AdsHelper.createBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AdHolder.middleBanner.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdHolder.middleBanner.setVisibility(View.VISIBLE);
                if (dailyForecastFragment != null) dailyForecastFragment.updateBanner();
                if (hourlyForecastFragment != null) hourlyForecastFragment.showBanner();
            }
        });
    }

    /**
     * The gift icon stays hidden until an interstitial has loaded, so a tap can only try to show a
     * loaded ad or start a new load.
     */
    private void loadGiftAd() {
        giftIcon.setVisibility(View.GONE);
        AdHolder.giftInterstitial = AdsHelper.createGiftInterstitial(getContext());
        AdHolder.giftInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftIcon.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftIcon.setVisibility(View.GONE);
                // A fresh ad loads after each close, and the icon returns when that load succeeds.
                AdHolder.giftInterstitial.loadAd(AdsHelper.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                giftIcon.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Creates the full-screen interstitial used by maybeShowInterstitial.
     */
    private void loadInterstitial() {
        if (RadarFeatureFlags.LOAD_ADS) if (UtilsLib.isNetworkConnect(getContext())) {

            fullScreenAd = new InterstitialAd(this);
            fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            fullScreenAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    try {
                        // Reloads right after closing so the next qualifying back navigation finds
                        // a loaded ad.
                        fullScreenAd.loadAd(AdsHelper.adRequest);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }
            });
            fullScreenAd.loadAd(AdsHelper.adRequest);
        }
    }

    /**
     * Checks only the GPS provider; network-based location does not count here.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + enabled);
        return enabled;
    }

    /**
     * Not cancelable, so one button must be chosen. Settings opens location settings, and
     * onActivityResult re-checks GPS under INT_REQ_CURRENT_LOCATION.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, INT_REQ_CURRENT_LOCATION);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After the location icon was tapped, the fallback is IP detection with a progress
                // dialog; in any other case the location service starts anyway.
                if (locationRequested) {
                    requestLocationIp(true);
                } else {
                    LocateSer.start(MainScreen.this, new Intent(MainScreen.this, LocateSer.class));
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Handles the phone-state and location permission results; other request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INT_REQ_PERMISSION_READ_PHONE_STATE:
                // An empty grantResults array, which a cancelled request can give, counts as a
                // denial.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;

            case INT_REQ_LOCATION_PERMISSION:
                // Granted with GPS on starts locating. Granted with GPS off shows the GPS prompt
                // and clears the first-run flag. Denied clears the location request and falls back
                // to IP detection.
                boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocating();
                    }
                } else {
                    locationRequested = false;
                    requestLocationIp(true);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns true when there was no connected network and Wi-Fi settings were opened;
     * onActivityResult picks up the return under INT_REQ_NETWORK. Returns false when already
     * connected and opens nothing.
     */
    public boolean openWifiIfOffline() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean settingsOpened;
        if (info != null && info.isConnected()) {
            settingsOpened = false;
        } else {
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), INT_REQ_NETWORK);
            settingsOpened = true;
        }
        return settingsOpened;
    }

    /**
     * Starts or stops the lock-screen service to match KEY_LOCK_SCREEN.
     */
    private void updateLockState() {
        if (preferences.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Also asks for phone-state permission when it is missing; a denial reported under
     * INT_REQ_PERMISSION_READ_PHONE_STATE only shows a toast.
     */
    private void startLockService() {
        this.startService(new Intent(this, LockActSer.class));
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, LockActSer.class));
    }

    public ViewPager getPager() {
        return pager;
    }

    /**
     * Shows a progress dialog with the given message.
     */
    private void showProgress(String message) {
        // Replaces any showing progress dialog with a new one that neither the back button nor an
        // outside touch can close, so it stays until dismissProgress runs.
        try {
            dismissProgress();
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the location service broadcasts a finished update: reloads the stored addresses
     * into the shared list, moves the ad card last, and builds the pager or tells the existing
     * adapter the data changed.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgress();
            List<Address> list = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(list);
            ensureAdCard(addresses);
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            if (pager != null) {
                // The jump to item 1, the first address page, happens only when the user asked for
                // location and at least one real address exists besides the ad card.
                if (addresses.size() >= 2 && locationRequested) pager.setCurrentItem(1);
            }
            // The first address page is refreshed only when it is the page on screen.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.refreshPageData(1);
            }
        }
    };

    /**
     * Fills the shared list from storage. When online with current location on, but no stored
     * current address or one without coordinates, it starts IP detection; when offline at launch
     * it shows the no-network dialog.
     */
    private void reloadAddresses() {
        List<Address> list = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(list);
        ensureAdCard(addresses);
        currentLocationEnabled = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (hasConnection) {
            if (currentLocationEnabled) {
                Address address = ApplicationModules.getCurrentAddress(getContext());
                if (address == null || address.getGeometry() == null) {
                    requestLocationIp(true);
                }
            }
        } else {
            showNoNetworkDialog();
        }
    }

    /**
     * Starts IP-based detection when a network is present; with show true a progress dialog covers
     * the wait. onSuccess and onError handle results of type CURRENT_LOCATION_IP.
     */
    private void requestLocationIp(boolean show) {
        // Returns early while a detection runs, so repeated triggers neither stack requests nor
        // open extra progress dialogs.
        if (ipLocator.isDetecting()) return;
        if (WeatherUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (show) showProgress(getString(R.string.alert_detecting_data));
            ipLocator.detectLocation(getContext());
        }
    }

    /**
     * Set by connectivityReceiver when a change arrives while the screen is paused; retryLocation
     * clears it once connected, and it stays set after an offline retry so the next resume tries
     * again.
     */
    boolean networkPending = false;

    /*Show dialog confirmation when don't have network */
    private void showNoNetworkDialog() {

        // Settings opens Wi-Fi settings through openWifiIfOffline; Cancel only closes. Each call
        // builds a new dialog and replaces networkDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiIfOffline();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Only sets localeChanged; the restart itself happens in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * Reacts to network changes while the screen is in the foreground: on connect it dismisses the
     * no-network dialog and either detects location by IP or reloads the saved addresses; on
     * disconnect it closes the progress dialog and shows a toast.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Skips the sticky broadcast delivered right at registration, so startup does not
            // count as a network change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainScreen.this);
            } catch (Exception e) {
            }
            try {
                // While paused, the change is only recorded; onResume replays it through
                // retryLocation.
                if (!BaseApplication.isEnabled()) {
                    networkPending = true;
                    return;
                }
                if(connected){
                    networkPending = false;
                    if (alertDialogShowing()) networkDialog.dismiss();
                    boolean isCurrentLocation = MainScreen.this.preferences.getBooleanSPR("KEY_CURRENT_LOCATION", MainScreen.this);
                    Address address = ApplicationModules.getCurrentAddress(MainScreen.this.getContext());
                    // IP detection runs only when current location is on and no current address is
                    // stored; otherwise a copy of the stored list goes to updateAddresses, which
                    // rebuilds the pager.
                    if (address == null && isCurrentLocation) {
                        MainScreen.this.requestLocationIp(true);
                    } else {
                        ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(MainScreen.this.getContext()));
                        updateAddresses(addresses);
                    }
                }
                else {
                    dismissProgress();
                    String message = MainScreen.this.getContext().getString(R.string.network_not_found);
                    Toast.makeText(MainScreen.this.getContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * On the unlock broadcast, syncs the lock icon with the stored KEY_LOCK_SCREEN value and lets
     * the drawer refresh its own state.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isActivated = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isActivated)
                lockIcon.setImageResource(R.drawable.ic_lock_home);
            else
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
            if (naviDrawer != null)
                naviDrawer.onResume();
        }
    };

    /**
     * ACTION_TIME_TICK comes once a minute and only to receivers registered in code, which is why
     * it is registered in onCreate.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ForecastTracker.postTimeTick();
        }
    };

    /**
     * Builds a new adapter over the shared address list on every call; any exception is swallowed
     * and leaves the old pager state.
     */
    private void setupPager() {
        try {
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side of the current one alive.
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            final float density = getResources().getDisplayMetrics().density;
            // The indicator radius is 5 dp turned into pixels; at density 3.0 that is 15 px.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new AddressPageChangeListener(pager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // ensureAdCard always appends the ad card, so a size of at least 2 means a real
            // address exists, and item 1 shows the first one.
            if (addresses.size() >= 2) pager.setCurrentItem(1);
        } catch (Exception ignored) {
        }
    }

    /**
     * Selects the first address whose formatted name matches, ignoring case; list index i maps to
     * pager item i + 1. With no match, or no pager yet, the page stays as it is.
     */
    private void selectAddressByName(String name) {
        try {
            if (pager == null) return;
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ensureAdCard runs on the argument before the null check; a null argument leaves the shared
     * list and pager untouched.
     */
    public void updateAddresses(ArrayList<Address> addresses) {
        ensureAdCard(addresses);
        if (null == addresses) return;
        this.addresses.clear();
        this.addresses.addAll(addresses);
        setupPager();
        if (openedFromWidget) selectAddressByName(widgetLocation);
    }

    /**
     * Finds and wires the views, reads the widget extras and sizes the drawer. Address loading is
     * posted so it runs after onCreate has finished.
     */
    @SuppressWarnings("deprecation")
    private void initViews() {
        boolean isCurrent = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra(WIDGET_KEY);
        openedFromWidget = getIntent().getBooleanExtra(WIDGET_KEY_OPEN, false);
        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        // Posted so the address load and pager build run after the rest of initViews and onCreate
        // have finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadAddresses();
                setupPager();
                if (openedFromWidget)
                    selectAddressByName(widgetLocation);
            }
        }, 0);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationDrawer = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleBar = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeIcon = (ImageView) findViewById(R.id.ivHome);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        giftIcon = (ImageView) findViewById(R.id.iv_gift_home);
        lockIcon = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockText = (TextView) findViewById(R.id.tv_lock_home);
        lockText.setSelected(true);
        lockText.setHorizontalFadingEdgeEnabled(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        autoChangeBgIcon = (ImageView) findViewById(R.id.auto_change_bg);
        // The background icon shows the stored auto-change state before the click listener is
        // attached.
        refreshBackground();
        autoChangeBgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting defaults to true, so the first click on a fresh install turns auto
                // background off.
                if (preferences.getBooleanSPR("key_auto_change_bg", MainScreen.this, true)) {
                    disableAutoBg();
                } else {
                    preferences.saveBooleanSPR("key_auto_change_bg", true, MainScreen.this);
                    refreshBackground();
                }
            }
        });

        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);

        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftIcon.setVisibility(View.GONE);

        naviDrawer = (NaviDrawFrag) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        naviDrawer.setLockListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int width = displayMetrics.widthPixels;
        assert navigationDrawer != null;
        // The drawer takes 80% of the screen width; multiplying before dividing keeps precision,
        // so 1075 px gives 8600 / 10 = 860 px.
        navigationDrawer.getLayoutParams().width = 8 * width / 10;

        if (isCurrent)
            locationIcon.setVisibility(View.VISIBLE);
        else
            locationIcon.setVisibility(View.GONE);

        naviDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Pager clicks are turned off while the drawer is open and back on when it closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
        titleBar.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Taps are ignored while the drawer is open. When online it opens the location
                // list for a result under INT_REQ_ADDRESS and locks the drawer closed while that
                // screen is on top.
                if (NaviDrawFrag.drawerLayout.isDrawerOpen(GravityCompat.START)) return;
                if (WeatherUtils.isNetworkAvailable(MainScreen.this)) {
                    Intent intent = new Intent(MainScreen.this, MyLocatScreen.class);
                    MainScreen.this.startActivityForResult(intent, INT_REQ_ADDRESS);
                    MainScreen.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    MainScreen.this.showNoNetworkDialog();
                }
            }
        });

        assert locationLayout != null;
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping here clears the widget flag, so later location results no longer jump
                // back to the widget's address, and sets locationRequested so a result moves the
                // pager to the first address.
                openedFromWidget = false;
                locationRequested = true;
                if (WeatherUtils.isNetworkAvailable(MainScreen.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(MainScreen.this.getContext())) {
                        if (MainScreen.this.isGpsEnabled()) {
                            showProgress(getString(R.string.alert_detecting_data));
                            MainScreen.this.startLocating();
                        } else {
                            MainScreen.this.showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(MainScreen.this.getContext());
                    }
                } else {
                    MainScreen.this.showNoNetworkDialog();
                }
            }
        });
        giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps open Wi-Fi settings instead of the gift ad.
                if (WeatherUtils.isNetworkAvailable(getContext())) {
                    showGiftAd();
                } else {
                    openWifiIfOffline();
                }
            }
        });

        // Lock screen listener
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is read again on each tap, because the unlock broadcast and the
                // overlay-permission result can change it outside this listener.
                lockScreenOn = preferences.getBooleanSPR("KEY_LOCK_SCREEN", getContext()); // Check again
                AdHolder.lockToggled = false;
                if (!lockScreenOn) {
                    // Without overlay permission, nothing is stored yet; onActivityResult
                    // re-checks the permission under INT_REQ_DRAW_OVERLAY_LOCK and turns the lock
                    // on there.
                    if (WeatherUtils.hasLockScreenPermission(MainScreen.this)) {
                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockIcon.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, KEY_LOCK_HOME);
                        Toast.makeText(getContext(),R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        WeatherUtils.requestLockScreenPermission(MainScreen.this);
                    }
                } else {
                    confirmLockOff();
                }
            }
        });
    }

    public TextView getLockText() {
        return lockText;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn off stores false, swaps the icon, tells the listener and stops the service; Keep only
     * closes. Not cancelable, so one of the two must be chosen.
     */
    private void confirmLockOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
                lockListener.onLockStateChanged(false, KEY_LOCK_HOME);
                stopLockService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setCancelable(false);
        builder.show();
    }

    public void setLocationEnabled(boolean enabled) {
        // Unlike setLocationUnclickable, true here enables clicks.
        locationLayout.setClickable(enabled);
        titleBar.setClickable(enabled);
    }

    public void setNavIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * The title shows ellipsized at once and becomes a marquee after the delay in updateMarquee.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        updateMarquee();
        lastTitle = title;
    }

    /**
     * Each call cancels any pending switch, so only the latest title turns into a marquee, 3 s
     * after it was set.
     */
    public void updateMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);
        if (titleHandler == null)
            titleHandler = new Handler();
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }

    Handler titleHandler;

    /**
     * Always records the resource. With auto background on, it also sets the header background and
     * hides the location icon, the pager and the option row; with it off, it only tints the header
     * image.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackground(int idRes) {
        backgroundRes = idRes;
        if (preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeIcon.setBackgroundResource(idRes);
            locationIcon.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.applyTint(this, R.color.blue_background_2, homeIcon);
        }
    }

    /**
     * Searching shows the search background; otherwise the last background is used, or bg1 when
     * backgroundRes is still 0.
     */
    public void setHeaderBg(boolean isSearching) {
        if (!isSearching) {
            if (backgroundRes != 0)
                homeIcon.setBackgroundResource(backgroundRes);
            else
                homeIcon.setBackgroundResource(R.drawable.bg1);
        } else {
            homeIcon.setBackgroundResource(R.drawable.bg_search_location);
        }
    }


    /**
     * Records the resource and sets the header image only with auto background on; with it off,
     * the header keeps its tint.
     */
    public void setBackgroundImage(int idRes) {
        if (preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
            backgroundRes = idRes;
            homeIcon.setImageResource(idRes);
        } else {
            WeatherUtils.applyTint(this, R.color.blue_background_2, homeIcon);
        }
    }

    /**
     * Each request code is checked on its own rather than in an else-if chain, and the superclass
     * always gets the result last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isCurrent = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // The return from Wi-Fi settings does not look at resultCode; it checks the network again.
        // Once online it may prompt for GPS on a first run, then either locates when no usable
        // current address exists or refreshes the current page.
        if (requestCode == INT_REQ_NETWORK) {
            Address address = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (alertDialogShowing())
                    networkDialog.dismiss();
                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    if (isCurrent) {
                        if (!isGpsEnabled() && firstSettings) {
                            showGpsSettingsDialog();
                        }
                    }
                }
                // With location on and permission held the location service starts; otherwise IP
                // detection fills in the current address.
                if ((address == null || address.getGeometry() == null) && isCurrent) {
                    if (WeatherUtils.isLocationOn(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        startLocating();
                    } else {
                        requestLocationIp(true);
                    }
                } else {
                    if (pagerAdapter != null) {
                        pagerAdapter.refreshPageData(pager.getCurrentItem());
                    }
                }
            } else {
                showNoNetworkDialog();
            }
        }
        // When the location list reports changes, the list is reloaded and the pager rebuilt; the
        // indicator is hidden during the rebuild and shown again afterwards. A returned name then
        // selects that page.
        if (resultCode == RESULT_OK && requestCode == INT_REQ_ADDRESS) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddresses();
                if (pageIndicator != null) pageIndicator.setVisibility(View.GONE);
                setupPager();
                if (pageIndicator != null) pageIndicator.setVisibility(View.VISIBLE);
                WeatherUtils.notifyLocationUpdated(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(formattedAddress);
            }
        }
        // Back from location settings: GPS on starts locating behind a progress dialog; GPS still
        // off falls back to IP detection.
        if (requestCode == INT_REQ_CURRENT_LOCATION) {
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                startLocating();
            } else {
                requestLocationIp(true);
            }
        }
        // Back from the overlay permission screen for the lock button: granted turns the lock on
        // and starts the service; still missing reports the lock as off.
        if (requestCode == INT_REQ_DRAW_OVERLAY_LOCK){
            if (!WeatherUtils.hasLockScreenPermission(this)) {
                lockListener.onLockStateChanged(false, KEY_LOCK_HOME);
            } else {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, KEY_LOCK_HOME);
                Toast.makeText(getContext(),R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }
        // RadarScreen, opened by openRadar with this code, can return an address name, plus a
        // changed-list flag that triggers the same rebuild as above.
        if (resultCode == RESULT_OK && requestCode == INT_REQ_ADDRESS_WEATHER) {

            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddresses();
                    if (pageIndicator != null) pageIndicator.setVisibility(View.GONE);
                    setupPager();
                    if (pageIndicator != null) pageIndicator.setVisibility(View.VISIBLE);
                    WeatherUtils.notifyLocationUpdated(this);
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));

            }
        }
        // Once overlay permission is present, the weather news alarm is scheduled.
        if (requestCode == INT_REQ_DRAW_OVERLAY) {
            if (WeatherUtils.hasLockScreenPermission(this)) {
                WeatherUtils.scheduleWeatherNewsAlarm(this);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when a no-network dialog exists and is on screen.
     */
    private boolean alertDialogShowing(){
        return (networkDialog != null && networkDialog.isShowing());
    }
    /**
     * Reloads the shared list and starts IP detection when the first entry is the current address
     * but has no coordinates; the location icon follows the current-location setting. The pager is
     * not rebuilt here.
     */
    private void refreshAddresses() {
        List<Address> list = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(list);
        ensureAdCard(addresses);
        if (!addresses.isEmpty()) {
            if (addresses.get(0).isCurrentAddress) {
                if (addresses.get(0).getGeometry() == null) {
                    requestLocationIp(true);
                }
            }
        }
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the reference to null whether or not the dialog was showing, so a later showProgress
     * starts clean; exceptions from dismissing are printed and ignored.
     */
    private void dismissProgress() {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the address list saved through Preference; a null list keeps the current
     * entries, and the pager is rebuilt either way. Exceptions are swallowed.
     */
    private void reloadSavedAddresses() {
        try {
            dismissProgress();
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }
            ensureAdCard(this.addresses);
            setupPager();
        } catch (Exception ignored) {
        }
    }

    /**
     * Any Volley error closes the progress dialog after the superclass handles it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgress();
    }

    /**
     * Only IP-location errors are handled here, and only while the screen is alive.
     */
    @Override
    public void onError(RequestType type, int position, String errorMessage) {
        super.onError(type, position, errorMessage);
        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (alive) {
                dismissProgress();
                Address savedAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>(){}.getType(), getContext());
                // The saved-list fallback and error toast happen only when no saved current
                // address with coordinates exists; otherwise the error passes silently.
                if (savedAddress == null || savedAddress.getGeometry() == null) {
                    reloadSavedAddresses();
                    UtilsLib.showToast(MainScreen.this, errorMessage);
                }
            }
        }
    }

    /**
     * Applies an IP-location result: updates and saves the current address, reloads the address
     * list and refreshes the pager. Any exception in this path is swallowed.
     */
    @Override
    public void onSuccess(RequestType type, String message, String url) {
        super.onSuccess(type, message, url);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (alive) {
                    // A body without the country_code field is ignored and changes nothing.
                    if (message.contains("country_code")) {
                        locationIcon.setVisibility(View.VISIBLE);
                        LocationNetwork locationNetwork = parseLocation(message);
                        Address address = ApplicationModules.getCurrentAddress(getContext());
                        if (address == null) address = new Address();
                        try {
                            // The name is city and country joined by a comma, for example
                            // Paris,France. If building it fails, the address keeps its old name,
                            // or the current-location label when it has none, and is saved without
                            // new coordinates.
                            String formattedAddress = locationNetwork.getCity() + "," + locationNetwork.getCountry();
                            double lat = locationNetwork.getLatitude();
                            double lon = locationNetwork.getLongitude();
                            address.setFormatted_address(formattedAddress);
                            Geometry geometry = new Geometry(new Location(lat, lon));
                            address.setGeometry(geometry);
                            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                        } catch (Exception e) {
                            if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                                address.setFormatted_address(getString(R.string.txt_current_location));
                            }
                            PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                        }
                        // Marks current weather for reload so the pages fetch data for the new
                        // position.
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                        List<Address> list = ApplicationModules.getAddressList(getContext());
                        addresses.clear();
                        addresses.addAll(list);
                        ensureAdCard(addresses);
                        dismissProgress();
                        if (pagerAdapter == null) {
                            setupPager();
                        } else {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        if (pager != null) {
                            // locationRequested is cleared after the jump, so only the first
                            // result after a tap moves the pager.
                            if (addresses.size() >= 2 && locationRequested) {
                                locationRequested = false;
                                pager.setCurrentItem(1);
                            }
                        }
                        if (pager.getCurrentItem() == 1) {
                            pagerAdapter.refreshPageData(1);
                        }
                        if (openedFromWidget)
                            selectAddressByName(widgetLocation);
                        // The detected country is stored last.
                        FamousCitiesStore.saveCountry(this, locationNetwork.getCountry());
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Parses the text into a JsonObject and then maps that tree onto LocationNetwork; malformed
     * JSON prints the error and gives null.
     */
    private LocationNetwork parseLocation(String json) {
        try {
            Gson gson = new Gson();
            JsonObject raw = gson.fromJson(json, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(raw, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces whatever is in fragment_container; with stack true the swap goes on the back stack,
     * so exitOrBack and toggleDrawer can pop it. A failed commit, such as one after state was
     * saved, is swallowed.
     */
    public void showFragment(Fragment fragment, boolean stack) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            if (stack) ft.addToBackStack(null);
            ft.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * The counter moves only when the ad is loaded. Starting from 0, the ad shows on the 1st, 4th,
     * 7th and later loaded back navigations. Showing it sets adShown, which stops showExitAd from
     * using the open-app ad.
     */
    private void maybeShowInterstitial() {
        if (RadarFeatureFlags.LOAD_ADS) {
            if (null != fullScreenAd) {
                if (fullScreenAd.isLoaded()) {
                    if (adCounter == 0 || adCounter % 3 == 0) {
                        fullScreenAd.show();
                        adShown = true;
                    }
                    adCounter++;
                }
            }
        }
    }

    /**
     * Synchronized so two overlapping calls run exitOrBack one after the other.
     */
    @Override
    public synchronized void finishOnce() {
        exitOrBack();
    }

    /**
     * Back handling in priority order: pop a stacked fragment, else close an open drawer, else
     * offer feedback, else exit directly or through the exit ad and dialog.
     */
    public void exitOrBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                maybeShowInterstitial();
                WeatherUtils.setScreenActive(this, false);
                // popBackStack is asynchronous, so this count still includes the entry being
                // popped; a count of 1 means the pop returns to the home pager, and the home
                // title, menu icon and drawer come back.
                int backStackCount = getSupportFragmentManager().getBackStackEntryCount();

                if (backStackCount <= 1) {
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHeaderBg(false);
                    setTitle(lastTitle);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationIcon();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationUnclickable(false);
                }
            } else if (NaviDrawFrag.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NaviDrawFrag.drawerLayout.closeDrawer(NaviDrawFrag.drawerView);
            } else if (!FeedbackMailer.showFeedbackPrompt(this, 1, AdHolder.feedbackEmail, getString(R.string.app_name) + " bggraph" + getString(R.string.version_code))) {
                SharedPreferences prefs = getSharedPreferences("com.sky.forecast.weather.radar.EXIT_APP_PREF", Context.MODE_PRIVATE);
                boolean exitDialogSelection = prefs.getBoolean("EXIT_APP_SEL", false);

                if (exitDialogSelection) {
                    finish();
                } else {
                    showExitAd();
                }
            } else {
                scheduleExit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts polling with exitRunnable every 100 ms.
     */
    private void scheduleExit() {
        handler.postDelayed(exitRunnable, 100);
    }

    /**
     * Polls FeedbackMailer.isPending every 100 ms. Once it is true, the flag is cleared, the
     * callback removed, the runnable and handler set to null and the activity finished; until then
     * it reposts itself.
     */
    private Runnable exitRunnable = new Runnable() {
        public void run() {
            if (FeedbackMailer.isPending()) {
                FeedbackMailer.setPending(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Re-enables the title bar and shows an enabled location icon only when current location is
     * on.
     */
    private void refreshLocationIcon() {
        titleBar.setEnabled(true);
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the banner that showExitDialog puts into the exit dialog; it shows on load and hides
     * on failure.
     */
    private void loadExitBannerAd() {
        if (RadarFeatureFlags.LOAD_ADS) if (UtilsLib.isNetworkConnect(getContext())) {
            AdHolder.exitBanner = AdsHelper.createBannerAd(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.exitBanner != null) AdHolder.exitBanner.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AdHolder.exitBanner != null) AdHolder.exitBanner.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Ticking the box stores EXIT_APP_SEL, so the next back press that reaches the exit step
     * finishes at once without the dialog. Yes finishes after a short delay; No only cancels.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View confirmation = getLayoutInflater().inflate(R.layout.quit_app_diag2, null);
        final LinearLayout layoutAd = (LinearLayout) confirmation.findViewById(R.id.ll_ads_container_exit);
        // exitBanner is created by loadExitBannerAd.
        AdsHelper.attachAdToView(layoutAd, AdHolder.exitBanner);
        CheckBox ckNeverShowAgain = (CheckBox) confirmation.findViewById(R.id.cb_never_show_again);
        // The choice is written on every toggle, so unticking before leaving clears it again.
        ckNeverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("com.sky.forecast.weather.radar.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        builder.setView(confirmation);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                // The dialog is dismissed before finishDelayed, which finishes 150 ms later.
                finishDelayed();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Shows the gift ad if loaded; otherwise starts a new load, which shows the gift icon when it
     * succeeds. Nothing happens with ads disabled or no connection.
     */
    public void showGiftAd() {
        if (RadarFeatureFlags.LOAD_ADS) if (UtilsLib.isNetworkConnect(getContext())) {
            if (AdHolder.giftInterstitial != null && AdHolder.giftInterstitial.isLoaded()) {
                AdHolder.giftInterstitial.show();
            } else {
                loadGiftAd();
            }
        }
    }

    /**
     * Posts finish 150 ms later on the main thread instead of finishing right away.
     */
    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * The toolbar button first pops a stacked fragment; with nothing stacked it toggles the
     * drawer.
     */
    public void toggleDrawer() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeIcon.setBackgroundResource(backgroundRes);
                WeatherUtils.setScreenActive(this, false);
                // As in exitOrBack, the count still includes the popped entry; above 1 more
                // fragments remain, so the back icon stays, and otherwise the home chrome returns.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHeaderBg(false);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationIcon();
                    setTitle(lastTitle);
                    setLocationUnclickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NaviDrawFrag.drawerLayout.isDrawerOpen(GravityCompat.START))
                    NaviDrawFrag.drawerLayout.closeDrawer(NaviDrawFrag.drawerView);
                else NaviDrawFrag.drawerLayout.openDrawer(NaviDrawFrag.drawerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 0 opens the location list when online, as the title bar does; item 1 jumps to the first
     * address page. Other positions do nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(MainScreen.this)) {
                    Intent intent = new Intent(MainScreen.this, MyLocatScreen.class);
                    MainScreen.this.startActivityForResult(intent, INT_REQ_ADDRESS);
                    MainScreen.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    MainScreen.this.showNoNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
        }
    }

    /**
     * True disables clicks on the location row and title bar; false enables them.
     */
    public void setLocationUnclickable(boolean unclickable) {
        if (unclickable) {
            locationLayout.setClickable(false);
            titleBar.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleBar.setClickable(true);
        }
    }

    /**
     * Opens the location list without the network check the title bar and drawer make, and locks
     * the drawer closed while that screen is on top.
     */
    public void openLocationScreen() {
        Intent intent = new Intent(this, MyLocatScreen.class);
        MainScreen.this.startActivityForResult(intent, INT_REQ_ADDRESS);
        MainScreen.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    // Moves the ad card to the end of the list, adding one if there is none.
    private void ensureAdCard(ArrayList<Address> addresses) {
        // The list passed in is changed in place: [A, Ad, B] becomes [A, B, Ad] and [A] becomes
        // [A, Ad]. Only the first ad entry is moved. A null argument gets a local list, which the
        // caller never sees.
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            Address adv = null;
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).isAdView()) {
                    adv = addresses.remove(i);
                    break;
                }
            }
            if (adv != null) {
                addresses.add(adv);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Keeps the lock icon in step with state changes reported by the drawer.
     */
    @Override
    public void onLockStateChanged(boolean isActivated, String tag) {
        if (isActivated)
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        else
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
    }

    /**
     * Opens the radar for the address on the current page and expects a result under
     * INT_REQ_ADDRESS_WEATHER. Nothing happens before the pager adapter exists.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                // The adapter maps the pager item to an index in the shared address list.
                int realPosition = pagerAdapter.getRealPosition(pager.getCurrentItem());
                if (addresses != null) {
                    if (addresses.size() == 0) {
                        List<Address> list = ApplicationModules.getAddressList(getContext());
                        addresses.clear();
                        addresses.addAll(list);
                        ensureAdCard(addresses);
                    }
                }
                Address currAddr = addresses.get(realPosition);
                // An address without coordinates gets coordinates 0.0, 0.0, so the extras below
                // can always be filled.
                if (currAddr == null || currAddr.getGeometry() == null || currAddr.getGeometry().getLocation() == null) {
                    if (currAddr == null) currAddr = new Address();
                    Location fakeLocation = new Location(0.0, 0.0);
                    Geometry fakeGeometry = new Geometry(fakeLocation);
                    currAddr.setGeometry(fakeGeometry);
                }
                String addrName = "";
                try {
                    addrName = addresses.get(realPosition).getFormatted_address();
                    int addrCount = addresses.size();
                    // When the page is the last entry, which is the ad card, or any ad entry with
                    // at least two entries present, the first address is sent instead.
                    if (realPosition == addrCount - 1 || (currAddr.isAdView() && addresses.size() >= 2)) {
                        currAddr = addresses.get(0);
                        addrName = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intentAddress = new Intent(getContext(), RadarScreen.class);
                intentAddress.putExtra("ADDRESS_NAME", addrName);
                intentAddress.putExtra("ADDRESS_LAT", currAddr.getGeometry().getLocation().getLat());
                intentAddress.putExtra("ADDRESS_LNG", currAddr.getGeometry().getLocation().getLng());
                intentAddress.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // SINGLE_TOP reuses a RadarScreen already on top instead of stacking another one.
                startActivityForResult(intentAddress, INT_REQ_ADDRESS_WEATHER);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Replays connectivity work deferred while paused. When connected it does what
     * connectivityReceiver does and clears networkPending; when still offline it only closes the
     * progress dialog and leaves the flag set for the next resume.
     */
    private void retryLocation() {
        boolean connected = false;
        try {
            connected = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception ignored) {
        }
        if (connected) {
            if (alertDialogShowing()) networkDialog.dismiss();
            boolean isCurrent = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            Address address = ApplicationModules.getCurrentAddress(getContext());
            if (address == null && isCurrent) {
                    requestLocationIp(true);
            }
            else updateAddresses(new ArrayList<Address>(ApplicationModules.getAddressList(getContext())));
            networkPending = false;
        } else {
            dismissProgress();
        }
    }

    /**
     * With auto background on, shows the auto icon and lets the current home fragment update its
     * background; with it off, shows the other icon and tints the header. The drawer toggle is
     * refreshed in both cases.
     */
    public void refreshBackground() {
        if (autoChangeBgIcon != null) {
            if (preferences.getBooleanSPR("key_auto_change_bg", this, true)) {
                autoChangeBgIcon.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null) {
                    if (pagerAdapter.getItem(pager.getCurrentItem()) instanceof WeatherHomeFragment) {
                        try {
                            ((WeatherHomeFragment) pagerAdapter.getItem(pager.getCurrentItem()))
                                    .updateBackground();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                autoChangeBgIcon.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.applyTint(this, R.color.blue_background_2, homeIcon);
            }
        }
        if (naviDrawer != null) {
            naviDrawer.refreshAutoBgToggle();
        }
    }

    /**
     * Stores the setting as off before refreshing, so refreshBackground takes the tinted branch.
     */
    private void disableAutoBg() {
        preferences.saveBooleanSPR("key_auto_change_bg", false, this);
        refreshBackground();
    }

    /**
     * Requests the open-app interstitial that both the splash and the exit path show.
     */
    private void loadSplashAd() {
        if (RadarFeatureFlags.LOAD_ADS) if (UtilsLib.isNetworkConnect(getContext())) {
            // One interstitial serves both as the open-app ad and as the exit ad. splashAdShowing and
            // exitAdOpened tell this listener which use is in progress.
            splashAd = AdsHelper.createOpenAppInterstitial(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // A failed load sets splashAd to null, so the next splash timer tick takes its
                    // else branch and ends the splash without an ad.
                    splashAd = null;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // On the exit path the dialog is created while the ad is open, so it is
                    // already there when the ad closes.
                    if (exitAdOpened) {
                        exitAdOpened = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // On the splash path, closing the ad hides the loading container and runs
                    // afterSplash exactly once.
                    if (splashAdShowing) {
                        splashAdShowing = false;
                        loadingContainer.setVisibility(View.GONE);
                        afterSplash();
                    }
                }
            });
        }
    }

    private void finishSplash() {
        // afterSplash runs either here or, when the ad is shown, from onAdClosed through
        // splashAdShowing. Exactly one of these two paths must run it.
        if (!splashDisabled && splashAd != null && splashAd.isLoaded()) {
            splashAdShowing = true;
            splashAd.show();
        } else {
            afterSplash();
            loadingContainer.setVisibility(View.GONE);
        }
        // The splash view goes in both branches; on the ad path the loading container stays until
        // onAdClosed.
        splashView.setVisibility(View.GONE);
    }

    // Waits for the open-app ad; the splash view is hidden once the base delay has passed.
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        long base = splashDelayMs;
        // Outside debug mode the wait is 2000 + 5000 = 7000 ms; in debug mode it is the 2000 ms
        // base alone. Ticks come every 100 ms.
        final long maxWait = !RadarFeatureFlags.DEBUG_MODE ? base + 5000 : base;

        splashTimer = new CountDownTimer(maxWait, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Waiting continues only while a requested ad has not loaded or the app is paused.
                // A null ad, or a loaded ad with the app in front, cancels the timer and ends the
                // splash at once; onFinish ends it when the wait runs out.
                if (splashAd != null && (!splashAd.isLoaded() || !BaseApplication.isEnabled())) {
                    // Elapsed time is maxWait minus the time left. With maxWait 7000 and 5000 left,
                    // 2000 ms have passed, so the splash view goes. The loading container stays
                    // until finishSplash.
                    if ((maxWait - millisUntilFinished) >= base) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    splashTimer.cancel();
                    finishSplash();
                }
            }

            @Override
            public void onFinish() {
                finishSplash();
            }
        };
        splashTimer.start();
    }

    /**
     * Reuses the open-app ad for the exit path when it has loaded and no full-screen ad has been
     * shown; exitAdOpened makes its onAdOpened show the exit dialog. Otherwise the exit dialog
     * shows directly.
     */
    public void showExitAd() {
        if (splashAd != null && splashAd.isLoaded() && !adShown) {
            exitAdOpened = true;
            splashAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Runs once the splash is over. When online it repeats the location startup from onCreate: GPS
     * prompt, location service or permission request. It then syncs the lock service, handles the
     * open-settings extra and, outside debug mode, counts toward the pro prompt.
     */
    private void afterSplash() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsPending) {
                    firstSettingsPending = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocating();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockState();
        handleOpenSettings();
        if (!RadarFeatureFlags.DEBUG_MODE) {
            scheduleProPrompt();
        }
    }

    /**
     * The OPEN_APP_SETTINGS extra sets openSettings; 200 ms later the drawer toggles open if the
     * flag is set, whether by this intent or by outside code.
     */
    public void handleOpenSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS"))
            openSettings = true;

        new Handler().postDelayed(() -> {
            if (openSettings) {
                toggleDrawer();
            }
        }, 200);

    }

    /**
     * Asks for overlay permission only while weather news is on and the permission is missing, and
     * never opens a second dialog over one already showing.
     */
    public void showDailyNotiPermission(boolean cancellable) {
        if (WeatherNewsHelper.isNewsEnabled(getContext()) && !WeatherUtils.hasLockScreenPermission(this)) {
            if (overlayDialog != null && overlayDialog.isShowing()) return;
            // After two cancels, a cancellable call turns weather news off instead of asking
            // again: cancel once and the count is 1, cancel again and it is 2, and the next
            // cancellable call disables news.
            if (hasCancelledOverlay() && cancellable) {
                WeatherNewsHelper.setNewsEnabled(getContext(), false);
                return;
            }

            overlayDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel)
                    .onNegative((dialog, which) -> incrementOverlayCancel())
                    .positiveText(R.string.lbl_grant)
                    .onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this))
                    .build();
            overlayDialog.show();
        }
    }

    /**
     * True once the stored cancel count has reached 2.
     */
    private boolean hasCancelledOverlay() {
        int count = SharedPreference.getInt(this, "com.urapps.weather.forecast.apps.freeCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    /**
     * Adds one to the stored count each time the overlay dialog is cancelled; the count is never
     * reset here.
     */
    private void incrementOverlayCancel() {
        SharedPreference.setInt(this,
                "com.urapps.weather.forecast.apps.freeCOUNT_CANCEL_OVERLAY_PERMISSION",
                SharedPreference.getInt(this, "com.urapps.weather.forecast.apps.freeCOUNT_CANCEL_OVERLAY_PERMISSION", 0) + 1);
    }

}
