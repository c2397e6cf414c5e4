/*
 * Fetches forecast data through the relay and reports it to one RequestCallback. The forecast and
 * the hourly forecast each have their own in-flight flag, tag and 10 s timer, so the two can run
 * side by side. A caller-supplied last-update time throttles refreshes. Any refusal, timeout or
 * unusable reply comes back as onError with -101 and an empty message.
 */
package com.sky.forecast.weather.radar.internet;

import android.os.Handler;
import android.util.Log;

import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;

public class WeatherRequester {
	private RequestType weatherType = RequestType.WEATHER_REQUEST;
	private RequestType hourlyType = RequestType.WEATHER_REQUEST_HOURLY;
	private RequestCallback callback;
	private boolean requesting = false;
	private boolean requestingHourly = false;
	private Handler handler;
	private Handler hourlyHandler;
	/**
	 * Passed to onSuccess of the next forecast request, so set it before calling getWeatherData or
	 * getCachedWeatherData.
	 */
	private String extra = "";

	public WeatherRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public WeatherRequester(RequestType weatherType, RequestCallback callback) {
		this.callback = callback;
		this.weatherType = weatherType;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setRequesting(boolean isRequesting) {
		this.requesting = isRequesting;
	}

	public void getWeatherData(double lat, double lng, long time) {
		DebugLog.loge("getWeatherData");
		// time is the last update in milliseconds, and a refresh within 15 minutes of it is
		// refused. For example, an update 10 minutes ago gives 600000 < 900000, so the call ends
		// in onError. A time of 0 or less skips the check.
		if (time > 0 && System.currentTimeMillis() - time < 15 * 60 * 1000l) {
			Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: "
					+ WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: "
					+ WeatherUtils.formatTime(time, "HH:mm:ss"));
			if (callback != null) {
				callback.onError(weatherType, -101, "");
			}
			return;
		}
		requestWeather(lat, lng);
	}

	public void getCachedWeatherData(double lat, double lng, long time) {
		// Applies the same throttle with a 30 minute window, which is 1800000 ms.
		if (time > 0 && System.currentTimeMillis() - time < 30 * 60 * 1000l) {
			Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: "
					+ WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: "
					+ WeatherUtils.formatTime(time, "HH:mm:ss"));
			if (callback != null) {
				callback.onError(weatherType, -101, "");
			}
			return;
		}
		requestWeather(lat, lng);
	}

	private void requestWeather(double lat, double lng) {
		// A second call while one is in flight is refused rather than queued.
		if (requesting) {
			if (callback != null) {
				callback.onError(weatherType, -101, "");
			}
			return;
		}
		requesting = true;
		// the extra of this request, kept apart from one set for a later request
		final String requestExtra = extra;

		HttpRequester httpRequester = new HttpRequester();
		// The tag includes the type, so requesters of different types do not cancel each other,
		// while a new request of the same type replaces an older one.
		httpRequester.requestGet(UrlBuilder.buildForecastUrl(lat, lng), "GET_WEATHER_DATA" + weatherType.toString(), true, new ResponseListener() {

			public void onResult(boolean isSuccess, Object result) {
				requesting = false;
				if (isSuccess) {
					String tempResponse = String.valueOf(result);
					// A reply counts only if it holds both timezone and hourly. Anything else,
					// including an error object from requestGet, falls through to onError.
					if (tempResponse != null && !tempResponse.isEmpty() && tempResponse.contains("timezone") && tempResponse.contains("hourly")) {
						if (callback != null) {
							callback.onSuccess(weatherType, tempResponse, requestExtra);
						}
						return;
					}
				}
				if (callback != null) {
					callback.onError(weatherType, -101, "");
				}
			}
		});

		// Created on first use, so the timer runs on the looper of the first calling thread.
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(cancelWeatherTask);
		handler.postDelayed(cancelWeatherTask, 10000l);
	}

	public void getHourlyWeatherData(final double lat, final double lng, final long time) {
		if (requestingHourly) {
			if (callback != null) {
				callback.onError(hourlyType, -101, "");
			}
			return;
		}
		requestingHourly = true;

		HttpRequester httpRequester = new HttpRequester();
		httpRequester.requestGet(UrlBuilder.buildHourlyForecastUrl(lat, lng, time), "GET_WEATHER_DATA" + hourlyType.toString(), true, new ResponseListener() {

			public void onResult(boolean isSuccess, Object result) {
				requestingHourly = false;
				if (isSuccess) {
					String tempResponse = String.valueOf(result);
					if (tempResponse != null && !tempResponse.isEmpty() && tempResponse.contains("timezone") && tempResponse.contains("hourly")) {
						if (callback != null) {
							// The requested time goes back as extra, so the receiver can tell
							// which time the data answers.
							callback.onSuccess(hourlyType, tempResponse, String.valueOf(time));
						}
						return;
					}
				}
				if (callback != null) {
					callback.onError(hourlyType, -101, "");
				}
			}
		});

		if (hourlyHandler == null) {
			hourlyHandler = new Handler();
		}
		hourlyHandler.removeCallbacks(cancelHourlyTask);
		hourlyHandler.postDelayed(cancelHourlyTask, 10000l);
	}

	Runnable cancelWeatherTask = new Runnable() {

		public void run() {
			// Acts only while the request is still in flight. After a reply the flag is already
			// false, so the timer does nothing.
			if (requesting) {
				DebugLog.loge("Cancel get weather data");
				requesting = false;
				BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + weatherType.toString());
				if (callback != null) {
					callback.onError(weatherType, -101, "");
				}
			}
		}
	};

	Runnable cancelHourlyTask = new Runnable() {

		public void run() {
			if (requestingHourly) {
				DebugLog.loge("Cancel get weather data hourly");
				requestingHourly = false;
				BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyType.toString());
				if (callback != null) {
					callback.onError(hourlyType, -101, "");
				}
			}
		}
	};

}
