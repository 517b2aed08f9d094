/*
 * Shows one stored account record and controls how long it stays on screen. onCreate loads the
 * record named by the app_id extra and sets up the views, toolbar buttons and popup menu for the
 * current AppMode. onResume reloads the record through refreshDetails, then either starts an
 * automatic unlock or timeout, or shows a pattern notice instead. Three CountDownTimer fields
 * share the screen's lifetime: finishTimer closes the activity, unlockTimer shows the granted
 * unlock seconds, and tacpTimer counts down the code period and refreshes when it ends; onPause
 * cancels all three. Copying goes through the nested TouchHandler, which chooses an active source,
 * opens the context menu on passwordLengthText, and copies that source's value when the copy item
 * is chosen.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Activity.Activate.TrialPatternActivity;
import com.dralazo.passclip.local.Activity.Edit.EditActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity.PageKind;
import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.ClipSettings.TimeMode;
import com.dralazo.passclip.local.Utilties.ClipboardHelper;
import com.dralazo.passclip.local.Utilties.HistoryList;
import com.dralazo.passclip.local.Utilties.PasswordLayout;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.Utilties.Totp;
import com.dralazo.passclip.local.View.CollaborationCodeView;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRPatternView;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.PPRToolBar.ToolButton;
import com.dralazo.passclip.local.View.SignupNoticeView;
import com.dralazo.passclip.local.View.SwipeDetector;
import com.dralazo.passclip.local.View.ToastHelper;

import app.AppConfig;
import app.AppConfig.AppMode;
import app.AppConfig.AppMode.Mode;
import app.store.AppRecord;
import app.store.AppRecord.AppType;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.GroupEntry;
import app.store.PersonalInfo;
import app.store.SettingStore;
import app.sync.ApiClient;
import app.sync.ImageCache;
import app.sync.PassLogicClient;
import app.sync.WebCache;
import ui.anim.rotation.Rotate3dAnimation;
import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens to its own title bar, toolbar and popup menu: onLeftClick closes the screen, onToolClick
 * routes the four toolbar buttons, and onMenuItemClick handles the popup items.
 */
