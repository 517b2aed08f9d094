/*
 * Shows the stored slots as a list that can be narrowed by a name filter, a group or favorites,
 * and switched into an edit mode where rows are selected, reordered by dragging, moved, favorited
 * or deleted. refreshList is the central path: loadSlots reads the group key from the setting
 * store and the filter text, queries the repository and, in Master mode, may append one special
 * row; the adapter is then refilled, edit mode is switched off, and item clicks stay off until the
 * next layout change turns them back on. Sub-screens are started with numeric request codes, and
 * onActivityResult dispatches on the same codes, mostly to refresh the list.
 * AppConfig.AppMode.current (Master or Local) picks menu entries, toolbar icons, drawer positions
 * and delete behavior throughout. Shared state includes editMode, passLogicSync (non-null while a
 * sync runs), toastMessage (non-null while a toast chain runs) and pendingSlot (held across
 * pattern authentication).
 */
package com.dralazo.passclip.local.Activity.Default;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Activity.AppInfo.AppInfoActivity;
import com.dralazo.passclip.local.Activity.Activate.ActivateActivity;
import com.dralazo.passclip.local.Activity.Edit.EditActivity;
import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.Activity.Main.TopActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.Activity.QRReader.CameraActivity;
import com.dralazo.passclip.local.Activity.Setting.Setting01Activity;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.Utilties.Totp;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRBadgeView;
import com.dralazo.passclip.local.View.PPREditableListView;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.PPRToolBar.ToolButton;
import com.dralazo.passclip.local.View.SignupNoticeView;
import com.dralazo.passclip.local.View.SlotListAdapter;
import com.dralazo.passclip.local.View.ToastHelper;

import java.util.ArrayList;

import app.AppConfig;
import app.collaboration.CollaborationActivity;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.PersonalInfo;
import app.sync.ApiClient;
import app.sync.PassLogicClient;
import app.sync.SyncController;

/**
 * スロット一覧・検索・編集(並び替え)画面。
 */
