/*
 * Lists the saved alarms, opens Main2Activity to add or edit one, and enables, disables or deletes
 * alarms from a popup menu on each row, scheduling or cancelling broadcasts to Alarm_Receiver
 * through AlarmManager. Each alarm is stored twice: in the list JSON under "alarms_arrayList" in
 * the default preferences, and in a private file "Alarm<n>" for row index n holding its row JSON,
 * scheduled moment, weekday flags and other settings. Index n and file "Alarm<n>" must stay
 * paired, so deleting copies every later file up one slot. Main2Activity returns edits through
 * onNewIntent, and ListAdapter.getView redraws each row from its file.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the views, the alarm list and the adapter; onCreate must run before onNewIntent, addAlarm
 * or any adapter call, because those read the fields it fills.
 */
public class MainActivityList extends AppCompatActivity {
    /**
     * Filled in onCreate; ListAdapter.cancelPendingIntent cancels through this field, while the
     * scheduling paths fetch their own local AlarmManager.
     */
    AlarmManager alarmManager;
    ListView alarms_listView;
    TextView textView_NoAlarms;
    TextView addAlarm_textView;
    TextView textView_AMPM;
    /**
     * One Intent to Main2Activity, built in onCreate and reused by row clicks and addAlarm; extras
     * put by an earlier use stay on it until overwritten, such as the "item" extra from a row
     * click.
     */
    Intent intent_setAlarm;
    /**
     * Last alarm handed back by Main2Activity, decoded in onNewIntent from the "Alarm<n>" file of
     * the returned row.
     */
    Alarm_rowItem retrieved_item;
    /**
     * Default preferences: they hold the list JSON, the time format setting and the per-position
     * "deleteSteps<n>" counters used in one-shot request codes.
     */
    SharedPreferences sharedPreferences;
    /**
     * The adapter is given this same instance; index i is read together with file "Alarm<i>"
     * throughout, so list and files must be shifted together.
     */
    ArrayList<Alarm_rowItem> alarms_arrayList;
    /**
     * Static so the static settings fragment can redraw the list; each onCreate replaces it with a
     * new adapter.
     */
    static ListAdapter mAdapter;
    /**
     * Application context kept statically so the settings fragment can pass it to
     * AlarmTones.AlarmTonesCreator.
     */
    static Context appContext;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.general_app_settings, menu);
        return true;
    }
    /**
     * Loaded in onCreate and shown only on a back press that leaves the activity, and only once
     * loading has finished.
     */
    final InterstitialAd mInterstitialAd = new InterstitialAd(this);
    /**
     * Row index sent back by Main2Activity; -1 when the intent lacks the extra, 0 before any
     * return.
     */
    long retrievedListItemId=0;
    /**
     * The settings fragment last added, kept so onBackPressed removes that same instance.
     */
    GeneralAppSettingsFragment generalAppSettingsFragment;
    /**
     * While the settings fragment is up, a back press only removes it and the activity stays;
     * otherwise the default back handling runs and the interstitial follows if loaded.
     */
    @Override
    public void onBackPressed() {
        if (fragment) {
            getFragmentManager().beginTransaction().remove(generalAppSettingsFragment).commit();
            fragment=false;
        }else{
            super.onBackPressed();
            if(mInterstitialAd.isLoaded()){
                mInterstitialAd.show();}
        }


    }

    /**
     * True from opening the settings until the next back press; nothing else in this class clears
     * it.
     */
    boolean fragment=false;
    /**
     * Returns true only for the settings item, so any other item is left for the default menu
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected=true;
        switch (item.getItemId()){
            case R.id.appSettings:
                // A fresh fragment replaces the whole content view each time; setDefaultValues
                // with readAgain false writes the XML defaults only if they have not been applied
                // before.
                generalAppSettingsFragment=new GeneralAppSettingsFragment();

                    fragment=true;
                getFragmentManager().beginTransaction().replace(android.R.id.content, generalAppSettingsFragment
                        ).commit();
                PreferenceManager.setDefaultValues(this, R.xml.app_settings, false);
                break;

            default:
                selected=false;
                break;

        }

        return selected;
    }

    /**
     * Settings screen for app-wide preferences; it reaches the activity only through the static
     * mAdapter and appContext, so onCreate must have set both before it is shown.
     */
    public static class GeneralAppSettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Preference keys that must match R.xml.app_settings; getView reads the time-format key by
         * the same literal, and the tone-mode key name is copied per alarm when rows shift on
         * delete.
         */
        public static final String KEY_EditText_PREFERENCE_UserName = "userName";
        public static final String KEY_LIST_PREFERENCE_TimeFormat = "TimeFormatlistPrefrence";
        public static final String KEY_LIST_PREFERENCE_ToneMode = "ToneModelistPrefrence";
        private EditTextPreference editTextPreference_UserName;
        private ListPreference listPreference_TimeFormat;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            // The casts below need the XML to declare these keys with these preference types;
            // findPreference gives null for a key it does not know.
            addPreferencesFromResource(R.xml.app_settings);

            listPreference_TimeFormat = (ListPreference) findPreference(KEY_LIST_PREFERENCE_TimeFormat);
            editTextPreference_UserName = (EditTextPreference) findPreference(KEY_EditText_PREFERENCE_UserName);

        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.setBackgroundColor(Color.LTGRAY);

        }

        @Override
        public void onResume() {
            super.onResume();

            // Listening is registered here and removed in onPause, so changes are handled only
            // while the screen is visible. Summaries start from stored values, defaulting to an
            // empty name and "12 hours", and the list redraws to match the current format.
            SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            editTextPreference_UserName.setSummary(sharedPreferences.getString(KEY_EditText_PREFERENCE_UserName, ""));
            listPreference_TimeFormat.setSummary(sharedPreferences.getString(KEY_LIST_PREFERENCE_TimeFormat, "12 hours"));
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only the user-name and time-format keys are handled; a change to any other key does
            // nothing here.
            if (s.equals(KEY_EditText_PREFERENCE_UserName)) {
                editTextPreference_UserName.setSummary(editTextPreference_UserName.getText());
                // The thread delivering this callback sleeps half a second before
                // AlarmTones.AlarmTonesCreator runs with the application context.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                AlarmTones.AlarmTonesCreator(appContext);
            }

            if (s.equals(KEY_LIST_PREFERENCE_TimeFormat)) {
                // getEntry gives the shown label of the chosen value; redrawing the list makes
                // getView convert every row's time to the new format.
                listPreference_TimeFormat.setSummary(listPreference_TimeFormat.getEntry());
                mAdapter.notifyDataSetChanged();
            }
        }

    }


    /**
     * Takes an edited or new alarm from Main2Activity into the running activity. The returned
     * index picks the "Alarm<n>" file to read; an index below the list size replaces that row,
     * anything else appends. With three rows, index 1 replaces the second row and index 3, as
     * addAlarm sends, adds a fourth.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);


        if (intent != null) {
            String source_Activity = intent.getStringExtra("source_Activity");

            // Intents without this source marker skip the update and only reach the empty-hint
            // check below.
            if (source_Activity != null && source_Activity.equals("Main2Activity")) {
                retrievedListItemId = intent.getLongExtra("alarm_Row_ID", -1);

                SharedPreferences sharedPreferences_alarmLevel = getSharedPreferences("Alarm" + String.valueOf(retrievedListItemId), MODE_PRIVATE);
                String itemToString = sharedPreferences_alarmLevel.getString("itemToString", "");
                Gson gson = new Gson();
                retrieved_item = gson.fromJson(itemToString, Alarm_rowItem.class);

                int listSize = alarms_arrayList.size();

                if (retrievedListItemId < listSize) {
                    alarms_arrayList.set((int) retrievedListItemId, retrieved_item);
                } else {
                    alarms_arrayList.add(retrieved_item);
                }

                mAdapter.notifyDataSetChanged();

                // The whole list is saved again as JSON so onCreate restores the change on the
                // next launch.
                String alarms_arrayList_Json = gson.toJson(alarms_arrayList);
                sharedPreferences.edit().putString("alarms_arrayList", alarms_arrayList_Json).apply();
            }
        }
        // The adapter count is the list size, so the empty hint hides as soon as any row exists.
        if (mAdapter.getCount() != 0) {
            textView_NoAlarms.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * On resume a non-empty list is redrawn, and since getView rereads each "Alarm<n>" file,
     * changes written there while the activity was away show up; an empty list is left alone.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (alarms_listView != null) {
            if (alarms_arrayList.size() == 0) {
                return;
            } else {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();

                    return;
                }
            }
        }
    }

    /**
     * Order matters: appContext, preferences and views are set before the list loads, and
     * alarms_arrayList must exist before ListAdapter wraps it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_list);


        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Kept statically for GeneralAppSettingsFragment, which has no activity reference of its
        // own.
        appContext = this.getApplicationContext();


        AdView mAdView = findViewById(R.id.adView_AlarmsList);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);


        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        textView_AMPM = findViewById(R.id.textView_AMPM);

        alarms_listView = findViewById(R.id.listView_alarms);

        textView_NoAlarms = findViewById(R.id.textView_NoAlarms);

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        addAlarm_textView = findViewById(R.id.TextView_AlarmTime);

        // Created once and reused by every row click and by addAlarm.
        intent_setAlarm = new Intent(getApplicationContext(), Main2Activity.class);


        // retrieve the stored alarms list from shared preferences, or start with an empty one
        if (sharedPreferences.contains("alarms_arrayList")) {
            // Gson yields an array, and Arrays.asList over it is fixed-size, so it is copied into
            // an ArrayList that add and remove can change.
            String alarms_arrayList_Json = sharedPreferences.getString("alarms_arrayList", "");
            Gson gson = new Gson();
            Alarm_rowItem[] storedItems = gson.fromJson(alarms_arrayList_Json, Alarm_rowItem[].class);
            alarms_arrayList = new ArrayList<Alarm_rowItem>(Arrays.asList(storedItems));


        } else {
            alarms_arrayList = new ArrayList<Alarm_rowItem>();
        }

        // The adapter keeps this same list, so changes made to alarms_arrayList appear after
        // notifyDataSetChanged.
        mAdapter = new ListAdapter(this, alarms_arrayList);
        if (alarms_listView != null) {
            alarms_listView.setAdapter(mAdapter);
            alarms_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // id equals position because getItemId returns the position; it travels as a
                    // long "alarm_Row_ID" and comes back through onNewIntent to pick the row to
                    // replace.
                    Alarm_rowItem alarm_rowItem = (Alarm_rowItem) alarms_listView.getAdapter().getItem(position);


                    Gson gson1 = new Gson();
                    String alarmItem_toString = gson1.toJson(alarm_rowItem);


                    intent_setAlarm.putExtra("item", alarmItem_toString);
                    intent_setAlarm.putExtra("alarm_Row_ID", id);

                    startActivity(intent_setAlarm);


                }

            });

        }
        // with no alarms stored the empty-list hint is shown
        if (alarms_arrayList.size() == 0) {
            textView_NoAlarms.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Inner rather than static so it can use the activity's preferences, system services, empty
     * hint and alarmManager. Every getView call rebuilds the row from its "Alarm<position>" file
     * and writes storage back.
     */
    public class ListAdapter extends ArrayAdapter {

        private ArrayList<Alarm_rowItem> alarms_arrayList;
        /**
         * The context given by the constructor, which is the activity itself; it hides the outer
         * static appContext inside this class.
         */
        Context appContext;

        ListAdapter(Context context, ArrayList<Alarm_rowItem> items) {
            super(context, R.layout.alarm_list, items);

            alarms_arrayList = items;
            appContext = context;
        }

        @Override
        public int getCount() {
            return alarms_arrayList.size();
        }

        @Override
        public Alarm_rowItem getItem(int position) {
            return this.alarms_arrayList.get(position);
        }

        /**
         * Ids are positions, so the id handed to row clicks is also the index of the row's
         * "Alarm<n>" file.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one row and keeps storage in step: the file copy supplies date, time, label, name
         * and status, the time is rewritten in the current 12 or 24-hour form and saved back, the
         * icon and popup menu follow the status, and the full list JSON is saved before returning.
         * Each redraw therefore rewrites storage.
         */
        @Override

        public View getView(final int position, View convertView, ViewGroup parent) {
          // The file must hold "itemToString" JSON for each listed row, as addAlarm writes before
          // Main2Activity opens; the global preferences are the same default store as the activity
          // field.
          final  SharedPreferences sharedPreferences_alarmLevel = getSharedPreferences("Alarm" + String.valueOf(position), MODE_PRIVATE);
          final  SharedPreferences sharedPreferences_Global= PreferenceManager.getDefaultSharedPreferences(appContext);
            String item_string = sharedPreferences_alarmLevel.getString("itemToString", "");
            Gson gson1 = new Gson();
           final  Alarm_rowItem alarmRowItem_shared_alarmLevel = gson1.fromJson(item_string, Alarm_rowItem.class);

            // Two copies of the alarm are handled: the list entry and the file copy, and the code
            // below updates both.
            final Alarm_rowItem alarm_rowItem = getItem(position);
         final int pos=position;
            // A recycled row view is reused; only a missing one is inflated.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;

                convertView = inflater.inflate(R.layout.alarm_list, parent, false);
               }

            TextView textView_alarmTime = convertView.findViewById(R.id.TextView_AlarmTime);
            TextView textView_AmPm = convertView.findViewById(R.id.textView_AMPM);
            TextView textView_Date = convertView.findViewById(R.id.textView_Date);
            TextView textView_AlarmName = convertView.findViewById(R.id.textView_alarmName);
            final ImageView imageView_menu = convertView.findViewById(R.id.imageView_Menu);
            final ImageView imageView_clockIcon = convertView.findViewById(R.id.imageView_clockIcon);

            // Determine the alarm time and set it to the items list
            if (alarmRowItem_shared_alarmLevel.isRepeat()) {
                String daysOfweek = alarmRowItem_shared_alarmLevel.getdaysToRepeat();

                textView_Date.setText(daysOfweek);
            } else {
                textView_Date.setText(alarmRowItem_shared_alarmLevel.getDate());
            }


            // Same key as GeneralAppSettingsFragment.KEY_LIST_PREFERENCE_TimeFormat; an unset
            // value counts as 12-hour.
            String timeFormat = sharedPreferences.getString("TimeFormatlistPrefrence", "12 hours");

            textView_AmPm.setVisibility(View.VISIBLE);

            assert alarm_rowItem != null;
            // The list copy takes the file copy's time first, so the substrings read below start
            // from the same "HH:mm" text.
            alarm_rowItem.setAlarmTime(alarmRowItem_shared_alarmLevel.getAlarmTime());

            // The first two characters must be a two-digit hour; the padding below keeps every
            // saved time in that shape.
            int Hour = Integer.valueOf(alarmRowItem_shared_alarmLevel.getAlarmTime().substring(0, 2));

            // 24-hour mode hides the label but keeps the stored a.m. or p.m. value, which is
            // needed to convert back later. For example "07:30" p.m. becomes hour 19, and "12:15"
            // a.m. becomes hour 0.
            if (timeFormat.equals("24 hours")) {
                textView_AmPm.setVisibility(View.INVISIBLE);

                if (alarmRowItem_shared_alarmLevel.getAlarm_AmPM().equals("p.m.")) {
                    if (Hour < 12) {
                        Hour = Integer.valueOf(alarm_rowItem.getAlarmTime().substring(0, 2)) + 12;
                    }
                } else {
                    if (Hour == 12) {
                        Hour = 0;
                    }
                }

            } else {
                // 12-hour mode folds hours above 12 down and marks p.m., so "19:30" becomes 7
                // p.m.; hour 0 shows as 12, and hours 1 to 12 keep their stored label.
                if (Hour > 12) {
                    Hour = Math.abs(Hour - 12);
                    alarm_rowItem.setAlarm_AmPM("p.m.");
                    alarmRowItem_shared_alarmLevel.setAlarm_AmPM("p.m.");
                } else {
                    if (Hour == 0) {
                        Hour = 12;

                    }
                }
            }
            // Minutes are everything after "HH:". Hours below 10 get a leading zero, so hour 7
            // with "30" gives "07:30" and hour 0 gives "00:30".
            String minute = alarm_rowItem.getAlarmTime().substring(3);
            String time = String.valueOf(Hour) + ":" + minute;

            if (Hour == 0) {
                time = "00" + ":" + minute;
            } else if (Hour < 10) {
                time = "0" + String.valueOf(Hour) + ":" + minute;
            }

            alarm_rowItem.setAlarmTime(time);
            alarmRowItem_shared_alarmLevel.setAlarmTime(time);


            // Saving the converted time means the next call parses this form; switching from 24 to
            // 12 hours and back turns "19:30" p.m. into "07:30" and again into "19:30".
            sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(alarmRowItem_shared_alarmLevel)).apply();




            textView_alarmTime.setText(alarmRowItem_shared_alarmLevel.getAlarmTime());


            textView_AmPm.setText(alarmRowItem_shared_alarmLevel.getAlarm_AmPM());
            textView_AlarmName.setText(alarm_rowItem.getAlarmName());

            textView_AlarmName.setText(alarmRowItem_shared_alarmLevel.getAlarmName());

            // Weekday flags, where the enable path maps index i to Calendar.SUNDAY plus i; the
            // array is captured by the menu handlers below.
            String json_daysToRepeat = sharedPreferences_alarmLevel.getString("daysToRepeat", "");
            Gson gson = new Gson();
            final boolean[] daysToRepeat_array =gson.fromJson(json_daysToRepeat, boolean[].class);

            // A new popup is built per call, with its menu chosen by the status at draw time. One
            // case, R.id.Disable, serves the toggle item of both menus and tells disable from
            // enable by the item's title, which it flips after each action.
            final PopupMenu popup = new PopupMenu(appContext,imageView_menu);
           if(alarmRowItem_shared_alarmLevel.getAlarm_status()){
                imageView_clockIcon.setImageResource(R.drawable.clock_icon_on);
               popup.getMenuInflater().inflate(R.menu.alarmmenue, popup.getMenu());
           }else {
               popup.getMenuInflater().inflate(R.menu.enable_alarm_menue, popup.getMenu());
               imageView_clockIcon.setImageResource(R.drawable.alarmclock_disabled);
           }

                try {
                    imageView_menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            switch (view.getId()) {
                                case R.id.imageView_Menu:


                                      // The menu listener is attached on each tap, after show,
                                      // replacing any earlier one on this popup.
                                      popup.show();

                                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {

                                            switch (item.getItemId()) {

                                                case R.id.Disable:




                                                    // Icon and both status flags are cleared before the
                                                    // title is checked; the enable branch below turns
                                                    // them on again.
                                                    imageView_clockIcon.setImageResource(R.drawable.alarmclock_disabled);
                                                    alarmRowItem_shared_alarmLevel.setAlarm_status(false);
                                                    alarm_rowItem.setAlarm_status(false);

                                                    if (item.getTitle().equals("Disable")) {

                                                        // A PendingIntent is matched by request code and the
                                                        // Intent's action and component, not by extras, so
                                                        // this intent with alarm_status false still finds
                                                        // the one scheduled with true.
                                                        Intent intent = create_goToreceiver_Intent(position, false);
                                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                                        // The stored moment supplies the hour, minute and
                                                        // AM_PM digit of the repeat request codes; an unset
                                                        // value reads as 0.
                                                        long time = sharedPreferences_alarmLevel.getLong("calendar", 0);
                                                        Calendar calendar = Calendar.getInstance();
                                                        calendar.setTimeInMillis(time);

                                                        if (alarmRowItem_shared_alarmLevel.isRepeat()) {
                                                            int reqCode=0;

                                                            for (int i = 0; i < daysToRepeat_array.length; i++) {
                                                                if (daysToRepeat_array[i]) {
                                                                    // request code: day index followed by hour, minute and AM/PM of the stored time
                                                                    String reqNo = (String.format(Locale.US, "%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + String.valueOf(calendar.get(Calendar.AM_PM)));





                                                                    // The request code is the day index followed by the
                                                                    // two-digit hour, two-digit minute and AM_PM digit of
                                                                    // the stored time. For example, index 2 at 7:05 in the
                                                                    // morning gives "2" + "07" + "05" + "0" = 207050, and
                                                                    // index 6 at 23:59 gives 623591, which still fits an
                                                                    // int. The enable, disable, delete and reschedule
                                                                    // paths all build it this way, so a change here must
                                                                    // be made in all of them, or alarms set earlier can
                                                                    // no longer be matched for cancelling.
                                                                    reqCode=Integer.valueOf(String.valueOf(i)+reqNo);


                                                                    PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                    cancelPendingIntent(pending_intent);
                                                                    assert alarmManager != null;
                                                                    alarmManager.cancel(pending_intent);
                                                                }


                                                                reqCode++;
                                                            }

                                                        } else {
                                                            // One-shot alarms use position plus this row's
                                                            // deleteSteps counter, plus Main2Activity.threshold
                                                            // when the row is marked with it. Position 2 with
                                                            // counter 1 gives 3 before any threshold.
                                                            String key = "deleteSteps" + String.valueOf(position);
                                                            int deleteSteps = sharedPreferences_Global.getInt(key, 0);

                                                            int reqCode =pos + deleteSteps;
                                                            if(alarmRowItem_shared_alarmLevel.isThresholdAdded()){
                                                                reqCode=reqCode+Main2Activity.threshold;
                                                            }

                                                            PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                            cancelPendingIntent(pending_intent);
                                                            assert alarmManager != null;
                                                            alarmManager.cancel(pending_intent);
                                                        }





                                                        // The title flips so the next tap on this popup
                                                        // enables the alarm; the list copy's new status
                                                        // reaches the stored list JSON only when a later
                                                        // getView or delete saves it.
                                                        item.setTitle("Enable");
                                                        sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(alarmRowItem_shared_alarmLevel)).apply();

                                                        break;
                                                    }
                                                else {
                                                        // Enable path: the alarm is scheduled again from the
                                                        // stored moment with alarm_status true in the
                                                        // intent.
                                                        item.setTitle("Disable");
                                                   imageView_clockIcon.setImageResource(R.drawable.clock_icon_on);
                                                        alarm_rowItem.setAlarm_status(true);
                                                    alarmRowItem_shared_alarmLevel.setAlarm_status(true);

                                                    long time = sharedPreferences_alarmLevel.getLong("calendar", 0);

                                                    Calendar calendar = Calendar.getInstance();
                                                    int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);


                                                    Intent intent = create_goToreceiver_Intent(position, true);
                                                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                                    if (alarmRowItem_shared_alarmLevel.isRepeat()) {
                                                        int reqCode=0;

                                                        // Index i maps to weekday Calendar.SUNDAY plus i, so
                                                        // index 0 is Sunday and index 6 Saturday; the
                                                        // request code comes from the stored time before the
                                                        // weekday is changed, the same way the disable and
                                                        // delete paths build it.
                                                        int day = Calendar.SUNDAY;
                                                        for (int i = 0; i < daysToRepeat_array.length; i++) {

                                                            if (daysToRepeat_array[i]) {
                                                                calendar.setTimeInMillis(time);

                                                                String reqNo = (String.format(Locale.US, "%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + String.valueOf(calendar.get(Calendar.AM_PM)));
                                                                reqCode=Integer.valueOf(String.valueOf(i)+reqNo);
                                                                // Today's index keeps the stored date. Setting
                                                                // DAY_OF_WEEK stays within the calendar's current
                                                                // week, so the result can lie in the past before the
                                                                // loop below moves it on.
                                                                if (day + i != currentDay) {
                                                                    calendar.set(Calendar.DAY_OF_WEEK, day + i);
                                                                }

                                                                // While the computed moment has passed, the alarm
                                                                // moves to the same weekday a week later. For
                                                                // example, Monday 07:00 enabled on a Monday at 08:00
                                                                // first rings seven days later.
                                                                while (calendar.before(Calendar.getInstance())) {
                                                                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                                                                }
                                                                // The receiver gets the weekday, request code and
                                                                // fire time; one intent object is refilled for each
                                                                // day before its PendingIntent is made.
                                                                intent.putExtra("repeat", alarmRowItem_shared_alarmLevel.isRepeat());
                                                                intent.putExtra("day", day + i);
                                                                intent.putExtra("reqCode", reqCode);

                                                                intent.putExtra("baseTime_for_reciever", calendar.getTimeInMillis());
                                                                intent.putExtra("repeat", alarmRowItem_shared_alarmLevel.isRepeat());

                                                                // FLAG_CANCEL_CURRENT drops any earlier
                                                                // PendingIntent with this code and intent, so the
                                                                // new extras are the ones delivered.
                                                                PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                assert alarmManager != null;
                                                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
                                                            }

                                                            reqCode++;

                                                        }

                                                    } else {
                                                        // Same one-shot request code as the disable and
                                                        // delete paths, so a later disable or delete finds
                                                        // this alarm.
                                                        String key = "deleteSteps" + String.valueOf(position);
                                                        int deleteSteps = sharedPreferences_Global.getInt(key, 0);

                                                        int reqCode =pos + deleteSteps;
                                                        if(alarmRowItem_shared_alarmLevel.isThresholdAdded()){
                                                            reqCode=reqCode+Main2Activity.threshold;
                                                        }

                                                        calendar.setTimeInMillis(time);
                                                        // A one-shot alarm whose stored moment has passed is
                                                        // moved a day ahead until it is in the future. The
                                                        // new date is then saved on the row, so the list
                                                        // shows when it will ring.
                                                        while (calendar.before(Calendar.getInstance())) {
                                                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                                                        }

                                                        intent.putExtra("repeat", alarmRowItem_shared_alarmLevel.isRepeat());

                                                        PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                        assert alarmManager != null;
                                                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);

                                                           // Only the row's date moves forward; the file's
                                                           // "calendar" value keeps the original moment, so a
                                                           // later enable rolls forward again from it.
                                                           alarmRowItem_shared_alarmLevel.setDate(calendar.getTime());
                                                            alarm_rowItem.setDate(calendar.getTime());
                                                            notifyDataSetChanged();

                                                    }
                                                        // Saved after either kind of enable; the break after
                                                        // this block leaves the switch.
                                                        sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(alarmRowItem_shared_alarmLevel)).apply();

                                                }break;

                                                // Delete cancels this alarm if it is on, reschedules
                                                // later alarms under their new positions, updates
                                                // the deleteSteps counters, shifts files and list
                                                // entries up one, then drops the last slot. getCount
                                                // still includes the deleted row until the final
                                                // remove.
                                                case R.id.delete:
                                                    // The empty hint appears when the only row is
                                                    // removed.
                                                    if (getCount() == 1) {
                                                        textView_NoAlarms.setVisibility(View.VISIBLE);
                                                    }

                                                    long time = sharedPreferences_alarmLevel.getLong("calendar", 0);
                                                    Calendar calendar = Calendar.getInstance();

                                                    if (alarmRowItem_shared_alarmLevel.getAlarm_status()) {
                                                        Intent intent = create_goToreceiver_Intent(position, false);
                                                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                                        if (alarmRowItem_shared_alarmLevel.isRepeat()) {
                                                            int reqCode=0;
                                                            // The code is built for every index, but the stored
                                                            // time does not change between days, so each
                                                            // selected day gets the code it was scheduled with;
                                                            // only selected days are cancelled.
                                                            for (int i = 0; i < daysToRepeat_array.length; i++) {
                                                                if (daysToRepeat_array[i]) {
                                                                calendar.setTimeInMillis(time);
                                                                }
                                                                String reqNo = (String.format(Locale.US, "%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + String.valueOf(calendar.get(Calendar.AM_PM)));
                                                                reqCode=Integer.valueOf(String.valueOf(i)+reqNo);


                                                                if (daysToRepeat_array[i]) {

                                                                    PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                    cancelPendingIntent(pending_intent);
                                                                    assert alarmManager != null;
                                                                    alarmManager.cancel(pending_intent);
                                                                }
                                                                reqCode++;
                                                            }

                                                        } else {
                                                            String key = "deleteSteps" + String.valueOf(position);
                                                            int deleteSteps = sharedPreferences_Global.getInt(key, 0);

                                                            int reqCode =pos + deleteSteps;
                                                            if(alarmRowItem_shared_alarmLevel.isThresholdAdded()){
                                                                reqCode=reqCode+Main2Activity.threshold;
                                                            }

                                                             PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                cancelPendingIntent(pending_intent);
                                                                assert alarmManager != null;
                                                                alarmManager.cancel(pending_intent);
                                                        }


                                                    }


                                                    // reschedule the alarms after the deleted one under their new positions
                                                    if (position < getCount() - 1) {
                                                     // Each later row p moves to p-1: its intent carries
                                                     // alarm_No p-1 but keeps the request code it was
                                                     // scheduled with, so AlarmManager.set replaces the
                                                     // existing alarm instead of adding one. Repeat codes
                                                     // depend only on day index and time; one-shot codes
                                                     // use the old position and old counter.
                                                     for(int j =1; position+j < getCount();j++ ) {
                                                        int positionToupdateIntents = position + j;
                                                        SharedPreferences sharedPreferencesForUpdate = getSharedPreferences("Alarm" + String.valueOf(positionToupdateIntents), MODE_PRIVATE);
                                                        String itemToString = sharedPreferencesForUpdate.getString("itemToString", "");
                                                        Gson gson = new Gson();
                                                        Alarm_rowItem itemForUpdateIntents = gson.fromJson(itemToString, Alarm_rowItem.class);

                                                        time = sharedPreferencesForUpdate.getLong("calendar", 0);
                                                        calendar = Calendar.getInstance();
                                                        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                                                        if (itemForUpdateIntents.getAlarm_status()) {
                                                            Intent intent = create_goToreceiver_Intent(positionToupdateIntents - 1, true);
                                                            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                                            if (itemForUpdateIntents.isRepeat()) {
                                                                String json_daysToRepeat1 = sharedPreferencesForUpdate.getString("daysToRepeat", "");
                                                                boolean[] daysToRepeat_array_ForUpdateIntents = gson.fromJson(json_daysToRepeat1, boolean[].class);

                                                                int reqCode=0;

                                                                int day = Calendar.SUNDAY;
                                                                for (int i = 0; i < daysToRepeat_array_ForUpdateIntents.length; i++) {
                                                                    if (!daysToRepeat_array_ForUpdateIntents[i]) {
                                                                        continue;
                                                                    }
                                                                    calendar.setTimeInMillis(time);

                                                                    String reqNo = (String.format(Locale.US, "%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + String.valueOf(calendar.get(Calendar.AM_PM)));
                                                                    reqCode=Integer.valueOf(String.valueOf(i)+reqNo);
                                                                    // For today's index the "day" extra is the stored
                                                                    // date's weekday, since the date is left as stored.
                                                                    if (day + i != currentDay) {
                                                                        calendar.set(Calendar.DAY_OF_WEEK, day + i);
                                                                        intent.putExtra("day", day + i);
                                                                    } else {
                                                                        int day2 = calendar.get(Calendar.DAY_OF_WEEK);
                                                                        intent.putExtra("day", day2);

                                                                    }


                                                                    while (calendar.before(Calendar.getInstance())) {
                                                                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                                                                    }
                                                                    intent.putExtra("repeat", itemForUpdateIntents.isRepeat());
                                                                    intent.putExtra("reqCode", reqCode);

                                                                    intent.putExtra("baseTime_for_reciever", calendar.getTimeInMillis());
                                                                    intent.putExtra("repeat", itemForUpdateIntents.isRepeat());


                                                                    // FLAG_UPDATE_CURRENT keeps the matching
                                                                    // PendingIntent and replaces its extras, so the
                                                                    // receiver sees the new alarm_No.
                                                                    PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                    assert alarmManager != null;
                                                                    alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);

                                                                    reqCode++;

                                                                }

                                                            } else {

                                                                String key = "deleteSteps" + String.valueOf(positionToupdateIntents);
                                                                int deleteSteps = sharedPreferences_Global.getInt(key, 0);
                                                                // Old position plus its old counter: a row at 3 with
                                                                // counter 0 was scheduled with code 3 and keeps that
                                                                // code here.
                                                                int reqCode =positionToupdateIntents + deleteSteps;
                                                                if(itemForUpdateIntents.isThresholdAdded()){
                                                                    reqCode=reqCode+Main2Activity.threshold;
                                                                }

                                                                calendar.setTimeInMillis(time);
                                                                while (calendar.before(Calendar.getInstance())) {
                                                                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                                                                }

                                                                intent.putExtra("alarm_No", positionToupdateIntents - 1);
                                                                intent.putExtra("repeat", itemForUpdateIntents.isRepeat());


                                                                PendingIntent pending_intent = PendingIntent.getBroadcast(MainActivityList.this, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);



                                                                assert alarmManager != null;
                                                                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);

                                                            }

                                                        }
                                                    }
                                                    }

                                                    // Every deleteSteps counter from the deleted
                                                    // position onward takes the counter of the alarm
                                                    // that moves into it, plus one. One-shot request
                                                    // codes are built as position plus counter, so these
                                                    // counters move together with the shift below.
                                                    if (getCount() > 1) {
                                                        // The new counter at i is the old counter of i+1
                                                        // plus one, so i plus it equals the old code of the
                                                        // row moving in: a row at 3 with counter 0 moves to
                                                        // 2 with counter 1, code still 3. The last slot,
                                                        // emptied below, takes its own counter plus one.
                                                        for (int i = position; i < getCount(); i++) {
                                                            String key = "deleteSteps" + String.valueOf(i);
                                                            int deleteSteps = sharedPreferences.getInt(i < getCount() - 1 ? "deleteSteps" + String.valueOf(i + 1) : key, 0);
                                                            sharedPreferences.edit().putInt(key, deleteSteps + 1).apply();
                                                        }
                                                    }

                                            // shift every following alarm's stored settings one position up
                                            for (int i = position; i<getCount(); i++){
                                                // The last slot has nothing after it, so the loop
                                                // stops there and closes the popup.
                                                if(i==getCount()-1){
                                                    popup.dismiss();
                                                    break;
                                                }else{
                                                    SharedPreferences shared1_alarmLevel = appContext.getSharedPreferences("Alarm"+String.valueOf(i), MODE_PRIVATE);
                                                   String  item_string = shared1_alarmLevel.getString("itemToString","");
                                                    Gson gson1= new Gson();
                                                    Alarm_rowItem alarm_rowItem_sharedLevel = gson1.fromJson(item_string,Alarm_rowItem.class);

                                                    SharedPreferences shared2_alarmLevel = appContext.getSharedPreferences("Alarm"+String.valueOf(i+1), MODE_PRIVATE);
                                                    item_string = shared2_alarmLevel.getString("itemToString","");
                                                    Alarm_rowItem alarm_rowItem_sharedLevel2 = gson1.fromJson(item_string,Alarm_rowItem.class);

                                                    // Each setting of the next slot is copied into this
                                                    // one, using the defaults shown when it has none;
                                                    // the row JSON is then rebuilt from the next slot's
                                                    // fields and saved.
                                                    shared1_alarmLevel.edit().putLong("calendar", shared2_alarmLevel.getLong("calendar",0)).apply();
                                                    shared1_alarmLevel.edit().putString("daysToRepeat",
                                                            shared2_alarmLevel.getString("daysToRepeat",""))
                                                            .apply();

                                                    shared1_alarmLevel.edit().putString("snoozeInterval", shared2_alarmLevel.getString("snoozeInterval",(getApplicationContext().getString(R.string.default_snooze)))).apply();
                                                    shared1_alarmLevel.edit().putString("ToneModelistPrefrence", shared2_alarmLevel.getString("ToneModelistPrefrence",getApplicationContext().getString (R.string.default_RingMode))).apply();




                                                    shared1_alarmLevel.edit().putString("RingTone",shared2_alarmLevel.getString("RingTone","No default value")).apply();

                                                    shared1_alarmLevel.edit().putBoolean("vibrate",shared2_alarmLevel.getBoolean("vibrate",false)).apply();
                                                    shared1_alarmLevel.edit().putString("AlarmName",shared2_alarmLevel.getString("AlarmName","")).apply();

                                                    alarm_rowItem_sharedLevel.setAlarmTime(alarm_rowItem_sharedLevel2.getAlarmTime());
                                                    alarm_rowItem_sharedLevel.setAlarm_AmPM(alarm_rowItem_sharedLevel2.getAlarm_AmPM());
                                                    alarm_rowItem_sharedLevel.setAlarm_status(alarm_rowItem_sharedLevel2.getAlarm_status());
                                                    alarm_rowItem_sharedLevel.setAlarmName(alarm_rowItem_sharedLevel2.getAlarmName());
                                                    alarm_rowItem_sharedLevel.setDate(alarm_rowItem_sharedLevel2.getDate());
                                                    alarm_rowItem_sharedLevel.setRepeat(alarm_rowItem_sharedLevel2.isRepeat());
                                                    alarm_rowItem_sharedLevel.setHour(alarm_rowItem_sharedLevel2.getHour());
                                                    alarm_rowItem_sharedLevel.setMinute(alarm_rowItem_sharedLevel2.getMinute());
                                                    alarm_rowItem_sharedLevel.setdaysToRepeat(alarm_rowItem_sharedLevel2.getdaysToRepeat());
                                                    alarm_rowItem_sharedLevel.setThresholdAdded(alarm_rowItem_sharedLevel2.isThresholdAdded());


                                                    // The list entry at i becomes the shifted copy,
                                                    // keeping list index and file index paired.
                                                    alarms_arrayList.set(i,alarm_rowItem_sharedLevel);
                                                    notifyDataSetChanged();

                                                    String item_string1 = gson1.toJson(alarm_rowItem_sharedLevel);
                                                    shared1_alarmLevel.edit().putString("itemToString",item_string1).apply();
                                                }
                                            }

                                            // After shifting, the last file duplicates the one
                                            // before it; clearing it and removing the last list
                                            // entry completes the delete.
                                            SharedPreferences shared_alarmLevel = appContext.getSharedPreferences("Alarm" + String.valueOf(getCount()-1), MODE_PRIVATE);
                                                    shared_alarmLevel.edit().clear().apply();

                                                    alarms_arrayList.remove(getCount()-1);
                                                    notifyDataSetChanged();

                                                    // The shortened list is saved; this case then falls
                                                    // through to default, which only breaks.
                                                    String alarms_arrayList_Json = gson1.toJson(alarms_arrayList);
                                                    sharedPreferences_Global.edit().putString("alarms_arrayList", alarms_arrayList_Json).apply();


                                                            default:
                                                                break;

                                                    }
                                            // Returning true marks the menu click as handled.
                                            return true;
                                }

                            }

                        );

                        break;
                        default:break;

                    }

                }});

                } catch(Exception e)
                {
                    // The try covers only attaching the listener; exceptions thrown later inside
                    // the handlers are not caught here.
                    e.printStackTrace();
                }



            // The whole list, with the time and status changes made above, is saved on every
            // getView call.
            String alarms_arrayList_Json = gson1.toJson(alarms_arrayList);
            sharedPreferences.edit().putString("alarms_arrayList", alarms_arrayList_Json).apply();

            return convertView;
        }

        /**
         * Builds the explicit broadcast for Alarm_Receiver. Action and component take part in
         * PendingIntent matching, so all schedule and cancel paths use this method to meet the
         * same alarm; alarm_No and alarm_status are extras and do not affect matching.
         */
        private Intent create_goToreceiver_Intent(int pos, boolean alarm_status) {
            Intent intent = new Intent(MainActivityList.this, Alarm_Receiver.class);
            intent.setAction("com.tester.alarmmanager");
            intent.putExtra("alarm_status", alarm_status);
            intent.putExtra("alarm_No", pos);

            return intent;

        }


      /**
       * Cancels any alarm using this PendingIntent through the activity's alarmManager, then
       * cancels the PendingIntent itself; onCreate must have set alarmManager first.
       */
      private  void cancelPendingIntent(PendingIntent pendingIntent){
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();

      }
    }

    /**
     * Prepares a new slot at the end and opens Main2Activity for it. The index equals the current
     * size, so onNewIntent appends when the alarm comes back. The slot's file is cleared first so
     * settings left at that index do not carry over, then a default row JSON and weekday flags are
     * written, as getView needs both.
     */
    public void addAlarm(View view) {
        final long listSize = alarms_arrayList.size();
        intent_setAlarm.putExtra("alarm_Row_ID", listSize);


        SharedPreferences sharedPreferences_alarmLevel = this.getSharedPreferences("Alarm" + String.valueOf(listSize), MODE_PRIVATE);

        sharedPreferences_alarmLevel.edit().clear().apply();


        Calendar calendar = Calendar.getInstance();
        Alarm_rowItem alarm_rowItem = new Alarm_rowItem();
        // The shown time starts at "12:00" a.m. while hour and minute hold the current time; the
        // string keeps the "HH:mm" form getView parses.
        alarm_rowItem.setAlarmTime("12:00");

        alarm_rowItem.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        alarm_rowItem.setMinute(calendar.get( Calendar.MINUTE));

        alarm_rowItem.setAlarm_AmPM("a.m.");
        alarm_rowItem.setdaysToRepeat("");
        alarm_rowItem.setRepeat(false);
        alarm_rowItem.setAlarm_status(false);
        alarm_rowItem.setDate(Calendar.getInstance().getTime());


        Gson gson = new Gson();
        String item = gson.toJson(alarm_rowItem);
        sharedPreferences_alarmLevel.edit().putString("itemToString", item).apply();

        // Seven flags, index 0 for Sunday as the enable path maps them; all false means no repeat
        // days.
        boolean[] daysToRepeat_array = {false, false, false, false, false, false, false};
        String json_daysToRepeat = gson.toJson(daysToRepeat_array);
        sharedPreferences_alarmLevel.edit().putString("daysToRepeat", json_daysToRepeat).apply();

        startActivity(intent_setAlarm);


    }
}
