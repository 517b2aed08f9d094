package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.store.AppRecord;
import app.store.AppRepository;
import app.store.SettingStore;
import app.sync.ApiClient;

import com.dralazo.passclip.local.Activity.Main.TopActivity;
import com.dralazo.passclip.local.Utilties.TimeUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Master edition: sync at start and from the drawer button, server messages, device commands. */
@RunWith(RobolectricTestRunner.class)
public class MasterSyncTest {
    /**
     * Each test gets its own MasterServer. master.server plants messages, coupons and device
     * statuses that the app then reads through a sync.
     */
    @Rule
    public MasterServer master = new MasterServer();

    @Test
    public void syncAtStartAndFromTheDrawer() {
        MasterServer.signUp("sync@example.com", "1,7,13,19");
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Slots another device of the account wrote: on the server only.
        assertNull(new ApiClient(other).writeApp(slot("Bank")));
        master.server.addMessage(new SettingStore(other).getUid(), "Maintenance tonight");

        // Opening the list syncs at start. Both the slot written by the other client and the
        // server message must have arrived before the checks below.
        Activity list = MasterServer.openList();
        assertTrue(Screens.texts(list).contains("Bank"));
        // The message shows in a custom toast layout, so its text comes from the textMessage view
        // and not from the toast itself.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textMessage);
        assertEquals("Maintenance tonight", toast.getText().toString());

        assertNull(new ApiClient(other).writeApp(slot("Shop")));
        View button = list.findViewById(R.id.buttonServerSync);
        button.performClick();
        // The sync runs off the main thread, so the test polls until the new slot is listed.
        Screens.waitFor(() -> Screens.texts(list).contains("Shop"));

        // Long press: a full sync, which also brings back a slot changed only on this device.
        AppRepository repository = new AppRepository(list);
        AppRecord bank = repository.findById(repository.searchByName("Bank").get(0).id);
        bank.name = "Changed here";
        repository.save(bank);
        button.performLongClick();
        // A full sync overwrites the local rename with the server's name, "Bank".
        Screens.waitFor(() -> repository.findById(bank.appId).name.equals("Bank"));
        String lastSync = ((TextView) list.findViewById(R.id.textServerSync)).getText().toString();
        // Only the first 10 characters of the formatted time are compared, so the check does not
        // depend on the exact second the sync finished.
        assertTrue(lastSync, lastSync.contains(TimeUtil.formatDefault(TimeUtil.nowSeconds()).substring(0, 10)));
    }

    @Test
    public void deviceMarkedByTheServer() {
        MasterServer.signUp("device@example.com", "5,9,13,17");
        Activity list = MasterServer.openList();
        SettingStore settings = new SettingStore(list);
        String uid = settings.getUid();
        View button = list.findViewById(R.id.buttonServerSync);

        // Each status is set on the server for this device id. The next short sync picks it up and
        // shows the dialog that matches it.
        master.server.setDeviceStatus(uid, settings.getDeviceId(), "devicelock");
        button.performClick();
        dialog(list, R.string.LS_CNE_Device_Lock).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The lock count reads 5 after the lock and 10 after the erasure below, so both commands
        // add to the same stored counter.
        assertEquals("5", settings.getLockCount());

        // A local slot is saved first so the erasure has something to remove. The count is then 0.
        assertNull(AppRecord.saveApp(list, slot("Bank")));
        master.server.setDeviceStatus(uid, settings.getDeviceId(), "dataerasure");
        button.performClick();
        dialog(list, R.string.LS_CNE_Device_DataErasure).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, new AppRepository(list).count());
        assertEquals("10", settings.getLockCount());

        String device = settings.getDeviceId();
        master.server.setDeviceStatus(uid, device, "diffosid");
        button.performClick();
        // Only this dialog is answered with the positive button; the other commands are closed
        // with the negative one.
        dialog(list, R.string.LS_CNE_Device_DiffOsId).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reset: a new device id, registered by a new sync (the list's edit button is off while it runs).
        Screens.waitFor(() -> !settings.getDeviceId().equals(device) && list.findViewById(R.id.imagebutton4).isEnabled());

        master.server.setDeviceStatus(uid, settings.getDeviceId(), "appreset");
        button.performClick();
        dialog(list, R.string.LS_CNE_Device_AppReset).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the reset's navigation run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TopActivity.class, Screens.next(list).getClass());
        // After the reset the stored uid is empty.
        assertEquals("", settings.getUid());
    }

    private static AppRecord slot(String name) {
        AppRecord slot = new AppRecord();
        slot.name = name;
        slot.account = "me";
        slot.password = "pw123456";
        return slot;
    }

    /** Waits for the dialog showing the message of {@code text}. */
    private static AlertDialog dialog(Activity activity, int text) {
        // The message is matched as well as the showing state, so a dialog left over from an
        // earlier command is not taken for this one.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && activity.getString(text).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
