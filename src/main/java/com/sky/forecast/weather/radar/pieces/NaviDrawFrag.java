/*
 * Runs the app's navigation drawer: menu rows that navigate, share or send mail, and toggles for
 * units, time format, lock screen, notifications, daily news and automatic backgrounds. On
 * creation the toggles are filled from saved preferences or a stored Settings object, and their
 * listeners write user changes back and start or stop services and repeating alarms. The host
 * screen calls setUp to attach the drawer, keeps the static drawerLayout, drawerView and
 * drawerToggle, and pushes lock state back through onLockStateChanged. The shared
 * ignoreCheckChanges flag lets code move the lock toggle without its listener treating that as a
 * user tap. The lifecycle order matters: onAttach binds callbacks, onCreate casts the host and
 * registers the unlock receiver, onCreateView builds the views, and onResume re-syncs toggles.
 */
package com.sky.forecast.weather.radar.pieces;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.RadarFeatureFlags;
import com.sky.forecast.weather.radar.datamodel.Settings;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.dailynoti.WeatherNewsHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.LockStateListener;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus;
import com.sky.forecast.weather.radar.screens.NotiSetScreen;
import com.sky.forecast.weather.radar.screens.SettingScreen;
import com.sky.forecast.weather.radar.services.AlarmClockSer;
import com.sky.forecast.weather.radar.services.LockActSer;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.sky.forecast.weather.radar.units.NotificationChecker;
import com.sky.forecast.weather.radar.units.PermissionHelper;
import com.sky.forecast.weather.radar.units.ShareHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.widget.KWidgetProvider;
import com.sky.forecast.weather.radar.widget.NewWidgetProviderTrans;
import com.sky.forecast.weather.radar.widget.WidgetProvider;
import com.sky.forecast.weather.radar.widget.WidgetProviderTrans;
import com.sky.lib.FeedbackMailer;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.SharedPreference;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Serves as the click listener for its plain menu rows, dispatched by view id in onClick. It also
 * serves as a LockStateListener, so the host can push lock changes back into the lock toggle.
 */
public class NaviDrawFrag extends BaseFragment implements View.OnClickListener, LockStateListener {

