/*
 * Supplies list rows for a BaseAdapter-backed view, one per Address, each showing its formatted
 * address text. Row taps go to the ForecastItemClickListener with the row position and false.
 * getView reuses recycled rows through a holder kept in the view tag, so findViewById runs only
 * when a row is first inflated.
 */
package com.sky.forecast.weather.radar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;

public class AddressListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Address> addresses;
    private ForecastItemClickListener itemClickListener;

	/**
	 * Caches the two child views of one row so that a recycled row needs no fresh lookups.
	 */
	public class AddressViewHolder{
		TextView tvAddress;
        LinearLayout llItem;
	}
	
	public AddressListAdapter(Context context, ArrayList<Address> addresses, ForecastItemClickListener listener){
		this.context=context;
		this.addresses=addresses;
        this.itemClickListener=listener;
	}
	
	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AddressViewHolder holder;
		if (convertView==null){
			holder=new AddressViewHolder();
			LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the root layout params from the XML are not
			// applied.
			convertView=inflater.inflate(R.layout.locate_search_element, null);
			holder.tvAddress=(TextView)convertView.findViewById(R.id.tv_info_location_search);
            holder.llItem=(LinearLayout)convertView.findViewById(R.id.ll_item_search);
			convertView.setTag(holder);
		}else{
			holder=(AddressViewHolder)convertView.getTag();
		}
		Address address=addresses.get(position);
		holder.tvAddress.setText(address.getFormatted_address());

        // A new listener replaces the old one on every call, so a recycled row always reports the
        // position it now shows.
        holder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, position, false);
            }
        });

		return convertView;
	}

}
