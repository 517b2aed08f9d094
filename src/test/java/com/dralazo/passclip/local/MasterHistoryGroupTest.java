package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.store.AppRecord;
import app.store.GroupEntry;
import app.sync.ApiClient;

import com.dralazo.passclip.local.Activity.Default.DetailActivity;
import com.dralazo.passclip.local.Activity.Default.GroupListActivity;
import com.dralazo.passclip.local.Activity.Default.HistoryActivity;
import com.dralazo.passclip.local.Utilties.HistoryList;
import com.dralazo.passclip.local.Utilties.SettingsStore;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Master edition, a signed-up user: password history, groups. */
@RunWith(RobolectricTestRunner.class)
public class MasterHistoryGroupTest {
    @Rule public MasterServer master = new MasterServer();
    private Activity app;

    @Before
    public void signUp() {
        MasterServer.signUp("groups@example.com", "1,7,13,19");
        app = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the title bar's right button, then idles so whatever the tap posted has run.
     */
    private static void right(Activity a) {
        ((PPRTitleBar) a.findViewById(R.id.title_bar)).getButtonRight().performClick();
        idle();
    }

    /**
     * getChildAt counts only children already laid out, so the list is idled first; position is a
     * visible-row index.
     */
    private static View row(Activity a, int listId, int position, int viewId) {
        idle();
        return ((ListView) a.findViewById(listId)).getChildAt(position).findViewById(viewId);
    }

    private String storedHistory(String appId) {
        StringBuilder out = new StringBuilder();
        // Passwords in the order getEntries gives, joined by single spaces; an empty history
        // yields "".
        for (SettingsStore entry : new HistoryList(AppRecord.findApp(app, appId).history).getEntries()) {
            out.append(entry.password).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void changedPasswordsLeaveHistoryShownAndDeletedEntryByEntry() {
        AppRecord mail = new AppRecord();
        mail.name = "Mail";
        mail.password = "ab12cd34";
        mail.rand = "0123456789abcdef0123456789abcdef0123456789abcdef";
        assertNull(AppRecord.saveApp(app, mail));
        // The first save plus three changes leave three old passwords in history: ab12cd34,
        // ef56gh78 and ij90kl12, with mn34op56 current.
        for (String password : new String[] {"ef56gh78", "ij90kl12", "mn34op56"}) {
            AppRecord changed = AppRecord.findApp(app, mail.appId);
            changed.password = password;
            assertNull(AppRecord.saveApp(app, changed));
        }
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("app_id", mail.appId)).setup().get();
        Screens.tool(detail, PPRToolBar.ToolButton.NO_4);
        detail.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_history));
        ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        HistoryActivity history = screen.get();
        ListView rows = history.findViewById(R.id.listviewMain);
        idle();
        assertEquals(3, rows.getCount());

        // Row 1 holds ef56gh78, as the check on the entry screen shows.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Paused now and resumed after the result, as on a real return, so the list is reloaded
        // before its rows are counted.
        screen.pause();
        Activity entry = Screens.next(history);
        assertEquals("ef56gh78", Screens.cells(entry, "1,7,13,19"));
        Screens.tool(entry, PPRToolBar.ToolButton.NO_1);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.ok();
        // Robolectric does not pass results back, so the entry screen's result code is handed over
        // here.
        shadowOf(history).receiveResult(entry.getIntent(), shadowOf(entry).getResultCode(), null);
        screen.resume();
        idle();
        assertEquals(2, rows.getCount());
        // ef56gh78 is gone; the other two keep their stored order.
        assertEquals("ab12cd34 ij90kl12", storedHistory(mail.appId));

        // A second delete, in the list itself, removes the row it names and brings none back.
        Screens.tool(history, PPRToolBar.ToolButton.NO_1);
        // Row 0 is ab12cd34 here; it is the one removed below.
        row(history, R.id.listviewMain, 0, R.id.radiobuttonSelect).performClick();
        row(history, R.id.listviewMain, 0, R.id.buttonDelete).performClick();
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.ok();
        assertEquals(1, rows.getCount());
        assertEquals("ij90kl12", storedHistory(mail.appId));
    }

    /**
     * Types the name, picks the colour and saves in the group edit screen, then hands its result back.
     * The server answers only once the tap on Save has returned: the save does not hold up the screen.
     */
    private void saveGroup(GroupListActivity list, Activity edit, String name, int colour) {
        ((EditText) edit.findViewById(R.id.editGroupName)).setText(name);
        edit.findViewById(colour).performClick();
        // The lock on master.server is held through the tap; the success dialog is awaited only
        // after it is let go, since the server answers later.
        synchronized (master.server) {
            right(edit);
        }
        // The dialog appears only after the server has answered, so it is polled for rather than
        // checked at once.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Screens.ok();
        assertTrue(edit.isFinishing());
        shadowOf(list).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        idle();
    }

