/*
 * Robolectric tests of the app's start flow: the launcher routes a user with no "userName"
 * preference to the name prompt and otherwise to the list, and the prompt rejects an empty name
 * but saves a real one. Each test builds an activity with Robolectric.setupActivity, drives it,
 * then checks the prefs object inherited from AppTest and the next intent recorded by the
 * activity's shadow.
 */
package com.elrevex.tech.alarmslist;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private String started(Class<? extends android.app.Activity> activity) {
        // Setup runs the activity through its start-up callbacks, so an intent it starts on launch
        // is already recorded here.
        Intent intent = shadowOf(Robolectric.setupActivity(activity)).getNextStartedActivity();
        return intent.getComponent().getClassName();
    }

    @Test
    public void theLauncherOpensTheNamePromptForANewUserAndTheListOnceANameIsSaved() {
        assertEquals(MainActivity.class.getName(), started(LuncherActivity.class));
        // commit writes synchronously, so the second launcher reads the saved name.
        prefs.edit().putString("userName", "Sam").commit();
        assertEquals(MainActivityList.class.getName(), started(LuncherActivity.class));
    }

    @Test
    public void theNamePromptKeepsAnEmptyNameOutAndSavesAName() {
        MainActivity prompt = Robolectric.setupActivity(MainActivity.class);
        EditText name = prompt.findViewById(R.id.editText_userName);
        name.setText("");
        clickSave(prompt);
        assertEquals("Please Enter uour Name ", ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isFinishing());
        assertFalse(prefs.contains("userName"));

        name.setText("Sam");
        clickSave(prompt);
        assertEquals("Sam", prefs.getString("userName", ""));
        String tones = prefs.getString("alarmTones", "");
        // The tones are stored as a JSON string array with four entries.
        assertEquals(4, new Gson().fromJson(tones, String[].class).length);
        assertTrue(tones.contains("Sam"));
        assertEquals(MainActivityList.class.getName(), shadowOf(prompt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prompt.isFinishing());
    }

    /** The prompt's button, next to the name field, is bound to callMain by the layout. */
    private void clickSave(MainActivity prompt) {
        // Index 1 depends on the layout placing the button second inside the name field's parent.
        ViewGroup form = (ViewGroup) prompt.findViewById(R.id.editText_userName).getParent();
        ((Button) form.getChildAt(1)).performClick();
    }
}
