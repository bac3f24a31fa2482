/*
 * Fetches a referral code for the account on a plain background thread and, when the server
 * returns one, stores it as "referrer" with its timestamps. The request runs only with a stored
 * account and when IRUtils.timeCheck accepts the time since "ir_ref_storedTime". Afterwards it
 * sets "hitReferrerApi", the flag TrackingAsync polls before reading "referrer", so event tracking
 * sees any newly stored code.
 */
package com.ixvora.ixvora;

import android.content.Context;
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

public class TrackingIosAsync
{
	private int bid;

	private String bid_e;

	private String mobile;

	IxvoRaApi ixvoRaApi;

	SharedPreferences prefs;

	Context context;

	Bundle params;

	private long storedTime;

	private long currentTime;

	private boolean timeFlag = true;

	/**
	 * Two hours in milliseconds (2 × 60 × 60 × 1000).
	 */
	private static final long twoHrsTime=7200000L;

	public TrackingIosAsync(IxvoRaApi ixvoRaApi, SharedPreferences prefs, Bundle params, Context context)
	{
		this.ixvoRaApi = ixvoRaApi;
		this.prefs = prefs;
		this.params = params;
		this.context = context;
	}

	public void startAsync()
	{
		java.lang.Thread thread = new java.lang.Thread(new Runnable() {

			@Override
			public void run()
			{
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			// The mobile number comes from the "param" Bundle key and is only sent when present.
			mobile = params.getString("param");
			storedTime=prefs.getLong("ir_ref_storedTime", 0);
			currentTime=System.currentTimeMillis();
			IRUtils irUtils=new IRUtils(context);
			// storedTime is 0 when no code was ever saved; timeCheck decides from it, the current
			// time and the two-hour window.
			timeFlag=irUtils.timeCheck(context, currentTime, storedTime, twoHrsTime);
			if (bid != 0 && bid_e != null && timeFlag) {
				HttpURLConnection conn = null;
				InputStream is = null;
				Reader r = null;
				JSONObject object = null;
				try {
					Uri.Builder uri=new Uri.Builder().scheme("https").authority("api.referrals.example").path("campaign/mobile_app/tracking_ios")
							.appendQueryParameter("bid", bid+"")
							.appendQueryParameter("bid_e", bid_e);

					if(mobile!=null){
						uri.appendQueryParameter("mobile", mobile);
					}
					URL url=new URL(uri.build().toString());
					conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					is = conn.getInputStream();
					r = new InputStreamReader(is, "UTF-8");
					final StringBuilder sb = new StringBuilder();
					char[] chars = new char[256];
					int len = 0;
					while ((len = r.read(chars)) != -1)
						sb.append(chars, 0, len);
					object = new JSONObject(sb.toString());

					if (object != null) {
						String auth = null;
						String ir_ref=null;
						// auth is read before ir_ref, so a reply lacking ir_ref keeps auth and
						// leaves ir_ref null.
						try{
							auth = object.getString("Authentication");
							ir_ref=object.getString("ir_ref");
						}catch(Exception e){

						}

						// The literal "null" is rejected alongside empty values, as JSON nulls
						// read through getString come back as that text.
						if ("success".equals(auth) && (ir_ref != null) && !ir_ref.equals("") && !ir_ref.isEmpty() && !ir_ref.equals("null")) {
							long time=System.currentTimeMillis();
							SharedPreferences.Editor settings = prefs.edit();
							settings.putString("referrer", ir_ref);
							// Refreshing this timestamp restarts the two-hour window checked on
							// the next run.
							settings.putLong("ir_ref_storedTime", System.currentTimeMillis());
							settings.putLong("referrer_time", time);
							settings.commit();
							ixvoRaApi.thankYouMessage();

						} else {
							Log.d(getClass().getName(), "IxvoRa Response : " + auth);
						}

					}
				} catch (IOException e) {
					Log.w(getClass().getName(), "IOException processing remote request ", e);
				} catch (Exception e) {
					Log.e(getClass().getName(), "Exception processing remote request ", e);
				}
			}
			// Outside the request branch, so the flag is set whether the request was skipped,
			// failed or succeeded, releasing TrackingAsync's wait.
			prefs.edit().putBoolean("hitReferrerApi", true).commit();
		}});
		thread.start();
	}
}
