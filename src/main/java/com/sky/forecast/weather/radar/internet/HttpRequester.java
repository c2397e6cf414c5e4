/*
 * Wraps Volley GET requests for the package. Each method builds a StringRequest, reads the body as
 * a UTF-8 string, routes the result to a listener or callback, and puts the request on the shared
 * BaseApplication queue under a tag. With cancelExisting set, any queued or running request with
 * the same tag is cancelled first, so only the newest one reports. The methods differ in whether
 * the body is decoded and how failure is reported: as a plain flag and object, or as a numeric
 * code.
 */
package com.sky.forecast.weather.radar.internet;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class HttpRequester {

	/**
	 * Decodes the body with WeatherUtils.decodeResponse and reports it with true; a null decoded
	 * body becomes an empty string. The error path also reports true and passes the VolleyError
	 * itself, so callers tell failure apart by what the result contains.
	 */
	public void requestGet(String url, final String tag, boolean cancelExisting, final ResponseListener listener) {
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			public void onResponse(String response) {
				deliver(response);
			}

			public void deliver(String response) {
				response = WeatherUtils.decodeResponse(response);
				DebugLog.logd("response: "+response);
				if(listener != null){
					listener.onResult(true, response==null?"":response);
				}
			}
		}
		, new Response.ErrorListener(){

			public void onErrorResponse(VolleyError error) {
				DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
				if(listener != null){
					listener.onResult(true, error);
				}
			}
		})
		{

			// Reads the body as UTF-8 whatever charset the headers name, and keeps the cache
			// headers that Volley parsed.
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
				}catch(Exception e) {
					return null;
				}
			}

		};
		
		// Sets a 5000 ms timeout with no retries and no backoff multiplier, so there is one
		// attempt only. Caching is off, so every call goes to the network.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
		stringRequest.setShouldCache(false);
		// An exception while queueing is swallowed, and then neither listener path runs, so no
		// result is reported at all.
		try {
			if(cancelExisting)BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
		} catch (Exception e) {
		}
		DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
	}
	
	/**
	 * Reports the decoded body through callback.onSuccess with an empty extra, and failures
	 * through onError with a code chosen by the VolleyError subclass.
	 */
	public void requestGetWithErrors(String url, final String tag, boolean cancelExisting, final RequestCallback callback, final RequestType type) {
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			public void onResponse(String response) {
				deliver(response);
			}

			public void deliver(String response) {
				response = WeatherUtils.decodeResponse(response);
				DebugLog.logd("response: "+response);
				if(callback != null){
					callback.onSuccess(type, response, "");
				}
			}

		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				Log.e("VolleyError", error.toString());
				if(callback != null){
					// Order matters: in Volley, NoConnectionError is a subclass of NetworkError,
					// so it must be tested first to get 201 rather than 102. An error of none of
					// these classes reaches no callback.
					if (error instanceof TimeoutError) {
						callback.onError(type, 408, "Network Error");
		            }else if (error instanceof NoConnectionError) {
		            	callback.onError(type, 201, "Network Error");
		            }else if (error instanceof AuthFailureError) {
		            	callback.onError(type, 401, "Network Error");
		            }else if (error instanceof ServerError) {
		            	callback.onError(type, 100, "Network Error");
		            }else if (error instanceof NetworkError) {
		            	callback.onError(type, 102, "Network Error");
		            }else if (error instanceof ParseError) {
		            	callback.onError(type, 103, "Network Error");
		            }
				}
				
			}
		})
		{

			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
				}catch(Exception e) {
					return null;
				}
			}

		};
		
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
		stringRequest.setShouldCache(false);
		try {
			if(cancelExisting)BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Works like requestGetWithErrors, except that the caller's extra string is passed unchanged
	 * to onSuccess, so the receiver can match a response to what it asked for.
	 */
	public void requestGetWithExtra(String url, final String tag, boolean cancelExisting, 
			final RequestCallback callback, final RequestType type, final String extra) {
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			public void onResponse(String response) {
				deliver(response);
			}

			public void deliver(String response) {
				DebugLog.logd("response: "+WeatherUtils.decodeResponse(response));
				if(callback != null){
					callback.onSuccess(type, WeatherUtils.decodeResponse(response), extra);
				}
			}

		}, new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				Log.e("VolleyError", error.toString());
				DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);

				if(callback != null){
					if (error instanceof TimeoutError) {
						callback.onError(type, 408, "Network Error");
						
		            }else if (error instanceof NoConnectionError) {
		            	callback.onError(type, 201, "Network Error");
		            }else if (error instanceof AuthFailureError) {
		            	callback.onError(type, 401, "Network Error");
		            }else if (error instanceof ServerError) {
		            	callback.onError(type, 100, "Network Error");
		            }else if (error instanceof NetworkError) {
		            	callback.onError(type, 102, "Network Error");
		            }else if (error instanceof ParseError) {
		            	callback.onError(type, 103, "Network Error");
		            }
				}
			}
		})
		{

			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
				}catch(Exception e) {
					return null;
				}
			}

		};
		
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
		stringRequest.setShouldCache(false);
		try {
			if(cancelExisting)BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
			DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Unlike the other methods, it hands over the raw body without decoding and reports failure
	 * with false and the error's string form. It sets no retry policy, so the queue's default
	 * timeout and retries apply.
	 */
	public void requestGetWithContext(Context context, String url, final String tag, boolean cancelExisting, final ResponseListener listener) {
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

			public void onResponse(String response) {
				deliver(response);
			}

			public void deliver(String response) {
				if(listener != null){
					listener.onResult(true, response);
				}
			}
		}
		, new Response.ErrorListener(){

			public void onErrorResponse(VolleyError error) {
				if(listener != null){
					listener.onResult(false, String.valueOf(error));
				}
			}
		})
		{

			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
				}catch(Exception e) {
					return null;
				}
			}

		};
		
		stringRequest.setShouldCache(false);
		try {
			if(cancelExisting)BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
		} catch (Exception e) {
		}
	}
}