    /**
     * Static and set only in setUp, so every instance shares it. It stays null until setUp runs;
     * closeDrawer and selectItem check for that, but the llLocation branch of onClick does not.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The drawer's content view, looked up in setUp by the fragment id passed in, and passed to
     * closeDrawer.
     */
    public static View drawerView;
    /**
     * The host activity, cast in onCreate. It is used later to unregister the receiver and to
     * register this fragment as its lock listener.
     */
    private MainScreen attachedScreen;
    private View rootView;
    /**
     * True once the user has opened the drawer at least once. It is loaded in onCreate and stored
     * the first time onDrawerOpened runs.
     */
    private boolean drawerLearned;
    /**
     * Created in setUp. onOptionsItemSelected dereferences it without a check, so setUp must run
     * before any menu item is handled.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Called without a null check from the lock toggle listener and from the turn-off dialog, so
     * setLockListener must be called before the user can use the lock toggle.
     */
    private LockStateListener lockListener;
    /**
     * Defaults to 1, the position llHome selects. It is kept across recreation through
     * onSaveInstanceState and onCreate.
     */
    private int selectedPosition = 1;
    /**
     * Only the lock toggle's listener reads this flag, and that listener clears it when it returns
     * early. Listeners on the other toggles still run whenever code calls setChecked with a new
     * value.
     */
    private boolean ignoreCheckChanges = false;
    /**
     * Bound in onAttach and cleared in onDetach, so selectItem skips the callback while the
     * fragment is detached.
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * lockToggle reflects the lock-screen preference. kmToggle is checked when the stored wind
     * speed unit is 0.
     */
    private ToggleButton lockToggle, kmToggle;
    private ToggleButton timeFormatToggle;
    private ToggleButton fahrenheitToggle, dailyNotiToggle, ongoingNotiToggle;
    private ToggleButton dailyNewsToggle;
    private TextView weatherNewsText;
    private LinearLayout dailyNewsLayout;
    private LinearLayout notifiLayout;
    private LinearLayout unitSettingsLayout;
    private TextView changeBgText;
    private ToggleButton autoBgToggle;
    /**
     * Instance helper used for the boolean preference calls. String and int values go through the
     * static PreferenceHelper methods instead.
     */
    private PreferenceHelper prefs = new PreferenceHelper();
    /**
     * Holds the source string given with the last lock state pushed in through onLockStateChanged.
     */
    private String lockSource;
    /**
     * Built in onCreate. Both notification toggle listeners check it before they act.
     */
    private NotificationChecker notificationChecker;
    /**
     * Registered in onCreate for the unlock action and unregistered in onDestroy, so it receives
     * broadcasts only while the fragment exists.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads both toggles from preferences after the unlock broadcast. The flag stops
            // the lock listener from treating this as a user tap; it is cleared afterwards, as in
            // onResume, for when the lock value did not change and the listener never ran.
            ignoreCheckChanges = true;
            lockToggle.setChecked(Boolean.parseBoolean(PreferenceHelper
                    .getStringKey("KEY_LOCK_SCREEN", getActivity())));
            dailyNotiToggle.setChecked(Boolean.parseBoolean(PreferenceHelper
                    .getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
            ignoreCheckChanges = false;
        }

    };

    /**
     * Sets who is told when the user turns the lock screen on or off from this drawer.
     */
    public void setLockListener(LockStateListener listener) {
        lockListener = listener;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the toggles match values that other screens may have saved
        // while this one was paused.
        super.onResume();
        ignoreCheckChanges = true;
        dailyNotiToggle.setChecked(Boolean.parseBoolean(PreferenceHelper
                .getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotiToggle.setChecked(prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockToggle.setChecked(prefs.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        // With the stored value it leaves the news listener with nothing to do: that listener acts
        // only when the toggle and the stored state disagree.
        dailyNewsToggle.setChecked(WeatherNewsHelper.isNewsEnabled(getContext()));
        // Moves the background toggle with its listener detached, so resuming neither saves a
        // value nor redraws the background.
        refreshAutoBgToggle();

        ignoreCheckChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView because initViews reads it right away.
        notificationChecker = new NotificationChecker(getContext());

        // read the flag telling whether the user has already opened the drawer
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so a fresh install counts the drawer as not yet opened.
        drawerLearned = sp.getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            // restore selected item
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The host must be a MainScreen; any other activity makes this cast throw
        // ClassCastException.
        attachedScreen = (MainScreen) getActivity();
        // Pairs with the unregister in onDestroy. Both use attachedScreen, so the same context
        // registers and unregisters the receiver.
        attachedScreen.registerReceiver(unlockReceiver, new IntentFilter("com.sky.forecast.weather.radar.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        attachedScreen.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save selected item
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.slide_menu_frag, container, false);
        setHasOptionsMenu(true);
        // Must run before onResume, which calls setChecked on the toggles assigned here.
        initViews();

        // attachedScreen is set in onCreate, which always runs before onCreateView.
        attachedScreen.setLockListener(this);
        return rootView;
    }

    /**
     * Looks up every view, fills the toggles, and only then attaches most listeners, so the
     * initial fill does not trigger those listeners. The background toggle is the exception: its
     * listener is attached first, so loading a checked value at 307 runs it.
     */
    public void initViews() {

        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // Any failure to read the package info is swallowed, and the version label keeps its
        // layout text.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + version);
        } catch (Exception e) {
        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llfeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);

        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);

        LinearLayout llWebsite = (LinearLayout) rootView.findViewById(R.id.ll_website);

        fahrenheitToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        kmToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotiToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotiToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        weatherNewsText = (TextView) rootView.findViewById(R.id.tv_weather_news);
        dailyNewsLayout = (LinearLayout) rootView.findViewById(R.id.ll_daily_weather_news);

        // The weather news label and its row start hidden. No code in this file shows them again.
        weatherNewsText.setVisibility(View.GONE);
        dailyNewsLayout.setVisibility(View.GONE);

        changeBgText = (TextView) rootView.findViewById(R.id.tv_change_bg);
        changeBgText.setSelected(true);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        autoBgToggle = (ToggleButton) rootView.findViewById(R.id.tg_backround_by_weather);
        autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // Turning the switch on saves true and redraws the host background. A missing
                // activity stops it early, and any exception thrown is ignored.
                if (isCheck) {
                    try {
                        MainScreen activity = (MainScreen) getActivity();
                        if (activity == null) {
                            return;
                        }
                        prefs.saveBooleanSPR("key_auto_change_bg", true, activity);
                        activity.refreshBackground();
                    } catch (Exception e) {
                    }
                } else {
                    // Turning it off goes through turnOffAutoBg, which saves false and redraws the
                    // background.
                    turnOffAutoBg();
                }
            }
        });

        notifiLayout = (LinearLayout) rootView.findViewById(R.id.ll_notifi);
        notifiLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent notiIntent = new Intent(getActivity(), NotiSetScreen.class);
                getActivity().startActivity(notiIntent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        unitSettingsLayout = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent settingsScr = new Intent(getActivity(), SettingScreen.class);
                // Tells SettingScreen that it was opened from the drawer's unit settings row.
                settingsScr.putExtra("key_resetting_unit", true);
                getActivity().startActivity(settingsScr);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });

