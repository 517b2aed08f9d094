package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.store.AppRecord;
import app.store.AppRepository;
import app.store.GroupEntry;
import app.sync.ApiClient;

/** Master edition, signed-up user with pattern 1,7,13,19: add, show and edit, delete and import slots. */
@RunWith(RobolectricTestRunner.class)
public class MasterSlotTest {
    /**
     * Used both to sign up and to say which grid cells show the password.
     */
    private static final String PATTERN = "1,7,13,19";

    @Rule public MasterServer master = new MasterServer();

    /** Adding a slot: list menu add → pattern → E01 → E02 (own rules) → E03 → E01 (typed) → E03 → E04 (favourite, group) → save. */
    @Test
    public void addSlot() throws Exception {
        MasterServer.signUp("add@example.com", "1,7,13,19");
        ListActivity list = MasterServer.openList();
        GroupEntry work = new GroupEntry();
        work.name = "Work";
        assertNull(new ApiClient(list).writeGroup(work));
        Activity edit = startAdd(list);
        Activity e01 = Screens.next(edit);
        e01.findViewById(R.id.buttonNext).performClick();
        // With an empty name, E01 stays open and the field shows this error.
        assertEquals("Service name is required.", String.valueOf(((EditText) e01.findViewById(R.id.editAppName)).getError()));
        ((EditText) e01.findViewById(R.id.editAppName)).setText("Mail");
        ((EditText) e01.findViewById(R.id.editAppAccount)).setText("me@example.com");
        ((RadioButton) e01.findViewById(R.id.radioAppPasswordCustom)).setChecked(true);
        e01.findViewById(R.id.buttonNext).performClick();
        // Closing a step hands its result to the edit host, which starts the next step;
        // Screens.next then reads that step.
        Screens.back(edit, e01);
        Activity e02 = Screens.next(edit);
        ((SeekBar) e02.findViewById(R.id.seekPasswordCount)).setProgress(12);
        ((Switch) e02.findViewById(R.id.switchNumber)).setChecked(true);
        e02.findViewById(R.id.buttonNext).performClick();
        // Lets 1.1 s of delayed main-looper work run before the next screen is read.
        wait(1100);
        Screens.back(edit, e02);
        Activity e03 = Screens.next(edit);
        // The pattern cells show the first 8 characters of the 12-character numeric password.
        assertTrue(Screens.cells(e03, PATTERN).matches("[0-9]{8}"));
        assertTrue(Screens.texts(e03).contains("Length: 12"));
        e03.findViewById(R.id.buttonInputPassword).performClick();
        Screens.back(edit, e03);
        e01 = Screens.next(edit);
        ((RadioButton) e01.findViewById(R.id.radioAppPasswordInput)).setChecked(true);
        Screens.ok(); // the warning on typed passwords
        ((EditText) e01.findViewById(R.id.editAppPassword)).setText("Secret12345");
        e01.findViewById(R.id.buttonNext).performClick();
        wait(1100);
        Screens.back(edit, e01);
        e03 = Screens.next(edit);
        // Only 8 characters fit the cells: "Secret12345" (11) shows as "Secret12" and keeps "345"
        // in passwordOverflow.
        assertEquals("Secret12", Screens.cells(e03, PATTERN));
        ((PPRToolBar) e03.findViewById(R.id.tool_bar)).getButton(PPRToolBar.ToolButton.NO_4).performClick();
        // Tool button 4 ended E03; the host opens E04 next.
        Screens.back(edit, e03);
        Activity e04 = Screens.next(edit);
        ((Switch) e04.findViewById(R.id.switchFavorite)).setChecked(true);
        e04.findViewById(R.id.slotviewGroup).performClick();
        Activity picker = Screens.next(e04);
        Screens.pickGroup(picker, work);
        Screens.back(e04, picker);
        assertTrue(Screens.texts(e04).contains("Work"));
        ((PPRTitleBar) e04.findViewById(R.id.title_bar)).getButtonRight().performClick();
        wait(1100);
        assertEquals("The password for Mail was saved.", Screens.ok());
        Screens.back(edit, e04);
        Screens.back(list, edit);
        assertTrue(Screens.rowTexts(list).contains("Mail"));
        // searchByName gives the id; findById then loads the full record.
        AppRecord local = new AppRepository(list).findById(new AppRepository(list).searchByName("Mail").get(0).id);
        // The local record and the server copy must agree on every field.
        for (AppRecord slot : new AppRecord[] {local, onServer(list).get(0)}) {
            assertEquals("me@example.com", slot.account);
            // The password and its overflow together give back the 11 typed characters.
            assertEquals("Secret12" + "345", slot.password + slot.passwordOverflow);
            assertNotEquals(0, slot.favorite);
            assertEquals(work.identify, slot.groupIdentify);
        }
    }

