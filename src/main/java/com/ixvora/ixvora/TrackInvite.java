/*
 * Reports an invite for one campaign. The bid and bid_e come from shared preferences, and source,
 * userID and campaignID come from the intent's parameter bundle. They are sent together in an
 * HTTPS GET request. On a "success" reply, the returned referral_stats string is merged into a
 * JSON object stored in preferences and keyed by campaign ID. The reply's message is also saved
 * under "invite_thanks".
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

public class TrackInvite extends IntentService {
	
	private int userID;
	private int campaignID;
	private String source;
	private String bid_e;
	private int bid;

	public TrackInvite() {
		super("TrackInvite");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			// Absent bundle keys give null for source and 0 for the ints, so the check below skips
			// the request.
			final Bundle b = intent.getBundleExtra("com.ixvora.sdk.trackinvite.params");
			source = b.getString("source");
			userID = b.getInt("userID");
			campaignID = b.getInt("campaignID");

			// A zero userID or campaignID counts as missing.
			if (bid != 0 && bid_e != null && userID != 0 && campaignID != 0 && source != null) {
				HttpURLConnection conn = null;
				JSONObject json = null;
				try {
					final Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.ref-r.com").path("campaign/mobile_app/updatePoints")
							.appendQueryParameter("bid", bid + "").appendQueryParameter("bid_e", bid_e).appendQueryParameter("userID", userID + "")
							.appendQueryParameter("campaignID", campaignID + "").appendQueryParameter("source", source);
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
					// Every field read here is required: a missing or non-numeric invites, or a
					// missing referral_stats or message, throws and aborts the whole update.
					final int invites = json.getInt("invites");
					final String referral_stats = json.getString("referral_stats");
					final String message = json.getString("message");
					if (Authentication.equals("success") && message!=null) {
						final String referral_stats_str = prefs.getString("referral_stats", null);
						// Starts from an empty object when no stats have been saved yet.
						JSONObject referral_stats_obj = new JSONObject();
						if(referral_stats_str!=null)
							referral_stats_obj= new JSONObject(referral_stats_str);
						// The key is the campaign ID as decimal text, and put replaces any earlier
						// entry. For example, stored {"7":"a"} with campaign 7 and reply "b" gives
						// {"7":"b"}, while campaign 9 gives {"7":"a","9":"b"}.
						referral_stats_obj.put(String.valueOf(campaignID), referral_stats);
						// Both keys are written through one editor and one commit, so they are
						// saved together.
						final SharedPreferences.Editor settings = getSharedPreferences("IxvoRa", MODE_PRIVATE).edit();
						settings.putString("referral_stats", referral_stats_obj.toString());
						settings.putString("invite_thanks", message);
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
