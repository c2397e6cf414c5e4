/*
 * Lets the user set three daily notification times, for morning, afternoon and night, and switch
 * the daily notification on or off. Hours are stored per slot with defaults 6, 12 and 18, while
 * one minute key is shared. updateTimeLabels shows them in 12-hour form and restores the toggle
 * from KEY_DAILY_NOTIFICATION. Each slot opens TimePickScreen, and on return the labels refresh.
 * Turning the toggle on schedules three daily repeating alarms that start AlarmClockSer, and
 * turning it off cancels them; the toggle only reacts when NotificationChecker reports
 * notifications enabled.
 */
package com.sky.forecast.weather.radar.screens;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.statusbar.util.StatusBarHelper;
import com.sky.forecast.weather.radar.db.PreferenceHelper;
import com.sky.forecast.weather.radar.services.AlarmClockSer;
import com.sky.forecast.weather.radar.units.DisplayUtils;
import com.sky.forecast.weather.radar.units.NotificationChecker;
import com.urapps.weather.forecast.apps.free.R;

import java.util.Calendar;
import java.util.Random;

public class NotiSetScreen extends AppCompatActivity {
  private Toolbar toolbar;
  private LinearLayout morningLayout;
  private LinearLayout afternoonLayout;
  private LinearLayout nightLayout;
  private TextView morningTimeText;
  private TextView afternoonTimeText;
  private TextView nightTimeText;
  private ToggleButton notificationToggle;

