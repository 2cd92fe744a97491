package com.elrevex.tech.alarmslist;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.compat.Compatibility;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the user's part on the app's screens, joined as Android joins them, under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ActivityController<MainActivityList> list;

    /**
     * Android tells preference listeners of a clear() with a null key (change 119147584,
     * SharedPreferencesImpl.CALLBACK_ON_CLEAR_CHANGE) only from target SDK 30 on;
     * the app targets 28. Robolectric's host tells them whatever the target, unless told this.
     */
    @Before
    public void hostKeepsTargetSdk28() {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(119147584L)));
    }

    @After
    public void hostForgetsTheTargetSdk() {
        Compatibility.clearOverrides();
    }

    /** Opens the alarm list as the user Sam, whose name prompt is behind him. */
    MainActivityList openList() {
        prefs.edit().putString("userName", "Sam").commit();
        AlarmTones.AlarmTonesCreator(app);
        list = Robolectric.buildActivity(MainActivityList.class).setup();
        return list.get();
    }

    /** Builds the activity that the given one started last, from the intent it started it with. */
    <T extends Activity> ActivityController<T> next(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    Main2Activity tapAddAlarm() {
        list.get().findViewById(R.id.TextView_AlarmTime).performClick();
        return next(Main2Activity.class, list.get()).get();
    }

    /** Sets the time in the dialog the screen shows, ticks the boxes, saves, hands the list the result. */
    Main2Activity save(Main2Activity screen, int hour, int minute, int... dayBoxes) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int box : dayBoxes) {
            screen.findViewById(box).performClick();
        }
        return tapSave(screen);
    }

    Main2Activity tapSave(Main2Activity screen) {
        screen.findViewById(R.id.save).performClick();
        list.newIntent(shadowOf(screen).getNextStartedActivity());
        return screen;
    }

    /** Taps a row, which opens the set-alarm screen for it. */
    Main2Activity tapRow(int position) {
        list.get().alarms_listView.performItemClick(row(position), position, position);
        return next(Main2Activity.class, list.get()).get();
    }

    Main2Activity addAlarm(int hour, int minute, int... dayBoxes) {
        return save(tapAddAlarm(), hour, minute, dayBoxes);
    }

    /** The per-alarm settings that the set-alarm screen shows. */
    PreferenceFragment settings(Main2Activity screen) {
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.pref_content);
    }

    /** The row at this position as the list draws it. */
    View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.get().findViewById(R.id.listView_alarms);
        return listView.getAdapter().getView(position, null, listView);
    }

    String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens a row's menu and taps the item; returns that item. */
    MenuItem tapRowMenu(int position, int itemId) {
        row(position).findViewById(R.id.imageView_Menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        return item;
    }

    List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
        return alarms.getScheduledAlarms();
    }

    /** The request codes of the scheduled alarms, in order. */
    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled()) {
            codes.add(requestCode(alarm));
        }
        Collections.sort(codes);
        return codes;
    }

    int requestCode(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getRequestCode();
    }

    Intent intent(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    Alarm_rowItem savedItem(int alarmNo) {
        String json = app.getSharedPreferences("Alarm" + alarmNo, 0).getString("itemToString", "");
        return new Gson().fromJson(json, Alarm_rowItem.class);
    }
}
