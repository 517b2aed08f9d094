/*
 * Loads a JSON post list from a fixed feed URL through HttpRequest and keeps the parsed object for
 * getPosts and getLatestDate. loadSync returns the error text, or null, on the calling thread.
 * loadAsync sends the request on a background thread and reports through onComplete, which passes
 * the error or null to the FeedCallback on that same thread. Both loaders cancel any earlier
 * request first, so only one request and one feed are held at a time.
 */
package app.sync;

import android.app.Activity;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeed
		implements HttpRequest.ResponseListener {
	private final Activity activity;
	private final FeedCallback client;
	private HttpRequest request;
	private JSONObject feed;
	private static final String feedUrl = AppConfig.Config.url + "?json=get_category_posts&slug=passclip-info";

	public static String formatLicenseDate(Activity activity, String input) {
		String pattern = activity.getString(R.string.LS_CMN_DateFormatLicense);
		// Goes through the epoch-seconds string produced by parseDateToSeconds.
		long time = Long.parseLong(NewsFeed.parseDateToSeconds(input));
		return TimeUtil.formatWithPattern(time, pattern);
	}

	public static String parseDateToSeconds(String raw) {
		// The date text must follow this pattern: a year-month-day date, a space, then a 24-hour
		// time with seconds.
		String format = "yyyy-MM-dd HH:mm:ss";
		return String.valueOf(TimeUtil.parseTime(raw, format));
	}

	private String parseFeedResponse(int status, String json) {
		String error = null;
		if (status == 200) {
			try {
				// Malformed JSON leaves feed null but returns no error, so getPosts then returns
				// null.
				this.feed = new JSONObject(json);
			} catch (JSONException jsonException) {
			}
		} else {
			// Any non-200 reply, including status 0 for a failed connection, becomes the formatted
			// text from getErrorMessage.
			error = this.request.getErrorMessage();
		}
		return error;
	}

	@Override
	public void onComplete(int status) {
		String json = this.request.getBodyText();
		String error = this.parseFeedResponse(status, json);
		if (this.client != null) {
			this.client.onResult(error);
		}
	}

	public NewsFeed(Activity activity, FeedCallback client) {
		this.activity = activity;
		this.client = client;
		this.request = null;
		this.feed = null;
	}

	public void cancel() {
		if (this.request != null) {
			// reset disconnects any open connection and clears the stored status and body.
			this.request.reset();
			this.request = null;
		}
		this.feed = null;
	}

	public JSONArray getPosts() {
		JSONArray posts = null;
		if (this.feed != null) {
			posts = JsonUtil.getArray(this.feed, "posts");
		}
		return posts;
	}

	/**
	 * Returns the newest post time in epoch seconds as text, or "0" when there are no posts.
	 */
	public String getLatestDate() {
		long result = 0;
		JSONArray posts = this.getPosts();
		if (posts != null) {
			for (int i = 0; i < posts.length(); ++i) {
				JSONObject post = posts.optJSONObject(i);
				String dateStr = post.optString("date");
				String timeStr = NewsFeed.parseDateToSeconds(dateStr);
				long time = Long.parseLong(timeStr);
				// Keeps the largest value, so posts at 100 and 250 seconds give "250".
				if (time <= result) continue;
				result = time;
			}
		}
		return String.valueOf(result);
	}

	public void loadAsync() {
		this.cancel();
		this.request = new HttpRequest(this.activity);
		this.request.setListener(this);
		this.request.executeAsync(feedUrl, null);
	}

	public String loadSync() {
		this.cancel();
		this.request = new HttpRequest(this.activity);
		int status = this.request.execute(feedUrl, null);
		String json = this.request.getBodyText();
		return this.parseFeedResponse(status, json);
	}

	public static interface FeedCallback {
		public void onResult(String error);
	}
}
