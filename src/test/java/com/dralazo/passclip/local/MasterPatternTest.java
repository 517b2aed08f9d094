package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.store.SettingStore;
import app.sync.ApiClient;
import app.sync.JsonUtil;

import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.Activity.Setting.Setting01Activity;
import com.dralazo.passclip.local.Utilties.CryptoUtil;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Master edition against the local server: pattern check, change, lock and reset, and the restore
 * key screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterPatternTest {
    @Rule
    public MasterServer master = new MasterServer();

    @Test
    public void patternCheckChangeLockAndForget() {
        // The user signs up with pattern 1,7,13,19, which every later check and change must enter.
        MasterServer.signUp("pat@example.com", "1,7,13,19");
        SettingStore store = new SettingStore(RuntimeEnvironment.getApplication());

        // mode 2: the right pattern passes
        Activity check = pattern(2);
        // The cells are tapped as a comma-separated list in the order drawn.
        Screens.tap(check, "1,7,13,19");
        check.findViewById(R.id.buttonRegister).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(check.isFinishing());

        // mode 1: a wrong try, then the right one, then a new pattern
        Activity change = pattern(1);
        Screens.tap(change, "2,3,4,5");
        change.findViewById(R.id.buttonRegister).performClick();
        // Screens.ok dismisses the wrong-pattern message; the failed try is counted in the store
        // as "1".
        Screens.ok();
        assertEquals("1", store.getLockCount());
        // On the change screen the current pattern is entered first; the second tap and register
        // on the same screen then set the new one.
        Screens.tap(change, "1,7,13,19");
        change.findViewById(R.id.buttonRegister).performClick();
        Screens.tap(change, "5,9,13,17");
        change.findViewById(R.id.buttonRegister).performClick();
        Screens.ok();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("5,9,13,17", store.getPattern());
        // A successful entry sets the lock count back to "0".
        assertEquals("0", store.getLockCount());
        // The new pattern also reaches the server, stored encrypted with the user's AES key.
        assertEquals("5,9,13,17", serverUser(store, "pattern"));

        // five wrong tries lock the screen; Forget leads through the reset chain to a new pattern
        Activity lock = pattern(1);
        for (int i = 0; i < 5; i++) {
            Screens.tap(lock, "2,3,4,5");
            lock.findViewById(R.id.buttonRegister).performClick();
            Screens.ok();
        }
        // The lock is kept in the store: a check screen opened afresh already hides its grid.
        assertEquals(View.INVISIBLE, pattern(2).findViewById(R.id.tableBingo).getVisibility());
        assertTrue(Screens.texts(lock).contains(lock.getString(R.string.LS_P01_ErrorLock)));
        lock.findViewById(R.id.buttonForget).performClick();
        Activity mail = Screens.next(lock);
        ((EditText) mail.findViewById(R.id.editEmail)).setText("pat@example.com");
        mail.findViewById(R.id.buttonNext).performClick();
        // The reset request runs off the UI thread: the click returns before the passcode screen opens.
        assertNull(shadowOf(mail).peekNextStartedActivity());
        Screens.waitFor(() -> shadowOf(mail).peekNextStartedActivity() != null);
        Activity passcode = Screens.next(mail);
        passcode.findViewById(R.id.buttonNext).performClick();
        // Each reset step is started from the mail screen and hands its result back to it, so the
        // next step is always read from mail.
        Screens.back(mail, passcode);
        Activity keyCheck = Screens.next(mail);
        keyCheck.findViewById(R.id.buttonNext).performClick();
        Screens.back(mail, keyCheck);
        Activity setting = Screens.next(mail);
        Screens.tap(setting, "21,22,23,24");
        setting.findViewById(R.id.buttonRegister).performClick();
        Screens.ok();
        assertTrue(setting.isFinishing());
        // The reset chain ends like a change: new pattern stored locally and on the server, lock
        // count "0".
        assertEquals("21,22,23,24", store.getPattern());
        assertEquals("0", store.getLockCount());
        assertEquals("21,22,23,24", serverUser(store, "pattern"));
    }

    @Test
    public void restoreKeyViewGenerateSaveAndMail() {
        MasterServer.signUp("key@example.com", "1,7,13,19");
        Activity settings = Robolectric.buildActivity(Setting01Activity.class).setup().get();
        MasterServer.sync(settings);
        SettingStore store = new SettingStore(settings);

        settings.findViewById(R.id.restoreKey).performClick();
        Screens.passPattern(settings, "1,7,13,19");
        ActivityController<?> view = Screens.start(settings);
        assertTrue(Screens.texts(view.get()).contains(settings.getString(R.string.LS_ST3_NonSetting)));
        view.get().findViewById(R.id.buttonModify).performClick();
        Activity edit = Screens.next(view.get());
        edit.findViewById(R.id.buttonGenerate).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String key = ((EditText) edit.findViewById(R.id.editRestoreKey)).getText().toString();
        assertTrue(key.matches("[A-Za-z0-9]{8}"));
        edit.findViewById(R.id.buttonSave).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Screens.ok();
        assertTrue(edit.isFinishing());
        assertEquals(key, store.getRestoreKey());
        assertEquals(key, serverUser(store, "restorekey"));

        view.pause().resume();
        assertTrue(Screens.texts(view.get()).contains(key));
        view.get().findViewById(R.id.buttonMail).performClick();
        Intent mail = shadowOf(view.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("key@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(key));
    }

    /** A field of the user the server holds, decrypted with the user's key. */
    private static String serverUser(SettingStore store, String field) {
        ApiClient api = new ApiClient(Robolectric.buildActivity(Activity.class).get());
        // The client's calls return null when they succeed; any other value fails the test here.
        assertEquals(null, api.readUser());
        // The field sits under ccc/data/user in the response, and it only decrypts with the AES
        // key this device stores.
        return CryptoUtil.decryptWithKey((String) JsonUtil.getValue(api.getResponse(), "ccc/data/user/" + field), store.getAesKey());
    }

    /**
     * Mode 2 only checks the pattern; mode 1 asks for the current pattern and then a new one.
     */
    private static Activity pattern(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PatternActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(PatternActivity.class, intent).setup().get();
    }
}