public class DetailActivity extends Activity
        implements PPRTitleBar.TitleBarListener,
        PPRToolBar.ToolBarListener,
        PopupMenu.OnMenuItemClickListener {
    /**
     * Ten progress frames for the unlock countdown. updateLpSeconds splits the total seconds into
     * as many equal steps as there are frames and shows one frame per step, so the array length
     * sets the step count.
     */
    private static final int[] timerDrawables = new int[]{
            R.drawable.login_protect_timer_0,
            R.drawable.login_protect_timer_1,
            R.drawable.login_protect_timer_2,
            R.drawable.login_protect_timer_3,
            R.drawable.login_protect_timer_4,
            R.drawable.login_protect_timer_5,
            R.drawable.login_protect_timer_6,
            R.drawable.login_protect_timer_7,
            R.drawable.login_protect_timer_8,
            R.drawable.login_protect_timer_9
    };
    /**
     * Record key from the app_id extra; used to reload the record and to check whether it still
     * exists after an edit, reload or deletion.
     */
    private String appId;
    private GroupDao groupStore;
    private AppRepository accountStore;
    private SettingStore localStore;
    /**
     * Current record; replaced on every refreshDetails. onCreate loads it without first checking
     * that it exists.
     */
    private AppRecord entry;
    private PasswordLayout passwordLayout;
    private HistoryList historyList;
    /**
     * Layout value from passwordLayout.resolveType. A value of 3 hides the length texts, 2 makes a
     * pattern need one cell per character, and FlipListener toggles it between 0 and 1 on each
     * swipe flip.
     */
    private int displayMode;
    private PopupMenu moreMenu;
    private LinearLayout colorLayout;
    private ImageView appIcon;
    private TextView appNameText;
    private TextView accountText;
    private ImageView noticeImage;
    private ImageView favoriteImage;
    private PPRPatternView bingoTable;
    private LinearLayout plainPasswordLayout;
    private TextView plainPasswordText;
    private TextView passwordLengthText;
    private TextView passwordOversText;
    private TextView nonPasswordText;
    private FrameLayout tacpFrame;
    private LinearLayout tacpLayout;
    private TextView tacpTimeText;
    private LinearLayout lpLayout;
    private ImageView lpStatusImage;
    private ImageView lpSecondsImage;
    private TextView lpSecondsText;
    private Button unlockButton;
    private PPRToolBar toolBar;
    private TouchHandler touchHandler;
    private SignupNoticeView patternNotice;
    private CollaborationCodeView codeDialog;
    /**
     * Last dialog shown; the finish and unlock timers cancel it, if it is still showing, before
     * closing the activity.
     */
    private ConfirmDialog messageDialog;
    /**
     * Each timer field is null when it is not running; the stop helpers cancel it and set it to
     * null, so a restart never leaves two timers running.
     */
    private CountDownTimer finishTimer;
    private CountDownTimer unlockTimer;
    private CountDownTimer tacpTimer;
    /**
     * Swipes flip the pattern table only for records whose PasswordLayout type is 1; a left swipe
     * turns it toward negative angles, a right swipe toward positive ones.
     */
    private final SwipeDetector.SwipeListener swipeListener = new SwipeDetector.SwipeListener() {
        @Override
        public void onSwipeLeft() {
            if (PasswordLayout.getPasswordType(entry) == 1) {
                flipBingo(0.0F, -180.0F);
            }
        }

        @Override
        public void onSwipeRight() {
            if (PasswordLayout.getPasswordType(entry) == 1) {
                flipBingo(0.0F, 180.0F);
            }
        }
    };
    /**
     * Shown by onResume when shouldShowUnlock fails. Closing leaves the screen, next opens
     * TrialPatternActivity, and description opens the what_is_pattern page; both of the latter
     * return false to the notice view.
     */
    private final SignupNoticeView.NoticeListener patternNoticeListener = new SignupNoticeView.NoticeListener() {
        @Override
        public void onClose() {
            finish();
        }

        @Override
        public boolean onNext() {
            Intent intent = new Intent(DetailActivity.this, TrialPatternActivity.class);
            startActivity(intent);
            return false;
        }

        @Override
        public boolean onDescription() {
            Intent intent = new Intent(DetailActivity.this, OnlineActivity.class);
            intent.putExtra("PageKind", PageKind.what_is_pattern);
            startActivity(intent);
            return false;
        }
    };
    /**
     * A manual unlock runs the same key request that tryAutoUnlock starts automatically.
     */
    private final android.view.View.OnClickListener unlockClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fetchPassword();
        }
    };
    /**
     * Copies the whole value at once: a freshly generated code for type 3 records, otherwise the
     * stored password. Unlike the pattern copy in TouchHandler, passwordOverflow is not appended.
     */
    private final android.view.View.OnClickListener copyPasswordListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ClipboardHelper.getInstance().copyText(getPasswordText());
            ToastHelper.showToast(DetailActivity.this, R.string.LS_DTL_CopiedPassword);
        }
    };
    /**
     * Runs after the confirm built in onMenuItemClick. A null error means success, so the finish
     * text takes its place and one OK dialog reports either outcome.
     */
    private final DialogInterface.OnClickListener sendPersonalListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PassLogicClient client = new PassLogicClient(DetailActivity.this);
            String error = client.sendPersonalInfo(entry);
            if (error == null) {
                error = getString(R.string.LS_DTL_SendPersonalFinish);
            }
            showDialog(error, null);
        }
    };
    /**
     * In Master mode deletion waits for pattern authentication, which completes under request code
     * 2003 in onActivityResult. In Local mode the record is deleted at once.
     */
    private final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Mode mode = AppMode.current;
            Intent intent;
            if (mode == Mode.Master) {
                intent = new Intent(DetailActivity.this, PatternActivity.class);
                intent.putExtra("mode", PatternActivity.MODE_AUTH);
                startActivityForResult(intent, 2003);
            }

            if (mode == Mode.Local) {
                String error = AppRecord.deleteApp(DetailActivity.this, entry);
                DialogInterface.OnClickListener finish = null;
                if (error == null) {
                    // Timers are stopped so the auto-finish cannot close the screen before the
                    // user acknowledges the result. finishListener then reports response 1,
                    // because the record no longer exists.
                    stopTimers();
                    error = getString(R.string.LS_DTL_DeleteFinish, entry.name);
                    finish = finishListener;
                }
                showDialog(error, finish);
            }
        }
    };

    /**
     * Two-stage flip of 100 ms per stage. Example for a left swipe: the first stage turns from 0
     * to -90, leaving the table edge-on. FlipListener then swaps the cells and turns from -270 to
     * -360, which are the same orientations as 90 to 0, so the table appears to keep turning until
     * it faces the viewer again. A right swipe mirrors this: 0 to 90, then 270 to 360.
     */
    private void flipBingo(final float fromDegrees, final float toDegrees) {
        float centerX = (float) bingoTable.getWidth() / 2.0F;
        float centerY = (float) bingoTable.getHeight() / 2.0F;
        float middleDegrees = (toDegrees - fromDegrees) / 2.0F;
        Animation nextAnimation = new Rotate3dAnimation(fromDegrees, middleDegrees, centerX, centerY, centerX, false);
        nextAnimation.setDuration(100L);
        nextAnimation.setAnimationListener(new DetailActivity.FlipListener(middleDegrees * 3.0F, toDegrees * 2.0F));
        bingoTable.startAnimation(nextAnimation);
    }

    /**
     * Called on pause, before the pattern notice is shown and after a local delete, so no timer
     * fires while the screen is hidden or closing.
     */
    private void stopTimers() {
        stopFinishTimer();
        stopUnlockTimer();
        stopTacpTimer();
    }

    private void stopFinishTimer() {
        if (finishTimer != null) {
            finishTimer.cancel();
            finishTimer = null;
        }
    }

    private void stopUnlockTimer() {
        if (unlockTimer != null) {
            unlockTimer.cancel();
            unlockTimer = null;
        }
    }

    private void stopTacpTimer() {
        if (tacpTimer != null) {
            tacpTimer.cancel();
            tacpTimer = null;
        }
    }

    /**
     * Reloads the record and rebuilds every view. Does nothing if the record no longer exists or
     * its name is empty. Runs on each resume and when the tacpTimer period ends, which is how a
     * generated code and its countdown are renewed.
     */
    private void refreshDetails() {
        if (accountStore.exists(appId)) {
            entry = AppRecord.findApp(DetailActivity.this, appId);
            displayMode = passwordLayout.resolveType(entry);
            if (!entry.name.isEmpty()) {
                // When the settings from getTotp have length 0, all password views are hidden.
                // Otherwise an empty password shows nonPasswordText, and a stored one appears
                // either as grouped plain text or in the pattern table, chosen by
                // optionTotpDisplay.
                if (entry.getTotp().length == 0) {
                    nonPasswordText.setVisibility(View.GONE);
                    plainPasswordLayout.setVisibility(View.GONE);
                    bingoTable.setVisibility(View.GONE);
                } else if (entry.password.isEmpty()) {
                    nonPasswordText.setVisibility(View.VISIBLE);
                } else {
                    nonPasswordText.setVisibility(View.GONE);
                    // Resetting drops any half-drawn pattern and reinstalls the pattern listener
                    // before new cells are set.
                    touchHandler.resetHandlers();
                    if (AppRecord.isUpperPolicy(entry.optionTotpDisplay)) {
                        bingoTable.setVisibility(View.GONE);
                        plainPasswordLayout.setVisibility(View.VISIBLE);
                        plainPasswordText.setText(formatPasswordGrouped());
                    } else {
                        bingoTable.setVisibility(View.VISIBLE);
                        plainPasswordLayout.setVisibility(View.GONE);
                        bingoTable.setBingoText(passwordLayout.splitPassword(entry, displayMode));
                    }
                }

                GroupEntry group = groupStore.findById(entry.groupIdentify);
                // The group tab drawable is recolored with the group's color and then used as the
                // background of the color strip.
                GradientDrawable gradient = (GradientDrawable) getResources().getDrawable(R.drawable.listcell_slot_group_tab);
                gradient.setColor(group.getColor());
                colorLayout.setBackground(gradient);
                Bitmap icon = null;
                if (entry.image != null && !entry.image.isEmpty()) {
                    icon = ImageCache.loadBitmap(entry.image);
                }

                appIcon.setImageBitmap(icon);
                // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not a
                // bitmap was loaded.
                appIcon.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
                appNameText.setText(entry.name);
                accountText.setText(getString(R.string.LS_DTL_UserName) + entry.account);
                // Only a noticeDate of exactly "0" shows the notice mark.
                if (entry.noticeDate.equals("0")) {
                    noticeImage.setVisibility(View.VISIBLE);
                } else {
                    noticeImage.setVisibility(View.INVISIBLE);
                }

                if (entry.favorite != 0) {
                    favoriteImage.setVisibility(View.VISIBLE);
                } else {
                    favoriteImage.setVisibility(View.INVISIBLE);
                }

                if (displayMode == 3) {
                    passwordLengthText.setVisibility(View.GONE);
                    passwordOversText.setVisibility(View.GONE);
                } else {
                    // The count covers the password plus the overflow text; for example, 8 + 2
                    // characters shows 10.
                    int countLength = entry.password.length() + entry.passwordOverflow.length();
                    passwordLengthText.setText(getString(R.string.LS_DTL_Count) + String.valueOf(countLength));
                    passwordOversText.setText(getString(R.string.LS_DTL_Overs) + entry.passwordOverflow);
                }

                historyList.load(entry.history);
                Menu menu = moreMenu.getMenu();
                boolean isEmpty = historyList.getEntries().isEmpty();
                // The popup item at index 4 is enabled only when the loaded history has entries.
                menu.getItem(4).setEnabled(!isEmpty);
                updateSecurityViews();
            }
        }

    }

    /**
     * Formats the next time the settings change value, in UTC, using the day format string. Used
     * for the Monthly, Weekly and Fixedday modes.
     */
    private String getDateLabel() {
        long nextTransition = Totp.nextTransition(entry.getTotp());
        String timeZone = "UTC";
        String pattern = getString(R.string.LS_CMN_DateFormatDay);
        return TimeUtil.format(nextTransition, pattern, timeZone);
    }

    /**
     * Chooses which of the two security rows to show. The code row needs type 3 and a non-zero
     * settings length. The unlock row needs optionLoginprotect to pass isNumberPolicy or
     * isUpperPolicy. The shared frame is hidden only when both rows are hidden.
     */
    private void updateSecurityViews() {
        boolean hasTotp = PasswordLayout.getPasswordType(entry) == 3;
        boolean hasTotpValue = entry.getTotp().length > 0;
        boolean tacpVisible = hasTotp && hasTotpValue;
        boolean lpVisible = AppRecord.isNumberPolicy(entry.optionLoginprotect) || AppRecord.isUpperPolicy(entry.optionLoginprotect);
        tacpFrame.setVisibility(tacpVisible || lpVisible ? View.VISIBLE : View.GONE);
        if (lpVisible) {
            lpLayout.setVisibility(View.VISIBLE);
            // The lock icon is set only while no unlock countdown is running, so a refresh during
            // an active unlock keeps the progress frame.
            if (unlockTimer == null) {
                showKeyLock();
            }
        } else {
            lpLayout.setVisibility(View.GONE);
        }

        if (tacpVisible) {
            tacpLayout.setVisibility(View.VISIBLE);
            String tacpText = null;
            switch (entry.getTotp().timeMode) {
                case Currently:
                    // Currently mode shows a live seconds countdown and returns early, so
                    // setTacpText(null) below does not hide that countdown.
                    startTacpCountdown();
                    return;
                case Monthly:
                case Weekly:
                case Fixedday:
                    // The three dated modes fall through into the empty default. Any other mode
                    // leaves the text null, and setTacpText then hides it.
                    tacpText = getDateLabel();
                default:
            }

            setTacpText(tacpText);
        } else {
            tacpLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Master mode always allows the screen. In Local mode, a record with a non-zero settings
     * length is allowed only if its password is shown as plain text or a pattern is stored in
     * SettingStore. A record with length 0 is always allowed.
     */
    private boolean shouldShowUnlock() {
        boolean result = true;
        if (AppMode.current == Mode.Local) {
            boolean plainDisplay = AppRecord.isUpperPolicy(entry.optionTotpDisplay);
            boolean noPattern = localStore.getPattern().isEmpty();
            boolean canShow = plainDisplay || !noPattern;
            if (entry.getTotp().length != 0) {
                result = canShow;
            }
        }

        return result;
    }

    /**
     * Sends a key request through PassLogicClient off the main thread and disables the button
     * meanwhile. On success, a positive getProtectSeconds starts the unlock countdown; for
     * example, 30 s becomes 30000 ms. Zero or any error falls back to the 60-second finish timer,
     * and an error also shows the key error icon and a dialog. The button is re-enabled in every
     * case.
     */
    private void fetchPassword() {
        final PassLogicClient client = new PassLogicClient(this);
        setUnlockEnabled(false);
        final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
        Runnable background = new Runnable() {
            @Override
            public void run() {
                final String error = client.sendKeyRequest(entry);
                // 将 UI 刷新的代码交由 handler 投放给 main loop 主线程执行
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long unlockTime = 0L;
                        if (error == null) {
                            unlockTime = client.getProtectSeconds();
                        } else {
                            showKeyError();
                            showDialog(error, null);
                        }

                        if (unlockTime > 0L) {
                            startUnlockCountdown(unlockTime * 1000L);
                        } else {
                            startDefaultTimeout();
                        }

                        setUnlockEnabled(true);
                    }
                });
            }
        };
        // A new single-thread executor is made for each fetch; shut down once its task is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(background);
        executor.shutdown();
    }

    /**
     * Called from onResume when the screen is allowed. A record whose optionLoginprotect passes
     * isUpperPolicy sends the key request at once. Other records start the 60-second finish timer,
     * except type 3 records, which stay open with no timer.
     */
    private void tryAutoUnlock() {
        if (accountStore.exists(appId)) {
            if (AppRecord.isUpperPolicy(entry.optionLoginprotect)) {
                fetchPassword();
            } else if (PasswordLayout.getPasswordType(entry) != 3) {
                startDefaultTimeout();
            }
        }

    }

    private String getPasswordText() {
        // For type 3 the code is generated from the settings at call time; other types use the
        // stored password unchanged.
        return PasswordLayout.getPasswordType(entry) == 3 ? Totp.generate(entry.getTotp()) : entry.password;
    }

    /**
     * Every result is RESULT_OK, so the caller tells outcomes apart by the response extra: 2 when
     * the record changed or still exists, 1 when it was deleted.
     */
    private void setResultCode(int code) {
        Intent intent = new Intent();
        intent.putExtra("response", code);
        setResult(RESULT_OK, intent);
    }

    private void setUnlockEnabled(boolean enabled) {
        unlockButton.setEnabled(enabled);
        // Half alpha marks the button as disabled while a key request is in flight.
        unlockButton.setAlpha(enabled ? 1.0F : 0.5F);
    }

    private void showKeyError() {
        lpStatusImage.setImageResource(R.drawable.login_protect_key_error);
        lpSecondsText.setVisibility(View.INVISIBLE);
        lpSecondsImage.setVisibility(View.INVISIBLE);
    }

    private void showKeyLock() {
        lpStatusImage.setImageResource(R.drawable.login_protect_key_lock);
        lpSecondsText.setVisibility(View.INVISIBLE);
        lpSecondsImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches to the unlocked icon and draws the progress frame for the remaining time.
     */
    private void showKeyUnlock(float remainingMillis, float totalMillis) {
        lpStatusImage.setImageResource(R.drawable.login_protect_key_unlock);
        updateLpSeconds(remainingMillis, totalMillis);
    }

    /**
     * The seconds shown are floor(ms / 1000) + 1; for example, 2500 ms shows 3 and 400 ms shows 1.
     */
    private void showRemainingSeconds(float remainingMillis) {
        int secondsRemaining = (int) ((remainingMillis + 1000.0F) / 1000.0F);
        String message = getString(R.string.LS_CMN_Secound, secondsRemaining);
        setTacpText(message);
    }

    private void setTacpText(String text) {
        tacpTimeText.setText(text);
        // A null text hides the label but keeps its space.
        tacpTimeText.setVisibility(text != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Picks a frame by elapsed tenths of the total time. Example with a 60 s total: the step size
     * is 6; at 30000 ms left, the display shows 31, elapsed time is 29 s, and frame 4 is used.
     * Remaining time is clamped to the total, so the first call with remaining equal to total
     * shows 60 and frame 0. Totals under 10 s give a step size of 0, which hides both the number
     * and the frame.
     */
    private void updateLpSeconds(float remainingMillis, float totalMillis) {
        int totalSeconds = (int) (totalMillis / 1000.0F);
        int remainingSeconds = (int) ((remainingMillis + 1000.0F) / 1000.0F);
        if (remainingSeconds > totalSeconds) {
            remainingSeconds = totalSeconds;
        }

        int elapsedSeconds = totalSeconds - remainingSeconds;
        int step = timerDrawables.length;
        int stepSize = totalSeconds / step;
        int drawableIndex = -1;
        if (stepSize > 0) {
            drawableIndex = elapsedSeconds / stepSize;
        }

        if (drawableIndex >= 0 && drawableIndex < step) {
            lpSecondsText.setVisibility(View.VISIBLE);
            lpSecondsImage.setVisibility(View.VISIBLE);
            lpSecondsText.setText(String.valueOf(remainingSeconds));
            lpSecondsImage.setImageResource(timerDrawables[drawableIndex]);
        } else {
            lpSecondsText.setVisibility(View.INVISIBLE);
            lpSecondsImage.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Confirm dialog whose listener runs on confirmation. Unlike showDialog, it does not check
     * isFinishing.
     */
    private void showAlert(String message, DialogInterface.OnClickListener onClickListener) {
        messageDialog = new ConfirmDialog(this);
        messageDialog.showConfirm(message, onClickListener);
    }

    /**
     * Skipped while the activity is finishing, so results that arrive after finish() do not attach
     * a dialog to a closing activity.
     */
    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        if (!isFinishing()) {
            messageDialog = new ConfirmDialog(this);
            messageDialog.showOk(message, onClickListener);
        }

    }

    /**
     * Splits the password into groups of 3 when its length divides by 3, otherwise into two
     * halves, and glues any leftover onto the last group. Examples: 9 characters give "abc def
     * ghi"; 7 give group size 3 and "abc defg"; 5 give "ab cde"; 1 gives size 0, raised to 1, and
     * "a"; 0 gives "".
     */
    private String formatPasswordGrouped() {
        StringBuilder builder = new StringBuilder();
        String password = getPasswordText();
        int passwordLength = password.length();
        int groupSize = passwordLength % 3 == 0 ? 3 : passwordLength / 2;
        if (groupSize <= 0) {
            groupSize = 1;
        }

        int repetition = passwordLength / groupSize;
        for (int group = 0; group < repetition; ++group) {
            int startIndex = group * groupSize;
            String groupText = password.substring(startIndex, startIndex + groupSize);
            builder.append(groupText);
            String separator;
            if (group != repetition - 1) {
                separator = " ";
            } else {
                int rest = repetition * groupSize;
                if (rest >= passwordLength) {
                    // With no leftover characters, the last group gets no separator.
                    continue;
                }

                // Leftover characters are appended directly to the last group, without a space.
                separator = password.substring(rest);
            }

            builder.append(separator);
        }

        return builder.toString();
    }

    /**
     * The screen closes after sixty seconds unless something stops or restarts this timer.
     */
    private void startDefaultTimeout() {
        startFinishTimer(60000L);
    }

    private void startFinishTimer(long duration) {
        stopFinishTimer();
        // The interval equals the duration, so only onFinish matters; it closes any showing dialog
        // before finishing the activity.
        finishTimer = new CountDownTimer(duration, duration) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.cancel();
                }

                finish();
            }
        };
        finishTimer.start();
    }

    /**
     * Ticks every 500 ms to redraw the unlock frame. The first frame is drawn before start, so it
     * appears without waiting for a tick. When the countdown ends, the lock icon returns and the
     * screen closes, except for type 3 records in Currently mode, which stay open.
     */
    private void startUnlockCountdown(final long durationMillis) {
        stopUnlockTimer();
        unlockTimer = new CountDownTimer(durationMillis, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // A non-positive duration would fall back to a 60000 ms total for the frame
                // calculation.
                showKeyUnlock(millisUntilFinished, durationMillis > 0L ? durationMillis : 60000L);
            }

            @Override
            public void onFinish() {
                showKeyLock();
                if (PasswordLayout.getPasswordType(entry) != 3 || entry.getTotp().timeMode != TimeMode.Currently) {
                    if (messageDialog != null && messageDialog.isShowing()) {
                        messageDialog.cancel();
                    }

                    finish();
                }

            }
        };
        showKeyUnlock(durationMillis, durationMillis);
        unlockTimer.start();
    }

    /**
     * Counts only the rest of the current period; for example, a 30 s period with 12 s left runs
     * for 12000 ms. onFinish calls refreshDetails, which regenerates the code and, through
     * updateSecurityViews, starts the next period's countdown. Nothing starts if either the period
     * or the remaining time is not positive.
     */
    private void startTacpCountdown() {
        stopTacpTimer();
        ClipSettings totp = entry.getTotp();
        long totalDuration = totp.periodSeconds * 1000L;
        long remainingDuration = Totp.remainingSeconds(totp) * 1000L;
        if (totalDuration > 0L && remainingDuration > 0L) {
            tacpTimer = new CountDownTimer(remainingDuration, 500L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    showRemainingSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    refreshDetails();
                }
            };
            showRemainingSeconds(remainingDuration);
            tacpTimer.start();
        }

    }

    /**
     * The back button on the title bar closes the screen without setting a result.
     */
    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onRightClick() {
    }

    /**
     * Request codes 2001 (memo) and 2002 (edit) with RESULT_OK break out of the switch to set
     * response 2; every other path returns without changing the result. Codes 2003 to 2005
     * continue actions that waited for pattern authentication: deleting the record, opening the
     * memo, and opening the login URL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2001:
                if (resultCode == RESULT_OK) {
                    break;
                }
                return;
            case 2002:
                if (resultCode == RESULT_OK) {
                    break;
                }
                return;
            case 2003:
                if (resultCode == RESULT_OK) {
                    // Deletion after successful authentication; success closes through
                    // finishListener, which reports response 1.
                    String error = AppRecord.deleteApp(this, entry);
                    if (error == null) {
                        showDialog(getString(R.string.LS_DTL_DeleteFinish, entry.name), finishListener);
                    } else {
                        showDialog(error, null);
                    }
                }
                return;
            // Authentication from toolbar button NO_1 leads to MemoActivity, whose result comes
            // back as 2001.
            case 2004:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, MemoActivity.class);
                    intent.putExtra("app_id", appId);
                    startActivityForResult(intent, 2001);
                }
                return;
            case 2005:
                if (resultCode == RESULT_OK) {
                    // The expanded slot login URL opens in whatever app handles ACTION_VIEW; if
                    // none does, an alert is shown.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getExpandedSlotloginUrl()));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showAlert(getString(R.string.LS_CMN_ParameterError), null);
                    }
                }
                return;
            // Results for 2007 (history) and 2008 (online page) are not acted on.
            default:
                return;
        }
        setResultCode(2);
    }

    /**
     * NO_1, and NO_3 for password-only URLs, first require pattern authentication and continue in
     * onActivityResult. NO_2, and NO_3 for other URLs, act at once. NO_4 only shows the popup
     * menu. Cases that break share the final startActivityForResult with the chosen request code.
     */
    @Override
    public void onToolClick(ToolButton button) {
        Intent intent;
        int requestCode;
        switch (button) {
            case NO_1:
                intent = new Intent(this, PatternActivity.class);
                intent.putExtra("mode", PatternActivity.MODE_AUTH);
                requestCode = 2004;
                break;
            case NO_2:
                String membercardUrl = entry.getExpandedMembercardUrl();
                // Whether the URL is password-only selects the membercard_auth or membercard page
                // kind; optionMembercardCache decides whether the page may use the offline cache.
                boolean passwordOnly = entry.isPasswordOnly(entry.membercardUrl);
                boolean isPostRequest = entry.isPostRequest(entry.membercardUrl);
                PageKind pageKind = passwordOnly ? PageKind.membercard_auth : PageKind.membercard;
                boolean offlineCache = AppRecord.isUpperPolicy(entry.optionMembercardCache);
                intent = new Intent(this, OnlineActivity.class);
                intent.putExtra("Url", membercardUrl);
                intent.putExtra("PageKind", pageKind);
                intent.putExtra("UseOfflineCache", offlineCache);
                if (isPostRequest) {
                    // PageMethod 1 is passed only for URLs that isPostRequest accepts.
                    intent.putExtra("PageMethod", 1);
                }

                startActivityForResult(intent, 2008);
                return;
            case NO_3:
                if (entry.isPasswordOnly(entry.slotloginUrl)) {
                    intent = new Intent(this, PatternActivity.class);
                    intent.putExtra("mode", PatternActivity.MODE_AUTH);
                    requestCode = 2005;
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getExpandedSlotloginUrl()));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showDialog(getString(R.string.LS_CMN_ParameterError), null);
                    }

                    return;
                }
                break;
            case NO_4:
                // Shows the popup, then falls into default and returns without starting an
                // activity.
                moreMenu.show();
            default:
                return;
        }

        startActivityForResult(intent, requestCode);
    }

    /**
     * Closing the context menu without a selection cancels the active handler, which restores the
     * account text or clears the pattern.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        touchHandler.cancelCurrent();
        super.onContextMenuClosed(menu);
    }

    /**
     * AppConfig.init runs before anything reads AppMode.current. The record is loaded before the
     * toolbar and menu are set up, because their visibility depends on its type and URLs. The
     * method ends with updateSecurityViews and, for a SlotLogin launch, an immediate NO_3 action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_detail);
        Intent intent = getIntent();
        appId = intent.getStringExtra("app_id");
        accountStore = new AppRepository(this);
        groupStore = new GroupDao(this);
        localStore = new SettingStore(this);
        patternNotice = new SignupNoticeView(this);
        codeDialog = new CollaborationCodeView(this);
        historyList = new HistoryList();
        passwordLayout = new PasswordLayout();
        entry = AppRecord.findApp(this, appId);
        displayMode = passwordLayout.resolveType(entry);
        historyList.load(entry.history);
        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(R.drawable.navigation_top);
        titleBar.setButtonLeft(R.drawable.navigation_back);
        toolBar = (PPRToolBar) findViewById(R.id.tool_bar);
        toolBar.setOnToolBarListener(this);
        toolBar.setColors(getResources().getColor(R.color.AppMain), getResources().getColor(R.color.White));
        Mode mode = AppMode.current;
        // In Local mode the first three buttons get icon 0; only NO_4 keeps an icon.
        ToolButton[] buttons = new ToolButton[]{ToolButton.NO_1, ToolButton.NO_2, ToolButton.NO_3, ToolButton.NO_4};
        int[] icons = new int[4];
        if (mode == Mode.Master) {
            icons[0] = R.drawable.toolbar_memo;
            icons[1] = R.drawable.toolbar_badge;
            icons[2] = R.drawable.toolbar_slotlogin;
            icons[3] = R.drawable.toolbar_action;
        }

        if (mode == Mode.Local) {
            icons[0] = 0;
            icons[1] = 0;
            icons[2] = 0;
            icons[3] = R.drawable.toolbar_action;
        }

        toolBar.setButtonImages(buttons, icons);
        // The popup is anchored to the NO_4 button, which is the button that shows it.
        moreMenu = new PopupMenu(this, toolBar.getButton(ToolButton.NO_4));
        moreMenu.getMenuInflater().inflate(R.menu.detail, moreMenu.getMenu());
        moreMenu.setOnMenuItemClickListener(this);
        Menu menu = moreMenu.getMenu();
        if (mode == Mode.Master) {
            // Popup items are hidden by index, so this code depends on the item order in
            // R.menu.detail. In Master mode, items 1 and 2 need a Collaboration record, item 3
            // needs both a personal-info URL and stored personal info, item 4 is hidden for type
            // 3, and item 5 is hidden for PassClip records. Item 0 is never hidden here.
            if (AppRecord.parseAppType(entry.appType) != AppType.Collaboration) {
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            }

            PersonalInfo personalInfo = PersonalInfo.load(this);
            if (entry.personalinfoUrl.isEmpty() || personalInfo.isEmpty()) {
                menu.getItem(3).setVisible(false);
            }

            if (PasswordLayout.getPasswordType(entry) == 3) {
                menu.getItem(4).setVisible(false);
            }

            if (AppRecord.parseAppType(entry.appType) == AppType.PassClip) {
                menu.getItem(5).setVisible(false);
            }
        }

        // Local mode hides items 1 to 4 regardless of the record.
        if (mode == Mode.Local) {
            menu.getItem(1).setVisible(false);
            menu.getItem(2).setVisible(false);
            menu.getItem(3).setVisible(false);
            menu.getItem(4).setVisible(false);
        }

        colorLayout = (LinearLayout) findViewById(R.id.linearColor);
        appIcon = (ImageView) findViewById(R.id.imageAppIcon);
        appNameText = (TextView) findViewById(R.id.textAppName);
        accountText = (TextView) findViewById(R.id.textAppAccount);
        noticeImage = (ImageView) findViewById(R.id.imageAppNotice);
        favoriteImage = (ImageView) findViewById(R.id.imageAppFavorite);
        bingoTable = (PPRPatternView) findViewById(R.id.tableBingo);
        plainPasswordLayout = (LinearLayout) findViewById(R.id.linearPlainPassword);
        passwordLengthText = (TextView) findViewById(R.id.textAppPasswordLength);
        passwordOversText = (TextView) findViewById(R.id.textAppPasswordOvers);
        plainPasswordText = (TextView) findViewById(R.id.textPlainPassword);
        nonPasswordText = (TextView) findViewById(R.id.textNonPassword);
        tacpFrame = (FrameLayout) findViewById(R.id.frameTacpLp);
        tacpLayout = (LinearLayout) findViewById(R.id.linearTacp);
        tacpTimeText = (TextView) findViewById(R.id.textTacpTime);
        lpLayout = (LinearLayout) findViewById(R.id.linearLp);
        lpStatusImage = (ImageView) findViewById(R.id.imageLpStatus);
        lpSecondsImage = (ImageView) findViewById(R.id.imageLpSeconds);
        lpSecondsText = (TextView) findViewById(R.id.textLpSeconds);
        unlockButton = (Button) findViewById(R.id.buttonLpUnlock);
        unlockButton.setOnClickListener(unlockClickListener);
        // One SwipeDetector receives both touches and clicks on the pattern table.
        SwipeDetector detector = new SwipeDetector(this, swipeListener);
        bingoTable.setOnTouchListener(detector);
        bingoTable.setOnClickListener(detector);
        ((Button) findViewById(R.id.buttonCopyPlainPassword)).setOnClickListener(copyPasswordListener);
        // Copy handlers are attached only when the clipboard helper is enabled. passwordLengthText
        // is registered for the context menu and gets the catch-all TouchHandler, which consumes
        // its touches, so the menu opens only through openContextMenu.
        touchHandler = new TouchHandler();
        if (touchHandler.isCopyEnabled()) {
            touchHandler.resetHandlers();
            accountText.setOnTouchListener(touchHandler.getNameTouchListener());
            passwordLengthText.setOnTouchListener(touchHandler);
            registerForContextMenu(passwordLengthText);
        }

        updateSecurityViews();
        // A SlotLogin launch goes straight to the login action, or reports that the record has no
        // URL.
        DetailKind kind = (DetailKind) intent.getSerializableExtra("detail_kind");
        if (kind == DetailKind.SlotLogin) {
            if (!entry.slotloginUrl.isEmpty()) {
                onToolClick(ToolButton.NO_3);
            } else {
                showDialog(getString(R.string.LS_CSE_SlotLoginNonURL), null);
            }
        }

    }

    /**
     * Every context menu here is the single copy menu, whichever handler opened it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.copy, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copies the value of whichever handler is current when the copy item is chosen.
        if (item.getItemId() == R.id.menu_copy) {
            touchHandler.copyCurrentValue();
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns true for each recognised item id; an unknown id leaves handled false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        String error;
        String message;
        switch (id) {
            // Reads services for this one record. The code is shown only when exactly one service
            // comes back; otherwise the error dialog is shown.
            case R.id.menu_codedisplay:
                ArrayList<AppRecord> singleApp = new ArrayList<>();
                singleApp.add(entry);
                ApiClient apiClient = new ApiClient(this);
                error = apiClient.readServices(singleApp);
                message = null;
                if (error == null) {
                    JSONArray services = apiClient.getServices();
                    if (services != null && services.length() == 1) {
                        message = services.optJSONObject(0).optString("code");
                    }
                }

                if (message != null) {
                    codeDialog.show(message, null);
                    handled = true;
                } else {
                    showDialog(error, null);
                    handled = true;
                }
                break;
            // Deletion happens only after this confirm, through deleteListener.
            case R.id.menu_delete:
                message = getString(R.string.LS_DTL_Delete, entry.name);
                showAlert(message, deleteListener);
                handled = true;
                break;
            case R.id.menu_edit:
                intent = new Intent(this, EditActivity.class);
                intent.putExtra("app_id", appId);
                startActivityForResult(intent, 2002);
                handled = true;
                break;
            case R.id.menu_history:
                intent = new Intent(this, HistoryActivity.class);
                intent.putExtra("app_id", appId);
                startActivityForResult(intent, 2007);
                handled = true;
                break;
            // Adds each visible personal-info label to the confirm text; HashMap iteration gives
            // the labels no fixed order.
            case R.id.menu_personal:
                PersonalInfo info = PersonalInfo.load(this);
                HashMap<String, Integer> labelMap = info.getVisibleLabels();
                StringBuilder builder = new StringBuilder(getString(R.string.LS_DTL_SendPersonal));
                Iterator<Map.Entry<String, Integer>> iterator = labelMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    int resId = iterator.next().getValue();
                    String label = getString(R.string.LS_DTL_SendPersonalItemFormat, getString(resId));
                    builder.append(label);
                }

                message = builder.toString();
                showAlert(message, sendPersonalListener);
                handled = true;
                break;
            // After recouponApply, the app list is read back, and the record is saved only when
            // the list holds exactly one app. After a save, the old icon is evicted and the new
            // one fetched, and the cached member-card page is evicted if its URL changed. Success
            // closes through finishListener with response 2.
            case R.id.menu_reload:
                apiClient = new ApiClient(this);
                error = apiClient.recouponApply(entry);
                if (error == null) {
                    ArrayList<AppRecord> updatedApps = apiClient.readApps(null);
                    if (updatedApps != null && updatedApps.size() == 1) {
                        AppRecord updatedEntry = updatedApps.get(0);
                        error = AppRecord.saveApp(this, updatedEntry);
                        if (error == null) {
                            ImageCache imageCache = new ImageCache(this);
                            if (!entry.image.isEmpty()) {
                                imageCache.evict(entry.image);
                            }

                            if (!updatedEntry.image.isEmpty()) {
                                imageCache.fetch(updatedEntry.image, true);
                            }

                            if (!entry.membercardUrl.equals(updatedEntry.membercardUrl)) {
                                WebCache webCache = new WebCache(this);
                                webCache.evictPage(entry.membercardUrl);
                            }
                        }
                    }
                }

                if (error == null) {
                    message = getString(R.string.LS_DTL_SlotReloadFinish);
                    showDialog(message, finishListener);
                    handled = true;
                } else {
                    showDialog(error, null);
                    handled = true;
                }
            // Reload falls into default; handled is already set by then.
            default:
        }

        return handled;
    }

    /**
     * Stops all timers and hides overlays, so returning to the screen goes through onResume, which
     * refreshes the record and starts them again.
     */
    @Override
    protected void onPause() {
        stopTimers();
        patternNotice.dismiss();
        codeDialog.hide();
        super.onPause();
    }

    /**
     * Toolbar buttons NO_2 and NO_3 are enabled only when their URL is non-empty. If
     * shouldShowUnlock fails, the timers stop and the pattern notice covers the screen instead of
     * any timeout starting.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshDetails();
        toolBar.setButtonEnabled(ToolButton.NO_2, !entry.membercardUrl.isEmpty());
        toolBar.setButtonEnabled(ToolButton.NO_3, !entry.slotloginUrl.isEmpty());
        if (shouldShowUnlock()) {
            tryAutoUnlock();
        } else {
            stopTimers();
            patternNotice.show(SignupNoticeView.NoticeType.pattern, patternNoticeListener);
        }

    }

    /**
     * Sets response 2 if the record still exists (after a reload) and 1 if it was deleted, then
     * closes the activity.
     */
    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            int code = accountStore.exists(appId) ? 2 : 1;
            setResultCode(code);
            finish();
        }
    };

    /**
     * Read from the detail_kind extra in onCreate: SlotLogin triggers the login action when the
     * screen opens, and Normal does nothing extra.
     */
    public static enum DetailKind {
        Normal,
        SlotLogin
    }

    /**
     * Second half of flipBingo; holds the angles for the turn back to face the viewer.
     */
    private class FlipListener implements Animation.AnimationListener {
        private final float fromAngle;
        private final float toAngle;

        public FlipListener(float fromAngle, float toAngle) {
            this.fromAngle = fromAngle;
            this.toAngle = toAngle;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * Runs when the table is edge-on, so the cell swap is not visible during the turn.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            // switch mode
            displayMode = displayMode == 1 ? 0 : 1;
            // reset touch handlers
            touchHandler.resetHandlers();
            // update password table
            bingoTable.setBingoText(passwordLayout.splitPassword(entry, displayMode));

            // flip bingo
            float centerX = (float) bingoTable.getWidth() / 2.0F;
            // The centre is measured again because this turn is built after the first one has
            // finished.
            float centerY = (float) bingoTable.getHeight() / 2.0F;
            Animation nextAnimation = new Rotate3dAnimation(this.fromAngle, this.toAngle, centerX, centerY, centerX, false);
            nextAnimation.setDuration(100L);
            bingoTable.startAnimation(nextAnimation);
        }
    }

    /**
     * Coordinates the two copy sources, the pattern table and the account text. At most one
     * handler is current: setActiveHandler sets it and opens the copy context menu,
     * copyCurrentValue takes its value, and resetHandlers or cancelCurrent clear it. Its own
     * onTouch is set on passwordLengthText only to consume touches there.
     */
    private class TouchHandler implements android.view.View.OnTouchListener {
        private final ClipboardHelper clipboard;
        private PatternHandler currentHandler;
        private final PatternHandler patternHandler = new PatternHandler() {
            @Override
            public void onPatternChanged(String[] pattern) {
                // A pattern is complete at ceil(len / 2) cells; for example, a 5-character
                // password needs 3 cells. In displayMode 2 it needs one cell per character
                // instead. On completion the table is frozen and the copy menu opens.
                int passwordLength = entry.password.length();
                int maxLength = passwordLength;
                if (displayMode != 2) {
                    maxLength = passwordLength / 2 + passwordLength % 2;
                }

                if (pattern.length == maxLength) {
                    bingoTable.setEnabled(false);
                    setActiveHandler(this);
                }

            }

            @Override
            public void onCancel() {
                // The table accepts input only when there is a password and copying is enabled;
                // otherwise its pattern listener is removed.
                boolean enabled = !entry.password.isEmpty() && touchHandler.isCopyEnabled();
                bingoTable.clearPattern();
                bingoTable.setEnabled(enabled);
                PPRPatternView.PatternListener listener = enabled ? this : null;
                bingoTable.setOnPPRPatternViewListener(listener);
            }

            @Override
            public void onRelease() {
                boolean enabled = !entry.password.isEmpty() && touchHandler.isCopyEnabled();
                // onRelease clears the pattern as onCancel does; both re-enable the table
                // under the same rule.
                bingoTable.clearPattern();
                bingoTable.setEnabled(enabled);
                PPRPatternView.PatternListener listener = enabled ? this : null;
                bingoTable.setOnPPRPatternViewListener(listener);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

            // Joins the selected cells in the order they were drawn. While the flipped mode 1 is
            // shown, the cells are taken from the mode-0 split. Reading stops at the first null
            // entry, and passwordOverflow is appended to the result.
            @Override
            public String getCopyValue() {
                int pwdType = displayMode == 1 ? 0 : displayMode;
                String[] patterns = bingoTable.getPattern();
                String[] bingos = passwordLayout.splitPassword(entry, pwdType);
                StringBuilder builder = new StringBuilder();

                for (String pattern : patterns) {
                    if (pattern == null) {
                        break;
                    }

                    // Pattern entries are 1-based cell numbers, so "1" selects bingos[0].
                    int index = Integer.parseInt(pattern) - 1;
                    builder.append(bingos[index]);
                }

                int length = builder.length();
                // A result one character longer than the password loses its last character; for
                // example, 6 joined characters for a 5-character password become 5.
                if (length == entry.password.length() + 1) {
                    builder.deleteCharAt(length - 1);
                }

                if (!entry.passwordOverflow.isEmpty()) {
                    builder.append(entry.passwordOverflow);
                }

                return builder.toString();
            }
        };
        /**
         * Copy source for the account name. A touch highlights the text and makes this handler
         * current when the account is non-empty; returning false leaves the touch to the view.
         * Release and cancel restore black text with no background.
         */
        private final PatternHandler nameHandler = new PatternHandler() {
            @Override
            public void onPatternChanged(String[] pattern) {
            }

            @Override
            public void onCancel() {
                accountText.setTextColor(getResources().getColor(R.color.Black));
                accountText.setBackground(null);
            }

            @Override
            public void onRelease() {
                onCancel();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!entry.account.isEmpty()) {
                    accountText.setTextColor(getResources().getColor(R.color.White));
                    accountText.setBackgroundResource(R.drawable.text_focus);
                    setActiveHandler(this);
                }

                return false;
            }

            @Override
            public String getCopyValue() {
                return entry.account;
            }
        };

        TouchHandler() {
            this.currentHandler = null;
            this.clipboard = ClipboardHelper.getInstance();
        }

        /**
         * Takes effect only when no handler is current, so a second touch cannot replace a pending
         * copy. Releases the other handler, then opens the context menu registered on
         * passwordLengthText.
         */
        private void setActiveHandler(DetailActivity.TouchHandler.PatternHandler active) {
            if (this.currentHandler == null) {
                if (active != this.patternHandler) {
                    this.patternHandler.onRelease();
                }

                if (active != this.nameHandler) {
                    this.nameHandler.onRelease();
                }

                this.currentHandler = active;
                openContextMenu(passwordLengthText);
            }

        }

        /**
         * Cancels only an active handler and clears it, so a later touch can activate a handler
         * again.
         */
        public void cancelCurrent() {
            if (currentHandler != null) {
                currentHandler.onCancel();
                currentHandler = null;
            }

        }

        public View.OnTouchListener getNameTouchListener() {
            return this.nameHandler;
        }

        public boolean isCopyEnabled() {
            return this.clipboard.isEnabled();
        }

        /**
         * Clears the current handler and releases both; the pattern release reinstalls the table
         * listener when copying is allowed.
         */
        public void resetHandlers() {
            currentHandler = null;
            patternHandler.onRelease();
            nameHandler.onRelease();
        }

        /**
         * The value is read before resetHandlers runs, because the reset clears the pattern that
         * getCopyValue reads from the table.
         */
        public void copyCurrentValue() {
            PatternHandler handler = currentHandler;
            String value = handler != null ? handler.getCopyValue() : null;
            resetHandlers();
            if (value != null) {
                clipboard.copyText(value);
            }

        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch on passwordLengthText, so the view's own touch handling,
            // including long-press, does not run there.
            return true;
        }

        /**
         * Shared shape of both copy sources: touch and pattern callbacks, plus release, cancel and
         * the value to copy.
         */
        private abstract class PatternHandler implements View.OnTouchListener, PPRPatternView.PatternListener {
            private PatternHandler() {
            }

            public abstract void onCancel();

            public abstract void onRelease();

            public abstract String getCopyValue();
        }
    }
}
