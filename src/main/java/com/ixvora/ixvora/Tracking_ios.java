/*
 * Asks the server for an install referrer using the stored bid and bid_e, plus a mobile value from
 * the intent bundle when present. A "success" reply carries ir_ref. That value is saved under both
 * "referrer" and "ir_install_ref" in the same preferences file, where the tracking and thank-you
 * services read "referrer".
 */
package com.ixvora.ixvora;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Tracking_ios extends IntentService {
	
	private String bid_e;
	private int bid;
	private String mobile;

	public Tracking_ios() {
		super("Tracking_ios");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			final Bundle b = intent.getBundleExtra("com.ixvora.sdk.tracking_ios.params");
			// The mobile value is read from the bundle key "param".
			mobile = b.getString("param");
			// Unlike the other services, mobile is optional here; the request is made without it
			// when null.
			if (bid != 0 && bid_e != null ) {
				HttpURLConnection conn = null;
				JSONObject json = null;
				try {
					final Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.ref-r.com").path("campaign/mobile_app/tracking_ios")
							.appendQueryParameter("bid", bid + "").appendQueryParameter("bid_e", bid_e);
					if(mobile!=null)
						builder.appendQueryParameter("mobile", mobile);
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
					// A reply without ir_ref throws and is caught below, so the stored referrer
					// stays unchanged.
					String ir_ref = json.getString("ir_ref");
					if (json != null && Authentication.equals("success") && ir_ref!=null) {
						final SharedPreferences.Editor settings = getSharedPreferences("IxvoRa", MODE_PRIVATE).edit();
						// On success this overwrites any referrer already stored.
						settings.putString("referrer", json.getString("ir_ref"));
						settings.putString("ir_install_ref", json.getString("ir_ref"));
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
