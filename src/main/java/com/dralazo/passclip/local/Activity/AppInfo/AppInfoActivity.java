package com.dralazo.passclip.local.Activity.AppInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.AppConfig;
import app.testing.TestRunner;

import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.util.ArrayList;

public class AppInfoActivity extends Activity implements ListView.OnItemClickListener, PPRTitleBar.TitleBarListener {

    /**
     * Holds the list built in onCreate; item clicks come back to this activity.
     */
    private ListView infoList;

    //------------------------------------------------------------------------------------------
//	ListViewカスタマイズ
//------------------------------------------------------------------------------------------
    private class InfoAdapter extends ArrayAdapter<String> {

        /**
         * Taken from the context once and used for every new row.
         */
        private final LayoutInflater inflater;

        public InfoAdapter(Context context, ArrayList<String> items) {
            // The resource id 0 is never used for rows, since getView inflates its own layout.
            super(context, 0, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // Reuses a recycled row when given one; simple_list_item_1 is a TextView by itself,
            // which the cast below relies on.
            if (convertView == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
                view = convertView;
            }
            String info = getItem(position);
            TextView textView = ((TextView) view);
            textView.setText(info);
// Master
            AppConfig.AppMode.Mode appMode = AppConfig.AppMode.current;
            // In Master mode position 7 is the app review link and 8 the internal testing entry;
            // every position sets a color, so a recycled row never keeps the color of the row it
            // showed before.
            if (appMode == AppConfig.AppMode.Mode.Master) {
                int textColor = 0;
                switch (position) {
                    case 7:
                        textColor = getResources().getColor(R.color.Blue);    // アプリレビュー
                        break;
                    case 8:
                        textColor = getResources().getColor(R.color.Red);
                        break;
                    default:
                        textColor = getResources().getColor(R.color.Black);    // Normal
                        break;
                }
                textView.setTextColor(textColor);
            }
// Local
            if (appMode == AppConfig.AppMode.Mode.Local) {
                int textColor = 0;
                switch (position) {
                    case 4:
                        textColor = getResources().getColor(R.color.Red);
                        break;
                    default:
                        textColor = getResources().getColor(R.color.Black);    // Normal
                        break;
                }
                textView.setTextColor(textColor);
            }
            return view;
        }

        // 先頭はバージョン表示なのでクリック不能
        public boolean isEnabled(int position) {
            // Position 0 holds the version line; returning false makes it not clickable, so
            // onItemClick does not get it.
            if (position == 0) {
                return false;
            }
            return true;
        }
    }

    //------------------------------------------------------------------------------------------
//	PPRTitleBarの実装
//------------------------------------------------------------------------------------------
    @Override
    public void onLeftClick() {
        // The left title bar button, given the back icon in onCreate, closes the screen.
        finish();
    }

    /**
     * onCreate sets no right button, so nothing happens here.
     */
    @Override
    public void onRightClick() {
    }

    //------------------------------------------------------------------------------------------
//	AdapterView.OnItemClickListener implements
//------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Prepared for the page cases; position 7 replaces it with a view intent.
        Intent intent = new Intent(this, OnlineActivity.class);
        AppConfig.AppMode.Mode appMode = AppConfig.AppMode.current;

