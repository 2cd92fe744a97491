/*
 * Runs the full-screen alarm screen that wakes the user by voice. onCreate loads the alarm's saved
 * record and the two phrase lists from preferences, forces media volume to maximum and creates the
 * speech engine. Once the engine initialises, the phone vibrates and mAction repeats one randomly
 * chosen wake-up phrase every three seconds. The first phrase to start reveals two buttons. One
 * stops the loop and queues a closing statement whose completion restores the volume and closes
 * the screen; the other schedules a snooze through SnoozeController and closes at once.
 */
package com.elrevex.tech.alarmslist;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class MediaPlayer extends AppCompatActivity {
    Alarm_rowItem item;
    SharedPreferences sharedPreferences_alarmLevel;
    SnoozeController snoozeController;
    /**
     * Built in a field initializer with the activity as its context; it is loaded in onCreate and
     * shown only by the snooze button.
     */
    final InterstitialAd mInterstitialAd = new InterstitialAd(this);
    /**
     * Empty parameter bundle for the Lollipop-and-later speak overload, where the utterance ID is
     * passed as a separate argument.
     */
    Bundle bundle = new Bundle();
    /**
     * Utterance-ID parameters for the older speak overload: map tags the closing statement and
     * map2 the wake-up phrase, matching the IDs the progress listener checks.
     */
    HashMap<String, String> map = new HashMap<>();
    HashMap<String, String> map2 = new HashMap<>();
    private TextToSpeech tts;
    private Handler mHandler;
    int previous_Media_volume=0;
    private boolean ready;
    boolean vibrate=false;
    ArrayList<String> alarmTones;
    boolean startSupportStatement=false;
    ArrayList<String> supportStatments;
    /**
     * Both indices are picked once in onCreate, so the same phrase and statement are used for the
     * whole alarm.
     */
    int alarmTonesIndextoSpeak=0;
    int positiveSupportIndex=0;
    int alarm_No;
    Button button_I_am_Up;
    Button button_snooze;
    AlarmManager alarmManager;
    NotificationManager notificationManager;
    long[] pattern ;
    Vibrator vibrator;

    AudioManager audioManager;
    private Handler positiveStatementHandler;
    Runnable runnable_speakPositive = new Runnable() {
    @Override
    public void run() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        startSupportStatement = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(supportStatments.get(positiveSupportIndex), TextToSpeech.QUEUE_ADD, null, "final_Statement_ID");
        } else
            tts.speak(supportStatments.get(positiveSupportIndex), TextToSpeech.QUEUE_ADD, map);

    }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // Vibration starts only in onInit, so once it is cancelled here it is not restarted if the
        // screen resumes.
        vibrator.cancel();

    }

    @Override
    protected void onDestroy() {
        // The speech loop reposts itself, so it is removed before the engine shuts down.
        mHandler.removeCallbacks(mAction);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Swallows the back key, so the screen closes only through the two buttons or the end of the
     * closing statement.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // A missing extra gives 0, which then reads the preferences file "Alarm0".
        alarm_No = getIntent().getIntExtra("alarm_No", 0);

        // Per-alarm preferences file, e.g. alarm 3 reads "Alarm3"; it holds the item JSON,
        // snoozeInterval and vibrate.
        sharedPreferences_alarmLevel = getSharedPreferences("Alarm" + String.valueOf(alarm_No), Context.MODE_PRIVATE);
        // item stays null when no record was saved, which both button handlers check before
        // writing.
        if (sharedPreferences_alarmLevel.contains("itemToString")) {
            String itemToString = sharedPreferences_alarmLevel.getString("itemToString", "");
            item = new Gson().fromJson(itemToString, Alarm_rowItem.class);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Both lists are read only when the alarmTones key exists; the support statements are
        // assumed to be stored alongside it.
        if (sharedPreferences.contains("alarmTones")) {
            Gson gson = new Gson();
            String string = sharedPreferences.getString("alarmTones", "");
            String[] storedTexts = gson.fromJson(string, String[].class);
            alarmTones = new ArrayList<String>(Arrays.asList(storedTexts));
            alarmTones = gson.fromJson(string, ArrayList.class);
             string = sharedPreferences.getString("supportStatments", "");
             storedTexts = gson.fromJson(string, String[].class);
            supportStatments = new ArrayList<String>(Arrays.asList(storedTexts));
            supportStatments = gson.fromJson(string, ArrayList.class);
        }
        Random rand = new Random();
        // nextInt(n) returns 0..n-1, e.g. four phrases give an index from 0 to 3; it throws for n
        // = 0, so each list needs at least one entry.
        alarmTonesIndextoSpeak=rand.nextInt(alarmTones.size());
        positiveSupportIndex=rand.nextInt(supportStatments.size());
        // Stored as text in minutes, default "5".
        int snooze_interval_value =Integer.parseInt(sharedPreferences_alarmLevel.getString("snoozeInterval", "5"));
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        pattern = new long[]{0, 1000, 300};
        // Vibration is on unless the alarm explicitly saved false.
        if (sharedPreferences_alarmLevel.getBoolean("vibrate", true)) {
            vibrate = true;
        }
        snoozeController = new SnoozeController(snooze_interval_value, getApplicationContext());
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "final_Statement_ID");
        map2.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "wakingUpSpeaking");
        // Saved before forcing maximum volume; it is restored on snooze or after the final
        // statement finishes.
        previous_Media_volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // Both handlers are created on the main thread, so their runnables run there.
        mHandler = new Handler();
        positiveStatementHandler = new Handler();
        startSpeakingNow();
        button_I_am_Up = findViewById(R.id.stopTalking_button);
        button_snooze = findViewById(R.id.button_snooze);
        // Hidden until the first wake-up utterance starts, which onStart in the progress listener
        // reports.
        button_I_am_Up.setVisibility(View.INVISIBLE);
        button_snooze.setVisibility(View.INVISIBLE);
        button_I_am_Up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping speech clears the queued wake-up phrases, and removing mAction stops
                // new ones being added ahead of the closing statement.
                tts.stop();
                mHandler.removeCallbacks(mAction);
                if (vibrate) {
                vibrator.cancel();}
                // Clears the notification with ID 2.
                notificationManager.cancel(2);
                if (item != null) {
                    // Only one-shot alarms are switched off; repeating alarms keep their status.
                    if(!item.isRepeat()){
                    item.setAlarm_status(false);
                    sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(item)).apply();
                    }
                }
                positiveStatementHandler.postDelayed(runnable_speakPositive, 100);
                button_I_am_Up.setVisibility(View.INVISIBLE);
                button_snooze.setVisibility(View.INVISIBLE);
            }
        });
        button_snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mAction);
                tts.stop();
                if (vibrate) {

                vibrator.cancel();
            }
                assert notificationManager!= null;
                notificationManager.cancel(2);
                if (item != null) {
                    // Status stays true on snooze so the alarm remains active for the rescheduled
                    // broadcast.
                    item.setAlarm_status(true);
                    sharedPreferences_alarmLevel.edit().putString("itemToString", new Gson().toJson(item)).apply();
                }

                // The snooze broadcast is scheduled and the music volume restored before closing.
                // The activity then finishes at once and shows the ad only if it has already loaded.
                snoozeController.setSnooze(alarm_No);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previous_Media_volume, 0);
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {

                    finish();
                }
            }
        });
    }


    /**
     * Speaks the chosen phrase and reposts itself every 3000 ms; with QUEUE_ADD, a phrase longer
     * than three seconds makes repeats queue behind it. The loop ends only when a button handler
     * or onDestroy removes it.
     */
    Runnable mAction = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(alarmTones.get(alarmTonesIndextoSpeak), TextToSpeech.QUEUE_ADD, bundle, "wakingUpSpeaking");
            } else
                tts.speak(alarmTones.get(alarmTonesIndextoSpeak), TextToSpeech.QUEUE_ADD, map2);
            mHandler.postDelayed(mAction, 3000);
        }
    };


    /**
     * Creates the speech engine; speech, vibration and the loop all begin from its onInit
     * callback, not from here.
     */
    public void startSpeakingNow() {
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {

                // Voice settings are applied only when UK English is available. The progress
                // listener, vibration and the speech loop start on any successful init.
                if (status == TextToSpeech.SUCCESS) {
                    Locale locale = Locale.UK;
                    int result = tts.isLanguageAvailable(locale);
                    // tts is an object of textToSpeech Class.
                    if (result >= TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(locale);
                        tts.setPitch(0.85f);
                        tts.setSpeechRate(0.85f);
                        ready = true;
                    }
                        // Shows the buttons once the wake-up speech starts and closes the screen after the final statement
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                if (utteranceId.equals("wakingUpSpeaking")) {
                                    Handler mainHandler = new Handler(Looper.getMainLooper());

                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            button_I_am_Up.setVisibility(View.VISIBLE);
                                            button_snooze.setVisibility(View.VISIBLE);
                                        }
                                    };
                                    mainHandler.post(myRunnable);
                                }
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // Completion of wake-up phrases is ignored; only the closing
                                // statement closes the screen.
                                if (utteranceId.equals("final_Statement_ID")) {
                                    try {
                                        // Pauses 700 ms on the callback thread before the volume
                                        // drops back and the activity closes.
                                        Thread.sleep(700);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previous_Media_volume, 0);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        finishAndRemoveTask();
                                    } else {

                                        finish();
                                    }
                                }
                            }
                            @Override
                            public void onError(String utteranceId) {
                            }           });

                    // Pattern {0, 1000, 300} with repeat index 0 starts at once, buzzes 1000 ms,
                    // pauses 300 ms and loops until cancelled.
                    if (vibrate) {
                    vibrator.vibrate(pattern, 0);  }
                    // The first wake-up phrase is spoken 500 ms after initialisation.
                    mHandler.postDelayed(mAction, 500);

                } else {
                    // On failure no loop or vibration starts and the buttons never appear; the
                    // user is sent to the system speech-data installer instead.
                    ready = false;
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
            }
        });

    }
}
