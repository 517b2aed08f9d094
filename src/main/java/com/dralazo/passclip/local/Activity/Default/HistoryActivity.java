/*
 * Lists an app's saved password history by formatted date or numbered title and lets the user open
 * or delete entries. onCreate builds the titles from the stored history. Listeners are attached in
 * onResume and detached whenever a dialog or the detail screen opens, then attached again by a
 * dialog button or the next resume. A delete removes the entry at the row's list position from the
 * stored record and then removes the row, which relies on rows and stored entries keeping the same
 * order. A RESULT_OK from AppDetailActivity removes the opened row the same way, and the screen
 * finishes when no rows remain.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.AppConfig;
import app.store.AppRecord;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.HistoryList;
import com.dralazo.passclip.local.Utilties.SettingsStore;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.HistoryAdapter;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;

import java.util.ArrayList;

/**
 * 文件説明：アプリ毎の履歴と削除画面を表すアクティビティ。
 */
public class HistoryActivity extends Activity implements ListView.OnItemClickListener, PPRTitleBar.TitleBarListener, PPRToolBar.ToolBarListener {

    //タイトルバー
    private PPRTitleBar titleBar;

    //ツールバー
    private PPRToolBar toolBar;

    //リスト一覧表示
    private ListView listView;

    //履歴データアダプタ
    private HistoryAdapter adapter;

    //アプリID
    private String appId;

    //パスワード履歴
    private HistoryList historyList;

    //削除対象として選択されたデータ
    private View pendingView;

    //一覧の項目の削除ボタン押下時に発生するイベントを設定します
    private final HistoryAdapter.HistoryItemListener deleteRequestListener = new HistoryAdapter.HistoryItemListener() {
        @Override
        public void onItemAction(HistoryAdapter historyAdapter, int position, View view) {
            //イベントの一時削除
            unregisterListeners();

            //選択された項目の行を退避する
            pendingView = view;

            //削除対象になっている項目名を取得
            String itemTitle = adapter.getTitleOf(pendingView);
            String text = getString(R.string.LS_DTL_Delete, itemTitle);
            showDeleteConfirm(text, deleteConfirmListener);
        }
    };


    /**
     * 現在選択されているアイテムを削除します
     */
    private void removeSelectedItem() {

        //削除する項目
        int position = listView.getPositionForView(pendingView);

        // pendingView is cleared only after its position has been read from it.
        pendingView = null;
        String target = adapter.getItem(position);
        // The row is removed by its title string.
        adapter.remove(target);
    }

    /**
     * アクティビティが生成された時に実行されます。
     *
     * @param savedInstanceState 状態が保持された退避データ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_list);

        // Only app_id is read here; the position and title of each row are passed on to
        // AppDetailActivity.
        appId = getIntent().getStringExtra("app_id");
        titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.LS_HLT_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);

        toolBar = (PPRToolBar) findViewById(R.id.tool_bar);
        toolBar.setColors(getResources().getColor(R.color.AppMain), getResources().getColor(R.color.White));
        PPRToolBar.ToolButton[] buttons = new PPRToolBar.ToolButton[1];
        buttons[0] = PPRToolBar.ToolButton.NO_1;
        int[] ids = new int[1];
        ids[0] = R.drawable.toolbar_trashbox;
        toolBar.setButtonImages(buttons, ids);

        listView = (ListView) findViewById(R.id.listviewMain);

        AppRecord appEntry = AppRecord.findApp(this, appId);
        // Parsed once to build the rows; deletes reload the record from storage instead of using
        // this copy.
        historyList = new HistoryList(appEntry.history);

        ArrayList<SettingsStore> src = historyList.getEntries();
        ArrayList<String> target = new ArrayList<>();
        for (int i = 0; i < src.size(); i++) {
            // The index is passed so an entry without a datetime still gets a 1-based number.
            String text = formatTitle(src.get(i).datetime, i);
            target.add(text);
        }

        pendingView = null;
        // Listeners are not attached here; onResume does that.
        adapter = new HistoryAdapter(this, target);
        listView.setAdapter(adapter);
    }

    /**
     * 履歴のタイトルを取得する(日時が空の場合は番号付きのタイトル)
     */
    private String formatTitle(String source, int index) {
        String result;

        // For example, an empty datetime at index 0 becomes LS_HLT_HistoryTitle formatted with 1.
        if (source.isEmpty()) {
            result = getString(R.string.LS_HLT_HistoryTitle, index + 1);
        } else {
            // A non-empty datetime has to parse as epoch seconds, or parseLong throws.
            long time = Long.parseLong(source);
            result = TimeUtil.formatDefault(time);
        }

        return result;
    }

    /**
     * 履歴から指定位置の項目を削除して保存する
     *
     * @param position 削除する履歴の位置
     */
    private String deleteHistoryEntry(int position) {
        // The delete works on the stored history, which already lacks the rows deleted before.
        AppRecord appEntry = AppRecord.findApp(this, appId);
        HistoryList history = new HistoryList(appEntry.history);
        history.removeAt(position);

        appEntry.history = history.serialize();
        // Returns null on success; deleteConfirmListener shows any other string as the message.
        return AppRecord.saveApp(this, appEntry);
    }

    /**
     * ツールバーアイコンをクリックした時
     *
     * @param button クリックされたツールバーアイコン種別
     */
    @Override
    public void onToolClick(PPRToolBar.ToolButton button) {

        //各リスト項目選択モードに切り替え
        setSelectionMode(true);
    }

