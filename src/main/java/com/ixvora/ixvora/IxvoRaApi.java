/*
 * Acts as one shared entry point for a referral SDK: it reads the brand settings from the app
 * manifest, keeps all state in the private "IxvoRa" SharedPreferences file, and hands network work
 * to async helper classes. Several steps wait for flags in those preferences by polling once a
 * second on background threads. Examples are the install referrer, the widget file, the referrer
 * API flag and the update flag. Results reach the app through static listeners, posted on the main
 * looper. getInstance must be called first, since every method reads the context it stores, and
 * initialize does its setup only while the FirstCall flag is true.
 */
package com.ixvora.ixvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.IRInterfaces.IRCloseButtonCallbackInterface;
import com.ixvora.ixvora.IRInterfaces.IRTrackingCallback;
import com.ixvora.ixvora.IRInterfaces.IxvoRaSharingInterface;
import com.ixvora.ixvora.IRInterfaces.ShareBtnViewInterface;
import com.ixvora.ixvora.IRInterfaces.UserDetailsCallback;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All callers share one object, and the listeners and several flags are static. A new context
 * passed to getInstance therefore changes behaviour for every later call in the process.
 */
public class IxvoRaApi {

    /**
     * Created lazily by getInstance and never replaced afterwards; only its context fields change.
     */
    private static IxvoRaApi instance;
    private Context context;
    private Timer timer;
    private JSONObject userJson;
    /**
     * Set once widgetDetails starts a request while online, so inline_btn does not start a second
     * one.
     */
    private boolean hitWidget = false;
    private Typeface type;
    /**
     * Static switch read by ir_myLog; a null value is treated as "no", which keeps logging on.
     */
    private static String ir_disableLog;
    /**
     * Campaign resolved by the last userDetails worker; showReferDialog reads its auto_login even
     * when asked about another campaign.
     */
    private JSONObject campaignInfo;
    /**
     * Campaign of the last userDetails call, possibly replaced by the widget's default campaign;
     * trackInvite sends this value.
     */
    private int ir_CampaignID;
    private String ir_Email;
    private String ir_Name;
    private String ir_Mobile;
    private int ir_bid;
    private String bid_e;
    /**
     * The campaign's login_type; 2 selects the mobile-number path, and any other value selects the
     * email path. It is not reset between calls, so a campaign without login_type keeps the
     * previous value.
     */
    private int ir_logintype;
    private static IRTrackingCallback irTrackCallbackIF;
    static IRCloseButtonCallbackInterface closeButtonCallbackInterface;
    private static UserDetailsCallback userDetailsCallback;
    private JSONObject CallbackResponse;
    /**
     * Decides whether userDetails requests fresh user data or answers from the cached user file;
     * the offline response also reports it.
     */
    private boolean hitApi = false;
    /**
     * Editor shared across the userDetails steps; its autoLogin change is written only when a
     * later apply runs on it.
     */
    SharedPreferences.Editor editor;
    /**
     * Rebuilt at the start of each tracking call and filled by that call's worker thread before a
     * failure is posted to the listener.
     */
    private JSONObject trackingResponse;
    private JSONObject finalTrackingResponse;
    private JSONObject conversion_details;
    public static SharingDataClass sharingDataClass;
    IxvoRaSharingInterface sharingInterface;
    /**
     * Set through setName and sent as userID by trackInvite; it is 0 until set.
     */
    private int userID;
    /**
     * Cleared when the full share screen is opened.
     */
    static boolean showShareScreen = true;
    static boolean calledFromSharingDetails = false;
    private IRGeneratePopup generatePopup;
    /**
     * Static copy of the last context, returned by getContext and cast by getActivity.
     */
    private static Context irContext;
    private static ShareBtnViewInterface shareBtnViewInterface;
    /**
     * True after ShareBtnView asks for a view to be returned, and false once goToShareScreen opens
     * the full screen.
     */
    private static boolean ir_shouldReturnView = true;

    /**
     * Every call replaces both the instance context and the static context, so later work uses
     * whichever context was passed last.
     */
    public static IxvoRaApi getInstance(Context context) {
        if (instance == null) {
            instance = new IxvoRaApi();
        }
        instance.context = context;
        irContext = context;
        return instance;
    }

    /**
     * Re-arms setup: FirstCall true lets the next initialize run again, and hitReferrerApi false
     * makes track_referrer wait for the flag again.
     */
    void firstCall() {
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("FirstCall", true);
        edit.putBoolean("hitReferrerApi",false);
        edit.apply();
    }

