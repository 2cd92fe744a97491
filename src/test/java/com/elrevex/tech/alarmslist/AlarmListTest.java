/*
 * Drives the alarm list as a user would, through the AppTest helpers: adding alarms via the
 * set-alarm screen, tapping rows, scrolling and using each row's popup menu. It then checks the
 * rows as the adapter draws them, the per-alarm files "AlarmN" and the alarms the shadow
 * AlarmManager holds. The helpers act on the shared field list, which openList sets, so each test
 * opens the list before anything else. Request codes are compared as sorted lists, so the order in
 * which alarms were scheduled does not matter.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmListTest extends AppTest {

    /**
     * Returns the resource id that the row's clock icon drawable was created from, so a test can
     * tell clock_icon_on from alarmclock_disabled.
     */
    private int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageView_clockIcon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * An empty list shows the no-alarms hint. An alarm saved at 19:30 then shows in 12-hour form
     * as "07:30" with "p.m.", under the name typed into its settings.
     */
    @Test
    public void theListShowsSavedAlarmsOrTheNoAlarmsHint() {
        assertEquals(View.VISIBLE, openList().findViewById(R.id.textView_NoAlarms).getVisibility());
        Main2Activity screen = tapAddAlarm();
        ((EditTextPreference) settings(screen).findPreference("AlarmName")).setText("Gym");
        save(screen, 19, 30);

        // A second list activity is built, so the row comes from what that activity reads when it
        // is created, not from the result handed to the first one.
        list = Robolectric.buildActivity(MainActivityList.class).setup();
        assertEquals(View.INVISIBLE, list.get().findViewById(R.id.textView_NoAlarms).getVisibility());
        View row = row(0);
        assertEquals("07:30", text(row, R.id.TextView_AlarmTime));
        assertEquals("p.m.", text(row, R.id.textView_AMPM));
        assertEquals("Gym", text(row, R.id.textView_alarmName));
        // The row's date text must equal the date kept in the item saved in file Alarm0.
        assertEquals(savedItem(0).getDate(), text(row, R.id.textView_Date));
        assertEquals(R.drawable.clock_icon_on, icon(row));
    }

    /**
     * After one alarm exists, the next add passes row id 1. File Alarm1 already holds a disabled
     * item and seven unticked days before that screen saves anything.
     */
    @Test
    public void addAlarmPreparesTheNextRowFileAndOpensTheSetAlarmScreen() {
        openList();
        addAlarm(6, 0);
        list.get().findViewById(R.id.TextView_AlarmTime).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getLongExtra("alarm_Row_ID", -1));
        assertFalse(savedItem(1).getAlarm_status());
        assertEquals("[false,false,false,false,false,false,false]",
                app.getSharedPreferences("Alarm1", 0).getString("daysToRepeat", ""));

        // Tapping row 0 opens the screen with that row's id, and the picker starts at the saved
        // hour 6.
        Main2Activity screen = tapRow(0);
        assertEquals(0, screen.getIntent().getLongExtra("alarm_Row_ID", -1));
        assertEquals(6, screen.timePicker.getHour());
    }

    /**
     * Six rows make the list tall enough to scroll. The tapped child's adapter position is the
     * first visible position plus one, not its index among the children.
     */
    @Test
    public void aRowTappedAfterScrollingOpensItsAlarm() {
        openList();
        for (int minute = 0; minute < 6; minute++) {
            addAlarm(6, minute);
        }
        ListView listView = list.get().alarms_listView;
        // Idling first lays the list out, so it has children to scroll and to tap.
        shadowOf(Looper.getMainLooper()).idle();
        listView.scrollListBy(100);
        View child = listView.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the child's centre make a tap, which the ListView turns into an item
        // click.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            listView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 0));
        }
        // Idling for a second lets the list's posted click handling run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Main2Activity screen = next(Main2Activity.class, list.get()).get();
        assertEquals(listView.getFirstVisiblePosition() + 1, screen.getIntent().getLongExtra("alarm_Row_ID", -1));
    }

    /**
     * Row 0 repeats on Monday and Wednesday, which gives two alarms, and row 1 is one-time, which
     * gives one. That makes three alarms at first, one after row 0 is disabled and none after row
     * 1 is.
     */
    @Test
    public void disableCancelsTheAlarmsAndEnableSchedulesThemAgain() {
        openList();
        addAlarm(7, 5, R.id.checkBox_monday, R.id.checkBox_wedensday);
        addAlarm(8, 0);
        assertEquals(3, scheduled().size());

        MenuItem item = tapRowMenu(0, R.id.Disable);
        assertEquals("Enable", item.getTitle());
        assertEquals(1, scheduled().size());
        assertFalse(savedItem(0).getAlarm_status());
        assertEquals(R.drawable.alarmclock_disabled, icon(row(0)));

        tapRowMenu(1, R.id.Disable);
        assertTrue(scheduled().isEmpty());

        // both were saved twenty days ago
        for (int row = 0; row < 2; row++) {
            SharedPreferences file = app.getSharedPreferences("Alarm" + row, 0);
            file.edit().putLong("calendar", file.getLong("calendar", 0) - 20 * AlarmManager.INTERVAL_DAY).commit();
        }
        tapRowMenu(0, R.id.Disable);
        tapRowMenu(1, R.id.Disable);
        // 1 is the one-time row's code. 107050 and 307050 are Monday (index 1) and Wednesday
        // (index 3), each followed by 07, 05 and AM_PM 0.
        assertEquals(Arrays.asList(1, 107050, 307050), codes());
        for (ScheduledAlarm alarm : scheduled()) {
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        assertTrue(savedItem(0).getAlarm_status());
        assertEquals(R.drawable.clock_icon_on, icon(row(0)));
    }

    /**
     * Deleting row 0 of three shifts 07:00 and 08:15 up to positions 0 and 1. File Alarm1 then
     * holds hour 8, and Alarm2 keeps no item, so Gson returns null for its empty string.
     */
    @Test
    public void deleteShiftsLaterRowsUpAndReschedulesThem() {
        openList();
        addAlarm(6, 0);
        addAlarm(7, 0);
        addAlarm(8, 15);

        tapRowMenu(0, R.id.delete);

        assertEquals(2, list.get().alarms_arrayList.size());
        assertEquals("07:00", text(row(0), R.id.TextView_AlarmTime));
        assertEquals("08:15", text(row(1), R.id.TextView_AlarmTime));
        assertEquals(8, savedItem(1).getHour());
        assertNull(savedItem(2));
        assertEachAlarmPointsAtItsRow();
        // Disabling and then enabling again must schedule alarms that still point at the rows as
        // they stand after the delete.
        tapRowMenu(0, R.id.Disable);
        tapRowMenu(0, R.id.Disable);
        assertEachAlarmPointsAtItsRow();

        // Deleting the last two rows leaves nothing scheduled and shows the hint again.
        tapRowMenu(1, R.id.delete);
        tapRowMenu(0, R.id.delete);
        assertTrue(scheduled().isEmpty());
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.textView_NoAlarms).getVisibility());
    }

    /**
     * Rows become 06:00 and 07:00, then 07:00 alone after a delete, then 07:00, 08:00 and Gym
     * 09:00, then 08:00 and Gym 09:00. The alarms set before each delete must still match their
     * rows, and each row's menu must cancel its own alarm.
     */
    @Test
    public void rowsMovedByDeletesKeepAlarmsThatTheirMenuCanCancel() {
        openList();
        addAlarm(6, 0);
        addAlarm(7, 0);
        tapRowMenu(0, R.id.delete);
        addAlarm(8, 0);
        Main2Activity screen = tapAddAlarm();
        ((EditTextPreference) settings(screen).findPreference("AlarmName")).setText("Gym");
        save(screen, 9, 0);
        tapRowMenu(0, R.id.delete);

        assertEquals("Gym", settings(tapRow(1)).findPreference("AlarmName").getSummary());
        assertEquals(2, scheduled().size());
        for (ScheduledAlarm alarm : scheduled()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(savedItem(intent(alarm).getIntExtra("alarm_No", -1)).getHour(), at.get(Calendar.HOUR_OF_DAY));
        }
        tapRowMenu(0, R.id.Disable);
        tapRowMenu(1, R.id.Disable);
        assertTrue(scheduled().isEmpty());
    }

    /**
     * Expects exactly two alarms. For example, alarm_No 1 with "deleteSteps1" at 1 must carry
     * request code 2 and fire at the hour saved in Alarm1.
     */
    private void assertEachAlarmPointsAtItsRow() {
        assertEquals(2, scheduled().size());
        for (int i = 0; i < 2; i++) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(scheduled().get(i).triggerAtTime);
            int alarmNo = intent(scheduled().get(i)).getIntExtra("alarm_No", -1);
            assertEquals(savedItem(alarmNo).getHour(), at.get(Calendar.HOUR_OF_DAY));
            // the request code stays the one the alarm was set with: its position plus the deletes
            assertEquals(alarmNo + prefs.getInt("deleteSteps" + alarmNo, 0), requestCode(scheduled().get(i)));
        }
    }

    /**
     * Renaming the user rewrites the four stored alarm tones so they hold the new name and not the
     * old one. Switching the time format redraws rows: hour 0 shows as "00:30" in 24-hour form and
     * as "12:30 a.m." in 12-hour form.
     */
    @Test
    public void appSettingsRenameTheUserAndSwitchTheTimeFormat() {
        openList();
        addAlarm(19, 5);
        addAlarm(0, 30);
        shadowOf(list.get()).clickMenuItem(R.id.appSettings);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = list.get().generalAppSettingsFragment;
        assertEquals("Sam", settings.findPreference("userName").getSummary());

        ((EditTextPreference) settings.findPreference("userName")).setText("Ann");
        String tones = prefs.getString("alarmTones", "");
        assertEquals(4, new Gson().fromJson(tones, String[].class).length);
        assertTrue(tones.contains("Ann"));
        assertFalse(tones.contains("Sam"));
        assertEquals(8, new Gson().fromJson(prefs.getString("supportStatments", ""), String[].class).length);

        ((ListPreference) settings.findPreference("TimeFormatlistPrefrence")).setValue("24 hours");
        assertEquals("19:05", text(row(0), R.id.TextView_AlarmTime));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.textView_AMPM).getVisibility());
        assertEquals("00:30", text(row(1), R.id.TextView_AlarmTime));

        ((ListPreference) settings.findPreference("TimeFormatlistPrefrence")).setValue("12 hours");
        assertEquals("07:05", text(row(0), R.id.TextView_AlarmTime));
        assertEquals("p.m.", text(row(0), R.id.textView_AMPM));
        assertEquals("12:30", text(row(1), R.id.TextView_AlarmTime));
        assertEquals("a.m.", text(row(1), R.id.textView_AMPM));

        // Back removes the settings fragment from the content frame and leaves the list activity
        // running.
        list.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.get().getFragmentManager().findFragmentById(android.R.id.content));
        assertFalse(list.get().isFinishing());
    }
}
