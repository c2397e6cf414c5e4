/*
 * Backs a ViewPager with one WeatherHomeFragment per Address, creating each one lazily in getItem
 * and caching it in a SparseArray keyed by pager position. With two or more addresses there is an
 * extra page at each end that shows the opposite end of the list. getRealPosition,
 * refreshNeighbour and refreshPageData each repeat the same position-to-index mapping.
 */
package com.sky.forecast.weather.radar.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.pieces.WeatherHomeFragment;

import java.util.ArrayList;

public class AddressPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses=new ArrayList<Address>();
    /**
     * Slots start as null and are filled by getItem; while a slot is still null, the refresh
     * methods do nothing for that page.
     */
    SparseArray<Fragment> fragments= new SparseArray<Fragment>();
    private boolean circularEnabled=true;

    public AddressPagerAdapter(FragmentManager fm, ArrayList<Address> addresses){
        super(fm);
        this.addresses=addresses;
        if (this.addresses==null) this.addresses=new ArrayList<Address>();
        resetPages();
    }

    private void resetPages(){
        fragments.clear();
        int pageCount=addresses.size();
        if(pageCount>1) pageCount+=2;
        for ( int i=0; i<pageCount; i++){
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        int real=getRealPosition(position);
        if (fragments.get(position) == null) {
            boolean show = true;
            // With several addresses, pager position 1 holds the first real address, and only that
            // page is created with show set to false.
            if (position == 1)
                show = false;
            fragments.put(position, WeatherHomeFragment.create(addresses.get(real), show, real));
        }
        return fragments.get(position);
    }

    // With more than one address, one extra page is added at each end so the pager can wrap around
    @Override
    public int getCount() {
        int size=addresses.size();
        if (size>1) size+=2;
        return size;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    // Maps a pager position to an address index; the end pages show the opposite end of the list
    public int getRealPosition(int position){
        // Example with three addresses: pager positions 0 to 4 map to address indices 2, 0, 1, 2,
        // 0.
        int real;
        int count=addresses.size();
        if(position==0)
            real = count-1;
        else if (position == count+1)
            real=0;
        else
            real=position-1;
        return real;
    }

    public int getRealCount(){
        if(addresses==null) return 0;
        return addresses.size();
    }

    /**
     * Only pages between the two extra end pages are refreshed; for positions 0 and count+1,
     * refresh stays false and nothing happens. The second updateAddress argument is true only for
     * the first address.
     */
    public void refreshNeighbour(int position){
        int real=0;
        int count=addresses.size();
        boolean refresh=false;
        if(position==0)
            real = count-1;
        else if (position==count+1)
            real=0;
        else{
            refresh=true;
            real=position-1;
        }
        if (fragments.get(position)!=null && refresh){
            ((WeatherHomeFragment)fragments.get(position)).updateAddress(addresses.get(real), real==0);
            ((WeatherHomeFragment)fragments.get(position)).refreshAds();
        }
    }

    public void refreshPageData(int position){
        int real=0;
        int count=addresses.size();
        if(position==0)
            real = count-1;
        else if (position==count+1)
            real=0;
        else
            real=position-1;
        if (fragments.get(position)!=null)
            ((WeatherHomeFragment)fragments.get(position)).updateAddress(addresses.get(real),real==0);
    }
}
