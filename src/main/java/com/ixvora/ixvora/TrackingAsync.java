/*
 * Reports one tracking event to the referral tracking endpoint on a background AsyncTask and hands
 * a JSON result back on the main thread. doInBackground first polls the shared "hitReferrerApi"
 * preference, which TrackingIosAsync sets once its referrer lookup ends, so the "referrer" it
 * stored is visible before eligibility is judged. It then validates account fields, builds a GET
 * query from prefs and the params Bundle, and returns one of several result shapes. onPostExecute
 * passes that object to SendCallback, which reads the shared event field set during the background
 * run.
 */
package com.ixvora.ixvora;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one tracking event from the params Bundle, using account details read from prefs. The
 * outcome always reaches IxvoRaApi.trackingCallbackForEventName through SendCallback,
 * including every failure.
 */
public class TrackingAsync
{
	private int bid;

	private String bid_e;

	private String android_id;

	private String fname;

	private String mobile;

	private String referrer;

	private String unique_code;

	private String referCode;

	private String email;

	private String event;

	private String orderID;

	private int purchaseValue;

	private String networkType;

	private String networkSSID;

	/**
	 * These nest into {eventName, response: {Authentication, conversion_details: {conversion,
	 * Error, ErrorType}}} for every locally built failure; a successful server reply replaces the
	 * inner "response" object wholesale.
	 */
	JSONObject trackingDataResponse, conversion_details, finalTrackingResponse;

	SharedPreferences prefs;

	Bundle params;

	/**
	 * Built fresh on each SendCallback call, so a reused instance never carries keys from an
	 * earlier callback.
	 */
	JSONObject callbackResponse, finalCallbackResponse, detail;

	Context context;

	public TrackingAsync(SharedPreferences prefs, Bundle params, Context context)
	{
		this.prefs = prefs;
		this.params = params;
		this.context = context;
	}

	/**
	 * Each call makes a new AsyncClass, since an AsyncTask instance can execute only once.
	 */
	public void startAsync()
	{
		AsyncClass async = new AsyncClass();
		async.execute();
	}

