package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.view.MenuItem;

import app.personaledit.PatternGateActivity;
import app.store.AppRecord;
import app.store.PersonalInfo;
import app.store.SettingStore;
import app.sync.ApiClient;
import app.sync.PassLogicClient;

import com.dralazo.passclip.local.Activity.Default.DetailActivity;
import com.dralazo.passclip.local.Activity.Main.TopActivity;
import com.dralazo.passclip.local.Activity.Setting.Setting01Activity;
import com.dralazo.passclip.local.View.PPRPersonalItemView;
import com.dralazo.passclip.local.View.PPRToolBar;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Master edition settings: notifications, device name, mail form, app reset and personal data sent
 * to a slot.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterSettingsTest {
    @Rule
    public MasterServer master = new MasterServer();

    @Test
    public void settingsNotificationDeviceMailFormAndReset() {
        MasterServer.signUp("set@example.com", "1,7,13,19");
        Activity settings = Robolectric.buildActivity(Setting01Activity.class).setup().get();
        MasterServer.sync(settings);
        SettingStore store = new SettingStore(settings);

        // notifications are on by default: the switch turns them off
        settings.findViewById(R.id.switchRemoteNotification).performClick();
        // Two seconds of main-looper time let the switch's request and its callback run before the
        // store is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0", store.getNotification());

        settings.findViewById(R.id.deviceSetting).performClick();
        ActivityController<?> info = Screens.start(settings);
        assertTrue(Screens.texts(info.get()).contains(store.getDeviceId()));
        info.get().findViewById(R.id.buttonModify).performClick();
        Activity name = Screens.next(info.get());
        ((EditText) name.findViewById(R.id.editDeviceName)).setText("My phone");
        name.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Screens.ok();
        assertTrue(name.isFinishing());
        info.pause().resume();
        assertTrue(Screens.texts(info.get()).contains("My phone"));
        // The local name is cleared first, so the name read back from the server proves it was
        // saved there.
        store.setDeviceDisplayName("");
        new ApiClient(settings).readDevice(store.getDeviceId());
        assertEquals("My phone", store.getDeviceDisplayName());

        settings.findViewById(R.id.mailAddressSetting).performClick();
        Activity online = Screens.next(settings);
        Screens.passPattern(online, "1,7,13,19");
        // The mail form page carries the user's uid as its only query parameter.
        assertEquals("http://localhost:8765/web/mailForm.php?uid=" + store.getUid(), Screens.page(online));

        settings.findViewById(R.id.resetApp).performClick();
        // Reset asks for confirmation first and then for the pattern.
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        Screens.passPattern(settings, "1,7,13,19");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
        // on that result the list opens Top, which wipes the data
        Robolectric.buildActivity(TopActivity.class).setup();
        // An empty uid shows the wipe happened.
        assertEquals("", store.getUid());
    }

    @Test
    public void personalDataSavedAndSentToSlot() {
        MasterServer.signUp("me@example.com", "1,7,13,19");
        String service = master.server.addService("Partner");
        String coupon = master.server.issueCoupon(service, "me@example.com");
        ActivityController<PatternGateActivity> gateScreen = Robolectric.buildActivity(PatternGateActivity.class).setup();
        // Turned while the pattern screen is open: the gate is made again and opens no second pattern screen.
        gateScreen.recreate();
        Activity gate = gateScreen.get();
        MasterServer.sync(gate);

        Screens.passPattern(gate, "1,7,13,19");
        Activity edit = Screens.next(gate);
        // Screens.next took the edit screen; nothing else was started from the recreated gate.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals("First name", name(edit, R.id.itemName11, "Taro"));
        assertEquals("Last name", name(edit, R.id.itemName21, "Yamada"));
        ((PPRPersonalItemView) edit.findViewById(R.id.itemTown)).setText("Springfield");
        ((PPRPersonalItemView) edit.findViewById(R.id.itemTelephone)).setText("0123456789");
        // save returns what the server holds, so the three checks below read the server copy.
        PersonalInfo sent = save(gate, edit);
        assertEquals("Springfield", sent.town);
        assertEquals("Taro", sent.firstName);
        assertEquals("Yamada", sent.lastName);
        // The telephone is read from the local copy instead.
        assertEquals("0123456789", PersonalInfo.load(gate).telephone);

        // a collaboration slot, made as the collaboration page's done step makes it
        PassLogicClient client = new PassLogicClient(gate);
        // postEmail returns null on success, after which loadServices lists the partner's slot.
        assertEquals(null, client.postEmail(coupon, "me@example.com"));
        AppRecord slot = client.loadServices().get(0);
        assertEquals(null, AppRecord.saveApp(gate, slot));
        Intent open = new Intent(gate, DetailActivity.class).putExtra("app_id", slot.appId);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        ((PPRToolBar) detail.findViewById(R.id.tool_bar)).getButton(PPRToolBar.ToolButton.NO_4).performClick();
        // Tool button 4 opened this popup; its send item must be visible for this slot.
        MenuItem send = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_personal);
        assertTrue(send.isVisible());
        // The item is handed straight to Detail, since a shadow popup is never clicked.
        detail.onMenuItemClick(send);
        Screens.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(detail.getString(R.string.LS_DTL_SendPersonalFinish), Screens.ok());
        List<Map<String, String>> inbox = master.server.inbox(service);
        assertEquals(1, inbox.size());
        // Sending leaves one entry in the partner's inbox, tagged with the slot's ssid.
        assertEquals(slot.ssid, inbox.get(0).get("ssid"));
    }

    /** Types the value into the name field; returns the field's label. */
    static String name(Activity edit, int field, String value) {
        PPRPersonalItemView item = edit.findViewById(field);
        item.setText(value);
        return ((TextView) item.findViewById(R.id.textTitle)).getText().toString();
    }

    /** Saves the personal data edit (title bar's right button), hands its result to the gate; returns what the server holds. */
    static PersonalInfo save(Activity gate, Activity edit) {
        edit.findViewById(R.id.title_bar).findViewById(R.id.buttonRight).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Screens.ok();
        // Robolectric does not pass results between screens, so the edit screen's result is handed
        // to the gate by hand.
        shadowOf(gate).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
        ApiClient api = new ApiClient(gate);
        // The personal data is read from the response of this sync request.
        api.syncData("-1");
        return api.readPersonal();
    }
}
