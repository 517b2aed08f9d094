/*
 * Shows one saved password entry from an app's history. onCreate reads the app id, display name
 * and history position from the launching Intent. onResume rebuilds the record for that position
 * and fills the group colour tab, icon, account, badges, length texts and the pattern grid.
 * Swiping the grid of a type 1 password flips it in two 100 ms halves, and the display mode
 * changes between them. When the clipboard helper is enabled, a completed grid pattern or a touch
 * on the account opens a copy context menu, and PatternTouchHandler decides what is copied; the
 * trash button deletes this history entry after confirmation and returns RESULT_OK.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.AppConfig;
import app.store.AppRecord;
import app.store.GroupDao;
import app.store.GroupEntry;

import app.sync.ImageCache;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.ClipboardHelper;
import com.dralazo.passclip.local.Utilties.HistoryList;
import com.dralazo.passclip.local.Utilties.PasswordLayout;
import com.dralazo.passclip.local.Utilties.SettingsStore;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRPatternView;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.SwipeDetector;

import ui.anim.rotation.Rotate3dAnimation;

/**
 * 文件説明：パスワード履歴の詳細を表示する画面を表すアクティビティ。
 */
public class AppDetailActivity extends Activity implements PPRTitleBar.TitleBarListener, PPRToolBar.ToolBarListener {

    //タイトルバー
    private PPRTitleBar titleBar;

    //ツールバー
    private PPRToolBar toolBar;

    //グループ色を表示する
    private LinearLayout colorLayout;

    //アプリアイコン画像位置
    private ImageView appIcon;

    //アプリネーム表示位置
    private TextView appNameText;

    //アカウント表示位置
    private TextView accountText;

    //通知開封済みかを表示する　[new]
    private ImageView noticeImage;

    //お気に入りを表示する
    private ImageView favoriteImage;

    //パスワードを表示する　[パターンで表示]
    private PPRPatternView bingoTable;

    //パスワード長の表示位置
    private TextView passwordLengthText;

    //パスワード超過分の表示位置
    private TextView passwordOversText;

    //パスワード表示形式の処理
    private PasswordLayout passwordLayout;

    //パスワード履歴
    private HistoryList historyList;

    //現在の表示モード
    private int currentMode;

    //グループデータベース
    private GroupDao groupStore;

    //アプリID
    private String appId;

    //アプリ名
    private String appName;

    //アプリデータ
    private AppRecord historyRecord;

    //履歴上の位置
    private int position;

    /**
     * パターン表示領域のイベントを管理します
     */
    private final SwipeDetector.SwipeListener swipeListener = new SwipeDetector.SwipeListener() {
        @Override
        public void onSwipeLeft() {
            //パスワード種別が1の場合のみフリップさせる
            if (PasswordLayout.getPasswordType(historyRecord) == 1) {
                //左に回転させる
                animateFlip(0, -180);
            }
        }

        @Override
        public void onSwipeRight() {
            //パスワード種別が1の場合のみフリップさせる
            if (PasswordLayout.getPasswordType(historyRecord) == 1) {
                //右に回転させる
                animateFlip(0, 180);
            }
        }
    };

    /**
     * パターン表示をフリップさせる
     *
     * @param fromDegrees 開始角度[度]
     * @param toDegrees 終了角度[度]
     */
    private void animateFlip(float fromDegrees, float toDegrees) {

        //回転の中心をパターン表示領域の中央にする
        float centerX = bingoTable.getWidth() / 2.0F;
        float centerY = bingoTable.getHeight() / 2.0F;
        // middleDegrees is the midpoint angle, for example 0 to -180 gives -90; the first half
        // turns the view edge-on.
        float middleDegrees = (toDegrees - fromDegrees) / 2;
        FlipAnimationListener onEnd;
        // The second half runs from middleDegrees*3 to toDegrees*2, for example 270 to 360 when
        // toDegrees is 180, so it ends at a full turn and the view is drawn unmirrored.
        onEnd = new FlipAnimationListener(middleDegrees * 3, toDegrees * 2);

        //開始角度から中間角度まで回転させる
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(fromDegrees, middleDegrees, centerX, centerY, centerX, false);
        // Each half lasts 100 ms, so a whole flip takes about 200 ms, and the second half starts
        // only when this one ends.
        rotation.setDuration(100);
        // The mode swap and the new cell text are applied in this listener, while the grid is
        // edge-on at middleDegrees, so the change is not seen mid-turn.
        rotation.setAnimationListener(onEnd);
        bingoTable.startAnimation(rotation);
    }

    /**
     * 回転の前半が終わった時に表示を切り替え、後半の回転を開始します。
     */
    private class FlipAnimationListener implements Animation.AnimationListener {
        /**
         * Angles for the second half, already derived by animateFlip; for a right swipe they are
         * 270 and 360.
         */
        private final float fromDegrees;
        private final float toDegrees;

