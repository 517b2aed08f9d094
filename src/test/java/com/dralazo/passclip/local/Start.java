package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity first = Screens.next(splash);
        System.out.println("First screen: " + first.getClass().getSimpleName());
        System.out.println(Screens.texts(first));
        assertEquals(TopActivity.class, first.getClass());
    }
}
