package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dralazo.passclip.local.Activity.Default.DetailActivity;
import com.dralazo.passclip.local.Activity.Main.SplashActivity;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.Totp;
import com.dralazo.passclip.local.View.PPRPatternView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.AppConfig;
import app.store.AppRecord;
import app.store.AppRepository;
import app.store.GroupEntry;
import app.sync.ApiClient;

/** Local edition: a one-time-code slot in the list and in Detail. */
@RunWith(RobolectricTestRunner.class)
public class LocalListTest {
    /**
     * A 30 s step, so the code may change during the test; description becomes the account and
     * extra2 the name.
     */
    private static final String CODE = "name=Bank\nsecret=12345678901234567890\ndigits=6\nperiodSeconds=30\n"
            + "timeMode=Currently\ndescription=alice\nextra2=Bank";
    /**
     * Pattern cell numbers; the cells' view tags are these numbers as strings.
     */
    private static final int[] PATTERN = {1, 7, 13, 19};

    @Before
    public void local() {
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
    }

    /** The code of the slot at the start, or (when the 30 s step ended meanwhile) now. */
    private static void assertCode(String before, ClipSettings code, String shown) {
        // Accepts either the code from before the list opened or the current one, since a 30 s
        // step can end in between.
        assertTrue(shown, shown.equals(before) || shown.equals(Totp.generate(code)));
    }

    @Test
    public void listAndDetailOfAOneTimeCodeSlot() {
        // terms accepted, a pattern registered and a slot stored as the passlogic import does
        Activity host = Screens.acceptedWithPattern("1,7,13,19");
        AppRecord slot = new AppRecord();
        slot.appType = "passlogic";
        slot.totpParameterString = CODE;
        // Filled the way the passlogic import fills a slot: account from description, name from
        // extra2, password the current code.
        ClipSettings code = slot.getTotp();
        slot.account = code.description;
        slot.name = code.extra2;
        slot.password = Totp.generate(code);
        GroupEntry group = new GroupEntry(); // kept in a group of its own (no account: no server)
        group.name = "Banks";
        // null means no error; without an account nothing is sent to a server.
        assertNull(new ApiClient(host).writeGroup(group));
        slot.groupIdentify = group.identify;
        assertNull(AppRecord.saveApp(host, slot));
        // The slot keeps its group after saving.
        assertEquals(group.identify, new AppRepository(host).findById(slot.appId).groupIdentify);

        // With the terms accepted and a pattern registered, Splash goes straight on to the list.
        Activity list = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertTrue(Screens.texts(list).contains("\nBank\n"));
        // Taken before Detail opens; assertCode allows for a step ending after this point.
        String before = Totp.generate(code);
        ListView slots = list.findViewById(R.id.listViewDefault);
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        Activity detail = Screens.next(list);
        assertEquals(DetailActivity.class, detail.getClass());
        assertTrue(Screens.texts(detail).startsWith("Bank\nUser name: alice\n"));

        // the code, two digits a cell, on the first three pattern cells
        PPRPatternView grid = detail.findViewById(R.id.tableBingo);
        assertCode(before, code, Screens.cells(detail, "1,7,13"));
        TextView countdown = detail.findViewById(R.id.textTacpTime);
        // The countdown reads "N sec"; within a 30 s step N is between 1 and 30.
        int seconds = Integer.parseInt(countdown.getText().toString().replace(" sec", ""));
        assertTrue(seconds >= 1 && seconds <= 30);

        // picking those cells opens the copy menu; Copy puts the code on the clipboard
        for (int i = 0; i < 3; i++) {
            // Only ACTION_DOWN is sent; touching the three code cells is what opens the copy menu.
            grid.findViewWithTag(String.valueOf(PATTERN[i]))
                    .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 0 of the copy menu is Copy.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertCode(before, code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a running code keeps the screen open past its step: the countdown starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds + 1));
        // Still open after the step ends, one second past the countdown.
        assertFalse(detail.isFinishing());
        assertTrue(countdown.getText().toString().matches("\\d+ sec"));
        ((PPRTitleBar) detail.findViewById(R.id.title_bar)).getButtonLeft().performClick();
        assertTrue(detail.isFinishing());
    }
}
