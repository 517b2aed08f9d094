/*
 * Builds form bodies for a one-time-password login service and sends them through the ApiClient
 * transport, whose last response the getters read. sendRequest adds the stored uid and the current
 * TOTP code only when no target URL is given. The key-request and personal-info calls go to URLs
 * stored in the AppRecord. parseServiceData turns an encrypted, comma-separated string into a new
 * AppRecord. requestMessage and fetchFirstUrl query a status URL and turn its JSON reply into a
 * message for the user, or null.
 */
package app.sync;

import android.app.Activity;

import app.AppConfig;

import app.store.AppRecord;
import app.store.SettingStore;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.PrivateKeyCipher;
import com.dralazo.passclip.local.Utilties.PublicKeyCipher;
import com.dralazo.passclip.local.Utilties.Totp;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class PassLogicClient {
	private final Activity  activity;
	private final SettingStore  settings;
	private final ApiClient     transport;
	private       String        uid;

	public PassLogicClient(Activity activity) {
		this.activity = activity;
		this.settings = new SettingStore(activity);
		this.transport = new ApiClient(activity);
		// The uid comes from the stored settings and can be replaced later with setUid.
		this.setUid(this.settings.getUid());
	}

	private String sendRequest(String targetUrl, String[] allowedCodes, String mode, String params) {
		StringBuilder body = new StringBuilder();
		String endpoint;
		if (targetUrl != null && !targetUrl.isEmpty()) {
			endpoint = targetUrl;
		} else {
			// For example, params "&a=1" with no target URL give the body "&uid=U&totp=C&a=1",
			// sent to the configured server URI.
			endpoint = this.settings.getServerUri();
			body.append("&uid=" + this.uid);
			body.append("&totp=" + Totp.currentCode());
		}
		body.append(params);
		return this.transport.send(endpoint, allowedCodes, mode, body.toString());
	}

	public String postData(String coupon, String data) {
		return this.transport.applyCoupon(coupon, "&data=" + data);
	}

	public String postEmail(String coupon, String email) {
		return this.transport.applyCoupon(coupon, "&email=" + email);
	}

	public long getProtectSeconds() {
		// Reads the transport's stored response, so an earlier call must have filled it, and
		// optLong gives 0 when the field is absent.
		JSONObject loginData = (JSONObject) JsonUtil.getValue(this.transport.getResponse(), "ccc/data/service");
		return loginData.optLong("login_protect_second");
	}

	public ArrayList<AppRecord> loadServices() {
		return this.transport.readApps(null);
	}

	public JSONObject getService() {
		return (JSONObject) JsonUtil.getValue(this.transport.getResponse(), "ccc/data/service");
	}

	public String sendKeyRequest(AppRecord app) {
		String[] expectedCodes = {"020"};
		String url = app.loginprotectUrl;
		StringBuilder body = new StringBuilder();
		String mode = "keyreq";
		// For this app type the query of loginprotectUrl is taken apart. "...?mode=m2&k=v" sends
		// mode "m2" with the body "&k=v". Without a query, the default mode "keyreq" and an empty
		// body are used. The full URL, query included, stays the endpoint.
		if (app.appType.equals("passlogic")) {
			String[] parts = url.split("\\?");
			if (parts.length >= 2) {
				String query = parts[1];
				for (String param : query.split("&")) {
					String[] kv = param.split("=");
					if (kv[0].equals("mode")) {
						mode = kv[1];
					} else {
						body.append("&" + param);
					}
				}
			}
		} else {
			body.append("&app_service_id=" + app.serviceId);
			body.append("&ssid=" + app.ssid);
		}
		return sendRequest(app.loginprotectUrl, expectedCodes, mode, body.toString());
	}

	public AppRecord parseServiceData(String encrypted) {
		String privateKey = PassClipUtils.getDecryptedSecret();
		PrivateKeyCipher cipher = new PrivateKeyCipher(privateKey);
		try {
			// URL decoding turns '+' into spaces, and the next line turns them back so the cipher
			// text keeps its '+' characters.
			encrypted = URLDecoder.decode(encrypted, "UTF-8");
		} catch (UnsupportedEncodingException ignored) {
		}
		String safe = encrypted.replaceAll("\\s", "+");
		String[] chunks = safe.split(",");
		StringBuilder plain = new StringBuilder();
		// Each comma-separated chunk is decrypted on its own, and the non-empty results are joined
		// in order. Chunks that decrypt to null are skipped.
		for (String chunk : chunks) {
			String part = cipher.decrypt(chunk);
			if (part != null) {
				if (!part.isEmpty()) {
					plain.append(part);
				}
			}
		}
		String result = plain.toString();
		AppRecord record = null;
		if (result == null) {
		} else {
			if (result.isEmpty()) {
			} else {
				record = new AppRecord();
				record.appType = "passlogic";
				record.image = "https://img.vendor.example/collaboration/partner/partner.png";
				record.totpParameterString = result;
				// The record's fields come from the TOTP settings parsed out of the decrypted
				// text, and an empty extra2 gives the default name.
				ClipSettings totp = record.getTotp();
				record.account = totp.description;
				record.optionTotpDisplay = totp.prefix;
				record.loginprotectUrl = totp.extra1;
				record.optionLoginprotect = totp.suffix;
				record.name = totp.extra2.isEmpty() ? "PassLogic" : totp.extra2;
			}
		}
		return record;
	}

	public String fetchFirstUrl(ArrayList<AppRecord> records) {
		String message = null;
		for (AppRecord record : records) {
			ClipSettings totp = record.getTotp();
			String sourceUrl = totp.extra3;
			// Records without a status URL in extra3 are skipped, and the loop stops at the first
			// non-null message.
			if (sourceUrl.isEmpty()) {
			} else {
				String[] validCodes = {"30210"};
				message = requestMessage(sourceUrl, validCodes);
				if (message != null) {
					break;
					}
			}
		}
		return message;
	}

	public String requestMessage(String sourceUrl, String[] validCodes) {
		HttpRequest request = new HttpRequest(this.activity);
		String result = null;
		int status = request.execute(sourceUrl, null);
		if (status == 200) {
			String messageKey;
			// Picks the Japanese message field when the app runs in Japanese mode.
			if (AppConfig.AppMode.isJapanese()) {
				messageKey = "message_ja";
			} else {
				messageKey = "message";
			}
			String responseText = request.getBodyText();
			JSONObject root = JsonUtil.parseJson(responseText);
			JSONObject fields = (JSONObject) JsonUtil.getValue(root, "PassLogic:Response");
			String code = (String) JsonUtil.getValue(fields, "code");
			String message = (String) JsonUtil.getValue(fields, messageKey);
			// A reply that is no JSON or lacks the code or the message reads them as empty, so it
			// is reported as a failure below.
			if (code == null) code = "";
			if (message == null) message = "";
			int i = 0;
			int count = validCodes.length;
			// an expected code means success and yields null; any other code yields the message
			while (true) {
				if (i >= count) {
					result = message;
					break;
				}
				if (code.equals(validCodes[i])) {
					break;
					}
				++i;
			}
			if (result != null) {
				// An empty message gives the generic server-error text with the code, or "XXX" in
				// place of an empty code.
				if (message.isEmpty()) {
					return String.format("%s (%s)", this.activity.getString(R.string.LS_CNE_ServerError), code.isEmpty() ? "XXX" : code);
				}
				// For example, code "500" with the message "Busy" gives "Busy (500)".
				result = String.format("%s (%s)", message, code);
			}
			return result;
		}
		// Any non-200 status, including 0 for a failed connection, uses the formatted error text
		// from HttpRequest.
		result = request.getErrorMessage();
		return result;
	}

	public String sendPersonalInfo(AppRecord app) {
		String[] validCodes = {"000"};
		PublicKeyCipher publicCipher = new PublicKeyCipher(app.publicPem);
		// A fresh random token is hashed to MD5 hex. The hash is sent encrypted with the service's
		// public key and is also the input for the XML sent as info.
		String rawToken = PassClipUtils.generateRandomToken();
		String md5Token = CryptoUtil.hashHex(rawToken, "MD5");
		String xmlNonce = this.transport.buildXml(md5Token);
		StringBuilder body = new StringBuilder();
		body.append("&app_service_id=" + app.serviceId);
		body.append("&ssid=" + app.ssid);
		body.append("&key=" + publicCipher.encrypt(md5Token));
		body.append("&info=" + xmlNonce);
		// Only code "000" counts as success for this request.
		return sendRequest(app.personalinfoUrl, validCodes, "personalsend", body.toString());
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
