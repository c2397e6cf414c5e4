/*
 * Shows a weather lock screen as full-screen windows added through WindowManager from a service.
 * onCreate inflates the layout and, only when overlays may be drawn, adds the windows, binds
 * views, shows weather cached in preferences and asks for fresh weather for the first saved
 * address. Without that permission it opens the overlay settings screen and stops. Weather replies
 * are saved and rebuild the LockScreenAdapter pages. The current page decides whether the swipe
 * layout opens from the left or the right edge. Opening the swipe, or tapping one of the exit
 * panels, stops the service, and onDestroy removes the windows.
 */
package com.sky.forecast.weather.radar.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.MainScreen;
import com.sky.forecast.weather.radar.adapters.LockScreenAdapter;
import com.sky.forecast.weather.radar.units.ShareHelper;
import com.sky.forecast.weather.radar.units.NotificationChecker;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.CirclePageIndicatorLockScreen;
import com.sky.forecast.weather.radar.forecast.ClickHandler;
import com.sky.forecast.weather.radar.forecast.LockScreenCallback;
import com.sky.forecast.weather.radar.forecast.kenburnsview.KenBurnsView;
import com.sky.forecast.weather.radar.internet.BaseApplication;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.WeatherRequester;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.DebugLog;

import java.util.List;

public class LockAct extends Service implements Response.ErrorListener, LockScreenAdapter.Callback, ClickHandler,
        LockScreenCallback, RequestCallback {

    private View rootView;
    /**
     * Blank view added as a zero-size system overlay next to rootView and removed together with it
     * in onDestroy.
     */
    private View overlayView;
    private NotificationChecker weatherManager;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;
    private KenBurnsView background;
    private CirclePageIndicatorLockScreen pageIndicator;
    /**
     * Weather on screen. Its updated time goes with each request, or 0 when there is none.
     */
    private WeatherEntity weather;
    /**
     * Starts empty and is replaced by the first saved address on each refresh. If none is saved,
     * the previous value stays.
     */
    private Address address = new Address();
    private PreferenceHelper preferences = new PreferenceHelper();
    private WindowManager windowManager;
    /**
     * Replaced on each non-null weather; the adapter being replaced has its time receiver
     * unregistered first.
     */
    private LockScreenAdapter pagerAdapter;
    private SwipeLayout swipeLayout;
    private Context context;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * On API 23+ without canDrawOverlays, opens this package's overlay settings page as a new task
     * and returns false. Otherwise it adds the windows as a side effect and returns true. Below
     * API 23 it always adds them.
     */
    public boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return false;
            } else {
                addOverlayViews();
                return true;
            }
        } else {
            addOverlayViews();
            return true;
        }
    }

    /**
     * The first window is a 0x0 system overlay that never takes focus. The second is a full-screen
     * system alert window holding the layout. NOT_TOUCH_MODAL lets touches outside a window pass
     * to windows behind it, and WATCH_OUTSIDE_TOUCH still reports them as outside events.
     */
    public void addOverlayViews() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(overlayView, params);

        WindowManager.LayoutParams rootParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(rootView, rootParams);
    }

    /**
     * windowManager, overlayView and rootView must exist before hasOverlayPermission, because it
     * adds them as windows. bindViews must run before bindWeather, which uses the pager, indicator
     * and background.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        weatherManager = new NotificationChecker(context);
        overlayView = new View(this);
        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.lock_screen_act, null);
        if (hasOverlayPermission()) {
            bindViews();
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR(
                    "KEY_ADD_DATABASE_WEATHER"
                    , new TypeToken<WeatherEntity>() {
                    }.getType(), context);
            bindWeather(weather);
            refreshWeather();

            // API 11 to 13 only dim the system bars; API 14 and up ask for sticky immersive full
            // screen with the layout drawn behind the navigation bar.
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB && currentapiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            //permission not granted...
            stopSelf();
        }
    }

    /**
     * Not bindable; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Looks up the views in the inflated layout and sets up the swipe and refresh behaviour.
     */
    private void bindViews() {
        swipeLayout = (SwipeLayout) rootView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager_lock_screen);
        background = (KenBurnsView) rootView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) rootView.findViewById(R.id.indicator_lock);

        // A 5 dp dot radius converted to pixels: at density 3.0 it becomes 15 px.
        float originalDotRadius = 5;
        float multiplier = getResources().getDisplayMetrics().density;
        float scaledDotRadius = originalDotRadius * multiplier;
        pageIndicator.setRadius(scaledDotRadius);

        // Pull-to-refresh is switched off, so the listener below is not reached by the gesture;
        // refreshes come from onCreate.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeather();
            }
        });

        // Consumes every touch, so tapping the dots never changes the page.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The first page opens with a left swipe.
        enableLeftSwipe();
    }

    /**
     * Dragging from the left edge pulls out img_background; all other directions are turned off,
     * so only one edge opens the layout.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Page 0 opens from the left and page 1 from the right; any other page keeps the last setting.
     */
    private void updateSwipeDirection() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    /**
     * Shows the spinner before any checks. Coordinates are turned into strings and parsed back to
     * doubles for the request.
     */
    private void refreshWeather() {
        refreshLayout.setRefreshing(true);
        //get list address here.
        List<Address> list = ApplicationModules.getAddressList(context);
        if (list != null && !list.isEmpty()) {
            address = list.get(0);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            String latitude = address.getGeometry().getLocation().getLat() + "";
            String longitude = address.getGeometry().getLocation().getLng() + "";
            // Offline, a toast is shown, but the request is still sent and its failure clears the
            // spinner.
            if (!WeatherUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
            new WeatherRequester(RequestType.LOCK_WEATHER, this).getWeatherData(Double.parseDouble(latitude), Double.parseDouble(longitude), weather == null ? 0 : weather.getUpdatedTime());
        }
    }

    /**
     * Each panel except the last stops the service before or after its action. The camera panel
     * launches the package named in the code when it is not running. When it is running and
     * BaseApplication is not enabled, it finishes the MainScreen instance and starts it again in a
     * cleared task. The last panel exits and broadcasts the unlock action only while the
     * lock-screen preference is false.
     */
    @Override
    public void onForecastPanelClick(View v, boolean left) {
        switch (v.getId()) {
            case R.id.iv_camera_lock -> {
                if (!WeatherUtils.isAppRunning(context, "com.urapps.weather.forecast.apps.free")) {
                    final String appName = "com.urapps.weather.forecast.apps.free";
                    Intent intent = getPackageManager()
                            .getLaunchIntentForPackage(appName);
                    if (intent != null) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    if (!BaseApplication.isEnabled()) {
                        MainScreen.getInstance().finish();
                        Intent intent = new Intent(this, MainScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                stopSelf();
                onDestroy();
            }
            case R.id.iv_rate_details_lock -> {
                stopSelf();
                onDestroy();
                ShareHelper.openAppPage(context);
            }
            case R.id.iv_share_details_lock -> {
                stopSelf();
                onDestroy();
                ShareHelper.shareApp(context);
            }

            case R.id.iv_unlock -> {
                stopSelf();
                onDestroy();
            }
            case R.id.tvDoneLock -> {
                boolean showView = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
                if (!showView) {
                    stopSelf();
                    onDestroy();
                    Intent intent = new Intent("com.sky.forecast.weather.radar.unlock");
                    sendBroadcast(intent);
                }
                break;
            }
        }
    }

    /**
     * Windows are removed only when both rootView and windowManager exist; removal errors, such as
     * windows never added without permission, are printed. A null adapter makes the unregister
     * call throw, which is logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (rootView != null && windowManager != null) {
                windowManager.removeView(rootView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Only LOCK_WEATHER replies are handled. A reply that does not parse leaves the pages
     * unchanged.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = WeatherUtils.parseWeatherEntity(response);

            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Storage key is "lat,lng", e.g. "51.5,-0.12"; a missing geometry throws
                        // here and skips the save but not the rebind.
                        String latLng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(this, latLng, weather);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                bindWeather(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The background follows the current icon. With no weather, an empty adapter is built only the
     * first time, so pages already showing stay.
     */
    private void bindWeather(WeatherEntity weather) {
        String address = "";
        if (weather != null) {
            background.setImageResource(WeatherUtils.getBackgroundResource(weather.getCurrently().getIcon()));

            address = weather.getAddressFormatted();
            // The pages are built anew for each weather; the adapter they replace stops its clock.
            if (pagerAdapter != null) pagerAdapter.unregisterTimeReceiver();
            pagerAdapter = new LockScreenAdapter(this, weather, address, this, this, this,
                    weatherManager, viewPager);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenAdapter(this, null, null, this, this, this,
                        weatherManager, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        // Each call adds another page listener and another swipe listener; earlier ones stay
        // registered.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeDirection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                onUnlocked();
            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1);
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float leftOffset, float topOffset) {

            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // The pager fades over 300 px of drag: an offset of 150 gives alpha (300-150)/300
                // = 0.5, and 300 gives 0.
                int fadeDistance = 300;
                viewPager.setAlpha((float) (fadeDistance - Math.abs(leftOffset)) / fadeDistance);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }
        });
    }

    /**
     * Both failure paths only clear the spinner; the shown weather stays.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType type, int errorCode, String message) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Keeps parent views from taking the gesture away from the pager.
     */
    @Override
    public void disallowInterception() {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Called when the swipe layout fully opens; stops the service and removes its windows.
     */
    @Override
    public void onUnlocked() {
        stopSelf();
        onDestroy();
    }

}
