/*
 * An activity that loads one slot's stored hour and the shared minutes into a TimePicker, and
 * writes them back only when done is tapped.
 */
package com.sky.forecast.weather.radar.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TimePicker;

import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.urapps.weather.forecast.apps.free.R;

/**
 * Picks the time of one daily-notification slot. The extra key_time_type_notify names the slot
 * (0 morning, 1 afternoon, 2 night); its hour is stored under that slot's key and the minutes
 * under key_notiff_minutes, which the three slots share. Done answers RESULT_OK, cancel
 * RESULT_CANCELED with nothing stored.
 */
public class TimePickScreen extends AppCompatActivity {
    private static final String[] HOUR_KEYS = {"key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    /**
     * Hours used when a slot has never been saved, indexed the same way as HOUR_KEYS.
     */
    private static final int[] DEFAULT_HOURS = {6, 12, 18};

    private TimePicker timePicker;
    private int slot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_pick_screen);
        slot = getIntent().getIntExtra("key_time_type_notify", 0);
        // An unknown slot falls back to the morning one.
        if (slot < 0 || slot >= HOUR_KEYS.length) slot = 0;
        timePicker = (TimePicker) findViewById(R.id.time_pick_picker);
        // getCurrentHour and setCurrentHour always use 0 to 23, whatever mode the picker shows, so
        // the stored hours are 24-hour values.
        timePicker.setCurrentHour(PreferenceHelper.getIntSPR(HOUR_KEYS[slot], this, DEFAULT_HOURS[slot]));
        timePicker.setCurrentMinute(PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));

        findViewById(R.id.time_pick_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceHelper.saveIntSPR(HOUR_KEYS[slot], timePicker.getCurrentHour(), TimePickScreen.this);
                // Because the key is shared, choosing 7:30 for the morning slot also moves the
                // afternoon and night slots to half past.
                PreferenceHelper.saveIntSPR("key_notiff_minutes", timePicker.getCurrentMinute(), TimePickScreen.this);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.time_pick_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
