/*
 * Lets the user pick one group from every stored group except those identified "All" and
 * "Favorite", and returns its identify to the caller. Item clicks are switched off after the list
 * is filled and switched on again when the list lays out or the screen resumes. The first click
 * switches them off again, so only one choice is returned.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.AppConfig;
import app.store.GroupDao;
import app.store.GroupEntry;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.PPRTitleBar;
import com.dralazo.passclip.local.View.PPRToolBar;
import com.dralazo.passclip.local.View.SlotAdapter;

import java.util.ArrayList;

/**
 * 文件説明：グループ選択画面を表すアクティビティ。
 */
public class AppPickerActivity extends Activity
        implements ListView.OnItemClickListener, PPRTitleBar.TitleBarListener, View.OnLayoutChangeListener {

    //グループ一覧を表示するリスト
    private ListView listView;

    //グループ一覧アダプタ
    private SlotAdapter adapter;

    //グループデータベースを操作します
    private GroupDao groupStore;

    //起動時に呼び出されて画面を表示
    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_list);

        //ヘッダー画面部分を表示
        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.LS_GRS_Title));
        titleBar.setOnTitleBarListener(this);
        titleBar.setButtonLeft(R.drawable.navigation_back);

        //ツールバーを非表示にする
        PPRToolBar toolBar = (PPRToolBar) findViewById(R.id.tool_bar);
        toolBar.setVisibility(View.GONE);

        //グループデータベースの読み込み
        groupStore = new GroupDao(this);
        listView = (ListView) findViewById(R.id.listviewMain);

        // The list is filled before the layout listener is added; its first layout pass then
        // switches clicks on.
        refreshList();

        listView.addOnLayoutChangeListener(this);
    }

    //左ヘッダーボタン押下時の処理(戻るボタン)
    @Override
    public void onLeftClick() {
        this.finish();
    }

    //右ヘッダーボタン押下時の処理(空き処理)
    @Override
    public void onRightClick() {
    }

    /**
     * グループ一覧データを取得する(All・Favoriteは除く)
     */
    private ArrayList<GroupEntry> getSelectableGroups() {
        ArrayList<GroupEntry> source = new ArrayList<>();
        // Filtering compares identify strings exactly, so only those two exact identifiers are
        // left out.
        for (GroupEntry entry : groupStore.findAll()) {
            if (!entry.identify.equals("All") && !entry.identify.equals("Favorite"))
                source.add(entry);
        }
        return source;
    }

    private void refreshList() {
        ArrayList<GroupEntry> entries = getSelectableGroups();
        // The first call creates and attaches the adapter; later calls replace its contents in
        // place.
        if (adapter == null) {
            adapter = new SlotAdapter(this, entries);
            listView.setAdapter(adapter);
        } else {
            adapter.clear();
            adapter.addAll(entries);
        }
        // Clicks stay off until the refreshed list has been laid out.
        disableItemClick();
    }

    private void returnResult(String groupId) {
        Intent result = new Intent();
        result.putExtra("response", groupId);
        // The picked group identify goes back under the "response" extra.
        this.setResult(RESULT_OK, result);
    }

    @Override
    protected void onResume() {
        // Switching clicks on here also covers a resume that brings no layout change.
        enableItemClick();
        super.onResume();
    }

    /**
     * リスト一覧の項目クリックイベントを無くす
     */
    private void disableItemClick() {
        listView.setOnItemClickListener(null);
    }

    /**
     * リスト一覧の項目クリックイベントをセットする
     */
    private void enableItemClick() {
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Switched off first so a second tap before finish cannot return another result.
        disableItemClick();

        GroupEntry entry = adapter.getItem(position);
        // A null item sets no result, so the caller receives the default RESULT_CANCELED, and the
        // screen finishes either way.
        if (entry != null) {
            String groupId = entry.identify;
            returnResult(groupId);
        }

        finish();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Any layout pass, including the first one, switches clicks back on.
        enableItemClick();
    }
}
