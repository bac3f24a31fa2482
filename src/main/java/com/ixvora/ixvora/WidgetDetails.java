/*
 * Fetches the settings for the stored bid and caches the whole JSON reply in a private file named
 * after that bid. The request needs a non-zero bid and a bid_e, and android_id is added only when
 * stored. The file is written only when Authentication is "success", and no preferences are
 * changed.
 */
package com.ixvora.ixvora;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WidgetDetails extends IntentService {

	private String bid_e;
	private int bid;
	private String android_id;

	public WidgetDetails() {
		super("WidgetDetails");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			android_id = prefs.getString("android_id", null);
			// android_id is not required; it is only appended when present.
			if (bid != 0 && bid_e != null) {
				HttpURLConnection conn = null;
				JSONObject json = null;
				try {
					final Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.ref-r.com").path("campaign/mobile_app/settings").appendQueryParameter("bid", bid + "")
							.appendQueryParameter("bid_e", bid_e);
					if (android_id != null)
						builder.appendQueryParameter("android_id", android_id);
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

					if (json != null && Authentication.equals("success")) {
						// The full reply is saved, including the Authentication field.
						writeToFile(String.valueOf(json), String.valueOf(bid));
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

	/**
	 * Same pattern as the user file, but named ir_widget_<bid>.txt. Each successful fetch
	 * overwrites the previous file, and write failures are only logged.
	 */
	private void writeToFile(String data, String bid) {
		try {
			String filename = "ir_widget_" + bid + ".txt";
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

}
