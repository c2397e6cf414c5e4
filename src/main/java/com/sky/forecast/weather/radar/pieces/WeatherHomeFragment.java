/*
 * Shows one saved place's weather page: current conditions, today and tomorrow cards, an hourly
 * list with a line chart, a daily list with a bar chart, a sun-position dial and an embedded radar
 * web page. Data arrives in one of two ways. updateAddress starts CachedWeatherTask, which reads
 * the stored entity keyed by "lat,lng" and shows it if it is under 30 minutes old; otherwise it
 * calls fetchWeather. WeatherDataTask then reuses data under 15 minutes old or asks
 * WeatherRequester, whose onSuccess hands the raw response to RefreshWeatherTask to parse and
 * store. Every path ends in updateUi, which fills all views, rebuilds the lists and charts, and
 * may start showRadarMap. The 15-second radarTimeoutTask guards that radar load. weatherEntity,
 * timezoneOffset and the radarLoaded/radarLoading pair are the state these steps share.
 */
package com.sky.forecast.weather.radar.pieces;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.RadarFeatureFlags;
import com.sky.forecast.weather.radar.adapters.DailyChartAdapter;
import com.sky.forecast.weather.radar.adapters.DailyForecastAdapter;
import com.sky.forecast.weather.radar.adapters.HourlyRainAdapter;
import com.sky.forecast.weather.radar.datamodel.BarChartItem;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.Currently;
import com.sky.forecast.weather.radar.datamodel.weather.DataDay;
import com.sky.forecast.weather.radar.datamodel.weather.DataHour;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.ClickHandler;
import com.sky.forecast.weather.radar.myview.view.CircularSeekBar;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.ShareHelper;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One page in the main pager, and the listener for its own swipe refresh, its clicks and the
 * forecast adapters' item and panel callbacks. The mainScreen reference used throughout is
 * inherited rather than declared here, and most handlers dereference it without a check, so they
 * expect the fragment to be attached to that screen.
 */
