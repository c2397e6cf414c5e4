/*
 * Finds the device's location from its network address in two steps. If no lookup key is stored,
 * it first fetches one, saves it through PreferenceHelper and then runs the lookup with it. A 10 s
 * timer on a Handler watches each step. Only one timer is pending at a time, because each step
 * clears both timers before posting its own. Outcomes come back as onSuccess with the raw response
 * or as onError with -101.
 */
package com.sky.forecast.weather.radar.internet;

import android.content.Context;
import android.os.Handler;

import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {
	private RequestType locationType = RequestType.CURRENT_LOCATION_IP;
	private RequestCallback callback;
	private static int timeoutMs = 10000;
	private Handler handler;
	private volatile boolean detecting = false;
	/**
	 * keyIdle and locationIdle are false while their step is in flight. The timeout runnables act
	 * only then, so a timer that fires after the reply does nothing.
	 */
	private volatile boolean keyIdle = true;
	private volatile boolean locationIdle = true;
	/**
	 * Set while a key fetch is pending, so a repeated detectLocation call does not start a second
	 * fetch. It is reset when the fetch ends or times out.
	 */
	private boolean keyRequested = false;

	public LocationDetector(RequestCallback callback) {
		this.callback = callback;
		// Handler() binds to the looper of the calling thread, so the detector must be built on a
		// thread that has one, and the timeouts run there.
		handler = new Handler();
	}

	public boolean isDetecting() {
		return detecting;
	}

	public void detectLocation(Context context) {
		if (context == null) {
			return;
		}
		String apiKeyFindLocation = PreferenceHelper.getApiKeyFindLocation(context);
		// fetch the lookup key before the first location request, and again after a failed fetch
		if (apiKeyFindLocation.isEmpty() && !keyRequested) {
			fetchApiKey(context);
			return;
		}

		DebugLog.logd("getAddressFromNetwork");
		locationIdle = false;
		detecting = true;


		HttpRequester httpRequester = new HttpRequester();
		httpRequester.requestGetWithContext(context, UrlBuilder.buildIpFindUrl(apiKeyFindLocation), "GET_ADDRESS_FROM_NETWORK", true,
				new ResponseListener() {

					public void onResult(boolean isSuccess, Object result) {
						detecting = false;
						locationIdle = true;
						handler.removeCallbacks(locationTimeout);
						handler.removeCallbacks(keyTimeout);
						if (isSuccess) {
							DebugLog.logd("response: " + result);
							// A reply is accepted only if it mentions country_code; an empty or
							// any other body counts as a failed lookup.
							if (result == null || String.valueOf(result).isEmpty() || !String.valueOf(result).contains("country_code")) {
								if (callback != null) {
									callback.onError(locationType, -101, "Detect current location failed.");
								}
								return;
							}
							callback.onSuccess(locationType, String.valueOf(result), "");
						} else {
							if (callback != null) {
								callback.onError(locationType, -101, "Detect current location failed.");
							}
						}
					}
				});
		try {
			handler.removeCallbacks(locationTimeout);
			handler.removeCallbacks(keyTimeout);
			handler.postDelayed(locationTimeout, timeoutMs);
		} catch (Exception e) {
		}
	}

	private void fetchApiKey(final Context context) {
		keyRequested = true;
		keyIdle = false;
		detecting = true;
		HttpRequester httpRequester = new HttpRequester();
		httpRequester.requestGet(UrlBuilder.buildApiKeyUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseListener() {

			public void onResult(boolean isSuccess, Object result) {
				keyIdle = true;
				keyRequested = false;
				handler.removeCallbacks(locationTimeout);
				handler.removeCallbacks(keyTimeout);
				if (isSuccess) {
					String apiKey = String.valueOf(result);
					DebugLog.logd("apiKey received");
					// requestGet reports errors with true and the VolleyError as the result, so
					// its string form is checked for the library's package name or the word
					// Exception to tell a failure from a key.
					if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
						if (callback != null) {
							detecting = false;
							callback.onError(locationType, -101, "Detect current location failed.");
						}

						return;
					}

					// Saves the key only when it differs. detectLocation then runs again and now
					// finds the key, starting the lookup and its own timer.
					if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
						PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
					}
					detectLocation(context);
				} else {
					detecting = false;
					if (callback != null) {
						callback.onError(locationType, -101, "Detect current location failed.");
					}
				}
			}
		});
		try {
			handler.removeCallbacks(locationTimeout);
			handler.removeCallbacks(keyTimeout);
			handler.postDelayed(keyTimeout, timeoutMs);
		} catch (Exception e) {
		}
	}

	/**
	 * If the lookup is still in flight when the timer expires, cancels it by tag so its reply is
	 * dropped, then reports the failure itself.
	 */
	Runnable locationTimeout = new Runnable() {

		public void run() {
			if (!locationIdle) {
				DebugLog.loge("Cancel get location from network");
				BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
				detecting = false;
				locationIdle = true;
				if (callback != null) {
					callback.onError(locationType, -101, "Detect current location failed.");
				}
			}
		}
	};

	Runnable keyTimeout = new Runnable() {

		public void run() {
			if (!keyIdle) {
				DebugLog.loge("Cancel get API key");
				BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
				detecting = false;
				keyIdle = true;
				keyRequested = false;
				if (callback != null) {
					callback.onError(locationType, -101, "Detect current location failed.");
				}
			}
		}
	};
}