        if (appMode == AppConfig.AppMode.Mode.Master) {
            OnlineActivity.PageKind pageKind = null;
            // Positions follow the order of the Master items added in onCreate; the chosen page
            // kind goes into the PageKind extra.
            switch (position) {
                case 1:
                    pageKind = OnlineActivity.PageKind.summary;
                    break;
                case 2:
                    pageKind = OnlineActivity.PageKind.security;
                    break;
                case 3:
                    pageKind = OnlineActivity.PageKind.agreement;
                    break;
                case 4:
                    pageKind = OnlineActivity.PageKind.privacypolicy;
                    break;
                case 5:
                    pageKind = OnlineActivity.PageKind.copyright;
                    break;
                case 6:
                    pageKind = OnlineActivity.PageKind.staffcredit;
                    break;
                case 7:
                    intent = new Intent(Intent.ACTION_VIEW);
                    // Opens AppConfig.AppMode.appUrl in an app that handles ACTION_VIEW instead of
                    // OnlineActivity.
                    intent.setData(Uri.parse(AppConfig.AppMode.appUrl));
                    startActivity(intent);
                    return;
                case 8:
// 内部テストを起動
                    if (TestRunner.isEnabled()) {
                        TestRunner.start(this);
                    }
                    return;
                default:
                    // Position 0, the version line, and any other position outside the cases lead
                    // nowhere.
                    return;
            }
            intent.putExtra("PageKind", pageKind);
            startActivity(intent);
        }
        if (appMode == AppConfig.AppMode.Mode.Local) {
            OnlineActivity.PageKind pageKind = null;
            // Local mode has fewer pages, so the same page kinds sit at lower positions than in
            // Master mode.
            switch (position) {
                case 1:
                    pageKind = OnlineActivity.PageKind.agreement;
                    break;
                case 2:
                    pageKind = OnlineActivity.PageKind.privacypolicy;
                    break;
                case 3:
                    pageKind = OnlineActivity.PageKind.copyright;
                    break;
                case 4:
// 内部テストを起動
                    if (TestRunner.isEnabled()) {
                        TestRunner.start(this);
                    }
                    return;
                default:
                    return;
            }
            intent.putExtra("PageKind", pageKind);
            startActivity(intent);
        }
    }

//------------------------------------------------------------------------------------------
//	Activity lifecycle
//------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();
        // AppConfig is loaded before the mode, version and app name are read below.
        AppConfig.init(context);

        setContentView(R.layout.activity_appinfo);

        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_AI1_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);

        PPRTitleBar toolBar = (PPRTitleBar) findViewById(R.id.tool_bar);
        toolBar.setTitle(AppConfig.Config.appName);

        infoList = (ListView) findViewById(R.id.listViewAppInfo);
        ArrayList<String> info = new ArrayList<>();
        AppConfig.AppMode.Mode appMode = AppConfig.AppMode.current;
        if (appMode == AppConfig.AppMode.Mode.Master) {
            // The order of these adds fixes the positions that getView and onItemClick switch on.
            info.add(getString(R.string.LS_AI1_AppVersion, AppConfig.AppMode.version));    // 0: バージョン
            info.add(getString(R.string.LS_AI1_Summary, "PassClip"));
            info.add(getString(R.string.LS_AI1_Security));
            info.add(getString(R.string.LS_AI1_Agreement));
            info.add(getString(R.string.LS_AI1_PrivacyPolicy));
            info.add(getString(R.string.LS_AI1_CopyrightInfo));
            info.add(getString(R.string.LS_AI1_StaffCredit));
            info.add(getString(R.string.LS_AI1_AppReview, "PassClip"));
            // Added last, at position 8, only when testing is enabled; otherwise the list ends at
            // the app review item.
            if (TestRunner.isEnabled()) {
                info.add(getString(R.string.LS_AI1_AppInternalTesting));
            }
        }
        if (appMode == AppConfig.AppMode.Mode.Local) {
            info.add(getString(R.string.LS_AI1_AppVersion, AppConfig.AppMode.version));    // 0: バージョン
            info.add(getString(R.string.LS_AI1_Agreement));
            info.add(getString(R.string.LS_AI1_PrivacyPolicy));
            info.add(getString(R.string.LS_AI1_CopyrightInfo));
            // In Local mode the internal testing entry lands at position 4.
            if (TestRunner.isEnabled()) {
                info.add(getString(R.string.LS_AI1_AppInternalTesting));
            }
        }
        InfoAdapter adapter = new InfoAdapter(this, info);
        infoList.setAdapter(adapter);
        infoList.setOnItemClickListener(this);

        TextView copyright = (TextView) findViewById(R.id.textCopyright);
        String year = TimeUtil.formatWithPattern(TimeUtil.nowSeconds(), getString(R.string.LS_CMN_DateFormatYear));
        copyright.setText(getString(R.string.LS_AI1_Copyright, year));
    }
}