public class ListActivity extends FragmentActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        AdapterView.OnItemClickListener,
        PPRTitleBar.TitleBarListener,
        PPRToolBar.ToolBarListener,
        PopupMenu.OnMenuItemClickListener,
        View.OnLayoutChangeListener {

    //region 定数・フィールド
    private static final int[] TOOLBAR_NORMAL_ICONS = {
            R.drawable.toolbar_group, R.drawable.toolbar_favorite, 0, R.drawable.toolbar_action };
    /**
     * Local mode holds 0 where the Master array has the group and favorite icons, so in normal
     * mode only the fourth button, which enters edit mode, gets an icon.
     */
    private static final int[] TOOLBAR_NORMAL_LOCAL_ICONS = {
            0, 0, 0, R.drawable.toolbar_action };
    /**
     * Paired index by index with the normal icon arrays; in normal mode onToolClick handles NO_1,
     * NO_2 and NO_4, and NO_3 has no case.
     */
    private static final ToolButton[] TOOLBAR_NORMAL_ITEMS = {
            ToolButton.NO_1, ToolButton.NO_2, ToolButton.NO_3, ToolButton.NO_4 };
    /**
     * Index order matches the edit-mode cases in onToolClick: edit one slot, toggle favorite, move
     * to a group, delete.
     */
    private static final int[] TOOLBAR_EDIT_ICONS = {
            R.drawable.toolbar_edit, R.drawable.toolbar_favorite, R.drawable.toolbar_move, R.drawable.toolbar_trashbox };
    /**
     * Local edit mode keeps only the edit and delete icons; favorite and move hold 0.
     */
    private static final int[] TOOLBAR_EDIT_LOCAL_ICONS = {
            R.drawable.toolbar_edit, 0, 0, R.drawable.toolbar_trashbox };
    /**
     * Also passed to setButtonsEnabled, so every enables array given with it must hold four
     * booleans in this button order.
     */
    private static final ToolButton[] TOOLBAR_EDIT_ITEMS = {
            ToolButton.NO_1, ToolButton.NO_2, ToolButton.NO_3, ToolButton.NO_4 };

    private NavigationDrawerFragment drawerFragment; // ナビゲーションドロワー
    private PPRTitleBar titleBar;  // タイトルバー
    private LinearLayout titleLayout; // タイトル領域
    private PPRToolBar toolBar;
    private EditText filterEdit; // フィルタリング入力
    private PPRBadgeView newsBadge; // New
    private TextView emptyText; // 空き枠
    private ImageView newsArrow; // お知らせ 左矢印
    /**
     * Its item click listener is attached and removed repeatedly, so taps open details only while
     * this activity is set as the listener.
     */
    private PPREditableListView slotListView; // リストビュー
    /**
     * Anchored to the right title button; refreshList enables or disables its first item to match
     * the remaining slot capacity.
     */
    private PopupMenu moreMenu; // 右ボタンのポップアップメニュー
    private SignupNoticeView signupPrompt; // サインアップ登録誘導

    /**
     * count() gives the number of stored slots, which is compared with the registration limit from
     * the setting store and used as the drag limit.
     */
    private app.store.AppRepository slotRepository;
    private app.store.GroupDao groupStore;
    /**
     * Holds the current group key ("All", "Favorite", "Default" or a group id), the uid (empty
     * means the user has not signed up), the last sync time and the news sync value.
     */
    private app.store.SettingStore dataStore; // Setting
    /**
     * Non-null only while a sync started by startSync is running; onWarning, onError, onAppReset
     * and onDiffOsId set it back to null.
     */
    private app.sync.SyncController passLogicSync = null; // passlogic同期
    /**
     * Set by startSync; when true, sync warnings and errors are shown in a dialog instead of being
     * dropped.
     */
    private boolean showSyncResult = false; // 同期結果をダイアログ表示するか

    /**
     * Created on the first refreshList call, which onCreate makes, so later code that reads the
     * adapter relies on onCreate having run.
     */
    private SlotListAdapter slotAdapter;
    /**
     * Assigned last in setEditMode, so the save check at its top still sees the old value.
     */
    private boolean editMode = false; // 編集モード中

    /**
     * The text of the toast currently on screen; null means no toast chain is running.
     */
    private String toastMessage = null; // トースト表示中のメッセージ
    /**
     * Set before pattern authentication starts for request 1012 and read, then cleared, when that
     * result arrives.
     */
    private app.store.AppSummary pendingSlot = null; // PatternActivity用に一時保持するスロット情報
    //endregion

    //region ナビゲーションメニュー選択
    /** ナビゲーションメニュー選択 */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Drawer positions differ by mode: Master has news at 0, and Local has no news entry, so
        // each entry after it sits one position lower. A position that matches no case does
        // nothing.
        Intent i;

        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {

            switch (position) {
                // お知らせ
                case 0:
                    i = new Intent(this, app.news.NewsListActivity.class);
                    startActivity(i);
                    break;
                // 個人情報
                case 1:
                    i = new Intent(this, Setting01Activity.class);
                    // Request 1008's result can send the user to TopActivity and close this
                    // screen.
                    startActivityForResult(i, 1008);
                    break;
                // ヘルプ
                case 2:
                    i = new Intent(this, OnlineActivity.class);
                    i.putExtra("PageKind", OnlineActivity.PageKind.help);
                    startActivity(i);
                    break;

                // アプリ情報
                case 3:
                    i = new Intent(this, AppInfoActivity.class);
                    startActivity(i);
                    break;
            }
        }

        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {

            switch (position) {
                // 個人情報
                case 0:
                    i = new Intent(this, Setting01Activity.class);
                    startActivityForResult(i, 1008);
                    break;
                // ヘルプ
                case 1:
                    i = new Intent(this, OnlineActivity.class);
                    i.putExtra("PageKind", OnlineActivity.PageKind.help);
                    startActivity(i);
                    break;
                // アプリ情報
                case 2:
                    i = new Intent(this, AppInfoActivity.class);
                    startActivity(i);
                    break;
            }
        }
    }
    //endregion

    //region タイトルバー/ツールバー
    @Override
    public void onLeftClick() {
        // In edit mode the left button is Cancel; confirming runs refreshListener, which reloads
        // the list and leaves edit mode without saving the order.
        if (editMode) {
            // 編集キャンセルもしくは群選択キャンセル
            showConfirmDialog(getString(R.string.LS_LST_ConfirmBack), refreshListener);
        } else {
            // Closes the soft keyboard opened by the filter field before the drawer toggles.
            hideKeyboard();
            if (drawerFragment.isDrawerOpen()) {
                drawerFragment.closeDrawer(); // 閉じる
            } else {
                drawerFragment.openDrawer(); // 開く
            }
        }
    }

    /**
     * Reloading from the repository drops any drag reordering and selection held only in the
     * adapter, and refreshList calls setEditMode(false, false), so nothing is saved.
     */
    private final DialogInterface.OnClickListener refreshListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            refreshList(false);
        }
    };

    /**
     * In edit mode the right button is Done and saves the order through setEditMode(false, true);
     * if saving fails, the error is shown and edit mode stays on.
     */
    @Override
    public void onRightClick() {
        if (editMode) {
            // 編集完了
            setEditMode(false, true);
        } else {
            // 追加メニュー
            newsArrow.setVisibility(View.INVISIBLE);
            // The news arrow is hidden once the menu is used, and an open drawer is closed before
            // the popup appears.
            if (drawerFragment.isDrawerOpen()) {
                drawerFragment.closeDrawer();
            }
            moreMenu.show();
        }
    }

    /** ツールバーの機能を判定 */
    @Override
    public void onToolClick(ToolButton button) {
        // The edit-mode cases rely on selectionListener's enables: NO_1 is enabled only with
        // exactly one selection, so get(0) is that slot, and NO_2 only when every selected slot
        // has the same favorite flag.
        Intent i;
        if (editMode) {
            switch (button) {
                case NO_1: { // スロット編集
                    ArrayList<app.store.AppSummary> selected = slotAdapter.getSelectedItems();
                    app.store.AppSummary record = selected.get(0);
                    i = new Intent(this, EditActivity.class);
                    i.putExtra("app_id", record.id);
                    startActivityForResult(i, 1003);
                    break;
                }

                case NO_2: { // お気に入り 取り消し or 登録
                    ArrayList<app.store.AppSummary> selected = slotAdapter.getSelectedItems();
                    int favorite = selected.get(0).favorite;
                    // The first slot's flag decides the toggle for all of them: favorite 1 moves
                    // the selection to "All" and reports FavoriteUnset, favorite 0 moves it to
                    // "Favorite" and reports FavoriteSet.
                    String group = (favorite != 0) ? "All" : "Favorite";
                    // moveToGroup returns null on success; otherwise its error text is shown in
                    // place of the success message.
                    String err = moveToGroup(selected, group);
                    showMessage((err != null) ? err : getString((favorite != 0) ? R.string.LS_LST_FavoriteUnset : R.string.LS_LST_FavoriteSet), null);
                    refreshList(false);
                    break;
                }

                case NO_3: { // 群移動
                    // The picker's result comes back as request 1006, whose "response" extra is
                    // the target group key.
                    i = new Intent(this, AppPickerActivity.class);
                    startActivityForResult(i, 1006);
                    break;
                }

                case NO_4: { // スロット削除
                    // Confirming runs deleteListener, which in Master mode asks for pattern
                    // authentication before anything is deleted.
                    showConfirmDialog(getString(R.string.LS_LST_Delete), deleteListener);
                    break;
                }
            }
        } else {
            // Outside edit mode the keyboard and drawer are closed first so the next screen or
            // list change is not covered.
            hideKeyboard();
            if (drawerFragment.isDrawerOpen()) {
                drawerFragment.closeDrawer(); // 閉じる
            }
            switch (button) {
                case NO_1: { // スロットグループの選択
                    i = new Intent(this, GroupListActivity.class);
                    startActivityForResult(i, 1005);
                    break;
                }

                case NO_2: { // お気に入り のみ表示
                    // The filter is cleared before the group key changes, so the favorites list
                    // comes back unfiltered.
                    filterEdit.getText().clear();
                    dataStore.setListGpIdentify("Favorite");
                    refreshList(false);
                    break;
                }

                // Entering edit mode never saves anything; autoSave matters only when leaving.
                case NO_4: { // 編集モード
                    setEditMode(true, false);
                    break;
                }
            }
        }
    }
    //endregion

    //region 同期状態 クリック
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        // Tapping the drawer's sync status starts a sync whose result is shown in a dialog.
        @Override
        public void onClick(View v) {
            startSync(true);
        }
    };

    /**
     * A long press stores "-1" as the last sync time and then starts a manual sync.
     * updateSyncStatus parses this field with Long.parseLong, so it must stay numeric.
     */
    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // 強制同期
            dataStore.setLastSync("-1");
            startSync(true);
            return true;
        }
    };
    //endregion

    //region 同期完了
    private final SyncController.SyncListener syncListener = new SyncController.SyncListener() {
        /** 警告 */
        @Override
        public void onWarning() {
            // The news badge is shown when the stored news sync value parses to 0, the same test
            // onResume uses.
            if (Long.parseLong(dataStore.getNewsSync()) == 0) {
                setNewBadgeVisible(true);
            }
            // The message is read before passLogicSync is cleared, because the field is the only
            // reference to the controller.
            String warningMsg = passLogicSync.getErrorMessage();
            passLogicSync = null;

            updateSyncStatus();

            filterEdit.getText().clear();
            refreshList(false);
            // Re-enables NO_4, which onSyncFinished disabled while the sync ran.
            toolBar.setButtonEnabled(ToolButton.NO_4, true);

            // 手動同期で警告があるときだけメッセージを表示
            if (showSyncResult && warningMsg != null) {
                // The pending-message toasts wait until this dialog's OK button runs
                // syncResultListener, so the dialog and the toast chain never appear at once.
                showMessage(warningMsg, syncResultListener);
            } else {
                showPendingMessages();
            }
        }

        /** エラー */
        @Override
        public void onError(String errorMsg) {
            // Unlike onWarning, an error leaves the list as it is and only updates the status and
            // button.
            passLogicSync = null;
            updateSyncStatus();
            // 手動同期のときだけメッセージを表示
            if (showSyncResult) {
                showMessage(errorMsg, syncResultListener);
            } else {
                showPendingMessages();
            }
            toolBar.setButtonEnabled(ToolButton.NO_4, true);
        }

        /** 機種変更 */
        @Override
        public void onAppReset() {
            // The dialog's OK button runs openTopListener, which starts TopActivity and finishes
            // this screen.
            String osIdMsg = passLogicSync.getErrorMessage();
            passLogicSync = null;
            showMessage(osIdMsg, openTopListener);
        }

        @Override // サーバ未登録
        public void onDiffOsId() {
            // The choice dialog is given resetListener, which clears the device id and retries,
            // and registerDeviceListener, which registers the device and retries. passLogicSync is
            // null by then, so the retry can start a new sync.
            String serverSyncMsg = passLogicSync.getErrorMessage();
            passLogicSync = null;
            showChoiceDialog(serverSyncMsg, resetListener, registerDeviceListener);
        }

        @Override // 同期中表示
        public void onSyncFinished() {
            // Shows the synchronizing text with the sync button hidden and disables NO_4 while the
            // sync runs; onWarning and onError enable it again.
            drawerFragment.setServerSyncStatus(getString(R.string.LS_GM1_Synchronizing), View.INVISIBLE);
            toolBar.setButtonEnabled(ToolButton.NO_4, false);
        }

    };

    private final DialogInterface.OnClickListener registerDeviceListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // registerDevice returns null on success; the retry keeps the current showSyncResult
            // value.
            ApiClient api = new ApiClient(ListActivity.this);
            String uuid = dataStore.getDeviceId();
            String register = api.registerDevice(uuid);
            if (register == null) { // サーバ登録成功
                startSync(showSyncResult);
            } else { // 登録失敗
                // A failed registration is routed through onError, so it is shown only for a
                // manual sync and the button and status update as for any sync error.
                syncListener.onError(register);
            }
        }
    };

    private final DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // An empty device id is stored before the retry, so the next sync runs without the old
            // id.
            dataStore.setDeviceId("");
            startSync(showSyncResult);
        }
    };
    //endregion

    //region トースト
    private final ToastHelper.ToastListener toastListener = new ToastHelper.ToastListener() {
        @Override
        public void onDismiss() {
            // Pending messages are taken one at a time. Each toast's dismiss shows the next one until
            // the queue returns null.
            toastMessage = SyncController.pollPendingMessage();
            // When the queue is empty, toastMessage becomes null, which lets showPendingMessages
            // start a new chain later.
            if (toastMessage != null) {
                ToastHelper.showToastText(ListActivity.this, toastMessage, this);
            }
        }
    };
    //endregion

    //region サインアップ誘導
    private final SignupNoticeView.NoticeListener noticeListener = new SignupNoticeView.NoticeListener() {
        @Override
        public void onClose() {
        }

        @Override
        public boolean onNext() {
            // Asks the activation screen for a trial sign-up; its result, request 1010, reloads
            // the list so the special last row can change.
            Intent intent = new Intent(ListActivity.this, ActivateActivity.class);
            intent.putExtra("TrialSignup", true);
            startActivityForResult(intent, 1010);
            return false;
        }

        @Override
        public boolean onDescription() {
            return false;
        }
    };
    //endregion

    //region 項目クリック制御
    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int oldl, int oldt, int oldr, int oldb) {
        // Runs after every layout of the list and turns item clicks back on, ending the window
        // that refreshList and onItemClick open by turning them off.
        enableItemClick();
    }

    /** スロット項目タッチ → スロット登録画面へ */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are turned off first so a second tap before the next screen appears does nothing;
        // paths that stay on this screen turn them back on.
        disableItemClick();

        app.store.AppSummary item = slotAdapter.getItem(position);
        if (item != null) {
            // rowType tells a slot row (0) from the special rows that loadSlots appends in Master
            // mode: 1 for the sign-up prompt, 2 for slot login.
            switch (item.rowType) {

                case 0: {
                    // スロットあり → 詳細画面
                    if (app.store.AppRecord.parseAppType(item.type) == app.store.AppRecord.AppType.Invalid) {
                        break;
                    }
                    boolean isPolicy = false;
                    // Pattern protection is checked only in Master mode; in Local mode every valid
                    // slot opens directly.
                    if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
                        isPolicy = app.store.AppRecord.isUpperPolicy(item.optionPrecheck);
                    }
                    if (isPolicy) {
                        // The slot is kept until request 1012 reports a successful pattern check,
                        // and the detail screen opens only then.
                        pendingSlot = item;
                        Intent i = new Intent(this, PatternActivity.class);
                        i.putExtra("mode", PatternActivity.MODE_AUTH); // パターン認証
                        startActivityForResult(i, 1012);
                    } else {
                        openDetail(item, DetailActivity.DetailKind.Normal);
                    }
                    return;
                }

                case 1: {
                    // サインアップ誘導
                    enableItemClick();
                    signupPrompt.show(SignupNoticeView.NoticeType.signup, noticeListener);
                    return;
                }

                case 2: {
                    // 個人設定(スロットログイン)
                    Intent i = new Intent(this, app.personaledit.PatternGateActivity.class);
                    // Request 1009's result compares the shown slot-login row with the saved
                    // setting and reloads when they differ.
                    startActivityForResult(i, 1009);
                    return;
                }
            }
        }
        // Reached for a null item, an invalid slot type or an unknown rowType; with a null
        // handler, showMessage's OK button turns clicks back on through enableClickListener.
        showMessage(getString(R.string.LS_LST_CellInvalidSlotWarning), null);
    }

    /** クリックリスナーを有効化 */
    private void enableItemClick() {
        slotListView.setOnItemClickListener(this);
    }

    /** クリックリスナーを無効化 */
    private void disableItemClick() {
        slotListView.setOnItemClickListener(null);
    }
    //endregion

    //region メニュー選択
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Add and collaboration fall through to the shared startActivityForResult at the end; the
        // QR entry starts its own screen and returns, and an unknown id returns false.
        Intent intent;
        int requestCode;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_add) {
            // スロット追加
            intent = new Intent(ListActivity.this, EditActivity.class);
            // An empty app_id asks EditActivity for a new slot; its result comes back as request
            // 1002.
            intent.putExtra("app_id", ""); // 新規登録
            requestCode = 1002;
        } else if (itemId == R.id.menu_collabo) {
            // 協業(未認証)→サインアップ画面
            if (dataStore.getUid().isEmpty()) {
                enableItemClick();
                signupPrompt.show(SignupNoticeView.NoticeType.signup, noticeListener);
                return true;
            }
            // 協業画面起動
            intent = new Intent(ListActivity.this, app.collaboration.CollaborationActivity.class);
            intent.putExtra("without_auth", true); // 認証済
            requestCode = 1007;
        } else if (itemId == R.id.menu_qrcode) {
            // In Master mode the QR reader also needs a uid; Local mode opens it with no check.
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
                if (dataStore.getUid().isEmpty()) {
                    // サインアップ誘導
                    enableItemClick();
                    signupPrompt.show(SignupNoticeView.NoticeType.signup, noticeListener);
                } else {
                    // QRコード起動
                    startActivityForResult(new Intent(ListActivity.this, CameraActivity.class), 1011);
                }
            }
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
                // QRコード起動
                startActivityForResult(new Intent(this, CameraActivity.class), 1011);
            }
            return true;
        } else {
            return false;
        }
        startActivityForResult(intent, requestCode);
        return true;
    }
    //endregion

    //region 下画面遷移
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // When the result is not RESULT_OK, data may be null, so every case checks resultCode
        // before reading extras.
        super.onActivityResult(requestCode, resultCode, data);
        int response;

        switch (requestCode) {

            // スロット詳細 キャンセル or 更新 or 削除
            case 1001:
                if (resultCode != RESULT_OK) {
                    break;
                }
                response = data.getIntExtra("response", 0);
                // Only responses 1 and 2 reload the list; any other value, including the default
                // 0, leaves it as it is.
                if (response != 1 && response != 2) {
                    break;
                }
                refreshList(false);
                break;

            // スロット編集
            case 1003:
                if (resultCode != RESULT_OK) {
                    break;
                }
                refreshList(false);
                break;

            // スロット新規作成
            case 1002:
                if (resultCode != RESULT_OK) {
                    break;
                }

                // A new slot is shown by clearing the filter, switching to "All" and scrolling to
                // the end of the list.
                filterEdit.getText().clear();
                dataStore.setListGpIdentify("All");
                refreshList(true);

                if (dataStore.getUid().isEmpty()) {
                    // For a user who has not signed up, reaching the limit exactly shows the
                    // sign-up prompt: with a limit of "3", the third new slot makes count() equal
                    // 3. Such users never reach the review notice.
                    if (slotRepository.count() == Integer.parseInt(dataStore.getRegSlot())) {
                        signupPrompt.show(SignupNoticeView.NoticeType.signup, noticeListener);
                    }
                    break;
                }

                String reviewKey = AppConfig.Env.reviewKey;
                String appReview = dataStore.getAppReview();

                // The key is stored before the notice is shown, so the notice appears once for
                // each distinct reviewKey value.
                if (!reviewKey.equals(appReview)) {
                    dataStore.setAppReview(reviewKey);
                    showReviewNotice();
                }
                break;

            // QRコード読み取り
            case 1011:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // A saved QR slot is revealed the same way as a new slot, without the limit or
                // review checks.
                filterEdit.getText().clear();

                dataStore.setListGpIdentify("All");
                refreshList(true);
                break;

            // スロット削除前のパターン認証
            case 1004:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Reads the adapter's selection before refreshList clears it. The loop stops at
                // the first error; slots deleted before it stay deleted, and that error replaces
                // the success message.
                String err = null;
                for (app.store.AppSummary item : slotAdapter.getSelectedItems()) {
                    app.store.AppRecord record = app.store.AppRecord.findApp(this, item.id);
                    err = app.store.AppRecord.deleteApp(this, record);
                    if (err != null) {
                        break;
                    }
                }
                String msg = (err != null) ? err : getString(R.string.LS_LST_DeleteFinish);
                refreshList(false);
                showMessage(msg, null);
                break;

            // スロット群選択 キャンセル or 決定
            case 1005:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The list is reloaded with whatever group key the setting store now holds, and
                // the filter is cleared first.
                filterEdit.getText().clear();
                refreshList(false);
                break;

            // 移動メニュー選択 キャンセル or 決定
            case 1006:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The picker returns the target group key in the "response" extra.
                String moveGp = data.getStringExtra("response");
                String moveMsg = moveToGroup(slotAdapter.getSelectedItems(), moveGp);
                showMessage((moveMsg != null) ? moveMsg : getString(R.string.LS_LST_MoveFinish), null);
                refreshList(false);
                break;

            // A finished collaboration shows the full list scrolled to its end, as after a new
            // slot.
            case 1007:
                if (resultCode != RESULT_OK) {
                    break;
                }
                filterEdit.getText().clear();
                dataStore.setListGpIdentify("All");
                refreshList(true);
                break;

            case 1008:
                // 個人情報
                if (resultCode == RESULT_OK) {
                    // RESULT_OK from the personal info screen restarts the app at TopActivity and
                    // closes this list.
                    startActivity(new Intent(this, TopActivity.class));
                    finish();
                    break;
                }
                // スロットログインの有効/無効でスロットリストを更新
                if (dataStore.getListGpIdentify().equals("All")
                        && isLastSlotSpecial() != PersonalInfo.load(this).slotOn.equals("1")) {
                    refreshList(false);
                }
                break;

            case 1009:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Outside "All" the slot-login row is never shown, so there is nothing to compare.
                if (!dataStore.getListGpIdentify().equals("All")) {
                    break;
                }
                // スロットログインの有効/無効でスロットリストを更新
                boolean slotOn = isLastSlotSpecial();
                boolean changed = slotOn != PersonalInfo.load(this).slotOn.equals("1");
                if (!changed) {
                    break;
                }
                refreshList(false);
                break;

            case 1010:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // After activation the uid may be set, which changes the special last row that
                // loadSlots appends.
                refreshList(false);
                break;

            // 対象スロットがパターン認証有効のときのアクションはここ
            case 1012:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // openDetail returns at once when pendingSlot is null.
                openDetail(pendingSlot, DetailActivity.DetailKind.Normal);
                pendingSlot = null;
                break;

        }
    }
    //endregion

    //region onCreate()
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before any read of AppConfig.AppMode.current below.
        AppConfig.init(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_list_menu);
        Intent intent = getIntent();
        // The "flag_arrow" extra decides whether the news arrow starts out visible.
        boolean showNewsArrow = intent.getBooleanExtra("flag_arrow", false);

        titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.drawable.navigation_top);
        titleBar.setOnTitleBarListener(this);
        titleBar.setButtonRight(R.drawable.navigation_newpw);

        toolBar = (PPRToolBar) findViewById(R.id.tool_bar);
        toolBar.setOnToolBarListener(this);

        dataStore = new app.store.SettingStore(this);

        // ナビゲーションドロワーをセットアップ
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        // Tap and long-press handlers for the drawer's sync status; both lead to startSync(true).
        drawerFragment.setServerSyncListeners(clickListener, longClickListener);

        signupPrompt = new SignupNoticeView(this);

        // 右ボタンのポップアップメニュー
        moreMenu = new PopupMenu(this, titleBar.getButtonRight());
        MenuInflater moreMenuInflater = moreMenu.getMenuInflater();
        moreMenuInflater.inflate(R.menu.list, moreMenu.getMenu());
        moreMenu.setOnMenuItemClickListener(this);

        Menu menu = moreMenu.getMenu();
        // Local mode hides the first two menu entries.
        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        }

        titleLayout = (LinearLayout) findViewById(R.id.LinearTitle);
        emptyText = (TextView) findViewById(R.id.textEmpty);
        newsBadge = (PPRBadgeView) findViewById(R.id.badgeNews);
        newsArrow = (ImageView) findViewById(R.id.imageNewslotArrow);
        filterEdit = (EditText) findViewById(R.id.editFilter);
        // Each text change reloads the list through textWatcher.
        filterEdit.addTextChangedListener(textWatcher);
        filterEdit.setOnKeyListener(keyListener);
        // Local mode has no name filter, so the text stays empty and loadSlots searches with "".
        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
            filterEdit.setVisibility(View.GONE);
        }

        // 新着お知らせ 左矢印
        if (showNewsArrow) {
            newsArrow.setVisibility(View.VISIBLE);
        } else {
            newsArrow.setVisibility(View.INVISIBLE);
        }
        newsBadge.setBadgeString("New");

        // The repository, group store and list view must exist before refreshList, which queries
        // them and binds the adapter to the list view.
        slotRepository = new AppRepository(this);
        groupStore = new GroupDao(this);
        slotListView = (PPREditableListView) findViewById(R.id.listViewDefault);
        // refreshList leaves clicks off; the layout listener added next turns them on once the
        // list has been laid out.
        refreshList(false);
        slotListView.addOnLayoutChangeListener(this);
        // Starts the toast chain for any messages queued in SyncController.
        showPendingMessages();
    }
    //endregion

    //region 編集モード
    /**
     * 編集モードセット
     *
     * @parameter editing 編集モードセット
     * @parameter autoSave 編集モード終了時の並び順の保存
     */
    private void setEditMode(boolean editing, boolean autoSave) {
        // The order is saved only when leaving edit mode with autoSave while edit mode is actually
        // on; if saving fails, the method returns with every view still in edit mode.
        if (!editing && autoSave && editMode == true) {
            if (!saveOrder()) {
                return;
            }
        }
        if (editing) {
            // 編集モードON -----------------
            disableItemClick();
            slotListView.setOnEditDragListener(editDragListener);
            titleLayout.setVisibility(View.INVISIBLE);
            titleBar.setButtonLeft(getString(R.string.LS_CMN_Cancel));
            titleBar.setButtonRight(getString(R.string.LS_CMN_Done));
            filterEdit.setEnabled(false);
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
                toolBar.setButtonImages(TOOLBAR_EDIT_ITEMS, TOOLBAR_EDIT_ICONS);
            }
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
                // Both mode checks pick the icon set; the button ids are the same.
                toolBar.setButtonImages(TOOLBAR_EDIT_ITEMS, TOOLBAR_EDIT_LOCAL_ICONS);
            }
            toolBar.resetButtons();
        } else {
            // 編集モードOFF ----------------
            enableItemClick();
            slotListView.setOnEditDragListener(null);
            titleLayout.setVisibility(View.VISIBLE);
            titleBar.setButtonLeft(R.drawable.navigation_menu);
            filterEdit.setEnabled(true);

            titleBar.setButtonRight(R.drawable.navigation_newpw);
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
                toolBar.setButtonImages(TOOLBAR_NORMAL_ITEMS, TOOLBAR_NORMAL_ICONS);
            }
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Local) {
                toolBar.setButtonImages(TOOLBAR_NORMAL_ITEMS, TOOLBAR_NORMAL_LOCAL_ICONS);
            }
            // For a user who has not signed up, only NO_4, which enters edit mode, is enabled in
            // normal mode.
            if (dataStore.getUid().isEmpty()) {
                toolBar.setButtonsEnabled(TOOLBAR_EDIT_ITEMS,
                        new boolean[] { false, false, false, true });
            }
            // A non-empty name filter disables NO_4, so edit mode cannot be entered on a filtered
            // list.
            if (!filterEdit.getText().toString().isEmpty()) {
                toolBar.setButtonEnabled(ToolButton.NO_4, false);
            }
        }

        // The list view and adapter switch modes before editMode is updated, so the next call's
        // save check sees this call's state.
        slotListView.setEditing(editing);
        slotAdapter.setEditing(editing);
        slotAdapter.notifyDataSetChanged();
        editMode = editing;
    }

    /** 長押しドラッグのリスナー */
    private final PPREditableListView.EditDragListener editDragListener = new PPREditableListView.EditDragListener() {

        // Read from slotRepository.count() at each drag start and used as the upper bound for
        // moving rows.
        private int slotCount; // 並び替え可能な登録済みスロット数

        /** 長押し移動開始 */
        @Override
        public int onDragStart(int position) {
            slotCount = slotRepository.count();
            return position;
        }

        /** 長押し移動中 */
        @Override
        public int onDragMove(int fromPosition, int toPosition) {
            // Returning fromPosition means the row stays where it is.
            if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition) {
                return fromPosition;
            }
            // Dragging stops at slotCount so the trailing special rows and any position past
            // the stored slots stay fixed. With 5 stored slots, only rows 0 to 4 can move or be
            // dropped onto.
            if (fromPosition >= slotCount) {
                return fromPosition;
            }
            if (toPosition >= slotCount) {
                return fromPosition;
            }
            // Only the adapter order changes here; saveOrder writes it when Done is pressed.
            app.store.AppSummary item = slotAdapter.getItem(fromPosition);
            slotAdapter.remove(item);
            slotAdapter.insert(item, toPosition);
            slotListView.invalidateViews();
            return toPosition;
        }

        /** 長押し終了 */
        @Override
        public boolean onDragEnd(int fromPosition, int toPosition) {
            return false;
        }
    };
    //endregion

    //region フィルタリング
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override // 入力されたときに呼ばれる
        public void afterTextChanged(Editable s) {
            // Every change to the filter text reloads the list, which also leaves edit mode
            // through refreshList.
            refreshList(false);
        }
    };
    //endregion

    //region キーボード dismiss
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter on key down closes the keyboard and is consumed, so it does not go on to the
            // field.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideKeyboard();
                return true;
            }
            return false;
        }
    };

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the filter field's window token, so it works while that field is attached to
            // this window.
            imm.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
        }
    }
    //endregion

    //region SyncController 委譲
    /** お気に入り/お気に入り解除/グループ移動 */
    private String moveToGroup(ArrayList<app.store.AppSummary> items, String group) {
        // A SyncController with no listener does the change; callers treat a null return as
        // success and any other value as an error message.
        SyncController ctl = new SyncController(this, null);
        return ctl.applyPasswordScope(items, group);
    }
    //endregion

    //region スロット読み込み
    /** listDefaultを更新 */
    private void refreshList(boolean withSelect) {

        // Edit mode is left without saving and item clicks stay off until the next layout change,
        // because this method always calls setEditMode(false, false) and disableItemClick after
        // refilling.
        ArrayList<app.store.AppSummary> summaries = loadSlots();

        // The first call creates the adapter and wires selection and move-touch handling to the
        // list view; later calls reuse it and only swap its contents.
        if (slotAdapter == null) {
            slotAdapter = new SlotListAdapter(this, summaries);
            slotAdapter.setSelectionListener(selectionListener);
            slotAdapter.setMoveTouchListener(slotListView);
            slotListView.setAdapter(slotAdapter);
        } else {
            slotAdapter.clear();
            slotAdapter.addAll(summaries);
        }

        setEditMode(false, false);
        disableItemClick();

        // 登録可能残り枠の判定
        int regCount = slotRepository.count();
        int validMax = Integer.parseInt(dataStore.getRegSlot());

        // ヘッダ＆メニューの「スロットを追加」更新
        emptyText.setEnabled(validMax > regCount);
        moreMenu.getMenu().getItem(0).setEnabled(validMax > regCount);

        // スロット新規登録等に対してスクロール
        if (withSelect) {
            // Posted so that the selection is made after the list view has taken the new adapter
            // contents, scrolling to its end.
            slotListView.post(new Runnable() {
                public void run() {
                    int count = slotListView.getCount();
                    slotListView.setSelection(count);
                }
            });
        }
    }

    /** スロット読み込み処理 */
    private ArrayList<app.store.AppSummary> loadSlots() {
        ArrayList<app.store.AppSummary> slots;
        // The group key chooses both the query and the title: "All", "Favorite", "Default" (stored
        // slots with an empty group id) or any other value as a group id.
        String grpKey = dataStore.getListGpIdentify(); // リレーションキー
        String filter = filterEdit.getText().toString(); // 入力データ
        app.store.GroupEntry groupEntry = groupStore.findById(grpKey);
        if (grpKey.equals("All")) {
            slots = slotRepository.searchByName(filter);
            // Master版ではリスト末尾に特別な項目を追加
            if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
                // A special row is appended only in Master mode, for the unfiltered "All" list:
                // rowType 1 when there is no uid, rowType 2 when the user's slotOn is "1",
                // otherwise none.
                if (filter.isEmpty()) {
                    app.store.AppSummary specialItem;
                    if (dataStore.getUid().isEmpty()) {
                        // 認証前のサインアップ誘導メッセージ
                        specialItem = new app.store.AppSummary(1);
                        slots.add(specialItem);
                    } else {
                        // 認証後 スロットログイン
                        app.store.PersonalInfo pInfo = PersonalInfo.load(this);
                        if (pInfo.slotOn.equals("1")) {
                            specialItem = new app.store.AppSummary(2);
                            slots.add(specialItem);
                        }
                    }
                }
            }
            titleBar.setTitle(R.drawable.navigation_top);
        } else if (grpKey.equals("Favorite")) {
            slots = slotRepository.searchFavorites(filter);
            titleBar.setTitle(getString(R.string.LS_CMN_Favorite));
        } else {
            if (grpKey.equals("Default")) {
                slots = slotRepository.searchInGroup("", filter);
            } else {
                slots = slotRepository.searchInGroup(grpKey, filter);
            }
            // groupEntry is looked up for every key but used only here, for a named group.
            titleBar.setTitle(groupEntry.getDisplayName());
        }
        return slots;
    }

    /** スロットログインの有無を返す */
    private boolean isLastSlotSpecial() {
        // True only when the adapter's last row is the slot-login row (rowType 2);
        // onActivityResult compares this with the saved slotOn setting.
        int count = slotAdapter.getCount();
        if (count > 0) {
            app.store.AppSummary lastSlotItem = slotAdapter.getItem(count - 1);
            if (lastSlotItem != null && lastSlotItem.rowType == 2) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region SelectionListener（項目選択時の処理）
    private final SlotListAdapter.SelectionListener selectionListener = new SlotListAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged(SlotListAdapter adapter, int selectedCount, View scrollView, boolean selected) {
            // Builds the four enables in TOOLBAR_EDIT_ITEMS order. Example: two selected slots,
            // one a favorite, for a signed-up user with no PassClip type give {false, false, true,
            // true}; an empty selection gives all false.
            ArrayList<app.store.AppSummary> items = slotAdapter.getSelectedItems();
            boolean hasSelection = items.size() > 0;
            boolean editable = hasSelection && !dataStore.getUid().isEmpty();
            boolean singleSelection = (items.size() == 1);
            boolean sameFavorite = hasSelection;
            boolean firstFavorite = hasSelection && items.get(0).favorite != 0;
            boolean noPassClip = hasSelection;

            for (app.store.AppSummary item : items) {
                boolean fav = item.favorite != 0;
                // The favorite flag of each slot is compared with the first one's; one mismatch
                // turns the favorite toggle off.
                if (sameFavorite && firstFavorite != fav) sameFavorite = false;
                // PassClip種別を含む選択 → 削除を無効化
                if (noPassClip && app.store.AppRecord.parseAppType(item.type) == app.store.AppRecord.AppType.PassClip) {
                    noPassClip = false;
                }
                // The loop stops early once both flags are false, since neither can become true
                // again.
                if (!sameFavorite && !noPassClip) break;
            }

            boolean[] enables = { singleSelection, sameFavorite, editable, noPassClip };
            toolBar.setButtonsEnabled(TOOLBAR_EDIT_ITEMS, enables);
        }
    };
    //endregion

    //region onResume()
    @Override
    protected void onResume() {
        // Clicks are turned on before super.onResume, covering returns from screens started while
        // clicks were off.
        enableItemClick();
        super.onResume();
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        if (mode == AppConfig.AppMode.Mode.Master) {
            updateSyncStatus();
            // Master mode refreshes the sync status and shows the badge when the news sync value
            // parses to 0; Local mode always hides it.
            setNewBadgeVisible(Long.parseLong(dataStore.getNewsSync()) == 0);
        }
        if (mode == AppConfig.AppMode.Mode.Local) {
            setNewBadgeVisible(false);
        }

        // Registers this screen's handlers with SchemeActivity's static setters; onDestroy sets
        // them back to null.
        SchemeActivity.setPassLogicListener(passLogicListener);
        SchemeActivity.setCollaborationListener(collaborationListener);
        SchemeActivity.setSlotLoginListener(slotLoginListener);
    }

    private void updateSyncStatus() {
        // Without a uid the drawer shows the trial text with the sync button hidden; otherwise it
        // shows the formatted last sync time with the button visible.
        boolean isTrial = dataStore.getUid().isEmpty();
        int buttonVisibility = View.INVISIBLE;
        String serverSync = getString(R.string.LS_GM1_Trialing);

        if (!isTrial) {
            long lastSync = Long.parseLong(dataStore.getLastSync());
            serverSync = getString(R.string.LS_GM1_LastSync) + TimeUtil.formatDefault(lastSync);
            buttonVisibility = View.VISIBLE;
        }

        drawerFragment.setServerSyncStatus(serverSync, buttonVisibility);
    }

    private void setNewBadgeVisible(boolean visible) {
        if (visible) {
            drawerFragment.setBadgeText("New");
            newsBadge.setVisibility(View.VISIBLE);
        } else {
            drawerFragment.setBadgeText(null);
            newsBadge.setVisibility(View.INVISIBLE);
        }
    }
    //endregion

    //region onDestroy()
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static listeners keeps results that arrive later from reaching this
        // destroyed activity.
        SchemeActivity.setPassLogicListener(null);
        SchemeActivity.setCollaborationListener(null);
        SchemeActivity.setSlotLoginListener(null);
    }
    //endregion

    //region 共通処理
    /** 同期開始 */
    private void startSync(boolean manual) {
        // Syncing needs a signed-up user; without a uid the sign-up prompt is shown instead.
        if (dataStore.getUid().isEmpty()) {
            // サインアップ誘導
            enableItemClick();
            signupPrompt.show(SignupNoticeView.NoticeType.signup, noticeListener);
            return;
        }
        // manual=true marks a user-started sync, whose warnings and errors are shown in a
        // dialog.
        showSyncResult = manual;
        // Only one sync runs at a time. A second request updates showSyncResult, which decides
        // whether the result is shown, but starts nothing.
        if (passLogicSync != null) {
            return;
        }
        // The listener receives the outcome through one of its callbacks, each of which except
        // onSyncFinished clears passLogicSync.
        passLogicSync = new SyncController(this, syncListener);
        passLogicSync.sync();
    }

    /** 編集モードの並び順保存 */
    private boolean saveOrder() {
        // The order is saved for the current group key, and only the real slot rows in the adapter
        // are sent.
        String group = dataStore.getListGpIdentify();
        SyncController controller = new SyncController(this, null);
        int count = slotAdapter.getCount();
        ArrayList<app.store.AppSummary> visible = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            app.store.AppSummary item = slotAdapter.getItem(i);
            // Only real slots (rowType 0) are saved; the sign-up prompt row (rowType 1) and the
            // slot-login row (rowType 2) are appended by loadSlots and never stored, so they are
            // skipped here.
            if (item != null && item.rowType == 0) {
                visible.add(item);
            }
        }

        // On failure the error is shown and false is returned, which makes setEditMode stay in
        // edit mode.
        String err = controller.updateAppOrder(visible, group);
        if (err != null) {
            showMessage(err, null);
            return false;
        }
        return true;
    }

    private void showPendingMessages() {
        // A non-null toastMessage means a toast chain is already running. Starting another would
        // show the same queue twice.
        if (toastMessage != null) {
            return;
        }
        toastListener.onDismiss();
    }

    private final SchemeActivity.PassLogicListener passLogicListener = new SchemeActivity.PassLogicListener() {
        @Override
        public void onResult(String result) {
            // Master mode posts the scheme result to the server and then loads its services; Local
            // mode parses the result into a single record, and a failed parse becomes an error
            // message.
            PassLogicClient apiClient = new PassLogicClient(ListActivity.this);
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            String error = null;
            boolean regSlot = false;
            ArrayList<app.store.AppRecord> records = null;

            if (mode == AppConfig.AppMode.Mode.Master) {
                error = apiClient.postData("passlogic", result);
                if (error == null) {
                    records = apiClient.loadServices();
                }
            }
            if (mode == AppConfig.AppMode.Mode.Local) {
                app.store.AppRecord single = apiClient.parseServiceData(result);
                if (single != null) {
                    records = new ArrayList<>();
                    records.add(single);
                } else {
                    error = getString(R.string.LS_CSE_PassLogic_s);
                }
            }

            if (error == null && records != null) {
                // Runs only when records were obtained without error; a non-null return stops the
                // saving below.
                error = apiClient.fetchFirstUrl(records);
            }

            if (error == null && records != null) {
                for (app.store.AppRecord record : records) {
                    ClipSettings clipSettings = new ClipSettings(record);
                    // A record whose settings carry a non-empty name gets a TOTP password
                    // generated before it is saved.
                    if (clipSettings.name != null && !clipSettings.name.isEmpty()) {
                        record.password = Totp.generate(clipSettings);
                    }
                    // Saving stops at the first error; records saved before it stay saved, and
                    // that error becomes the message shown.
                    error = app.store.AppRecord.saveApp(ListActivity.this, record);
                    if (error != null) {
                        break;
                    }
                    fetchSlotImage(record.image);
                    regSlot = true;
                }
            }

            // error doubles as the message shown: with no error it becomes the success text, so a
            // dialog always appears.
            if (error == null) {
                error = getString(R.string.LS_LST_CreatePassLogicSlot);
            }

            // When at least one record was saved, the list switches to unfiltered "All" and
            // scrolls to its end.
            if (regSlot) {
                // 最新スロットに移動
                filterEdit.getText().clear();
                dataStore.setListGpIdentify("All");
                refreshList(true);
            }
            showMessage(error, null);
        }
    };

    private final SchemeActivity.CollaborationListener collaborationListener = new SchemeActivity.CollaborationListener() {
        @Override
        public void onResult(String result) {
            // A user who has not signed up gets no response at all; otherwise the code goes to
            // CollaborationActivity, with the same request code as the menu entry.
            boolean isTrial = dataStore.getUid().isEmpty();
            if (!isTrial) {
                // 協業リクエストスタート
                Intent i = new Intent(ListActivity.this, CollaborationActivity.class);
                i.putExtra("code", result);
                i.putExtra("without_auth", true);
                startActivityForResult(i, 1007);
            }
        }
    };

    private final SchemeActivity.SlotLoginListener slotLoginListener = new SchemeActivity.SlotLoginListener() {
        @Override
        public void onResult(String result) {
            boolean isTrial = dataStore.getUid().isEmpty();
            if (!isTrial) {
                // スロットログイン(スロットリスト内の条件に該当するスロットを検索)
                ArrayList<app.store.AppSummary> records = slotRepository.findByServiceCode(result);
                if (records != null && records.size() > 0) {
                    openDetail(records.get(0), DetailActivity.DetailKind.SlotLogin);
                } else {
                    showMessage(getString(R.string.LS_CSE_SlotLoginNonSlot), null);
                }
            }
        }
    };

    /** レビュー依頼ダイアログ ＞＞ ストアを開く */
    private final DialogInterface.OnClickListener openStoreListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Opens the store page for AppConfig.AppMode.appUrl with a plain view intent.
            i.setData(Uri.parse(AppConfig.AppMode.appUrl));
            startActivity(i);
        }
    };

    /** 機種変更したとき ＞＞ TopActivity */
    private final DialogInterface.OnClickListener openTopListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int w) {
            // Used after onAppReset: the app restarts at TopActivity and this list closes.
            Intent i = new Intent(ListActivity.this, TopActivity.class);
            startActivity(i);
            finish();
        }
    };

    /** 同期結果ダイアログのOKボタン */
    private final DialogInterface.OnClickListener syncResultListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Starts the pending toasts that were held back while the sync result dialog was open.
            showPendingMessages();
        }
    };

    /** スロット削除ダイアログの OK ボタン */
    private final DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            // Master mode asks for a pattern and deletes when request 1004 returns RESULT_OK;
            // Local mode deletes immediately with the same loop.
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master) {
                Intent i = new Intent(ListActivity.this, PatternActivity.class);
                i.putExtra("mode", PatternActivity.MODE_AUTH);
                startActivityForResult(i, 1004);
            }

            if (mode == AppConfig.AppMode.Mode.Local) {
                String err = null;
                // Stops at the first failed delete; that error replaces the success message, and
                // slots deleted earlier stay deleted.
                for (app.store.AppSummary item : slotAdapter.getSelectedItems()) {
                    app.store.AppRecord record = app.store.AppRecord.findApp(ListActivity.this, item.id);
                    err = app.store.AppRecord.deleteApp(ListActivity.this, record);
                    if (err != null) {
                        break;
                    }
                }

                String msg = (err != null) ? err : getString(R.string.LS_LST_DeleteFinish);
                refreshList(false);
                showMessage(msg, null);
            }
        }
    };

    /** 確認ダイアログのキャンセル等で項目クリックを再度有効化 */
    private final DialogInterface.OnClickListener enableClickListener = new DialogInterface.OnClickListener() {

        // The default handler for showMessage's OK button and the second handler for confirm and
        // review dialogs, so clicks come back after any of them closes.
        public void onClick(DialogInterface dialog, int which) {
            enableItemClick();
        }
    };

    /** スロット処理 確認ダイアログ 表示 */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener method) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // The given handler runs on confirmation; the other answer runs enableClickListener.
        dialog.showYesNo(msg, method, enableClickListener);
    }

    /** 同期/機種変更 選択ダイアログ 表示 */
    private void showChoiceDialog(String msg, final DialogInterface.OnClickListener continueHandler,
                                  final DialogInterface.OnClickListener registerHandler) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // Unlike showConfirmDialog, both answers run caller-supplied handlers, and neither turns
        // item clicks back on.
        dialog.showYesNo(msg, continueHandler, registerHandler);
    }

    /** レビュー依頼ダイアログ 表示 */
    private void showReviewNotice() {
        // Offers Later and Ok choices, with openStoreListener and enableClickListener as the
        // handlers.
        ArrayList<String> choices = new ArrayList<>();
        ConfirmDialog dialog = new ConfirmDialog(this);
        String title = getResources().getString(R.string.LS_LST_ReviewNotice);
        choices.add(getResources().getString(R.string.LS_CMN_Later));
        choices.add(getResources().getString(R.string.LS_CMN_Ok));
        dialog.showDialog(title, choices, openStoreListener, enableClickListener);
    }

    /** メッセージダイアログ 表示 */
    private void showMessage(String message, DialogInterface.OnClickListener handler) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // A null handler falls back to enableClickListener, so a plain message still turns item
        // clicks back on.
        dialog.showOk(message, (handler != null) ? handler : enableClickListener);
    }

    /** タップ時にスロット詳細を開く */
    private void openDetail(app.store.AppSummary item, DetailActivity.DetailKind detailKind) {
        // A null item opens nothing, which covers a missing pendingSlot after pattern
        // authentication.
        if (item == null) {
            return;
        }

        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("app_id", item.id);
        intent.putExtra("detail_kind", detailKind);
        // Request 1001 reloads the list when the detail screen returns response 1 or 2.
        startActivityForResult(intent, 1001);
    }

    /** 新規スロットの画像URLを ImageCache に渡す */
    private void fetchSlotImage(String imageUrl) {
        // A slot with an empty image URL starts no download.
        if (imageUrl.isEmpty()) {
            return;
        }
        new app.sync.ImageCache(this).fetch(imageUrl, true);
    }
    //endregion

    //region 必要処理(スマートフォン側の戻るボタン)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode Back asks the same question as the left Cancel button and is consumed;
        // otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (editMode) {
                // 編集キャンセルもしくは群選択キャンセル
                showConfirmDialog(getString(R.string.LS_LST_ConfirmBack), refreshListener);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    //endregion

}
