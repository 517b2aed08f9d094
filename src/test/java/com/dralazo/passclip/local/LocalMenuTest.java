package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.Activity.Main.SplashActivity;
import com.dralazo.passclip.local.Activity.Main.TopActivity;
import com.dralazo.passclip.local.Activity.Setting.Setting01Activity;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.AppConfig;
import app.store.AppRecord;
import app.store.AppRepository;
import app.store.SettingStore;

/** Local edition: the drawer and App info, Settings, links the app refuses. */
@RunWith(RobolectricTestRunner.class)
public class LocalMenuTest {
    /**
     * Base of the web pages the drawer and App info rows open.
     */
    private static final String WEB = "http://localhost:8765/web/";

    @Before
    public void local() {
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
    }

    /** Terms accepted, then the launcher: the list. */
    private Activity openList() {
        // A bare Activity is only the context for AppConfig.init and the settings store.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.init(host);
        // "1" is the flag that accepting the terms stores.
        new SettingStore(host).setTrialMode("1");
        return Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** The menu button, then frames drawn until the drawer has slid open (Robolectric draws none itself). */
    private ListView openDrawer(Activity list) {
        ((PPRTitleBar) list.findViewById(R.id.title_bar)).getButtonLeft().performClick();
        // Frames are drawn by hand onto this canvas; 20 rounds of 50 ms move the clock 1 s, long
        // enough for the drawer to open.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list.getWindow().getDecorView().draw(canvas);
        }
        return list.findViewById(R.id.listViewMenu);
    }

    /** Taps row {@code row} of a list and starts the screen it opens. */
    private static Activity tap(Activity screen, ListView rows, int row) {
        // The row's view is built from the adapter because the list is not laid out; the row index
        // also serves as the id.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        return Screens.next(screen);
    }

    @Test
    public void drawerAndAppInfoRowsOpenTheirPages() {
        Activity list = openList();
        ListView drawer = openDrawer(list);
        assertEquals("Add slot\nSettings\nHelp\nApp information\n", Screens.texts(list));

        // Drawer rows count from Settings: 0 Settings, 1 Help, 2 App information.
        assertEquals(Setting01Activity.class, tap(list, drawer, 0).getClass());
        assertEquals(WEB + "help_for_passclip_l", Screens.page(tap(list, drawer, 1)));
        Activity info = tap(list, drawer, 2);
        assertTrue(Screens.texts(info).contains("Version 2.3.0\nTerms of use\nPrivacy policy\nCopyright information\n"));

        ListView rows = info.findViewById(R.id.listViewAppInfo);
        assertNull(tap(info, rows, 0));   // the version row opens nothing
        Activity terms = tap(info, rows, 1);
        assertTrue(Screens.texts(terms).startsWith("Terms of use\n"));
        assertEquals(WEB + "passclip_l_tos", Screens.page(terms));
        assertEquals(WEB + "privacy-policy", Screens.page(tap(info, rows, 2)));
        assertEquals("file:///android_asset/CopyrightInfo.html", Screens.page(tap(info, rows, 3)));
    }

    @Test
    public void settingsKeepTheSwitchesAndResetWipesEverything() {
        Activity list = openList();
        SettingStore settings = new SettingStore(list);
        settings.setPattern("1,7,13,19");
        AppRecord slot = new AppRecord();
        slot.appType = "passlogic";
        slot.name = "Bank";
        // Only the name and secret; enough for reset to have a slot to erase.
        slot.totpParameterString = "name=Bank\nsecret=12345678901234567890";
        assertNull(AppRecord.saveApp(list, slot));

        Activity setting = tap(list, openDrawer(list), 0);
        ((Switch) setting.findViewById(R.id.switchClipboard)).performClick();
        // The screen is closed and built again so the switch state is read back from storage, not
        // from the old view.
        setting.finish();
        setting = Robolectric.buildActivity(Setting01Activity.class).setup().get();
        assertTrue(Screens.texts(setting).endsWith("Copy with the clipboard\nChange pattern\nReset the app\n"));
        // On by default, so the single click turned it off.
        assertFalse(((Switch) setting.findViewById(R.id.switchClipboard)).isChecked());

        setting.findViewById(R.id.resetApp).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset the app and erase all data on this device?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // the 1 s "Resetting…" indicator
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        // The list started Settings for a result; on RESULT_OK after a reset it closes and opens
        // the start screen.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(list.isFinishing());
        Activity top = Screens.next(list);
        assertEquals(TopActivity.class, top.getClass());
        assertEquals("The app was reset.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        settings = new SettingStore(top);
        // After reset: trial flag 0, bingo mode 0, clipboard back on (1), and no pattern, giving
        // "0|0|1|".
        assertEquals("0|0|1|", settings.getTrialMode() + "|" + settings.getBingoMode() + "|" + settings.getClipboard() + "|" + settings.getPattern());
        assertEquals(0, new AppRepository(top).count());
    }

    @Test
    public void refusedLinksShowTheMessageThenTheStartScreen() {
        // terms not accepted: a passlogic link is refused with the message, OK leads to the start
        Activity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("passclip-l://passlogic/?AAAA"))).setup().get();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This PassLogic code cannot be used.", shadowOf(message).getMessage());
        // Nothing starts until the message is closed.
        assertNull(shadowOf(scheme).getNextStartedActivity());
        message.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two screens on from the link screen comes the start screen.
        assertEquals(TopActivity.class, Screens.next(Screens.next(scheme)).getClass());

        // a host the Local edition doesn't handle (web link form), terms accepted: the start screen
        openList();
        scheme = Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://appscheme-l.passclip.com/?mode=collaboration&query=code%3D1"))).setup().get();
        assertTrue(scheme.isFinishing());
        // With the terms accepted the same two hops end on the list.
        assertEquals(ListActivity.class, Screens.next(Screens.next(scheme)).getClass());
    }
}