    /** The colour a row part or swatch is painted with. */
    private static int colour(View view) {
        // The cast holds only for views painted with a GradientDrawable; the default colour of its
        // ColorStateList is read.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The groups the server holds, "name colour" in the order of their index. */
    private String serverGroups() {
        ApiClient api = new ApiClient(app);
        // Syncs first so readGroups reflects what the server now holds.
        assertNull(api.syncData("-1"));
        StringBuilder out = new StringBuilder();
        api.readGroups(null).stream().filter(g -> !g.identify.matches("All|Favorite|Default"))   // the account's reserved groups
                .sorted((a, b) -> a.gpindex - b.gpindex)
                .forEach(g -> out.append(g.name).append(' ').append(g.color).append(' '));
        return out.toString().trim();
    }

    @Test
    public void createsEditsReordersAndDeletesGroups() {
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        right(list);
        Activity edit = Screens.next(list);
        // Swatch 11 is D70C18; Home, saved with it, shows on the server as "Home D70C18".
        assertEquals(Color.parseColor("#D70C18"), colour(edit.findViewById(R.id.imageviewColor11)));
        // Saving with an empty name only sets the field error; the screen stays open.
        right(edit);
        assertEquals(app.getString(R.string.LS_G01_ErrorInputNecessary, app.getString(R.string.LS_CMN_GroupName)),
                ((EditText) edit.findViewById(R.id.editGroupName)).getError().toString());
        saveGroup(list, edit, "Home", R.id.imageviewColor11);
        right(list);
        saveGroup(list, Screens.next(list), "Work", R.id.imageviewColor22);
        // Rows keep their creation order until a reorder.
        assertEquals("Groups\nHome\nWork\n", Screens.texts(list));
        ListView rows = list.findViewById(R.id.listViewDefault);
        for (int i = 0; i < 2; i++) {   // each row in its own group's colours
            GroupEntry group = (GroupEntry) rows.getItemAtPosition(i);
            assertEquals(group.getColor(), colour(row(list, R.id.listViewDefault, i, R.id.linearColor)));
            assertEquals(group.getDimColor(), colour(row(list, R.id.listViewDefault, i, R.id.linearBackgroudColor)));
        }

        // Edit mode on, then the Work row ticked; toolbar 1 opens the ticked group for editing.
        Screens.tool(list, PPRToolBar.ToolButton.NO_4);
        row(list, R.id.listViewDefault, 1, R.id.checkboxSelect).performClick();
        Screens.tool(list, PPRToolBar.ToolButton.NO_1);
        edit = Screens.next(list);
        assertTrue(Screens.texts(edit).contains("Work"));
        // Swatch 31 gives Office FF5B00, as the server check after the drag shows.
        saveGroup(list, edit, "Office", R.id.imageviewColor31);
        assertEquals("Groups\nHome\nOffice\n", Screens.texts(list));

        // Drag Office by its handle onto the first row, then Done.
        Screens.tool(list, PPRToolBar.ToolButton.NO_4);
        long t = SystemClock.uptimeMillis();
        // Five pixels below the first row's top keeps the drop inside that row.
        int top = rows.getChildAt(0).getTop() + 5;
        // The down event goes to the handle in its own coordinates; the move and up events go to
        // the list in list coordinates.
        row(list, R.id.listViewDefault, 1, R.id.imageMove).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        rows.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5, top, 0));
        rows.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, top, 0));
        // Done saves the order, which the server's gpindex values then follow.
        right(list);
        assertEquals("Groups\nOffice\nHome\n", Screens.texts(list));
        assertEquals("Office FF5B00 Home D70C18", serverGroups());

        // A group that holds a slot can't be deleted; the empty one can.
        AppRecord slot = new AppRecord();
        slot.name = "Desk";
        // Row 0 is Office after the drag.
        slot.groupIdentify = ((GroupEntry) rows.getItemAtPosition(0)).identify;
        assertNull(AppRecord.saveApp(app, slot));
        Screens.tool(list, PPRToolBar.ToolButton.NO_4);
        row(list, R.id.listViewDefault, 0, R.id.checkboxSelect).performClick();
        // In edit mode toolbar 4 deletes; with the group holding Desk ticked it is disabled.
        assertFalse(((PPRToolBar) list.findViewById(R.id.tool_bar)).getButton(PPRToolBar.ToolButton.NO_4).isEnabled());
        row(list, R.id.listViewDefault, 0, R.id.checkboxSelect).performClick();
        // Office unticked and the empty Home ticked, so delete is enabled again.
        row(list, R.id.listViewDefault, 1, R.id.checkboxSelect).performClick();
        Screens.tool(list, PPRToolBar.ToolButton.NO_4);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.LS_GRP_DeleteFinish), Screens.ok());
        assertEquals("Office FF5B00", serverGroups());
        // The sync above brought the account's reserved groups too.
        assertEquals("Groups\nAll\nFavorites\nOffice\nNo group\n", Screens.texts(list));
    }
}
