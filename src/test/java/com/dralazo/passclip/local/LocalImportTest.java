package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.Activity.QRReader.CameraActivity;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.PublicKeyCipher;
import com.dralazo.passclip.local.Utilties.Totp;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Local edition: a one-time-code slot imported by a passlogic link or by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class LocalImportTest {
    private static final String SLOT = "name=PassLogic\nsecret=12345678901234567890\ndigits=6\nperiodSeconds=3600\n"
            + "timeMode=Currently\ndescription=taro@example.com\nextra2=Intranet\n";
    private static final String LINK = "passclip-l://passlogic/?";

    private ListActivity list;

    /** The terms accepted and the pattern 1,7,13,19 registered; the list is open. */
    @Before
    public void acceptedWithPattern() {
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.init(any);
        SettingStore settings = new SettingStore(any);
        settings.setTrialMode("1");
        settings.setPattern("1,7,13,19");
        settings.setSortTable(PassClipUtils.shuffledNumberList("1,7,13,19"));
        list = Robolectric.buildActivity(ListActivity.class).setup().get();
    }

    /** A link that doesn't decrypt adds nothing and says so; the link made with the public key adds the slot, its code on the pattern cells. */
    @Test
    public void importByLink() throws Exception {
        ListActivity shown = open(LINK + payload("-----BEGIN PUBLIC KEY-----\n" + otherPublicKey() + "\n-----END PUBLIC KEY-----"));
        assertEquals(shown.getString(R.string.LS_CSE_PassLogic_s), message());
        assertEquals(0, ((ListView) shown.findViewById(R.id.listViewDefault)).getCount());

        shown = open(LINK + payload(null));
        assertEquals(shown.getString(R.string.LS_LST_CreatePassLogicSlot), message());
        assertTrue(Screens.texts(shown).contains("Intranet\n"));
        ((ListView) shown.findViewById(R.id.listViewDefault)).performItemClick(null, 0, 0);
        View grid = Screens.next(shown).findViewById(R.id.tableBingo);
        String code = "";
        for (String cell : new String[] {"1", "7", "13"}) {
            code += ((TextView) grid.findViewWithTag(cell)).getText();
        }
        assertEquals(Totp.generate(new ClipSettings(SLOT)), code);
    }

    /** List menu → Scan QR code: a frame with no code keeps scanning; a frame with the link's QR code adds the slot. */
    @Test
    public void importByQrCode() throws Exception {
        // SchemeActivity resolves its scheme for the edition it starts in; a JVM shared with Master tests may hold theirs.
        Robolectric.buildActivity(SchemeActivity.class).create();
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.buttonRight).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_qrcode));
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        CameraActivity reader = Robolectric.buildActivity(CameraActivity.class, scan).setup().get();
        SurfaceView surface = reader.findViewById(R.id.surfaceReader);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        }
        Camera camera = ReflectionHelpers.getField(reader, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(LINK + payload(null), size.width, size.height));
        assertEquals(reader.getString(R.string.LS_LST_CreatePassLogicSlot), message());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(list).contains("Intranet\n"));
    }

    /** Opens the link as the system does (SchemeActivity → SchemeContinueActivity → the list). */
    private static ListActivity open(String link) {
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return (ListActivity) Screens.next(Screens.next(scheme));
    }

    private static String message() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The slot's settings RSA-encrypted with the public key (null: the stand-in's) in 100-character chunks, Base64, joined by ",". */
    private static String payload(String pem) throws Exception {
        if (pem == null) {
            pem = new String(Files.readAllBytes(Paths.get("stubs/passlogic_public.pem")), "UTF-8");
        }
        PublicKeyCipher cipher = new PublicKeyCipher(pem);
        ArrayList<String> chunks = new ArrayList<>();
        for (int i = 0; i < SLOT.length(); i += 100) {
            chunks.add(cipher.encrypt(SLOT.substring(i, Math.min(SLOT.length(), i + 100))));
        }
        return String.join(",", chunks);
    }

    private static String otherPublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** A camera preview frame (NV21: the luminance plane, then the colour plane at grey) showing the text's QR code. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int side = Math.min(width, height);
        BitMatrix code = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }
}
