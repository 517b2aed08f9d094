/*
 * Sends one POST over HttpURLConnection and keeps the status code, status message and body of the
 * latest call in fields that the getters read afterwards. execute runs on the calling thread.
 * executeAsync runs the same call on a new background thread and then passes the status to the
 * listener set with setListener, so setListener has to be called before executeAsync. Each execute
 * starts with reset, so an instance holds the result of one exchange at a time and a new call
 * discards the previous one.
 */
package app.sync;

import android.app.Activity;
import android.os.StrictMode;

import app.AppConfig;

import com.dralazo.passclip.local.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

class HttpRequest {
	private HttpURLConnection connection;
	private int statusCode;
	private String statusMessage;
	private byte[] responseBody;
	private final Activity activity;
	private ResponseListener listener;

	/**
	 * reset runs while every field still has its default value, so here it only clears the state.
	 */
	public HttpRequest(Activity activity) {
		this.reset();
		this.activity = activity;
	}

	public void reset() {
		if (this.connection != null) {
			this.connection.disconnect();
		}
		this.statusMessage = null;
		this.responseBody = null;
		this.statusCode = 0;
		this.listener = null;
		this.connection = null;
	}

	public byte[] getBody() {
		return this.responseBody;
	}

	/**
	 * Returns null when no 200 body was read, so callers get null both for error codes and for
	 * network failures.
	 */
	public String getBodyText() {
		String text = null;
		if (this.responseBody != null) {
			try {
				text = new String(this.responseBody, "UTF-8");
			} catch (UnsupportedEncodingException unsupportedEncodingException) {
			}
		}
		return text;
	}

	public void executeAsync(String endpoint, String postData) {
		// The listener is copied first because execute begins with reset, which sets this.listener
		// to null before the request is sent.
		final ResponseListener callback = this.listener;
		new Thread(new Runnable(){

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				HttpRequest.this.execute(endpoint, postData);
				if (callback != null) {
					// Runs on the background thread, so the listener must switch to the UI thread
					// itself before it touches any views.
					callback.onComplete(HttpRequest.this.statusCode);
				}
			}
		}).start();
	}

	public int execute(String endpoint, String postData) {
		this.reset();
		// Lifts the StrictMode ban on network access for the current thread, so execute can also
		// be called on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
		InputStream inputStream = null;
		OutputStream outputStream = null;
		ByteArrayOutputStream buffer = null;
		try {
			this.connection = (HttpURLConnection) new URL(endpoint).openConnection();
			this.connection.setRequestMethod("POST");
			this.connection.setDoInput(true);
			this.connection.setDoOutput(true);
			this.connection.setDefaultUseCaches(false);
			this.connection.setConnectTimeout(5000);
			this.connection.setReadTimeout(5000);
			Map<String, String> header = AppConfig.WebConfig.headers;
			this.connection.setRequestProperty("X-PassClipAppInfo", header.get("X-PassClipAppInfo"));
			this.connection.setRequestProperty("X-PassClipOSInfo", header.get("X-PassClipOSInfo"));
			this.connection.setRequestProperty("User-Agent", AppConfig.WebConfig.userAgent());
			// A fresh connection carries no Accept-Language header yet, so the configured language
			// is used unless a value was already set.
			String acceptLanguage = this.connection.getRequestProperty("Accept-Language");
			if (acceptLanguage == null || acceptLanguage.isEmpty()) {
				this.connection.setRequestProperty("Accept-Language", AppConfig.AppMode.acceptLanguage);
			}
			// Every request is a POST; the body is written only when postData is non-empty.
			if (postData != null && !postData.isEmpty()) {
				outputStream = this.connection.getOutputStream();
				try {
					outputStream.write(postData.getBytes("UTF-8"));
				} catch (UnsupportedEncodingException unsupportedEncodingException) {
				}
			}
			// getResponseCode sends the request and waits for the reply, within the 5000 ms
			// connect and read timeouts.
			this.statusCode = this.connection.getResponseCode();
			this.statusMessage = this.connection.getResponseMessage();
			if (this.statusCode == 200) {
				// Only a 200 reply is read, and any other code leaves responseBody null.
				byte[] byteArray = new byte[1024];
				buffer = new ByteArrayOutputStream();
				inputStream = this.connection.getInputStream();
				int readChunk;
				// read returns -1 at the end of the stream, which ends the loop, and the 1024-byte
				// chunks are appended in order.
				while ((readChunk = inputStream.read(byteArray)) > 0) {
					buffer.write(byteArray, 0, readChunk);
				}
				this.responseBody = buffer.toByteArray();
			} else {
				buffer = null;
			}
		} catch (IOException e) {
			// Status 0 marks a failed connection, which getErrorMessage reports as a network
			// error.
			this.statusCode = 0;
		}
		if (this.connection != null) {
			this.connection.disconnect();
		}
		if (outputStream != null) {
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException ignored) {
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
		if (buffer != null) {
			try {
				buffer.flush();
				buffer.close();
			} catch (IOException ignored) {
			}
		}
		return this.statusCode;
	}

	public String getErrorMessage() {
		// The code is zero-padded to three digits. A 404 with the message Not Found gives "Not
		// Found (404)". Any status below 200, such as 0 after a failure, gives the network-error
		// text followed by "(000)" or the padded code.
		String codeText = String.format(Locale.JAPAN, "%03d", this.statusCode);
		return this.statusCode >= 200 ? String.format("%s (%s)", this.statusMessage, codeText) : String.format("%s (%s)", this.activity.getString(R.string.LS_CNE_NetworkError), codeText);
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}

	public static interface ResponseListener {
		public void onComplete(int status);
	}
}
