/*
 * Shows a radar map, served as a web page in a WebView, for the location passed in the launching
 * intent. onCreate reads the stored radar type and the intent extras, attaches a presenter that
 * fills in the address, starts a banner ad and loads the page with coordinates and overlay in its
 * URL. Later changes, such as an overlay picked from the drop menu or a reload, are sent into the
 * already loaded page as JavaScript calls rather than by loading a new URL. A lazily created
 * Handler, shared by the page callbacks and a 90-second timeout Runnable, decides when the
 * progress cover gives way to the map, and onDestroy removes any pending timeout.
 */
package com.sky.forecast.weather.radar.screens.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.sky.forecast.weather.radar.RadarFeatureFlags;
import com.sky.forecast.weather.radar.base.BaseActivity;
import com.sky.forecast.weather.radar.datamodel.AppSettings;
import com.sky.forecast.weather.radar.datamodel.radar.RadarType;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.screens.radar.dropmenu.DropMenuView;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.radar.RadarTypes;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarScreen extends BaseActivity implements RadarView {

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    private Context context;
    /**
     * Tracks whether the drop menu is shown; both toggleDropMenu and onRadarTypeSelected flip it
     * so it stays in step with frDropMenuRadar's visibility.
     */
    private boolean dropMenuOpen = false;
    /**
     * True once the current page load has revealed the map; reset at every onPageStarted.
     */
    private boolean pageLoaded = false;

    private RadarPresenter presenter;

    private DropMenuView dropMenuView;
    private String address;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Created on first use by scheduleProgressTimeout or onPageFinished, so it may still be null
     * in onDestroy.
     */
    private Handler handler;
    /**
     * Replaced in onCreate by the stored type and later by each menu choice; setLocation and
     * changeOverlayLayer read it.
     */
    private String radarType = RadarTypes.DEFAULT_TYPE;

    // Stops loading, hides the progress view and shows what has loaded if the page takes too long
    Runnable progressTimeout = new Runnable() {
        // Runs only if no onPageFinished removed it within the 90 seconds after the last
        // onPageStarted; the null check covers a view field that has been cleared.
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
                webViewRadar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rada_screen);
        // Binding must follow setContentView because the lookups search the content layout;
        // without it every view field stays null.
        ButterKnife.bind(this);

        // Order matters: the radar type and the intent coordinates must be set before the
        // presenter is built and before loadRadarPage() puts them into the page URL.
        context = this;
        radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();

        presenter = new RadarPresenter(context, address, latitude, longitude);
        presenter.attachView(this);
        presenter.start();

        loadAds();

        loadRadarPage();

        // presenter.start() already set this title through showAddress; this sets it again from
        // the same stored type.
        tvTypeRadar.setText(RadarTypes.getTitle(context, radarType));
    }

    /**
     * Nothing is read unless ADDRESS_NAME is present, so address stays null and the coordinates
     * stay 0; a present name with missing coordinates yields 0 for each.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("ADDRESS_NAME")) {
            return;
        }

        address = getIntent().getStringExtra("ADDRESS_NAME");
        latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
        longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
    }

    private void toggleDropMenu() {
        // The network check applies only to opening; closing the menu always works.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * A fresh DropMenuView is built on every opening, which stays single because hideDropMenu
     * removes all children of the frame; this screen is passed to the menu.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            dropMenuView = new DropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Does not reload the URL; it re-centres the existing page on the saved coordinates and
        // re-applies the current overlay.
        setLocation(latitude, longitude);
    }

    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    /**
     * Sets dropMenuOpen directly rather than calling toggleDropMenu, so the network check is
     * skipped and the flag matches the now hidden menu; the stored type is later reused by
     * onReload.
     */
    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        changeOverlayLayer(radarType.type);
    }

    /**
     * The overlay name is inserted into a call to the page's W.store.set; for an overlay name rain
     * the script is W.store.set('overlay', 'rain'). The metric is then applied for the same type.
     */
    void changeOverlayLayer(String radarType) {
        String overlayName = RadarTypes.getOverlayName(radarType);
        String script = "W.store.set('overlay', '" + overlayName + "')";
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeLayer\n" + script);

        changeOverlayMetric(radarType);
    }

    void changeOverlayMetric(String radarType){
        String overlayMetric = RadarTypes.getMetric(getActivityContext(), radarType);
        // An empty metric means no setMetric call is made; getMetric must not return null, since
        // isEmpty is called on it.
        if (overlayMetric.isEmpty()){
            return;
        }
        String overlayName = RadarTypes.getOverlayName(radarType);
        String script = "W.overlays." + overlayName + ".setMetric('" + overlayMetric + "')";
        webViewRadar.loadUrl("javascript:" + script);
        DebugLog.loge("changeMetric:\n" + script);
    }

    @Override
    public void showAddress(String addressName) {
        tvAddressRadar.setText(addressName);
        // The title comes from the stored preference rather than the radarType field; right after
        // onCreate both hold the same type.
        tvTypeRadar.setText(RadarTypes.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void onSettingsLoaded(AppSettings appSettings) {
    }

    /**
     * The coordinates are saved first so a later onReload reuses them; latitude 51.5 and longitude
     * -0.12 give the script W.maps.setView([51.5,-0.12]). Any failure is printed and ignored.
     */
    public void setLocation(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;
            String script = "W.maps.setView([" + latitude + "," + longitude + "])";
            webViewRadar.loadUrl("javascript:" + script);
            changeOverlayLayer(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarPage() {
        // Coordinates are concatenated as Java doubles, so the default 0 becomes lat=0.0; the
        // extra overlay parameters are appended as returned, so they must carry their own
        // separators.
        String linkRadar = "https://radar.forecast-app.example/en/radar-mobile"
                + "?lat=" + latitude + "&lng=" + longitude
                + "&overlay=" + RadarTypes.getOverlayName(radarType)
                + RadarTypes.getOverlayParams(getActivityContext(), radarType);

        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(linkRadar);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            // Errors from onResume are printed and do not stop the client setup below.
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // The page progress, 0 to 100, is shown as a percentage, for example 45
                    // becomes 45%.
                    tvProgress.setText(String.format("%d%%", progress));
                } catch (Exception e) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The map stays hidden behind the progress view until this load finishes.
                pageLoaded = false;
                // INVISIBLE keeps the WebView's layout space while hiding it, unlike GONE.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);

                // Every page start restarts the 90-second window in which the page must finish
                // before the map is shown anyway.
                scheduleProgressTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null)
                        handler = new Handler();
                    // Finishing the load cancels the pending timeout; the handler is created here
                    // if no timeout was ever scheduled.
                    handler.removeCallbacks(progressTimeout);
                } catch (Exception e) {
                }

                // The first finish of each load reveals the map; onPageStarted resets pageLoaded.
                if (!pageLoaded) {
                    pageLoaded = true;
                    // A zero delay still posts, so the swap runs on a later pass of the main loop
                    // rather than inside this callback.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Defers to the default handling, which cancels the request that hit the
                // certificate error.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only an empty message is logged; the progress cover then waits for
                // onPageFinished or the timeout.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    private void scheduleProgressTimeout() {
        if (handler == null)
            handler = new Handler();
        // Removing before posting keeps at most one pending timeout, so a second page start resets
        // the countdown instead of adding another.
        handler.removeCallbacks(progressTimeout);
        handler.postDelayed(progressTimeout, 90000);
    }

    public void loadAds() {
        // The gift button is hidden in every case; with the ad flag off or no network the ad
        // container stays empty.
        btnRadarGift.setVisibility(View.GONE);
        if (!RadarFeatureFlags.LOAD_ADS) return;
        if (!UtilsLib.isNetworkConnect(context)){
            return;
        }

        // The banner is kept in the static AdHolder.adView, and its listener shows it when loaded
        // and hides it when loading fails.
        AdHolder.adView = AdsHelper.createBannerAd(getActivityContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (AdHolder.adView != null) {
                    AdHolder.adView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (AdHolder.adView != null) {
                    AdHolder.adView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Places the banner into the ad container of this screen.
        AdsHelper.attachAdToView(llAdsRadar, AdHolder.adView);
    }

    @Override
    protected void onDestroy() {
        // Both calls sit in one try, so a failure in stopLoading also skips detaching the
        // presenter.
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
        } catch (Exception ignored) {
        }
        // Removing the timeout keeps progressTimeout from running against this screen after it is
        // destroyed.
        if (handler != null) handler.removeCallbacks(progressTimeout);

        super.onDestroy();
    }
}
