/*
 * Fetches settings for the stored bid over HTTPS on a background thread and caches the JSON reply
 * in a private file. startAsync reads bid, bid_e, android_id and the last success time from
 * preferences. It passes the current time, stored time and a two-hour span to IRUtils.timeCheck,
 * and sends the GET only if that returns true. When Authentication is success, it records the
 * current time as storedTime and writes the reply to ir_widget_<bid>.txt, setting
 * WidgetFileWritten; other replies and errors are only logged.
 */
package com.ixvora.ixvora;

import android.content.Context;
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

public class WidgetDetailsAsync {
    SharedPreferences prefs;
    Context context;

    private int bid;
    private String bid_e;
    private String android_id;
    private long storedTime;
    private long currentTime;
    private boolean timeFlag = true;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 milliseconds, which is two hours.
     */
    private static final long twoHrsTime = 7200000L;


    public WidgetDetailsAsync(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        this.context = context;
    }

    public void startAsync() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                IxvoRaApi.ir_myLog("InWidgetUrlClass", "IR!!!!!!");
                bid = prefs.getInt("bid", 0);
                // bid_e defaults to null, so a missing key stops the request at the check below.
                bid_e = prefs.getString("bid_e", null);
                android_id = prefs.getString("android_id", null);
                // Reads 0 until a successful fetch has stored a time.
                storedTime = prefs.getLong("storedTime", 0);
                currentTime = System.currentTimeMillis();
                IRUtils irUtils = new IRUtils(context);
                timeFlag = irUtils.timeCheck(context, currentTime, storedTime, twoHrsTime);

                // All three must hold: a nonzero bid, a stored bid_e and timeCheck returning true.
                if (bid != 0 && bid_e != null && timeFlag) {

                    HttpURLConnection conn = null;
                    JSONObject json = null;
                    try {
                        Uri.Builder builder = new Uri.Builder().scheme("https")
                                .authority("www.api-host.example")
                                .path("campaign/mobile_app/settings").appendQueryParameter("bid", bid + "")
                                .appendQueryParameter("bid_e", bid_e);
                        if (android_id != null) {
                            builder.appendQueryParameter("android_id", android_id);
                        }
                        URL url = new URL(builder.build().toString());
                        conn = (HttpURLConnection) url.openConnection();
                        // A stalled read fails after 10 seconds and an unreachable host after 15,
                        // and both are logged by the IOException catch.
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setRequestMethod("GET");
                        conn.setDoInput(true);

                        InputStream response = conn.getInputStream();
                        Reader reader = new InputStreamReader(response, "UTF-8");
                        StringBuilder sb = new StringBuilder();
                        char[] buffer = new char[256];
                        int read = 0;
                        while ((read = reader.read(buffer)) != -1) {
                            sb.append(buffer, 0, read);
                        }
                        json = new JSONObject(sb.toString());
                        // A reply without Authentication throws JSONException, which the generic
                        // catch logs as an error.
                        String auth = json
                                .getString("Authentication");
                        IxvoRaApi.ir_myLog("auth",auth + "IR!!!!!!");
                        if (json != null

                                && auth.equals("success")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // storedTime changes only on success, so a failed or rejected fetch
                            // leaves the old time for the next timeCheck.
                            editor.putLong("storedTime", System.currentTimeMillis());
                            editor.commit();

                            writeToFile(String.valueOf(json), String.valueOf(bid));

                        } else {
                            Log.d(getClass().getName(),
                                    "IxvoRa Response : " + auth);
                        }

                    } catch (IOException e) {
                        // Network and HTTP errors are logged as warnings, and parse and other
                        // failures as errors; neither path updates storedTime or the file.
                        Log.w(getClass().getName(),
                                "IOException processing remote request ", e);

                    } catch (Exception e) {
                        Log.e(getClass().getName(),
                                "Exception processing remote request ", e);
                    }
                }
            }

        }).start();
    }

    /**
     * Replaces any earlier ir_widget_<bid>.txt. An IOException is logged and leaves
     * WidgetFileWritten unchanged.
     */
    private void writeToFile(String data, String bid) {

        try {
            String filename = "ir_widget_" + bid + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("WidgetFileWritten", true);
            editor.commit();
            Log.e("WidgetFileWritten", "true IR!!!!!!");

        } catch (IOException e) {
            Log.d("Exception", "File write failed: " + e.toString());
        }
    }


}
