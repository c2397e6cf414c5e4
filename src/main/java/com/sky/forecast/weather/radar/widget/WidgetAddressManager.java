/*
 * Chooses which saved address a widget shows and remembers that choice per widget in WidgetCache
 * as a location key and a list position. loadAddress picks an address by position and clamps the
 * position into the list. showNextAddress and showPreviousAddress read the stored position, step
 * it with wraparound, save the new pair, then redraw every widget through
 * WeatherUtils.updateWidgets. The stored position is the only state carried between calls, and
 * fetchWeather reads cached weather by the same coordinate key.
 */
package com.sky.forecast.weather.radar.widget;

import android.content.Context;

import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.datamodel.weather.WeatherEntity;
import com.sky.forecast.weather.radar.db.ApplicationModules;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressManager {


    /**
     * Looks weather up by the key that WeatherUtils.buildLocationKey makes from latitude and
     * longitude, which is the same key the methods below store per widget.
     */
    public WeatherEntity fetchWeather(Context context, String addressId){
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * An out-of-range position is clamped: 5 with three addresses gives 2. An empty list saves ""
     * at position 0 and returns null. The current place without coordinates yet returns null too,
     * and WidgetSer starts its detection.
     */
    public Address loadAddress(Context context, int position, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (!addressList.isEmpty()) {
            if (position < 0) position = 0;
            if (position >= addressList.size()) position = addressList.size() - 1;
            Address address = addressList.get(position);
            // Nothing is saved on this path, so the widget keeps whatever key and position it had
            // before.
            if (address.getGeometry() == null) {
                new WidgetProvider().requestRefresh(context, address, null);
                return null;
            }
            WidgetCache.saveWidgetAddress(context, appWidgetId,
                    WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                    position);
            return address;
        } else {
            WidgetCache.saveWidgetAddress(context, appWidgetId, "",0);
            return null;
        }
    }

    public void showNextAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        // Reads -1 when this widget has no entry yet; the steps below treat that as sitting before
        // the first address.
        int position = WidgetCache.getWidgetPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps to the first address from the last one and from any stored position past the
            // end. With three addresses, 1 goes to 2, 2 or 5 goes to 0, and -1 goes to 0 through
            // the else branch.
            if (position >= addressList.size() - 1) {
                Address address = addressList.get(0);
                WidgetCache.saveWidgetAddress(
                        context,
                        appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                position = position + 1;
                Address address = addressList.get(position);
                WidgetCache.saveWidgetAddress(
                        context,
                        appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        position);
            }
        }
        // Runs even when the list is empty, so widgets still redraw although nothing was saved.
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetCache.getWidgetPosition(context, appWidgetId));
    }

    public void showPreviousAddress(Context context, int appWidgetId) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetCache.getWidgetPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Only positions 1 through size-1 step back by one. Position 0, -1 and stale positions
            // past the end all wrap to the last address: with three addresses, 2 gives 1, while 0
            // or 5 gives 2.
            if (position > 0 && position <= addressList.size() - 1) {
                position = position - 1;
                Address address = addressList.get(position);
                WidgetCache.saveWidgetAddress(
                        context,
                        appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        position);
            } else {
                Address address = addressList.get(addressList.size() - 1);
                WidgetCache.saveWidgetAddress(
                        context,
                        appWidgetId,
                        WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()),
                        addressList.size() - 1);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetCache.getWidgetPosition(context, appWidgetId));
    }

}
