package com.dralazo.passclip.local;

import static org.junit.Assert.assertNull;

import android.app.Activity;

import app.AppConfig;
import app.store.SettingStore;
import app.sync.ApiClient;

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
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Master;
        server = new PassClipServer().start(8765);
    }

    @Override
    protected void after() {
        server.stop();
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
        settings.setSortTable(PassClipUtils.shuffledNumberList(pattern));
        ApiClient api = new ApiClient(activity);
        api.serverUrl = AppConfig.Config.SERVER_URL;
        assertNull(api.createTicket(mail, "activate"));
        String session = api.getResponse().optString("session_id");
        assertNull(api.readTicket(mail, "activate", session));
        WebPassClipBridge bridge = new WebPassClipBridge(activity);
        bridge.email = mail;
        bridge.code = session;
        assertNull(bridge.resolvePassword(api.getResponse(), pattern));
    }
}
