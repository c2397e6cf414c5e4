/*
 * Runs the weather app's units and notification setup screen, used on first launch and, with the
 * "key_resetting_unit" extra, to change units later. Once setup has been remembered, onCreate
 * forwards to MainScreen without showing anything, unless the screen was opened for a reset.
 * Dropdown tooltips and toggles edit an in-memory Settings copy, and loadSavedSettings seeds that
 * copy and the labels from preferences. Only the Done tap writes the copy back to preferences,
 * schedules or cancels the notification alarms through AlarmManager, and posts change events
 * before closing. At most one tooltip menu is open at a time, and its field is nulled whenever it
 * goes away.
 */
package com.sky.forecast.weather.radar.screens;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.common.statusbar.StatusBarHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.datamodel.LocationNetwork;
import com.sky.forecast.weather.radar.datamodel.Settings;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus;
import com.sky.forecast.weather.radar.internet.LocationDetector;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.services.AlarmClockSer;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.sky.forecast.weather.radar.units.DisplayUtils;
import com.sky.forecast.weather.radar.units.NotificationChecker;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;

import java.util.Calendar;
import java.util.Random;

public class SettingScreen extends BaseScreen implements ToolTipView.OnToolTipViewClickedListener {
    /**
     * Host layout that anchors and draws all five dropdown menus; it is made visible in onCreate
     * before any row can open a menu.
     */
    private ToolTipRelativeLayout popupParent;
    private LinearLayout tempLayout, timeLayout, pressureLayout, precipitationLayout, windSpeedLayout;
    /**
     * Each field is non-null only while its menu is on screen, so the row click handlers use null
     * to decide between opening and closing.
     */
    private ToolTipView tempTooltip, timeTooltip, windSpeedTooltip, pressureTooltip, precipitationTooltip;
    private ToggleButton lockScreenToggle;
    ToggleButton dailyNotificationToggle;
    ToggleButton ongoingNotificationToggle;
    private TextView tempText, timeText, precipitationText, windSpeedText, pressureText;