    /**
     * 編集モードと通常モード切替
     *
     * @param isUpdateMode trueの場合、編集モードにする
     */
    private void setSelectionMode(boolean isUpdateMode) {

        //編集中は[削除]ボタンを使えない様にする
        toolBar.setButtonEnabled(PPRToolBar.ToolButton.NO_1, !isUpdateMode);

        //編集中は[戻る]ボタンを[取消]に変更
        if (isUpdateMode)
            titleBar.setButtonLeft(this.getString(R.string.LS_CMN_Cancel));
        else
            titleBar.setButtonLeft(R.drawable.navigation_back);

        // isEditing reads this flag back for the back key and the left button, and the redraw
        // applies it to every row.
        adapter.setEditing(isUpdateMode);
        adapter.notifyDataSetChanged();
    }


    /**
     * 各リスト項目選択イベント
     *
     * @param parent   親ビュー
     * @param view     このアイテムのビュー
     * @param position この項目のインデックス
     * @param id       未使用
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //イベントの一時削除
        unregisterListeners();

        //選択された項目の行を退避する
        pendingView = view;

        //パスワード履歴詳細画面に遷移
        Intent intent = new Intent(this, AppDetailActivity.class);
        // The row index is used as the history position, which matches the stored order; request
        // code 5001 is checked in onActivityResult.
        intent.putExtra("app_id", appId);
        intent.putExtra("position", position);
        intent.putExtra("app_name", adapter.getTitleOf(view));
        startActivityForResult(intent, 5001);
    }

    /**
     * ハードウェアキーが押されたイベント(編集中の戻るキーは編集モードを終了する)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In edit mode Back leaves edit mode instead of closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && adapter.isEditing()) {
            setSelectionMode(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ヘッダーボタン(左[<])をクリックした時
     */
    @Override
    public void onLeftClick() {

        // The left button acts like Back: it leaves edit mode first and closes the screen only in
        // normal mode.
        if (adapter.isEditing()) {
            //現在 編集モードの場合
            setSelectionMode(false);
        } else {
            //現在 通常モードの場合, 削除せずに戻る
            this.finish();
        }
    }

    /**
     * ヘッダーボタン(右)をクリックした時
     */
    @Override
    public void onRightClick() {
    }

    /**
     * 各リストアイテムのイベント登録
     */
    private void registerListeners() {

        //各リスト選択時イベント
        listView.setOnItemClickListener(this);

        //各リストの削除イベント
        adapter.setItemListener(deleteRequestListener);

        //タイトルバーイベント
        titleBar.setOnTitleBarListener(this);

        //ツールバーイベント
        toolBar.setOnToolBarListener(this);
    }

    /**
     * 各リストアイテムのイベント削除
     */
    private void unregisterListeners() {

        //各リスト選択時イベント
        listView.setOnItemClickListener(null);

        //各リストの削除イベント
        adapter.setItemListener(null);

        //タイトルバーイベント
        titleBar.setOnTitleBarListener(null);

        //ツールバーイベント
        toolBar.setOnToolBarListener(null);
    }

    /**
     * 削除確認・YES/NOダイアログを表示します。
     *
     * @param text   表示用の文字列データ
     * @param yesCmd YESボタンの実行処理
     */
    private void showDeleteConfirm(String text, DialogInterface.OnClickListener yesCmd) {
        // No re-attaches the listeners that the delete request detached.
        new ConfirmDialog(this).showYesNo(text, yesCmd, cancelListener);
    }

    /**
     * 履歴の削除確認のYESを選択した時
     */
    private final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            //削除対象になっている項目名を取得
            int position = listView.getPositionForView(pendingView);
            // The title is read before removeSelectedItem clears pendingView.
            String itemTitle = adapter.getTitleOf(pendingView);

            //履歴から削除
            String text = deleteHistoryEntry(position);
            // Stays null on failure, so showMessageDialog falls back to cancelListener and only
            // re-attaches listeners.
            DialogInterface.OnClickListener onClick = null;

            //削除に成功した場合
            if (text == null) {
                //リスト表示項目を削除し、削除に成功した事を表示
                removeSelectedItem();
                text = getString(R.string.LS_DTL_DeleteFinish, itemTitle);
                onClick = finishListener;
            }

            //メッセージダイアログを表示
            showMessageDialog(text, onClick);

            //選択モードを終了させる
            setSelectionMode(false);

        }
    };


    /**
     * 削除完了時のOKを選択した時
     */
    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            setResult(RESULT_OK);
            // With no rows left the screen closes; otherwise the listeners detached for the delete
            // are attached again.
            if (adapter.isEmpty()) {
                HistoryActivity.this.finish();
            } else {
                registerListeners();
            }
        }
    };


    /**
     * 削除をキャンセルします
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            registerListeners();
        }
    };

    /**
     * メッセージを表示し、OKボタンが押下されたときに実行します
     */
    private void showMessageDialog(String text, DialogInterface.OnClickListener onOk) {
        // Without an OK action the dialog still re-attaches listeners through cancelListener.
        DialogInterface.OnClickListener listener = (onOk == null) ? cancelListener : onOk;
        new ConfirmDialog(this).showOk(text, listener);
    }

    /**
     * アクティビティが再開された時に実行されます。
     */
    @Override
    protected void onResume() {
        // Attaching before super.onResume also restores the listeners detached when
        // AppDetailActivity was opened.
        registerListeners();
        super.onResume();
    }

    /**
     * 呼び出したアクティビティから結果が返された時に実行されます。
     *
     * @param requestCode 他のアクティビティの開始時に使用する要求のコード
     * @param resultCode  他のアクティビティの処理結果
     * @param data        他のアクティビティの送信データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AppDetailActivity sets RESULT_OK only after deleting its entry, so the row saved in
        // onItemClick is removed here, before onResume re-attaches listeners.
        if (requestCode == 5001 && resultCode == RESULT_OK) {
            this.setResult(RESULT_OK);
            removeSelectedItem();
            if (adapter.isEmpty()) {
                HistoryActivity.this.finish();
            }
        }
    }
}