        public FlipAnimationListener(float fd, float td) {
            fromDegrees = fd;
            toDegrees = td;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Toggles between modes 1 and 0; any mode other than 1, including 2, becomes 1.
            currentMode = (currentMode == 1) ? 0 : 1;
            // Clearing the selected pattern and any pending copy target before the new split is
            // shown keeps old cell numbers from being read against different cell text.
            patternTouch.reset();
            bingoTable.setBingoText(passwordLayout.splitPassword(historyRecord, currentMode));
            float centerX = bingoTable.getWidth() / 2.0F;
            float centerY = bingoTable.getHeight() / 2.0F;
            final Rotate3dAnimation rotation =
                    new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY, centerX, false);
            // Only the first half has a listener, so nothing runs when the second half ends.
            rotation.setDuration(100);
            bingoTable.startAnimation(rotation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * パスワード表示領域とアカウント表示のタッチイベントとコピー処理を管理します。
     */
    private class PatternTouchHandler implements View.OnTouchListener {
        /**
         * Clipboard used for copies; isSupported reports whether it is enabled, and onCreate wires
         * these handlers only in that case.
         */
        private final ClipboardHelper clipboard = ClipboardHelper.getInstance();
        /**
         * Mode whose value the open context menu will copy; while it is set, activate ignores new
         * requests until deactivate, reset or copyActiveValue clears it.
         */
        private PatternMode activeMode = null;
        private final PatternMode patternMode = new PatternMode() {
            @Override
            public void onDeactivate() {
                // Runs when the menu closes without a copy: removeLast is applied to the grid, and
                // the grid, disabled when the pattern filled up, is enabled again.
                bingoTable.removeLast();
                bingoTable.setEnabled(true);
            }

            @Override
            public void onReset() {
                bingoTable.clearPattern();
                bingoTable.setEnabled(true);
            }

            @Override
            public String currentValue() {
                // Mode 1 is read through the mode-0 split, so modes 0 and 1 take their characters
                // from the same split, while mode 2 uses its own.
                int currentType = (currentMode == 1) ? 0 : currentMode;
                String[] currentPattern = bingoTable.getPattern();
                String[] choiceString = passwordLayout.splitPassword(historyRecord, currentType);
                StringBuilder builder = new StringBuilder();

                // Pattern points are 1-based cell numbers as strings, and reading stops at the
                // first null slot; for example, points "3" then "1" take the cells at indexes 2
                // and 0.
                for (String point : currentPattern) {
                    if (point == null)
                        break;

                    int index = Integer.parseInt(point) - 1;
                    builder.append(choiceString[index]);
                }
                // If the picked cells give one character more than the password, the last one is
                // cut; for example, 8 characters for a 7-character password are trimmed to 7.
                int size = builder.length();
                if (size == historyRecord.password.length() + 1)
                    builder.deleteCharAt(size - 1);

                // Overflow characters are not part of the grid and are appended after the picked
                // ones.
                if (!historyRecord.passwordOverflow.isEmpty())
                    builder.append(historyRecord.passwordOverflow);

                return builder.toString();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }

            @Override
            public void onPatternChanged(String[] pattern) {

                // A complete pattern needs one point per character in mode 2 and half the length
                // rounded up otherwise; for example, 7 characters need 3 + 1 = 4 points.
                int len = historyRecord.password.length();
                if (currentMode != 2)
                    len = (len / 2) + (len % 2);

                // Only an exact count triggers the copy; disabling the grid stops more points from
                // being added while the menu is open.
                if (pattern.length == len) {
                    bingoTable.setEnabled(false);
                    activate(this);
                }
            }
        };
        private final PatternMode textMode = new PatternMode() {
            @Override
            public void onDeactivate() {
                //テキスト表示の色と背景を戻す
                accountText.setTextColor(getResources().getColor(R.color.Black));
                // Removing the background undoes the text_focus highlight set in onTouch.
                accountText.setBackground(null);
            }

            @Override
            public void onReset() {
                // For the account, reset and deactivate both just restore the normal text look.
                onDeactivate();
            }

            @Override
            public String currentValue() {
                // The raw account is copied, without the user-name label shown in front of it in
                // the text view.
                return historyRecord.account;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // An empty account neither highlights nor opens the menu.
                if (!historyRecord.account.isEmpty()) {
                    //テキスト表示の色と背景を変更する
                    accountText.setTextColor(getResources().getColor(R.color.White));
                    accountText.setBackgroundResource(R.drawable.text_focus);
                    activate(this);
                }
                // Returning false leaves the touch to the view's own handling.
                return false;
            }

            @Override
            public void onPatternChanged(String[] pattern) {
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Set on the password length text; consuming every touch keeps that view from handling
            // any of them.
            return true;
        }

        private void activate(PatternMode mode) {

            // The first request while no menu is pending wins; the other mode is reset so only one
            // highlight or one pattern is visible.
            if (activeMode == null) {
                if (mode == patternMode) {
                    if (mode != textMode)
                        textMode.onReset();
                } else {
                    patternMode.onReset();
                }
                activeMode = mode;
                // The menu is anchored on accountText even for a pattern copy, because that is the
                // only view registered for a context menu.
                openContextMenu(accountText);
            }
        }

        /**
         * Called when the context menu closes; after copyActiveValue has already cleared
         * activeMode, there is nothing to undo.
         */
        public void deactivate() {
            if (activeMode != null) {
                activeMode.onDeactivate();
                activeMode = null;
            }
        }

        public View.OnTouchListener getTextTouchListener() {
            return textMode;
        }

        public PPRPatternView.PatternListener getPatternListener() {
            return patternMode;
        }

        public boolean isSupported() {
            return clipboard.isEnabled();
        }

        /**
         * Clears the pending target and both visual states; onResume and each flip call it before
         * new cell text is set.
         */
        public void reset() {
            activeMode = null;
            patternMode.onReset();
            textMode.onReset();
        }

        public void copyActiveValue() {
            // The value is read first because reset clears the pattern that currentValue depends
            // on.
            String result = null;
            if (activeMode != null)
                result = activeMode.currentValue();
            reset();

            if (result != null)
                clipboard.copyText(result);
        }

        /**
         * Each mode is both a touch listener and a pattern listener, so either one can be handed
         * to the view it serves.
         */
        private abstract class PatternMode implements View.OnTouchListener, PPRPatternView.PatternListener {
            public abstract void onDeactivate();

            public abstract void onReset();

            public abstract String currentValue();
        }
    }

    private PatternTouchHandler patternTouch;

    /**
     * アクティビティが生成された時に実行されます。
     *
     * @param savedInstanceState 状態が保持された退避データ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_detail);

        Intent intent = getIntent();
        // app_id locates the AppRecord, app_name becomes the title text, and position picks the
        // history entry, defaulting to 0 when absent.
        appId = intent.getStringExtra("app_id");
        appName = intent.getStringExtra("app_name");
        position = intent.getIntExtra("position", 0);

        // The history is parsed once here; onResume reads entries from this copy rather than from
        // storage.
        AppRecord entry = AppRecord.findApp(this, appId);

        //パスワード履歴を読み込む
        historyList = new HistoryList(entry.history);

        //グループデータベースを操作
        groupStore = new GroupDao(this);

        passwordLayout = new PasswordLayout();
        titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_HDT_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);

        toolBar = (PPRToolBar) findViewById(R.id.tool_bar);
        toolBar.setOnToolBarListener(this);
        toolBar.setColors(getResources().getColor(R.color.AppMain), getResources().getColor(R.color.White));
        // Only button NO_1 is set, with the trash icon, and onToolClick does not check which
        // button was pressed.
        PPRToolBar.ToolButton[] buttons = new PPRToolBar.ToolButton[1];
        buttons[0] = PPRToolBar.ToolButton.NO_1;
        int[] ids = new int[1];
        ids[0] = R.drawable.toolbar_trashbox;
        toolBar.setButtonImages(buttons, ids);

        colorLayout = (LinearLayout) findViewById(R.id.linearColor);
        appIcon = (ImageView) findViewById(R.id.imageAppIcon);
        appNameText = (TextView) findViewById(R.id.textAppName);
        accountText = (TextView) findViewById(R.id.textAppAccount);
        noticeImage = (ImageView) findViewById(R.id.imageAppNotice);
        favoriteImage = (ImageView) findViewById(R.id.imageAppFavorite);
        bingoTable = (PPRPatternView) findViewById(R.id.tableBingo);
        passwordLengthText = (TextView) findViewById(R.id.textAppPasswordLength);
        passwordOversText = (TextView) findViewById(R.id.textAppPasswordOvers);
        FrameLayout lockLayout = (FrameLayout) findViewById(R.id.frameTacpLp);
        lockLayout.setVisibility(View.GONE);

        //パターン表示のスワイプイベントを登録
        SwipeDetector sd = new SwipeDetector(this, swipeListener);
        // The swipe detector receives both touches and clicks on the grid, which is how swipes
        // reach swipeListener.
        bingoTable.setOnTouchListener(sd);
        bingoTable.setOnClickListener(sd);
        patternTouch = new PatternTouchHandler();
        // Without clipboard support no copy handlers or context menu are registered, and the grid
        // can only be flipped.
        if (patternTouch.isSupported()) {
            bingoTable.setOnPPRPatternViewListener(patternTouch.getPatternListener());
            accountText.setOnTouchListener(patternTouch.getTextTouchListener());
            passwordLengthText.setOnTouchListener(patternTouch);
            registerForContextMenu(accountText);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The record is rebuilt on every resume from the cached history entry and a freshly loaded
        // AppRecord.
        loadHistoryRecord(position);

        // With an empty password none of the views below are filled.
        if (!historyRecord.password.isEmpty()) {
            currentMode = passwordLayout.resolveType(historyRecord);
            patternTouch.reset();
            bingoTable.setBingoText(passwordLayout.splitPassword(historyRecord, currentMode));
            AppRecord record = AppRecord.findApp(this, appId);
            // The group colour comes from the app record's current group, not from the history
            // entry.
            GroupEntry group = groupStore.findById(record.groupIdentify);
            GradientDrawable bgShape = (GradientDrawable) getResources().getDrawable(R.drawable.listcell_slot_group_tab);
            bgShape.setColor(group.getColor());
            colorLayout.setBackground(bgShape);

            Bitmap bitmap = null;
            // Both a null and an empty image name leave the bitmap null, and the icon is then
            // hidden while keeping its space.
            if (historyRecord.image != null && !historyRecord.image.isEmpty())
                bitmap = ImageCache.loadBitmap(historyRecord.image);
            appIcon.setImageBitmap(bitmap);
            appIcon.setVisibility(bitmap == null ? View.INVISIBLE : View.VISIBLE);

            appNameText.setText(appName);
            accountText.setText(getString(R.string.LS_DTL_UserName) + historyRecord.account);

            // A noticeDate of "0" shows the notice badge; any other value hides it.
            if (historyRecord.noticeDate.equals("0"))
                noticeImage.setVisibility(View.VISIBLE);
            else
                noticeImage.setVisibility(View.INVISIBLE);
            if (historyRecord.favorite != 0)
                favoriteImage.setVisibility(View.VISIBLE);
            else
                favoriteImage.setVisibility(View.INVISIBLE);

            // The count includes overflow characters; for example, 12 password characters plus 3
            // overflow show 15.
            int len = historyRecord.password.length() + historyRecord.passwordOverflow.length();
            passwordLengthText.setText(getString(R.string.LS_DTL_Count) + String.valueOf(len));
            passwordOversText.setText(getString(R.string.LS_DTL_Overs) + historyRecord.passwordOverflow);
        }
    }

    private void loadHistoryRecord(int position) {
        AppRecord result = AppRecord.findApp(this, appId);
        SettingsStore entry = historyList.getAt(position);
        // fillRecord combines the app record with the entry at position, and currentMode starts
        // from the type resolved for that record.
        historyRecord = historyList.fillRecord(result, entry);
        this.currentMode = passwordLayout.resolveType(historyRecord);
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    private String deleteHistoryEntry(int position) {
        // Works on a copy made by a serialize round trip, so the cached historyList is left
        // unchanged.
        HistoryList history = new HistoryList(historyList.serialize());
        AppRecord appEntry = AppRecord.findApp(this, appId);
        history.removeAt(position);

        appEntry.history = history.serialize();
        // deleteClickListener treats a null return as success and shows any other string as the
        // message.
        return AppRecord.saveApp(this, appEntry);
    }

    @Override
    public void onRightClick() {
    }

    private final DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String result = deleteHistoryEntry(position);
            DialogInterface.OnClickListener onClick = null;
            // On success the OK button finishes with RESULT_OK; on failure the dialog has no OK
            // action and the screen stays open.
            if (result == null) {
                result = getString(R.string.LS_DTL_DeleteFinish, appNameText.getText());
                onClick = finishClickListener;
            }
            showMessageDialog(result, onClick);
        }
    };
    private final DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // HistoryActivity reacts to RESULT_OK by dropping the row it opened.
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    public void onToolClick(PPRToolBar.ToolButton button) {
        // The confirmation names the entry by the title shown, which is the app_name extra.
        String msg = getString(R.string.LS_DTL_Delete, appNameText.getText());
        showConfirmDialog(msg, deleteClickListener);
    }

    private void showMessageDialog(String message, DialogInterface.OnClickListener onOk) {
        new ConfirmDialog(this).showOk(message, onOk);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes) {
        new ConfirmDialog(this).showConfirm(message, onYes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the copy item copies; every item is still passed on to the superclass.
        if (item.getItemId() == R.id.menu_copy)
            patternTouch.copyActiveValue();

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The same copy menu serves both the account and the pattern.
        getMenuInflater().inflate(R.menu.copy, menu);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Undoes the highlight or the last pattern point when the menu is dismissed without a
        // copy.
        patternTouch.deactivate();
        super.onContextMenuClosed(menu);
    }
}
