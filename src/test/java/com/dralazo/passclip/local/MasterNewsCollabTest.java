package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.AppConfig;
import app.collaboration.CollaborationActivity;
import app.store.AppRecord;
import app.store.AppRepository;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Default.DetailActivity;
import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.Activity.QRReader.CameraActivity;
import com.dralazo.passclip.local.View.CollaborationCodeView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Master edition: the news list, collaboration slots and their links and QR codes, slot login links. */
@RunWith(RobolectricTestRunner.class)
public class MasterNewsCollabTest {
    private static final String PATTERN = "1,7,13,19";
    /**
     * The collaboration form's address; only this form itself stays inside the web view.
     */
    private static final String FORM = "http://localhost:8765/web/collaboForm.php";

    @Rule public MasterServer master = new MasterServer();

    @Before
    public void setUp() {
        // Runs before every test, ahead of any activity.
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newsRowListsFeedNewestFirstClearsBadgeAndOpensPost() {
        MasterServer.signUp("news@example.com", PATTERN);
        master.server.addNews("Older post", "first");
        // addNews returns the post's id, which forms the page address checked at the end.
        String newest = master.server.addNews("Newer post", "second");
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = controller.get();
        // Two unread posts show the news badge on the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.badgeNews).getVisibility());

        ListView menu = list.findViewById(R.id.listViewMenu);
        assertEquals("News", menu.getAdapter().getItem(0));
        // News is menu row 0; a null view is enough for performItemClick.
        menu.performItemClick(null, 0, 0);
        Activity news = Screens.next(list);
        ListView posts = news.findViewById(R.id.listViewNews);
        // Posts load in the background, so their count is polled.
        Screens.waitFor(() -> posts.getAdapter().getCount() == 2);
        String shown = Screens.texts(news);
        // Newest first, each title preceded by a yyyy/mm/dd date; the text shown is also the
        // failure message.
        assertTrue(shown, shown.matches("(?s)News\n\\d{4}/\\d{2}/\\d{2}\nNewer post\n\\d{4}/\\d{2}/\\d{2}\nOlder post\n"));

        // Paused and resumed after the news screen was shown: the badge hides and the stored news
        // sync is no longer "0".
        controller.pause().resume();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.badgeNews).getVisibility());
        assertNotEquals("0", new SettingStore(list).getNewsSync());