    /** Detail shows the password on the pattern cells, copies it and the account, flips to kana; menu edit with the old-password toggle. */
    @Test
    public void showAndEditSlot() throws Exception {
        MasterServer.signUp("edit@example.com", "1,7,13,19");
        ListActivity list = MasterServer.openList();
        addWithGeneratedPassword(list, "Mail", "me@example.com");
        String first = onServer(list).get(0).password;
        ListView rows = list.findViewById(R.id.listViewDefault);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        Activity detail = Screens.next(list);
        assertEquals(first, Screens.cells(detail, PATTERN));
        // Touching the password cells opens the copy menu.
        for (String cell : PATTERN.split(",")) touch(detail.findViewById(R.id.tableBingo).findViewWithTag(cell), MotionEvent.ACTION_DOWN, 1);
        copyFromContextMenu();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        touch(detail.findViewById(R.id.textAppAccount), MotionEvent.ACTION_DOWN, 1);
        copyFromContextMenu();
        assertEquals("me@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View grid = detail.findViewById(R.id.tableBingo);
        // A swipe at 10, 200 and 400 px, timed 2, 50 and 100 ms, is fast enough to be a fling, and
        // that switches the cells to hiragana.
        touch(grid, MotionEvent.ACTION_DOWN, 10);
        touch(grid, MotionEvent.ACTION_MOVE, 200);
        touch(grid, MotionEvent.ACTION_UP, 400);
        wait(500);
        // Hiragana is U+3041 to U+3096.
        assertTrue(Screens.cells(detail, PATTERN).matches("[\\u3041-\\u3096]+"));

        Screens.pickMenu(detail, R.id.menu_edit);
        Activity edit = Screens.next(detail);
        Screens.passPattern(edit, PATTERN);
        Activity e03 = Screens.next(edit);
        // The old-password button stays disabled until a new password has been generated.
        assertFalse(e03.findViewById(R.id.buttonOldPassword).isEnabled());
        e03.findViewById(R.id.buttonInputPassword).performClick();
        Screens.back(edit, e03);
        Activity e01 = Screens.next(edit);
        e01.findViewById(R.id.buttonNext).performClick();
        wait(1100);
        Screens.back(edit, e01);
        e03 = Screens.next(edit);
        String second = Screens.cells(e03, PATTERN);
        // Going through E01 again fetches a new password from the server.
        assertNotEquals(first, second);
        TextView old = e03.findViewById(R.id.buttonOldPassword);
        old.performClick();
        assertEquals(first, Screens.cells(e03, PATTERN));
        assertEquals("Hide old password", old.getText().toString());
        // While the old password is shown, the name cannot be edited.
        assertFalse(e03.findViewById(R.id.editAppName).isEnabled());
        old.performClick();
        assertEquals(second, Screens.cells(e03, PATTERN));
        ((PPRTitleBar) e03.findViewById(R.id.title_bar)).getButtonRight().performClick();
        wait(1100);
        Screens.ok();
        Screens.back(edit, e03);
        Screens.back(detail, edit);
        assertEquals(second, Screens.cells(detail, PATTERN));
        assertEquals(second, onServer(list).get(0).password);
    }

    /** Deleting: one slot from Detail, then two from the list's edit mode; each after the pattern check. */
    @Test
    public void deleteSlots() throws Exception {
        MasterServer.signUp("delete@example.com", "1,7,13,19");
        // Slots are made through the API before the list opens, so the list loads them at start.
        MasterServer.saveSlots(Robolectric.buildActivity(Activity.class).setup().get(), "Alpha", "Beta", "Gamma");
        ListActivity list = MasterServer.openList();
        ListView rows = list.findViewById(R.id.listViewDefault);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        Activity detail = Screens.next(list);
        Screens.pickMenu(detail, R.id.menu_delete);
        // Screens.answer returns the dialog's message after pressing the button.
        assertEquals("Delete Alpha?", Screens.answer(AlertDialog.BUTTON_POSITIVE));
        Screens.passPattern(detail, PATTERN);
        assertEquals("Alpha was deleted.", Screens.ok());
        Screens.back(list, detail);
        // Rows appear in name order; rowTexts ends each one with a newline.
        assertEquals("Beta\nGamma\n", Screens.rowTexts(list));

        PPRToolBar tools = list.findViewById(R.id.tool_bar);
        // Tool button 4 switches the list to selection mode; the same button then deletes what is
        // selected.
        Screens.tool(list, PPRToolBar.ToolButton.NO_4);
        for (int i = 0; i < 2; i++) rows.getChildAt(i).findViewById(R.id.checkboxSelect).performClick();
        tools.getButton(PPRToolBar.ToolButton.NO_4).performClick();
        assertEquals("Delete the selected slots?", Screens.answer(AlertDialog.BUTTON_POSITIVE));
        Screens.passPattern(list, PATTERN);
        assertEquals("The slots were deleted.", Screens.ok());
        assertEquals("", Screens.rowTexts(list));
        assertEquals(0, new AppRepository(list).count());
        assertTrue(onServer(list).isEmpty());
    }

    /** A slot added as the Detail test starts from it: menu add, pattern, E01 with the server's password, E03 save. */
    private static void addWithGeneratedPassword(ListActivity list, String name, String account) {
        Activity edit = startAdd(list);
        Activity e01 = Screens.next(edit);
        ((EditText) e01.findViewById(R.id.editAppName)).setText(name);
        ((EditText) e01.findViewById(R.id.editAppAccount)).setText(account);
        e01.findViewById(R.id.buttonNext).performClick();
        wait(1100);
        Screens.back(edit, e01);
        Activity e03 = Screens.next(edit);
        ((PPRTitleBar) e03.findViewById(R.id.title_bar)).getButtonRight().performClick();
        wait(1100);
        Screens.ok();
        Screens.back(edit, e03);
        Screens.back(list, edit);
    }

    /** List menu "add", then the pattern check: returns the edit flow's host. */
    private static Activity startAdd(ListActivity list) {
        ((PPRTitleBar) list.findViewById(R.id.title_bar)).getButtonRight().performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly, since a shadow popup is never clicked.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_add));
        Activity edit = Screens.next(list);
        Screens.passPattern(edit, PATTERN);
        return edit;
    }

    /** A touch at x on the view, at x/4 ms (so a swipe of down, move and up is a fling). */
    private static void touch(View view, int action, float x) {
        // The cast comes before the division, so the time is whole milliseconds: x 10 gives 2 ms,
        // x 400 gives 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(0, (long) x / 4, action, x, 10, 0));
    }

    /** Taps "Copy" in the context menu shown last. */
    private static void copyFromContextMenu() {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Runs the copy queued on the main looper before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A passlogic link: a payload made with another key adds nothing and shows the server's message; one made with the stand-in's public key adds the slot, named and with the user name from the payload, on the server too. */
    @Test
    public void importPassLogicByLink() throws Exception {
        MasterServer.signUp("passlogic@example.com", PATTERN);
        MasterServer.openList();
        Activity list = Screens.followLink("passclip://passlogic/?" + LocalImportTest.payload(LocalImportTest.otherPublicKey()));
        assertEquals("The PassLogic code can't be read (400)", Screens.ok());
        assertTrue(onServer(list).isEmpty());

        list = Screens.followLink("passclip://passlogic/?" + LocalImportTest.payload(null));
        assertEquals(list.getString(R.string.LS_LST_CreatePassLogicSlot), Screens.ok());
        assertEquals("Intranet\n", Screens.rowTexts(list));
        assertEquals("passlogic", onServer(list).get(0).appType);
        ((ListView) list.findViewById(R.id.listViewDefault)).performItemClick(null, 0, 0);
        // The slot's detail shows the user name from the payload on its own line.
        assertTrue(Screens.texts(Screens.next(list)).contains("taro@example.com\n"));
    }

    /** What the server holds, read through the app's sync request. */
    private static List<AppRecord> onServer(Activity activity) {
        ApiClient api = new ApiClient(activity);
        // The sync request has to succeed before its response is parsed into slots.
        assertNull(api.syncData("-1"));
        return api.readApps(new ArrayList<>());
    }

    private static void wait(int millis) {
        // Moves the main-looper clock forward and runs everything due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
