/*
 * Builds the two pages of a lock screen that a Service shows in a ViewPager. Page 0 holds a clock,
 * current conditions, an hourly strip, an unlock bar and a settings menu; page 1 holds detailed
 * conditions with hourly and daily lists. The constructor registers the adapter on three event
 * buses and for the system minute tick. destroyItem removes the bus registrations, and the owner
 * must call unregisterTimeReceiver to release the tick receiver. The settings dialog starts or
 * stops the lock service and schedules or cancels three daily repeating alarms, saving each choice
 * to preferences.
 */
package com.sky.forecast.weather.radar.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.ClickHandler;
import com.sky.forecast.weather.radar.forecast.ForecastPanelListener;
import com.sky.forecast.weather.radar.forecast.LockScreenCallback;
import com.sky.forecast.weather.radar.forecast.UnlockBar;
import com.sky.forecast.weather.radar.forecast.events.update.ForecastUpdateListener;
import com.sky.forecast.weather.radar.forecast.events.lifecycle.ActivityLifecycleListener;
import com.sky.forecast.weather.radar.forecast.events.settings.ForecastSettingsListener;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastEventBus;
import com.sky.forecast.weather.radar.forecast.tracking.ForecastTracker;
import com.sky.forecast.weather.radar.services.AlarmClockSer;
import com.sky.forecast.weather.radar.services.LockActSer;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.NotificationChecker;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class LockScreenAdapter
    extends PagerAdapter
    implements ForecastUpdateListener, ActivityLifecycleListener, ForecastSettingsListener, ForecastPanelListener {
  /**
   * May be null; both binders then return their inflated layout with no weather values filled in.
   */
  private WeatherEntity weather;
  private Context context;
  private ClickHandler clickHandler;
  /**
   * Offset from UTC in milliseconds, passed to the sunrise and sunset formatting and to the hourly
   * adapters.
   */
  private int timeZoneOffset = 0;

  /**
   * Set only by bindBannerViews; while these are null, updateCurrentTime does nothing.
   */
  private TextView timeHourView;
  private TextView ampmView;
  private LockScreenCallback unlockHandler;
  private NotificationChecker notificationChecker;
  private ViewPager pager;
  private String locationName;
  /**
   * Instance used for the boolean lock screen flag; the other keys go through static
   * PreferenceHelper methods.
   */
  private PreferenceHelper preferences = new PreferenceHelper();
  private Callback callback;

  /**
   * The context is a Service, so the adapter has no activity window of its own, which is why the
   * menu dialog needs a system window type.
   */
  public LockScreenAdapter(Service context, WeatherEntity weather, String locationName, ClickHandler clickHandler,
      Callback callback, LockScreenCallback unlockHandler, NotificationChecker notificationChecker, ViewPager pager) {
    this.context = context;
    this.weather = weather;
    this.clickHandler = clickHandler;
    this.callback = callback;
    this.unlockHandler = unlockHandler;
    this.locationName = locationName;
    // Each of these registrations is undone in destroyItem.
    ForecastEventBus.register(this);
    ForecastTracker.register(this);
    AdHolder.settingsBus.register(this);
    this.notificationChecker = notificationChecker;
    this.pager = pager;
    // ACTION_TIME_TICK is delivered once a minute and can only be received by a receiver
    // registered at runtime like this one. It stays registered until unregisterTimeReceiver is
    // called.
    context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    if (weather != null) {
        try {
            // The forecast offset is in hours and may be fractional, for example "5.5" gives 5.5 *
            // 3,600,000 = 19,800,000 ms. A NumberFormatException leaves the value at 0.
            timeZoneOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }
    }
    // The device's current offset (including DST) takes precedence over the forecast's offset
    int deviceOffset = TimeZone.getDefault().getRawOffset();
    // For example, a raw offset of 3,600,000 ms during summer time plus 3,600,000 ms of DST
    // savings gives 7,200,000.
    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
        deviceOffset += TimeZone.getDefault().getDSTSavings();
    }
    // After this step, timeZoneOffset always holds the device offset, whatever the forecast parse
    // produced.
    if (timeZoneOffset != deviceOffset) {
        timeZoneOffset = deviceOffset;
    }
  }

  /**
   * unregisterReceiver throws if the receiver is not registered, for example on a second call.
   * That exception is logged and swallowed.
   */
  public void unregisterTimeReceiver() {
    try {
      context.unregisterReceiver(timeTickReceiver);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Stops the pager from taking over a touch that began on a forecast panel, so that a horizontal
   * list inside a page can scroll instead of flipping pages.
   */
  @Override public void onForecastPanelTouch(View view, int index) {
    pager.requestDisallowInterceptTouchEvent(true);
  }

  /**
   * getCount is 2, so only positions 0 (banner) and 1 (details) are expected. Each call creates a
   * fresh LockViews holder for the page it binds.
   */
  @Override public Object instantiateItem(ViewGroup tab, int position) {
    View v = new View(context);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LockViews lockViews = new LockViews();
    switch (position) {
      case 0:
        v = inflater.inflate(R.layout.lckscreen_banner_frag, null);
        assert v != null;
        tab.addView(v, 0);
        return bindBannerViews(v, lockViews);
      case 1:
        v = inflater.inflate(R.layout.main_lckscreen_frag, null);
        assert v != null;
        tab.addView(v, 1);
        return bindMainViews(v, lockViews);
    }
    // Only reached for a position other than 0 or 1; the blank view returned here is never added
    // to the container.
    return v;
  }

  /**
   * Fills the details page. Raw values are converted for display according to the saved unit
   * settings. The conversions show that temperatures are held in Fahrenheit, wind in mph and
   * precipitation in inches.
   */
  private Object bindMainViews(final View view, final LockViews views) {
    if (weather != null) {
      // The flags are stored as strings, so any value other than "true" (ignoring case), including
      // a missing one, reads as false.
      boolean fahrenheitUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
      boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

      views.topAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
      views.bottomAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
      views.detailTemperature = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
      views.detailTempUnit = (TextView) view.findViewById(R.id.tv_type_temperature_details);
      views.detailMaxTemp = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
      views.detailMinTemp = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
      views.detailWindDirection = (TextView) view.findViewById(R.id.tv_wind_details);
      views.detailWindSpeed = (TextView) view.findViewById(R.id.tv_wind_speed_details);
      views.detailSummary = (TextView) view.findViewById(R.id.tv_summary_details);
      views.detailPrecipIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
      views.dayList = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
      views.hourList = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
      views.locationName = (TextView) view.findViewById(R.id.tv_name_lock);

      views.humidityText = (TextView) view.findViewById(R.id.tvHumidityLock);
      views.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitationLock);
      views.windChillText = (TextView) view.findViewById(R.id.tvWindChillLock);
      views.sunriseText = (TextView) view.findViewById(R.id.tvSunriseLock);
      views.dewPointText = (TextView) view.findViewById(R.id.tvDewPointLock);
      views.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCoverLock);
      views.pressureText = (TextView) view.findViewById(R.id.tvPressureLock);
      views.sunsetText = (TextView) view.findViewById(R.id.tvSunsetLock);
      views.weatherIcon = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
      views.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
      views.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);

      Currently currently = weather.getCurrently();
      ArrayList<DataDay> dailyData = weather.getDaily().getData();
      ArrayList<DataHour> hourlyData = weather.getHourly().getData();
      // Requires at least one daily entry, because get(0) throws on an empty list and this method
      // does not catch it.
      DataDay dataDay = weather.getDaily().getData().get(0);
      String timezone = weather.getTimezone();
      views.locationName.setText(locationName);
      // Selection is what lets a marquee-style TextView scroll a long name.
      views.locationName.setSelected(true);
      // Share and rate both go to the same handler, which can tell them apart by the view it
      // receives.
      views.shareButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickHandler.onForecastPanelClick(v, true);
        }
      });
      views.rateButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickHandler.onForecastPanelClick(v, true);
        }
      });

      // Cloud cover and humidity are fractions, for example 0.734 is shown as "73 %".
      views.cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + " %");
      views.detailPrecipIcon.setImageResource(WeatherUtils.getWeatherIconRes(currently.getIcon()));
      views.weatherIcon.setImageResource(WeatherUtils.getWeatherIconRes(currently.getIcon()));
      views.humidityText.setText(Math.round(currently.getHumidity() * 100) + " %");
      // 0 means mmHg, 1 (the default) means the raw value rounded as hPa, 2 means atm, and any
      // other value means mbar.
      int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);

      if (pressureUnit == 0) {
        views.pressureText.setText(WeatherUtils.convertToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
      } else if (pressureUnit == 1) {
        views.pressureText.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
      } else if (pressureUnit == 2) {
        views.pressureText.setText(WeatherUtils.convertToAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
      } else {
        views.pressureText.setText(WeatherUtils.convertToMbar(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
      }

      // Shown as a bare number in the chosen unit, with no unit suffix.
      views.dewPointText.setText("" + Math.round(fahrenheitUnit ? currently.getDewPoint() : WeatherUtils.convertFahrenheitToCelsius(currently.getDewPoint())));
      views.detailSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
      views.detailWindDirection.setText(WeatherUtils.formatWindDirection(currently.getWindBearing(), context));

      // Sunrise and sunset are in epoch seconds. The 1000L factor makes the product a long in
      // milliseconds, which is then shifted by timeZoneOffset.
      if (!is12H) {
        views.sunriseText.setText(DateFormatter.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "HH:mm"));
        views.sunsetText.setText(DateFormatter.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "HH:mm"));
      } else {
        views.sunriseText.setText(
            DateFormatter.formatWithOffset(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneOffset, "hh:mm a"));
        views.sunsetText.setText(
            DateFormatter.formatWithOffset(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneOffset, "hh:mm a"));
      }

      // 0 (the default) converts to km/h, 1 shows the raw mph, and any other value converts to
      // m/s.
      int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
      if (windUnit == 0) {
        views.detailWindSpeed.setText(Math.round(WeatherUtils.convertMphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
      } else if (windUnit == 1) {
        views.detailWindSpeed.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
      } else {
        views.detailWindSpeed.setText(Math.round(WeatherUtils.convertMphToMs(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
      }

      // Unit 0 (the default) shows millimetres with up to six decimals and no trailing zeros, for
      // example 0.01 in becomes "0.254".
      int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
      if (precipUnit == 0) {
        DecimalFormat decimalFormat = new DecimalFormat("#.######");
        views.precipitationText.setText(
            decimalFormat.format(WeatherUtils.convertInchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
      } else {
        // Inches always get four decimals, for example 0.01 becomes "0.0100". String.format uses
        // the default locale, so the decimal separator can be a comma. No space is placed before
        // the unit.
        views.precipitationText.setText(
            String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
      }

      // In Fahrenheit the raw values are shown as they are. Otherwise each value is converted and
      // then rounded.
      if (fahrenheitUnit) {
        views.windChillText.setText("" + Math.round(currently.getApparentTemperature()));
        views.detailTempUnit.setText("f");
        views.detailTemperature.setText("" + Math.round(currently.getTemperature()));
        views.detailMinTemp.setText("" + Math.round(dataDay.getTemperatureMin()));
        views.detailMaxTemp.setText("" + Math.round(dataDay.getTemperatureMax()));
      } else {
        views.windChillText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getApparentTemperature())));
        views.detailTempUnit.setText("c");

        // Pads single-digit positive Celsius values to two digits, for example 41°F gives 5°C,
        // shown as "05". Zero, negative values and values from 10 up are not padded. The
        // non-short-circuit & evaluates both comparisons.
        if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(
            WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
          views.detailTemperature.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
        } else {
          views.detailTemperature.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
        }
        views.detailMinTemp.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin())));
        views.detailMaxTemp.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax())));
      }
      // The hour list gets the numeric offset, while the day list below gets the forecast's time
      // zone string.
      final HourViewAdapter hourViewAdapter =
          new HourViewAdapter(context, hourlyData, timeZoneOffset, fahrenheitUnit, is12H, null, this);
      LinearLayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
      views.hourList.setLayoutManager(hourLayoutManager);
      views.hourList.setItemAnimator(new DefaultItemAnimator());
      views.hourList.setAdapter(hourViewAdapter);
      hourViewAdapter.notifyDataSetChanged();

      final DayAdapter dayAdapter = new DayAdapter(context, dailyData, timezone, fahrenheitUnit, null, null);
      LinearLayoutManager dayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
      views.dayList.setLayoutManager(dayLayoutManager);
      views.dayList.setItemAnimator(new DefaultItemAnimator());
      views.dayList.setNestedScrollingEnabled(true);

      // The minimum height is in pixels and is set only on API 23 and above.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        views.dayList.setMinimumHeight(600);
      }
      views.dayList.setAdapter(dayAdapter);
      dayAdapter.notifyDataSetChanged();
    }
    return view;
  }

  /**
   * Binds the banner page. Everything sits in one try, so an exception such as an empty daily list
   * leaves the page partly bound, with the exception logged, and the view is still returned.
   */
  private Object bindBannerViews(final View view, final LockViews views) {
    try {
      // Read once per binding, so a later change to these flags only shows once the page is bound
      // again. The clock, by contrast, reads the 12h flag again on every tick.
      final boolean fahrenheitUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
      final boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
      views.leftAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
      views.summaryText = (TextView) view.findViewById(R.id.tv_summary_lock);
      views.tempUnit = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
      views.timeHour = (TextView) view.findViewById(R.id.tv_time_hour_lock);
      views.ampm = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
      views.dateText = (TextView) view.findViewById(R.id.tv_time_day_lock);
      views.temperatureText = (TextView) view.findViewById(R.id.tv_temperature_lock);
      views.maxTemp = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
      views.minTemp = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
      views.windSpeed = (TextView) view.findViewById(R.id.tv_wind_speed);
      views.weatherThumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
      views.hourlyList = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
      views.settingsButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
      views.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
      views.addressText = (TextView) view.findViewById(R.id.tv_address_lock);
      views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
      // These cached views are what updateCurrentTime and the tick receiver update. They must be set
      // before the updateCurrentTime call further down, or that call does nothing.
      timeHourView = views.timeHour;
      ampmView = views.ampm;
      // Returns the bar to its starting state each time the page is built, before listeners are
      // attached.
      views.unlockBar.reset();
      views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
        @Override public void onUnlock() {
          if (unlockHandler != null) {
            unlockHandler.onUnlocked();
          }
        }
      });
      // Returning false leaves the touch to the bar's own handling; the callback only asks the
      // host to stop intercepting the gesture.
      views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
        @Override public boolean onTouch(View view, MotionEvent event) {
          unlockHandler.disallowInterception();
          return false;
        }
      });
      // Reports the click first and then opens the settings dialog that belongs to this page's
      // holder.
      views.settingsButton.setOnClickListener(new View.OnClickListener() {

        @Override public void onClick(View view) {
          clickHandler.onForecastPanelClick(view, true);
          showLockMenu(views, view);
        }
      });
      views.cameraButton.setOnClickListener(new View.OnClickListener() {

        @Override public void onClick(View view) {
          clickHandler.onForecastPanelClick(view, true);
        }
      });
      // Listeners are wired even without weather data; only the text, icons and hourly list depend
      // on it.
      if (weather != null) {
        Currently currently = weather.getCurrently();
        DataDay dataDay = weather.getDaily().getData().get(0);
        views.unlockBar.setContentDescription("Gif");
        views.addressText.setText(locationName);
        views.dateText.setText(DateFormatter.formatCurrentDate(context));
        views.summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
        views.weatherThumbnail.setImageResource(WeatherUtils.getWeatherIconRes(currently.getIcon()));
        // Fills the clock right away instead of waiting up to a minute for the first tick.
        updateCurrentTime();
        // Same unit codes as the details page.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (windUnit == 0) {
          views.windSpeed.setText(Math.round(WeatherUtils.convertMphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
        } else if (windUnit == 1) {
          views.windSpeed.setText(Math.round(currently.getWindSpeed()) + " mi/h");
        } else {
          views.windSpeed.setText(Math.round(WeatherUtils.convertMphToMs(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
        }
        if (fahrenheitUnit) {
          views.temperatureText.setText("" + Math.round(currently.getTemperature()));
          views.maxTemp.setText(context.getString(R.string.max_temperature) + Math.round(dataDay.getTemperatureMax()));
          views.minTemp.setText(context.getString(R.string.min_temperature) + Math.round(dataDay.getTemperatureMin()));
          views.tempUnit.setText("f");
        } else {
          views.tempUnit.setText("c");
          if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(
              WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())) > 0) {
            views.temperatureText.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
          } else {
            views.temperatureText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
          }
          views.maxTemp.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax())));
          views.minTemp.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin())));
        }
        // Hourly strip for the banner, set up the same way as the one on the details page.
        final ArrayList<DataHour> hourlyData = weather.getHourly().getData();
        final HourViewAdapter hourViewAdapter =
            new HourViewAdapter(context, hourlyData, timeZoneOffset, fahrenheitUnit, is12H, null, this);
        LinearLayoutManager hourLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        views.hourlyList.setLayoutManager(hourLayoutManager);
        views.hourlyList.setItemAnimator(new DefaultItemAnimator());
        views.hourlyList.setAdapter(hourViewAdapter);
        hourViewAdapter.notifyDataSetChanged();
      }}catch(Exception e){
        DebugLog.loge(e);
      }
    return view;
  }

  /**
   * Opens the lock screen settings dialog. The toggles are set from the saved preferences, and
   * their listeners apply each change at once and save it.
   */
  private void showLockMenu(final LockViews views, View view) {
    // The dialog is built once for each page holder and reused. Each later call only refreshes the
    // toggles and attaches their listeners again.
    if(views.menuDialog == null){
    views.menuDialog = new Dialog(context);
    views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View dialoglayout = inflater.inflate(R.layout.rename_diag, null);
    // Window features must be requested before content is set, or the framework throws.
    views.menuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      // A Service context has no activity window token, so the dialog is shown as a system alert
      // window instead.
      views.menuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    views.menuDialog.setContentView(dialoglayout);
    views.menuDialog.setCancelable(true);
    WeatherUtils.setDialogSize(context, dialoglayout, 90, -1);
    }

    final ToggleButton tgLockScreenMenu = (ToggleButton) views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
    final ToggleButton tgNotificationMenu = (ToggleButton) views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
    TextView tvDoneLock = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);
    // On the first show no listener is attached yet, so restoring the saved states starts or stops
    // nothing.
    tgNotificationMenu.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
    tgLockScreenMenu.setChecked(preferences.getBooleanSPR("KEY_LOCK_SCREEN", context));

   // When notifications are disabled, the toggle ignores taps. The listener below checks again and
   // shows a toast if a change still arrives.
   if (notificationChecker.areNotificationsEnabled()) {
      tgNotificationMenu.setClickable(true);
    } else {
      tgNotificationMenu.setClickable(false);
   }

    // The service is started or stopped before the flag is saved.
    tgLockScreenMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if(isChecked){
            startLockService();
            preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
          }else {
            stopLockService();
            preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
          }
        }
    });

    // Switching on schedules all three daily alarms, and switching off cancels all three.
    tgNotificationMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (notificationChecker.areNotificationsEnabled()) {
            if(isChecked){
              // The flag is saved as the string "true" or "false", which is the form read with
              // parseBoolean above.
              scheduleDailyAlarms();
              PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
            }else {
              cancelAlarms();
              PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
            }
          }else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
          }
        }
    });

   // Reports the click, closes the dialog and broadcasts the unlock action; whatever listens for
   // it decides what happens next.
   tvDoneLock.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickHandler.onForecastPanelClick(v, false);
          views.menuDialog.dismiss();
          sendUnlockBroadcast();
        }
    });
    views.menuDialog.show();
  }

  private void startLockService(){
    Intent intent = new Intent(context, LockActSer.class);
    context.startService(intent);
  }

  private void stopLockService(){
    Intent intent = new Intent(context, LockActSer.class);
    context.stopService(intent);
  }

  private void sendUnlockBroadcast(){
    Intent intent = new Intent("com.sky.forecast.weather.radar.unlock");
    context.sendBroadcast(intent);
  }

  /**
   * Called for each page, so destroying either page removes the adapter from all three buses. The
   * tick receiver is not touched here.
   */
  @Override public void destroyItem(ViewGroup tab, int index, Object tabContent) {
    View view = (View) tabContent;
    ViewPager vp = (ViewPager) tab;
    vp.removeView(view);
    ForecastEventBus.unregister(this);
    ForecastTracker.unregister(this);
    AdHolder.settingsBus.unregister(this);
  }

  /**
   * instantiateItem returns the page's root view itself as the key, so a plain identity check is
   * enough.
   */
  @Override public boolean isViewFromObject(View view, Object object) {
    return view == ((View) object);
  }

  // Schedules the daily notifications at the chosen morning, afternoon and night times (6, 12 and
  // 18 o'clock by default) with a random minute and second
  private void scheduleDailyAlarms() {
    // nextInt(5) gives 0 to 4, so the base minute is 6 to 10. nextInt(59) gives a second from 0 to
    // 58.
    int minuteOffset = new Random().nextInt(5);
    int second = new Random().nextInt(59);
    int minute = minuteOffset + 6;
    // The slots keep the times chosen on NotiSetScreen (6:00, 12:00 and 18:00 until then).
    minute = Math.min(59, minute + PreferenceHelper.getIntSPR("key_notiff_minutes", context, 0));
    // Request codes 111, 112 and 113 must match the ones in cancelAlarms.
    scheduleDailyAlarm(111, PreferenceHelper.getIntSPR("key_notiff_hour_morning", context, 6), minute, second);
    scheduleDailyAlarm(112, PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", context, 12), minute, second);
    scheduleDailyAlarm(113, PreferenceHelper.getIntSPR("key_notiff_hour_night", context, 18), minute, second);
  }

  /**
   * The request code keeps the three PendingIntents apart, and FLAG_CANCEL_CURRENT replaces any
   * earlier one with the same code. Milliseconds keep their current value. If the time has already
   * passed today, the first alarm goes off tomorrow and then repeats every 24 h.
   */
  private void scheduleDailyAlarm(int requestCode, int hour, int minute, int second) {
    // The hour extra tells the service which slot fired. Extras are not part of PendingIntent
    // matching, which is why cancelAlarms can match without them.
    Intent intent = new Intent(context, AlarmClockSer.class);
    intent.putExtra("HOUR_OF_DAY", hour);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, second);
    // For example, at 13:00 a slot of 12:08 has already passed, so the first alarm is set for
    // 12:08 tomorrow.
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    // RTC_WAKEUP wakes the device at the given wall-clock time.
    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
  }

  /**
   * Rebuilds intents with the same component and the same request codes as scheduleDailyAlarm, so
   * each of the three scheduled alarms is matched and removed.
   */
  private void cancelAlarms() {
    Intent intent = new Intent(context, AlarmClockSer.class);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    alarmManager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    alarmManager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
  }

  /**
   * Fixed at two pages, matching the two cases in instantiateItem.
   */
  @Override public int getCount() {
    return 2;
  }

  /**
   * Instance field initializers run before the constructor body, so this receiver already exists
   * when the constructor registers it.
   */
  private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      updateCurrentTime();
    }
  };

  /**
   * Called on each minute tick and once during banner binding. It uses the current system time,
   * not timeZoneOffset.
   */
  @Override
  public void updateCurrentTime() {
    if (timeHourView != null && ampmView != null) {
      try {
        // The 12h flag is read on each call, so a change shows at the next tick. In 24h mode the
        // AM/PM view is cleared.
        if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
          String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
          timeHourView.setText(hour);
          ampmView.setText("");
        } else {
          String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
          String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
          timeHourView.setText(hour);
          ampmView.setText(ampm);
        }
      } catch (Exception e) {
        DebugLog.loge(e);
      }
    }
  }

  /**
   * These bus callbacks take no action, so settings, forecast and location events leave the pages
   * as they are.
   */
  @Override public void onSettingsChanged() {

  }

  @Override public void onForecastUpdated() {

  }

  @Override public void onLocationChanged() {

  }
    public interface Callback {
    }

  /**
   * Holds the views of one page. Each instantiateItem call fills only the fields for its own page,
   * so the other page's fields stay null.
   */
  private class LockViews {

    ImageView shareButton;
    TextView timeHour;
    TextView ampm;
    /**
     * Created lazily by showLockMenu and kept for the life of this holder.
     */
    private Dialog menuDialog;
    UnlockBar unlockBar;
    TextView dateText;
    ImageView rateButton;
    TextView summaryText;
    ImageView weatherThumbnail;
    TextView temperatureText;
    ImageView settingsButton;
    ImageView cameraButton;
    TextView tempUnit;
    TextView addressText;
    TextView maxTemp;
    TextView minTemp;
    TextView windSpeed;
    RecyclerView hourlyList;
    LinearLayout leftAdLayout;
    LinearLayout topAdLayout;
    LinearLayout bottomAdLayout;
    TextView detailTemperature;
    TextView detailTempUnit;
    TextView detailMaxTemp;
    TextView detailMinTemp;
    TextView detailWindSpeed;
    TextView detailWindDirection;
    TextView detailSummary;
    ImageView detailPrecipIcon;
    RecyclerView dayList;
    RecyclerView hourList;
    TextView locationName;
    TextView sunriseText;
    TextView sunsetText;
    TextView dewPointText;
    TextView cloudCoverText;
    TextView humidityText;
    TextView pressureText;
    TextView precipitationText;
    TextView windChillText;
    ImageView weatherIcon;
  }
}
