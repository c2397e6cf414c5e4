/*
 * Background job that shows a weather news dialog for the first saved address. onHandleWork reuses
 * stored weather that is at most 15 minutes old and otherwise requests it by latitude and
 * longitude; both paths end in onSuccess, which stamps, saves and announces the data and then
 * shows the dialog. A banner ad is loaded alongside and attached to the dialog whenever both
 * exist. The service stops itself when there is no address, when an error or failed request
 * occurs, or when the dialog is dismissed, because the dialog gets this service as its dismiss
 * listener.
 */
package com.sky.forecast.weather.radar.dailynoti;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.MyJobIntentService;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.sky.forecast.weather.radar.RadarFeatureFlags;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.sky.forecast.weather.radar.internet.RequestCallback;
import com.sky.forecast.weather.radar.internet.RequestType;
import com.sky.forecast.weather.radar.internet.WeatherRequester;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.JsonHelper;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class FetchWeatherService extends MyJobIntentService implements DialogInterface.OnDismissListener, RequestCallback {
    static int jobId = 1048764;
    /**
     * Set in onCreate; onSuccess does nothing while it is null.
     */
    private Context context;
    private WeatherRequester weatherRequest;
    private WeatherEntity weatherEntity;
    private Address address;
    private NewsDialog newsDialog;
    private AdView adView;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
    }

    private void showNewsDialog() {
        DebugLog.loge("showWeatherNews");
        // Returns early while a dialog is visible, so repeated successes do not stack dialogs.
        if (newsDialog != null && newsDialog.isDialogShowing()) {
            return;
        }

        newsDialog = new NewsDialog();
        newsDialog.show(context, this);
        // adView may still be null here, in which case showAd does nothing; onAdLoaded attaches
        // the ad once it arrives, so the ad appears whichever finishes first.
        newsDialog.showAd(adView);
    }

    private void loadAd() {
        if (RadarFeatureFlags.LOAD_ADS) {
            // With ads disabled or no network, adView stays null and the dialog keeps its height
            // without the ad.
            if (!UtilsLib.isNetworkConnect(context))
                return;
            adView = AdsHelper.createBannerAd(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (newsDialog != null) {
                            newsDialog.showAd(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (newsDialog != null) {
                        // An offset of 0 sizes the background to its base height, with no room for
                        // the ad.
                        newsDialog.setBackgroundHeight(0);
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (newsDialog != null) {
            newsDialog.unbind();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only the first saved address is used, and the address field must be set before onSuccess
        // reads it.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            address = addressList.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            // 15 * 60 * 1000 = 900000 ms; data updated 10 minutes ago is 600000 ms old, so it is
            // serialized and fed through onSuccess exactly like a network reply.
            if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime() <= 15 * 60 * 1000)) {
                String json = new Gson().toJson(weatherEntity);
                onSuccess(RequestType.WEATHER_REQUEST, json, "");
            } else {
                weatherRequest = new WeatherRequester(RequestType.WEATHER_REQUEST, this);
                weatherRequest.getWeatherData(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }
        loadAd();
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String metadata) {
        if (context != null) {
            // Other request types and empty results are ignored here.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                if (result != null && !result.isEmpty()) {
                    try {
                        WeatherEntity weatherEntity = JsonHelper.fromJson(result, WeatherEntity.class);
                        if (weatherEntity != null) {
                            weatherEntity.setAddressFormatted(address.getFormatted_address());
                            // Stamping the current time lets the next run within 15 minutes reuse
                            // the saved data.
                            weatherEntity.setUpdatedTime(System.currentTimeMillis());
                            if (address != null) {
                                ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                            }
                            // The update notice runs on its own thread.
                            new Thread(() -> WeatherUtils.notifyWeatherUpdated(context)).start();
                        }
                        // The dialog is shown whether or not parsing produced an entity, because
                        // it reads stored data itself.
                        showNewsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        stopSelf();
    }
}