	public class AsyncClass extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... params)
		{
			boolean hitApi = prefs.getBoolean("hitReferrerApi", false);
			trackingDataResponse = new JSONObject();
			conversion_details = new JSONObject();
			finalTrackingResponse = new JSONObject();
			// Wait up to ten seconds for the referrer lookup to finish
			for (int i = 0; i < 10; i++)
			{
				if (hitApi)
					break;
				else
				{
					try
					{
						// An interrupt ends this sleep early and skips the re-read for that pass,
						// so the loop still counts it as one of its ten attempts.
						Thread.sleep(1000);
						hitApi = prefs.getBoolean("hitReferrerApi", false);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// Read only after the wait so a referrer saved by TrackingIosAsync during that window
			// is picked up.
			referrer = prefs.getString("referrer", "");
			bid = prefs.getInt("bid", 0);
			bid_e = prefs.getString("bid_e", null);
			android_id = prefs.getString("android_id", null);
			networkType = TrackingAsync.this.params.getString("networkType");
			networkSSID = TrackingAsync.this.params.getString("networkSSID");
			event = TrackingAsync.this.params.getString("event");
			// These default to an empty string rather than null when the key is absent, which the
			// eligibility test below treats as missing.
			referCode = TrackingAsync.this.params.getString("referCode", "");
			unique_code = TrackingAsync.this.params.getString("unique_code", "");

			orderID = TrackingAsync.this.params.getString("orderID");
			// Bundle.getInt yields 0 for a missing key, and 0 is later treated as no purchase.
			purchaseValue = TrackingAsync.this.params.getInt("purchaseValue");
			// Added first, so every result shape carries eventName whenever an event was supplied.
			if (event != null)
			{
				try
				{
					finalTrackingResponse.put("eventName", event);
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}
			IxvoRaApi.ir_myLog("In TrackAsync", "IR!!!! " + event);

			// Any missing account field or event short-circuits with ErrorType 5, stored as an
			// int, unlike the string codes used for server and network failures.
			if (bid == 0 || bid_e == null || android_id == null || event == null)
			{
				{
					try
					{
						trackingDataResponse.put("conversion", "fail");
						trackingDataResponse.put("Error", "Invalid account");
						trackingDataResponse.put("ErrorType", 5);
						conversion_details.put("Authentication", "fail");
						conversion_details.put("conversion_details", trackingDataResponse);
						finalTrackingResponse.put("response", conversion_details);
					}
					catch (JSONException e)
					{
					}
				}
			}
			else
			{
				// An event counts as eligible when at least one of referrer, referCode or
				// unique_code is non-empty.
				boolean isEligible = false;
				if (event.equals("install"))
				{
					isEligible = (((referrer != null && !referrer.equals("")) || (referCode != null && !referCode
							.equals("")) || (unique_code != null && !unique_code.equals(""))));
				}
				else
				{
					isEligible = ((referrer != null && !referrer.equals("")) || (referCode != null && !referCode.equals("")) || (unique_code != null && !unique_code
							.equals("")));
				}
				IxvoRaApi.ir_myLog("ir-track " + event, "2");
				IxvoRaApi.ir_myLog("ir-track InExecute", isEligible + "");

				if (isEligible)
				{
					IxvoRaApi.ir_myLog("TrackAsyncChecked", "IR!!!! " + event);
					// The empty-string defaults mean a missing value still passes the null checks
					// below and is sent as an empty parameter.
					email = prefs.getString("email", "");
					mobile = prefs.getString("mobile", "");
					fname = prefs.getString("fname", "");
					HttpURLConnection conn = null;
					InputStream is = null;
					Reader r = null;
					JSONObject object = null;
					try
					{
						// Uri.Builder percent-encodes each appended query value.
						Uri.Builder uri=new Uri.Builder().scheme("https").authority("api.referrals.example").path("campaign/mobile_app/tracking")
								.appendQueryParameter("bid", bid+"")
								.appendQueryParameter("bid_e", bid_e)
								.appendQueryParameter("event",event)
								.appendQueryParameter("android_id", android_id);

						if(mobile!=null){
							uri.appendQueryParameter("mobile", mobile);
						}
						if(fname!=null){
							uri.appendQueryParameter("fname", fname);
						}
						if(referCode!=null){
							uri.appendQueryParameter("referCode", referCode);
						}
						if(email!=null){
							uri.appendQueryParameter("email", email);
						}
						if(referrer!=null){
							uri.appendQueryParameter("referrer", referrer);
						}
						if(orderID!=null){
							uri.appendQueryParameter("orderID", orderID);
						}
						// A purchase value of exactly 0 is indistinguishable from an absent one
						// and is never sent.
						if(purchaseValue!=0){
							uri.appendQueryParameter("purchaseValue", purchaseValue+"");
						}
						// Unlike the null checks above, TextUtils.isEmpty also drops empty network
						// values from the query.
						if ((!TextUtils.isEmpty(networkType))) {
							uri.appendQueryParameter("networkType", networkType);
						}
						if ((!TextUtils.isEmpty(networkSSID))) {
							uri.appendQueryParameter("networkSSID", networkSSID);
						}
						if(unique_code!=null){
							uri.appendQueryParameter("unique_code", unique_code);
						}

						URL url=new URL(uri.build().toString());
						conn = (HttpURLConnection) url.openConnection();
						// Waits up to 15 s to connect and 10 s between reads; a timeout throws and
						// lands in the catch below as ErrorType "4".
						conn.setReadTimeout(10000);
						conn.setConnectTimeout(15000);
						conn.setRequestMethod("GET");
						conn.setDoInput(true);
						is = conn.getInputStream();
						r = new InputStreamReader(is, "UTF-8");
						final StringBuilder sb = new StringBuilder();
						char[] chars = new char[256];
						int len = 0;
						// Reads the whole body in 256-char chunks until end of stream before
						// parsing.
						while ((len = r.read(chars)) != -1)
							sb.append(chars, 0, len);
						object = new JSONObject(sb.toString());
						// getString throws if the key is missing, so a reply without
						// Authentication also ends in the ErrorType "4" branch.
						String auth = object.getString("Authentication");

						if (object != null && auth.equals("success"))
						{
							IxvoRaApi.ir_myLog("ir-track " + event, "3");
							JSONObject conv_detail = null;
							String conversion = "";
							try
							{
								// Missing or malformed conversion details are tolerated here and
								// leave conversion empty.
								if (object.has("conversion_details"))
									conv_detail = object.getJSONObject("conversion_details");
							}
							catch (JSONException e)
							{
							}

							try
							{
								if (conv_detail != null && conv_detail.has("conversion"))
									conversion = conv_detail.getString("conversion");

							}
							catch (JSONException e)
							{
							}

							// A "fail" conversion only suppresses this log line; the reply is
							// still returned as a success below.
							if (!conversion.equals("fail"))
							{

								IxvoRaApi.ir_myLog("ir-track Tracked Successfully", "IR!!!!" + event);

							}
							//Store flag
							if (event.equals("install"))
							{
								// Set whenever the server authenticates an install event, even if
								// its conversion reports "fail".
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("install_tracked", true);
								editor.commit();
							}
							finalTrackingResponse.put("response", object);
						}
						else
						{
							try
							{
								// Reached when Authentication is present but not "success".
								trackingDataResponse.put("conversion", "fail");
								trackingDataResponse.put("Error", "Data not found");
								trackingDataResponse.put("ErrorType", "2");
								conversion_details.put("Authentication", "fail");
								conversion_details.put("conversion_details", trackingDataResponse);
								finalTrackingResponse.put("response", conversion_details);
							}
							catch (JSONException e)
							{
							}
						}
					}
					catch (Exception e)
					{
						// HTTP error statuses, I/O errors and JSON parse failures all collapse
						// into this one failure shape.
						Log.e(getClass().getName(), "Exception processing remote request ", e);
						try
						{
							trackingDataResponse.put("conversion", "fail");
							trackingDataResponse.put("Error", "Invalid authentication");
							trackingDataResponse.put("ErrorType", "4");
							conversion_details.put("Authentication", "fail");
							conversion_details.put("conversion_details", trackingDataResponse);
							finalTrackingResponse.put("response", conversion_details);
						}
						catch (JSONException e1)
						{
						}
					}
				}
				else
				{
					try
					{
						// ErrorType 6 is an int, matching the account-error branch.
						trackingDataResponse.put("conversion", "fail");
						trackingDataResponse.put("Error", "Conversion not eligible");
						trackingDataResponse.put("ErrorType", 6);
						conversion_details.put("Authentication", "fail");
						conversion_details.put("conversion_details", trackingDataResponse);
						finalTrackingResponse.put("response", conversion_details);
					}
					catch (JSONException e)
					{
					}
				}
			}
			// The object is created at the start of the method, so this value is non-null.
			return finalTrackingResponse;
		}

		@Override
		protected void onPostExecute(JSONObject response)
		{
			// Runs on the main thread, so the callback into IxvoRaApi happens there.
			SendCallback(response);

		}

	}

	void SendCallback(JSONObject trackResponse) {
		callbackResponse = new JSONObject();
		finalCallbackResponse = new JSONObject();
		detail = new JSONObject();

		// This branch builds the ErrorType "4" shape itself and labels the event under "Event"
		// rather than "eventName".
		if (trackResponse == null) {
			try{
				finalCallbackResponse.put("Event", event);
				callbackResponse.put("conversion", "fail");
				callbackResponse.put("Error", "Invalid authentication");
				callbackResponse.put("ErrorType", "4");
				detail.put("Authentication", "fail");
				detail.put("conversion_details",callbackResponse);
				finalCallbackResponse.put("response", detail);

			}catch(JSONException e){
				e.printStackTrace();
			}

		} else {
			// A non-null result is forwarded unchanged.
			finalCallbackResponse = trackResponse;
		}

		IxvoRaApi.trackingCallbackForEventName(finalCallbackResponse);
	}
}
