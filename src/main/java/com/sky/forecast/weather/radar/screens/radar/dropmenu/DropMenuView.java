/*
 * Builds the radar-type drop-down as a two-column grid and keeps the chosen type in preferences.
 * On construction it inflates the layout, loads the types and the saved choice, falling back to
 * the first type and saving it, then wires the adapter. A selection made while offline only shows
 * a toast. Otherwise it saves the choice, moves the highlight and forwards the choice to the
 * screen.
 */
package com.sky.forecast.weather.radar.screens.radar.dropmenu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.sky.forecast.weather.radar.base.BaseLayout;
import com.sky.forecast.weather.radar.datamodel.radar.RadarType;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.screens.radar.RadarTypeListener;
import com.sky.forecast.weather.radar.screens.radar.adapter.RadarTypeAdapter;
import com.sky.forecast.weather.radar.units.radar.RadarTypeRepository;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle drop down view
 */

public class DropMenuView extends BaseLayout implements DropMenuListener {
    private List<RadarType> radarTypes;
    private RadarTypeListener screen;
    private View contentView;
    private Context context;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    /**
     * Holds "" until loadRadarTypes reads the saved value; the empty string is what marks "nothing
     * saved yet".
     */
    private String selectedType = "";

    public DropMenuView(Context context, RadarTypeListener screen) {
        super(context);
        this.radarTypes = new ArrayList();
        this.screen = screen;
        this.context = context;
        this.init();
    }

    /**
     * The order matters: loadRadarTypes must run before onBaseActivityReady, because the adapter
     * is built with the selectedType that loadRadarTypes sets.
     */
    public void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.drop_menu_sublayout, null);
        addView(contentView);
        loadRadarTypes();
        onBaseActivityReady();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // With nothing saved, the first repository entry becomes the default and is saved right
        // away, so later reads find it. This needs the repository to return at least one type,
        // because get(0) is read.
        if (selectedType.isEmpty()) {
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void onBaseActivityReady() {
        // The adapter gets the same radarTypes list instance that loadRadarTypes filled, and this
        // view acts as its click listener.
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager grid = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(grid);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // The network check comes before any state change, so an offline tap keeps the old
        // highlight and the saved type.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        // The saved preference, the adapter highlight and the screen callback are all updated from
        // the same value, in that order.
        selectedType = radarType.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        screen.onRadarTypeSelected(radarType);
    }
}