    /**
     * Runs setup only while FirstCall is true; a missing key counts as true. The flag is cleared
     * first, so repeated calls do nothing until firstCall re-arms it, even when setup then stops
     * for lack of brand settings.
     */
    void initialize() {
        SharedPreferences prefs = getSharedPrefs(context);
        boolean firstCall = prefs.getBoolean("FirstCall", true);
        ir_myLog("FirstCall","" + firstCall + "IR!!!!!!");
        if (firstCall) {
            SharedPreferences.Editor edit = getSharedPrefs(context).edit();
            edit.putBoolean("FirstCall", false);
            edit.apply();
            ApplicationInfo ai = null;
            try {
                // A missing package leaves ai null; the next step then falls back to an empty
                // Bundle.
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // A manifest without meta-data leaves the bid unset (0), as a missing key does.
            Bundle bundle = ai != null && ai.metaData != null ? ai.metaData : new Bundle();
            // Bundle.getInt returns 0 for an absent key, which the check below treats as unset.
            int bid = bundle.getInt("ixvora_bid");
            String bid_e = bundle.getString("ixvora_bid_e");
            ir_myLog("IR"," Brand ID = " + bid);
            ir_disableLog = bundle.getString("ixvora_disable_log");

            // Logging stays on unless the manifest sets ixvora_disable_log to a value
            // other than "no".
            if(ir_disableLog==null || ir_disableLog.isEmpty())
                ir_disableLog="no";

            // Setup continues only when both a non-zero bid and a non-empty bid_e are present;
            // otherwise nothing is stored and no request starts.
            if (bid != 0 && !(TextUtils.isEmpty(bid_e))) {
                SharedPreferences.Editor settings = getSharedPrefs(context).edit();
                settings.putInt("bid", bid);
                settings.putString("bid_e", bid_e);
                settings.apply();
                // Dropping the cached user file for this brand makes the next userDetails fetch
                // user data again.
                context.deleteFile("ir_user_" + String.valueOf(bid) + ".txt");
                // Without autoLogin, showReferDialog sends the user to the login screen until
                // userDetails sets it again.
                settings.remove("autoLogin");
                settings.remove("referral_stats");
                settings.commit();

                String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                if (!(TextUtils.isEmpty(androidId))) {
                    settings.putString("android_id", androidId);
                    settings.commit();
                }

                // The launch count grows only on this setup path. invite compares it with its
                // rules, and tracking("install") stops when it exceeds 2.
                int app_launches = prefs.getInt("app_launches", 0);
                settings.putInt("app_launches", app_launches + 1);
                // Marks the user cache stale, so userDetails cannot answer from it.
                settings.putBoolean("UserFileWritten", false);
                settings.commit();
                long time = System.currentTimeMillis();
                // a stored referrer expires after 30 days
                long duration = 2592000000L;

                // An absent timestamp reads as 0, so the check below clears any stored referrer.
                // One stored 10 days ago is kept, and one stored 31 days ago is cleared.
                long referrer_time = prefs.getLong("referrer_time",0);

                if (time > (referrer_time + duration)) {
                    // Putting a null string removes the key in SharedPreferences.
                    settings.putString("referrer", null);
                    settings.putString("referrer_code", null);
                    settings.commit();
                }

                // The widget request and the referrer wait start together; neither waits for the
                // other.
                widgetDetails();
                new InitUri().execute();
            }
        }
    }

    /**
     * The background step only starts another thread and returns at once; the waiting happens in
     * that thread.
     */
    public class InitUri extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            initUri();
            return null;
        }
    }

    /**
     * Checks once a second, up to 15 times, for an install referrer stored under ir_install_ref.
     * On the first hit it moves the value to referrer with the current time and requests the
     * thank-you message. With no referrer the thread ends after about 15 seconds and nothing else
     * happens.
     */
    private void initUri() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String ir_ref = null;
                String referrer = null;

                try {

                    ir_myLog("In initUri","Method IR!!!!!!");

                    SharedPreferences prefs = getSharedPrefs(context);
                    SharedPreferences.Editor settings = getSharedPrefs(context).edit();
                    long time = System.currentTimeMillis();

                    // wait up to 15 seconds for the install referrer to arrive
                    for(int i=0;i<15;i++)
                    {
                        ir_myLog("ir_install_ref"," check  " + i + "  IR!!!!!!");
                        ir_ref = prefs.getString("ir_install_ref", null);
                        if (ir_ref != null) {
                            ir_myLog("ir-ref","2");
                            referrer = ir_ref;
                            settings.putString("referrer", ir_ref);
                            settings.putLong("referrer_time", time);
                            // Removing the key keeps tracking("install") from moving the same
                            // referrer a second time.
                            settings.remove("ir_install_ref");
                            settings.apply();
                            break;
                        }else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The thank-you request is made only when a referrer arrived within the
                    // waiting window.
                    if (referrer != null) {
                        thankYouMessage();
                    }

                } catch (NullPointerException e) {
                    ir_myLog("ixvora", "Failed to load meta-data, NullPointer: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Reads ir_ref and ir_code from the link query. Stores them only when ir_ref is non-empty; a
     * missing ir_code is stored as null. For ?ir_ref=abc&ir_code=xyz, referrer becomes abc and
     * referrer_code becomes xyz, and the 30-day window checked by initialize restarts now.
     */
    void parseDeepLink(Uri uri) {
        String referrer = null;
        String referrer_code = null;
        long time = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPrefs(context);
        SharedPreferences.Editor settings = prefs.edit();

        if (uri != null) {
            try {
                referrer = uri.getQueryParameter("ir_ref");
                referrer_code = uri.getQueryParameter("ir_code");
                if (!TextUtils.isEmpty(referrer)) {
                    settings.putString("referrer", referrer);
                    settings.putString("referrer_code", referrer_code);
                    settings.putLong("referrer_time", time);
                    settings.apply();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts the widget request only while online and marks hitWidget; offline, it shows a toast
     * and leaves hitWidget unchanged, so inline_btn tries again next time.
     */
    private void widgetDetails() {
        if (isOnline()) {
            ir_myLog("InWidgetMethod", "IR!!!!!!");
            hitWidget = true;
            WidgetDetailsAsync widgetDetailsAsync = new WidgetDetailsAsync(getSharedPrefs(context), context);
            widgetDetailsAsync.startAsync();
        }else
        {
            if(context!=null)
                Toast.makeText(context, "Internet connection problem", Toast.LENGTH_LONG).show();
            else
            Toast.makeText(getContext(), "Internet connection problem", Toast.LENGTH_LONG).show();
        }
    }

    void thankYouMessage() {
        ThankYouMsgAsync thankYouMsgAsync = new ThankYouMsgAsync(getSharedPrefs(context), context);
        thankYouMsgAsync.startAsync();
    }

    void track_fp(String param) {
        Bundle params = new Bundle();
        params.putString("param", param);
        // The singleton itself is passed to the helper together with the raw parameter.
        TrackingIosAsync trackingIosAsync = new TrackingIosAsync(instance, getSharedPrefs(context), params, context);
        trackingIosAsync.startAsync();
    }

    /**
     * Waits on its own thread for the hitReferrerApi flag, up to about 10 seconds. It then reads
     * referrer_code, or an empty string when none is stored, and passes it to the interface on the
     * main thread. The interface is called whether or not the flag ever became true.
     */
    public void track_referrer(final IRTrackReferrerInterface referrerInterface){
        new Thread(new Runnable() {
            @Override
            public void run() {

                SharedPreferences prefs = getSharedPrefs(context);

                // Read before the first sleep, so an already-set flag causes no wait.
                boolean hitApi = prefs.getBoolean("hitReferrerApi",false);

                for(int i=0;i<10;i++){
                    if(hitApi)
                        break;

                    try {
                        Thread.sleep(1000);
                        hitApi = prefs.getBoolean("hitReferrerApi",false);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                final String referrer = prefs.getString("referrer_code","");

                Handler mainHandler = new Handler(context.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        referrerInterface.getReferrer(referrer);

                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }
    /**
     * Blocks the calling thread for up to 20 seconds; tracking calls it from its worker. Returns
     * true only when versionCode exceeds the stored VER_CODE (default 1) and IsUpdated becomes
     * true during the wait. For stored 2 and current 3 with the flag never set, it stores 3 and
     * returns false, so later calls return false at once. When the flag is seen, VER_CODE stays
     * unchanged.
     */
    private boolean isUpdated() {
        int verCode = 1;
        SharedPreferences preferences = getSharedPrefs(context);
        SharedPreferences.Editor edit = preferences.edit();
        boolean returnFlag = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int prevVersion = getSharedPrefs(context).getInt("VER_CODE",1);
        if(verCode>prevVersion)
        {
            int i=0;
            for(i=0;i<20;i++){

                ir_myLog("InCheck update ", ""+i);

                if(preferences.getBoolean("IsUpdated",false)) {
                    returnFlag = true;
                    break;
                }
                else{
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // i reaches 20 only when the loop ran out without seeing the flag.
            if(i==20)
            {
                edit.putInt("VER_CODE",verCode);
                edit.apply();
                returnFlag = false;
            }
            return returnFlag;
        }
        else{
            return false;
        }
    }

    /**
     * Checks the event on a worker thread and either starts a TrackingAsync request or posts a
     * failure JSON to the tracking listener. An empty event gives ErrorType 7. A non-install event
     * without orderID also gives ErrorType 7. The install event goes through the extra device
     * checks below first.
     */
    public void tracking(final String event, final String orderID, final int purchaseValue, final String referCode, final String unique_code) {
        trackingResponse = new JSONObject();
        finalTrackingResponse = new JSONObject();
        conversion_details = new JSONObject();
        new Thread(new Runnable() {
            @Override
            public void run() {

                Handler mainHandler = new Handler(context.getMainLooper());

                if (!TextUtils.isEmpty(event)) {
                    ir_myLog("ir-track","4");
                    ir_myLog("InTracking", "IR!!!! " + event);
                    try {
                        finalTrackingResponse.put("eventName", event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(event.equals("install")){
                        SharedPreferences prefs = getSharedPrefs(context);
                        SharedPreferences.Editor settings = getSharedPrefs(context).edit();



                        // A device already marked as install_tracked gets ErrorType 9 with
                        // Authentication fail, and no request is sent.
                        boolean installTracked = prefs.getBoolean("install_tracked",false);

                        if(installTracked){
                            try {
                                trackingResponse.put("conversion","fail");
                                trackingResponse.put("Error",event+" "+"already tracked or not eligible");
                                trackingResponse.put("ErrorType","9");
                                finalTrackingResponse.put("Authentication", "fail");
                                conversion_details.put("conversion_details",trackingResponse);
                                finalTrackingResponse.put("response",conversion_details);
                            } catch (JSONException e) {
                                ir_myLog("IR Tracking Response", "Authentication : Success \nConversion : Failed \nError : " + event + "already tracked on this device.");
                            }
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    trackingCallbackForEventName(finalTrackingResponse);
                                }
                            };
                            mainHandler.post(myRunnable);
                            return;
                        }

                        // May wait up to 20 seconds; when the app was found to be updated rather
                        // than newly installed, the same ErrorType 9 failure is reported.
                        boolean isUpdated = isUpdated();

                        if(isUpdated){
                                try {
                                    trackingResponse.put("conversion","fail");
                                    trackingResponse.put("Error",event+" "+"already tracked or not eligible");
                                    trackingResponse.put("ErrorType","9");
                                    finalTrackingResponse.put("Authentication", "fail");
                                    conversion_details.put("conversion_details",trackingResponse);
                                    finalTrackingResponse.put("response",conversion_details);
                                } catch (JSONException e) {
                                    ir_myLog("IR Tracking Response", "Authentication : Success \nConversion : Failed \nError : not a new install only app updated");
                                }
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        trackingCallbackForEventName(finalTrackingResponse);
                                    }
                                };
                                mainHandler.post(myRunnable);
                                return;
                        }


                        // Repeats the referrer transfer done by initUri, covering a referrer that
                        // arrives after that 15-second window.
                        String ir_ref = prefs.getString("ir_install_ref",null);
                        if(ir_ref!=null)
                        {
                            ir_myLog("ir-ref","3");
                            long time = System.currentTimeMillis();
                            settings.putString("referrer", ir_ref);
                            settings.putLong("referrer_time", time);
                            settings.remove("ir_install_ref");
                            settings.apply();
                        }


                        int app_launches = prefs.getInt("app_launches", 0);

                        ir_myLog("ir-track-l",String.valueOf(app_launches));
                        // Past the second counted launch, the install event ends silently, with no
                        // request and no callback. Counts 0, 1 and 2 go on to the request.
                        if(app_launches>2)
                            return;
                    }

                    // Only non-install events need an orderID; an install goes ahead without one.
                    if(!event.equals("install") && (TextUtils.isEmpty(orderID)) ) {

                        try {
                            trackingResponse.put("conversion","fail");
                            trackingResponse.put("Error","Parameter missing, orderID or eventName cannot be empty or null");
                            trackingResponse.put("ErrorType","7");
                            conversion_details.put("Authentication", "fail");
                            conversion_details.put("conversion_details",trackingResponse);
                            finalTrackingResponse.put("response",conversion_details);
                        } catch (JSONException e) {
                            ir_myLog("IR Tracking Response", "Authentication : Invalid \nConversion : Failed \nError : Parameter missing, orderID or eventName cannot be empty or null");
                        }
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                trackingCallbackForEventName(finalTrackingResponse);
                            }
                        };
                        mainHandler.post(myRunnable);
                    } else {
                        Bundle params = new Bundle();
                        params.putString("event", event);
                        params.putString("orderID", orderID);
                        params.putInt("purchaseValue", purchaseValue);
                        params.putString("referCode", referCode);
                        params.putString("unique_code", unique_code);

                        // getNetworkInfo returns a Bundle in every case that reaches its return,
                        // with empty strings for unknown values, so both keys are added here.
                        Bundle networkInfo = getNetworkInfo(context);
                        if (networkInfo != null) {
                            params.putString("networkType", networkInfo.getString("networkType"));
                            params.putString("networkSSID", networkInfo.getString("wifi_ssid"));
                        }

                        // Parameters not set by the caller, such as a null referCode, travel as
                        // null values in the Bundle.
                        TrackingAsync async = new TrackingAsync(getSharedPrefs(context), params, context);
                        async.startAsync();
                    }
                } else {
                    try {
                        trackingResponse.put("conversion","fail");
                        trackingResponse.put("Error","Parameter missing, orderID or eventName cannot be empty or null");
                        trackingResponse.put("ErrorType","7");
                        conversion_details.put("Authentication", "fail");
                        conversion_details.put("conversion_details",trackingResponse);
                        finalTrackingResponse.put("response",conversion_details);
                    } catch (JSONException e) {
                        Log.e("IR Tracking Response", "Authentication : Invalid \nError : Parameter missing, orderID or eventName cannot be empty or null");
                    }
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            trackingCallbackForEventName(finalTrackingResponse);
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }
        }).start();
    }


    /**
     * Writes at error level while ir_disableLog is "no". The comparison is case-sensitive, so "No"
     * turns logging off. The value is static and is set by initialize for the whole process.
     */
    public static void ir_myLog(String tag,String message){

        if(ir_disableLog==null)
            ir_disableLog="no";

        if(ir_disableLog.equals("no"))
            Log.e(tag,message);
    }

    /**
     * Sends the outcome to the user-details listener through SendCallBack. Offline, it replies at
     * once with ErrorType 8. Online, a worker waits for the widget file and resolves the campaign,
     * falling back to default_campaign when campaignID is 0. It then checks auto_login and,
     * depending on login_type, whether the email or mobile number changed. It either requests
     * fresh data through UserDetailsAsync or answers from the cached user file.
     */
    public void userDetails(String name, String email, String mobile, int campaignID, String subscriptionID, String customValue) {

        ir_myLog("InUserDetails","IR!!!!");

        calledFromSharingDetails = false;

        final JSONObject apiResponse = new JSONObject();

        // Null or empty inputs become empty strings, so the equality checks below never see null.
        ir_Mobile = !(TextUtils.isEmpty(mobile)) ? mobile : "";
        ir_Name = !(TextUtils.isEmpty(name)) ? name : "";
        ir_CampaignID = campaignID;
        ir_Email = !(TextUtils.isEmpty(email)) ? email : "";

        ir_bid = getSharedPrefs(context).getInt("bid", 0);

        editor = getSharedPrefs(context).edit();
        editor.putBoolean("autoLogin", true);


        // getInstance returns this same object and sets the context it already holds.
        if (IxvoRaApi.getInstance(context).isOnline()) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String ir_autoLoginEnabled = "1";
                try {

                    JSONObject widgetDetails = null;
                    // A campaign found by an earlier call must not answer for this one.
                    campaignInfo = null;

                    // Waits up to about 10 seconds for the WidgetFileWritten flag before reading
                    // ir_widget_<bid>.txt; with no flag, widgetDetails stays null.
                    for(int j=0;j<10;j++){

                        boolean isFileWritten = getSharedPrefs(context).getBoolean("WidgetFileWritten", false);
                        if (isFileWritten) {

                            widgetDetails = getFileDetails("ir_widget_" + String.valueOf(ir_bid) + ".txt");
                            break;

                        } else {

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }


                    if (widgetDetails != null) {
                        // A missing key here throws, and the broad catch below then skips the
                        // remaining checks, including the campaign-not-found reply. Flow goes on
                        // to the login-type checks with campaignInfo null.
                        JSONArray campaigns = widgetDetails.getJSONArray("campaigns");
                        if (campaigns.length() > 0) {
                            // With campaignID 0 and default_campaign 12, the search below looks
                            // for campaign 12.
                            if(ir_CampaignID == 0){
                                ir_CampaignID = widgetDetails.getInt("default_campaign");
                            }

                            if(ir_CampaignID != 0) {
                                for (int i = 0; i < campaigns.length(); i++) {
                                    JSONObject campaignsData = campaigns.getJSONObject(i);

                                    if (ir_CampaignID == campaignsData.getInt("campaignID")) {
                                        campaignInfo = campaignsData;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        ir_myLog("InCmpLogin", "widget file not writtenIR!!!!");
                    }
                    // No match, or no widget file, gives ErrorType 3 and ends the worker.
                    if (campaignInfo == null) {
                        apiResponse.put("Authentication", "fail");
                        apiResponse.put("Error", "Campaign data not found");
                        apiResponse.put("ErrorType", "3");
                        SendCallBack(apiResponse);
                        return;
                    }
                    // A campaign without auto_login counts as enabled, and so does any value other
                    // than "0"; "0" gives ErrorType 4.
                    String auto_log = "1";
                    if (campaignInfo.has("auto_login"))
                        auto_log = campaignInfo.getString("auto_login");

                    if (auto_log.equals("0")) {
                        ir_autoLoginEnabled = "0";
                    } else
                        ir_autoLoginEnabled = "1";

                    if (!ir_autoLoginEnabled.equals("1")) {
                        ir_myLog("IR!!!", "Autologin is disabled for "
                                + "this campaign from IR web panel. Please enable autologin first "
                                + "from panel to setup user details for this campaign.");
                        apiResponse.put("Authentication", "fail");
                        apiResponse.put("Error", "Invalid authentication");
                        apiResponse.put("ErrorType", "4");
                        SendCallBack(apiResponse);
                        return;
                    }

                    if (campaignInfo.has("login_type"))
                        ir_logintype = campaignInfo.getInt("login_type");

                } catch (Exception e) {

                }


                // Login type 2 keys the user on the mobile number; any other type keys on email.
                // An empty key gives ErrorType 7.
                if (ir_logintype == 2) {
                    if (TextUtils.isEmpty(ir_Mobile)) {
                        hitApi = false;
                        try {
                            apiResponse.put("Authentication", "fail");
                            apiResponse.put("Error", "Parameter missing");
                            apiResponse.put("ErrorType", "7");
                        } catch (JSONException e) {
                        }
                        SendCallBack(apiResponse);
                        return;
                    }

                    String prevMobile = getSharedPrefs(context).getString("mobile", "");
                    // A stored "555" against a new "555" keeps hitApi false and tries the cache. A
                    // different or empty stored number deletes the cached file and forces a
                    // request.
                    if (prevMobile.equals("") || !prevMobile.equals(ir_Mobile)) {
                        context.deleteFile("ir_user_" + String.valueOf(ir_bid) + ".txt");
                        editor.putBoolean("UserFileWritten", false);
                        editor.apply();
                        hitApi = true;
                    } else {
                        hitApi = false;
                    }
                } else {
                    if (TextUtils.isEmpty(ir_Email)) {
                        hitApi = false;
                        try {
                            apiResponse.put("Authentication", "fail");
                            apiResponse.put("Error", "Parameter missing");
                            apiResponse.put("ErrorType", "7");
                        } catch (JSONException e) {
                        }
                        SendCallBack(apiResponse);
                        return;
                    }
                    String prevEmail = getSharedPrefs(context).getString("email", "");
                    if (prevEmail.equals("") || !prevEmail.equals(ir_Email)) {
                        context.deleteFile("ir_user_" + String.valueOf(ir_bid) + ".txt");
                        editor.putBoolean("UserFileWritten", false);
                        editor.apply();
                        hitApi = true;
                    } else {
                        hitApi = false;
                    }
                }

                JSONObject userDetails = null;
                JSONObject userStats = null;
                JSONObject userStatsDetails = null;

                // The cache is read only when nothing changed and a campaign is known. With
                // campaign 0, no request is made below either, and the reply depends on
                // UserFileWritten.
                if (!hitApi && ir_CampaignID != 0) {
                    boolean isFileWritten = getSharedPrefs(context).getBoolean("UserFileWritten", false);
                    if (isFileWritten) {

                        userDetails = getFileDetails("ir_user_" + String.valueOf(ir_bid) + ".txt");
                        try {
                            // A file without userStats2 leaves userStats null, so the next lookup
                            // throws and the catch turns it into a fresh request.
                            if (userDetails.has("userStats2")) {
                                userStats = userDetails.getJSONObject("userStats2");
                            }
                            if (userStats.has(ir_CampaignID + "")) {
                                userStatsDetails = userStats.getJSONObject(ir_CampaignID + "");
                            }
                            hitApi = false;
                        } catch (Exception e) {
                            hitApi = true;
                        }
                    } else {
                        hitApi = true;
                    }
                }

                // Stored only after the change check above, so that check compared against the
                // values from the previous call.
                editor.putString("email", ir_Email);
                editor.putString("fname", ir_Name);
                editor.putString("mobile", ir_Mobile);
                editor.putString("subscriptionID", subscriptionID);
                editor.putBoolean("autoLogin", true);
                editor.putString("customValues", customValue);
                editor.apply();

                if (hitApi && ir_CampaignID != 0) {
                    Bundle userDetailsParams = new Bundle();
                    userDetailsParams.putString("email", ir_Email);
                    userDetailsParams.putString("mobile", ir_Mobile);
                    userDetailsParams.putString("fname", ir_Name);
                    userDetailsParams.putString("subscriptionID", subscriptionID);
                    userDetailsParams.putInt("campaignID", ir_CampaignID);
                    userDetailsParams.putString("customValue", customValue);

                    // The flag is cleared before the request starts, so nothing reads the old file
                    // as current while it runs.
                    SharedPreferences.Editor edit = getSharedPrefs(context).edit();
                    edit.putBoolean("UserFileWritten", false);
                    edit.apply();

                    SharedPreferences preferences = getSharedPrefs(context);
                    UserDetailsAsync userDetailsAsync = new UserDetailsAsync(context, userDetailsParams, preferences, null);
                    userDetailsAsync.callApi();

                } else {
                    // Without a request, success is reported only when the user file is marked
                    // written; otherwise ErrorType 2 is reported.
                    boolean isFileWritten = getSharedPrefs(context).getBoolean("UserFileWritten", false);
                    if (isFileWritten) {
                        try {
                            apiResponse.put("Authentication", "success");
                            apiResponse.put("hitApi", hitApi);
                        } catch (JSONException e) {
                        }
                    } else {
                        try {
                            apiResponse.put("Authentication", "fail");
                            apiResponse.put("Error", "Data not found");
                            apiResponse.put("ErrorType", "2");
                        } catch (JSONException e) {
                        }
                    }
                    SendCallBack(apiResponse);
                }
            }
        }).start();
        } else {
            try {
                apiResponse.put("Authentication", "fail");
                apiResponse.put("Error", "No internet connection");
                apiResponse.put("ErrorType", "8");
                apiResponse.put("hitApi", hitApi);
            } catch (JSONException e) {
                ir_myLog("IR user details Error", "No internet connection");
            }
            SendCallBack(apiResponse);
        }
    }

    /**
     * A null response becomes the ErrorType 2 failure. The reply is delivered on the main looper,
     * and nothing happens when no user-details listener is registered.
     */
    private void SendCallBack(JSONObject ResponseJson) {
        CallbackResponse = new JSONObject();

        if (ResponseJson == null) {
            try {
                CallbackResponse.put("Authentication", "fail");
                CallbackResponse.put("Error", "Data not found");
                CallbackResponse.put("ErrorType", "2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            CallbackResponse = ResponseJson;
        }

        // Each call hands on its own response; the field may be replaced before this runs.
        final JSONObject response = CallbackResponse;
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                userDetailCallback(response);
            }
        };
        mainHandler.post(myRunnable);

    }

    /**
     * The interface is kept on this instance, where the new SharingDataClass, created with this
     * object, can reach it. The static sharingDataClass is replaced on each call.
     */
    public void getSharingDetails(IxvoRaSharingInterface sharingInterface, String name,
                                  String email, String mobile, int campaignIDs) {
        this.sharingInterface = sharingInterface;
        sharingDataClass = new SharingDataClass(context, this);
        sharingDataClass.getSharingDetails(name, email, mobile, campaignIDs);

    }

    public void showWelcomeMessage() {

        ir_myLog("ShowWelcome"," Method Called IR!!!!");

        // The request is handed straight to the helper; no online check is made here.
        WelcomeMessageAsync welcomeMessageAsync = new WelcomeMessageAsync(getSharedPrefs(context), context);
        welcomeMessageAsync.startAsync();
    }

    /**
     * True only when the context and the connectivity service exist and the active network reports
     * connected.
     */
    protected boolean isOnline() {

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    if (netInfo.isConnected()) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Offline, it only shows a toast. Online, it starts the widget request if this instance has
     * not yet done so, then opens the refer flow without waiting for that request.
     */
    public void inline_btn(int campaignIDs) {
        ir_myLog("InInlineBtn", "IR!!!!");
        if (!isOnline()) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
            return;
        }
        if (!hitWidget)
            widgetDetails();

        showReferDialog(campaignIDs);
    }

    /**
     * Looks in the cached widget file for the widgetSettings entry whose url equals showRule, then
     * for the matching campaign. If the rule's daily limit and launch condition allow, it
     * schedules showReferMessage after the rule's delay on the main thread. Missing brand
     * settings, file, rule or campaign lead to a log message or nothing at all. A missing JSON key
     * ends the method through the JSONException catch.
     */
    public void invite(String showRule) {
        ir_myLog("InInvite", "IR!!!!");
        SharedPreferences prefs = getSharedPrefs(context);
        int bid = prefs.getInt("bid", 0);
        String bid_e = prefs.getString("bid_e", null);

        if (bid != 0 && bid_e != null) {
            try {
                int campaignID = 0;
                JSONObject rules = null;
                JSONObject campaignInfo = null;
                // Null when the file is absent or not valid JSON; campaignID then stays 0, and
                // only the rule-missing branch runs.
                JSONObject widgetDetails = getFileDetails("ir_widget_" + String.valueOf(bid) + ".txt");
                if (widgetDetails != null) {
                    JSONArray widgetSettings = widgetDetails.getJSONArray("widgetSettings");

                    if (widgetSettings.length() > 0) {
                        for (int i = 0; i < widgetSettings.length(); i++) {
                            JSONObject widgetSettingsData = widgetSettings.getJSONObject(i);

                            if (showRule.equals(widgetSettingsData.getString("url"))) {
                                campaignID = widgetSettingsData.getInt("campaignID");
                                rules = widgetSettingsData;
                                break;
                            }
                        }
                    }
                } else {
                    ir_myLog("InInvite", "Widget details not found for invite popupIR!!!!");
                }
                if (campaignID != 0 && rules != null) {
                    JSONArray campaigns = widgetDetails.getJSONArray("campaigns");
                    if (campaigns.length() > 0) {
                        for (int i = 0; i < campaigns.length(); i++) {
                            JSONObject campaignsData = campaigns.getJSONObject(i);

                            if (campaignID == campaignsData.getInt("campaignID")) {
                                campaignInfo = campaignsData;
                                break;
                            }

                        }
                    }
                    if (campaignInfo != null) {
                        final int finalCampaignID = campaignID;
                        final JSONObject finalCampaignInfo = campaignInfo;
                        // The rule gives seconds: a delay of 5 becomes 5000 ms for the timer.
                        int rules_delay = rules.getInt("delay") * 1000;
                        int rules_no_of_times = rules.getInt("no_of_times");
                        int rules_app_launches = rules.getInt("app_launches");

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String current_date = sdf.format(new Date());
                        String last_opened_date = prefs.getString("last_opened_date_" + String.valueOf(campaignID), null);
                        // A stored day different from today restarts the per-campaign show count
                        // at 0.
                        if (last_opened_date == null || !current_date.equals(last_opened_date)) {
                            SharedPreferences.Editor settings = getSharedPrefs(context).edit();
                            settings.putString("last_opened_date_" + String.valueOf(campaignID), current_date);
                            settings.putInt("no_of_times_" + String.valueOf(campaignID), 0);
                            settings.apply();
                        }

                        // apply updates the in-memory preferences at once, so this read already
                        // sees the reset count.
                        int no_of_times = prefs.getInt("no_of_times_" + String.valueOf(campaignID), 0);
                        int app_launches = prefs.getInt("app_launches", 0);

                        // Shows only while today's count is under the daily limit and the launch
                        // count is a multiple of the rule. With app_launches rule 3, launches 3, 6
                        // and 9 qualify, and a count of 0 qualifies too. A rule of 0 sets no launch
                        // condition.
                        if (no_of_times < rules_no_of_times && (rules_app_launches == 0 || app_launches % rules_app_launches == 0)) {

                            // One Timer is kept per instance and reused for every scheduled popup.
                            if (timer == null)
                                timer = new Timer();

                            // TimerTask runs on the timer's thread, so the dialog is posted to the
                            // main looper.
                            final Handler handler = new Handler(context.getMainLooper());

                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showReferMessage(finalCampaignID, finalCampaignInfo);
                                        }
                                    });
                                }
                            }, rules_delay);
                        }
                    } else {
                        ir_myLog("ixvora invite", "Campaign info not available");
                    }
                } else {
                    ir_myLog("ixvora invite", "Campaign rule not available");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a dialog whose body is a WebView showing the campaign's boxDesc HTML and whose button
     * opens the refer flow. The show counter that invite checks is raised before the finishing
     * check, so it counts even when no dialog appears. The finishing check casts context to
     * Activity, so any other context throws here.
     */
    void showReferMessage(final int campaignID, final JSONObject campaignInfo) {
        try {
            String message = campaignInfo.getString("boxDesc");
            final String btn_text = campaignInfo.getString("btnWidgetText");
            String btn_back_color = campaignInfo.getString("btnWidgetBgColor");
            RelativeLayout layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            final WebView web = new WebView(context);
            // A null base URL loads the HTML as inline data with no origin.
            web.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);
            layout.addView(web, params);
            final ViewTreeObserver viewTreeObserver = web.getViewTreeObserver();
            // Draw passes go on while the WebView has no measured height. Once it has one, a
            // client is set that resets the height to WRAP_CONTENT once the HTML finishes
            // loading, and the listener removes itself.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = web.getMeasuredHeight();
                    if (height != 0) {
                        web.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                web.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                web.requestLayout();
                            }
                        });
                        web.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
            if (message != null) {
                SharedPreferences prefs = getSharedPrefs(context);
                int no_of_times = prefs.getInt("no_of_times_" + String.valueOf(campaignID), 0);
                SharedPreferences.Editor settings = getSharedPrefs(context).edit();
                settings.putInt("no_of_times_" + String.valueOf(campaignID), no_of_times + 1);
                settings.apply();
                if (!((Activity) context).isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder
                            .setView(layout)
                            .setPositiveButton(btn_text, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showReferDialog(campaignID);
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    LinearLayout.LayoutParams alertParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    alertParams.setMargins(0, 0, 0, 10);
                    // The dialog's buttons exist only after show(), so the styling steps come
                    // after it.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(alertParams);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                    // With no view given, setColors only computes the colour; its own attempt to
                    // paint the null view fails inside its try and is ignored.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(setColors(btn_back_color, null, false));

                    // Looks up an optional ir_fontStyle string resource naming a font asset; an id
                    // of 0 means no such resource, and the default typeface is used.
                    int typefaceFont = context.getResources().getIdentifier("ir_fontStyle", "string", context.getPackageName());
                    if (typefaceFont != 0) {
                        String fontName = context.getResources().getString(typefaceFont);
                        if (fontName.equals("") || fontName.equals(null) || fontName.isEmpty())
                            type = Typeface.DEFAULT;
                        else
                            type = Typeface.createFromAsset(context.getAssets(), fontName);
                    } else
                        type = Typeface.DEFAULT;

                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(type);
                }
            } else {
                ir_myLog("InviteMsgNull","IR!!!!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a colour string to an int, painting view as background or, when text is true, as
     * text colour. "#" strings go through Color.parseColor. Strings starting with "r" are read as
     * rgba(r,g,b,a): "rgba(255,0,0,0.5)" loses its first five characters and the closing
     * parenthesis, and alpha becomes (int)(0.5*255) = 127, giving argb(127,255,0,0).
     * Integer.parseInt rejects spaces, so the three colour parts must have none. An empty string
     * or any other prefix gives white.
     */
    private int setColors(String color, View view, boolean text) {
        if (color.length() == 0)
            return Color.WHITE;
        switch (color.substring(0, 1)) {
            case "#":
                try {
                    if (!text)
                        view.setBackgroundColor(Color.parseColor(color));
                    else {
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.parseColor(color));
                    }
                } catch (Exception e) {
                }
                // Outside the try, so an unparseable "#" string throws to the caller.
                return Color.parseColor(color);
            case "r":
                color = color.substring(5, color.length() - 1);
                List<String> colorList = Arrays.asList(color.split(","));
                float alphas = Float.parseFloat(colorList.get(3));
                int r = Integer.parseInt(colorList.get(0));
                int g = Integer.parseInt(colorList.get(1));
                int b = Integer.parseInt(colorList.get(2));
                int alpha = (int) (alphas * 255);
                try {
                    if (!text)
                        view.setBackgroundColor(Color.argb(alpha, r, g, b));
                    else {
                        TextView tv = (TextView) view;
                        tv.setTextColor(Color.argb(alpha, r, g, b));
                    }
                } catch (Exception e) {
                }
                return Color.argb(alpha, r, g, b);
            default:
                return Color.WHITE;
        }
    }

    private void showLoginDialog(int campaignID) {
        Bundle params = new Bundle();
        params.putInt("campaignID", campaignID);
        Intent intent = new Intent(context, CampaignLogin.class);
        // The new-task flag lets the activity start when context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.ixvora.sdk.campaignlogin.params", params);
        context.startActivity(intent);
    }

    /**
     * Does nothing without stored brand settings. Otherwise it opens the share screen when
     * auto_login is enabled and autoLogin is stored as true, and the login screen in every other
     * case. auto_login comes from the campaign userDetails last resolved; a missing key counts as
     * "1".
     */
    void showReferDialog(int campaignID) {

        SharedPreferences prefs = getSharedPrefs(context);
        int bid = prefs.getInt("bid", 0);
        String bid_e = prefs.getString("bid_e", null);

        if (bid != 0 && bid_e != null) {

            String ir_autoLoginEnabled = "1";

            try {
                if (campaignInfo != null) {
                    ir_autoLoginEnabled = campaignInfo.getString("auto_login");
                }
            } catch (JSONException e) {
                ir_autoLoginEnabled = "1";
            }

            if (ir_autoLoginEnabled.equals("1")) {
                if (getSharedPrefs(context).getBoolean("autoLogin", false)) {
                    goToShareScreen(campaignID, null);
                } else {
                    showLoginDialog(campaignID);
                }
            } else {
                showLoginDialog(campaignID);
            }
        }
    }

    /**
     * Marks the full screen as shown and passes the stored name, email and mobile. An empty string
     * stands in for each detail not yet stored. This class calls it only with a null campaignInfo.
     */
    private void goToShareScreen(int campaignID, JSONObject campaignInfo) {

        showShareScreen = false;
        ir_shouldReturnView = false;
        Bundle bundle = new Bundle();
        bundle.putInt("campaignID", campaignID);
        if (campaignInfo != null)
            bundle.putString("campaignInfo", campaignInfo.toString());
        bundle.putString("email", getSharedPrefs(context).getString("email", ""));
        bundle.putString("fname", getSharedPrefs(context).getString("fname", ""));
        bundle.putString("mobile", getSharedPrefs(context).getString("mobile", ""));

        Intent intent = new Intent(context, ShareScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.ixvora.sdk.sharescreen.params", bundle);
        context.startActivity(intent);
    }

    /**
     * Synchronized on the instance, so reads of cached files run one at a time. Lines are joined
     * without separators before parsing. A missing file, a read error or invalid JSON yields null,
     * and the return in finally discards any other exception too.
     */
    synchronized JSONObject getFileDetails(String filename) {
        JSONObject json = null;
        try {
            InputStream inputStream = context.openFileInput(filename);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                json = new JSONObject(stringBuilder.toString());
            }
        } catch (FileNotFoundException e) {
            ir_myLog("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            ir_myLog("login activity", "Can not read file: " + e.toString());
        } catch (JSONException e) {
        } catch (StackOverflowError | Exception e) {

        }finally{
            return json;
        }
    }

    /**
     * Every stored flag and value in this class lives in this one private file; trackInvite opens
     * the same file directly.
     */
    private SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
    }

    /**
     * Returns the active network's type name and, on a connected Wi-Fi network, its SSID. The
     * platform may report the SSID with surrounding quotes. Unknown values are empty strings, and
     * a null context yields both empty.
     */
    private static Bundle getNetworkInfo(Context context) {
        Bundle networkInfoReturn = new Bundle();
        String networkType = "", networkSSID = "";
        if (context != null) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfoType = cm.getActiveNetworkInfo();
            if (networkInfoType != null)
                networkType = networkInfoType.getTypeName();

            NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                    networkSSID = connectionInfo.getSSID();
                }
            }

        }
        networkInfoReturn.putString("networkType", networkType);
        networkInfoReturn.putString("wifi_ssid", networkSSID);
        return networkInfoReturn;

    }



    /**
     * Static, so one tracking listener serves the whole process, and each call replaces the
     * previous one.
     */
    public void ir_TrackingCallbackListener(IRTrackingCallback ir_callBackListener) {
        irTrackCallbackIF = ir_callBackListener;
    }

    /**
     * Does nothing when no listener is registered; tracking posts it on the main looper.
     */
    static void trackingCallbackForEventName(JSONObject tracking_response) {
        if (irTrackCallbackIF != null) {
            irTrackCallbackIF.ir_trackingCallbackForEventName(tracking_response);
        }
    }

    /**
     * Static, like the other listeners; closeButtonCallback calls it when one is set.
     */
    public void closeButtonListener(IRCloseButtonCallbackInterface closeButtonCallbackInterface) {
        IxvoRaApi.closeButtonCallbackInterface = closeButtonCallbackInterface;
    }

    static void closeButtonCallback() {
        if (closeButtonCallbackInterface != null) {
            closeButtonCallbackInterface.HandleDoneButtonAction();
        }
    }

    /**
     * Replaces the single static user-details listener that SendCallBack posts to.
     */
    public void userDetailListener(UserDetailsCallback userDetailsCallback) {
        IxvoRaApi.userDetailsCallback = userDetailsCallback;
    }

    static void userDetailCallback(JSONObject ApiResponse) {

        if (userDetailsCallback != null) {
            userDetailsCallback.userDetails(ApiResponse);
        }
    }

    /**
     * Sends the value from setName (0 if never set) and the campaign from the last userDetails
     * call, so userDetails should run first for a meaningful campaign.
     */
    public void trackInvite(String source) {

        Bundle params = new Bundle();
        params.putInt("userID", getUserID());
        params.putInt("campaignID", ir_CampaignID);
        params.putString("source", source);

        SharedPreferences prefs = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
        TrackInviteAsync trackInviteAsync = new TrackInviteAsync(context, prefs, params);
        trackInviteAsync.startAsync();

    }

    /**
     * Stores the numeric user id that trackInvite sends.
     */
    public void setName(int userID) {
        this.userID = userID;

    }
    private int getUserID() {

        return userID;
    }

    public void showPopup(String popupType, int CampaignID){

        // A new popup helper is created on each call with the current context and this instance.
        generatePopup = new IRGeneratePopup(context,this);
        generatePopup.generatePopup(popupType,CampaignID);

    }

    public static Context getContext(){

        return irContext;
    }

    /**
     * Throws ClassCastException when the last context passed to getInstance is not an Activity.
     */
    public static Activity getActivity(){
        return (Activity) irContext;
    }

    /**
     * Registers the interface that later receives the share-button view and marks that a view
     * should be returned. The Intent is never started; it only carries the campaign id into the
     * SharingBtnViewClass constructor.
     */
    public void ShareBtnView(
            ShareBtnViewInterface sharingBtnViewInterface, int campaignID){
        shareBtnViewInterface = sharingBtnViewInterface;
        ir_shouldReturnView = true;
        Bundle bundle = new Bundle();
        bundle.putInt("campaignID", campaignID);

        Intent intent = new Intent(context, SharingBtnViewClass.class);
        intent.putExtra("com.ixvora.sdk.view.params", bundle);
        SharingBtnViewClass sharingBtnViewClass = new SharingBtnViewClass(intent);
        sharingBtnViewClass.setPreferenceData();
    }

    /**
     * Does nothing until ShareBtnView has registered an interface.
     */
    static void getSharingViewCallback(View view){

        if(shareBtnViewInterface != null){
            shareBtnViewInterface.getShareBtnView(view);
        }
    }



}