  /**
   * Built once in onCreate from the application context, before updateTimeLabels, which reads it.
   */
  private NotificationChecker notificationSupport;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarHelper.setup(this, 0);
    setContentView(R.layout.noti_setting_screen);
    LinearLayout statusBarOverlay = (LinearLayout) findViewById(R.id.status_bar_overlay);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
    params.height = DisplayUtils.getStatusBarHeight(this);
    statusBarOverlay.setLayoutParams(params);
    notificationSupport = new NotificationChecker(getApplicationContext());
    morningLayout = (LinearLayout) findViewById(R.id.layout_morning_notify);
    afternoonLayout = (LinearLayout) findViewById(R.id.layout_afternoon_notify);
    nightLayout = (LinearLayout) findViewById(R.id.layout_night_notify);
    morningTimeText = (TextView) findViewById(R.id.tv_morning_time);
    afternoonTimeText = (TextView) findViewById(R.id.tv_afternoon_time);
    nightTimeText = (TextView) findViewById(R.id.tv_night_time);
    notificationToggle = (ToggleButton) findViewById(R.id.toggle_notiff_show);
    // Needs the views found above and notificationSupport, and runs before the toggle listener
    // exists, so restoring the saved checked state schedules nothing.
    updateTimeLabels();
    morningLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent timePickerIntent = new Intent(NotiSetScreen.this, TimePickScreen.class);
        // Slot types are 0 = morning, 1 = afternoon, 2 = night. All slots share request code 1990,
        // and the result refreshes the labels (and the alarms while the toggle is on).
        timePickerIntent.putExtra("key_time_type_notify", 0);
        startActivityForResult(timePickerIntent, 1990);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
      }
    });
    afternoonLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent timePickerIntent = new Intent(NotiSetScreen.this, TimePickScreen.class);
        timePickerIntent.putExtra("key_time_type_notify", 1);
        startActivityForResult(timePickerIntent, 1990);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
      }
    });
    nightLayout.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        Intent timePickerIntent = new Intent(NotiSetScreen.this, TimePickScreen.class);
        timePickerIntent.putExtra("key_time_type_notify", 2);
        startActivityForResult(timePickerIntent, 1990);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
      }
    });

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
    // When notifications are disabled no listener is attached, so flipping the toggle neither
    // saves KEY_DAILY_NOTIFICATION nor touches alarms.
    if (notificationSupport.areNotificationsEnabled()) {
      notificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          // Stored as the string "true" or "false" because updateTimeLabels reads it back with
          // getStringKey and Boolean.parseBoolean.
          PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", isChecked + "", NotiSetScreen.this);
          if (isChecked) {
            cancelAlarms();
            scheduleAllAlarms();
            // notif_time_info is shown only while daily notifications are on.
            findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
          } else {
            cancelAlarms();

            findViewById(R.id.notif_time_info).setVisibility(View.GONE);
          }
        }
      });
    }
  }

  /**
   * Stored hours are 24-hour values shown in 12-hour form: 18 becomes "6:00 PM", 12 "12:00 PM", 0
   * "12:00 AM" and 6 stays "6:00 AM". All three slots read the shared key_notiff_minutes, and a
   * minute below 10 gets a leading zero, e.g. 5 is shown as "05".
   */
  private void updateTimeLabels() {
    int hrMorning = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
    int minMorning = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
    String minuteLblStr;
    if (minMorning < 10) {
      minuteLblStr = "0" + minMorning;
    } else {
      minuteLblStr = "" + minMorning;
    }
    String morningSuffix = "AM";
    if (hrMorning >= 12) {
      hrMorning = hrMorning % 12;
      morningSuffix = "PM";
    }
    morningTimeText.setText((hrMorning == 0 ? 12 : hrMorning) + ":" + minuteLblStr + " " + morningSuffix);

    int hrAfternoon = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
    int minAfternoon = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
    String minuteLblStrAfternoon;
    if (minAfternoon < 10) {
      minuteLblStrAfternoon = "0" + minAfternoon;
    } else {
      minuteLblStrAfternoon = "" + minMorning;
    }
    String afternoonSuffix = "AM";
    if (hrAfternoon >= 12) {
      hrAfternoon = hrAfternoon % 12;
      afternoonSuffix = "PM";
    }
    afternoonTimeText.setText((hrAfternoon == 0 ? 12 : hrAfternoon) + ":" + minuteLblStrAfternoon + " " + afternoonSuffix);

    int hrNight = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
    int minNight = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
    String minuteLblStrNight;
    if (minNight < 10) {
      minuteLblStrNight = "0" + minNight;
    } else {
      minuteLblStrNight = "" + minMorning;
    }
    String nightSuffix = "AM";
    if (hrNight >= 12) {
      hrNight = hrNight % 12;
      nightSuffix = "PM";
    }
    nightTimeText.setText((hrNight == 0 ? 12 : hrNight) + ":" + minuteLblStrNight + " " + nightSuffix);
    
    if(notificationSupport.areNotificationsEnabled()) {
      notificationToggle.setClickable(true);
    }
    // A missing or unparseable value reads as false, so the toggle starts off and the time info is
    // hidden.
    boolean isChecked = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
    notificationToggle.setChecked(isChecked);
    if(isChecked) {
      findViewById(R.id.notif_time_info).setVisibility(View.VISIBLE);
    }
    else {
      findViewById(R.id.notif_time_info).setVisibility(View.GONE);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Runs for any result, including a cancelled picker, so the labels always reflect what is
    // stored.
    updateTimeLabels();
    // A time picked while the notification is on moves the alarms to it.
    if (resultCode == RESULT_OK && notificationToggle.isChecked()) {
      cancelAlarms();
      scheduleAllAlarms();
    }
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    // Slide-back animation, also used when the toolbar arrow calls onBackPressed.
    overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
  }

  private void scheduleAllAlarms() {
    // All three minutes come from the same key, so the slots differ only by hour.
    int morningHour = PreferenceHelper.getIntSPR("key_notiff_hour_morning", this, 6);
    int morningMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
    int afternoonHour = PreferenceHelper.getIntSPR("key_notiff_hour_afternoon", this, 12);
    int afternoonMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
    int nightHour = PreferenceHelper.getIntSPR("key_notiff_hour_night", this, 18);
    int nightMinutes = PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0);
    // spread the daily alarms by a few random minutes and seconds
    Random random = new Random();
    // randomMinutes is 0..4 and randomSeconds is 0..58; randomSeconds is used as the seconds for
    // all three alarms.
    int randomMinutes = random.nextInt(5);
    int randomSeconds = new Random().nextInt(59);
    // Each slot's minute gets an offset of 6 plus randomMinutes. With minute 0 and randomMinutes 2,
    // an hour-6 slot fires at 06:08 plus the random seconds.
    morningMinutes += 6 + randomMinutes;
    afternoonMinutes += 6 + randomMinutes;
    nightMinutes += 6 + randomMinutes;
    // Capping at 59 keeps each alarm inside its stored hour: stored minute 55 with randomMinutes 4
    // gives 65, which becomes 59.
    if (afternoonMinutes > 59) afternoonMinutes = 59;
    if (nightMinutes > 59) nightMinutes = 59;
    if (morningMinutes > 59) morningMinutes = 59;

    // Request codes 111, 112 and 113 identify the three slots; cancelAlarms uses the same codes so
    // its cancellation reaches these alarms.
    scheduleAlarm(111, morningHour, morningMinutes, randomSeconds);
    scheduleAlarm(112, afternoonHour, afternoonMinutes, randomSeconds);
    scheduleAlarm(113, nightHour, nightMinutes, randomSeconds);
  }

  /**
   * Schedules one alarm that starts AlarmClockSer with the slot's hour in HOUR_OF_DAY, repeating
   * every day from the first trigger time.
   */
  private void scheduleAlarm(int requestCode, int timeHrs, int timeMins, int randomSecs) {
    Intent intent = new Intent(this, AlarmClockSer.class);
    intent.putExtra("HOUR_OF_DAY", timeHrs);
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code, so the service
    // receives the new HOUR_OF_DAY extra rather than an earlier one.
    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    // The trigger is today's date at the given hour, minute and second, in local time, or
    // tomorrow's when that time has already passed today.
    Calendar calendar = Calendar.getInstance();
    // MILLISECOND is left at its current value, so the trigger lands within a second of the set
    // time.
    calendar.set(Calendar.HOUR_OF_DAY, timeHrs);
    calendar.set(Calendar.MINUTE, timeMins);
    calendar.set(Calendar.SECOND, randomSecs);
    // For example, scheduling the 06:08 slot at 20:00 moves the trigger to 06:08 the next day; a
    // time equal to now also counts as passed.
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    long time = calendar.getTimeInMillis();


    long repeatingTimeMillis = AlarmManager.INTERVAL_DAY;
    // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
    am.setRepeating(AlarmManager.RTC_WAKEUP, time, repeatingTimeMillis, pendingIntent);
  }

  /**
   * Rebuilds PendingIntents matching those from scheduleAlarm: same service component and request
   * codes 111 to 113. The missing HOUR_OF_DAY extra does not matter because extras are not part of
   * PendingIntent matching.
   */
  private void cancelAlarms() {
    Intent intent = new Intent(this, AlarmClockSer.class);
    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
    PendingIntent pendingIntent = PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    am.cancel(pendingIntent);
    pendingIntent = PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    am.cancel(pendingIntent);
    pendingIntent = PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    am.cancel(pendingIntent);
  }
}