        llWebsite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The default locale's language code, for example "en", is appended to the site
                // path.
                String language = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://site.example/" + language));
                startActivity(intent);
            }
        });

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llfeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        // In debug builds the remove-ads row is hidden but keeps its click listener.
        if (RadarFeatureFlags.DEBUG_MODE) {
            llRemoveAds.setVisibility(View.GONE);
        }
        llWeatherRadar.setOnClickListener(this);

        // Loads the stored Settings object through Gson. When nothing is stored, a default
        // Settings object is used instead.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                new TypeToken<Settings>() {
                }.getType(), getContext());
        if (settings == null) {
            settings = new Settings();
        }

        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key
        // counts as false. The flag decides where the initial values come from and whether the
        // unit and time listeners save anything.
        boolean isRemeber = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_REMEMBER", getActivity()));
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotiToggle.setClickable(true);
            ongoingNotiToggle.setChecked(true);
        } else {
            dailyNotiToggle.setClickable(false);
            ongoingNotiToggle.setChecked(false);
        }
        if (isRemeber) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(
                    "KEY_FORMAT_TIME_12H", getActivity())));
            fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(
                    "KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            // A stored wind speed unit of 0 means km and checks the toggle; any other value leaves
            // it unchecked. The km listener below writes 0 or 1.
            kmToggle.setChecked(PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) == 0);

            dailyNotiToggle.setChecked(prefs.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotiToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey(
                    "KEY_NOTIFICATION_ONGOING", getActivity())));
            lockToggle.setChecked(prefs.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // Background switching defaults to on when nothing is saved. The else branch never
            // sets this toggle.
            autoBgToggle.setChecked(prefs.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            // Without the remember flag, the values come from the Settings object. The unit and
            // time listeners then save nothing.
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            fahrenheitToggle.setChecked(settings.isTemperatureF);
            kmToggle.setChecked(settings.isDistanceKm);
            dailyNotiToggle.setChecked(settings.isDailyNotification);
            ongoingNotiToggle.setChecked(settings.isOngoingNotification);
            lockToggle.setChecked(settings.isLockScreen);
        }

        fahrenheitToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // Writes "true" or "false" as a string, which is the form onSettingsChanged and
                // initViews read back with parseBoolean.
                if (isRemeber) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE",
                                "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false",
                                getActivity());
                    }
                    // Cancelling first clears the current alarm and removes notification id 1122
                    // before startOngoingNotification schedules the alarm again.
                    if (ongoingNotiToggle.isChecked()) {
                        cancelOngoingNotification();
                        startOngoingNotification();
                    }
                    AdHolder.settingsBus.notifyChanged();
                }
            }
        });

        kmToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isRemeber) {
                    if (isCheck) {
                        // Stores 0 for km and 1 otherwise, matching the == 0 check used when the
                        // toggle is filled.
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 0, getActivity());
                    } else {
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, getActivity());
                    }
                    ForecastEventBus.postLocationChanged();
                }

            }
        });

        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isRemeber) {
                    if (isCheck) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }
                    // Once the new format is saved, the forecast-updated event is posted, the home
                    // screen widgets are told to reload, and a running ongoing notification is
                    // rescheduled.
                    ForecastEventBus.postForecastUpdated();
                    refreshWidgets();
                    if (ongoingNotiToggle.isChecked()) {
                        startOngoingNotification();
                    }
                }
            }
        });

        lockToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                // Takes up one suppressed callback and clears the flag. This is how the Keep
                // button in confirmLockOff restores the check without reopening the dialog.
                if (ignoreCheckChanges) {
                    ignoreCheckChanges = false;
                    return;
                }

                if (!isCheck) {
                    // Unchecking does not save anything here; the dialog decides. Until a button
                    // is pressed, the toggle shows off while the preference still says on.
                    confirmLockOff();
                    return;
                }

                // Without the permission, only a request is made: the toggle stays checked, the
                // preference is not saved, and onResume later reloads the saved value.
                if (WeatherUtils.hasLockScreenPermission(getActivity())) {
                    prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    lockListener.onLockStateChanged(true, "LOCK_SETTINGS");
                    startLockScreen();
                } else {
                    WeatherUtils.requestLockScreenPermission(getActivity());
                }
            }
        });

        dailyNotiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                // When system notifications are off, the change only shows a toast; the toggle
                // keeps its new position and no alarm or preference is touched.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (isCheck) {
                        // Schedules the alarms before saving "true". scheduleDailyAlarms cancels
                        // the three existing alarms first, so turning the toggle on twice still
                        // leaves one alarm per slot.
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true",
                                getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false",
                                getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
        ongoingNotiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if (notificationChecker.areNotificationsEnabled()) {
                    if (isCheck) {
                        // The preference is saved as a boolean here, but initViews reads the same
                        // key through getStringKey and parseBoolean.
                        startOngoingNotification();
                        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelOngoingNotification();
                        prefs.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG)
                            .show();
                }

            }
        });
        dailyNewsToggle.setOnCheckedChangeListener((compoundButton, isCheck) -> {
            if (isCheck) {
                // Turning news on changes state only when it was off. It then asks the host to
                // show its notification permission prompt.
                if (!WeatherNewsHelper.isNewsEnabled(getContext())) {
                    WeatherNewsHelper.setNewsEnabled(getContext(), true);
                    ((MainScreen) getContext()).showDailyNotiPermission(false);
                }
            } else {
                if (WeatherNewsHelper.isNewsEnabled(getContext())) {
                    // The host's skipNewsOffConfirm flag lets one turn-off skip the confirmation.
                    // It is cleared after use, so the next turn-off asks again.
                    if (((MainScreen) getContext()).skipNewsOffConfirm) {
                        // turn it off without asking for confirmation
                        WeatherNewsHelper.setNewsEnabled(getContext(), false);
                        // The toggle is already unchecked, so this call changes nothing and the
                        // listener does not run again.
                        dailyNewsToggle.setChecked(false);
                        ((MainScreen) getContext()).skipNewsOffConfirm = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
    }

    /**
     * Sets the toggle back to on before asking. That fires the listener with true, and because
     * news is still enabled the listener does nothing. Turn off disables news and unchecks the
     * toggle. Keep only closes the dialog, so the toggle stays on.
     */
    public void showTurnOffNewsDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    WeatherNewsHelper.setNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * The lock screen service starts before the phone state permission is checked. The request is
     * made only when that permission is missing.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockScreenIntent = new Intent(getActivity(), LockActSer.class);
        getActivity().startService(lockScreenIntent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    /**
     * Because the dialog cannot be cancelled, one of its two buttons always runs. Turn off stops
     * LockActSer, saves false and tells the listener. Keep sets the flag and re-checks the toggle,
     * and the lock listener consumes the flag.
     */
    private void confirmLockOff() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setMessage(R.string.txt_off_lock_screen);
        alertDialog.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent lockScreenIntent = new Intent(getActivity(), LockActSer.class);
                getActivity().stopService(lockScreenIntent);
                prefs.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                lockListener.onLockStateChanged(false, "LOCK_SETTINGS");
            }
        });

        alertDialog.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreCheckChanges = true;
                lockToggle.setChecked(true);
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Saves false and then reads the value back into the toggle. The toggle is already unchecked,
     * so no listener runs, and then the host background is redrawn.
     */
    private void turnOffAutoBg() {
        prefs.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoBgToggle.setChecked(prefs.getBooleanSPR("key_auto_change_bg",
                getActivity(), true));
        ((MainScreen) getActivity()).refreshBackground();
    }

    /**
     * Does nothing until setUp has stored the drawer.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Each of the four widget providers has the same collection view told to reload its data. A
     * provider with no placed widgets gives an empty id array, so nothing happens for it.
     */
    private void refreshWidgets() {
        AppWidgetManager awm = AppWidgetManager.getInstance(getContext());
        ComponentName cn = new ComponentName(getContext(), WidgetProvider.class);
        awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(cn), R.id.adapter_view_flipper);
        cn = new ComponentName(getContext(), NewWidgetProviderTrans.class);
        awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(cn), R.id.adapter_view_flipper);
        cn = new ComponentName(getContext(), KWidgetProvider.class);
        awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(cn), R.id.adapter_view_flipper);
        cn = new ComponentName(getContext(), WidgetProviderTrans.class);
        awm.notifyAppWidgetViewDataChanged(awm.getAppWidgetIds(cn), R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {
        // Apart from Home and Location, each row closes the drawer and then opens an outside
        // action such as sharing, mail, a store page or the radar.
        switch (v.getId()) {
            case R.id.llHome:
                // selectItem already closes the drawer when closeDrawer is true, so the later
                // closeDrawer call asks the open drawer to close a second time.
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed before position 0 is selected. Nothing in this file
                // unlocks it again.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llShare:
                closeDrawer();
                ShareHelper.shareApp(getActivity());
                break;
            case R.id.llfeedback:
                closeDrawer();
                // The subject joins a resource string, a fixed tag and the version_code resource.
                // The report row below builds its subject the same way from a different prefix.
                String feedbackSubject = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String feedbackContent = getString(R.string.feedback_hint_str);
                FeedbackMailer.sendMail(getContext(), AdHolder.feedbackEmail, feedbackSubject, feedbackContent);
                break;
            case R.id.llReportProblem:
                closeDrawer();
                String reportSubject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String reportHint = getString(R.string.report_hint_str);
                FeedbackMailer.sendMail(getContext(), AdHolder.feedbackEmail, reportSubject, reportHint);
                break;
            case R.id.llRate:
                closeDrawer();
                ShareHelper.openAppPage(getContext());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                ShareHelper.openMoreApps(getContext());
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showProDialog();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context is a MainScreen; for any other context the
                // click only closes the drawer.
                if (getContext() instanceof MainScreen) {
                    ((MainScreen) getContext()).openRadar();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ok and No thanks both set the GET_PRO_APP_VERSION_DISABLE flag, and Ok also opens the other
     * app's page. Later closes the dialog without setting the flag.
     */
    public void showProDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .content(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        ShareHelper.openOtherAppPage(getContext());
                    }
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                });
        builder.build().show();
    }

    /**
     * The host must call this after the fragment is attached, because it calls getActivity to find
     * the drawer view. It replaces the static drawer fields, so the latest call wins for every
     * instance.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        NaviDrawFrag.drawerLayout = drawerLayout;
        NaviDrawFrag.drawerToggle = new ActionBarDrawerToggle(getActivity(), NaviDrawFrag.drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close after the fragment has been removed, when getActivity would
                // return null. The check returns before the menu is invalidated.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // The flag is only written on the first open, and apply saves it without blocking
                // the main thread.
                if (!drawerLearned) {
                    // remember that the user has opened the drawer
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }

                getActivity().supportInvalidateOptionsMenu();
            }
        };
        NaviDrawFrag.drawerLayout.addDrawerListener(drawerToggle);

        // The post delays the indicator and sync calls until the drawer layout's queued work runs.
        // At that point syncState can read the drawer's real open state, and the drawer icon is
        // turned off.
        NaviDrawFrag.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * The host must implement NavigationDrawerCallbacks; otherwise the cast fails and is thrown
     * again with a clearer message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the toolbar's home button before the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the position before notifying the host. The callback is skipped while detached, so
     * the position is then saved without anyone being told.
     */
    public void selectItem(int position, boolean closeDrawer) {
        selectedPosition = position;
        if (drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(selectedPosition);
        }

    }

    @Override
    public void onLockStateChanged(boolean lockState, String source) {
        // The flag is set around setChecked and cleared afterwards whether or not the listener
        // ran. A pushed state therefore never opens the turn-off dialog and never leaves a stale
        // flag.
        ignoreCheckChanges = true;
        lockToggle.setChecked(lockState);
        ignoreCheckChanges = false;
        lockSource = source;
    }

    @Override
    public void onLocationChanged() {
        super.onLocationChanged();
        // These hooks re-read the saved unit, temperature and time format values into their
        // toggles. Their setChecked calls run the toggles' own listeners whenever the value
        // changes.
        kmToggle.setChecked(PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) == 0);
    }

    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        fahrenheitToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onForecastUpdated() {
        super.onForecastUpdated();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Schedules NotiSer to run every half hour and also starts it at once with a plain intent that
     * has no extras.
     */
    private void startOngoingNotification() {
        Intent serviceIntent = new Intent(getActivity(), NotiSer.class);
        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // The pos value is passed to the service as a string extra.
        serviceIntent.putExtra("pos", "5");

        PendingIntent pi = PendingIntent.getService(getActivity(), 0, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // First run is now, then every half hour. Request code 0 must stay
        // equal to the one in cancelOngoingNotification; the "pos" extra is ignored when matching.
        mgr.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pi);

        Intent i = new Intent(getActivity(), NotiSer.class);
        getActivity().startService(i);
    }

    private void cancelOngoingNotification() {
        Intent serviceIntent = new Intent(getActivity(), NotiSer.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        // FLAG_CANCEL_CURRENT builds a new PendingIntent that matches the one scheduled with
        // request code 0, which is enough for AlarmManager.cancel to find and remove it.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        NotificationManagerCompat.from(getContext()).cancel(1122);
    }

    /**
     * Cancels before scheduling, so a second call replaces the three slots instead of adding more.
     */
    private void scheduleDailyAlarms() {
        cancelDailyAlarms();
        Random rand = new Random();
        // The minute offset is 0 to 4 and the seconds 0 to 58. For example, a draw of 2 becomes 8
        // minutes, and a saved 55 gives 63, which is capped to 59.
        int randomMin = rand.nextInt(5);
        int randomSec = rand.nextInt(59);

        randomMin = randomMin + 6;
        // The slots keep the times chosen on NotiSetScreen (6:00, 12:00 and 18:00 until then).
        randomMin = Math.min(59, randomMin + PreferenceHelper.getIntSPR("key_notiff_minutes", getActivity(), 0));

        // Request codes 111, 112 and 113 keep the three PendingIntents separate; cancelDailyAlarms
        // must use the same codes. All three slots share one minute and second value.
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", getActivity(), 6), randomMin, randomSec);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", getActivity(), 12), randomMin, randomSec);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", getActivity(), 18), randomMin, randomSec);
    }

    /**
     * Each slot fires AlarmClockSer once a day. The HOUR_OF_DAY extra tells the service which slot
     * triggered it. Example: hour 6 and minute 8 at 9:00 today are already past, so the first
     * trigger is tomorrow at 6:08.
     */
    private void scheduleAlarm(int requestCode, int hour, int minutes, int seconds) {
        Intent serviceIntent = new Intent(getActivity(), AlarmClockSer.class);
        int pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;

        serviceIntent.putExtra("HOUR_OF_DAY", hour);

        AlarmManager mgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(getActivity(), requestCode, serviceIntent,
                pendingIntentFlag);
        // The calendar keeps today's date. A slot already past today is moved to tomorrow, since
        // AlarmManager treats a past first trigger as due at once.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pi);
    }

    private void cancelDailyAlarms() {
        // Extras take no part in PendingIntent matching, so this intent without HOUR_OF_DAY still
        // matches the scheduled ones through the component and the request code.
        Intent serviceIntent = new Intent(getActivity(), AlarmClockSer.class);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 111, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        pendingIntent = PendingIntent.getService(getActivity(), 112, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

        pendingIntent = PendingIntent.getService(getActivity(), 113, serviceIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);

    }

    /**
     * Returns early while detached. Otherwise it removes the listener, sets the saved value with
     * on as the default, and attaches a new listener, so the sync neither saves anything nor
     * redraws the background.
     */
    public void refreshAutoBgToggle() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        autoBgToggle.setOnCheckedChangeListener(null);
        autoBgToggle.setChecked(prefs.getBooleanSPR("key_auto_change_bg",
                context, true));
        autoBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
                if (isCheck) {
                    prefs.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainScreen) getActivity()).refreshBackground();
                } else {
                    turnOffAutoBg();
                }
            }
        });
    }

    /**
     * Implemented by the host activity, as onAttach requires. In this file it receives position 0
     * from the Location row and 1 from Home.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }


}
