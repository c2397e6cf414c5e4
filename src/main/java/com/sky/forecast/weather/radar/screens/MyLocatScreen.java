/*
 * Lists the saved addresses read from Preference in a RecyclerView through LocationAdapter, with a
 * toggle that stores whether the current location is auto-detected and a link that opens
 * SearchScreen to add an address. Every change to the list or the toggle sets listChanged,
 * refreshes widgets through WeatherUtils and starts NotiSer when the ongoing-notification
 * preference is on. Back, the toolbar arrow and finishOnce all go through exitWithResult, which
 * returns RESULT_OK with KEY_ADDRESS_LIST_BE_CHANGED when listChanged is set. It refuses with a
 * toast while no address is stored and auto-detection is off. Tapping a row instead returns that
 * row's formatted address.
 */
package com.sky.forecast.weather.radar.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.statusbar.util.StatusBarHelper;
import com.sky.forecast.weather.radar.RadarFeatureFlags;
import com.sky.forecast.weather.radar.adapters.LocationAdapter;
import com.sky.forecast.weather.radar.datamodel.location.Address;
import com.sky.forecast.weather.radar.db.Preference;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.forecast.AdHolder;
import com.sky.forecast.weather.radar.forecast.ForecastItemClickListener;
import com.sky.forecast.weather.radar.services.NotiSer;
import com.sky.forecast.weather.radar.units.AdsHelper;
import com.sky.forecast.weather.radar.units.DisplayUtils;
import com.sky.forecast.weather.radar.units.WeatherUtils;
import com.urapps.weather.forecast.apps.free.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Passed as both listener arguments of every LocationAdapter it builds; onItemClick and
 * onDataChanged are the callbacks it implements.
 */
public class MyLocatScreen extends BaseScreen implements LocationAdapter.LocationChangeListener, ForecastItemClickListener {
  private Context context;
  Toolbar toolbar;
  private ToggleButton currentLocationToggle;
  private TextView addLocationText;
  private ImageView editIcon;
  private ImageView deleteIcon;
  private RecyclerView locationList;
  /**
   * Shared with the current adapter by reference; when the field is reassigned to a freshly loaded
   * list, the old adapter still holds the old list, which is why the reload paths build a new
   * adapter.
   */
  private ArrayList<Address> addresses = new ArrayList<>();
  private LocationAdapter adapter;
  private boolean editMode = false;
  private boolean currentLocationEnabled = false;
  /**
   * Set by any toggle change, successful search result or adapter data change and never cleared,
   * so one change anywhere during the visit is reported to the caller.
   */
  private boolean listChanged = false;
  
  private Address currentAddress;
  private PreferenceHelper prefs = new PreferenceHelper();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarHelper.setup(this, 0);
    context = this;
    setContentView(R.layout.my_locations_screen);
    LinearLayout statusBarOverlay = (LinearLayout) findViewById(R.id.status_bar_overlay);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
    // Sizes the overlay to the status bar height so the layout reserves exactly that space at the
    // top.
    params.height = DisplayUtils.getStatusBarHeight(this);
    statusBarOverlay.setLayoutParams(params);
    
