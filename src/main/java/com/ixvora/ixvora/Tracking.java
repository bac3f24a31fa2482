/*
 * Sends one tracking event to the server; the reply is only logged and no state is stored. The
 * install referrer is first waited for in shared preferences. It is then combined with the stored
 * bid, bid_e, android_id and contact details, and with the event fields from the intent's bundle.
 * Optional parameters are appended only when set. The request needs a non-zero bid, plus bid_e,
 * android_id, referrer and event.
 */
package com.ixvora.ixvora;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Tracking extends IntentService {
	
	private String event;
	private String referrer;
	private String bid_e;
	private int bid;
	private String android_id;
	private String fname;
	private String mobile;
	private String email;
	private String orderID;
	/**
	 * A value of 0 means no purchase value and leaves the parameter out of the request.
	 */
	private int purchaseValue;
	private String networkType;
	private String networkSSID;
	

	public Tracking() {
		super("Tracking");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			SharedPreferences prefs = null;
			// Checks for the referrer up to three times, sleeping one second after each failed
			// check. With no referrer, that is three checks and about three seconds of blocking,
			// which also delays any intents queued behind this one.
			for (int i = 0; i < 3; i++) {
				prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
				if (prefs.getString("referrer", null) != null) {
					referrer = prefs.getString("referrer", null);
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// prefs is non-null here because the loop body runs at least once.
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			android_id = prefs.getString("android_id", null);
			final Bundle b = intent.getBundleExtra("com.ixvora.sdk.tracking.params");
			networkType = b.getString("networkType");
			networkSSID = b.getString("networkSSID");
			event = b.getString("event");
			orderID = b.getString("orderID");
			// getInt returns 0 for a missing key, which then omits purchaseValue.
			purchaseValue = b.getInt("purchaseValue");
			Log.d("ir-track", "1"); 
			if (bid != 0 && bid_e != null && android_id != null && referrer != null && event != null) {
				Log.d("ir-track", "2");
				// Empty-string defaults mean email, mobile and fname are always sent; an unknown
				// email goes out as email= with no value.
				email = prefs.getString("email", "");
				mobile = prefs.getString("mobile", "");
				fname = prefs.getString("fname", "");
				HttpURLConnection conn = null;
				JSONObject json = null;
				try {
					final Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.ref-r.com").path("campaign/mobile_app/tracking")
							.appendQueryParameter("bid", bid + "").appendQueryParameter("bid_e", bid_e).appendQueryParameter("event", event)
							.appendQueryParameter("referrer", referrer).appendQueryParameter("android_id", android_id).appendQueryParameter("email", email)
							.appendQueryParameter("mobile", mobile).appendQueryParameter("fname", fname);
					// orderID is skipped only when null, so an empty one is still sent, whereas
					// the two network fields are skipped when null or empty.
					if (orderID != null)
						builder.appendQueryParameter("orderID", orderID);
					if (purchaseValue != 0)
						builder.appendQueryParameter("purchaseValue", purchaseValue + "");
					if(!TextUtils.isEmpty(networkType))
						builder.appendQueryParameter("networkType", networkType);	
					if(!TextUtils.isEmpty(networkSSID))
						builder.appendQueryParameter("networkSSID", networkSSID);
					URL url = new URL(builder.build().toString());

					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);

					conn.setRequestMethod("GET");
					conn.setDoInput(true);

					InputStream response = conn.getInputStream();
					Reader reader = new InputStreamReader(response, "UTF-8");

					StringBuilder sb = new StringBuilder();
					char[] buffer = new char[256];
					int read;
					while ((read = reader.read(buffer)) != -1) {
						sb.append(buffer, 0, read);
					}

					json = new JSONObject(sb.toString());
					String Authentication = json.getString("Authentication");
					// Success changes no stored state; only the log differs.
					if (json != null && Authentication.equals("success")) {
						Log.d("ir-track", "3");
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
