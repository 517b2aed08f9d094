package com.dralazo.passclip.local;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.AppConfig;
import app.store.GroupEntry;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.Activity.QRReader.CameraActivity;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: follows the screens an activity starts, reads what a screen shows and does what a user does on it. */
public class Screens {

    /** Starts the activity that {@code from} started last (null when it started none). */
    public static Activity next(Activity from) {
        ActivityController<?> started = start(from);
        return started == null ? null : started.get();
    }

    /** Starts the activity that {@code from} started last and returns its controller (null when it started none). */
    public static ActivityController<?> start(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            // Only explicit intents can be followed; the class named in the component is built as
            // its own activity type.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views, one a line. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so no blank lines appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Work on other threads: waits up to 10 s, running the main looper's due tasks in between. */
    public static void waitFor(BooleanSupplier done) {
        // At most 100 rounds of 100 ms looper time plus 100 ms real sleep. The sleep lets
        // background threads run; the looper time runs what they post back.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a timeout fails here.
        assertTrue(done.getAsBoolean());
    }

    /** Taps button {@code which} of the dialog shown last and lets its handler run; returns the dialog's message. */
    public static String answer(int which) {
        // Idling first makes a dialog that was posted but not yet shown the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a dialog with no message into "null" instead of throwing.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Taps OK on the dialog shown last; returns its message. */
    public static String ok() {
        // The single OK of this app's dialogs sits at the negative button.
        return answer(AlertDialog.BUTTON_NEGATIVE);
    }

    /** Taps the cells of the pattern ("1,7,13,19": cell numbers 1..25 in order) on the screen's grid. */
    public static void tap(Activity activity, String pattern) {
        View grid = activity.findViewById(R.id.tableBingo);
        for (String cell : pattern.split(",")) {
            // Cells are found by their tag, the cell number as a string, so the pattern must have
            // no spaces.
            grid.findViewWithTag(cell).performClick();
        }
    }

    /** The texts on the pattern's cells of the screen's grid, in pattern order. */
    public static String cells(Activity activity, String pattern) {
        View grid = activity.findViewById(R.id.tableBingo);
        StringBuilder text = new StringBuilder();
        for (String cell : pattern.split(",")) {
            text.append(((TextView) grid.findViewWithTag(cell)).getText());
        }
        return text.toString();
    }

    /** Enters the pattern on the pattern screen that {@code from} opened, taps Register and hands its result back. */
    public static void passPattern(Activity from, String pattern) {
        Activity check = next(from);
        tap(check, pattern);
        check.findViewById(R.id.buttonRegister).performClick();
        back(from, check);
    }

    /** Hands the result of the finished {@code child} back to {@code parent}, which pauses and resumes around it. */
    public static void back(Activity parent, Activity child) {
        // The child must have finished, or there is no result to hand back.
        assertTrue(child.isFinishing());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming around the result matches the order the system uses, and the
        // screens' resume code runs after the result.
        instrumentation.callActivityOnPause(parent);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        instrumentation.callActivityOnResume(parent);
    }

    /** The slot list's rows, one a line. */
    public static String rowTexts(Activity list) {
        ListView rows = list.findViewById(R.id.listViewDefault);
        // Without populating, the ListView has no child rows here.
        shadowOf(rows).populateItems();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            text.append(((TextView) rows.getChildAt(i).findViewById(R.id.textTitle)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Picks the group in the group picker (AppPickerActivity). */
    public static void pickGroup(Activity picker, GroupEntry group) {
        ListView groups = picker.findViewById(R.id.listviewMain);
        shadowOf(groups).populateItems();
        for (int i = 0; i < groups.getCount(); i++) {
            // No break: every row of a matching group is clicked.
            if (((GroupEntry) groups.getItemAtPosition(i)).identify.equals(group.identify)) shadowOf(groups).performItemClick(i);
        }
    }

    /** Taps a button of the screen's tool bar and lets its handler run. */
    public static void tool(Activity activity, PPRToolBar.ToolButton button) {
        ((PPRToolBar) activity.findViewById(R.id.tool_bar)).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the menu of the tool bar's fourth button and picks the item. */
    public static void pickMenu(Activity activity, int item) {
        ((PPRToolBar) activity.findViewById(R.id.tool_bar)).getButton(PPRToolBar.ToolButton.NO_4).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The window overlay (e.g. SignupNoticeView) an activity added last. */
    public static View overlay(Activity activity) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The last view added is taken; with no overlay the index -1 throws.
        return views.get(views.size() - 1);
    }

    /** Opens a link the way the system does (SchemeActivity) and follows it to the screen that takes it. */
    public static Activity followLink(String uri) {
        Activity scheme = Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        // Two hops: SchemeActivity starts a screen, which then starts the one that takes the link.
        return next(next(scheme));
    }

    /** The address the web page of an online screen (OnlineActivity) loaded last. */
    public static String page(Activity online) {
        return shadowOf((WebView) online.findViewById(R.id.webviewOnline)).getLastLoadedUrl();
    }

    /** Local edition: the terms accepted and the pattern registered, as the start screens store them; returns a host activity. */
    public static Activity acceptedWithPattern(String pattern) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppConfig.init(host);
        SettingStore settings = new SettingStore(host);
        settings.setTrialMode("1");
        settings.setPattern(pattern);
        // The sort table is derived from the pattern, as at registration, so the grid matches the
        // stored pattern.
        settings.setSortTable(PassClipUtils.shuffledNumberList(pattern));
        return host;
    }

    /** The QR reader's preview surface created and sized as the system does; returns the camera it previews. */
    public static Camera camera(CameraActivity reader) {
        SurfaceView surface = reader.findViewById(R.id.surfaceReader);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            // The surface is created first, then sized with the view's real width and height, in
            // that order.
            callback.surfaceChanged(surface.getHolder(), 0, surface.getWidth(), surface.getHeight());
        }
        // The reader keeps its camera in a private field, which is read by reflection.
        return ReflectionHelpers.getField(reader, "camera");
    }

    /**
     * Hands the camera one preview frame (NV21: the luminance plane, then the colour plane at grey)
     * showing the text's QR code (null: no code).
     */
    public static void showQr(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        // NV21 takes width×height bytes of luminance and half that again for colour. For example,
        // 640×480 needs 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 leaves the colour plane grey; the luminance bytes are overwritten below.
        Arrays.fill(frame, (byte) 128);
        int side = Math.min(width, height);
        // A null text gives an empty matrix, so the frame is all white.
        BitMatrix code = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become 0 and light ones 255. The code fills the top-left side×side
                // square, and everything outside it stays white.
                frame[y * width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