    // initViews must run before showBanner, because it is what assigns bannerLayout.
    initViews();
    // The banner is only requested when the feature flag allows ads and a network connection
    // exists at creation; nothing here retries it later.
    if (RadarFeatureFlags.LOAD_ADS && UtilsLib.isNetworkConnect(getContext())) {
      showBanner();
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  private void showBanner() {
    AdsHelper.createExitBanner(bannerLayout, AdHolder.EXIT_BANNER);
  }
  
  private LinearLayout bannerLayout;
  private void initViews() {
    // A null or empty stored list becomes a new empty list, so the adapter and later size checks
    // never see null.
    addresses = Preference.getAddressList(this);
    if (addresses == null || addresses.size() == 0) {
      addresses = new ArrayList<>();
    }
    if (addresses.size() > 0) {
      currentAddress = addresses.get(0);
    }
    toolbar = (Toolbar) findViewById(R.id.toolbar_edit);
    bannerLayout = (LinearLayout) findViewById(R.id.ll_banner_edit);
    addLocationText = (TextView) findViewById(R.id.ll_add_location);
    currentLocationToggle = (ToggleButton) findViewById(R.id.tg_current_location);
    editIcon = (ImageView) findViewById(R.id.iv_edit_location);
    deleteIcon = (ImageView) findViewById(R.id.iv_delete_location);
    locationList = (RecyclerView) findViewById(R.id.rv_my_location);

    adapter = new LocationAdapter(this, addresses, editMode, this, this);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    locationList.setLayoutManager(linearLayoutManager);
    locationList.setItemAnimator(new DefaultItemAnimator());
    locationList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    
    deleteIcon.setVisibility(View.GONE);
    toolbar.setNavigationIcon(R.drawable.ic_back);

    // The stored KEY_CURRENT_LOCATION flag drives both the toggle and the label colour: white when
    // on, black when off.
    currentLocationEnabled = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
    currentLocationToggle.setChecked(currentLocationEnabled);
    final TextView autoDetectionText = (TextView) findViewById(R.id.auto_detection_text);
    if (currentLocationEnabled) {
      autoDetectionText.setTextColor(Color.WHITE);
    } else {
      autoDetectionText.setTextColor(Color.BLACK);
    }
    // The listener is attached after setChecked above, so restoring the saved state does not count
    // as a change or trigger the refresh below.
    currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        listChanged = true;
        if (isChecked) {
          prefs.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
          currentLocationEnabled = true;
          autoDetectionText.setTextColor(Color.WHITE);
        } else {
          prefs.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
          currentLocationEnabled = false;
          autoDetectionText.setTextColor(Color.BLACK);
        }

        // Runs on every flip in either direction, after the flag is saved, so the widget refresh
        // and notification service see the new value.
        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
        WeatherUtils.updateWidgets(getContext());
        startNotificationService();
      }
    });

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        exitWithResult();
      }
    });

    editIcon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        enterEditMode();
      }
    });

    // With nothing selected, a tap just leaves selection mode and hides this icon; otherwise the
    // adapter's delete dialog handles removal.
    deleteIcon.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if(adapter != null){
          if(adapter.isSelectionEmpty()){
            editMode = false;
            deleteIcon.setVisibility(View.GONE);
            adapter.setSelectionMode(false);
          }else{
            adapter.showDeleteDialog(0);
          }
        }
      }
    });

    addLocationText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(MyLocatScreen.this, SearchScreen.class);
        // Request code 115 is the one onActivityResult checks before reloading the list.
        startActivityForResult(intent, 115);
      }
    });

    editIcon.setVisibility(View.GONE);
  }

  /**
   * Routes through exitWithResult so this path gets the same empty-list check and result extras as
   * back and the toolbar arrow.
   */
  @Override public synchronized void finishOnce() {
    exitWithResult();
  }

  /**
   * Blocks leaving only when auto-detection is off and either nothing is stored or the in-memory
   * list is empty; e.g. after deleting the last address with the toggle off, back shows
   * txt_detele_back and the screen stays. With the toggle on, an empty list still exits with
   * RESULT_OK.
   */
  private void exitWithResult() {
    boolean isAutoDetection = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
    if (Preference.getAddressList(getContext()) == null || (addresses != null && addresses.size() == 0)) {
      if (!isAutoDetection) {
        Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        return;
      }
    }
    final Intent data = new Intent();
    setResult(RESULT_OK, data);
    if (listChanged) {
      data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
    }
    finish();
    // Plays the slide-back animation; onItemClick finishes without it.
    overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // Only a successful return from SearchScreen (request 115) reloads; a cancelled search
      // leaves the list untouched.
      if (requestCode == 115) {
        listChanged = true;
        addresses = Preference.getAddressList(this);
        if (addresses == null || addresses.size() == 0) {
          addresses = new ArrayList<>();
        }
        // Selections are read from the old adapter before it is replaced and reapplied to the new
        // one, so items picked in edit mode survive the reload.
        List<String> selectedAddress = new ArrayList<>();
        if (adapter != null) {
          selectedAddress = adapter.getSelectedAddresses();
        }
        adapter = new LocationAdapter(MyLocatScreen.this, addresses, editMode, MyLocatScreen.this, MyLocatScreen.this);
        adapter.setSelectedAddresses(selectedAddress);
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // addresses cannot be null here after the normalisation above; an empty list hides both
        // icons since there is nothing to edit.
        if (addresses == null || addresses.size() == 0) {
          editIcon.setVisibility(View.GONE);
          deleteIcon.setVisibility(View.GONE);
        }

        WeatherUtils.updateWidgets(getContext());
        startNotificationService();
      }
    }
  }

  /**
   * Starts NotiSer only when KEY_NOTIFICATION_ONGOING is true and does nothing otherwise, so
   * callers can invoke it after every change.
   */
  private void startNotificationService() {
    if (prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
      Intent service = new Intent(this, NotiSer.class);
      startService(service);
    }
  }

  /**
   * Does nothing when already in edit mode; otherwise switches the existing adapter into selection
   * mode, or builds one in that mode if none exists, and redraws the list.
   */
  private void enterEditMode() {
    if (!editMode) {
      editMode = true;
      editIcon.setVisibility(View.GONE);
      UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
      if (adapter == null) {
        adapter = new LocationAdapter(MyLocatScreen.this, addresses, editMode, MyLocatScreen.this, MyLocatScreen.this);
        locationList.setAdapter(adapter);
      } else {
        adapter.setSelectionMode(editMode);
      }

      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Only taps on the row view answer; the result carries the tapped address's formatted address
   * plus the change flag and finishes without the empty-list check of exitWithResult. position
   * must be a valid index into addresses.
   */
  @Override public void onItemClick(View v, int position, boolean longClick) {
    if (v.getId() == R.id.ll_my_location) {
      Intent data = new Intent();
      if (listChanged) {
        data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
      }
      data.putExtra("KEY_FORMATTED_ADDRESS", addresses.get(position).getFormatted_address());
      setResult(RESULT_OK, data);
      finish();
    }
  }

  @Override public void onBackPressed() {
    // exitWithResult sets the result and finishes, or refuses with a toast and keeps the screen.
    exitWithResult();
  }

  /**
   * In edit mode the adapter is rebuilt; if storage now holds no addresses, the in-memory list is
   * first replaced with an empty one, otherwise the current addresses list is kept.
   */
  @Override public void onDataChanged() {
    if (editMode) {
      List<Address> storedAddresses = Preference.getAddressList(getContext());
      if (storedAddresses == null || storedAddresses.size() == 0) {
        addresses = new ArrayList<>();
      }
      adapter = new LocationAdapter(MyLocatScreen.this, addresses, editMode, MyLocatScreen.this, MyLocatScreen.this);
      locationList.setAdapter(adapter);
    }
    listChanged = true;

    // Hides both icons once no address remains, since there is nothing left to edit or delete.
    if (addresses.size() == 0) {
      editIcon.setVisibility(View.GONE);
      deleteIcon.setVisibility(View.GONE);
    }
    WeatherUtils.updateWidgets(getContext());
    startNotificationService();
  }
}
