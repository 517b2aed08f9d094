package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import app.AppConfig;
import app.store.AppRecord;
import app.store.SettingStore;
import app.sync.ApiClient;
import app.sync.SyncController;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.SplashActivity;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.WebPassClipBridge;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import passclip.stub.PassClipServer;

/**
 * Test rule: the Master edition with the server stand-in running on the address the app's
 * settings name (localhost:8765).
 */
public class MasterServer extends ExternalResource {
    public PassClipServer server;

    @Override
    protected void before() throws Throwable {
        // The edition is set before anything in the app reads it. after() clears it again so no
        // later test inherits the Master edition.
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Master;
        server = new PassClipServer().start(8765);
    }

    @Override
    protected void after() {
        server.stop();
        // The server is stopped before the edition is cleared, the reverse order of before().
        AppConfig.AppMode.current = null;
    }

    /**
     * Signs a new user up the way the sign-up screens do (TrialPattern stores the pattern,
     * Activate asks for the ticket, Passcode2 reads it and creates the user), without the screens.
     */
    public static void signUp(String mail, String pattern) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.init(activity);
        SettingStore settings = new SettingStore(activity);
        settings.setPattern(pattern);
        // The sort table is derived from the pattern and stored with it, as the pattern screens
        // store it.
        settings.setSortTable(PassClipUtils.shuffledNumberList(pattern));
        ApiClient api = new ApiClient(activity);
        api.serverUrl = AppConfig.Config.SERVER_URL;
        assertNull(api.createTicket(mail, "activate"));
        // readTicket and the bridge both need the session id from this response.
        String session = api.getResponse().optString("session_id");
        assertNull(api.readTicket(mail, "activate", session));
        WebPassClipBridge bridge = new WebPassClipBridge(activity);
        bridge.email = mail;
        bridge.sessionId = session;
        // resolvePassword works on the readTicket response, so it must be read before any other
        // request replaces it.
        assertNull(bridge.resolvePassword(api.getResponse(), pattern));
    }

    /** The sync the app runs after sign-up (device id, e-mail address), waited for up to 10 s. */
    public static void sync(Activity activity) {
        // The flag is a one-element array so the listener can set it and the wait below can see
        // it.
        final boolean[] done = {false};
        new SyncController(activity, new SyncController.SyncListener() {
            public void onDiffOsId() { done[0] = true; }
            public void onAppReset() { done[0] = true; }
            public void onWarning() { done[0] = true; }
            public void onError(String message) { done[0] = true; }
            public void onSyncFinished() { }
        }).sync();
        Screens.waitFor(() -> done[0]);
    }

    /** Starts the app as the launcher does with the signed-up user, waits for the sync at start; returns the list. */
    public static ListActivity openList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes only once its start-up work is done; the screen it starts is the
        // list.
        Screens.waitFor(splash::isFinishing);
        Activity list = Screens.next(splash);
        assertEquals(ListActivity.class, list.getClass());
        return (ListActivity) list;
    }

    /** Slots of the names, each with a password the server generates, saved as the edit flow saves them. */
    public static void saveSlots(Activity host, String... names) {
        for (String name : names) {
            AppRecord slot = new AppRecord();
            slot.name = name;
            assertNull(new ApiClient(host).generatePassword(slot));
            assertNull(AppRecord.saveApp(host, slot));
        }
    }
}
