/*
 * Shows radar types as drop-menu cells and highlights the one whose type matches selectedType,
 * ignoring case, with the active icon, active background and black text, while every other cell
 * gets the plain icon, background and white text. A tap hands the tapped item to the
 * DropMenuListener. The listener decides whether the selection changes and then calls
 * setSelectedType, which rebinds every row so the highlight moves.
 */
package com.sky.forecast.weather.radar.screens.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sky.forecast.weather.radar.datamodel.radar.RadarType;
import com.sky.forecast.weather.radar.screens.radar.dropmenu.DropMenuListener;
import com.urapps.weather.forecast.apps.free.R;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    private Context context;
    private List<RadarType> radarTypes;
    private DropMenuListener listener;
    /**
     * Compared with equalsIgnoreCase, so "Rain" and "rain" match; a null value matches no row, and
     * then nothing is highlighted.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, DropMenuListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // A full rebind is needed because two rows change at once: the one that loses the
        // highlight and the one that gains it.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drop_menu_element, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);
        // Both branches set the icon, the background and the text colour because holders are
        // recycled; a property set in only one branch would carry over from the row the holder
        // showed before.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // A new listener is attached on every bind and captures that bind's radarType, so a
        // recycled holder reports its current item and not an earlier one.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single layout, so every position uses view type 0.
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            container = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