        posts.performItemClick(null, 0, 0);
        Activity page = Screens.next(news);
        assertEquals(OnlineActivity.class, page.getClass());
        assertEquals("http://localhost:8765/news/" + newest, Screens.page(page));
    }

    @Test
    public void collaborationLinkDoneStepCreatesSlotThatDetailShowsAndReloads() throws Exception {
        String mail = "collab@example.com";
        MasterServer.signUp(mail, PATTERN);
        // The coupon is issued to the signed-up address for the new service.
        String coupon = master.server.issueCoupon(master.server.addService("Partner shop"), mail);
        Robolectric.buildActivity(ListActivity.class).setup();
        Activity list = Screens.followLink("passclip://collaboration/?" + coupon);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        CollaborationActivity collab = Robolectric.buildActivity(CollaborationActivity.class, open).setup().get();
        WebView web = collab.findViewById(R.id.webviewCollaboration);
        // The form is loaded with the user's uid and the coupon as query parameters.
        assertEquals(FORM + "?uid=" + new SettingStore(list).getUid() + "&code=" + coupon, shadowOf(web).getLastLoadedUrl());
        // A foreign address that merely contains the form's address opens outside the app.
        String foreign = "http://partner.example/?back=" + FORM;
        // An address that merely contains the form's address is overridden and handed to an
        // outside activity, so the check is not a substring match.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, foreign));
        assertEquals(foreign, shadowOf(collab).getNextStartedActivity().getDataString());

        // The user sends the form: at its done step the app calls android_post(), whose alert answers.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, FORM + "?action=done"));
        // The done step is answered by running android_post() in the page.
        assertEquals("javascript:android_post()", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebChromeClient().onJsAlert(web, FORM,
                "pl_collabo_email=" + Uri.encode(mail) + "&pl_collabo_code=" + coupon, new JsResult(result -> { }));
        // Idling a full second lets delayed posts, such as the success dialog, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The collaboration slot was created.", Screens.ok());
        assertEquals(Activity.RESULT_OK, shadowOf(collab).getResultCode());
        // Robolectric does not pass results back, so RESULT_OK is fed to the list by hand.
        shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(list).contains("Partner shop"));

        ((ListView) list.findViewById(R.id.listViewDefault)).performItemClick(null, 0, 0);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        Screens.pickMenu(detail, R.id.menu_codedisplay);
        CollaborationCodeView codeView = (CollaborationCodeView) Screens.overlay(detail);
        String code = ((TextView) codeView.findViewById(R.id.textCode)).getText().toString();
        // The collaboration code is exactly six digits.
        assertTrue(code, code.matches("\\d{6}"));
        // The code's QR code, scanned by the app's QR reader, opens the collaboration flow with the code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity reader = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Object started = shadowOf(reader).peekNextStartedActivityForResult(); // the screen started last (the record is shared)
        Screens.showQr(Screens.camera(reader), readQr(((ImageView) codeView.findViewById(R.id.imageCode)).getDrawable()));
        // Waits until a started record other than the one peeked before appears.
        Screens.waitFor(() -> shadowOf(reader).peekNextStartedActivityForResult() != started);
        Intent scanned = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(CollaborationActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals(code, scanned.getStringExtra("code"));

        Screens.pickMenu(detail, R.id.menu_reload);
        assertEquals("The slot was reloaded.", Screens.ok());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void slotLoginLinkAndCollaborationQrCodeReachTheirScreens() throws Exception {
        String mail = "links@example.com";
        // Issued before sign-up, unlike the previous test, so the list starts with the coupon's
        // slot.
        master.server.issueCoupon(master.server.addService("Partner shop"), mail);
        MasterServer.signUp(mail, PATTERN); // applies the coupon issued to this address
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        AppRepository slots = new AppRepository(list);
        // The only slot is the one the coupon gave.
        AppRecord slot = slots.findById(slots.searchByName("").get(0).id);
        slot.slotloginUrl = "https://partner.example/login?id=<%ID%><%NON_PATTERN_AUTH%>"; // the partner's login page
        assertNull(AppRecord.saveApp(list, slot));
        list.findViewById(R.id.buttonServerSync).performClick(); // the sync brings the service code
        // The service code comes from the server, so it is polled until filled.
        Screens.waitFor(() -> !slots.findById(slot.appId).serviceCode.isEmpty());

        Activity list2 = Screens.followLink("passclip://slotlogin/?" + slots.findById(slot.appId).serviceCode);
        Intent open = shadowOf(list2).getNextStartedActivityForResult().intent;
        // A slot-login link opens the detail screen in SlotLogin mode, which starts the browser at
        // setup.
        assertEquals(DetailActivity.DetailKind.SlotLogin, open.getSerializableExtra("detail_kind"));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://partner.example/login?id=" + mail, browser.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Object started = shadowOf(camera).peekNextStartedActivityForResult(); // the screen started last (the record is shared)
        // The text after "?" becomes the "code" extra unchanged.
        Screens.showQr(Screens.camera(camera), "passclip://collaboration/?P4RTN3R");
        Screens.waitFor(() -> shadowOf(camera).peekNextStartedActivityForResult() != started);
        Intent collab = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(CollaborationActivity.class.getName(), collab.getComponent().getClassName());
        assertEquals("P4RTN3R", collab.getStringExtra("code"));
    }

    /**
     * Reads the ARGB pixels row by row (stride equal to the width) into a width × height array and
     * decodes them as a QR code; the cast fails unless the image is a BitmapDrawable.
     */
    private static String readQr(android.graphics.drawable.Drawable image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
