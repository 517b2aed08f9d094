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
import android.widget.ListView;

import app.AppConfig;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.Activity.Main.SchemeContinueActivity;
import com.dralazo.passclip.local.Activity.QRReader.CameraActivity;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.PublicKeyCipher;
import com.dralazo.passclip.local.Utilties.Totp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import passclip.stub.PassClipServer;

/** Local edition: a one-time-code slot imported by a passlogic link or by its QR code. */
@RunWith(RobolectricTestRunner.class)
public class LocalImportTest {
    /**
     * The settings string, as key=value lines: 135 characters, so payload() encrypts it in two
     * pieces of 100 and 35. The hour-long step keeps the code shown on the cells equal to the one
     * generated in the same test, unless a step boundary falls between.
     */
    private static final String SLOT = "name=PassLogic\nsecret=12345678901234567890\ndigits=6\nperiodSeconds=3600\n"
            + "timeMode=Currently\ndescription=taro@example.com\nextra2=Intranet\n";
    /**
     * The passlogic host; the encrypted pieces follow the "?" as the query.
     */
    private static final String LINK = "passclip-l://passlogic/?";

    private ListActivity list;

    /** The terms accepted and the pattern 1,7,13,19 registered; the list is open. */
    @Before
    public void acceptedWithPattern() {
        // The edition is a static field read by the screens, so it is set before any of them is
        // built.
        AppConfig.AppMode.current = AppConfig.AppMode.Mode.Local;
        Screens.acceptedWithPattern("1,7,13,19");
        // The list is opened here so the QR test can reach its menu and receive the scan result.
        list = Robolectric.buildActivity(ListActivity.class).setup().get();
    }

    /**
     * A link without a host reopens the app; a link handed on while the list closes ends the hand-off
     * screen and waits for the next list; a link that doesn't decrypt adds nothing and says so, as does
     * one whose check address answers with no check reply; the link made with the public key adds the
     * slot, its code on the pattern cells.
     */
    @Test
    public void importByLink() throws Exception {
        // With no host the link is not an import; the app just reopens on the list.
        assertEquals(ListActivity.class, Screens.followLink("passclip-l:/?x").getClass());

        // The list closes after the link was handed on: the hand-off screen closes, the next list takes the link.
        ActivityController<ListActivity> closing = Robolectric.buildActivity(ListActivity.class).setup();
        Activity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + payload(otherPublicKey())))).setup().get();
        closing.destroy();
        Activity handOff = Screens.next(scheme);
        assertEquals(SchemeContinueActivity.class, handOff.getClass());
        assertTrue(handOff.isFinishing());
        ListActivity shown = Robolectric.buildActivity(ListActivity.class).setup().get();
        // A key other than the one the app holds: nothing decrypts, and the next list shows the
        // message.
        assertEquals(shown.getString(R.string.LS_CSE_PassLogic_s), message());

        shown = (ListActivity) Screens.followLink(LINK + payload(otherPublicKey()));
        assertEquals(shown.getString(R.string.LS_CSE_PassLogic_s), message());
        // Nothing is added when decryption fails.
        assertEquals(0, ((ListView) shown.findViewById(R.id.listViewDefault)).getCount());

        PassClipServer server = new PassClipServer().start(0);
        try {
            // extra3 points the check address at this server, which answers with no check reply.
            shown = (ListActivity) Screens.followLink(LINK + payload(null, SLOT + "extra3=" + server.baseUrl() + "web/userpolicy\n"));
            assertEquals(shown.getString(R.string.LS_CNE_ServerError) + " (XXX)", message());
            assertEquals(0, ((ListView) shown.findViewById(R.id.listViewDefault)).getCount());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }

        // A null key means the key read from stubs/passlogic_public.pem, which the app can
        // decrypt.
        shown = (ListActivity) Screens.followLink(LINK + payload(null));
        assertEquals(shown.getString(R.string.LS_LST_CreatePassLogicSlot), message());
        assertTrue(Screens.texts(shown).contains("Intranet\n"));
        ((ListView) shown.findViewById(R.id.listViewDefault)).performItemClick(null, 0, 0);
        // Six digits, two a cell, fill the first three pattern cells.
        assertEquals(Totp.generate(new ClipSettings(SLOT)), Screens.cells(Screens.next(shown), "1,7,13"));
    }

    /** List menu → Scan QR code: a frame with no code keeps scanning; a frame with the link's QR code adds the slot. */
    @Test
    public void importByQrCode() throws Exception {
        // SchemeActivity resolves its scheme for the edition it starts in; a JVM shared with Master tests may hold theirs.
        Robolectric.buildActivity(SchemeActivity.class).create();
        // Granted before the menu is used, so the camera screen opens the camera without asking.
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        list.findViewById(R.id.buttonRight).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_qrcode));
        // The scan is started for a result; this intent is handed back to the list once the reader
        // is done.
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        CameraActivity reader = Robolectric.buildActivity(CameraActivity.class, scan).setup().get();
        Camera camera = Screens.camera(reader);

        // A frame with no QR code: no dialog, and the preview goes on.
        Screens.showQr(camera, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(camera).isPreviewing());

        Screens.showQr(camera, LINK + payload(null));
        // The code is resolved off the UI thread: the frame returns before the result is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(reader.getString(R.string.LS_LST_CreatePassLogicSlot), message());
        // The reader reports success, but the list only shows the slot once the result is handed
        // back.
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(list).contains("Intranet\n"));
    }

    private static String message() {
        // The dialog is posted to the main looper; idling shows it before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String payload(String pem) throws Exception {
        return payload(pem, SLOT);
    }

    /** The slot's settings RSA-encrypted with the public key (null: the stand-in's) in 100-character chunks, Base64, joined by ",". */
    static String payload(String pem, String slot) throws Exception {
        if (pem == null) {
            pem = new String(Files.readAllBytes(Paths.get("stubs/passlogic_public.pem")), "UTF-8");
        }
        PublicKeyCipher cipher = new PublicKeyCipher(pem);
        ArrayList<String> chunks = new ArrayList<>();
        for (int i = 0; i < slot.length(); i += 100) {
            chunks.add(cipher.encrypt(slot.substring(i, Math.min(slot.length(), i + 100))));
        }
        return String.join(",", chunks);
    }

    /** A public key (PEM) of a new key pair, not the stand-in's. */
    static String otherPublicKey() throws Exception {
        // A fresh 2048-bit pair, so the app's key can never decrypt a payload made with it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // NO_WRAP keeps the key on one line between the PEM markers.
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP)
                + "\n-----END PUBLIC KEY-----";
    }
}
