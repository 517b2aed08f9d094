package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import app.store.AppRecord;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.PersonalStore;
import app.store.SettingStore;
import app.sync.ApiClient;

import com.dralazo.passclip.local.Activity.Activate.ActivateActivity;
import com.dralazo.passclip.local.Activity.Activate.EmailActivity;
import com.dralazo.passclip.local.Activity.Activate.GuidanceActivity;
import com.dralazo.passclip.local.Activity.Activate.PasscodeActivity;
import com.dralazo.passclip.local.Activity.Activate.PasscodeActivity2;
import com.dralazo.passclip.local.Activity.Activate.RestoreActivity;
import com.dralazo.passclip.local.Activity.Activate.TrialPatternActivity;
import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.Activity.Main.SplashActivity;
import com.dralazo.passclip.local.Activity.Main.TopActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Master edition: sign-up through the screens, and login on a new install. */
@RunWith(RobolectricTestRunner.class)
public class MasterAccountTest {
    /**
     * Each test gets its own server state.
     */
    @Rule
    public MasterServer master = new MasterServer();

    @Test
    public void signUpThroughTheScreens() {
        // A fresh install: Splash sends it to the start screen.
        Activity top = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(TopActivity.class, top.getClass());
        top.findViewById(R.id.buttonTrial).performClick();
        Screens.overlay(top).findViewById(R.id.buttonNext).performClick();

        Activity guidance = Screens.next(top);
        readGuidance(guidance);
        // Guidance returning RESULT_OK makes the start screen open Activate.
        Activity activate = returnOk(top, guidance);
        assertEquals(ActivateActivity.class, activate.getClass());

        Activity trialPattern = Screens.next(activate);
        assertEquals(TrialPatternActivity.class, trialPattern.getClass());
        // This pattern is checked against the stored one at the end.
        Screens.tap(trialPattern, "3,9,15,21");
        trialPattern.findViewById(R.id.buttonRegister).performClick();
        assertTrue(trialPattern.isFinishing());
        // The pattern screen's result is handed to Activate by hand; Robolectric does not pass it
        // on.
        shadowOf(activate).receiveResult(trialPattern.getIntent(), Activity.RESULT_OK, null);

        EditText email = activate.findViewById(R.id.editEmail);
        // The space makes the address invalid: an error shows and no request is sent.
        email.setText("new user@example.com");
        activate.findViewById(R.id.buttonNext).performClick();
        assertNotNull(email.getError());
        email.setText("new.user@example.com");
        activate.findViewById(R.id.buttonNext).performClick();
        // The request runs off the UI thread: the click returns before the passcode screen opens.
        assertNull(shadowOf(activate).peekNextStartedActivity());
        Screens.waitFor(() -> shadowOf(activate).peekNextStartedActivity() != null);
        Activity passcode = Screens.next(activate);
        assertEquals(PasscodeActivity2.class, passcode.getClass());
        // The confirmation link of the e-mail, opened while the passcode screen waits, goes on as Next does.
        Screens.next(Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://appscheme.passclip.com/?mode=emailactivate"))).setup().get());
        // The link does what Next would do: the passcode screen finishes with RESULT_OK.
        Screens.waitFor(passcode::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(passcode).getResultCode());
        // It also starts an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(passcode).getNextStartedActivity().getAction());

        Activity finished = returnOk(activate, passcode);
        assertEquals(GuidanceActivity.GuidanceKind.SignupFinished, finished.getIntent().getSerializableExtra("GuidanceKind"));
        readGuidance(finished);
        shadowOf(activate).receiveResult(finished.getIntent(), Activity.RESULT_OK, null);
        assertTrue(activate.isFinishing());
        // Activate finishing with RESULT_OK makes the start screen open the list.
        Activity list = returnOk(top, activate);
        assertEquals(ListActivity.class, list.getClass());

        SettingStore settings = new SettingStore(list);
        // The uid and the AES key are 32 characters each; the sort table has 25 entries.
        assertEquals(32, settings.getUid().length());
        // The server address the sign-up stored.
        assertEquals("http://localhost:8765/api", settings.getServerUri());
        assertEquals(32, settings.getAesKey().length());
        assertEquals("3,9,15,21", settings.getPattern());
        assertEquals(25, settings.getSortTable().split(",").length);
        assertEquals("new.user@example.com", settings.getEmail());
    }

    @Test
    public void logInOnANewInstall() {
        // The account and its pattern exist on the server before the app is set up.
        MasterServer.signUp("owner@example.com", "2,8,14,20");
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        AppRecord slot = new AppRecord();
        slot.name = "Mail";
        slot.account = "owner";
        slot.password = "pw123456";
        // Saved while the account is present; after the wipe it can only come back through login.
        assertNull(AppRecord.saveApp(first, slot));
        // A new install: the stores TopActivity wipes are empty; the server keeps the account.
        new SettingStore(first).clear();
        new AppRepository(first).deleteAll();
        new GroupDao(first).deleteAll();
        new PersonalStore(first).clear();

        Activity top = Screens.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        top.findViewById(R.id.buttonLogin).performClick();
        Screens.overlay(top).findViewById(R.id.buttonNext).performClick();
        Activity email = Screens.next(top);
        assertEquals(EmailActivity.class, email.getClass());
        ((EditText) email.findViewById(R.id.editEmail)).setText("owner@example.com");
        email.findViewById(R.id.buttonNext).performClick();
        // The login request runs off the UI thread: the click returns before the passcode screen opens.
        assertNull(shadowOf(email).peekNextStartedActivity());
        Screens.waitFor(() -> shadowOf(email).peekNextStartedActivity() != null);
        Activity passcode = Screens.next(email);
        assertEquals(PasscodeActivity.class, passcode.getClass());
        passcode.findViewById(R.id.buttonNext).performClick();
        Activity restore = returnOk(email, passcode);
        assertEquals(RestoreActivity.class, restore.getClass());

        // The pattern given at sign-up.
        Screens.tap(restore, "2,8,14,20");
        // Sign-up leaves the restore key empty (RestoreKeyActivity sets one): a typed key is wrong.
        EditText restoreKey = restore.findViewById(R.id.editRestorekey);
        restoreKey.setText("WRONG123");
        restore.findViewById(R.id.buttonRegister).performClick();
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong restore key shows the error message; the screen stays open.
        assertEquals(restore.getString(R.string.LS_LPT_ErrorNG),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ApiClient api = new ApiClient(restore);
        JSONObject session = EmailActivity.getSession();
        // The session from the login supplies the cluster URL and uid for a direct read of the
        // server state.
        api.serverUrl = session.optString("clusterurl");
        api.uid = session.optString("uid");
        assertNull(api.readUser());
        // One wrong attempt raised the lock count to "1".
        assertEquals("1", api.readUserData().optString("lockcount"));
        assertFalse(restore.isFinishing());

        // An empty key matches the one sign-up left, and the restore goes through.
        restoreKey.setText("");
        restore.findViewById(R.id.buttonRegister).performClick();
        Screens.waitFor(restore::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        shadowOf(email).receiveResult(restore.getIntent(), Activity.RESULT_OK, null);
        Activity list = returnOk(top, email);
        assertEquals(ListActivity.class, list.getClass());
        // The slot saved before the wipe is back in the list.
        assertTrue(Screens.texts(list).contains("Mail"));
    }

    /** The guidance page loads, reports its width by the alert, and Next is pressed. */
    private static void readGuidance(Activity guidance) {
        WebView web = guidance.findViewById(R.id.webviewGuidance);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is finished before the width alert; the start button is only enabled after
        // both.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The alert's message carries the view width; the JsResult handler does nothing.
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, String.valueOf(web.getWidth()), new JsResult(r -> { }));
        assertTrue(guidance.findViewById(R.id.buttonStart).isEnabled());
        guidance.findViewById(R.id.buttonStart).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guidance).getResultCode());
    }

    /** Hands RESULT_OK of {@code child} back to {@code parent}; returns what the parent starts next. */
    private static Activity returnOk(Activity parent, Activity child) {
        // The child's result intent is passed along, so the parent sees what the child returned.
        shadowOf(parent).receiveResult(child.getIntent(), Activity.RESULT_OK, shadowOf(child).getResultIntent());
        return Screens.next(parent);
    }
}
