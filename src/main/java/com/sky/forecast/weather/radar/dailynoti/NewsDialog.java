/*
 * Builds a full-width weather card dialog for the first saved address from stored weather data and
 * shows it as a system alert window, so it can appear from a service context. show must run first:
 * it stores the context, binds the views and creates the dialog, after which updateContent fills
 * the card and showAd or setBackgroundHeight resize its background around a banner ad. Times use
 * the location's current zone offset, temperatures follow the Fahrenheit setting, and each button
 * closes the dialog, with two of them also opening the main screen. unbind should follow dismissal
 * to release the view bindings.
 */
package com.sky.forecast.weather.radar.dailynoti;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.d.a.a.HtmlBuilder;
import com.google.android.gms.ads.AdView;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.forecast.customview.TextViewIos;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.services.LockAct;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.DateFormatter;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NewsDialog {

    /**
     * Sizes in dp, converted to pixels with UtilsLib.convertDPtoPixel; canShowDescription picks
     * between the two base heights.
     */
    final int containerWidthDp = 326;
    final int heightWithTempDp = 285;
    final int heightWithoutTempDp = 255;
    final int collapsedHeightDp = 160;
    final int expandedHeightDp = 180;

    /**
     * Extra background height added when an ad is attached.
     */
    final int adHeightOffsetDp = 103;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    private Context context;
    private Currently currently;
    private WeatherEntity weatherEntity;
    private Dialog dialog;
    /**
     * Zone offset in milliseconds that is passed to every date and time format call.
     */
    private int timeOffset = 0;
    private Unbinder unbinder;
    private Address address;
    /**
     * Counts taps on the card; the first only counts, and the second or any later tap opens the
     * main screen.
     */
    int tapCount = 0;

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
        try {
            this.context = context;
            View view = LayoutInflater.from(context).inflate(R.layout.news_layout, null);
            // Binding must come before any bound view is touched; every other method here depends
            // on it.
            unbinder = ButterKnife.bind(this, view);
            HtmlBuilder htmlBuilder = new HtmlBuilder();
            // Builds the link text as the white description, a space, and then the settings label
            // in a second colour.
            htmlBuilder.font()
                    .color(Color.WHITE)
                    .text(context.getString(R.string.lbl_turn_off_feature_description))
                    .close()
                    .text(" ");
            htmlBuilder.close()
                    .font()
                    .color(Color.parseColor("#42A8D0"))
                    .text(context.getString(R.string.lbl_app_settings))
                    .close();
            // From Android N the one-argument Html.fromHtml is deprecated, so the legacy-mode
            // overload is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }
            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside touches cannot close the dialog; only the button handlers
            // dismiss it, which fires the caller's listener.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // System alert type lets the window appear without an activity, as when the context is
            // a service.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(onDismissListener);

            WindowManager.LayoutParams windowLayout = new WindowManager.LayoutParams();
            // Starts from the window's current attributes and changes only width, height and
            // gravity: full width, height that wraps the content, centred.
            windowLayout.copyFrom(dialog.getWindow().getAttributes());
            windowLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            windowLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            windowLayout.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(windowLayout);

            // Content is filled once the dialog shows, so a failed load can dismiss it.
            // updateContent hides the card until data has loaded.
            dialog.show();

            // If there is no address or data, updateContent dismisses the dialog it has just
            // shown.
            updateContent();

            if (WeatherNewsHelper.canShowDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            // These helper calls run after every show that gets this far, even when updateContent
            // has already dismissed the dialog.
            WeatherNewsHelper.incrementTurnOffCount(this.context);
            WeatherNewsHelper.markNewsShownToday(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void unbind() {
        // Does nothing if show never bound the views.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public void showAd(AdView adView) {
        // A null ad is ignored; otherwise the ad is attached and the background grows by 103 dp.
        if (adView != null) {
            AdsHelper.attachAdToView(llAdsWeatherNews, adView);
            setBackgroundHeight(adHeightOffsetDp);
        }
    }

    public void setBackgroundHeight(int adHeightOffsetDp) {
        // The parameter shadows the field of the same name. With the description shown the base is
        // 285 dp, so 285 + 103 = 388 dp; without it, 255 + 103 = 358 dp; an offset of 0 leaves
        // just the base.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int baseHeight = !WeatherNewsHelper.canShowDescription(context) ? heightWithoutTempDp : heightWithTempDp;
        int height = UtilsLib.convertDPtoPixel(context, baseHeight + adHeightOffsetDp);
        layoutParams.height = height;
        ivBackgroundWeatherNews.setLayoutParams(layoutParams);
    }

    private void updateLayoutSizes() {
        int height = !WeatherNewsHelper.canShowDescription(context) ? heightWithoutTempDp : heightWithTempDp;

        // The casts need these views' parents to be RelativeLayouts; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height);
        llContentNews.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        containerParams.width = UtilsLib.convertDPtoPixel(context, containerWidthDp);
        containerWeatherNews.setLayoutParams(containerParams);
    }

    public void updateContent() {
        // The card stays hidden until the stored entity and its first daily entry have both been
        // read; a missing entity or list throws and dismisses the dialog.
        containerWeatherNews.setVisibility(View.GONE);
        updateLayoutSizes();
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            dismissDialog();
            return;
        }
        try {
            address = addressList.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(
                    context,
                    ApplicationModules.getAddressId(address)
            );
            currently = weatherEntity.getCurrently();
            // The first daily entry supplies the minimum and maximum temperatures.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);
            try {
                // Hours to milliseconds: an offset of "5.5" gives 5.5 * 3600000 = 19800000.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
            } catch (NumberFormatException e) {
            }

            // For the device's own location the offset becomes the default zone's raw offset plus
            // its DST savings while DST is in effect: 3600000 + 3600000 = 7200000.
            if (address.isCurrentAddress) {
                int currentOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    currentOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeOffset != currentOffset) {
                    timeOffset = currentOffset;
                }
            } else {
                // For a saved location the zone comes from the entity's timezone id; Java's
                // TimeZone.getTimeZone returns GMT for an id it does not recognise.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int selectedTimeZoneOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    selectedTimeZoneOffset += timeZone.getDSTSavings();
                }
                if (timeOffset != selectedTimeZoneOffset) {
                    timeOffset = selectedTimeZoneOffset;
                }
            }

            int resIcon = WeatherUtils.getWeatherIconRes(currently.getIcon());
            // A summary containing "Humid" swaps only the small icon; the background still follows
            // the icon code.
            if (currently.getSummary().contains("Humid")) {
                resIcon = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(WeatherUtils.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(resIcon);

            tvDate.setText(DateFormatter.formatDayAndDate(
                    context,
                    timeOffset));
            tvHour.setText(DateFormatter.formatNow(timeOffset, "HH:mm"));
            // The 24-hour text and the empty suffix are the defaults, and the 12-hour setting
            // replaces both with "hh:mm" and the am/pm marker.
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatter.formatNow(timeOffset, "hh:mm"));
                tvHourType.setText(DateFormatter.formatNow(timeOffset, "a"));
            }

            tvSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));

            tvAddressName.setText(address.getFormatted_address());
            // Stored temperatures are treated as Fahrenheit and converted otherwise: 68.4 F
            // becomes about 20.2 C and rounds to 20. Only the current temperature goes through
            // formatTemperature.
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
            String windSpeedUnit = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windBearing = WeatherUtils.formatWindDirection(currently.getWindBearing(), context);
            tvWind.setText(windSpeedUnit + ", " + windBearing);
            StringBuilder sb = new StringBuilder();

            // A type of rain with probability 0.35 gives "(name) 35%"; with no type, " 35%" is
            // trimmed to "35%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                sb.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            }
            sb.append(" ").append(Math.round(currently.getPrecipProbability() * 100));
            sb.append("%");
            tvRainProbability.setText(sb.toString().trim());
        } catch (Exception e) {
            dismissDialog();
            e.printStackTrace();
        }
    }

    private void stopLockService() {
        // The lock service is stopped only if it is running, and any failure is printed but not
        // passed on.
        if (WeatherUtils.isServiceRunning(context, LockAct.class)) {
            try {
                context.stopService(new Intent(context, LockAct.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void dismissDialog() {
        // Dismissal fires the dismiss listener, which in FetchWeatherService stops that service;
        // clearing the reference makes later calls do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainScreen() {
        stopLockService();
        // The lock service is stopped even when BaseApplication.isEnabled() prevents the screen
        // from opening.
        if (BaseApplication.isEnabled()) return;
        Intent intent = new Intent(context, MainScreen.class);
        // NEW_TASK is required to start an activity from a non-activity context such as a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @OnClick
    void onClickContainer() {
        tapCount++;
        if (tapCount >= 2) {
            openMainScreen();
            dismissDialog();
        }
    }

    @OnClick
    void onOpenAppSettings() {
        // The dialog is closed before the isEnabled check, so it closes even when no screen opens;
        // the extra marks the request to open settings.
        stopLockService();
        dismissDialog();
        if (BaseApplication.isEnabled()) return;
        Intent intent = new Intent(context, MainScreen.class);
        intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @OnClick
    void onGotIt() {
        dismissDialog();
    }

    @OnClick
    void onMoreDetails() {
        // The screen is started before the dialog closes; both happen on every tap.
        openMainScreen();
        dismissDialog();
    }
}
