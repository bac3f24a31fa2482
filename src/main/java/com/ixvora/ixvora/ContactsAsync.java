/*
 * Sends one form-encoded POST from a new thread, carrying the brand keys, the user, the campaign
 * and the contact string. It logs the "Authentication" field of the JSON reply and then posts a
 * task to the main looper that dismisses the dialog. The dismissal comes after the try block, so
 * it runs whether the request succeeded or threw. The constructor only stores its arguments, and
 * each startAsync call starts its own thread and request.
 */
package com.ixvora.ixvora;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts the contacts that PhoneContacts read to contactSync on a background thread, then closes
 * the progress dialog on the main thread.
 */
public class ContactsAsync {
    private String contacts;
    private int bid;
    private String bid_e;
    Context context;
    private int userID;
    private int campaignID;
    AlertDialog dialog;

    public ContactsAsync(String contacts, int bid, String bid_e, Context context, int userID, int campaignID, AlertDialog dialog) {
        this.contacts = contacts;
        this.bid = bid;
        this.bid_e = bid_e;
        this.context = context;
        this.userID = userID;
        this.campaignID = campaignID;
        this.dialog = dialog;
    }

    public void startAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uri.Builder percent-encodes each value, and getEncodedQuery returns the
                    // pairs without a leading "?". For bid 1001, userID 5 and campaignID 11, the
                    // body starts "bid=1001&bid_e=…&userID=5&campaignID=11&contacts=…".
                    String body = new Uri.Builder()
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("userID", userID + "")
                            .appendQueryParameter("campaignID", campaignID + "")
                            .appendQueryParameter("contacts", contacts)
                            .build().getEncodedQuery();
                    URL url = new URL("https://www.ref-r.com/campaign/mobile_app/contactSync");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body has to be written and the writer closed before getInputStream,
                    // which completes the request and reads the response.
                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                    writer.write(body);
                    writer.close();

                    InputStream response = conn.getInputStream();
                    Reader reader = new InputStreamReader(response, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    char[] buf = new char[256];
                    int c;
                    // read returns the number of characters filled, so only that slice of buf is
                    // appended; -1 marks the end of the stream.
                    while ((c = reader.read(buf)) != -1) {
                        sb.append(buf, 0, c);
                    }
                    // A reply that is not JSON, or that has no "Authentication" key, throws into
                    // the catch below and is only logged.
                    JSONObject json = new JSONObject(sb.toString());
                    Log.d(getClass().getName(), "IxvoRa Response : " + json.getString("Authentication"));
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Exception processing remote request ", e);
                }

                // The dialog may only be touched on the main thread, hence the Handler. The null
                // and isShowing checks cover a caller that passed no dialog, or a dialog that was
                // already closed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }).start();
    }
}