    private NotificationChecker notificationChecker;
    /**
     * Working copy edited by the toggles and menus; nothing here reaches preferences until Done is
     * tapped.
     */
    private Settings settings = new Settings();
    /**
     * True when the caller asked for the unit-reset mode, which skips the remembered-setup
     * redirect and hides the lock screen, notification and status bar rows.
     */
    private boolean isResettingUnit = false;
    private LinearLayout statusBarOverlay, mainView;
    private Toolbar toolbar;
    private ScrollView sclSetting;
    /**
     * Instance used for the boolean keys, while the static PreferenceHelper methods handle the
     * string, int and object keys.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure while setting up the status bar is printed and ignored, so the screen still
        // opens.
        super.onCreate(savedInstanceState);
        try {
            StatusBarHelper.setup(SettingScreen.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.setting_screen);

        try {
            // With no extras, getExtras() returns null and the call throws; the catch leaves
            // isResettingUnit false, which means normal first-launch mode.
            isResettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception e) {

        }

        // In reset mode the redirect is skipped so the user can edit units even though setup was
        // already completed.
        if (!isResettingUnit)
            if (openMainIfRemembered()) {
                // Nothing below runs after the redirect, so no views are bound. Because finish()
                // was called inside onCreate, the system also skips onStart and onResume for this
                // instance.
                return;
            }
        notificationChecker = new NotificationChecker(this.getContext());

        TextView tvDone = (TextView) this.findViewById(R.id.tvDone);
        lockScreenToggle = (ToggleButton) this.findViewById(R.id.tgLock_settings);
        tempLayout = (LinearLayout) this.findViewById(R.id.layout_temp_setting);
        timeLayout = (LinearLayout) this.findViewById(R.id.layout_time_setting);
        precipitationLayout = (LinearLayout) this.findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedLayout = (LinearLayout) this.findViewById(R.id.layout_wind_speed_setting_setting);
        pressureLayout = (LinearLayout) this.findViewById(R.id.layout_pressure_setting);
        dailyNotificationToggle = (ToggleButton) this.findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = (ToggleButton) this.findViewById(R.id.tg_notifi_second_settings);

        tempText = (TextView) this.findViewById(R.id.txt_temp_setting);
        timeText = (TextView) this.findViewById(R.id.txt_time_setting);
        precipitationText = (TextView) this.findViewById(R.id.txt_precipitation_setting);
        windSpeedText = (TextView) this.findViewById(R.id.txt_wind_speed_setting);
        pressureText = (TextView) this.findViewById(R.id.txt_pressure_setting);
        sclSetting = (ScrollView) this.findViewById(R.id.setting_scroll);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        mainView = (LinearLayout) this.findViewById(R.id.main_view);
        statusBarOverlay = (LinearLayout) this.findViewById(R.id.status_bar_overlay);

        // loadSavedSettings later calls setChecked on this toggle after the listener is attached,
        // so a saved "on" state also runs the permission check when the screen opens.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) { // ask for the lock screen permission if it is missing
                    if (!WeatherUtils.hasLockScreenPermission(SettingScreen.this)) {
                        WeatherUtils.requestLockScreenPermission(SettingScreen.this);
                    }
                }

                // The value is stored even when permission is still missing; onActivityResult
                // turns the toggle back off if the request is declined.
                SettingScreen.this.settings.isLockScreen = isChecked;
            }
        });

        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flipping a notification toggle closes any open unit menu, so no tooltip stays
                // floating over the list.
                dismissTooltips();
                SettingScreen.this.settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissTooltips();
                SettingScreen.this.settings.isOngoingNotification = isChecked;
            }
        });

        // With notifications blocked for the app, both toggles stop responding to taps but still
        // show their saved state.
        if (notificationChecker.areNotificationsEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }
        assert tvDone != null;
        // Done commits the working Settings. MainScreen is started first; startActivity only
        // queues the launch, so the writes below still run within this same click.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingScreen.this.getContext(), MainScreen.class);
                SettingScreen.this.startActivity(intent);
                SettingScreen.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                // Settings are stored twice, as one object under "KEY_SETTINGS" and as separate
                // keys. The string keys hold "true" or "false", which loadSavedSettings reads back
                // with Boolean.parseBoolean.
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, SettingScreen.this.getContext());
                // Once "KEY_REMEMBER" is "true", later launches are forwarded to MainScreen by
                // openMainIfRemembered.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", SettingScreen.this.getCurrentActivity());
                PreferenceHelper.saveObjectSPR(SettingScreen.this.settings, "KEY_SETTINGS", SettingScreen.this.getContext());
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "" + SettingScreen.this.settings.isTimeFormat12, SettingScreen.this.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "" + SettingScreen.this.settings.isDistanceKm, SettingScreen.this.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "" + SettingScreen.this.settings.isTemperatureF, SettingScreen.this.getCurrentActivity());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", SettingScreen.this.settings.isLockScreen, SettingScreen.this.getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "" + SettingScreen.this.settings.isDailyNotification, SettingScreen.this.getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", SettingScreen.this.settings.isOngoingNotification, SettingScreen.this.getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, SettingScreen.this.getContext());
                // Unit codes saved here must match the mapping in loadSavedSettings: precipitation
                // 0 mm, 1 inch; wind 0 km, 1 mi, 2 m/s; pressure 0 mmHg, 1 hPa, 2 atm, 3 mbar.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingScreen.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingScreen.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingScreen.this);

                // When notifications are blocked, no alarm is set or cancelled, so alarms from an
                // earlier Done stay as they were, and a toast asks the user to enable
                // notifications.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (SettingScreen.this.settings.isDailyNotification) {
                        SettingScreen.this.scheduleDailyNotificationAlarms();
                    } else {
                        SettingScreen.this.cancelDailyNotificationAlarms();
                    }
                } else {
                    Toast.makeText(SettingScreen.this.getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // The ongoing alarm follows the same rule: its state changes only while
                // notifications are enabled.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (SettingScreen.this.settings.isOngoingNotification) {
                        SettingScreen.this.scheduleOngoingNotification();
                    } else {
                        SettingScreen.this.cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(SettingScreen.this.getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // Listeners are told about the new settings after every preference write above, so
                // they read the saved values.
                AdHolder.settingsBus.notifyChanged();
                ForecastEventBus.postLocationChanged();
                ForecastEventBus.postForecastUpdated();

                // Closes with the same slide animation used by back and by finishOnce.
                SettingScreen.this.finish();
                SettingScreen.this.overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
            }
        });

        popupParent = (ToolTipRelativeLayout) this.findViewById(R.id.popup_parrent);
        popupParent.setVisibility(View.VISIBLE);

        // Tapping a row toggles its menu. If the menu is closed, every other menu is closed first
        // and this one is shown; if it is open, it is removed and its field is cleared.
        tempLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempTooltip == null) {
                    dismissTooltips();
                    showTemperatureMenu();
                } else {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeTooltip == null) {
                    dismissTooltips();
                    showTimeMenu();
                } else {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });
        precipitationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (precipitationTooltip == null) {
                    dismissTooltips();
                    showPrecipitationMenu();
                } else {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });
        windSpeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (windSpeedTooltip == null) {
                    dismissTooltips();
                    showWindSpeedMenu();
                } else {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });
        pressureLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressureTooltip == null) {
                    dismissTooltips();
                    showPressureMenu();
                } else {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });
        // Taps on empty space close any open menu.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltips();
            }
        });
        // Scrolling closes menus, since a tooltip would not move with its anchor row.
        sclSetting.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        dismissTooltips();
                    }
                });

        // Runs last, after every listener is attached and every view is bound, because it writes
        // to the labels and toggles.
        loadSavedSettings();
    }

    /**
     * Returns true after forwarding to MainScreen when setup was saved earlier. Anything other
     * than "true" (case ignored), including a missing key, counts as not remembered and runs the
     * first-launch routine instead.
     */
    private boolean openMainIfRemembered() {
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (isRemember) {
            Intent mainIntent = new Intent(this, MainScreen.class);
            // NEW_TASK with CLEAR_TOP makes MainScreen the top of a task, not a screen stacked
            // above this one.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A location passed in by a widget is forwarded, and "KEY_HAS_WIDGET" tells MainScreen
            // it came from a widget.
            if (this.getIntent().getExtras() != null && this.getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                mainIntent.putExtra("KEY_LOCATION_WIDGET", this.getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                mainIntent.putExtra("KEY_HAS_WIDGET", true);
            }

            // NO_ANIMATION stops the launch transition, so the redirect does not look like a
            // screen change.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mainIntent);

            this.finish();
            this.overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        } else {
            WeatherUtils.onFirstLaunch(this.getContext());
        }

        return isRemember;
    }

    /**
     * Callback for the location lookup started in onResume. Only CURRENT_LOCATION_IP responses
     * containing "country_code" are parsed, and any parse error is ignored.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        super.onSuccess(requestType, response, extra);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (response.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                    // Gson maps the parsed JsonObject into a LocationNetwork through the
                    // TypeToken's type.
                    LocationNetwork data = gson.fromJson(jsonObject,
                            new TypeToken<LocationNetwork>() {
                            }.getType());
                    String countryCode = data.country_code;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A new LocationDetector is created and started on every resume, with this screen as the
     * result callback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocationDetector newDetector = new LocationDetector(this);
        newDetector.detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the ongoing-notification service now and then every 1,800,000 ms (30 × 60 × 1000).
     * Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so repeated Done
     * taps reuse the same slot rather than adding more.
     */
    private void scheduleOngoingNotification() {
        Intent alarmIntent = new Intent(this.getContext(), NotiSer.class);
        AlarmManager manager = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getService(this.getContext(), 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // 30 minutes
        int interval = 1000 * 60 * 30;
        manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), interval, pending);
    }

