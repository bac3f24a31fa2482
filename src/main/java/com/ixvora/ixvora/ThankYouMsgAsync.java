/*
 * Fetches a thank-you message from a remote referral server on a new background thread, using the
 * bid, bid_e and referrer values kept in SharedPreferences. On a successful response it stores the
 * message under "thankYouMessage" in the same preferences. The caller gets no result or callback,
 * so the message can only be read back from the preferences after the thread has finished.
 */
package com.ixvora.ixvora;

import android.content.Context;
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

public class ThankYouMsgAsync {
    private int bid;
    private String bid_e;
    private String referrer;
    private String message;
    Context context;
    SharedPreferences prefs;

    /**
     * Only stores the preferences and context; nothing runs until startAsync is called.
     */
    public ThankYouMsgAsync(SharedPreferences prefs, Context con) {
        this.prefs = prefs;
        this.context = con;
    }

    /**
     * Each call starts a new raw Thread, so calling it twice sends two requests that both write
     * the same preference key.
     */
    public void startAsync() {
        new Thread(new Runnable() {
            public void run() {
                Log.d("ThMsgAsync", "IR!!!!!!");
                bid = prefs.getInt("bid", 0);
                bid_e = prefs.getString("bid_e", null);
                referrer = prefs.getString("referrer", null);

                // bid defaults to 0 and the strings to null when absent, so the request is sent
                // only when all three values have been stored earlier.
                if(bid != 0 && bid_e != null && referrer != null){
                    HttpURLConnection conn = null;
                    JSONObject json = null;
                    try{
                        // Uri.Builder percent-encodes the query parameter values, so a referrer
                        // containing spaces or & stays one parameter.
                        Uri.Builder builder = new Uri.Builder()
                                .scheme("https")
                                .authority("www.ref-r.com")
                                .path("campaign/mobile_app/thankyouMsg")
                                .appendQueryParameter("bid", bid+"")
                                .appendQueryParameter("bid_e", bid_e)
                                .appendQueryParameter("referrer", referrer);

                        URL url = new URL(builder.build().toString());
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(10000); /*milliseconds*/
                        conn.setConnectTimeout(15000); /* milliseconds */
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);
                        // The whole body is read as UTF-8 in 256-character chunks; read returns -1
                        // at end of stream.
                        InputStream response = conn.getInputStream();
                        Reader reader = new InputStreamReader(response, "UTF-8");
                        StringBuilder sb = new StringBuilder();
                        char[] buf = new char[256];
                        int c;
                        while((c = reader.read(buf)) != -1){
                            sb.append(buf, 0, c);
                        }
                        json = new JSONObject(sb.toString());
                        // getString throws if "Authentication" or "message" is missing, which ends
                        // in the generic Exception handler below without writing anything.
                        String auth = json.getString("Authentication");
                        message = json.getString("message");
                        if (auth.equals("success") && !TextUtils.isEmpty(message)) {
                            final SharedPreferences.Editor settings = prefs.edit();
                            settings.putString("thankYouMessage", message);
                            // commit writes synchronously, which is acceptable here because this
                            // runs on the background thread.
                            settings.commit();
                        } else {
                            Log.d(getClass().getName(), "IxvoRa Response : " + auth);
                        }
                    } catch (IOException e) {
                        Log.w(getClass().getName() , "IOException processing remote request " , e);
                    }catch (Exception e) {
                        Log.e(getClass().getName() , "Exception processing remote request " , e);
                    }
                }
            }
        }).start();
    }
}
