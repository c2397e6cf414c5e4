/*
 * Turns a Location passed in the intent into an address string and sends it to a ResultReceiver:
 * code 0 with the text, or code 1 with "No address found". It uses the Geocoder's first result and
 * saves it as a GeoPlace whose coordinates are rounded to four decimals. When the Geocoder gives
 * nothing or fails, the place is looked up in that cache by the same rounded coordinates. A
 * setting chooses between the full address and the short one.
 */
package com.sky.forecast.weather.radar.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.sky.forecast.weather.radar.datamodel.GeoPlace;
import com.sky.forecast.weather.radar.units.FamousCitiesStore;
import com.sky.forecast.weather.radar.units.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GetDressIntentSer extends IntentService {

    /**
     * Read from the intent before any result is sent; sendResult depends on it being set.
     */
    protected ResultReceiver resultReceiver;

    public GetDressIntentSer() {
        super("GetDressIntentSer");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            // The outer catch swallows every failure here; if location is null, the fallback
            // lookup also fails and no result is sent.
            Location location = intent.getParcelableExtra("com.urapps.weather.forecast.apps.free.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.urapps.weather.forecast.apps.free.RECEIVER");

                List<Address> addresses = null;
                try {
                    // Asks for at most one result; an I/O or argument error leaves addresses null,
                    // which leads to the cache lookup.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException ioException) {
                    // Catch network or other I/O problems.
                }
                // Keeps at most four decimals and drops trailing zeros: 21.028511 becomes
                // "21.0285" and 105.8 stays "105.8".
                DecimalFormat df = new DecimalFormat("#.####");
                if (addresses == null || addresses.size() == 0) {
                    resolvePlaceFromCache(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortAddressFragments = new ArrayList();
                    // Fetch the address lines using getAddressLine, join them, and send them to
                    // the receiver. The address string is shown to the user for information.
                    try {
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ex) {
                    }
                    // The short form is the last two lines, and only when there are more than two:
                    // [street, city, country] gives "city, country", while one or two lines give
                    // an empty short address.
                    if (addressFragments.size() > 2) {
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }

                    String shortAddress = TextUtils.join(", ", shortAddressFragments);
                    String fullAddress = TextUtils.join(", ", addressFragments);

                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, shortAddress);
                    } else {
                        sendResult(0, fullAddress);
                    }
                    GeoPlace place = new GeoPlace();
                    // Uses the same rounding as resolvePlaceFromCache, so a later offline lookup
                    // finds this entry.
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = fullAddress;
                    place.short_address_name = shortAddress;
                    FamousCitiesStore.savePlace(this, place);
                }
            } catch (Exception ex) {
                // Any other failure after the location is read also falls back to the cache.
                resolvePlaceFromCache(location);
            }
        } catch (Exception ex) {
        }
    }

    private void resolvePlaceFromCache(Location location) {
        DecimalFormat df = new DecimalFormat("#.####");
        // Matches on the formatted strings, so coordinates that round to the same four decimals
        // resolve to the same place.
        GeoPlace place = FamousCitiesStore.findPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (place != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, place.short_address_name);
            } else {
                sendResult(0, place.full_address_name);
            }

        } else {
            // Code 1 tells the receiver that no address was found either live or in the cache.
            sendResult(1, "No address found");
        }
    }

    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        // The message always goes under this single key, whether the result code is 0 or 1.
        bundle.putString("com.urapps.weather.forecast.apps.free.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
