/*
 * Shows a floating weather card as a system overlay window over other apps and the lock screen,
 * with the activity serving only as a host that owns the window's lifetime. onCreate inflates
 * news_layout, adds it to the WindowManager when overlay drawing is allowed, binds views and click
 * handlers, builds the turn-off hint and requests a banner ad. onResume fills the card from the
 * first saved address and its stored weather. The ad callbacks resize the background image to make
 * room for the banner, and onDestroy takes the window away again. Every button ends in finish(),
 * some after opening MainScreen.
 */
package com.sky.forecast.weather.radar.dailynoti;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.a.a.HtmlBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.RadarFeatureFlags;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.forecast.customview.TextViewIos;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NewsDialogScreen extends Activity {
    View rootView;
    /**
     * The card is added to this window service in onCreate and removed from it in onDestroy; it is
     * not part of the activity's own window.
     */
    WindowManager wm;

    private static ArrayList<Activity> openActivities = new ArrayList<Activity>();

    private Context context;
    /**
     * Milliseconds added to UTC when the date and time on the card are formatted.
     */
    private int timeZoneOffset = 0;

    ImageView ivBackground;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;
    TextView tvRainProbability;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    TextView btnGotIt;
    TextView btnMoreDetails;

    private AdView adView;

    // data
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;

    final int heightFull= 326;
    /**
     * Background heights in dp: the first while the turn-off row is visible, the second otherwise;
     * resizeBackground adds the ad height on top.
     */
    final int heightWithTurnOff = 285;
    final int heightCompact = 255;
    final int heightNarrow = 160;
    final int heightMedium = 180;
    /**
     * Height in dp reserved for the banner once it has loaded.
     */
    final int adContainerHeight = 103;

    // clicks on the background; the second one opens the main screen
    int countClick = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
                Log.d("CheckAct","onCreate "+ MainScreen.isActiveScreen);
        // When MainScreen reports itself active the card is not shown; finishing inside onCreate
        // sends the activity straight to onDestroy, whose removal of the never-added view then
        // throws and is caught there.
        if(MainScreen.isActiveScreen ){
            finish();
            return;
        }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        final int LAYOUT_FLAG;

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = NewsDialogScreen.this;


        rootView = inflater.inflate(R.layout.news_layout, null);

        // From Android O, TYPE_APPLICATION_OVERLAY is the only overlay type an app may add; older
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // A wrap-content window that never takes key focus, lets touches outside it reach the app
        // beneath, is told about those outside touches and shows over the lock screen; TRANSLUCENT
        // keeps the card's transparent areas see-through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, // Chiều rộng view
                WindowManager.LayoutParams.WRAP_CONTENT, // Chiều cao
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED ,
                PixelFormat.TRANSLUCENT);

        // Before Android M the overlay permission is granted at install, so it is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayAllowed = Settings.canDrawOverlays(this);
        } else {
            overlayAllowed = true;
        }
        // Without the permission no window is added and the activity ends. The inflated views are
        // still bound below; they are just never on screen.
        if(overlayAllowed) {
            wm.addView(rootView, params);
        } else {
            finish();
        }

        // bindViews must run before anything below touches a view field, since every field starts
        // out null.
        bindViews();

        // The hint is built as HTML: the description in white, a space, then the app-settings
        // label in a second colour, so the label reads like a link inside one TextView.
        HtmlBuilder builderLink = new HtmlBuilder();
        builderLink.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().text(" ");
        builderLink.close().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
        // The overload of Html.fromHtml that takes flags exists only from Android N;
        // FROM_HTML_MODE_LEGACY matches what the older single-argument call does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvLinkToAppSettings.setText(Html.fromHtml(builderLink.toString(), Html.FROM_HTML_MODE_LEGACY ));
        } else {
            tvLinkToAppSettings.setText(Html.fromHtml(builderLink.toString()));
        }

        // The hint row disappears once the turn-off counter in WeatherNewsHelper reaches its
        // limit; resizeBackground makes the same check, so the image height matches.
        if (WeatherNewsHelper.canShowDescription(context)) {
            llTurnOffFeature.setVisibility(View.VISIBLE);
        } else {
            llTurnOffFeature.setVisibility(View.GONE);
        }

        loadAd();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Weather is read on every resume, so the card shows fresh values whenever the activity
        // returns to the front.
        updateWeather();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * The overlay belongs to the WindowManager, not to the activity, so it stays on screen after
     * the activity ends unless it is removed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removal throws when the view was never added, as when overlay permission is missing
            // or onCreate returned early; the exception is caught and printed.
            this.wm.removeView(rootView);
            this.wm.removeViewImmediate(rootView);

            rootView = null;
        } catch (Exception e) {
            try {
            e.printStackTrace();
            } catch (Exception ex) {

            }
        }

    }

    @Override
    public void finish() {
        super.finish();
        Log.d("CheckAct","finish");
    }

    /**
     * Back does nothing; the card closes only through its buttons, the settings link or a second
     * click on the background.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Puts the banner into the ad row and grows the background by adContainerHeight, so the image
     * still covers the whole card.
     */
    public void showAd(AdView adView) {
        if (adView != null) {
            AdsHelper.attachAdToView(llAdsWeatherNews, adView);
            // need to adjust the height
            resizeBackground(adContainerHeight);
        }
    }

    /**
     * Set in onCreate: the result of Settings.canDrawOverlays from Android M on, otherwise true.
     */
    boolean overlayAllowed;
    private void loadAd() {
        // No request is made when ads are switched off by the flag or no network is reported; the
        // background then keeps the height from the layout.
        if (RadarFeatureFlags.LOAD_ADS && UtilsLib.isNetworkConnect(context)) {
            adView = AdsHelper.createBannerAd(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The listener reads the adView field, which holds the banner returned by
                    // createBannerAd.
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        showAd(adView);

                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Zero extra height puts the background back to the base height for the
                    // current state of the description.
                    resizeBackground(0); // default height
                }
            });
        }
    }

    /**
     * The result is in pixels, converted from dp: a base of 255, or 285 while the turn-off row is
     * shown, plus containerHeight. Example: with the row shown and the ad loaded, 285 + 103 = 388
     * dp; with the row hidden and the ad failed, 255 dp. The cast means ivBackground's parent must
     * be a FrameLayout.
     */
    public void resizeBackground(int containerHeight) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackground.getLayoutParams();
        int height = heightCompact;
        if (WeatherNewsHelper.canShowDescription(context)) {
            height = heightWithTurnOff;
        }
        params.height = UtilsLib.convertDPtoPixel(context, height + containerHeight);
        ivBackground.setLayoutParams(params);
    }

    /**
     * Looks up every view in rootView by id and wires four click handlers; rootView must already
     * be inflated.
     */
    public void bindViews() {
        ivBackground = (ImageView) rootView.findViewById(R.id.iv_background_weather_news);
        tvAddressName = (TextView) rootView.findViewById(R.id.tv_address_name);
        tvDate = (TextView) rootView.findViewById(R.id.tvDate);
        tvHour = (TextView) rootView.findViewById(R.id.tvHour);
        tvHourType = (TextView) rootView.findViewById(R.id.tvHourType);
        tvTemperature = (TextViewIos) rootView.findViewById(R.id.tvTemperature);
        tvTypeTemperature = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        ivSummary = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        tvSummary = (TextView) rootView.findViewById(R.id.tvSummary);
        tvWind = (TextView) rootView.findViewById(R.id.tvWind);
        tvRainProbability = (TextView) rootView.findViewById(R.id.tv_rain_probability);
        tvMaxTemperature = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        tvLinkToAppSettings = (TextView) rootView.findViewById(R.id.tv_link_app_settings);
        llAdsWeatherNews = (LinearLayout) rootView.findViewById(R.id.ll_ads_weather_news);
        llTurnOffFeature = (LinearLayout) rootView.findViewById(R.id.ll_turn_off_feature);
        llContentNews = (LinearLayout) rootView.findViewById(R.id.ll_content_news);
        btnGotIt = (TextView) rootView.findViewById(R.id.btn_got_it);
        btnMoreDetails = (TextView) rootView.findViewById(R.id.btn_more_details);
        ivBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countClick++;
                // The counter lives as long as the activity, so the two clicks need not come close
                // together; the first one only counts.
                if (countClick >= 2) {
                    openMainScreen();
                    finish();
                }
            }
        });

        tvLinkToAppSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainScreen is opened on its settings only when BaseApplication.isEnabled() is
                // false; the card closes either way.
                if(!BaseApplication.isEnabled()){
                    Intent launcherIntent = new Intent(context, MainScreen.class);
                    launcherIntent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(launcherIntent);
                }
                finish();
            }
        });

        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Unlike the background, a single tap here both closes the card and opens MainScreen.
        btnMoreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                openMainScreen();
            }
        });
    }

    /**
     * Fills every text and image on the card from the first stored address and its saved weather.
     * A null or empty address list, or any exception while the data is read, such as a missing
     * daily entry or a null field, finishes the activity.
     */
    private void updateWeather() {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            try {
                address = addressList.get(0);

                // The "lat,lng" string is passed as the location to getWeatherData.
                String location = address.getGeometry().getLocation().getLat() + "," +
                        address.getGeometry().getLocation().getLng();

                weatherEntity = ApplicationModules.getInstants().getWeatherData(context, location);
                currently = weatherEntity.getCurrently();
                // The first daily entry supplies the min and max shown.
                DataDay dataDay = weatherEntity.getDaily().getData().get(0);


                try {
                    // Converts hours to milliseconds: an offset of "5.5" gives 5.5 × 3,600,000 =
                    // 19,800,000. A value that does not parse leaves the earlier value in place.
                    timeZoneOffset = (int)(Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                } catch (NumberFormatException numberFormatException) {}

                // update time
                if (address.isCurrentAddress) {
                    // For the device's own location, the offset is the device time zone plus its
                    // DST saving when DST is in effect now; a raw offset of 3,600,000 plus
                    // 3,600,000 of DST gives 7,200,000.
                    int tzDefault = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()) ) {
                        tzDefault += TimeZone.getDefault().getDSTSavings();
                    }
                    // Either branch ends with timeZoneOffset equal to the zone's current offset,
                    // so the parsed value above is replaced in both.
                    if (timeZoneOffset != tzDefault) {
                        timeZoneOffset = tzDefault;
                    }
                } else {
                    // Other addresses use the zone named by the weather data; TimeZone.getTimeZone
                    // returns GMT for an unknown id, which gives an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int addressZoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime()) ) {
                        addressZoneOffset += timeZone.getDSTSavings();
                    }
                    if (timeZoneOffset != addressZoneOffset) {
                        timeZoneOffset = addressZoneOffset;
                    }
                }
                int icon = WeatherUtils.getWeatherIconRes(currently.getIcon());

                // A summary containing "Humid" overrides the icon chosen from the icon code, while
                // the background still follows the icon code.
                if (currently.getSummary().contains("Humid")) {
                    icon = R.drawable.humidity;
                }
                ivBackground.setImageResource(WeatherUtils.getBackgroundResource(currently.getIcon()));
                ivSummary.setImageResource(icon);
                tvDate.setText(DateFormatter.formatDayAndDate(context, timeZoneOffset));
                // The 24-hour text is written first and replaced below when the 12-hour setting is
                // on; tvHourType stays empty in 24-hour mode and shows the AM/PM marker otherwise.
                tvHour.setText(DateFormatter.formatNow(timeZoneOffset, "HH:mm"));
                tvHourType.setText("");
                if (WeatherUtils.is12HourFormat(context)) {
                    tvHour.setText(DateFormatter.formatNow(timeZoneOffset, "hh:mm"));
                    tvHourType.setText(DateFormatter.formatNow(timeZoneOffset,"a"));
                }
                tvSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
                tvAddressName.setText(address.getFormatted_address());
                // Values go through convertFahrenheitToCelsius unless Fahrenheit is set, so the stored temperatures
                // are treated as Fahrenheit.
                if (WeatherUtils.isFahrenheit(context)) {
                    tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                    tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                    tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                    tvTypeTemperature.setText("F");
                } else {
                    tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))));
                    tvMinTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                    tvMaxTemperature.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                    tvTypeTemperature.setText("C");
                }

                String wind = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
                String direction = WeatherUtils.formatWindDirection(currently.getWindBearing(), context);
                tvWind.setText(wind + ", " + direction);

                // The text is "(type) 40%" when there is a precipitation type, else just "40%".
                StringBuilder sb = new StringBuilder();
                if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                    sb.append("(");
                    sb.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                    sb.append(")");
                }
                // A probability of 0.375 becomes Math.round(37.5) = 38; trim() removes the leading
                // space when no type was added.
                sb.append(" ").append(Math.round(currently.getPrecipProbability() * 100));
                sb.append("%");
                tvRainProbability.setText(sb.toString().trim());
            } catch (Exception e) {
                finish();
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * CLEAR_TASK together with NEW_TASK starts MainScreen as the root of a fresh task, dropping
     * whatever that task held before.
     */
    private void openMainScreen() {
        Intent launcherIntent = new Intent(context, MainScreen.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launcherIntent);
    }

}
