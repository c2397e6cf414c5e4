/*
 * Builds request URLs. Except for the direct lookup URL, each method writes an inner query of
 * version, type, app_id and the target request URL. It passes that query through
 * WeatherUtils.encodeParams and appends the result as param to the api.php endpoint of a relay
 * server. The server base comes from the weather.server system property when set, otherwise from a
 * built-in default, and every method reads the same property.
 */
package com.sky.forecast.weather.radar.internet;

import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {

	public static String buildIpFindUrl(String apiKeyFindLocation) {
		// Calls the lookup service directly with the key as auth. Setting weather.server redirects
		// this URL too, since the same property is read.
		return System.getProperty("weather.server", "https://ipfind.co") + "/me?auth=" + apiKeyFindLocation;
	}

	public static String buildApiKeyUrl() {
		String urlApiFindLocation = "https://ipfind.co/me?auth=APP_KEY";
		StringBuilder urlBuilder = new StringBuilder();
		// Only type and the request tail differ among the builders: type is 1 here, 4 for both
		// geocode builders, 2 for the forecast and 5 for the hourly forecast.
		urlBuilder.append("version=1&");
		urlBuilder.append("type=1");
		urlBuilder.append("&app_id=");
		urlBuilder.append("YOUR_APP_ID");
		urlBuilder.append("&request=");
		urlBuilder.append(urlApiFindLocation);
		String url = WeatherUtils.encodeParams(urlBuilder.toString());
		DebugLog.loge("URL: " + urlBuilder.toString());
		// trim removes any surrounding whitespace, for example from the property value or from the
		// encoded string.
		return (System.getProperty("weather.server", "http://api.weather-service.example") + "/api.php?param=" + url).trim();
	}

	public static String buildLatLngGeocodeUrl(double lat, double lng) {
		String urlLatLngGeocode = "https://maps.googleapis.com/maps/api/geocode/json?";

		DecimalFormat df = new DecimalFormat("#.####");
		df.format(lat).replaceAll("\\,", ".");
		df.format(lng).replaceAll("\\,", ".");
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("version=1&");
		urlBuilder.append("type=4");
		urlBuilder.append("&app_id=");
		urlBuilder.append("YOUR_APP_ID");
		urlBuilder.append("&request=");
		urlBuilder.append(urlLatLngGeocode);
		urlBuilder.append("latlng=");
		// Coordinates are appended the way Java prints doubles, so the decimal point never depends
		// on locale. For example, lat 10.5 and lng 20.25 give latlng=10.5,20.25.
		urlBuilder.append(lat);
		urlBuilder.append(",");
		urlBuilder.append(lng);
		urlBuilder.append("&key=");
		urlBuilder.append("APP_KEY");
		String url = WeatherUtils.encodeParams(urlBuilder.toString());
		DebugLog.loge("URL: " + urlBuilder.toString());
		return (System.getProperty("weather.server", "http://api.weather-service.example") + "/api.php?param=" + url).trim();
	}

	public static String buildAddressGeocodeUrl(String query) {
		String urlAddressGeocode = "https://maps.googleapis.com/maps/api/geocode/json?";
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("version=1&");
		urlBuilder.append("type=4");
		urlBuilder.append("&app_id=");
		urlBuilder.append("YOUR_APP_ID");
		urlBuilder.append("&request=");
		urlBuilder.append(urlAddressGeocode);
		urlBuilder.append("address=");
		// The free-text address is encoded with WeatherUtils.encodeQuery before the whole inner
		// query is encoded again.
		urlBuilder.append(WeatherUtils.encodeQuery(query));
		urlBuilder.append("&key=");
		urlBuilder.append("APP_KEY");
		String url = WeatherUtils.encodeParams(urlBuilder.toString());
		DebugLog.loge("URL: " + urlBuilder.toString());
		return (System.getProperty("weather.server", "http://api.weather-service.example") + "/api.php?param=" + url).trim();
	}

	public static String buildForecastUrl(double lat, double lng) {
		String urlForecast = "https://api.forecast.io/forecast/APP_KEY/";
		DecimalFormat df = new DecimalFormat("#.00");
		df.format(lat).replaceAll("\\,", ".");
		df.format(lng).replaceAll("\\,", ".");
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("version=1&");
		urlBuilder.append("type=2");
		urlBuilder.append("&app_id=");
		urlBuilder.append("YOUR_APP_ID");
		urlBuilder.append("&request=");
		urlBuilder.append(urlForecast);
		urlBuilder.append(lat);
		urlBuilder.append(",");
		urlBuilder.append(lng);
		String url = WeatherUtils.encodeParams(urlBuilder.toString());
		DebugLog.loge("URL: " + urlBuilder.toString());
		return (System.getProperty("weather.server", "http://api.weather-service.example") + "/api.php?param=" + url).trim();
	}

	public static String buildHourlyForecastUrl(double lat, double lng, long time) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("version=1&");
		urlBuilder.append("type=5");
		urlBuilder.append("&app_id=");
		urlBuilder.append("YOUR_APP_ID");
		// Adds time as a third value after the coordinates. For example, lat 10.5, lng 20.25 and
		// time 1234 give .../10.5,20.25,1234.
		urlBuilder.append("&request=https://api.forecast.io/forecast/APP_KEY/");
		urlBuilder.append(lat);
		urlBuilder.append(",");
		urlBuilder.append(lng);
		urlBuilder.append(",");
		urlBuilder.append(time);
		String url = WeatherUtils.encodeParams(urlBuilder.toString());
		DebugLog.loge("URL: " + urlBuilder.toString());
		return (System.getProperty("weather.server", "http://api.weather-service.example") + "/api.php?param=" + url).trim();
	}

}