public class WeatherHomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, com.sky.forecast.weather.radar.forecast.ForecastItemClickListener, ClickHandler,
        com.sky.forecast.weather.radar.forecast.ForecastPanelListener {
    /**
     * Zone name taken from the weather entity in updateUi and handed unchanged to the adapters and
     * detail screens. It stays null until the first updateUi, which onForecastUpdated uses as its
     * "data has been shown" test.
     */
    private String timezone;
    /**
     * Static, so every instance shares these two labels. Each onCreateView overwrites them with
     * the localized strings, with their placeholder tokens removed, so the page created last
     * decides the text.
     */
    public static String chanceOfRainText = "Chance of Rain";
    public static String chanceOfSnowText = "Chance of Snow";
    /**
     * The load in flight for this page. fetchWeather cancels the previous one before starting
     * another, so only the newest task reaches onWeatherLoaded; AsyncTask skips onPostExecute for
     * a cancelled task.
     */
    WeatherDataTask weatherLoadTask;
    /**
     * Set by updateAddress. When true, updateUi stores the entity under a fixed preference key and
     * replaces timezoneOffset with the device's own offset.
     */
    private boolean shouldPersist;
    private LinearLayout nativeHomeLayout;
    private RelativeLayout adsLayout;
    private LinearLayout nativeAdLayout, adBottomLayout, nativeAdBottomLayout;
    private ScrollView adsScroll, weatherScroll;
    private View rootView;
    private TextView temperatureText,
            timeTypeText,
            dateText,
            hourText,
            temperatureTypeText,
            maxTempText,
            minTempText,
            windSpeedText,
            windSpeedUnitText,
            windText,
            summaryText,
            humidityText;
    private TextView todayMaxTempText, todayMinTempText, todayMaxSymbol,
            todayMinSymbol,
            todayWindText,
            todayCloudText,
            todayRainText,
            todayHumidityText,
            todaySummaryText,
            tomorrowMaxTempText, tomorrowMinTempText, tomorrowMaxSymbol, tomorrowMinSymbol, tomorrowWindText,
            tomorrowCloudText, tomorrowRainText, tomorrowHumidityText, tomorrowSummaryText;
    private TextView sunriseText, sunsetText, topMinTempText, topMaxTempText, tempUnitSymbolText, currentTimeText;
    private CircularSeekBar sunProgressBar;
    private ImageView todayWeatherIcon, tomorrowWeatherIcon,
            precipIcon;
    private RecyclerView hourlyList, dailyList, dailyChartList;
    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    private LineChart hourlyChart;
    private ImageView switchMapButton, rateButton, shareButton;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout adsTwoLayout;
    private LinearLayout homeWeatherLayout;
    private LinearLayout websiteLayout;
    private LinearLayout radarAddressLayout;
    private LinearLayout radarBackgroundLayout;
    private ProgressBar radarProgress;
    private FrameLayout radarMapFrame;
    private TextView radarLabel;
    private ImageView fakeRadarMap;
    private TextView radarOverlayLabel;
    private ImageView radarAddressButton;
    private WebView radarWebView;
    private com.sky.forecast.weather.radar.internet.WeatherRequester weatherRequest;
    /**
     * Starts as an empty Address so field accesses before onCreateView do not hit null;
     * onCreateView replaces it from the arguments and updateAddress replaces it again.
     */
    private Address address = new Address();

    private Currently currently = new Currently();
    private DataDay todayData = new DataDay();
    private DataDay tomorrowData = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    /**
     * The entity currently on screen. It is null until updateUi first accepts one. showRadarMap
     * refuses to run without it, and WeatherDataTask only fills the page from cache while it is
     * still null.
     */
    private WeatherEntity weatherEntity;
    private boolean destroyed = false;
    /**
     * Together these two flags track the radar: both false means idle, loading means a page
     * request is in flight, and loaded means onPageFinished has run. Callers only start a radar
     * load when both are false, and the timeout resets both so a later updateUi can retry.
     */
    private boolean radarLoaded = false;
    private boolean radarLoading = false;

    /**
     * Milliseconds to add to UTC when formatting times for this place. updateUi derives it from
     * the entity's hour offset, and it is passed to the formatters, the hourly adapter and the
     * detail screens.
     */
    private int timezoneOffset = 0;

    /**
     * Created lazily on the thread that first schedules the timeout, which is the UI thread since
     * showRadarMap is only reached from updateUi and setUserVisibleHint.
     */
    private Handler radarHandler;
    /** The scroll listener updateUi adds; each call removes the one before, so they do not pile up. */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Page index passed in through create. Pages with index 4 or higher collapse the radar frame
     * in onCreateView and are never given a radar WebView.
     */
    int pageCount = 0;
    /**
     * Set in bindViews on API level 19. Both radar triggers check it and skip showRadarMap.
     */
    boolean radarUnsupported = false;

    // Falls back to the static map when the radar page has not finished loading in time.
    private Runnable radarTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only while a load is still in flight. Once onPageFinished has set radarLoaded,
            // the WebView is left alone. A timed-out WebView is taken out of the page and dropped.
            if (!radarLoaded && radarLoading && radarWebView != null) {
                // Clearing both flags returns the radar to idle, so the next updateUi or visible
                // hint may call showRadarMap again.
                radarLoading = false;
                radarLoaded = false;
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                // The view is detached from its container before destroy, so the layout never
                // keeps a destroyed WebView. The placeholder image then stays as the radar
                // picture.
                radarAddressLayout.removeView(radarWebView);
                radarWebView.destroy();
                radarWebView = null;
                fakeRadarMap.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Factory that packs the constructor inputs into arguments so they survive re-creation.
     * onCreateView reads "Address" and "IsPageCount" back; the address must be Serializable.
     */
    public static WeatherHomeFragment create(Address address, boolean isLoadedFromDatabase, int isPageCount) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", isLoadedFromDatabase);
        bundle.putSerializable("Address", address);
        bundle.putInt("IsPageCount", isPageCount);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.home_frag, container, false);
        // Every view field is looked up here, so this call must precede any code that touches
        // them. It depends on rootView having just been assigned.
        bindViews();
        List<Address> addressList = Preference.getAddressList(getContext());
        // The lock label beside the page dots disappears once four or more addresses are saved,
        // leaving the dots room. A null list counts as room for more.
        if (addressList != null && addressList.size() > 3) {
            mainScreen.getLockText().setVisibility(View.GONE);
        } else {
            mainScreen.getLockText().setVisibility(View.VISIBLE);
        }
        // Replaces the default empty Address with the one the page was created for.
        address = (Address) getArguments().getSerializable("Address");
        pageCount = getArguments().getInt("IsPageCount");
        // Example: the fifth page (pageCount 4) hides the map frame and shows only an underlined
        // italic "Radar" link. It gives the background layout fixed pixel margins of 10 and 20,
        // and updateUi and setUserVisibleHint never load a radar for it.
        if (pageCount >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>" + "Radar" + "</i></u>"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 20, 10, 20);
                radarBackgroundLayout.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The requester reports back through this fragment's onSuccess and onError.
        weatherRequest = new com.sky.forecast.weather.radar.internet.WeatherRequester(this);
        // getString needs an attached fragment, which holds during onCreateView.
        chanceOfRainText = getString(R.string.ChanceRain);
        chanceOfSnowText = getString(R.string.ChanceSnow);
        if (chanceOfRainText != null) {
            // The token is removed and the rest of the localized sentence is kept as the label.
            // The null check only protects replace.
            chanceOfRainText = chanceOfRainText.replace("{rain}", "");
        }
        if (chanceOfSnowText != null) {
            chanceOfSnowText = chanceOfSnowText.replace("{snow}", "");
        }
        return rootView;
    }

    /**
     * Called when this page is to show a given place. It either switches the page to its ad layout
     * or, for a weather page with coordinates, starts a cache lookup that goes on to updateUi or
     * fetchWeather.
     */
    public void updateAddress(Address address, boolean isLoadedFromDatabase) {
        this.address = address;
        shouldPersist = isLoadedFromDatabase;

        // The Address itself marks whether this page slot is an ad page; such pages never load
        // weather here.
        boolean isAdsShow = this.address.isAdView();
        assert mainScreen != null;
        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainScreen.getLockText().setVisibility(View.GONE);
        } else {
            mainScreen.getLockText().setVisibility(View.VISIBLE);
        }
        // A current-location entry with no name gets the localized "current location" label, so
        // the title set next is never blank for it.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainScreen.setTitle(this.address.getFormatted_address());
        if (isAdsShow) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdsHelper.attachAdToView(adsTwoLayout, AdHolder.secondaryAd);
            AdsHelper.attachAdToView(nativeHomeLayout, AdHolder.homeNativeAd);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);
            // Example: lat 51.5 and lng -0.12 give the key "51.5,-0.12". RefreshWeatherTask saves
            // under the same "lat,lng" form, which is why a later lookup finds the stored entity.
            if (this.address != null && this.address.getGeometry() != null) {
                String coordinates = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                if (addressWeatherTask != null) {
                    // A lookup from an earlier address is cancelled so its result cannot overwrite
                    // this address's page.
                    addressWeatherTask.cancel(true);
                }
                addressWeatherTask = new CachedWeatherTask(getContext(), coordinates);
                addressWeatherTask.execute("");
            }
        }
    }

    /**
     * Re-attaches the shared ad views held by AdHolder, only when ads are enabled and the device
     * has a network. Ad pages get both slots; weather pages get only the bottom slot.
     */
    public void refreshAds() {
        if (RadarFeatureFlags.SHOW_ADS && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdsHelper.attachAdToView(nativeHomeLayout, AdHolder.homeNativeAd);
                AdsHelper.attachAdToView(adsTwoLayout, AdHolder.secondaryAd);
                adsScroll.fullScroll(ScrollView.FOCUS_UP);
            } else {
                AdsHelper.attachAdToView(adBottomLayout, AdHolder.secondaryAd);
            }
        }
    }

    /**
     * Needs the address, its geometry and its location to be non-null, and otherwise does nothing.
     * In that case the swipe spinner started by onRefresh is left running.
     */
    private void fetchWeather() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lng = address.getGeometry().getLocation().getLng();
            double lat = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);
            try {
                if (weatherLoadTask != null) {
                    weatherLoadTask.cancel(true);
                }
                String coordinates = lat + "," + lng;
                // The constructor takes longitude before latitude. The coordinate string is still
                // "lat,lng" so it matches the cache key format.
                weatherLoadTask = new WeatherDataTask(getContext(), coordinates, lng, lat);
                weatherLoadTask.execute("");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The spinner is stopped later by onSuccess, onError, onErrorResponse or the loading tasks,
     * not here.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        fetchWeather();
        mainScreen.setLocationEnabled(true);
    }

    public void bindViews() {
        LinearLayout locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainScreen.openLocationScreen();
            }
        });
        nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_website);
        radarAddressLayout = (LinearLayout) rootView.findViewById(R.id.web_radar_address);
        radarBackgroundLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = (FrameLayout) rootView.findViewById(R.id.fr_radar_map);
        radarLabel = (TextView) rootView.findViewById(R.id.tv_radar);
        // On API level 19 the radar block is hidden and radarUnsupported makes both radar triggers
        // skip showRadarMap.
        if (android.os.Build.VERSION.SDK_INT == 19) {
            radarBackgroundLayout.setVisibility(View.GONE);
            radarUnsupported = true;
        }
        fakeRadarMap = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartList = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        radarOverlayLabel = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        assert mainScreen != null;
        timeTypeText = (TextView) rootView.findViewById(R.id.tv_type_time);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        windSpeedUnitText = (TextView) rootView.findViewById(R.id.tvSpeed);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        switchMapButton = (ImageView) rootView.findViewById(R.id.switch_map_type);
        dailyList = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyList = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView moreHourButton = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDayButton = (TextView) rootView.findViewById(R.id.llMoreDay);
        sunriseText = (TextView) rootView.findViewById(R.id.tv_sunrise_top);
        sunsetText = (TextView) rootView.findViewById(R.id.tv_sunset_top);
        topMinTempText = (TextView) rootView.findViewById(R.id.min_temp_top);
        topMaxTempText = (TextView) rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbolText = (TextView) rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeText = (TextView) rootView.findViewById(R.id.current_time_top);
        sunProgressBar = (CircularSeekBar) rootView.findViewById(R.id.sun_progress);
        todayMaxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperatureToday);
        todayMinTempText = (TextView) rootView.findViewById(R.id.tvMinTemperatureToday);
        todayMaxSymbol = (TextView) rootView.findViewById(R.id.tvMaxTempSymbolToday);
        todayMinSymbol = (TextView) rootView.findViewById(R.id.tvMinTempSymbolToday);
        todayWindText = (TextView) rootView.findViewById(R.id.tvWindSpeedToday);
        todayCloudText = (TextView) rootView.findViewById(R.id.tvImgCloudCoverToday);
        todayRainText = (TextView) rootView.findViewById(R.id.tvImgChangeOfRainToday);
        todayHumidityText = (TextView) rootView.findViewById(R.id.tvImgHumidityToday);
        todaySummaryText = (TextView) rootView.findViewById(R.id.tvToday_Summary);
        todayWeatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherToday);

        tomorrowMaxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperatureTomorrow);
        tomorrowMinTempText = (TextView) rootView.findViewById(R.id.tvMinTemperatureTomorrow);
        tomorrowMaxSymbol = (TextView) rootView.findViewById(R.id.tvMaxTempSymbolTomorrow);
        tomorrowMinSymbol = (TextView) rootView.findViewById(R.id.tvMinTempSymbolTomorrow);
        tomorrowWindText = (TextView) rootView.findViewById(R.id.tvWindSpeedTomorrow);
        tomorrowCloudText = (TextView) rootView.findViewById(R.id.tvImgCloudCoverTomorrow);
        tomorrowRainText = (TextView) rootView.findViewById(R.id.tvImgChangeOfRainTomorrow);
        tomorrowHumidityText = (TextView) rootView.findViewById(R.id.tvImgHumidityTomorrow);
        tomorrowSummaryText = (TextView) rootView.findViewById(R.id.tvTomorrow_Summary);
        tomorrowWeatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherTomorrow);
        final FrameLayout layoutParent = (FrameLayout) rootView.findViewById(R.id.layout_parent);
        ViewTreeObserver treeObserver = layoutParent.getViewTreeObserver();
        // The listener removes itself on first call, so the parent is sized once after its first
        // layout. Example: a measured width of 1080 px sets the height to 1080 px.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver observer = layoutParent.getViewTreeObserver();
                observer.removeGlobalOnLayoutListener(this);

                // Make the layout square: height follows the measured width.
                int imgWidth = layoutParent.getMeasuredWidth();
                int imgHeight = layoutParent.getMeasuredHeight();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                layoutParams.height = imgWidth;
                layoutParent.setLayoutParams(layoutParams);
            }
        });
        // Ad containers start hidden; refreshAds and updateAddress show or fill them.
        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adBottomLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        // Every radar element, the map background, the button, the overlay text and the label,
        // routes to onClick, which opens the full radar screen.
        radarBackgroundLayout.setOnClickListener(this);
        moreHourButton.setOnClickListener(this);
        moreDayButton.setOnClickListener(this);
        hourlyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayLabel.setOnClickListener(this);
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        // Returns false so the scroll view still handles the touch; the swipe layout stays free to
        // intercept until updateUi installs its own listener.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is only enabled when the page is scrolled to the very top. A downward
        // drag mid-page therefore scrolls the content instead of refreshing.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.openAppPage(getContext());
            }
        });
        // The page opened depends on the device language code, for example "fr" for French.
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String locale = Locale.getDefault().getLanguage();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://skyportal.example/" + locale));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Uses 16 dp side margins in 12-hour mode and 7 dp otherwise. The hourly list cells set in
     * updateHourlyList are also wider in 12-hour mode, 70 dp against 50 dp.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(params);
    }

    /**
     * Only weather responses are handled here. The raw text is parsed on a background thread by a
     * new RefreshWeatherTask, and any earlier one is cancelled first so the newest response is the
     * one applied.
     */
    @Override
    public void onSuccess(com.sky.forecast.weather.radar.internet.RequestType type, String data, String extra) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        com.sky.forecast.weather.radar.units.WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        if (type.equals(com.sky.forecast.weather.radar.internet.RequestType.WEATHER_REQUEST)) {
            if (refreshTask != null) {
                refreshTask.cancel(true);
                refreshTask = null;
            }
            refreshTask = new RefreshWeatherTask(data);
            refreshTask.execute("");
        }
        super.onSuccess(type, data, extra);
    }

    /**
     * Central redraw: it fills every view from the entity in a fixed order, because later steps
     * read fields set by earlier ones. It assumes the daily data has at least two days and the
     * views are bound. A null entity leaves the page unchanged.
     */
    private void updateUi(WeatherEntity weatherEntity) {
        if (shouldPersist) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;

        try {
            // The entity's offset is in hours, scaled by 3,600,000 to milliseconds. Example: "-4"
            // gives -14,400,000 and "5.5" gives 19,800,000. A string that is not a number keeps
            // the previous value.
            timezoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * (1000 * 60 * 60));
        } catch (NumberFormatException ignored) {
        }

        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();
        if (shouldPersist) {
            // Example: a device on UTC+1 during daylight saving has a raw offset of 3,600,000 plus
            // DST savings of 3,600,000, giving 7,200,000. That value replaces the place's offset
            // and is saved under KEY_HOME_ADDRESS_OFFSET.
            int temp = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                temp += TimeZone.getDefault().getDSTSavings();
            }
            if (timezoneOffset != temp) {
                timezoneOffset = temp;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }

        // Entity times are in seconds and are multiplied by 1000 for the millisecond formatters,
        // shifted by timezoneOffset.
        dateText.setText(com.sky.forecast.weather.radar.units.DateFormatter.formatWithLocale(currently.getTime() * 1000, timezoneOffset, "EEE", getContext()) + " " + com.sky.forecast.weather.radar.units.DateFormatter.formatDate(currently.getTime() * 1000, timezoneOffset, getContext()));
        hourText.setText(com.sky.forecast.weather.radar.units.DateFormatter.formatWithOffset(currently.getTime() * 1000, timezoneOffset, "HH:mm"));
        currentTimeText.setText(com.sky.forecast.weather.radar.units.DateFormatter.formatWithOffset(currently.getTime() * 1000, timezoneOffset, "HH:mm"));
        summaryText.setText(com.sky.forecast.weather.radar.units.WeatherUtils.getLocalizedSummary(currently.getSummary(), getContext()));
        summaryText.setSelected(true);

        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        // Index 1 is read too, so this needs at least two days of data; fewer throws out of
        // updateUi.
        todayData = dailyData.get(0);
        tomorrowData = dailyData.get(1);

        // Sunrise and sunset come from the first day. The 12-hour pattern "hh:mm" carries no AM/PM
        // marker, and the uppercase call leaves digits unchanged.
        if (!is12HourFormat()) {
            String sunriseTime = com.sky.forecast.weather.radar.units.DateFormatter.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "HH:mm");
            String sunsetTime = com.sky.forecast.weather.radar.units.DateFormatter.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "HH:mm");
            sunriseText.setText(sunriseTime);
            sunsetText.setText(sunsetTime);
        } else {
            String sunriseTime = com.sky.forecast.weather.radar.units.DateFormatter.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000, timezoneOffset, "hh:mm");
            String sunsetTime = com.sky.forecast.weather.radar.units.DateFormatter.formatWithOffset(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000, timezoneOffset, "hh:mm");
            sunriseText.setText(sunriseTime.toUpperCase());
            sunsetText.setText(sunsetTime.toUpperCase());
        }

        // This runs after currentTimeText was set from the entity's observation time, and replaces
        // it with the live clock at the place's offset.
        updateCurrentTime();
        if (isFahrenheit()) {
            // Stored temperatures are shown unconverted under the F label, and passed through
            // convertFahrenheitToCelsius otherwise.
            String temp = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            tempUnitSymbolText.setText(temp);
            topMinTempText.setText(Math.round(todayData.getTemperatureMin()) + "°");
            topMaxTempText.setText(Math.round(todayData.getTemperatureMax()) + "°");

            todayMaxTempText.setText("  " + Math.round(todayData.getTemperatureMax()));
            todayMinTempText.setText("" + Math.round(todayData.getTemperatureMin()));
            todayMaxSymbol.setText("°");
            todayMinSymbol.setText("°");
            tomorrowMaxTempText.setText("  " + Math.round(tomorrowData.getTemperatureMax()));
            tomorrowMinTempText.setText("" + Math.round(tomorrowData.getTemperatureMin()));
            tomorrowMaxSymbol.setText("°");
            tomorrowMinSymbol.setText("°");
        } else {
            String temp = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
            tempUnitSymbolText.setText(temp);
            topMinTempText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(todayData.getTemperatureMin())) + "°");
            topMaxTempText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(todayData.getTemperatureMax())) + "°");

            todayMaxTempText.setText("  " + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(todayData.getTemperatureMax())));
            todayMinTempText.setText("" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(todayData.getTemperatureMin())));
            todayMaxSymbol.setText("°");
            todayMinSymbol.setText("°");
            tomorrowMaxTempText.setText("  " + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(tomorrowData.getTemperatureMax())));
            tomorrowMinTempText.setText("" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(tomorrowData.getTemperatureMin())));
            tomorrowMaxSymbol.setText("°");
            tomorrowMinSymbol.setText("°");
        }

        // Read fresh from preferences on each redraw, with 0 as the default when nothing is
        // stored.
        int speedUnits = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        // Unit 0 is km/h, 1 shows the stored speed unconverted as mph, and any other value is m/s.
        // onLocationChanged uses the same mapping.
        if (speedUnits == 0) {
            windSpeedText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            todayWindText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToKmh(todayData.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            tomorrowWindText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToKmh(tomorrowData.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (speedUnits == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            todayWindText.setText(Math.round(todayData.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            tomorrowWindText.setText(Math.round(tomorrowData.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToMs(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            todayWindText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToMs(todayData.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            tomorrowWindText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToMs(tomorrowData.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }

        // In right-to-left layouts the percent sign goes first. Example: a cloud cover of 0.45
        // shows "%45" instead of "45%".
        if (isRightToLeft()) {
            todayCloudText.setText("%" + Math.round(todayData.getCloudCover() * 100));
            tomorrowCloudText.setText("%" + Math.round(tomorrowData.getCloudCover() * 100));
            todayHumidityText.setText("%" + Math.round(todayData.getHumidity() * 100));
            tomorrowHumidityText.setText("%" + Math.round(tomorrowData.getHumidity() * 100));
            todayRainText.setText("%" + Math.round(todayData.getPrecipProbability() * 100));
            tomorrowRainText.setText("%" + Math.round(tomorrowData.getPrecipProbability() * 100));
        } else {
            todayCloudText.setText(Math.round(todayData.getCloudCover() * 100) + "%");
            tomorrowCloudText.setText(Math.round(tomorrowData.getCloudCover() * 100) + "%");
            todayHumidityText.setText(Math.round(todayData.getHumidity() * 100) + "%");
            tomorrowHumidityText.setText(Math.round(tomorrowData.getHumidity() * 100) + "%");
            todayRainText.setText(Math.round(todayData.getPrecipProbability() * 100) + "%");
            tomorrowRainText.setText(Math.round(tomorrowData.getPrecipProbability() * 100) + "%");
        }

        todayWeatherIcon.setImageResource(com.sky.forecast.weather.radar.units.WeatherUtils.getWeatherIconRes(todayData.getIcon()));
        tomorrowWeatherIcon.setImageResource(com.sky.forecast.weather.radar.units.WeatherUtils.getWeatherIconRes(tomorrowData.getIcon()));
        // summaryVisible is static, so the page drawn last decides it for all pages.
        if (com.sky.forecast.weather.radar.units.WeatherUtils.isSummaryEnabled(getContext())) {
            summaryVisible = true;
            todaySummaryText.setText(todayData.getSummary());
            tomorrowSummaryText.setText(tomorrowData.getSummary());
            todaySummaryText.setVisibility(View.VISIBLE);
            tomorrowSummaryText.setVisibility(View.VISIBLE);
        } else {
            todaySummaryText.setVisibility(View.GONE);
            tomorrowSummaryText.setVisibility(View.GONE);
            summaryVisible = false;
        }
        // Humidity is a fraction. Example: 0.82 becomes "82%".
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");
        // Both lists are rebuilt on every redraw. They read hourlyData, dailyData, timezone and
        // timezoneOffset, which must already be set above.
        updateHourlyList();
        updateDailyList();
        windText.setText(com.sky.forecast.weather.radar.units.WeatherUtils.formatWindDirection(currently.getWindBearing(), getContext()));
        com.sky.forecast.weather.radar.units.WeatherUtils.getWindDirectionIcon(currently.getWindBearing(), getContext());
        precipIcon.setImageResource(com.sky.forecast.weather.radar.units.WeatherUtils.getWeatherIconRes(currently.getIcon()));
        mainScreen.setBackgroundImage(com.sky.forecast.weather.radar.units.WeatherUtils.getBackgroundResource(currently.getIcon()));

        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // A view holds one OnTouchListener, so this one stays in effect after updateUi. It tells
        // the swipe layout not to intercept while the scroll view is being touched, and returns
        // false so scrolling still works.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The listener from the previous call is removed before the new one is stored, so only one
        // of these exists at a time.
        weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Position of the current time between sunrise and sunset, in percent.
        DataDay day = dailyData.get(0);
        int progress;
        // Example: sunrise 1,000 s and sunset 44,200 s give 43,200 s of daylight. At 22,600 s,
        // (21,600 × 100) / 43,200 gives 50. Before sunrise the result is negative and is set to 0,
        // after sunset it exceeds 100 and is set to 100, and a zero-length day gives 0 instead of
        // dividing by zero.
        int daylightSeconds = (int) (day.getSunsetTime() - day.getSunriseTime());
        long now = weatherEntity.getCurrently().getTime();
        if (daylightSeconds != 0) {
            progress = (int) (((now - day.getSunriseTime()) * 100) / daylightSeconds);
        } else {
            progress = 0;
        }
        sunProgressBar.setMax(100);
        if (progress >= 0 && progress <= 100) {
            sunProgressBar.setProgress(progress);
        } else {
            if (progress > 100) {
                sunProgressBar.setProgress(100);
            }
            if (progress < 0) {
                sunProgressBar.setProgress(0);
            }
        }

        // Starts the radar only for the first four pages, only while it is idle, and only where it
        // is supported. Any exception from the radar setup is logged without stopping the redraw.
        if (pageCount < 4 && !radarLoaded && !radarLoading) {
            try {
                if (!radarUnsupported) {
                    showRadarMap();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resumes and pauses the radar page together with the fragment, so it does not keep working in
     * the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    /**
     * Static, so shared by every page in the process. The first showRadarMap call anywhere only
     * sets it, and nothing here clears it, so every later call on any page loads a radar.
     */
    static String lastRadarLocation;

    /**
     * Needs a network and a displayed entity. The first call in the process leaves both radar
     * flags false, so the next updateUi or visible hint will call again and load. Other calls
     * build a fresh WebView, schedule the timeout and load the radar page.
     */
    public void showRadarMap() {
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherEntity == null) {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
        } else {
            Log.d("showRadarMap", "showRadarMap");
            // The entity holds its coordinates as strings. A string that does not parse throws to
            // the callers, which catch and log it.
            double latitude = Double.parseDouble(weatherEntity.getLatitude());
            double longitude = Double.parseDouble(weatherEntity.getLongitude());
            String latLon = latitude + "," + longitude;
            // The first request only remembers the location; the radar is loaded on a later call.
            if (lastRadarLocation == null) {
                lastRadarLocation = latitude + "," + longitude;
            } else {
                // The loading flag is set before the view is built, so updateUi and
                // setUserVisibleHint skip a second start while this load runs.
                radarLoading = true;
                radarWebView = null;
                radarWebView = new WebView(getContext());
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                radarWebView.setLayoutParams(layoutParam);
                // Clears whatever the container held, so only the new WebView is displayed.
                radarAddressLayout.removeAllViews();
                radarAddressLayout.addView(radarWebView);
                com.sky.forecast.weather.radar.units.WeatherUtils.prepareRadar(getContext());
                String radarLink = "http://radar.mapsite.example/en/radar-mobile?";
                String radarType = PreferenceHelper.getRadarType(getContext()).toLowerCase();
                // The query string is latitude, longitude, the overlay name for the lower-cased
                // radar-type preference, and that type's extra parameters.
                radarLink = radarLink + "lat=" + latitude + "&lng=" + longitude + "&overlay=" + com.sky.forecast.weather.radar.units.radar.RadarTypes.getOverlayName(radarType) + com.sky.forecast.weather.radar.units.radar.RadarTypes.getOverlayParams(getContext(), radarType);
                // The placeholder image stays visible until onPageFinished hides it. If the
                // timeout fires first, it stays as the radar picture.
                fakeRadarMap.setVisibility(View.VISIBLE);
                // The 15-second timeout is scheduled before the request starts, so even a load
                // that never begins is caught.
                scheduleRadarTimeout();
                radarWebView.getSettings().setJavaScriptEnabled(true);
                radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                radarWebView.loadUrl(radarLink);
                radarWebView.getSettings().setBuiltInZoomControls(true);
                radarWebView.getSettings().setSupportZoom(true);
                radarWebView.getSettings().setAllowContentAccess(true);
                radarWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        DebugLog.loge(newProgress + "%");
                    }
                });
                radarWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        radarProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (radarHandler == null) {
                            radarHandler = new Handler();
                        }
                        radarHandler.removeCallbacks(radarTimeoutTask);
                        radarLoaded = true;
                        radarLoading = false;
                        fakeRadarMap.setVisibility(View.GONE);
                        if (radarProgress != null) {
                            radarProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Removing any pending copy first keeps a single timeout per load, always measured from the
     * latest call.
     */
    private void scheduleRadarTimeout() {
        if (radarHandler == null) {
            radarHandler = new Handler();
        }
        radarHandler.removeCallbacks(radarTimeoutTask);
        radarHandler.postDelayed(radarTimeoutTask, 15000);
    }

    /**
     * Example: days of 80/60 and 70/45 give ranges of 20 and 25. maxRange becomes 25, the overall
     * max 80 and the overall min 45, and every bar gets those shared values so all bars are drawn
     * on one scale. With Celsius the converted, rounded values are used throughout.
     */
    public void updateDailyChart() {
        if (weatherEntity != null) {
            if (weatherEntity.getDaily() != null && !weatherEntity.getDaily().getData().isEmpty()) {
                ArrayList<BarChartItem> forecasts = new ArrayList<>();
                int maxRange = 0;
                // tempMax starts at -5000 and tempMin at 5000, so the first day's values always
                // replace them.
                long tempMax = -5000, tempMin = 5000;
                for (DataDay dd : weatherEntity.getDaily().getData()) {
                    long tempDayMax = Math.round(dd.getTemperatureMax());
                    long tempDayMin = Math.round(dd.getTemperatureMin());
                    if (!isFahrenheit()) {
                        tempDayMax = Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(dd.getTemperatureMax()));
                        tempDayMin = Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(dd.getTemperatureMin()));
                    }
                    int range = (int) Math.abs(tempDayMax - tempDayMin);
                    if (maxRange < range) {
                        maxRange = range;
                    }
                    if (tempMax < tempDayMax) {
                        tempMax = tempDayMax;
                    }
                    if (tempMin > tempDayMin) {
                        tempMin = tempDayMin;
                    }

                    forecasts.add(new BarChartItem(range, (int) tempDayMin, (int) tempDayMax));
                }

                for (int i = 0; i < forecasts.size(); i++) {
                    forecasts.get(i).progressMax = maxRange;
                    forecasts.get(i).tempMax = (int) tempMax;
                    forecasts.get(i).tempMin = (int) tempMin;
                }
                setDailyChartAdapter(forecasts);
            }
        }
    }

    /**
     * Each call builds a new adapter. On API level 24 and above the list gets a minimum width of
     * 56 dp per day, for example 7 days giving 392 dp, so it scrolls instead of squeezing.
     */
    public void setDailyChartAdapter(ArrayList<BarChartItem> list) {
        DailyChartAdapter adapter = new DailyChartAdapter(getContext(), list, dailyData, timezone, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChartList.setLayoutManager(mLayoutManager);
        dailyChartList.setItemAnimator(new DefaultItemAnimator());
        dailyChartList.setAdapter(adapter);
        if (Build.VERSION.SDK_INT >= 24) {
            dailyChartList.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Temperatures are rounded to whole degrees in the chosen unit before charting; the chart
     * itself only sees integers.
     */
    public void updateHourlyChart(ArrayList<DataHour> datahourly) {
        ArrayList<Integer> entries = new ArrayList<>();
        for (DataHour h : datahourly) {
            int temp = (int) Math.round(h.getTemperature());
            if (!isFahrenheit()) {
                temp = (int) Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(h.getTemperature()));
            }
            entries.add(temp);
        }
        drawHourlyChart(entries);
    }

    /**
     * Sorts a copy, so the chart order of the caller's list is untouched. Example: [12, 18, 15]
     * sets the axis from 7 to 20, 5 below the lowest and 2 above the highest. An empty list leaves
     * the axis as it was.
     */
    private void applyAxisRange (ArrayList<Integer> entries, YAxis yAxis)
    {
        ArrayList<Integer> copyData = new ArrayList<>(entries);
        Collections.sort(copyData);
        if(copyData.isEmpty()) return;
        yAxis.setAxisMaximum((float) (copyData.get(copyData.size()-1) + 2));
        yAxis.setAxisMinimum(copyData.get(0) -  5);
    }

    /**
     * An empty list leaves the chart as it was. Otherwise the chart is made static, with no touch,
     * drag, zoom, grid, legend or x-axis, and only the line and its value labels are drawn.
     */
    public void drawHourlyChart(ArrayList<Integer> entries) {
        Log.d("initChartHourly", "" + entries.size());
        if (hourlyChart != null) {
            if (!entries.isEmpty()) {
                updateChartMargins();
                hourlyChart.getDescription().setEnabled(false);
                hourlyChart.setDragEnabled(false);
                hourlyChart.setScaleEnabled(false);
                hourlyChart.setPinchZoom(false);
                hourlyChart.setTouchEnabled(false);
                hourlyChart.setDrawGridBackground(false);
                hourlyChart.setDragDecelerationEnabled(false);

                // In right-to-left layouts the values are reversed, so the first hour is drawn at
                // the right edge like the hourly list, which updateHourlyList scrolls to the
                // right.
                if (isRightToLeft()) {
                    ArrayList<Integer> reverse = new ArrayList<>();
                    for (int i = entries.size() - 1; i >= 0; i--) {
                        reverse.add(entries.get(i));
                    }
                    setChartData(reverse);
                } else {
                    setChartData(entries);
                }
                hourlyChart.getLegend().setEnabled(false);
                XAxis xAxis = hourlyChart.getXAxis();
                xAxis.setDrawGridLines(false);
                xAxis.setDrawAxisLine(false);
                // 0 is a fully transparent colour, so x labels would be invisible even if the axis
                // were shown.
                xAxis.setTextColor(0);
                hourlyChart.getXAxis().setEnabled(false);
            }
        }
    }

    /**
     * The first call creates the single line data set with its styling. Later calls keep that set
     * and only swap its values, then notify both the data and the chart so the new points are
     * measured and redrawn. Each point's x is its index.
     */
    public void setChartData(ArrayList<Integer> entries) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        applyAxisRange(entries, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);

        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            values.add(new Entry(i, entries.get(i).intValue(), null));
        }
        if (hourlyChart.getData() == null || hourlyChart.getData().getDataSetCount() <= 0) {
            LineDataSet set1;
            set1 = new LineDataSet(values, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new com.sky.forecast.weather.radar.myview.ChartValueFormatter(getContext()));
            // API level 18 and above fills under the line with a drawable; older levels use solid
            // white.
            if (Build.VERSION.SDK_INT >= 18) {
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        } else {
            ((LineDataSet) hourlyChart.getData().getDataSetByIndex(0)).setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        }
        hourlyChart.invalidate();
    }

    /**
     * Rebuilds the hourly adapter and chart from at most the first 25 hours, with the place's
     * offset and the unit and clock settings of the moment. Errors are logged and the rest of the
     * page is kept.
     */
    public void updateHourlyList() {
        try {
            ArrayList<DataHour> shorthourly = new ArrayList<>();
            // At most the first 25 hourly entries are listed and charted; fewer are shown as they
            // are.
            for (int i = 0; i < 25 && i < hourlyData.size(); i++) {
                shorthourly.add(hourlyData.get(i));
            }
            hourlyAdapter = new HourlyRainAdapter(getContext(), shorthourly, timezoneOffset, isFahrenheit(), is12HourFormat(), this, this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyList.setLayoutManager(mLayoutManager);
            hourlyList.setItemAnimator(new DefaultItemAnimator());
            hourlyList.setAdapter(hourlyAdapter);
            updateHourlyChart(shorthourly);
            if (Build.VERSION.SDK_INT >= 24) {
                if (is12HourFormat()) {
                    // The minimum width is one cell per hour: 25 × 70 dp in 12-hour mode and 25 ×
                    // 50 dp in 24-hour mode, so the list scrolls horizontally.
                    hourlyList.setMinimumWidth(shorthourly.size() * UtilsLib.convertDPtoPixel(getContext(), 70));
                } else {
                    hourlyList.setMinimumWidth(shorthourly.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        try {
            // In right-to-left layouts the list starts at its right edge. The scroll is posted 100
            // ms later so it runs after the new content has been laid out.
            HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            if (isRightToLeft()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the layout direction from the current configuration, so the fragment must be attached.
     */
    public boolean isRightToLeft() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Rebuilds the daily adapter and the bar chart, since updateDailyChart runs from here, then
     * applies the same API 24 minimum width and right-to-left scroll as the hourly list.
     */
    public void updateDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this, false);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyList.setLayoutManager(mLayoutManager);
            dailyList.setItemAnimator(new DefaultItemAnimator());
            dailyList.setAdapter(dailyAdapter);
            updateDailyChart();
            if (Build.VERSION.SDK_INT >= 24) {
                dailyList.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            if (isRightToLeft()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ignored) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reacts to a unit change. Stored temperatures are Fahrenheit and are converted only for
     * Celsius. Single-digit positive Celsius values get a leading zero: 5 shows "05", while 0, 10
     * and negatives are unpadded. updateUi is then called with the last entity.
     */
    @Override
    public void onSettingsChanged() {
        super.onSettingsChanged();
        if (isFahrenheit()) {
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(todayData.getTemperatureMin()));
            maxTempText.setText("" + Math.round(todayData.getTemperatureMax()));
            temperatureTypeText.setText("F");
        } else {
            minTempText.setText("" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(todayData.getTemperatureMin())));
            maxTempText.setText("" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(todayData.getTemperatureMax())));
            temperatureTypeText.setText("C");
            boolean lessThan10 = (Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))) < 10;
            boolean moreThan0 = (Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature()))) > 0;
            if (lessThan10 & moreThan0) {
                temperatureText.setText(0 + "" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature())));
            }
        }
        // The rest of the page (unit sign, top and day temperatures, lists) follows the new unit.
        updateUi(weatherEntity);
    }

    /**
     * Refreshes only the current wind speed, with the same unit mapping as updateUi.
     */
    @Override
    public void onLocationChanged() {
        super.onLocationChanged();
        int speedUnits = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (speedUnits == 0) {
            windSpeedText.setText(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (speedUnits == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(String.valueOf(Math.round(com.sky.forecast.weather.radar.units.WeatherUtils.convertMphToMs(currently.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    /**
     * A non-null timezone means updateUi has run at least once, so the clock and hourly list have
     * data to redraw.
     */
    @Override
    public void onForecastUpdated() {
        super.onForecastUpdated();
        if (timezone != null) {
            updateCurrentTime();
            updateHourlyList();
        }
    }

    /**
     * For weather requests it clears the requesting state and re-enables location. Error code -101
     * keeps the current background, while other codes reset it to the default. An empty message
     * shows no toast.
     */
    @Override
    public void onError(com.sky.forecast.weather.radar.internet.RequestType type, int errorCode, String message) {
        com.sky.forecast.weather.radar.units.WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(com.sky.forecast.weather.radar.internet.RequestType.WEATHER_REQUEST)) {
            weatherRequest.setRequesting(false);
            mainScreen.setLocationEnabled(true);
            if (errorCode != -101) {
                mainScreen.setBackgroundImage(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!message.isEmpty()) {
                showToast(message);
            }
        }
        super.onError(type, errorCode, message);
    }

    /**
     * Any network-library failure resets the background and stops the spinner.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainScreen.setBackgroundImage(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View view) {
        // Four of the radar views open the full radar screen. The "more" links open the detail
        // screens only when hourly data exists.
        switch (view.getId()) {
            case R.id.btn_radar_address:
                if (getContext() instanceof MainScreen) {
                    ((MainScreen) getContext()).openRadar();
                }
                break;
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    mainScreen.dailyForecastFragment = new DailyForecastFragment();
                    Bundle args = new Bundle();
                    // The detail screen gets the whole list plus the zone, offset and place name,
                    // and the drawer is locked shut while it shows.
                    args.putSerializable("KEY_DAY", dailyData);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", timezoneOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainScreen.dailyForecastFragment.setArguments(args);
                    // The drawer stays shut while the detail screen is on top.
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainScreen.showFragment(mainScreen.dailyForecastFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainScreen.hourlyForecastFragment = new HourlyForecastFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("KEY_HOURLY", hourlyData);
                    args.putString("KEY_TIMEZONE", timezone);
                    args.putInt("KEY_OFFSET", timezoneOffset);
                    args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainScreen.hourlyForecastFragment.setArguments(args);
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainScreen.showFragment(mainScreen.hourlyForecastFragment, true);
                }
                break;
            case R.id.ll_bg_map:
                if (getContext() instanceof MainScreen) {
                    ((MainScreen) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainScreen) {
                    ((MainScreen) getContext()).openRadar();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainScreen) {
                    ((MainScreen) getContext()).openRadar();
                }
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens the same detail screens as the "more" links, but without checking whether any data has
     * loaded.
     */
    @Override
    public void onForecastPanelClick(View clickedView, boolean isClosed) {
        switch (clickedView.getId()) {
            case R.id.ll_day:
                mainScreen.dailyForecastFragment = new DailyForecastFragment();
                Bundle args = new Bundle();
                args.putSerializable("KEY_DAY", dailyData);
                args.putString("KEY_TIMEZONE", timezone);
                args.putInt("KEY_OFFSET", timezoneOffset);
                args.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainScreen.dailyForecastFragment.setArguments(args);
                NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainScreen.showFragment(mainScreen.dailyForecastFragment, true);
                break;
            case R.id.ll_hour:
                mainScreen.hourlyForecastFragment = new HourlyForecastFragment();
                Bundle hourlyArgs = new Bundle();
                hourlyArgs.putSerializable("KEY_HOURLY", hourlyData);
                hourlyArgs.putString("KEY_TIMEZONE", timezone);
                hourlyArgs.putInt("KEY_OFFSET", timezoneOffset);
                hourlyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainScreen.hourlyForecastFragment.setArguments(hourlyArgs);
                NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainScreen.showFragment(mainScreen.hourlyForecastFragment, true);
                break;
        }
    }

    @Override
    public void onItemClick(View v, int position, boolean toggleExpand) {
        // Only the daily row below the day name reacts. position indexes the entity's daily list,
        // and a bad index or missing geometry is caught and logged.
        if (v.getId() == R.id.rl_day_of_week_below) {
            try {
                if (weatherEntity != null) {
                    String address = this.address.getFormatted_address();
                    double latitude = this.address.getGeometry().getLocation().getLat();
                    double longitude = this.address.getGeometry().getLocation().getLng();
                    long time = weatherEntity.getDaily().getData().get(position).getTime();
                    mainScreen.mHourlyFragment = HourlyFragment.newInstance(address, timezone, latitude, longitude, time);
                    NaviDrawFrag.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainScreen.showFragment(mainScreen.mHourlyFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Stops the page pager from taking horizontal drags that start on the hourly or daily panel,
     * so those panels can scroll.
     */
    @Override
    public void onForecastPanelTouch(View v, int id) {
        switch (v.getId()) {
            case R.id.ll_hour:
                mainScreen.getPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_day:
                mainScreen.getPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed only while it is loading or loaded. The flags are then cleared
        // so nothing treats the radar as live.
        try {
            if (radarWebView != null && (radarLoading || radarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            destroyed = true;
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Shows the live clock at the place's offset. In 12-hour mode the AM/PM text loses its dots
     * and is uppercased, for example "p.m." becomes "PM". Failures keep the old text.
     */
    @Override
    public void updateCurrentTime() {
        try {
            if (!is12HourFormat()) {
                currentTimeText.setText(com.sky.forecast.weather.radar.units.DateFormatter.formatNow(timezoneOffset, "HH:mm"));
            } else {
                String ampm = com.sky.forecast.weather.radar.units.DateFormatter.formatNow(timezoneOffset, "a").replaceAll("\\.", "");
                currentTimeText.setText(com.sky.forecast.weather.radar.units.DateFormatter.formatNow(timezoneOffset, "hh:mm") + " " + ampm.toUpperCase());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks the background for the current icon, or the default when there is no screen data to go
     * on.
     */
    public void updateBackground() {
        if (mainScreen != null && currently != null && currently.getIcon() != null) {
            mainScreen.setBackgroundImage(com.sky.forecast.weather.radar.units.WeatherUtils.getBackgroundResource(currently.getIcon()));
        } else if (mainScreen != null) {
            mainScreen.setBackgroundImage(R.drawable.bg1);
        }
    }

    boolean radarRequested = false;
    boolean radarPending = false;
    /**
     * Set by setUserVisibleHint: wasVisible when shown while resumed, pendingVisible when shown
     * before resume, and visibleHintSet once any hint has arrived.
     */
    private boolean wasVisible = false;
    private boolean pendingVisible = false;
    private boolean visibleHintSet = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shown while resumed: the radar is started here under the same conditions updateUi uses,
        // so a page becoming visible triggers its own radar load.
        if (isVisibleToUser && isResumed()) {
            wasVisible = true;
            pendingVisible = false;
            visibleHintSet = true;
            if (pageCount < 4 && !radarLoaded && !radarLoading) {
                try {
                    if (!radarUnsupported) {
                        showRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (isVisibleToUser) {
            wasVisible = false;
            pendingVisible = true;
            visibleHintSet = true;
        } else {
            // A hide only clears the state once an earlier hint has been recorded.
            if (!isVisibleToUser && visibleHintSet) {
                pendingVisible = false;
                wasVisible = false;
            }
        }
    }

    /**
     * Static and rewritten by each updateUi, so it reflects the summary setting at the most recent
     * redraw on any page.
     */
    public static boolean summaryVisible = false;

    /**
     * Parses a raw weather response off the UI thread, stamps it with the place name and the
     * current time in milliseconds, stores it under the "lat,lng" key and then applies it on the
     * UI thread. It always reports true; a null parse result only skips storing and drawing.
     */
    private class RefreshWeatherTask extends AsyncTask<String, String, Boolean> {

        private WeatherEntity weather = null;
        private String response;

        RefreshWeatherTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... string) {
            this.weather = com.sky.forecast.weather.radar.units.WeatherUtils.parseWeatherEntity(response);
            if (this.weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // This timestamp is what the 15- and 30-minute freshness checks compare against
                // later.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        // The same "lat,lng" form that CachedWeatherTask and WeatherDataTask read
                        // with. A save failure is logged and the data is still shown.
                        String coordinates = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), coordinates, this.weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                com.sky.forecast.weather.radar.units.WeatherUtils.notifyWeatherUpdated(getContext());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onWeatherRefreshed(aBoolean);
        }

        /**
         * Runs on the UI thread. A parse failure still stops the spinner and re-enables location.
         */
        protected void onWeatherRefreshed(Boolean result) {
            if (this.weather != null) {
                updateUi(this.weather);
            }
            swipeRefresh.setRefreshing(false);
            mainScreen.setLocationEnabled(true);
        }
    }

    /**
     * Reads the stored entity for the address off the UI thread. Data up to 30 minutes old is
     * shown directly; older or missing data goes through fetchWeather.
     */
    private class CachedWeatherTask extends AsyncTask<String, String, WeatherEntity> {

        private String coordinates;
        private Context context;

        public CachedWeatherTask(Context context, String coordinates) {
            this.context = context;
            this.coordinates = coordinates;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            WeatherEntity entity = ApplicationModules.getInstants().getWeatherData(getContext(), coordinates);
            return entity;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onCachedWeatherLoaded(weatherEntity);
        }

        protected void onCachedWeatherLoaded(WeatherEntity entity) {
            if (entity != null) {
                mainScreen.setBackgroundImage(com.sky.forecast.weather.radar.units.WeatherUtils.getBackgroundResource(entity.getCurrently().getIcon()));
                // Example: data stored 40 minutes ago is 2,400,000 ms old, more than 1,800,000, so
                // it is reloaded. The background is still set from the old icon first, so the page
                // is not blank meanwhile.
                if (System.currentTimeMillis() - entity.getUpdatedTime() > 30 * 60 * 1000) {
                    fetchWeather();
                } else {
                    updateUi(entity);
                }
            } else {
                fetchWeather();
            }
        }
    }

    /**
     * The pending cache lookup, kept so updateAddress can cancel it when the address changes.
     */
    CachedWeatherTask addressWeatherTask;

    /**
     * Makes a second cache check with a tighter 15-minute limit and falls back to a network
     * request. fetchWeather, which runs on swipe refresh and on stale cache, reaches the network
     * through this task.
     */
    private class WeatherDataTask extends AsyncTask<String, String, WeatherEntity> {

        private Context context;
        private String coordinates;
        double longitude, latitude;

        public WeatherDataTask(Context context, String coordinates, double longitude, double latitude) {
            this.context = context;
            this.coordinates = coordinates;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return getCachedWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            onWeatherLoaded(weatherEntity);
        }

        protected WeatherEntity getCachedWeather(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, coordinates);
        }

        protected void onWeatherLoaded(WeatherEntity entity) {
            // Cached data younger than 15 minutes is used as is; otherwise a new request is made.
            if (entity != null && System.currentTimeMillis() - entity.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(entity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // When a page is already shown, fresh cached data changes nothing. Only the
                // spinner and location button are reset.
                if (weatherEntity == null) {
                    updateUi(entity);
                }
                swipeRefresh.setRefreshing(false);
                mainScreen.setLocationEnabled(true);
            } else {
                // Example: data 20 minutes old, or none at all, leads to a request when a network
                // is available; its result returns through onSuccess. Without a network the
                // default background and a toast are shown, and the existing page stays.
                if (com.sky.forecast.weather.radar.units.WeatherUtils.isNetworkAvailable(context)) {
                    com.sky.forecast.weather.radar.units.WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));
                    weatherRequest.getWeatherData(latitude, longitude, 0L);
                } else {
                    mainScreen.setBackgroundImage(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            }
        }
    }

    /**
     * The parse task in flight, replaced and cancelled by each onSuccess so only the latest
     * response is applied.
     */
    private RefreshWeatherTask refreshTask;
}
