package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.store.AppRecord;
import app.store.AppRepository;
import app.store.AppSummary;
import app.store.GroupEntry;
import app.sync.ApiClient;

/** Master edition, signed-up user: the list's edit mode, each change sent to the server and kept. */
@RunWith(RobolectricTestRunner.class)
public class MasterListEditTest {
    /**
     * JUnit starts and stops the server around the test.
     */
    @Rule public MasterServer master = new MasterServer();

    /** Drag Alpha to the end (Done saves the order), favourite on for two and off for one, move one to a group. */
    @Test
    public void editList() throws Exception {
        MasterServer.signUp("order@example.com", "1,7,13,19");
        Activity setup = Robolectric.buildActivity(Activity.class).setup().get();
        // Saved in this order, so the list starts as Alpha, Beta, Gamma.
        MasterServer.saveSlots(setup, "Alpha", "Beta", "Gamma");
        GroupEntry work = new GroupEntry();
        work.name = "Work";
        assertNull(new ApiClient(setup).writeGroup(work));
        ListActivity list = MasterServer.openList();
        ListView rows = list.findViewById(R.id.listViewDefault);
        PPRToolBar tools = list.findViewById(R.id.tool_bar);

        select(list);
        // Alpha's handle is pressed, the finger passes over rows 1 and 2 and lifts on row 2,
        // leaving Beta, Gamma, Alpha.
        View move = rows.getChildAt(0).findViewById(R.id.imageMove);
        move.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int row = 1; row < 3; row++) {
            float y = rows.getChildAt(row).getTop() + 5;
            rows.dispatchTouchEvent(MotionEvent.obtain(0, row * 100, MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 5, rows.getChildAt(2).getTop() + 5, 0));
        ((PPRTitleBar) list.findViewById(R.id.title_bar)).getButtonRight().performClick();
        assertEquals("Beta\nGamma\nAlpha\n", Screens.rowTexts(list));

        // After the drag Beta is row 0 and Gamma row 1: both become favourites, then Beta alone is
        // turned off, and Gamma is moved to Work.
        select(list, 0, 1);
        tools.getButton(PPRToolBar.ToolButton.NO_2).performClick();
        assertEquals("Added to favorites.", Screens.ok());
        select(list, 0);
        tools.getButton(PPRToolBar.ToolButton.NO_2).performClick();
        assertEquals("Removed from favorites.", Screens.ok());
        select(list, 1);
        tools.getButton(PPRToolBar.ToolButton.NO_3).performClick();
        Activity picker = Screens.next(list);
        Screens.pickGroup(picker, work);
        shadowOf(list).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("The slots were moved.", Screens.ok());

        // A full sync (long press on the drawer's sync button) keeps what the server was sent.
        list.findViewById(R.id.buttonServerSync).performLongClick();
        TextView syncText = list.findViewById(R.id.textServerSync);
        // The sync runs in the background, so its status text is polled until it no longer reads
        // "Synchronizing".
        Screens.waitFor(() -> !syncText.getText().toString().startsWith("Synchronizing"));
        assertEquals("Beta\nGamma\nAlpha\n", Screens.rowTexts(list));
        ApiClient api = new ApiClient(list);
        assertNull(api.syncData("-1"));
        Map<String, AppRecord> server = new HashMap<>();
        // Keyed by name, so the slot names must all differ.
        for (AppRecord slot : api.readApps(new ArrayList<>())) server.put(slot.name, slot);
        // Every local slot must agree with the server on index, favourite and group after the full
        // sync.
        for (AppSummary local : new AppRepository(list).searchByName("")) {
            AppRecord remote = server.get(local.name);
            assertEquals(local.index, remote.appIndex);
            assertEquals(local.favorite, remote.favorite);
            assertEquals(local.groupIdentify, remote.groupIdentify);
        }
        assertEquals(0, server.get("Beta").favorite);
        assertNotEquals(0, server.get("Gamma").favorite);
        assertEquals(work.identify, server.get("Gamma").groupIdentify);
        // Alpha was never moved, so it keeps the empty group.
        assertEquals("", server.get("Alpha").groupIdentify);
    }

    /** Edit mode on (toolbar 4), then ticks the rows at the given positions. */
    private static void select(ListActivity list, int... positions) {
        Screens.tool(list, PPRToolBar.ToolButton.NO_4);
        ListView rows = list.findViewById(R.id.listViewDefault);
        for (int position : positions) rows.getChildAt(position).findViewById(R.id.checkboxSelect).performClick();
    }
}
