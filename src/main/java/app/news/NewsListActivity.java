/*
 * Fetches news posts and shows them in a list, newest first. onCreate shows a progress indicator
 * with a timeout and starts the asynchronous feed load. onDataReady counts the timeout and the
 * feed result and acts only when both have arrived. It then either shows the feed error and
 * finishes, or fills the adapter and stores the feed's latest date in SettingStore. Tapping a row
 * opens OnlineActivity on that post's URL.
 */
package app.news;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.AppConfig;
import app.store.SettingStore;
import app.sync.NewsFeed;

import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewsListActivity extends Activity implements AdapterView.OnItemClickListener, PPRTitleBar.TitleBarListener {

	// ================================
	// 内部型
	// ================================
	private static final class NewsItem {
		/**
		 * Date text already formatted for display by NewsFeed.formatLicenseDate.
		 */
		public final String date;
		public final String title;
		/**
		 * Post link, passed to OnlineActivity as the Url extra.
		 */
		public final String url;

		public NewsItem(String date, String title, String url) {
			this.date = date;
			this.title = title;
			this.url = url;
		}
	}

	/**
	 * Binds each NewsItem's date and title to the news_row views, reusing recycled rows.
	 */
	private static class NewsAdapter extends ArrayAdapter<NewsItem> {

		private final LayoutInflater inflater;

		public NewsAdapter(Context context,
		                   ArrayList<NewsItem> objects) {
			// Resource 0 is passed because getView inflates news_row itself instead of using
			// ArrayAdapter's default row view.
			super(context, 0, objects);
			inflater = (LayoutInflater) context
					.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row is reused as it is, and only its texts are replaced.
			if (null == convertView) {
				view = inflater.inflate(R.layout.news_row, parent, false);
			} else {
				view = convertView;
			}
			NewsItem item = getItem(position);
			// A null item leaves the row's texts as they were.
			if (null != item) {
				TextView newsDateTextView = (TextView) view
						.findViewById(R.id.datetime);
				TextView newsTitleTextView = (TextView) view
						.findViewById(R.id.title);
				newsDateTextView.setText(item.date);
				newsTitleTextView.setText(item.title);
			}
			return view;
		}
	}

	// ================================
	// ステップ管理
	// ================================
	private int readyCount;

	// ================================
	// メンバー変数
	// ================================
	private ListView newsListView;
	private IndicatorView progressDialog;
	/**
	 * Holds the loaded posts once its callback has run; onDataReady reads getPosts and
	 * getLatestDate from it.
	 */
	private NewsFeed newsLoader;
	private NewsAdapter newsAdapter;
	/**
	 * Error text from the feed callback, or null when the load succeeded.
	 */
	private String pendingError;

	// ================================
	// ユーザーインタフェースブリッジ
	// ================================
	private final IndicatorView.TimeoutListener progressListener = new IndicatorView.TimeoutListener() {
		@Override
		public void onTimeout() {
			// The indicator timeout is one of the two steps, so the list is not filled before it
			// ends, even if the feed answers first.
			onDataReady();
		}
	};

	private final NewsFeed.FeedCallback newsLoadListener = new NewsFeed.FeedCallback() {
		@Override
		public void onResult(final String error) {
			// The result is handed to the UI thread so that pendingError, readyCount and the
			// adapter are only changed there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pendingError = error;
					onDataReady();
				}
			});
		}
	};

	private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	// ================================
	// ユーザーインタフェース
	// ================================
	// 戻るボタンの処理
	@Override
	public void onLeftClick() {
		// Leaves without a confirmation, because nothing on this screen is edited.
		finish();
	}

	// 右ボタンの処理
	@Override
	public void onRightClick() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	                        long id) {
		Intent intent = new Intent(this, OnlineActivity.class);
		NewsItem item = newsAdapter.getItem(position);
		// The page kind is always sent; the Url extra only when the tapped row has an item.
		intent.putExtra("PageKind", OnlineActivity.PageKind.news);
		if (null != item) {
			intent.putExtra("Url", item.url);
		}
		startActivity(intent);
	}

	// ================================
	// アクティビティのライフサイクル
	// ================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.init(getApplicationContext());
		setContentView(R.layout.activity_news);
		newsListView = (ListView) findViewById(R.id.listViewNews);
		PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
		titleBar.setOnTitleBarListener(this);
		titleBar.setTitle(getString(R.string.LS_NSL_Title));
		titleBar.setButtonLeft(R.drawable.navigation_back);
		progressDialog = new IndicatorView(this);
		progressDialog.setMessage(R.string.LS_NSL_NewsReceiving);
		// Shown before loading starts; its timeout counts as one of the two steps for onDataReady.
		progressDialog.show(1000, progressListener);
		newsLoader = new NewsFeed(this, newsLoadListener);
		newsLoader.loadAsync();
		// Starts empty; onDataReady fills it once both steps are done.
		newsAdapter = new NewsAdapter(this, new ArrayList<NewsItem>());
		newsListView.setAdapter(newsAdapter);
		newsListView.setOnItemClickListener(this);
	}

	// ================================
	// アプリケーションロジック
	// ================================
	private void onDataReady() {
		// Trace: the first of the timeout and the feed result makes readyCount 1 and does nothing.
		// The second makes it 2 and proceeds. A later call would make it 3 and be ignored.
		readyCount++;
		if (readyCount == 2) {
			progressDialog.hide();
			if (pendingError != null) {
				// On error the list stays empty, and OK on the dialog finishes the activity.
				showErrorDialog(pendingError, finishListener);
			} else {
				// Cleared before refilling so that rows are not duplicated.
				newsAdapter.clear();
				JSONArray news = sortByKey("date", newsLoader.getPosts());
				for (int i = 0; i < news.length(); i++) {
					JSONObject item = news.optJSONObject(i);
					String displayDate = NewsFeed
							.formatLicenseDate(this, item
									.optString("date"));
					// optString gives an empty string for a missing title or url.
					newsAdapter.add(new NewsItem(displayDate, item.optString("title"), item.optString("url")));
				}

				newsAdapter.notifyDataSetChanged();

				SettingStore store = new SettingStore(this);
				// Only reached on success, so the stored news sync date stays unchanged when the
				// load fails.
				store.setNewsSync(newsLoader.getLatestDate());
			}
		}
	}

	// ================================
	// ヘルパーメソッド
	// ================================
	private void showErrorDialog(String message,
	                             DialogInterface.OnClickListener okListener) {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.showOk(message, okListener);
	}

	/**
	 * Copies the array into a list, sorts the list by the key's value as converted by
	 * NewsFeed.parseDateToSeconds, and returns a new JSONArray. The input array is left unchanged.
	 */
	private JSONArray sortByKey(final String key,
	                            JSONArray array) {
		ArrayList<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optJSONObject(i));
		}
		Collections.sort(list, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				// The converted strings are compared with String.compareTo and recomputed on every
				// comparison. Example: if lhs converts to "200" and rhs to "100",
				// rhs.compareTo(lhs) is negative, so lhs sorts first and larger values come first.
				String lhsDate = NewsFeed.parseDateToSeconds(lhs
						.optString(key));
				String rhsDate = NewsFeed.parseDateToSeconds(rhs
						.optString(key));
				// 降順
				return (rhsDate.compareTo(lhsDate));
			}
		});
		return new JSONArray(list);
	}
}
