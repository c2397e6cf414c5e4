/*
 * Reports a typed request's outcome: the body and extra, or an error code and message.
 */
package com.sky.forecast.weather.radar.internet;

public interface RequestCallback {
	void onSuccess(RequestType type, String response, String extra);

	void onError(RequestType type, int errorCode, String message);
}
