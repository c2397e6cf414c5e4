package com.sky.forecast.weather.radar.forecast.customview;

import android.support.v4.view.ViewPager;

import com.sky.forecast.weather.radar.adapters.AddressPagerAdapter;
import com.sky.forecast.weather.radar.datamodel.location.Address;

import java.util.ArrayList;

/**
 * Makes the address pager wrap around and refreshes the page that comes into view. With n > 1
 * addresses, page 0 repeats the last address and page n + 1 the first; once a swipe settles on
 * one of them, the pager jumps without animation to the real page of that address.
 */
public class AddressPageChangeListener implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    private AddressPagerAdapter adapter;
    private ArrayList<Address> addresses;

    public AddressPageChangeListener(ViewPager pager, AddressPagerAdapter adapter, ArrayList<Address> addresses) {
        this.pager = pager;
        this.adapter = adapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Shows the page's address in the toolbar and loads its weather.
        adapter.refreshPageData(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE) return;
        int count = addresses.size();
        // Without the two extra pages there is nothing to wrap.
        if (count < 2) return;
        int current = pager.getCurrentItem();
        if (current == 0) {
            pager.setCurrentItem(count, false);
        } else if (current == count + 1) {
            pager.setCurrentItem(1, false);
        }
    }
}
