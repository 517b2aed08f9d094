package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.personaledit.PatternGateActivity;
import app.store.PersonalInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Personal information in a family-name-first locale (Japanese, Master edition). PersonalInfo
 * fixes its labels when the class loads, so the build runs this class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class FamilyNameFirstTest {
    @Rule public MasterServer master = new MasterServer();

    /** The field labelled as the family name comes first and is saved as last_name. */
    @Test
    public void familyNameFieldSavedAsLastName() {
        // The pattern given at sign-up is the one the gate is passed with below; the two strings
        // must stay equal.
        MasterServer.signUp("yamada@example.com", "1,7,13,19");
        Activity gate = Robolectric.buildActivity(PatternGateActivity.class).setup().get();
        // Synced after the gate exists and before the pattern is entered, so the account's data is
        // in place when the edit screen opens.
        MasterServer.sync(gate);
        Screens.passPattern(gate, "1,7,13,19");
        Activity edit = Screens.next(gate);
        // In the ja locale the first row, itemName11, carries the family-name label; name() types
        // the value and returns that label.
        assertEquals("Family name", MasterSettingsTest.name(edit, R.id.itemName11, "Yamada"));
        assertEquals("Given name", MasterSettingsTest.name(edit, R.id.itemName21, "Taro"));
        // save() returns what was sent, so the row order can be checked against last_name and
        // first_name.
        PersonalInfo sent = MasterSettingsTest.save(gate, edit);
        assertEquals("Yamada", sent.lastName);
        assertEquals("Taro", sent.firstName);
    }
}
