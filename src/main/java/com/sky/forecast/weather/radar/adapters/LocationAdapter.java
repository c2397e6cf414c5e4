/*
 * Shows saved Address entries in a RecyclerView in one of two modes. Normal mode passes row taps
 * to the ForecastItemClickListener and shows a delete icon on each row. Selection mode hides the
 * icon, and tapping a row toggles its formatted-address string in a selection list and highlights
 * it. Deletion goes through a confirmation dialog, then updates Preference storage and tells the
 * LocationChangeListener. selectionMode is read at tap time, so rows bound before a mode switch
 * still follow the current mode.
 */
package com.sky.forecast.weather.radar.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.urapps.weather.forecast.apps.free.R;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter {
    private Context context;
    private boolean selectionMode=false;
    private ForecastItemClickListener itemClickListener;
    private LocationChangeListener changeListener;
    private ArrayList<Address> addresses=new ArrayList<Address>();
    /**
     * Selection is kept by formatted address text, so two addresses with the same text are
     * selected and deselected together.
     */
    private List<String> selectedAddresses=new ArrayList<String>();

    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * The given list is used as it is, so setSelectionMode and deletions later clear that same
     * list.
     */
    public void setSelectedAddresses(List<String> addresses) {
        this.selectedAddresses = addresses;
    }

    public void setSelectionMode(boolean mode){
        this.selectionMode=mode;
        // Switching mode in either direction drops any selection and rebinds every row.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionEmpty(){
        return selectedAddresses.isEmpty();
    }

    public LocationAdapter(Context context, ArrayList<Address> addresses,boolean selectionMode, ForecastItemClickListener listener,LocationChangeListener changeListener){
        this.context=context;
        this.addresses=addresses;
        this.selectionMode=selectionMode;
        this.itemClickListener=listener;
        this.changeListener=changeListener;
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder{
        private TextView tvLocation;
        private ImageView ivDelete;
        private LinearLayout llRoot;

        public LocationViewHolder(View v){
            super(v);
            tvLocation=(TextView)v.findViewById(R.id.tvInfoLocation);
            ivDelete=(ImageView)v.findViewById(R.id.ivDelete);
            llRoot=(LinearLayout)v.findViewById(R.id.ll_my_location);
        }
    }

    public LocationViewHolder createLocationViewHolder(ViewGroup parent, int viewType) {
        final View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.locate_element,parent,false);
        return new LocationViewHolder(view);
    }

    public void bindLocationViewHolder(LocationViewHolder holder, final int position) {
        // The background is reset first because rows are recycled; otherwise a highlight from an
        // earlier binding would carry over.
        holder.llRoot.setBackgroundColor(Color.parseColor("#00000000"));
        if(selectionMode){
            holder.ivDelete.setVisibility(View.GONE);
            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())){
                holder.llRoot.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        }else {
            holder.ivDelete.setVisibility(View.VISIBLE);
        }
        holder.tvLocation.setText(addresses.get(position).getFormatted_address());
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(position);
            }
        });
        holder.llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionMode){
                    toggleSelection(addresses.get(position).getFormatted_address());
                }else {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    /**
     * notifyDataSetChanged rebinds all rows so that the highlights match the new selection.
     */
    private void toggleSelection(String item){
        if(selectedAddresses.contains(item))
            selectedAddresses.remove(item);
        else
            selectedAddresses.add(item);
        notifyDataSetChanged();
    }

    public void showDeleteDialog(final int position){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In selection mode the position is ignored, and every selected address is
                // deleted.
                if (selectionMode){
                    deleteSelectedAddresses();
                }else {
                    deleteAddress(position);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Each selected entry is removed from Preference by its text; the adapter's addresses list is
     * left as it is, and only onDataChanged signals the change.
     */
    private void deleteSelectedAddresses(){
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }
        selectedAddresses.clear();
        changeListener.onDataChanged();
    }

    private void deleteAddress(final int position){
        // The list entry and the stored entry are removed by the same index, so both must be in
        // the same order.
        addresses.remove(position);
        Preference.removeDataBase(context, position);//delete in database
        notifyItemRemoved(position);
        // Rows after the removed one are rebound because their click listeners captured the old
        // positions; removing position 1 of four leaves rows 1 and 2 to be rebound with their new
        // indices.
        notifyItemRangeChanged(position, addresses.size());
        changeListener.onDataChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLocationViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLocationViewHolder((LocationViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Called after any deletion, from either mode.
     */
    public interface LocationChangeListener{
        void onDataChanged();
    }

}
