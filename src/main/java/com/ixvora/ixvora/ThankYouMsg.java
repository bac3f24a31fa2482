/*
 * Runs on the service's worker thread and does nothing unless the shared preferences already hold
 * a non-zero bid, a bid_e and a referrer. Those three values go as query parameters in one HTTPS
 * GET request. The JSON reply is read in full and parsed. The preference is written only when
 * Authentication is "success" and the message is non-empty, so a failed or empty reply leaves any
 * earlier cached message in place.
 */
package com.ixvora.ixvora;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches the thank-you message for the stored referrer and caches it in the "IxvoRa"
 * preferences under "thankYouMessage".
 */
public class ThankYouMsg extends IntentService {
	
	/**
	 * Instance state, overwritten on each handled intent; IntentService handles intents one at a
	 * time on a single worker thread.
	 */
	private String message;
	private String bid_e;
	private int bid;
	private String referrer;

	public ThankYouMsg() {
		super("ThankYouMsg");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
			// A missing bid reads as 0, which the check below treats the same as absent.
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			referrer = prefs.getString("referrer", null);
			if (bid != 0 && bid_e != null && referrer != null) {
				HttpURLConnection conn = null;
				JSONObject json = null;
				try {
					// Uri.Builder percent-encodes each value, and bid becomes its decimal text;
					// for example, bid 42 is sent as bid=42.
					final Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.ref-r.com").path("campaign/mobile_app/thankyouMsg")
							.appendQueryParameter("bid", bid + "").appendQueryParameter("bid_e", bid_e).appendQueryParameter("referrer", referrer);
					URL url = new URL(builder.build().toString());

					conn = (HttpURLConnection) url.openConnection();
					// A connect or read timeout surfaces as an IOException and lands in the
					// warning branch below.
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);

					conn.setRequestMethod("GET");
					conn.setDoInput(true);

					InputStream response = conn.getInputStream();
					Reader reader = new InputStreamReader(response, "UTF-8");

					StringBuilder sb = new StringBuilder();
					// Reads 256 chars at a time and appends only the count actually read, so a
					// 600-char body arrives as 256 + 256 + 88 with no stale buffer tail.
					char[] buffer = new char[256];
					int read;
					while ((read = reader.read(buffer)) != -1) {
						sb.append(buffer, 0, read);
					}

					json = new JSONObject(sb.toString());
					// getString throws JSONException when a key is missing, which the generic
					// catch logs, so nothing is stored.
					String Authentication = json.getString("Authentication");
					message = json.getString("message");
					if (Authentication.equals("success") && !TextUtils.isEmpty(message)) {
						final SharedPreferences.Editor settings = prefs.edit();
						settings.putString("thankYouMessage", message);
						settings.commit();
					}
					else
						Log.d(this.getClass().getName(), "IxvoRa Response : " + Authentication);

				} catch (IOException e) {
					Log.w(this.getClass().getName(), "IOException processing remote request ", e);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), "Exception processing remote request ", e);
				}
			}
		}
	}

}
