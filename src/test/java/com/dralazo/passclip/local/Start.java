package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.SplashActivity;
import com.dralazo.passclip.local.Activity.Main.TopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches SplashActivity, as the launcher does, and prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // With no trial flag set, the start is expected to open TopActivity.
        assertEquals(TopActivity.class, firstScreen().getClass());
    }

    /** Once the terms are accepted (Local: the trial flag is "1"), the start opens the list. */
    @Test
    public void startAccepted() {
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
        // A bare Activity serves only as the context that AppConfig.init and SettingStore take.
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.init(any);
        // This is written before firstScreen() builds the splash, so the start already sees the
        // accepted terms.
        new SettingStore(any).setTrialMode("1");
        assertEquals(ListActivity.class, firstScreen().getClass());
    }

    private static Activity firstScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash is built and set up first, so the screen it hands on is the one a launch
        // reaches.
        Activity first = Screens.next(splash);
        System.out.println("First screen: " + first.getClass().getSimpleName());
        System.out.println(Screens.texts(first));
        return first;
    }
}
