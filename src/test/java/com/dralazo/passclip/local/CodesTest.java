package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import app.AppConfig;
import app.store.AppRecord;
import app.sync.JsonUtil;

import com.dralazo.passclip.local.Activity.QRReader.CameraActivity;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.HistoryList;
import com.dralazo.passclip.local.Utilties.StateStack;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.Utilties.Totp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * QR decoding in CameraActivity, the one-time codes (TOTP and the slot time modes), history and
 * state rules, and JsonUtil's paths, through the app's own classes.
 */
@RunWith(RobolectricTestRunner.class)
public class CodesTest {
    private static final String RFC_SECRET = "12345678901234567890";

    @Before
    public void setUp() {
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void previewFrameWithQrCodeDecodesToItsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera camera = Screens.camera(Robolectric.buildActivity(CameraActivity.class).setup().get());
        assertTrue(shadowOf(camera).isPreviewing());

        Screens.showQr(camera, "https://example.com/decoded/text");

        // A code was read: the preview stops, and the text goes on as a URI (logged by normalizeUri).
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(ShadowLog.getLogsForTag("PassClip").stream()
                .anyMatch(log -> log.msg.equals("https | example.com | /decoded/text")));
    }

    @Test
    public void totpCodesFollowRfc6238() {
        // Step 1 of RFC 6238's SHA-1 vectors (T = 59 s, X = 30 s) is 94287082. A period of two
        // thirds of now puts now in step 1 for decades.
        ClipSettings slot = new ClipSettings("secret=" + RFC_SECRET + "\ndigits=8\nperiodSeconds="
                + TimeUtil.nowSeconds() * 2 / 3);
        assertEquals("94287082", Totp.generate(slot));

        // The account code: 6 digits of the 30-second step, for the secret kept at sign-up.
        Totp.saveSecret("half-key-hash");
        ClipSettings every30 = new ClipSettings("secret=half-key-hash\ndigits=6\nperiodSeconds=30");
        long step;
        String[] codes;
        do {
            step = TimeUtil.nowSeconds() / 30;
            codes = new String[]{Totp.generate(every30), Totp.codeFor("half-key-hash"), Totp.currentCode()};
        } while (step != TimeUtil.nowSeconds() / 30);
        assertEquals(6, codes[0].length());
        assertEquals(Arrays.asList(codes[0], codes[0], codes[0]), Arrays.asList(codes));
    }

    @Test
    public void slotCodesChangeAtTheirTimeModesBoundaries() {
        long now = TimeUtil.nowSeconds();
        ClipSettings every30 = new ClipSettings("periodSeconds=30\ntimeMode=Currently");
        long next = Totp.nextTransition(every30);
        assertEquals(0, next % 30);
        assertTrue(next > now && next <= TimeUtil.nowSeconds() + 30);
        long remaining = Totp.remainingSeconds(every30);
        assertTrue(remaining >= 1 && remaining <= 30);

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(Totp.nextTransition(new ClipSettings("timeMode=Weekly")) * 1000L);
        assertEquals(Calendar.MONDAY, utc.get(Calendar.DAY_OF_WEEK));
        assertEquals(0, utc.getTimeInMillis() / 1000L % 86400);
        assertTrue(utc.getTimeInMillis() / 1000L - now <= 7 * 86400);

        utc.setTimeInMillis(Totp.nextTransition(new ClipSettings("timeMode=Monthly")) * 1000L);
        assertEquals(1, utc.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, utc.getTimeInMillis() / 1000L % 86400);
        assertTrue(utc.getTimeInMillis() / 1000L - now <= 31 * 86400);

        ClipSettings never = new ClipSettings("periodSeconds=0");
        assertEquals(0, Totp.nextTransition(never));
        assertEquals(0, Totp.remainingSeconds(never));
    }

    @Test
    public void historyRoundTripsThroughText() {
        AppRecord record = new AppRecord();
        HistoryList history = new HistoryList();
        for (String password : new String[]{"one\"1", "two,2", "three"}) {
            record.password = password;
            record.rand = "rand-" + password;
            record.passwordOverflow = "over-" + password;
            history.getEntries().add(history.fromRecord(record));
        }

        HistoryList back = new HistoryList(history.serialize());
        assertEquals(history.serialize(), back.serialize());
        back.removeAt(1);
        HistoryList left = new HistoryList(back.serialize());
        assertEquals(2, left.getEntries().size());
        AppRecord restored = left.fillRecord(new AppRecord(), left.getAt(1));
        assertEquals("three", restored.password);
        assertEquals("rand-three", restored.rand);
        assertEquals("over-three", restored.passwordOverflow);
        assertEquals("one\"1", left.getAt(0).password);
        assertEquals(String.valueOf(TimeUtil.nowSeconds()).length(), left.getAt(0).datetime.length());
        assertTrue(new HistoryList("").getEntries().isEmpty());
    }

    @Test
    public void stateStackEntersAndExitsInOrder() {
        List<String> log = new ArrayList<>();
        StateStack.State a = state("a", log);
        StateStack.State b = state("b", log);
        StateStack stack = new StateStack();
        stack.setState(a);
        stack.setState(a);
        stack.pushState(b);
        assertTrue(stack.handleEvent(7, null));
        stack.pop();
        assertFalse(stack.handleEvent(7, null));
        stack.pushState(b);
        stack.clearStates();
        assertEquals(Arrays.asList("+a", "-a", "+a", "+b", "b7", "-b", "+a", "a7", "+b", "-b", "-a"), log);
        assertEquals(-1, stack.indexOfState(a));
    }

    private static StateStack.State state(final String name, final List<String> log) {
        return new StateStack.State() {
            @Override
            public void onEnter() {
                log.add("+" + name);
            }

            @Override
            public void onExit() {
                log.add("-" + name);
            }

            @Override
            public boolean handleEvent(int event, Object args) {
                log.add(name + event);
                return name.equals("b");
            }
        };
    }

    @Test
    public void jsonPathsGoThroughArraysAndReadScalarsAsText() throws Exception {
        JSONObject root = JsonUtil.parseJson("{\"ccc\":{\"code\":0,\"data\":{\"apps\":[{\"app_id\":\"a1\"},"
                + "{\"app_id\":\"a2\"}],\"user\":{\"mail\":\"m\"}}}}");
        assertEquals(2, JsonUtil.getArray(root, "ccc/data/apps").length());
        assertEquals("a1", JsonUtil.getValue(root, "/ccc/data/apps/app_id"));
        assertEquals("0", JsonUtil.getValue(root, "ccc/code"));
        assertEquals("m", ((JSONObject) JsonUtil.getValue(root, "ccc/data/user")).optString("mail"));
        assertNull(JsonUtil.getValue(root, "ccc/code/more"));
        assertNull(JsonUtil.getValue(root, "ccc/missing"));
        assertNull(JsonUtil.parseJson("not json"));
    }
}
