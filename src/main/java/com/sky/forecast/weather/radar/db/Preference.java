package com.sky.forecast.weather.radar.db;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.sky.forecast.weather.radar.datamodel.location.Address;

import java.util.ArrayList;

/**
 * The list of addresses the user saved, kept in order as JSON under one preference key. The
 * current-location address is not part of it (see ApplicationModules.getAddressList).
 */
public class Preference {
    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * Returns null while no list has ever been saved.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    private static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }

    /**
     * Appends the address at the end of the list.
     */
    public static synchronized void addDataBase(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        addresses.add(address);
        saveAddressList(context, addresses);
    }

    /**
     * Removes the address at this index of the list.
     */
    public static synchronized void removeDataBase(Context context, int position) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses != null && position >= 0 && position < addresses.size()) {
            addresses.remove(position);
            saveAddressList(context, addresses);
        }
    }

    /**
     * Removes every address whose formatted address equals the given text.
     */
    public static synchronized void removeAddressInDB(Context context, String formattedAddress) {
        ArrayList<Address> addresses = getAddressList(context);
        if (addresses == null) {
            return;
        }
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (formattedAddress != null && formattedAddress.equals(addresses.get(i).getFormatted_address())) {
                addresses.remove(i);
            }
        }
        saveAddressList(context, addresses);
    }
}
