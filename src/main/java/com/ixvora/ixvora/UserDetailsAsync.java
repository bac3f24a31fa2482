/*
 * Looks up a user's details over HTTPS on a background thread and reports the outcome as a JSON
 * result on the main thread. callApi reads the user fields and campaign ID from the Bundle and the
 * stored bid, bid_e and android_id from preferences. It sends them as query parameters of a GET
 * and parses the reply as JSON. If Authentication is success and userID is nonzero, it stores the
 * returned profile fields and per-campaign referral stats, may hand the reply on for data sharing,
 * and writes the raw reply to a private file; otherwise it clears the stored profile fields. The
 * run ends by passing userDataResponse to SendCallback, which posts it to the UI thread unless
 * sharing mode is flagged.
 */
package com.ixvora.ixvora;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsAsync {

    Context context;
    Bundle params;
    SharedPreferences prefs;
    JSONObject campaignInfo;
    /**
     * callApi's worker thread creates userDataResponse anew and fills it. callbackResponse holds
     * what SendCallback delivers: either that same object or a fail object built in its place.
     */
    JSONObject userDataResponse, callbackResponse;

    public UserDetailsAsync(Context context, Bundle params, SharedPreferences prefs, JSONObject campaignInfo) {
        this.context = context;
        this.params = params;
        this.prefs = prefs;
        this.campaignInfo = campaignInfo;
    }


    /**
     * Returns at once. The lookup and the callback happen on a new thread, and each call starts
     * its own thread that assigns the shared userDataResponse field.
     */
    public void callApi() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                userDataResponse = new JSONObject();
                String email = UserDetailsAsync.this.params.getString("email");
                String fname = UserDetailsAsync.this.params.getString("fname");
                String mobile = UserDetailsAsync.this.params.getString("mobile");
                // subscriptionID and customValue default to "", so these parameters are always
                // present. email, fname and mobile have no default and may be null; a null one is
                // sent empty.
                String subscriptionID = UserDetailsAsync.this.params.getString("subscriptionID", "");
                String customValues = UserDetailsAsync.this.params.getString("customValue", "");
                // Bundle.getInt yields 0 for a missing key, and a campaign ID of 0 leaves the
                // campaignID parameter out of the request below.
                int campaignID = UserDetailsAsync.this.params.getInt("campaignID");
                int bid = UserDetailsAsync.this.prefs.getInt("bid", 0);
                String bid_e = UserDetailsAsync.this.prefs.getString("bid_e", "");
                String android_id = UserDetailsAsync.this.prefs.getString("android_id", "");
                // The request is made only with a stored nonzero bid and at least one of email or
                // mobile. When it is skipped, userDataResponse stays an empty JSON object and is
                // delivered as is.
                if (bid != 0 && bid_e != null && (email != null || mobile != null)) {
                    HttpURLConnection conn = null;
                    JSONObject json = null;
                    try {
                        // appendQueryParameter percent-encodes each value, so spaces and @ travel
                        // intact; for example, an email of a b@x is sent as a%20b%40x.
                        Uri.Builder builder = new Uri.Builder().scheme("https")
                                .authority("www.api-host.example")
                                .path("campaign/mobile_app/userDetails")
                                .appendQueryParameter("bid", bid + "")
                                .appendQueryParameter("bid_e", bid_e)
                                .appendQueryParameter("email", email != null ? email : "")
                                .appendQueryParameter("mobile", mobile != null ? mobile : "")
                                .appendQueryParameter("fname", fname != null ? fname : "")
                                .appendQueryParameter("customValue", customValues)
                                .appendQueryParameter("subscriptionID", subscriptionID);
                        if (campaignID != 0) {
                            builder.appendQueryParameter("campaignID", campaignID + "");
                        }
                        if (android_id != null) {
                            builder.appendQueryParameter("android_id", android_id);
                        }
                        URL url = new URL(builder.build().toString());
                        conn = (HttpURLConnection) url.openConnection();
                        // A stalled read fails after 10 seconds and an unreachable host after 15.
                        // Either one throws into the outer catch, which reports ErrorType 4.
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);

                        // getInputStream throws for an HTTP error status such as 404, which also
                        // lands in the outer catch.
                        InputStream response = conn.getInputStream();
                        Reader reader = new InputStreamReader(response, "UTF-8");
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[256];
                        int read = 0;
                        // Appending only the count actually read keeps a short last chunk from
                        // adding stale characters left in the 256-char buffer.
                        while ((read = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, read);
                        }
                        // A body that is not a JSON object throws JSONException here, and it is
                        // reported as ErrorType 4.
                        json = new JSONObject(sb.toString());
                        IxvoRaApi.ir_myLog("GetUDAPI", "IR !!!!!!!!!!");
                        // userID stays 0 when the reply lacks it. That 0 is still passed to
                        // setName, and it forces the failure branch below even if Authentication
                        // is success.
                        int userID = 0;
                        if (json.has("userID")) {
                            userID = json.getInt("userID");
                        }
                        IxvoRaApi.getInstance(UserDetailsAsync.this.context).setName(userID);

                        SharedPreferences.Editor settings = UserDetailsAsync.this.prefs.edit();
                        if (json != null) {
                            // getString throws if Authentication is missing, which sends control
                            // to the outer catch after setName has already run.
                            String auth = json.getString("Authentication");
                            // Both conditions are needed: a success with userID 0 is treated as a
                            // failure and clears the stored profile.
                            if (auth.equals("success") && userID != 0) {
                                if (json.has("email")) {
                                    settings.putString("email", json.getString("email"));
                                }
                                if (json.has("fname")) {
                                    settings.putString("fname", json.getString("fname"));
                                }
                                if (json.has("mobile")) {
                                    settings.putString("mobile", json.getString("mobile"));
                                }

                                // The stats are nested as userStats2, then the campaign ID as a
                                // string key, then referral_stats. Any missing level throws inside
                                // this block and skips only the referral update; the profile
                                // fields already put still reach the commit below.
                                JSONObject userStats = null, userStatsDetails = null;
                                try {
                                    if (json.has("userStats2"))
                                        userStats = json.getJSONObject("userStats2");
                                    if (userStats.has(campaignID + ""))
                                        userStatsDetails = userStats.getJSONObject(campaignID + "");
                                    if (userStatsDetails.has("referral_stats")) {
                                        String referral_stats = userStatsDetails.getString("referral_stats");
                                        SharedPreferences prefs = IxvoRaApi.getContext().getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
                                        String referral_stats_str = prefs.getString("referral_stats", null);
                                        JSONObject referral_stats_obj = new JSONObject();
                                        if (referral_stats_str != null) {
                                            referral_stats_obj = new JSONObject(referral_stats_str);
                                        }

                                        // The stored map keeps other campaigns' entries: {"3":"a"}
                                        // read from the IxvoRa file with campaign 5 becomes
                                        // {"3":"a","5":<new stats>}, saved through settings under
                                        // referral_stats.
                                        referral_stats_obj.put(String.valueOf(campaignID), referral_stats);
                                        settings.putString("referral_stats", referral_stats_obj.toString());

                                    }
                                } catch (Exception e) {
                                }

                                settings.commit();
                                // ShareData acts as a one-shot flag. The reply goes to
                                // sharingDataClass once, and then the flag is cleared and
                                // committed.
                                if (UserDetailsAsync.this.prefs.getBoolean("ShareData", false)) {
                                    IxvoRaApi.getInstance(UserDetailsAsync.this.context);
                                    IxvoRaApi.sharingDataClass.setSharingData(json, campaignID, UserDetailsAsync.this.campaignInfo);
                                    settings.putBoolean("ShareData", false);
                                    settings.commit();
                                }

                                // The whole raw reply is saved, not just the fields stored above;
                                // for example, bid 42 writes ir_user_42.txt.
                                UserDetailsAsync.this.writeToFile(String.valueOf(json), String.valueOf(bid));
                                try {
                                    userDataResponse.put("Authentication", "success");
                                    userDataResponse.put("hitApi", "true");
                                } catch (JSONException je) {
                                }
                            } else {

                                // A non-success reply, or a success with userID 0, erases the
                                // stored profile and referral stats, so earlier values are not
                                // left behind.
                                settings.remove("email");
                                settings.remove("fname");
                                settings.remove("mobile");
                                settings.remove("referral_stats");
                                settings.commit();
                                Log.d(getClass().getName(),
                                        "IxvoRa Response : " + auth);
                                try {
                                    userDataResponse.put("Authentication", "fail");
                                    userDataResponse.put("hitApi", "true");
                                    userDataResponse.put("Error", "Invalid authentication");
                                    userDataResponse.put("ErrorType",
                                            "4");
                                } catch (JSONException je) {
                                }
                            }

                        } else {


                            try {
                                userDataResponse.put("Authentication", "fail");
                                userDataResponse.put("hitApi", "true");
                                userDataResponse.put("Error", "Data not found");
                                userDataResponse.put("ErrorType",
                                        "2");
                            } catch (JSONException je) {
                            }

                        }


                    } catch (Exception e) {
                        // Network, HTTP, parse and missing-field failures all end here with
                        // ErrorType 4. Unlike the other fail results, this one carries no hitApi
                        // entry.
                        try {

                            userDataResponse.put("Authentication", "fail");
                            userDataResponse.put("Error", "Invalid authentication");
                            userDataResponse.put("ErrorType",
                                    "4");
                        } catch (JSONException je) {
                        }
                    }

                }

                UserDetailsAsync.this.SendCallback(UserDetailsAsync.this.userDataResponse);
            }
        }).start();
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any earlier content. UserFileWritten is set only
     * after the write and close both succeed, and any failure is only logged.
     */
    private void writeToFile(String data, String bid) {
        try {
            String filename = "ir_user_" + bid + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("UserFileWritten", true);
            editor.commit();
        } catch (Exception e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * A null argument becomes a fail result with ErrorType "4". While calledFromSharingDetails is
     * set, nothing is delivered. Otherwise the result is posted to the main looper, so
     * userDetailCallback runs on the UI thread.
     */
    void SendCallback(JSONObject callback) {
        // The posted Runnable reads this field when it runs on the UI thread, so it delivers
        // whatever object the field holds at that moment.
        callbackResponse = new JSONObject();

        if (callback == null) {
            try {
                callbackResponse.put("Authentication", "fail");
                callbackResponse.put("Error", "Invalid authentication");
                callbackResponse
                        .put("ErrorType", "4");
            } catch (JSONException je) {
            }
        } else {
            callbackResponse = callback;
        }

        if (!IxvoRaApi.calledFromSharingDetails) {
            // Send message on main thread (UI Thread)
            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    IxvoRaApi.userDetailCallback(callbackResponse);
                }
            };
            mainHandler.post(myRunnable);
        }
    }
}
