package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import app.store.AppRecord;
import app.store.GroupEntry;
import app.sync.ApiClient;

import com.dralazo.passclip.local.Activity.Default.DetailActivity;
import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Master edition, a signed-up user: filtering the slot list, the memo. */
@RunWith(RobolectricTestRunner.class)
public class MasterFilterMemoTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own
     * MasterServer rule.
     */
    @Rule public MasterServer master = new MasterServer();
    private Activity app;

    @Before
    public void signUp() {
        // Signs up before any activity is built; the plain Activity below serves only as the
        // Context for saveApp and ApiClient.
        MasterServer.signUp("filter@example.com", "1,7,13,19");
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A slot saved the way the edit flow saves it (server first, then the local store). */
    private AppRecord slot(String name, int favorite, String group) {
        AppRecord r = new AppRecord();
        r.name = name;
        r.password = "ab12cd34";
        r.rand = "0123456789abcdef0123456789abcdef0123456789abcdef";
        r.favorite = favorite;
        r.groupIdentify = group;
        // A null result is the success case for saveApp; any returned value fails the test here.
        assertNull(AppRecord.saveApp(app, r));
        return r;
    }

    private static String shown(Activity a) {
        // Idling the main looper first lets posted list updates run, so a filter just typed is
        // applied before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return Screens.texts(a);
    }

    @Test
    public void filtersByNameFavouritesAndGroup() {
        GroupEntry work = new GroupEntry();
        work.name = "Work";
        assertNull(new ApiClient(app).writeGroup(work));
        slot("Mail", 0, "");
        // Any nonzero favorite marks a favourite; Mail and Office keep 0.
        slot("Bank", 1700000000, "");
        slot("Office", 0, work.identify);
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        String all = shown(list);
        assertTrue(all.contains("Bank") && all.contains("Mail") && all.contains("Office"));

        EditText filter = list.findViewById(R.id.editFilter);
        filter.setText("Ma");
        String byName = shown(list);
        assertTrue(byName.contains("Mail"));
        assertFalse(byName.contains("Bank") || byName.contains("Office"));

        // Emptied first, so the favourites check below is not also narrowed by the name filter.
        filter.setText("");
        Screens.tool(list, PPRToolBar.ToolButton.NO_2);
        String favourites = shown(list);
        assertTrue(favourites.contains("Favorites") && favourites.contains("Bank"));
        assertFalse(favourites.contains("Mail") || favourites.contains("Office"));

        Screens.tool(list, PPRToolBar.ToolButton.NO_1);
        Activity groups = Screens.next(list);
        ListView rows = groups.findViewById(R.id.listViewDefault);
        shown(groups);
        // The group check below relies on row 0 being the Work group.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(groups.isFinishing());
        // Robolectric does not hand results between activities, so the picker's result code is
        // passed back by hand.
        shadowOf(list).receiveResult(groups.getIntent(), shadowOf(groups).getResultCode(), null);
        String inGroup = shown(list);
        assertTrue(inGroup.contains("Work") && inGroup.contains("Office"));
        assertFalse(inGroup.contains("Mail") || inGroup.contains("Bank"));
    }

    /** Detail's memo button, after the pattern check, opens the memo of the slot. */
    private static Activity openMemo(Activity detail) {
        Screens.tool(detail, PPRToolBar.ToolButton.NO_1);
        Intent pattern = shadowOf(detail).getNextStartedActivityForResult().intent;
        // The pattern screen is answered with RESULT_OK directly; no pattern is drawn.
        shadowOf(detail).receiveResult(pattern, Activity.RESULT_OK, null);
        return Screens.next(detail);
    }

    @Test
    public void writesSavesAndDeletesTheMemo() {
        AppRecord mail = slot("Mail", 0, "");
        Intent show = new Intent(app, DetailActivity.class).putExtra("app_id", mail.appId);
        Activity detail = Robolectric.buildActivity(DetailActivity.class, show).setup().get();

        Activity memo = openMemo(detail);
        assertTrue(Screens.texts(memo).contains("Mail"));
        ((EditText) memo.findViewById(R.id.editAppMemo)).setText("PIN 4321 at the counter");
        ((PPRTitleBar) memo.findViewById(R.id.title_bar)).getButtonRight().performClick();
        assertEquals(app.getString(R.string.LS_MM1_SaveFinish), Screens.ok());
        assertEquals(Activity.RESULT_OK, shadowOf(memo).getResultCode());
        // The memo reaches the local store, not only the screen.
        assertEquals("PIN 4321 at the counter", AppRecord.findApp(app, mail.appId).memo);

        memo = openMemo(detail);
        assertEquals("PIN 4321 at the counter", ((EditText) memo.findViewById(R.id.editAppMemo)).getText().toString());
        Screens.tool(memo, PPRToolBar.ToolButton.NO_1);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.LS_MM1_DeleteFinish), Screens.ok());
        assertTrue(memo.isFinishing());
        // A deleted memo is stored as an empty string, not null.
        assertEquals("", AppRecord.findApp(app, mail.appId).memo);

        // A save that fails (the server is gone) leaves the typed memo unsaved: leaving asks first.
        memo = openMemo(detail);
        master.server.stop();
        ((EditText) memo.findViewById(R.id.editAppMemo)).setText("PIN 9876");
        ((PPRTitleBar) memo.findViewById(R.id.title_bar)).getButtonRight().performClick();
        // The failed save's message is not checked.
        Screens.ok();
        ((PPRTitleBar) memo.findViewById(R.id.title_bar)).getButtonLeft().performClick();
        assertEquals(app.getString(R.string.LS_MM1_ConfirmBack), Screens.ok());
        // The memo screen stays open while the leaving question is unanswered.
        assertFalse(memo.isFinishing());
    }
}
