/*
 * Builds a grid of share buttons for a referral campaign. Each button opens the share sheet of one
 * installed app with templated invite text and the user's referral link, then reports the channel
 * through trackInvite. The contact-sync button instead asks for READ_CONTACTS and starts a contact
 * upload. There are two set-up paths. The Bundle constructor copies every text at once through
 * setActivityData. The Intent constructor needs setPreferenceData, which waits for the cached
 * widget JSON, picks the campaign and loads user details from a cached file or from the network
 * loader. It then builds the view on the main looper and passes it to IxvoRaApi. setInfo fills
 * placeholders in the texts, and the click handlers read those fields only when tapped.
 */
package com.ixvora.ixvora;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.IRInterfaces.IRContactInterface;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity for loader callbacks, permission results and onDestroy. Views and
 * resources are reached through the context field, not through this activity's own context. In
 * callback mode that field becomes callbackContext.
 */
public class SharingBtnViewClass extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Each icon field stays null unless buildSharingBtnUI shows its button, and
     * setSharingBtnAction attaches a listener only to non-null icons. A hidden app therefore never
     * gets a click handler.
     */
    private ImageView whatsapp_icon, fb_icon, twitter_icon, li_icon, gp_icon, sms_icon, pi_icon,telegram_icon;
    private ImageView gmail_icon, messenger_icon, contact_sync_icon;
    /**
     * Holds button ids as strings, such as "13" or "2", taken from the campaign's shareBtns array.
     * buildSharingBtnUI shows a button only when its id is in this list and its package is
     * installed.
     */
    ArrayList<String> shareBtnList;
    /**
     * Context used by all view, resource and helper code. buildSharingBtnUI replaces it with
     * callbackContext in callback mode, so code that runs before that swap in callback mode sees
     * it unset.
     */
    Context context;
    Context callbackContext;
    LinearLayout cnt;
    IRContactInterface contactInterface;
    IxvoRaApi ixvoRaApi;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
    JSONObject irContactSyncData;
    JSONObject userStats;
    JSONArray shareBtnArray;
    JSONArray campaigns;
    private JSONObject campaignInfo;
    Typeface type;
    /**
     * bid, userID, campaignID and bid_e are static, so every instance shares them and they keep
     * their values from one instance to the next. setActivityData and setPreferenceData overwrite
     * them, and the loader and ContactsAsync read them.
     */
    static int bid;
    static int userID;
    static int campaignID;
    static String bid_e;
    private String referral_link;
    private String popup_shareText;
    private String whatsp_txt;
    private String inviteMail;
    /**
     * Starts as null. The mail handler adds EXTRA_SUBJECT only when this is non-null.
     */
    private String shareSubject = null;
    String email;
    String name;
    String referral_code;
    String unique_code;
    String stats_text;
    private String shareText;
    String subscriptionID;
    ProgressBar contactsProgressBar;
    LinearLayout contactsProgressBarLL;
    AlertDialog.Builder contactsAlertDialogBuilder;
    /**
     * Static, so the progress dialog can be reached after the instance that showed it. getResponse
     * hands it to ContactsAsync, and onDestroy dismisses it if it is still showing.
     */
    static AlertDialog contactsAlertDialog = null;
    SharedPreferences prefs;
    Intent intent;
    Bundle params;
    /**
     * Last value read from the UserFileWritten preference. It decides between the cached user file
     * and a network fetch.
     */
    boolean isFileWritten;
    /**
     * Set to true only by the Intent constructor. It makes buildSharingBtnUI switch context to
     * callbackContext before building anything.
     */
    boolean isCallbackActive = false;
    IRUtils irUtils;


    /**
     * No-argument constructor, needed for the platform to create the activity. It sets no fields,
     * so the share data, IRUtils and preferences stay unset on such an instance.
     */
    public SharingBtnViewClass() {

    }

    /**
     * Direct mode: every text and id comes from the bundle at once, so buildSharingBtnUI can run
     * right after construction. IRUtils must exist before any icon is made, because setCustomIcons
     * and getCustomImage call dpToPixel.
     */
    public SharingBtnViewClass(Context context, ArrayList<String> shareBtnList, Bundle params) {
        this.shareBtnList = shareBtnList;
        this.context = context;
        this.params = params;
        irUtils = new IRUtils(context);
        setActivityData();
    }

    /**
     * Callback mode: the data is loaded later by setPreferenceData from preferences, the widget
     * file and the user file, and the context comes from IxvoRaApi.
     */
    public SharingBtnViewClass(Intent intent) {

        // In callback mode, all later access to resources, preferences, files and the main looper
        // goes through this context.
        callbackContext = IxvoRaApi.getContext();
        ixvoRaApi = IxvoRaApi.getInstance(callbackContext);

        // The "IxvoRa" preferences file holds bid, bid_e, subscriptionID and the WidgetFileWritten
        // and UserFileWritten flags. setPreferenceData and the loader read it, and writeToFile
        // writes it.
        prefs = callbackContext.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);

        this.intent = intent;
        isCallbackActive = true;

        if (null == this.irUtils) {
            this.irUtils = new IRUtils(callbackContext);
        }
    }

    /**
     * Runs only on an instance built with the Intent constructor, which sets prefs and intent.
     * Campaign and user data load off the main thread. The finished view is built on the main
     * looper and handed to IxvoRaApi.getSharingViewCallback.
     */
    public void setPreferenceData() {

        // bid defaults to 0 when missing and is used in the cache file names. For example, bid 7
        // reads "ir_widget_7.txt" and "ir_user_7.txt".
        bid = prefs.getInt("bid", 0);
        bid_e = prefs.getString("bid_e", null);
        subscriptionID = prefs.getString("subscriptionID", "");

        // The intent must carry this bundle extra. A campaignID of 0 (absent) means the widget
        // file's default_campaign is used instead.
        params = intent.getBundleExtra("com.ixvora.sdk.view.params");

        campaignID = params.getInt("campaignID");

        // The list is recreated on every call, so ids from an earlier call never carry over into
        // the buttons built this time.
        shareBtnList = new ArrayList<String>();

        // The work runs on a new thread because the wait loop can sleep for up to ten seconds and
        // reads files. Every toast and view step is posted back to the main looper from here.
        new Thread(new Runnable() {
            public void run() {

                try {
                    JSONObject widgetDetails = null;

                    // wait up to ten seconds for the widget file to be written
                    for (int j = 0; j < 10; j++) {

                        // The flag is read again on each pass, and the widget file is read only
                        // once the flag is true. If it never turns true within the ten passes,
                        // widgetDetails stays null and the campaign error path below runs.
                        boolean isFileWritten = prefs.getBoolean("WidgetFileWritten", false);

                        if (isFileWritten) {
                            widgetDetails = ixvoRaApi.getFileDetails("ir_widget_" + String.valueOf(bid) + ".txt");
                            break;
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    boolean widgetFound = false;
                    if (widgetDetails != null) {
                        widgetFound = true;
                        try {
                            // A missing "campaigns" key shows the error toast but does not stop
                            // this thread. The length check below then decides whether a campaign
                            // can be chosen.
                            campaigns = widgetDetails.getJSONArray("campaigns");
                        } catch (JSONException e) {
                            // Toasts need a Looper thread, so the message is posted to the main
                            // looper from this background thread.
                            Handler mainHandler = new Handler(callbackContext.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Looks up the string resource "ir_err_msg" by name. If the
                                    // resource is missing (id 0), empty or the literal text
                                    // "null", a fixed fallback message is shown instead.
                                    int errorMsgID = callbackContext.getResources().getIdentifier("ir_err_msg", "string", callbackContext.getPackageName());

                                    if (errorMsgID != 0) {
                                        String errorMsg = callbackContext.getResources().getString(errorMsgID);

                                        if (errorMsg.isEmpty() || errorMsg.equals(null) || errorMsg.equals("null")) {
                                            Toast.makeText(callbackContext, "Something went wrong", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(callbackContext, errorMsgID, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(callbackContext, "Something went wrong", Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);
                            e.printStackTrace();
                        }

                        // An empty or missing campaigns array leaves campaignInfo null, which
                        // leads to the error toast and finish below.
                        if (campaigns != null && campaigns.length() > 0) {

                            if (campaignID == 0) {
                                // The default is written into the static campaignID, so the
                                // user-stats lookup, setInfo and the loader's query all use the
                                // same campaign afterwards.
                                campaignID = widgetDetails.getInt("default_campaign");
                            }

                            if (campaignID != 0) {

                                // Linear search that stops at the first entry whose "campaignID"
                                // equals the wanted id. For example, with campaignID 12, the
                                // entries are scanned until one holds 12, and that object becomes
                                // campaignInfo.
                                for (int i = 0; i < campaigns.length(); i++) {
                                    JSONObject campaignsData = campaigns.getJSONObject(i);
                                    if (campaignID == campaignsData.getInt("campaignID")) {
                                        campaignInfo = campaignsData;
                                        break;
                                    }
                                }

                            }
                        }

                    } else {
                        ixvoRaApi.ir_myLog("InShrScrn", "widget file not writtenIR!!!!");
                    }

                    // A null campaignInfo means no widget file, no campaigns or no matching id.
                    // The thread ends here before any view is built, so getSharingViewCallback is
                    // never called.
                    if (campaignInfo == null) {

                        if (!widgetFound) {
                            ixvoRaApi.ir_myLog("InShrScrn", "Campaign Id not matchedIR!!!!");
                        }
                        Handler mainHandler = new Handler(callbackContext.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                int errorMsgID = callbackContext.getResources().getIdentifier("ir_err_msg", "string", callbackContext.getPackageName());

                                if (errorMsgID != 0) {
                                    String errorMsg = callbackContext.getResources().getString(errorMsgID);

                                    if (errorMsg.isEmpty() || errorMsg.equals(null) || errorMsg.equals("null")) {
                                        Toast.makeText(callbackContext, "Something went wrong", Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(callbackContext, errorMsgID, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(callbackContext, "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                        finish();
                        return;
                    } else {
                        // All five keys must exist. A missing one throws JSONException, which the
                        // outer catch turns into an early return without a view.
                        popup_shareText = campaignInfo.getString("shareText");
                        whatsp_txt = campaignInfo.getString("whatsapp");
                        // Html.fromHtml parses the markup and String.valueOf keeps only the
                        // resulting text, so inviteMail holds the mail body without its HTML tags.
                        inviteMail = String.valueOf(Html.fromHtml(campaignInfo.getString("inviteMail")));
                        shareSubject = campaignInfo.getString("inviteMailSubj");
                        shareBtnArray = campaignInfo.getJSONArray("shareBtns");

                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    // Without the campaign's texts and buttons there is no view to build.
                    return;
                }


                // writeToFile sets this flag after a successful user-details fetch. Once set,
                // later runs read the cached file instead of calling the network.
                isFileWritten = prefs.getBoolean("UserFileWritten", false);

                if (isFileWritten) {

                    JSONObject userDetails = null;
                    JSONObject userStatsDetails = null;

                    try {
                        // userStats2 holds one object per campaign, keyed by the id as a string.
                        // For example, campaignID 12 reads the key "12".
                        userDetails = ixvoRaApi.getFileDetails("ir_user_" + String.valueOf(bid) + ".txt");
                        userStats = userDetails.getJSONObject("userStats2");
                        userStatsDetails = userStats.getJSONObject("" + campaignID);
                    } catch (JSONException e) {
                        // Missing user keys in the cached file fall back to a fresh network fetch.
                        // The loader is built and forced on the main looper, and it calls setInfo
                        // when the answer arrives.
                        if (userStats == null || userStatsDetails == null) {
                            Handler mainHandler = new Handler(callbackContext.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    onCreateLoader(0, params).forceLoad();

                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    } catch (Exception e) {
                        // Any other failure only sets showShareScreen. The view below is still
                        // built, with the campaign texts left unfilled.
                        e.printStackTrace();
                        IxvoRaApi.showShareScreen = true;

                    }

                    if (userStats != null && userStatsDetails != null) {
                        // On this path setInfo runs on the background thread, which is why setInfo
                        // posts its toast through a Handler.
                        setInfo(userDetails);
                    }

                } else {

                    // No cached user file yet, so user details are fetched through the loader,
                    // which is started on the main looper. This instance is never attached, so it
                    // has no looper or loader manager of its own.
                    try {
                        Handler mainHandler = new Handler(callbackContext.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                onCreateLoader(0, params).forceLoad();

                            }
                        };
                        mainHandler.post(myRunnable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Converts the campaign's shareBtns entries into the id list that
                // buildSharingBtnUI checks. An entry that cannot be read as a string is logged and
                // skipped.
                for (int i = 0; i < shareBtnArray.length(); i++) {
                    try {
                        shareBtnList.add(shareBtnArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The view is created on the main looper because views must be built on the UI
                // thread. When user details come from the loader, setInfo may finish after this.
                // The click handlers still read the filled texts, because they read the fields
                // only at tap time.
                Handler mainHandler = new Handler(callbackContext.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        View view = buildSharingBtnUI();
                        IxvoRaApi.getSharingViewCallback(view);

                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }


    /**
     * Bundle.getInt returns 0 and getString returns null for absent keys. A missing campaignID
     * therefore reads as 0, and missing texts read as null.
     */
    private void setActivityData() {
        bid = params.getInt("bid");
        bid_e = params.getString("bid_e");
        userID = params.getInt("userID");
        campaignID = params.getInt("campaignID");
        referral_link = params.getString("referral_link");
        popup_shareText = params.getString("popup_shareText");
        inviteMail = params.getString("inviteMail");
        whatsp_txt = params.getString("whatsp_txt");
        shareSubject = params.getString("shareSubject");
    }

    /**
     * Builds and returns the root container cnt. It also sets the typeface field type, which the
     * contact-sync dialog uses later for its message.
     */
    public View buildSharingBtnUI() {
        // In callback mode the view must use the context taken from IxvoRaApi. This swap
        // has to happen before any helper below reads context.
        if (isCallbackActive) {
            context = callbackContext;
        }

        // "ir_fontStyle" is an optional string resource naming a font file in assets. If the
        // resource is absent or empty, the default typeface is used.
        int typefaceFont = context.getResources().getIdentifier("ir_fontStyle", "string", context.getPackageName());

        if (typefaceFont != 0) {
            String fontName = context.getString(typefaceFont);
            if (fontName.equals("") || fontName.equals(null) || fontName.isEmpty()) {
                type = Typeface.DEFAULT;
            } else {
                type = Typeface.createFromAsset(context.getAssets(), fontName);
            }
        } else {
            type = Typeface.DEFAULT; //Setting the Root Font
        }
        // The root is vertical and holds four horizontal rows, each with weightSum 3. Every icon
        // has weight 1.0, so each row splits into three equal slots.
        cnt = new LinearLayout(context);
        cnt.setOrientation(LinearLayout.VERTICAL);
        cnt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cnt.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout share = new LinearLayout(context);
        share.setOrientation(LinearLayout.HORIZONTAL);
        share.setGravity(Gravity.CENTER_HORIZONTAL);
        share.setWeightSum(3.0f);
        cnt.addView(share);

        LinearLayout share_2 = new LinearLayout(context);
        share_2.setOrientation(LinearLayout.HORIZONTAL);
        share_2.setGravity(Gravity.CENTER_HORIZONTAL);
        share_2.setWeightSum(3.0f);
        cnt.addView(share_2);

        LinearLayout share_3 = new LinearLayout(context);
        share_3.setOrientation(LinearLayout.HORIZONTAL);
        share_3.setGravity(Gravity.CENTER_HORIZONTAL);
        share_3.setWeightSum(3.0f);
        cnt.addView(share_3);

        LinearLayout share_4 = new LinearLayout(context);
        share_4.setOrientation(LinearLayout.HORIZONTAL);
        share_4.setGravity(Gravity.CENTER_HORIZONTAL);
        share_4.setWeightSum(3.0f);
        cnt.addView(share_4);

        // Counts the buttons added so far. Later buttons choose their row from it, so rows fill
        // three at a time in a fixed order: ids 16, 13, 2, 7, 3, 4, 5, 14, 8, 15, 17.
        int countBtns = 0;
        int resourceID;

        ApplicationInfo appInfo;
        Drawable icon;

        // Every button follows the same rule: it is shown only if its package is installed and its
        // id is in shareBtnList. A drawable resource with the given name, here "ir_contacts",
        // replaces the app's own icon.
        appInfo = appInfo("com.android.providers.contacts");
        if (appInfo != null && shareBtnList.contains("16")) {
            resourceID = checkForDrawableResource("ir_contacts");
            if (resourceID != 0) {
                contact_sync_icon = setCustomIcons(contact_sync_icon, resourceID);
            } else {

                icon = appInfo.loadIcon(context.getPackageManager());
                contact_sync_icon = getCustomImage();
                contact_sync_icon.setImageDrawable(icon);
            }

            share.addView(contact_sync_icon);
            countBtns++;
        }

        appInfo = appInfo("com.whatsapp");
        // The first three buttons checked always go to the first row, because at most three of
        // them can be present.
        if (appInfo != null && shareBtnList.contains("13")) {
            resourceID = checkForDrawableResource("ir_whatsapp");
            if (resourceID != 0) {
                whatsapp_icon = setCustomIcons(whatsapp_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                whatsapp_icon = getCustomImage();
                whatsapp_icon.setImageDrawable(icon);
            }
            share.addView(whatsapp_icon);
            countBtns++;
        }

        appInfo = appInfo("com.google.android.gm");
        if (appInfo != null && shareBtnList.contains("2")) {
            resourceID = checkForDrawableResource("ir_gmail");
            if (resourceID != 0) {
                gmail_icon = setCustomIcons(gmail_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                gmail_icon = getCustomImage();
                gmail_icon.setImageDrawable(icon);
            }
            share.addView(gmail_icon);
            countBtns++;
        }

        appInfo = appInfo("com.facebook.orca");
        if (appInfo != null && shareBtnList.contains("7")) {
            resourceID = checkForDrawableResource("ir_messenger");
            if (resourceID != 0) {
                messenger_icon = setCustomIcons(messenger_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                messenger_icon = getCustomImage();
                messenger_icon.setImageDrawable(icon);
            }

            // From the fourth button on, the row depends on the count. For example, if only two
            // earlier buttons were shown, countBtns is 2 and this one becomes the third icon of
            // the first row. With 3 it starts the second row.
            if (countBtns > 2) {
                share_2.addView(messenger_icon);
                countBtns++;
            } else {
                share.addView(messenger_icon);
                countBtns++;
            }

        }

        appInfo = appInfo("com.facebook.katana");
        if (appInfo != null && shareBtnList.contains("3")) {
            resourceID = checkForDrawableResource("ir_facebook");
            if (resourceID != 0) {
                fb_icon = setCustomIcons(fb_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                fb_icon = getCustomImage();
                fb_icon.setImageDrawable(icon);
            }

            if (countBtns > 2) {
                share_2.addView(fb_icon);
                countBtns++;
            } else {
                share.addView(fb_icon);
                countBtns++;
            }
        }

        appInfo = appInfo("com.twitter.android");
        if (appInfo != null && shareBtnList.contains("4")) {
            resourceID = checkForDrawableResource("ir_twitter");
            if (resourceID != 0) {
                twitter_icon = setCustomIcons(twitter_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                twitter_icon = getCustomImage();
                twitter_icon.setImageDrawable(icon);
            }

            if (countBtns > 2) {
                share_2.addView(twitter_icon);
                countBtns++;
            } else {
                share.addView(twitter_icon);
                countBtns++;
            }
        }

        appInfo = appInfo("com.linkedin.android");
        if (appInfo != null && shareBtnList.contains("5")) {
            resourceID = checkForDrawableResource("ir_linked_in");
            if (resourceID != 0) {
                li_icon = setCustomIcons(li_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                li_icon = getCustomImage();
                li_icon.setImageDrawable(icon);

            }

            // Buttons from here on can reach the third row. For example, with countBtns at 6, both
            // earlier rows are full and this icon opens share_3.
            if (countBtns > 5) {
                share_3.addView(li_icon);
                countBtns++;
            } else if (countBtns > 2) {
                share_2.addView(li_icon);
                countBtns++;
            } else {
                share.addView(li_icon);
                countBtns++;
            }
        }

        // The default SMS app is asked for only on API 19 and above, so older devices never show
        // the SMS button (id 14).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
            appInfo = appInfo(defaultSmsPackageName);
            if (appInfo != null && shareBtnList.contains("14")) {
                resourceID = checkForDrawableResource("ir_sms");
                if (resourceID != 0) {
                    sms_icon = setCustomIcons(sms_icon, resourceID);
                } else {
                    icon = appInfo.loadIcon(context.getPackageManager());
                    sms_icon = getCustomImage();
                    sms_icon.setImageDrawable(icon);
                }

                if (countBtns > 5) {
                    share_3.addView(sms_icon);
                    countBtns++;
                } else if (countBtns > 2) {
                    share_2.addView(sms_icon);
                    countBtns++;
                } else {
                    share.addView(sms_icon);
                    countBtns++;
                }
            }
        }

        appInfo = appInfo("com.google.android.apps.plus");
        if (appInfo != null && shareBtnList.contains("8")) {
            resourceID = checkForDrawableResource("ir_google_plus");
            if (resourceID != 0) {
                gp_icon = setCustomIcons(gp_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                gp_icon = getCustomImage();
                gp_icon.setImageDrawable(icon);
            }

            if (countBtns > 5) {
                share_3.addView(gp_icon);
                countBtns++;
            } else if (countBtns > 2) {
                share_2.addView(gp_icon);
                countBtns++;
            } else {
                share.addView(gp_icon);
                countBtns++;
            }
        }
        appInfo = appInfo("com.pinterest");
        if (appInfo != null && shareBtnList.contains("15")) {
            resourceID = checkForDrawableResource("ir_pinterest");
            if (resourceID != 0) {
                pi_icon = setCustomIcons(pi_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                pi_icon = getCustomImage();
                pi_icon.setImageDrawable(icon);
            }

            // With at most eleven buttons, the fourth row receives only the last two, and only
            // when nine earlier buttons fill rows one to three.
            if (countBtns > 8) {
                share_4.addView(pi_icon);
                countBtns++;
            } else if (countBtns > 5) {
                share_3.addView(pi_icon);
                countBtns++;
            } else if (countBtns > 2) {
                share_2.addView(pi_icon);
                countBtns++;
            } else {
                share.addView(pi_icon);
                countBtns++;
            }
        }
        appInfo = appInfo("org.telegram.messenger");
        if (appInfo != null && shareBtnList.contains("17")) {
            resourceID = checkForDrawableResource("ir_telegram");
            if (resourceID != 0) {
                telegram_icon = setCustomIcons(telegram_icon, resourceID);
            } else {
                icon = appInfo.loadIcon(context.getPackageManager());
                telegram_icon = getCustomImage();
                telegram_icon.setImageDrawable(icon);
            }

            if (countBtns > 8) {
                share_4.addView(telegram_icon);
                countBtns++;
            } else if (countBtns > 5) {
                share_3.addView(telegram_icon);
                countBtns++;
            } else if (countBtns > 2) {
                share_2.addView(telegram_icon);
                countBtns++;
            } else {
                share.addView(telegram_icon);
                countBtns++;
            }
        }
        // pad the last row with invisible placeholders so it holds three slots
        int rem = countBtns % 3;
        // The row that gets the placeholders is chosen by the same thresholds that placed the
        // buttons, so it is the last, partly filled row. For example, countBtns 4 gives rem 1 and
        // two placeholders in share_2, countBtns 5 gives one, and 9 gives none.
        if (rem != 0) {
            ImageView dummyIV = getCustomImage();
            dummyIV.setVisibility(View.INVISIBLE);
            if (countBtns < 3) {
                share.addView(dummyIV);
            } else if (countBtns < 6) {
                share_2.addView(dummyIV);
            } else if (countBtns < 9) {
                share_3.addView(dummyIV);
            } else if (countBtns < 12) {
                share_4.addView(dummyIV);
            }
            if (rem == 1) {
                ImageView dummyImg = getCustomImage();
                dummyImg.setVisibility(View.INVISIBLE);
                if (countBtns < 3) {
                    share.addView(dummyImg);
                } else if (countBtns < 6) {
                    share_2.addView(dummyImg);
                } else if (countBtns < 9) {
                    share_3.addView(dummyImg);
                } else if (countBtns < 12) {
                    share_4.addView(dummyImg);
                }
            }
        }

        // Listeners are attached on a later main-looper turn, after this method has returned cnt.
        // A tap before that turn runs does nothing.
        setSharingBtnAction();

        return cnt;
    }


    /**
     * Posts the listener setup to the looper of context. Only icons that buildSharingBtnUI created
     * get a listener, and each listener reads the text fields when it is tapped, not when it is
     * attached.
     */
    public void setSharingBtnAction() {
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (whatsapp_icon != null) {
                    whatsapp_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.whatsapp");
                            // Each channel appends its own "?r=" tag to the referral link. For
                            // example, a link L becomes "L?r=wa" here, and trackInvite records the
                            // same channel under its label.
                            shareText = whatsp_txt + "\n" + referral_link+"?r=wa";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("watsapp");
                        }
                    });
                }

                if (gmail_icon != null) {
                    gmail_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            // Sends inviteMail as the body with type text/html. No referral link
                            // is appended, so the link reaches the mail only through the
                            // "{referral link}" placeholder that setInfo fills.
                            sharingIntent.setType("text/html");
                            sharingIntent.setPackage("com.google.android.gm");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteMail);
                            if (shareSubject != null) {
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                            }
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("email");
                        }
                    });
                }

                if (contact_sync_icon != null) {
                    contact_sync_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Does not share text. It starts the READ_CONTACTS permission flow
                            // and, once granted, the contact sync.
                            getRunTimePermission();
                        }
                    });
                }

                if (messenger_icon != null) {
                    messenger_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.facebook.orca");
                            shareText = popup_shareText + "\n" + referral_link+"?r=fb";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("fbMessage");
                        }
                    });
                }

                if (fb_icon != null) {
                    fb_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.facebook.katana");
                            shareText = popup_shareText + "\n" + referral_link+"?r=fb";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("fbShare");
                        }
                    });
                }

                if (twitter_icon != null) {
                    twitter_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.twitter.android");
                            shareText = popup_shareText + "\n" + referral_link+"?r=tw";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("tweet");

                        }
                    });
                }

                if (li_icon != null) {
                    li_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.linkedin.android");
                            shareText = popup_shareText + "\n" + referral_link+"?r=li";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("linkedin");
                        }
                    });
                }

                if (gp_icon != null) {
                    gp_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.google.android.apps.plus");
                            // This channel adds a trailing space instead of an "?r=" tag after the
                            // link.
                            shareText = popup_shareText + "\n" + referral_link+" ";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("gShare");
                        }
                    });
                }
                if (pi_icon != null) {
                    pi_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("com.pinterest");
                            shareText = popup_shareText + "\n" + referral_link+"?r=pi";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("pinterest");
                        }
                    });
                }
                if (sms_icon != null) {
                    sms_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The default SMS package is looked up again at tap time. Below API 19
                            // the tap does nothing, but the button is never built there anyway.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext());
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.setPackage(defaultSmsPackageName);
                                shareText = popup_shareText + "\n" + referral_link+"?r=sms ";
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                IxvoRaApi.getInstance(context).trackInvite("sms");
                            }
                        }
                    });
                }
                if (telegram_icon != null) {
                    telegram_icon.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.setPackage("org.telegram.messenger");
                            // Uses whatsp_txt, not popup_shareText, together with its own "?r=tl"
                            // tag.
                            shareText = whatsp_txt + "\n" + referral_link+"?r=tl ";
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
                            IxvoRaApi.getInstance(context).trackInvite("telegram");
                        }
                    });
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns null when the package is not installed and logs the miss. Callers treat null as
     * "hide this button".
     */
    private ApplicationInfo appInfo(String package_name) {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(context.getClass().getName(), package_name+" not available", e);
        }
        return appInfo;
    }


    /**
     * Returns 0 when the app has no drawable with this name. Callers use 0 to fall back to the
     * installed app's own icon.
     */
    public int checkForDrawableResource(String resourceName) {
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    /**
     * The passed ImageView is never reused: a new one is made and returned, so callers must assign
     * the result back to their field. The icon gets 8dp margins, weight 1.0, a transparent
     * background and the square size from getHeightWidth.
     */
    public ImageView setCustomIcons(ImageView iv, int resourceID) {

        int pixel8dp = irUtils.dpToPixel(8);
        iv = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);

        params.width = params.height = getHeightWidth();

        iv.setLayoutParams(params);
        iv.setBackgroundColor(Color.TRANSPARENT);
        iv.setImageResource(resourceID);

        return iv;
    }

    /**
     * Returns a pixel size of 48 times the screen density rounded down to the nearest half. For
     * example, density 2.75 falls in the 2.5 to 3.0 band and gives 120. Densities below 1.0 or
     * from 4.5 up give 72.
     */
    public int getHeightWidth() {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 1.0f && density < 1.5) {
            return 48;
        } else if (density >= 1.5 && density < 2.0f) {
            return 72;
        } else if (density >= 2.0f && density < 2.5) {
            return 96;
        } else if (density >= 2.5 && density < 3.0f) {
            return 120;
        } else if (density >= 3.0f && density < 3.5) {
            return 144;
        } else if (density >= 3.5 && density < 4.0f) {
            return 168;
        } else if (density >= 4.0f && density < 4.5) {
            return 192;
        }
        return 72;
    }

    /**
     * Makes an ImageView with the same margins, weight and square size as setCustomIcons, but no
     * image. It serves as the fallback holder for app icons and, once made invisible, as a padding
     * slot.
     */
    public ImageView getCustomImage() {
        int pixel8dp = irUtils.dpToPixel(8);
        ImageView dummyIV = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);

        float density = context.getResources().getDisplayMetrics().density;

        if (density >= 1.0f && density < 1.5) {
            params.width = params.height = getHeightWidth();
        } else if (density >= 1.5 && density < 2.0f) {
            params.width = params.height = getHeightWidth();
        } else if (density >= 2.0f && density < 2.5) {
            params.width = params.height = getHeightWidth();
        } else if (density >= 2.5 && density < 3.0f) {
            params.width = params.height = getHeightWidth();
        } else if (density >= 3.0f && density < 3.5) {
            params.width = params.height = getHeightWidth();
        } else if (density >= 3.5 && density < 4.0f) {
            params.width = params.height = getHeightWidth();
        } else if (density >= 4.0f && density < 4.5) {
            params.width = params.height = getHeightWidth();
        } else {
            params.width = params.height = getHeightWidth();
        }

        dummyIV.setLayoutParams(params);

        return dummyIV;
    }

    /**
     * Continues only when requestContacts reports the permission as already held. It then shows a
     * non-cancelable progress dialog and starts PhoneContacts. When permission must first be
     * requested, the sync starts from onRequestPermissionsResult instead.
     */
    private void getRunTimePermission() {
        Boolean result = requestContacts();
        if (result == true) {
            contactsProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleInverse);
            contactsProgressBar.setIndeterminate(true);

            contactsProgressBarLL = new LinearLayout(context);
            contactsProgressBarLL.setOrientation(LinearLayout.HORIZONTAL);
            contactsProgressBarLL.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contactsProgressBarLL.setBackgroundColor(Color.WHITE);
            contactsProgressBarLL.setGravity(Gravity.CENTER);
            contactsProgressBarLL.setPadding(0, 30, 0, 30);
            contactsProgressBarLL.addView(contactsProgressBar);

            TextView messageTV = new TextView(context);

            // The optional string resource "ir_contactSync_loading_message" sets the wait text. If
            // it is missing, empty or the literal "null", "Please wait..." is used.
            int msgID = context.getResources().getIdentifier("ir_contactSync_loading_message", "string", context.getPackageName());

            if (msgID != 0) {
                String msg = context.getResources().getString(msgID);
                if (msg.isEmpty() || msg.equals(null) || msg.equals("null")) {
                    messageTV.setText("Please wait...");
                } else {
                    messageTV.setText(msg);
                }
            } else {
                messageTV.setText("Please wait...");
            }

            messageTV.setTextColor(Color.GRAY);
            messageTV.setTypeface(null, Typeface.BOLD);
            messageTV.setBackgroundColor(Color.WHITE);
            messageTV.setPadding(30, 0, 0, 0);
            messageTV.setTextSize(14);
            messageTV.setGravity(Gravity.CENTER_VERTICAL);
            // This overrides the bold style set a few lines above with the font chosen in
            // buildSharingBtnUI.
            messageTV.setTypeface(type);
            contactsProgressBarLL.addView(messageTV);

            contactsAlertDialogBuilder = new AlertDialog.Builder(context);

            contactsAlertDialogBuilder.setView(contactsProgressBarLL)
                    .setCancelable(false);
            // Stored in the static field so that getResponse can pass it to ContactsAsync and
            // onDestroy can dismiss it.
            contactsAlertDialog = contactsAlertDialogBuilder.create();

            contactsAlertDialog.show();

            ixvoRaApi.ir_myLog("Contacts", " Permission granted");
            new PhoneContacts(context, contactInterface);
        }
    }

    /**
     * Returns true when the device is below API 23 or the permission is already granted. Otherwise
     * it asks for READ_CONTACTS, first showing a rationale dialog when the platform says one is
     * due, and returns false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Boolean requestContacts() {

        int currentAPIVersion = Build.VERSION.SDK_INT;

        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Casts context to Activity, so on API 23 and above a missing permission requires
                // context to be an Activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_CONTACTS)) {
                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("Read contact permission is necessary to get contact list!!!");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSIONS_REQUEST);
                        }
                    });
                    android.support.v7.app.AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.READ_CONTACTS}, READ_CONTACTS_PERMISSIONS_REQUEST);
                }
                return false;
            } else
                return true;
        } else {
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_CONTACTS_PERMISSIONS_REQUEST: {
                // Only the first grant result is checked, because the request asks for
                // READ_CONTACTS alone. No progress dialog is shown on this path before
                // PhoneContacts starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new PhoneContacts(context, contactInterface);
                } else {
                    ixvoRaApi.ir_myLog("READ_CONTACTS_PERMI", "Denied");
                }
                break;
            }
        }
    }

    /**
     * Keeps the contact data and starts ContactsAsync with it serialized as JSON, together with
     * the shared ids and the progress dialog.
     */
    public void getResponse(JSONObject data) throws JSONException {

        irContactSyncData = data;
        new ContactsAsync(irContactSyncData.toString(), bid, bid_e, context, userID, campaignID, contactsAlertDialog).startAsync();

    }

    /**
     * Builds a loader bound to IxvoRaApi.getActivity(). setPreferenceData calls this directly and
     * forces it. Its useful output is not the returned value but the preference, file and setInfo
     * side effects.
     */
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<JSONObject>(IxvoRaApi.getActivity()) {

            @Override
            protected void onStartLoading() {
                // No result is cached, so every start triggers a fresh network load.
                forceLoad();
            }

            @Override

            public JSONObject loadInBackground() {
                // Identity values are read fresh from preferences. subscriptionID and campaignID
                // come from this instance's fields, which setPreferenceData sets.
                final SharedPreferences prefs = IxvoRaApi.getActivity().getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
                int bid = prefs.getInt("bid", 0);
                String bid_e = prefs.getString("bid_e", null);
                String android_id = prefs.getString("android_id", null);
                String email = prefs.getString("email", "");
                String fname = prefs.getString("fname", "");
                String mobile = prefs.getString("mobile", "");
                String customValues = prefs.getString("customValues", "");

                HttpURLConnection conn = null;

                try {
                    // appendQueryParameter encodes each value. campaignID is added only when it is
                    // non-zero, and android_id only when it is stored.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.api-host.example")
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("mobile", mobile)
                            .appendQueryParameter("fname", fname)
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
                    // Waits up to 15 seconds to connect and 10 seconds for each read. A timeout
                    // throws and takes the catch path below.
                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream response = conn.getInputStream();

                    Reader reader = new InputStreamReader(response, "UTF-8");

                    StringBuilder sb = new StringBuilder();
                    char[] chars = new char[256];
                    int c;
                    // Reads the body in 256-character chunks until read returns -1, decoding it as
                    // UTF-8.
                    while ((c = reader.read(chars)) != -1) {
                        sb.append(chars, 0, c);
                    }

                    final JSONObject userDetails = new JSONObject(sb.toString());

                    if (userDetails != null) {
                        String auth = userDetails.getString("Authentication");
                        final int userID = userDetails.getInt("userID");
                        // The answer counts as valid only when Authentication is "success" and
                        // userID is non-zero. Otherwise showShareScreen is set, the host activity
                        // finishes and the loader returns null.
                        if (auth.equals("success") && userID != 0) {

                            SharedPreferences.Editor settings = prefs.edit();
                            settings.putString("email", userDetails.getString("email"));
                            settings.putString("fname", userDetails.getString("fname"));
                            settings.putString("mobile", userDetails.getString("mobile"));

                            // commit writes synchronously, which is acceptable here because this
                            // runs on the loader's background thread.
                            settings.commit();

                            // Caches the whole answer as "ir_user_<bid>.txt" and sets
                            // UserFileWritten, so the next setPreferenceData reads this file
                            // instead of calling the network.
                            writeToFile(String.valueOf(userDetails),String.valueOf(bid));
                            Handler mainHandler = new Handler(IxvoRaApi.getActivity().getMainLooper());
                                            Runnable myRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // setInfo is posted to the main looper so the text
                                                    // fields are filled after the answer is cached.
                                                    setInfo(userDetails);
                                                }
                                            };
                                            mainHandler.post(myRunnable);
                        } else {
                            ixvoRaApi.ir_myLog("INShrScrn", "Improper response from user details");
                            ixvoRaApi.showShareScreen = true;
                            IxvoRaApi.getActivity().finish();
                            return null;
                        }
                    }
                }
                catch(Exception e){
                    Log.e(getClass().getName(), "Exception processing remote request ", e);
                    // A failed or unreadable answer ends the share activity like an improper one.
                    ixvoRaApi.showShareScreen = true;
                    IxvoRaApi.getActivity().finish();
                }
                // Always returns null, because the data has already gone out through setInfo, the
                // preferences and the cache file.
                return null;

            }
        };

    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        // Removes the loader by its id once a load finishes, so a later start creates a new one.
        getSupportLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Writes into the app's private storage using callbackContext, so it works only in callback
     * mode. Any failure sets showShareScreen, shows the error toast and finishes the host
     * activity.
     */
    private void writeToFile(String data, String bid) {
        try {
            String filename = "ir_user_"+bid+".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(callbackContext.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("UserFileWritten", true);
            editor.commit();
        }
        catch (Exception e) {
            Log.e("Exception (VCCUD)", "File write failed: !!!!!!!!!!!!" + e);
            ixvoRaApi.showShareScreen = true;

            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    int errorMsgID = context.getResources().getIdentifier("ir_err_msg", "string", context.getPackageName());

                    if (errorMsgID != 0) {
                        String errorMsg = context.getResources().getString(errorMsgID);

                        if (errorMsg.isEmpty() || errorMsg.equals(null) || errorMsg.equals("null")) {
                            Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, errorMsgID, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
            };
            mainHandler.post(myRunnable);
            IxvoRaApi.getActivity().finish();

        }
    }

    /**
     * Copies the user's id, email, name and codes into fields, then fills the placeholders in the
     * four share texts. Those texts must already be set, from campaignInfo or setActivityData,
     * before this runs.
     */
    public void setInfo(JSONObject userDetails) {
        try {
            userID = userDetails.getInt("userID");
            email = userDetails.getString("email");
            name = userDetails.getString("fname");
            referral_code = userDetails.getString("referral_code");
            JSONObject userStatsDetails = null;
            JSONObject userStats = null;
            try {
                userStats = userDetails.getJSONObject("userStats2");
                // Per-campaign stats are looked up under the campaign id as a string. If any stats
                // key is missing, the toast is shown and the host activity finishes, but
                // substitution below still runs with the current field values.
                userStatsDetails = userStats.getJSONObject("" + campaignID);
                referral_link = userStatsDetails.getString("referral_link");
                unique_code = userStatsDetails.getString("unique_code");
                stats_text = userStatsDetails.getString("referral_stats");
            } catch (Exception e) {
                e.printStackTrace();
                ixvoRaApi.ir_myLog("INShrScrn", "Parameter missing in response from user details");
                // A Toast needs a Looper thread, and this can run on a background thread.
                Handler mainHandler = new Handler(callbackContext.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int errorMsgID = callbackContext.getResources().getIdentifier("ir_err_msg", "string", callbackContext.getPackageName());

                        if (errorMsgID != 0) {
                            String errorMsg = callbackContext.getResources().getString(errorMsgID);

                            if (errorMsg.isEmpty() || errorMsg.equals(null) || errorMsg.equals("null")) {
                                Toast.makeText(callbackContext, "Something went wrong", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(callbackContext, errorMsgID, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(callbackContext, "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                mainHandler.post(myRunnable);
                ixvoRaApi.showShareScreen = true;
                IxvoRaApi.getActivity().finish();

            }

            // replace template placeholders in the share texts
            if (unique_code != null && !unique_code.equals("null")) {
                // For example, with unique_code "AB12", the text "Use {unique code}" becomes "Use
                // AB12". A null or "null" value removes the placeholder instead.
                inviteMail = inviteMail.replace("{unique code}", unique_code);
                shareSubject = shareSubject.replace("{unique code}", unique_code);
                popup_shareText = popup_shareText.replace("{unique code}", unique_code);
                whatsp_txt = whatsp_txt.replace("{unique code}", unique_code);
            } else {
                inviteMail = inviteMail.replace("{unique code}", "");
                shareSubject = shareSubject.replace("{unique code}", "");
                popup_shareText = popup_shareText.replace("{unique code}", "");
                whatsp_txt = whatsp_txt.replace("{unique code}", "");
            }

            // The referral link, referrer code, name and email blocks follow the same rule. A
            // usable value replaces every occurrence of its placeholder in all four texts, and an
            // unusable one replaces it with an empty string.
            if (referral_link != null && !referral_link.equals("null")) {
                inviteMail = inviteMail.replace("{referral link}", referral_link);
                shareSubject = shareSubject.replace("{referral link}", referral_link);
                popup_shareText = popup_shareText.replace("{referral link}", referral_link);
                whatsp_txt = whatsp_txt.replace("{referral link}", referral_link);
            } else {
                inviteMail = inviteMail.replace("{referral link}", "");
                shareSubject = shareSubject.replace("{referral link}", "");
                popup_shareText = popup_shareText.replace("{referral link}", "");
                whatsp_txt = whatsp_txt.replace("{referral link}", "");
            }
            if (referral_code != null && !referral_code.equals("null")) {
                inviteMail = inviteMail.replace("{referrer code}", referral_code);
                shareSubject = shareSubject.replace("{referrer code}", referral_code);
                popup_shareText = popup_shareText.replace("{referrer code}", referral_code);
                whatsp_txt = whatsp_txt.replace("{referrer code}", referral_code);
            } else {
                inviteMail = inviteMail.replace("{referrer code}", "");
                shareSubject = shareSubject.replace("{referrer code}", "");
                popup_shareText = popup_shareText.replace("{referrer code}", "");
                whatsp_txt = whatsp_txt.replace("{referrer code}", "");
            }
            if (name != null && !name.equals("null")) {
                inviteMail = inviteMail.replace("{customer name}", name);
                shareSubject = shareSubject.replace("{customer name}", name);
                popup_shareText = popup_shareText.replace("{customer name}", name);
                whatsp_txt = whatsp_txt.replace("{customer name}", name);
            } else {
                inviteMail = inviteMail.replace("{customer name}", "");
                shareSubject = shareSubject.replace("{customer name}", "");
                popup_shareText = popup_shareText.replace("{customer name}", "");
                whatsp_txt = whatsp_txt.replace("{customer name}", "");
            }
            if (email != null && !email.equals("null")) {
                inviteMail = inviteMail.replace("{customer email}", email);
                shareSubject = shareSubject.replace("{customer email}", email);
                popup_shareText = popup_shareText.replace("{customer email}", email);
                whatsp_txt = whatsp_txt.replace("{customer email}", email);
            } else {
                inviteMail = inviteMail.replace("{customer email}", "");
                shareSubject = shareSubject.replace("{customer email}", "");
                popup_shareText = popup_shareText.replace("{customer email}", "");
                whatsp_txt = whatsp_txt.replace("{customer email}", "");
            }
            // The click handlers build their own shareText when tapped and overwrite this value.
            shareText = referral_link + " " + popup_shareText;

        } catch (JSONException e) {

            e.printStackTrace();
            ixvoRaApi.showShareScreen = true;
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the static progress dialog if it is still showing, so it does not remain after
        // this activity is destroyed.
        if (contactsAlertDialog != null && contactsAlertDialog.isShowing()) {
            contactsAlertDialog.dismiss();
        }
    }
}
