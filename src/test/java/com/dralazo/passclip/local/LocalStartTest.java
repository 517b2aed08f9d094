package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Activate.TrialPatternActivity;
import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.TopActivity;
import com.dralazo.passclip.local.Utilties.PassClipUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Local edition's first steps: accepting the terms and registering the pattern. */
@RunWith(RobolectricTestRunner.class)
public class LocalStartTest {

    @Before
    public void local() {
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
    }

    /** Top: the support button and the notice's Description send browser intents; Next stores the trial flag, opens the list. */
    @Test
    public void acceptTheTerms() {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.findViewById(R.id.buttonSupportSite).performClick();
        // The support page is the configured base URL plus "support".
        assertEquals(AppConfig.Config.baseUrl + "support", shadowOf(top).getNextStartedActivity().getDataString());

        top.findViewById(R.id.buttonLogin).performClick();
        // The login button shows an overlay; its Description opens the terms of use in a browser.
        Screens.overlay(top).findViewById(R.id.buttonDescription).performClick();
        Intent terms = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(AppConfig.Config.baseUrl + "passclip_l_tos", terms.getDataString());
        // Next reads as the Agree label on this notice.
        assertEquals(top.getString(R.string.LS_TOP_Agree), ((TextView) Screens.overlay(top).findViewById(R.id.buttonNext)).getText().toString());

        Screens.overlay(top).findViewById(R.id.buttonNext).performClick();
        // Accepting stores the trial flag "1", which Splash later treats as terms accepted.
        assertEquals("1", new SettingStore(top).getTrialMode());
        assertEquals(ListActivity.class, Screens.next(top).getClass());
        assertTrue(top.isFinishing());
    }

    /** TrialPattern: three cells leave Next off and ask for the fourth; four store the pattern and its sort table. */
    @Test
    public void registerThePattern() {
        TrialPatternActivity screen = Robolectric.buildActivity(TrialPatternActivity.class).setup().get();
        Button next = screen.findViewById(R.id.buttonRegister);
        // Three cells are too few: a pattern needs four before Next is enabled.
        Screens.tap(screen, "1,7,13");
        assertFalse(next.isEnabled());
        assertTrue(Screens.texts(screen).contains(screen.getString(R.string.LS_TPT_Description3)));

        Screens.tap(screen, "19");
        assertTrue(next.isEnabled());
        next.performClick();
        SettingStore settings = new SettingStore(screen);
        assertEquals("1,7,13,19", settings.getPattern());
        // The sort table follows from the pattern alone; the same pattern always gives the same
        // table.
        assertEquals(PassClipUtils.shuffledNumberList("1,7,13,19"), settings.getSortTable());
        assertEquals(screen.getString(R.string.LS_P01_RegisteredPattern), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The negative button closes the message; the screen finishes once the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
