/*
 * Reports one completed invite share to the remote referral server's updatePoints endpoint and
 * saves what it returns. The background task takes bid and bid_e from SharedPreferences, and
 * source, userID and campaignID from the Bundle given to the constructor. It maps free-form source
 * names to fixed source names before building the request. On success it merges the returned
 * referral_stats into a per-campaign JSON object and saves the response message under
 * "invite_thanks". IxvoRaApi.showShareScreen is set back to true when the task ends, whether or
 * not a request was sent.
 */
package com.ixvora.ixvora;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class TrackInviteAsync {

    /**
     * These fields are filled by the background task at the start of each run, not by the
     * constructor.
     */
    private int bid;
    private String bid_e;
    Context context;
    SharedPreferences prefs;
    private String source;
    private int userID;
    private int campaignID;
    Bundle params;
    String irAppName;
    String message;

    /**
     * The Bundle is read only when the task runs, so changes made to it before then are what get
     * sent.
     */
    public TrackInviteAsync(Context context, SharedPreferences prefs, Bundle params) {
        this.context = context;
        this.prefs = prefs;
        this.params = params;
    }

    /**
     * An AsyncTask instance can be executed only once, so each call creates a new TrackAsync.
     */
    public void startAsync() {
        TrackAsync iRTrack = new TrackAsync();
        iRTrack.execute();
    }

    public class TrackAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            bid = prefs.getInt("bid", 0);
            bid_e = prefs.getString("bid_e", null);
            source = TrackInviteAsync.this.params.getString("source");
            // Bundle.getInt returns 0 for a missing key, and a 0 user or campaign ID later blocks
            // the request.
            userID = TrackInviteAsync.this.params.getInt("userID");
            campaignID = TrackInviteAsync.this.params.getInt("campaignID");
            irAppName = "";

            // A null or empty source is only logged; it stays null or empty, and the check before
            // the request then skips the network call.
            if (source == null || source.isEmpty() || source.equals("")) {
                IxvoRaApi.ir_myLog("IR!!!", "Invite source cannot be empty");
            } else if (source.equals("watsapp") || source.equals("email") || source.equals("fbMessage") || source.equals("fbShare") || source.equals("tweet") || source.equals("linkedin") || source.equals("gShare") || source.equals("sms") || source.equals("pinterest") || source.equals("telegram") || source.equals("referral_link_invites_app")) {
                // already a canonical source name
            } else {
                // Lowercased before matching, so "WhatsApp" becomes "whatsapp" and is mapped to
                // "watsapp". The camel-case outputs such as "fbMessage" are restored explicitly in
                // the branches below.
                source = source.toLowerCase();

                if (source.equals("whatsapp") || source.equals("watsapp")) {
                    source = "watsapp";
                    irAppName = "WhatsApp";
                } else if (source.equals("email") || source.equals("gmail")) {
                    source = "email";
                    irAppName = "Gmail";
                } else if (source.equals("messenger") || source.equals("fbmessage")) {
                    source = "fbMessage";
                    irAppName = "Facebook Messanger";
                } else if (source.equals("facebook") || source.equals("fbshare")) {
                    source = "fbShare";
                    irAppName = "Facebook";
                } else if (source.equals("twitter") || source.equals("tweet")) {
                    source = "tweet";
                    irAppName = "Twitter";
                } else if (source.equals("linkedin")) {
                    source = "linkedin";
                    irAppName = "LinkedIn";
                } else if (source.equals("gshare") || source.equals("g+") || source.equals("googleplus") || source.equals("google+")) {
                    source = "gShare";
                    irAppName = "Google+";
                } else if (source.equals("sms")) {
                    source = "sms";
                    irAppName = "SMS";
                } else if (source.equals("pinterest")) {
                    source = "pinterest";
                    irAppName = "Pinterest";
                } else if (source.equals("telegram")) {
                    source = "telegram";
                    irAppName = "Telegram";
                } else if (source.equals("referral_link_invites_app")) {
                    source = "referral_link_invites_app";
                    irAppName = "Referral Link";
                } else {
                    // An unrecognised name, for example "instagram", becomes null so no request is
                    // sent.
                    source = null;
                }
            }


            // Only logs; the condition below is what actually prevents the request.
            if (userID == 0 || campaignID == 0) {
                IxvoRaApi.ir_myLog("IR!!!", "User details not written");
            }
            // The request needs all of bid, bid_e, a non-zero userID and campaignID, and a mapped
            // source.
            if (bid != 0 && bid_e != null && userID != 0 && campaignID != 0 && source != null && !source.isEmpty()) {
                HttpURLConnection conn = null;
                JSONObject json = null;

                try {
                    Uri.Builder builder = new Uri.Builder().scheme("https")
                            .authority("www.ref-r.com")
                            .path("campaign/mobile_app/updatePoints")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("userID", userID + "")
                            .appendQueryParameter("campaignID", campaignID + "")
                            .appendQueryParameter("source", source);
                    URL url = new URL(builder.build().toString());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream response = conn.getInputStream();
                    Reader reader = new InputStreamReader(response, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[256];
                    int c;
                    while ((c = reader.read(buf)) != -1) {
                        sb.append(buf, 0, c);
                    }
                    json = new JSONObject(sb.toString());
                    if (json != null) {
                        try {
                            String auth = json.getString("Authentication");
                            // The value is discarded, but getInt throws if "invites" is missing or
                            // not numeric, which skips the preference update.
                            json.getInt("invites");
                            String referral_stats = json.getString("referral_stats");
                            message = json.getString("message");

                            // The message must be present, but unlike the thank-you fetch it may
                            // be empty.
                            if (auth.equals("success") && message != null) {
                                if (IxvoRaApi.showShareScreen) {
                                    IxvoRaApi.ir_myLog("IR!!!", "Invite count sucessfully increased for " + irAppName);
                                }
                                // Saved stats are one JSON object keyed by campaign ID. For
                                // example, stored {"12":"a"} and campaign 34 returning "b" give
                                // {"12":"a","34":"b"}; a repeat for campaign 12 replaces "a".
                                String referral_stats_str = prefs.getString("referral_stats", null);
                                JSONObject referral_stats_obj = new JSONObject();
                                if (referral_stats_str != null) {
                                    referral_stats_obj = new JSONObject(referral_stats_str);
                                }
                                referral_stats_obj.put(String.valueOf(campaignID), referral_stats);

                                final SharedPreferences.Editor settings = prefs.edit();
                                settings.putString("referral_stats", referral_stats_obj.toString());
                                settings.putString("invite_thanks", message);
                                settings.commit();
                            } else {
                                Log.d(TrackAsync.this.getClass().getName(), "IxvoRa Response : " + auth);
                            }
                        } catch (Exception w) {
                        }
                    } else {
                        IxvoRaApi.ir_myLog("IR!!!", "Invalid Authentication for Track Invite");
                    }
                } catch (Exception e) {
                    Log.e(TrackAsync.this.getClass().getName(), "Exception processing remote request ", e);
                }
            }
            // Reached on every path through doInBackground, including when the request was skipped
            // or failed.
            IxvoRaApi.showShareScreen = true;
            return null;
        }
    }
}
