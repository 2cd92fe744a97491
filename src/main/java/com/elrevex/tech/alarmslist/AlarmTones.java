/*
 * Builds two lists of wake-up texts around the stored user name and saves each as a JSON array in
 * the default shared preferences, under "alarmTones" and "supportStatments". AlarmTonesCreator is
 * the single entry point. It reads "userName" from those same preferences, so the name must be
 * saved first, as MainActivity.callMain does. Both static lists are cleared before filling, so
 * repeated calls rewrite the same four and eight entries instead of appending.
 */
package com.elrevex.tech.alarmslist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AlarmTones {
    private static ArrayList<String> alarmTones=new ArrayList<>();
    private static ArrayList<String> supportStatments=new ArrayList<>();
    private static String userName;
    private static SharedPreferences sharedPreferences;
    public static void AlarmTonesCreator(Context context){
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
        // A missing name gives the empty default, and the texts are then built with nothing in the
        // name slots.
        userName=sharedPreferences.getString("userName","");
        System.out.println("Am  "+userName);
        alarmTones.clear();
        supportStatments.clear();
        String st=userName+"\n \n"+userName+"\n\n wakeUp please \n let me know you waked Up\n  baby "+ userName+"\n \n";
        alarmTones.add(st);
         st=userName+"\n \n"+userName+"\n the world is waiting you \n \n please wakeup\n "+ userName+"\n \n \n just wake up ";
        alarmTones.add(st);
         st=userName+"\n"+userName+"\n\n you are active \n \n waked Up\n "+ userName+"\n \n"+ userName+"\n \n \n you must be active";
        alarmTones.add(st);
         st=" the honey\n "+userName+"\nis sleeping \n \n please wakeup\n "+ userName+"\n \n \n just wake up ";
        alarmTones.add(st);
        // Gson writes the list as a JSON array of strings in insertion order, so a reader must
        // parse it back as a list of strings. apply() saves in the background without blocking
        // this call.
        String json = new Gson().toJson(alarmTones);
        sharedPreferences.edit().putString("alarmTones",json).apply();

         st="A Good message\n from a Good Alarm\n to the nice " + userName+" \nto say  Good morning";
        supportStatments.add(st);
         st="GoodMorning baby\n  be active \n and change the world honey";
        supportStatments.add(st);
         st="This is your morning reminder \n that you are amazing and you can handle anything";
        supportStatments.add(st);
         st="wake up activly and live with pleasure\n \n GoodMorning honey  ";
        supportStatments.add(st);
         st="GoodMorning  \n \n Every day is a new beginning. Take a deep breath, smile, and start again";
        supportStatments.add(st);
         st="GoodMorning \n " + userName+"\n \n Have a great day baby";
        supportStatments.add(st);
         st="GoodMorning" + userName+"\n \n each morning we are born again \n \n so do your best honey";
        supportStatments.add(st);
         st="GoodMorning" +userName+"\n \n  you are important \n \n needed \n \n and unique";
        supportStatments.add(st);
         json = new Gson().toJson(supportStatments);
        sharedPreferences.edit().putString("supportStatments",json).apply();
        }





}