    /**
     * Builds the same service intent with request code 0, so it refers to the alarm set by
     * scheduleOngoingNotification.
     */
    private void cancelOngoingNotification() {
        Intent myIntent = new Intent(this.getContext(), NotiSer.class);
        AlarmManager alarmManager = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this.getContext(), 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }


    /**
     * nextInt(5) gives 0 to 4 and nextInt(59) gives 0 to 58. All three alarms share one offset
     * between 6 and 10 minutes past the slots' times, by default 6, 12 and 18. For example, 3 and
     * 40 then give 06:09:40, 12:09:40 and 18:09:40.
     */
    private void scheduleDailyNotificationAlarms() {
        int delayMinutes = new Random().nextInt(5);
        int delaySeconds = new Random().nextInt(59);

        // Request codes 111, 112 and 113 keep the three alarms apart and must match
        // cancelDailyNotificationAlarms.
        // The slots keep the times chosen on NotiSetScreen (6:00, 12:00 and 18:00 until then).
        delayMinutes = Math.min(53, delayMinutes + PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));
        scheduleAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6), 6 + delayMinutes, delaySeconds);
        scheduleAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12), 6 + delayMinutes, delaySeconds);
        scheduleAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18), 6 + delayMinutes, delaySeconds);
    }

    /**
     * Uses today's date at the given time and keeps the current milliseconds. A time already past
     * today starts tomorrow, then repeats daily.
     */
    private void scheduleAlarm(int pendingIntentId, int hour, int minutes, int seconds) {
        // The HOUR_OF_DAY extra tells the service which slot fired. PendingIntent matching ignores
        // extras, so the request code alone tells the three alarms apart.
        Intent alarmIntent = new Intent(this.getContext(), AlarmClockSer.class);
        alarmIntent.putExtra("HOUR_OF_DAY", hour);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so
        // rescheduling replaces an alarm without duplicating it.
        PendingIntent pend = PendingIntent.getService(this, pendingIntentId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Set the alarm to start time
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        // For example, at 14:30, slot 12 with minute 9 gives 12:09 today, which has already
        // passed, so the first fire moves to 12:09 tomorrow. Slot 18 stays at 18:09 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // 86,400,000 ms, one day, so each slot fires once a day after the first time.
        int repeat = 1000 * 60 * 60 * 24;
        manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeat, pend);

    }
    /**
     * Cancels the three slots by rebuilding the service intent with request codes 111, 112 and
     * 113. The HOUR_OF_DAY extra is not needed, since extras play no part in matching.
     */
    private void cancelDailyNotificationAlarms() {
        Intent myIntent = new Intent(this, AlarmClockSer.class);
        AlarmManager alarmManager = (AlarmManager) this.getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 111, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        alarmManager.cancel(PendingIntent.getService(this, 112, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, myIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1102: lock screen permission request
        if (requestCode == 1102 && !WeatherUtils.hasLockScreenPermission(this)) {
            // setChecked(false) fires the lock toggle listener, which also sets
            // settings.isLockScreen to false.
            lockScreenToggle.setChecked(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes the screen with the same slide-out animation as back and Done, after BaseScreen's own
     * handling.
     */
    @Override
    protected synchronized void finishOnce() {
        super.finishOnce();
        this.finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * Clears whichever menu field holds the tapped tooltip, so that row's next tap takes the show
     * branch. A tooltip that matches no field is ignored.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView tooltip) {
        if (tempTooltip == tooltip) {
            tempTooltip = null;
        } else if (timeTooltip == tooltip) {
            timeTooltip = null;
        } else if (precipitationTooltip == tooltip) {
            precipitationTooltip = null;
        } else if (windSpeedTooltip == tooltip) {
            windSpeedTooltip = null;
        } else if (pressureTooltip == tooltip) {
            pressureTooltip = null;
        }
    }

    /**
     * Builds the menu in code: a vertical list of tappable labels wrapped in a ToolTip and
     * anchored to the row's dropdown arrow. Picking an option updates the row label and the
     * working Settings, then closes the menu.
     */
    private void showTemperatureMenu() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView option1 = new TextView(this);
        option1.setText(getString(R.string.C));
        option1.setTextColor(Color.parseColor("#E91E63"));
        option1.setPadding(50, 10, 50, 10);
        layout.addView(option1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempText.setText(option1.getText());
                // Only the working copy changes here; the choice is saved when Done is tapped.
                settings.isTemperatureF = false;
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        final TextView option2 = new TextView(this);
        option2.setText(getString(R.string.F));
        option2.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option2);
        option2.setPadding(50, 10, 50, 10);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempText.setText(option2.getText());
                settings.isTemperatureF = true;
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        ToolTip tt = new ToolTip().withContentView(layout);

        // The returned view is kept so the row handler, dismissTooltips and the option handlers
        // can remove it later.
        tempTooltip = popupParent.showToolTipForView(tt, this.findViewById(R.id.img_temp_dropdown));

        // This screen is registered so onToolTipViewClicked can clear the field when the tooltip
        // itself is tapped.
        tempTooltip.setOnToolTipViewClickedListener(this);

    }

    /**
     * Same menu pattern as the temperature menu; true means the 12-hour format.
     */
    private void showTimeMenu() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView option1 = new TextView(this);
        option1.setText(getString(R.string.TwelveHour));
        option1.setTextColor(Color.parseColor("#E91E63"));
        option1.setPadding(50, 10, 50, 10);
        layout.addView(option1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(option1.getText());
                settings.isTimeFormat12 = true;
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        final TextView option2 = new TextView(this);
        option2.setText(getString(R.string.TwentyFourHour));
        option2.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option2);
        option2.setPadding(50, 10, 50, 10);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeText.setText(option2.getText());
                settings.isTimeFormat12 = false;
                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        ToolTip tt = new ToolTip().withContentView(layout);

        timeTooltip = popupParent.showToolTipForView(tt, this.findViewById(R.id.img_time_dropdown));

        timeTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Codes are 0 for mm and 1 for inch, matching the precipitation mapping in loadSavedSettings.
     */
    private void showPrecipitationMenu() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView option1 = new TextView(this);
        option1.setText(getString(R.string.mm_str));
        option1.setTextColor(Color.parseColor("#E91E63"));
        option1.setPadding(50, 10, 50, 10);
        layout.addView(option1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(option1.getText());
                settings.precipitationUnit = 0;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        final TextView option2 = new TextView(this);
        option2.setText(getString(R.string.inch_str));
        option2.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option2);
        option2.setPadding(50, 10, 50, 10);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                precipitationText.setText(option2.getText());
                settings.precipitationUnit = 1;
                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        ToolTip tt = new ToolTip().withContentView(layout);

        precipitationTooltip = popupParent.showToolTipForView(tt, this.findViewById(R.id.img_precipitation_dropdown));

        precipitationTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Codes are 0, 1 and 2 in option order, matching the wind-speed mapping in loadSavedSettings.
     */
    private void showWindSpeedMenu() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView option1 = new TextView(this);
        option1.setText(getString(R.string.distance_km));
        option1.setTextColor(Color.parseColor("#E91E63"));
        option1.setPadding(50, 10, 50, 10);
        layout.addView(option1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(option1.getText());
                settings.windSpeedUnit = 0;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView option2 = new TextView(this);
        option2.setText(getString(R.string.distance_mi));
        option2.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option2);
        option2.setPadding(50, 10, 50, 10);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(option2.getText());
                settings.windSpeedUnit = 1;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView option3 = new TextView(this);
        option3.setText(getString(R.string.distance_mpers));
        option3.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option3);
        option3.setPadding(50, 10, 50, 10);
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windSpeedText.setText(option3.getText());
                settings.windSpeedUnit = 2;
                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        ToolTip tt = new ToolTip().withContentView(layout);

        windSpeedTooltip = popupParent.showToolTipForView(tt, this.findViewById(R.id.img_wind_speed_dropdown));

        windSpeedTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Codes are 0 to 3 in option order, matching the pressure mapping in loadSavedSettings.
     */
    private void showPressureMenu() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView option1 = new TextView(this);
        option1.setText(getString(R.string.mmhg_str));
        option1.setTextColor(Color.parseColor("#E91E63"));
        option1.setPadding(50, 10, 50, 10);
        layout.addView(option1);
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(option1.getText());
                settings.pressureUnit = 0;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView option2 = new TextView(this);
        option2.setText(getString(R.string.hpa_str));
        option2.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option2);
        option2.setPadding(50, 10, 50, 10);
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(option2.getText());
                settings.pressureUnit = 1;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView option3 = new TextView(this);
        option3.setText(getString(R.string.atm_str));
        option3.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option3);
        option3.setPadding(50, 10, 50, 10);
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(option3.getText());
                settings.pressureUnit = 2;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView option4 = new TextView(this);
        option4.setText(getString(R.string.mbar_str));
        option4.setTextColor(Color.parseColor("#E91E63"));
        layout.addView(option4);
        option4.setPadding(50, 10, 50, 10);
        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressureText.setText(option4.getText());
                settings.pressureUnit = 3;
                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        ToolTip tt = new ToolTip().withContentView(layout);

        pressureTooltip = popupParent.showToolTipForView(tt, this.findViewById(R.id.img_pressure_dropdown));

        pressureTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Removes each open menu and nulls its field. Closed menus are skipped, so calling this with
     * none open is harmless.
     */
    private void dismissTooltips() {
        if (tempTooltip != null) {
            tempTooltip.remove();
            tempTooltip = null;
        }

        if (timeTooltip != null) {
            timeTooltip.remove();
            timeTooltip = null;
        }

        if (precipitationTooltip != null) {
            precipitationTooltip.remove();
            precipitationTooltip = null;
        }

        if (windSpeedTooltip != null) {
            windSpeedTooltip.remove();
            windSpeedTooltip = null;
        }

        if (pressureTooltip != null) {
            pressureTooltip.remove();
            pressureTooltip = null;
        }
    }

    /**
     * Fills the labels, toggles and working Settings from preferences, then sets up the layout for
     * the current mode. A key that was never saved reads as its default: false for the flags, 0
     * for precipitation and wind, and 1 (hPa) for pressure.
     */
    private void loadSavedSettings() {
        // parseBoolean returns true only for "true" (case ignored), so a missing key shows
        // Celsius.
        Boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        tempText.setText(getString((isFahrenheit) ? R.string.F : R.string.C));
        settings.isTemperatureF = isFahrenheit;

        Boolean isTimeFormat12 = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        timeText.setText(getString((isTimeFormat12) ? R.string.TwelveHour : R.string.TwentyFourHour));
        settings.isTimeFormat12 = isTimeFormat12;
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        // Any code other than 0 shows the inch label, but the raw code is kept in settings as
        // read.
        precipitationText.setText(getString(precipitationUnit == 0 ? R.string.mm_str : R.string.inch_str));
        settings.precipitationUnit = precipitationUnit;

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        String windSpeedUnitStr;
        // Codes outside 1 and 2 show the km label; settings still keeps the raw code.
        if (windSpeedUnit == 1) {
            windSpeedUnitStr = getString(R.string.distance_mi);
        } else if (windSpeedUnit == 2) {
            windSpeedUnitStr = getString(R.string.distance_mpers);
        } else {
            windSpeedUnitStr = getString(R.string.distance_km);
        }
        windSpeedText.setText(windSpeedUnitStr);
        settings.windSpeedUnit = windSpeedUnit;

        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        String pressureUnitStr;
        // An unknown code shows the hPa label, while settings.pressureUnit keeps the stored value.
        if (pressureUnit == 0) { pressureUnitStr = getString(R.string.mmhg_str);}
        else if (pressureUnit == 1) { pressureUnitStr = getString(R.string.hpa_str);}
        else if (pressureUnit == 2) { pressureUnitStr = getString(R.string.atm_str);}
        else if (pressureUnit == 3) { pressureUnitStr = getString(R.string.mbar_str);}
        else {pressureUnitStr = getString(R.string.hpa_str);}
        pressureText.setText(pressureUnitStr);
        settings.pressureUnit = pressureUnit;

        Boolean isDailyNotification = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        // setChecked fires the toggle listener, which sets the same flag; the next line keeps the
        // two in step either way.
        dailyNotificationToggle.setChecked(isDailyNotification);
        settings.isDailyNotification = isDailyNotification;

        Boolean isOngoingNotification = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        ongoingNotificationToggle.setChecked(isOngoingNotification);
        settings.isOngoingNotification = isOngoingNotification;

        Boolean isLockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        lockScreenToggle.setChecked(isLockScreen);
        settings.isLockScreen = isLockScreen;

        // Reset mode hides the rows that only matter during first setup, sizes the overlay to the
        // status bar height, and shows a toolbar whose back arrow acts like the back key.
        if (isResettingUnit) {
            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = DisplayUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(params);
            mainView.setPadding(0, 0, 0, DisplayUtils.getNavigationBarHeight(this));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            // In first-launch mode, padding keeps the content clear of the status bar at the top
            // and the navigation bar at the bottom.
            mainView.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, DisplayUtils.getNavigationBarHeight(this));
        }
    }

    /**
     * Back leaves without saving; only Done writes the working Settings to preferences.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
