package com.dralazo.passclip.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.store.AppRecord;
import app.store.AppRepository;
import app.sync.WebCache;

import com.dralazo.passclip.local.Activity.Activate.GuidanceActivity;
import com.dralazo.passclip.local.Activity.Default.DetailActivity;
import com.dralazo.passclip.local.Activity.Edit.Edit04Activity;
import com.dralazo.passclip.local.Activity.Edit.EditActivity;
import com.dralazo.passclip.local.Activity.Edit.SlotLoginActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity.PageKind;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.PPRToolBar.ToolButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Detail's web menu items and the web pages, Master edition. */
@RunWith(RobolectricTestRunner.class)
public class MasterWebTest {
    /**
     * The unlock pattern used for every sign-up in this class.
     */
    private static final String PATTERN = "1,7,13,19";
    /**
     * The app's web addresses are expected under this base of the local test server.
     */
    private static final String WEB = "http://localhost:8765/web/";

    @Rule public MasterServer master = new MasterServer();

    @Before
    public void setUp() {
        // Set up with the application before any screen reads its configuration.
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void detailUnlocksLoginProtectWithCountdownAndOpensMemberCard() {
        String mail = "card@example.com";
        master.server.issueCoupon(master.server.addService("Partner shop"), mail);
        MasterServer.signUp(mail, PATTERN); // applies the coupon issued to this address
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The first slot found is the one the coupon added at sign-up.
        AppRecord slot = AppRecord.findApp(host, new AppRepository(host).searchByName("").get(0).id);
        // The partner's settings: login protection, a member card page posted and kept offline.
        slot.optionLoginprotect = "100";
        // Everything after <%POST%> is sent as the POST body; <%ID%> is filled in when the card
        // opens.
        slot.membercardUrl = WEB + "support?<%POST%>member=<%ID%>";
        slot.optionMembercardCache = "001";
        assertNull(AppRecord.saveApp(host, slot));
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                new Intent(host, DetailActivity.class).putExtra("app_id", slot.appId)).setup().get();

        TextView seconds = detail.findViewById(R.id.textLpSeconds);
        detail.findViewById(R.id.buttonLpUnlock).performClick();
        Screens.waitFor(() -> seconds.getVisibility() == View.VISIBLE);
        // The countdown runs on looper time: it shows 60 at unlock and 31 after idling 30 s.
        // Idling 31 s more below runs past 0 and closes Detail.
        assertEquals("60", seconds.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("31", seconds.getText().toString());

        // Tool button NO_2 opens the member card page for the slot.
        tool(detail, ToolButton.NO_2).performClick();
        Intent card = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(WEB + "support?member=" + mail, card.getStringExtra("Url"));
        OnlineActivity page = Robolectric.buildActivity(OnlineActivity.class, card).setup().get();
        WebView web = page.findViewById(R.id.webviewOnline);
        assertEquals(WEB + "support", shadowOf(web).getLastLoadedUrl()); // the query goes as the POST body
        // The copy must be kept first; otherwise the error below would have no cached file to fall
        // back to.
        shadowOf(web).getWebViewClient().onPageFinished(web, WEB + "support"); // keeps a copy
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", WEB + "support");
        // On the load error the page shows the kept copy's file URL instead of the server address.
        assertEquals(WebCache.getFileUrl(WEB + "support"), shadowOf(web).getLastLoadedUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(detail.isFinishing()); // the unlocked time is over
    }

    @Test
    public void slotLoginSetInE04OpensInBrowserFromDetail() {
        MasterServer.signUp("login@example.com", PATTERN);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppRecord slot = new AppRecord();
        slot.name = "Web mail";
        slot.account = "me";
        slot.password = "se&cr+12";
        assertNull(AppRecord.saveApp(host, slot));
        Intent open = new Intent(host, DetailActivity.class).putExtra("app_id", slot.appId);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        // Tool button NO_3 stays off while the slot has no login URL.
        assertFalse(tool(detail, ToolButton.NO_3).isEnabled());

        // Edit: the pattern check and Edit03 hand over to E04, whose button opens the slot login page.
        Screens.pickMenu(detail, R.id.menu_edit);
        Activity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        // The first result, from the pattern check, carries no data.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Edit03's result carries response=2, and with it EditActivity starts E04.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("response", 2));
        Activity e04 = Robolectric.buildActivity(Edit04Activity.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        e04.findViewById(R.id.buttonSlotLogin).performClick();
        Intent pick = shadowOf(e04).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SlotLoginActivity.class, pick).setup().get();
        WebView web = picker.findViewById(R.id.webviewEditSlotLogin);
        assertEquals(WEB + "slotlogin.php", shadowOf(web).getLastLoadedUrl());
        String chosen = "https://mail.example/login?user=<%ID%>&pw=<%PASSWORD%>";
        // The picker page reports its choice by loading slotlogin.php with the chosen URL as
        // Base64. NO_WRAP keeps it on one line inside the query.
        String result = WEB + "slotlogin.php?result=" + Base64.encodeToString(chosen.getBytes(), Base64.NO_WRAP);
        // Returning true means the screen takes the result URL itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result));
        // Results between activities built here are not delivered automatically, so the picker's
        // result is handed to E04 by hand.
        shadowOf(e04).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((PPRTitleBar) e04.findViewById(R.id.title_bar)).getButtonRight().performClick();
        // One second of looper time lets the save run and show its message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("The password for Web mail was saved.", Screens.ok());

        detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        tool(detail, ToolButton.NO_3).performClick(); // a URL with the password asks for the pattern first
        // The pattern check passes with RESULT_OK and no data; only then does the browser open.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent browser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // <%ID%> becomes "me" and <%PASSWORD%> becomes "se&cr+12". The & is sent as %26 and the +
        // as %2B, so they cannot split or change the query.
        assertEquals("https://mail.example/login?user=me&pw=se%26cr%2B12", browser.getDataString());
    }

    @Test
    public void webPagesLoadTheirAddressesAndShowAlertsAndErrors() {
        assertEquals(WEB + "userpolicy", Screens.page(online(PageKind.agreement)));
        assertEquals("file:///android_asset/CopyrightInfo.html", Screens.page(online(PageKind.copyright)));
        OnlineActivity help = online(PageKind.help);
        WebView web = help.findViewById(R.id.webviewOnline);
        assertEquals(WEB + "help_android", Screens.page(help));
        ((PPRTitleBar) help.findViewById(R.id.title_bar)).getButtonRight().performClick();
        // The title bar's right button on a web page reloads it once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The listener does nothing; getResult shows whether the screen confirmed the alert.
        JsResult alert = new JsResult(result -> { });
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, WEB + "help_android", "Saved.", alert));
        assertEquals("Saved.", Screens.ok());
        assertTrue(alert.getResult());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", WEB + "help_android");
        // On a load error the page is hidden, the error text is shown as a dialog, and the screen
        // closes.
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals("net::ERR_NAME_NOT_RESOLVED", Screens.ok());
        assertTrue(help.isFinishing());

        Intent start = new Intent(RuntimeEnvironment.getApplication(), GuidanceActivity.class)
                .putExtra("GuidanceKind", GuidanceActivity.GuidanceKind.TrialStart);
        GuidanceActivity guidance = Robolectric.buildActivity(GuidanceActivity.class, start).setup().get();
        WebView page = guidance.findViewById(R.id.webviewGuidance);
        Button next = guidance.findViewById(R.id.buttonStart);
        assertEquals(WEB + "guidance/2.3.0/TrialStart.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, WEB + "guidance/2.3.0/TrialStart.html");
        // After loading, the screen asks the page for a number through a javascript alert. The
        // test answers 1200 through onJsAlert.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:alert(Math.max"));
        shadowOf(page).getWebChromeClient().onJsAlert(page, WEB, "1200", new JsResult(result -> { }));
        assertEquals("Swipe to continue", next.getText().toString());
        // Until the user scrolls far enough, the start button stays off and reads "Swipe to
        // continue".
        assertFalse(next.isEnabled());
        // An x of 2000 lies past the 1200 the page reported.
        page.scrollTo(2000, 0); // the user swipes to the last screen
        // scrollTo alone does not notify scroll listeners here, so the tree observer's dispatch is
        // called by reflection.
        ReflectionHelpers.callInstanceMethod(page.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(next.isEnabled());
        assertEquals("Start the trial", next.getText().toString());
        next.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(guidance).getResultCode());

        guidance = Robolectric.buildActivity(GuidanceActivity.class, start).setup().get();
        page = guidance.findViewById(R.id.webviewGuidance);
        // On a load error the start button is enabled anyway, so the guidance can still be left.
        shadowOf(page).getWebViewClient().onReceivedError(page, -6, "net::ERR_CONNECTION_REFUSED", WEB);
        assertEquals("net::ERR_CONNECTION_REFUSED", Screens.ok());
        assertTrue(guidance.findViewById(R.id.buttonStart).isEnabled());
    }

    private static OnlineActivity online(PageKind kind) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnlineActivity.class).putExtra("PageKind", kind);
        return Robolectric.buildActivity(OnlineActivity.class, intent).setup().get();
    }

    /**
     * Reads the tool bar button without clicking it, unlike Screens.tool.
     */
    private static View tool(Activity activity, ToolButton button) {
        return ((PPRToolBar) activity.findViewById(R.id.tool_bar)).getButton(button);
    }
}
