/*
 * Registers a user's details. The email, fname, mobile and an optional campaignID come from the
 * intent bundle. They are sent with the stored bid, bid_e and, if present, android_id. A reply of
 * "success" with a non-zero userID is accepted. The email, fname and mobile the server returns are
 * then saved in preferences, where the tracking service later reads them, and the full JSON reply
 * is written to a private file named after the bid.
 */
package com.ixvora.ixvora;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UserDetails extends IntentService {
	
	private String email;
	private String bid_e;
	private int bid;
	private String mobile;
	private String fname;
	private String android_id;
	private int campaignID;
	

	public UserDetails() {
		super("UserDetails");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final Bundle b = intent.getBundleExtra("com.ixvora.sdk.user.params");
			email = b.getString("email");
			fname = b.getString("fname");
			mobile = b.getString("mobile");
			campaignID = b.getInt("campaignID");
			SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			android_id = prefs.getString("android_id", null);
			// Only email is required among the user fields; fname and mobile are not checked.
			if (bid != 0 && bid_e != null && email != null) {
				HttpURLConnection conn = null;
				JSONObject json = null;
				try {
					final Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.ref-r.com").path("campaign/mobile_app/userDetails")
							.appendQueryParameter("bid", bid + "").appendQueryParameter("bid_e", bid_e).appendQueryParameter("email", email)
							.appendQueryParameter("mobile", mobile).appendQueryParameter("fname", fname);
					// A campaignID of 0, the getInt default, means none and is left out.
					if(campaignID!=0)
						builder.appendQueryParameter("campaignID", campaignID+"");
					if(android_id!=null)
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
					// A missing or non-numeric userID throws, so nothing is stored.
					final int userID = json.getInt("userID");
					if (json != null && Authentication.equals("success") && userID != 0) {
						final SharedPreferences.Editor settings = getSharedPreferences("IxvoRa", MODE_PRIVATE).edit();
						// The saved values come from the reply, not the bundle, so they are
						// whatever the server returned. If any of the three keys is missing,
						// getString throws before commit, and none of them is saved and no file is
						// written.
						settings.putString("email", json.getString("email"));
						settings.putString("fname", json.getString("fname"));
						settings.putString("mobile", json.getString("mobile"));
						settings.commit();
						// Runs only after the preferences commit.
						writeToFile(String.valueOf(json),String.valueOf(bid));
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
	 * Writes the text to app-private storage as ir_user_<bid>.txt, so bid 42 gives ir_user_42.txt.
	 * MODE_PRIVATE replaces any earlier file of that name, and an IOException is only logged.
	 */
	private void writeToFile(String data, String bid) {

		try {
			String filename = "ir_user_" + bid + ".txt";
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
			Log.e("Exception", "File write failed: " + e.toString());
		}
	}

}
