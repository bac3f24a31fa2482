/*
 * Builds a login form for one campaign entirely in code, sends the entered details to a remote
 * service and stores the accepted user. onCreate styles the root layout from optional app
 * resources, shows a loading dialog that cannot be cancelled and starts a background thread. That
 * thread waits for a cached widget file, picks the campaign and copies its texts and flags into
 * fields. It then posts buildUI to the main thread, which creates the views and dismisses the
 * dialog; the button and editor listeners check either the mobile number or the email, depending
 * on the login type. A valid submit copies the inputs into the name, email and mobile fields and
 * calls startLogin, which runs loader 0; that loader reads those fields, and onLoadFinished checks
 * its result before saving the user to shared preferences and a private file. setProgressBar must
 * run before startLogin, because startLogin attaches the progress bar it creates.
 */
package com.ixvora.ixvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvora.ixvora.IRInterfaces.BitmapAsyncResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own loader callback; the login request always uses loader id 0, and
 * onLoadFinished destroys it so that the next attempt starts a fresh load.
 */
public class CampaignLogin extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {
    /**
     * Comes from the intent bundle, where a missing key gives 0. The background thread replaces 0
     * with the widget's default campaign, and the request sends this value only when it is
     * non-zero.
     */
    private int campaignID;
    SharedPreferences prefs;
    IxvoRaApi ixvoRaApi;
    /**
     * Read from preferences with 0 as default; it names both the widget file read here and the
     * user file written after a successful login.
     */
    private int bid;
    /**
     * May be null when the preference is absent; it is passed to the request unchanged.
     */
    private String bid_e;
    AlertDialog.Builder alertDialogBuilder;
    /**
     * The loading dialog built in onCreate; buildUI dismisses it once the form exists, and
     * onDestroy dismisses it if it is still showing.
     */
    AlertDialog alertDialog = null;
    /**
     * Written on the background thread and read on the main thread only inside the posted
     * runnable, after the thread has finished filling it in; it stays null when no campaign
     * matches.
     */
    private JSONObject campaignInfo;
    String subscriptionID;
    /**
     * Both texts are HTML shown in a dialog; the footer links and their click listeners exist only
     * when the matching text is non-empty.
     */
    private String tnc_text;
    private String hiw_text;
    /**
     * The row holding the spinner and the loading message, used as the loading dialog's content
     * view.
     */
    LinearLayout progressBarLL;
    /**
     * The typeface from the ir_fontStyle asset, or the default typeface; applied to the loading
     * message, the button and the footer links.
     */
    Typeface type;
    IRUtils irUtils;
    private int pixel8dp,pixel16dp;
    LinearLayout ir_RootLayout;
    /**
     * Created by setProgressBar and re-attached to the root layout on every login attempt.
     */
    ProgressBar pb;
    private AutoCompleteTextView nameTextView, emailTextView, mobileTextView;
    private Button registerBtnView;
    private LinearLayout ir_registerFormLayout;
    /**
     * Set from the text fields right before startLogin; the loader's background request reads them
     * to build its query.
     */
    private String name, email, mobile;
    /**
     * A value of 0 shows the matching field; any other value leaves the view out of the form,
     * though its empty text is still read on submit.
     */
    private int ir_shouldHideEmailTextView, ir_shouldHideNameTextView, ir_shouldHideMobileTextView;
    /**
     * login_form_type 0 means the campaign description is plain HTML; any other value means it is
     * an object with banner, heading and description. ir_logintype 2 selects mobile-number
     * validation, any other value selects email.
     */
    private int login_form_type, ir_logintype, ir_mobileNumberDigitLimit;
    /**
     * embeddedHTML is built in buildUI; the other strings come from the campaign's boxDesc entry.
     */
    private String embeddedHTML, simple_banner, head_text, desc_text, popup_description;
    JSONObject loginJsonData;
    /**
     * Created in buildUI only when their texts are non-empty, so they stay null otherwise.
     */
    private TextView tnc, hiw;


    /**
     * Sets up the root layout, background, digit limit, typeface and loading dialog on the main
     * thread, then hands campaign lookup to a background thread that ends by posting buildUI and
     * the form listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ir_RootLayout = new LinearLayout(this);
        ir_RootLayout.setOrientation(LinearLayout.VERTICAL);
        ir_RootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        irUtils = new IRUtils(this);
        // =================================================================
        //             Screen Backgound Image
        // =================================================================
        int shareScreenBg = getResources().getIdentifier("ir_screenBackgroundImg", "string", getPackageName());
        if (shareScreenBg != 0) {
            String screenBackground = getString(shareScreenBg);
            int ir_shareScreenDrawableBg = getResources().getIdentifier(screenBackground, "drawable", getPackageName());

            // A name with an image extension is passed to BitmapImageTask, and its callback sets
            // the returned bitmap as the background once the task finishes.
            if (screenBackground.endsWith(".jpg") || screenBackground.endsWith(".png")
                    || screenBackground.endsWith(".jpeg") || screenBackground.endsWith(".gif")) {

                new BitmapImageTask(new BitmapAsyncResponse() {
                    @Override
                    public void processFinish(Bitmap output) {
                        ir_RootLayout.setBackgroundDrawable(new BitmapDrawable(output));
                    }
                }).execute(screenBackground);

            } else if (ir_shareScreenDrawableBg != 0) {
                Drawable drawable_buttonImg = getResources().getDrawable(ir_shareScreenDrawableBg);
                ir_RootLayout.setBackgroundDrawable(drawable_buttonImg);
            } else{
                // The four values from rgba_calculate go to Color.argb in array order, so index 0
                // is used as alpha and indexes 1 to 3 as red, green and blue; below API 16 this
                // branch sets no background.
                if (screenBackground.startsWith("rgba(")) {
                    // =================================================================
                    //            RGBA Screen Background Code
                    // =================================================================
                    int[] color_bg_argb = irUtils.rgba_calculate(screenBackground);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        ir_RootLayout.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0],
                                color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));
                } else if (screenBackground.startsWith("#")) {
                    // Only the seven-character #RRGGBB form is parsed; for example "#ff8800" is
                    // used, while "#f80" or "#80ff8800" log a warning and fall back to the colour
                    // resource.
                    if (screenBackground.length() == 7)
                        ir_RootLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(screenBackground)));
                    else {
                        IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");
                        // Check if Screen Background Color exists in the colors.xml
                        int ss_bg_colorID = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                        if (ss_bg_colorID != 0) {
                            int bgColor = getResources().getColor(ss_bg_colorID);
                            // A resolved colour of 0, which is fully transparent black, counts as
                            // unset and white is used instead.
                            if (bgColor != 0)
                                ir_RootLayout.setBackgroundColor(bgColor);
                            else
                                ir_RootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                        } else
                            ir_RootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                } else {
                    // Check if Screen Background Color exists in the colors.xml
                    int ss_bg_colorID = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                    if (ss_bg_colorID != 0) {
                        int bgColor = getResources().getColor(ss_bg_colorID);
                        if (bgColor != 0)
                            ir_RootLayout.setBackgroundColor(bgColor);
                        else
                            ir_RootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    } else
                        ir_RootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                }
            }
        }//If screen background end
        else {
            // If developer has not placed background image then
            // check that we have color code or not if not then set default white color
            int defaultColor = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
            if (defaultColor != 0) {
                // If the colour lookup throws, the exception is only logged and the root keeps no
                // background colour.
                try {
                    ir_RootLayout.setBackgroundColor(getResources().getColor(defaultColor));
                } catch (Exception e) {
                    Log.i("Exception", "Color Code is empty in Colors.xml file");
                }
            } else
                ir_RootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        /***********************************************************************
         * Note: Minimum digits limit for Mobile Number (Developer can change its value)
         */

        int mobileNumberDigitLimitID = getResources().getIdentifier("ir_MobieNoDigitLimit", "integer", getPackageName());
        // Missing or non-positive values give 10. The same limit is the minimum length checked on
        // submit and the maximum length enforced by the input filter, so a valid number has
        // exactly this many characters.
        if (mobileNumberDigitLimitID != 0) {
            int digitLimit = getResources().getInteger(mobileNumberDigitLimitID);
            if (digitLimit > 0)
                ir_mobileNumberDigitLimit = digitLimit;
            else
                ir_mobileNumberDigitLimit = 10;
        } else {
            ir_mobileNumberDigitLimit = 10;
        }


        // The root is shown while still empty; buildUI fills it later and sets it again.
        setContentView(ir_RootLayout);

        // An indeterminate spinner for the loading dialog, separate from the pb field used during
        // login.
        ProgressBar progressBar = new ProgressBar(CampaignLogin.this, null, android.R.attr.progressBarStyleInverse);
        progressBar.setIndeterminate(true);


        //Check to support font feature on screen
        int typefaceFont = getResources().getIdentifier("ir_fontStyle", "string", getPackageName());
        if (typefaceFont != 0) {
            String fontName = getString(typefaceFont);


            // An empty font name keeps the default typeface; any other value is loaded from the
            // assets folder as a font path.
            if (fontName.equals("") || fontName.equals(null) || fontName.isEmpty()) {
                type = Typeface.DEFAULT;
            } else {
                type = Typeface.createFromAsset(getAssets(), fontName);
            }


        } else {
            type = Typeface.DEFAULT;
        }

        progressBarLL = new LinearLayout(this);
        progressBarLL.setOrientation(LinearLayout.HORIZONTAL);
        progressBarLL.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        progressBarLL.setBackgroundColor(Color.WHITE);
        progressBarLL.setGravity(Gravity.CENTER);

        // The 30-pixel padding is in raw pixels, not density-independent units.
        progressBarLL.setPadding(0, 30, 0, 30);
        progressBarLL.addView(progressBar);

        TextView messageTV = new TextView(CampaignLogin.this);
        // The loading message comes from the ir_loading_message string when it exists and is
        // non-empty, otherwise from the built-in sentence.
        int loading_msgID = getResources().getIdentifier("ir_loading_message", "string", getPackageName());
        if (loading_msgID != 0) {
            String loading_msg = getResources().getString(loading_msgID);
            if (loading_msg.isEmpty() || loading_msg.equals(null))
                messageTV.setText("Please wait. Page is loading...");
            else
                messageTV.setText(loading_msg);
        } else {
            messageTV.setText("Please wait. Page is loading...");
        }

        messageTV.setTypeface(null, Typeface.BOLD);
        messageTV.setBackgroundColor(Color.WHITE);
        messageTV.setTextColor(Color.GRAY);
        messageTV.setPadding(30, 0, 0, 0);
        messageTV.setTextSize(14);
        messageTV.setGravity(Gravity.CENTER_VERTICAL);
        messageTV.setTypeface(type);

        progressBarLL.addView(messageTV);

        // setCancelable(false) keeps the user from dismissing the dialog and touching an empty
        // screen before buildUI runs.
        alertDialogBuilder = new AlertDialog.Builder(CampaignLogin.this);
        alertDialogBuilder.setView(progressBarLL).setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Must run before any login attempt, since startLogin dereferences pb.
        setProgressBar();


        ixvoRaApi = IxvoRaApi.getInstance(CampaignLogin.this);
        // All SDK state shares the "IxvoRa" preference file, which onLoadFinished and writeToFile
        // also write to.
        prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
        bid = prefs.getInt("bid", 0);
        bid_e = prefs.getString("bid_e", null);
        subscriptionID = prefs.getString("subscriptionID", "");
        Bundle params = getIntent().getBundleExtra("com.ixvora.sdk.campaignlogin.params");
        // getInt returns 0 when the bundle has no campaignID key, which later means the widget's
        // default campaign.
        campaignID = params.getInt("campaignID");


        // Runs off the main thread because the polling loop can sleep for up to ten seconds and
        // the widget file has to be read.
        new Thread(new Runnable() {
            public void run() {

                try {

                    JSONObject widgetDetails = null;
                    // Wait up to ten seconds for the widget file to be written
                    for (int j = 0; j < 10; j++) {
                        // The flag is re-read on each pass. Once it is true the file
                        // ir_widget_<bid>.txt is read, for example ir_widget_7.txt when bid is 7;
                        // after ten passes without it, widgetDetails stays null.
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
                    if (widgetDetails != null) {
                        // getJSONArray throws when the key is missing, which jumps to the catch
                        // below and leaves campaignInfo null.
                        JSONArray campaigns = widgetDetails.getJSONArray("campaigns");

                        if (campaigns.length() > 0) {
                            // An intent without a campaignID takes default_campaign; for example a
                            // default of 42 makes the loop look for the entry whose campaignID is
                            // 42.
                            if (campaignID == 0)
                                campaignID = widgetDetails.getInt("default_campaign");

                            if (campaignID != 0) {
                                // A linear scan in which the first matching entry wins, so later
                                // entries with the same ID are never used.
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
                        IxvoRaApi.ir_myLog("InCmpLogin", "widget file not writtenIR!!!!");
                    }


                    // With no matching campaign the activity finishes right away, and the return
                    // skips posting buildUI, so no form is ever built.
                    if (campaignInfo == null) {
                        // Toasts need a looper thread, so the message is posted to the main looper
                        // rather than shown from this background thread.
                        Handler mainHandler = new Handler(CampaignLogin.this.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {

                                int msgID = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                                if (msgID != 0) {
                                    String errMsg = getResources().getString(msgID);
                                    if (errMsg.equals(null) || errMsg.isEmpty())
                                        Toast.makeText(getApplicationContext(),
                                                "Something went wrong", Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(getApplicationContext(),
                                                errMsg, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                        CampaignLogin.this.finish();
                        return;
                    }
                    // Each getString or getInt throws when its key is missing, which jumps to the
                    // catch and leaves the remaining fields at their defaults.
                    tnc_text = campaignInfo.getString("tnc");
                    hiw_text = campaignInfo.getString("howItWorks");
                    ir_logintype = campaignInfo.getInt("login_type");
                    login_form_type = campaignInfo.getInt("login_form_type");
                    // For form type 0 boxDesc is read as a string; for any other type it must be
                    // an object with head_text, desc_text and simple_banner.
                    if (login_form_type == 0)
                        popup_description = campaignInfo.getString("boxDesc");
                    else {
                        loginJsonData = campaignInfo.getJSONObject("boxDesc");
                        head_text = loginJsonData.getString("head_text");
                        desc_text = loginJsonData.getString("desc_text");
                        simple_banner = loginJsonData.getString("simple_banner");
                    }

                    // Name and email fields are shown by default when the campaign gives no flag.
                    if (campaignInfo.has("hide_name"))
                        ir_shouldHideNameTextView = campaignInfo.getInt("hide_name");
                    else
                        ir_shouldHideNameTextView = 0;

                    if (campaignInfo.has("hide_email"))
                        ir_shouldHideEmailTextView = campaignInfo.getInt("hide_email");
                    else
                        ir_shouldHideEmailTextView = 0;

                    // With no hide_mobile flag, the mobile field is shown only for login type 2
                    // and hidden for every other type.
                    if (campaignInfo.has("hide_mobile"))
                        ir_shouldHideMobileTextView = campaignInfo.getInt("hide_mobile");
                    else if (ir_logintype == 2)
                        ir_shouldHideMobileTextView = 0;
                    else
                        ir_shouldHideMobileTextView = 1;

                } catch (Exception e) {
                    // After any exception the thread still goes on to post the UI, built from
                    // whatever fields were set before the failure.
                    e.printStackTrace();
                }
                // Views may only be created and changed on the main thread, so building the form
                // is posted to the main looper.
                Handler mainHandler = new Handler(CampaignLogin.this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {


                        // buildUI has to run first because it creates registerBtnView, tnc and
                        // hiw, which the listeners below are attached to.
                        buildUI();

                        registerBtnView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {

                                // All three fields are read even when hidden; a hidden field that
                                // was never shown yields an empty string.
                                name = nameTextView.getText().toString();
                                email = emailTextView.getText().toString();
                                mobile = mobileTextView.getText().toString();

                                // TextUtils.isEmpty covers both null and an empty string, so the
                                // request always sends at least an empty name.
                                if (TextUtils.isEmpty(name))
                                    name = "";

                                // Only the field that matches the login type is validated. For
                                // type 2 the number must match Patterns.PHONE and be at least the
                                // digit limit long, for example 10 characters with the default;
                                // otherwise the email must match Patterns.EMAIL_ADDRESS.
                                if (ir_logintype == 2) {
                                    if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches()
                                            || mobile.length() < ir_mobileNumberDigitLimit) {
                                        errorToast();
                                    } else {
                                        startLogin();
                                    }
                                } else {
                                    if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                        errorToast();
                                    } else {
                                        startLogin();
                                    }
                                }
                            }

                        });
                        // The same non-empty condition that made buildUI create tnc guards this
                        // listener, so tnc is never null here.
                        if (!TextUtils.isEmpty(tnc_text)) {
                            tnc.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // A fresh RelativeLayout holding a WebView is built on each
                                    // tap and shown in a dialog; its Close button has an empty
                                    // handler and only closes the dialog.
                                    RelativeLayout layout = new RelativeLayout(CampaignLogin.this);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                    WebView web = new WebView(CampaignLogin.this);
                                    // A null base URL means the HTML is loaded with no origin, so
                                    // relative links in it do not resolve.
                                    web.loadDataWithBaseURL(null, tnc_text, "text/html", "UTF-8", null);
                                    layout.addView(web, params);
                                    new AlertDialog.Builder(CampaignLogin.this)
                                            .setView(layout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).create().show();


                                }
                            });
                        }

                        // Mirrors the terms dialog for the how-it-works text, guarded by the same
                        // condition under which buildUI creates hiw.
                        if (!TextUtils.isEmpty(hiw_text)) {
                            hiw.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    RelativeLayout layout = new RelativeLayout(CampaignLogin.this);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                    WebView web = new WebView(CampaignLogin.this);
                                    web.loadDataWithBaseURL(null, hiw_text, "text/html", "utf-8", null);
                                    layout.addView(web, params);
                                    new AlertDialog.Builder(CampaignLogin.this)
                                            .setView(layout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).create().show();

                                }
                            });
                        }


                    }
                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }


    /**
     * Returns the drawable's resource ID, or 0 when the app has no drawable with that name.
     */
    public int checkForDrawableResource(String resourceName) {
        return getResources().getIdentifier(resourceName, "drawable", getPackageName());
    }

    /**
     * Creates the progress bar that is shown while the login request runs.
     */

    public void setProgressBar() {

        // The 100 by 100 size is in raw pixels; the spinner is built once here and reused on each
        // login attempt.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        pb = new ProgressBar(CampaignLogin.this, null, android.R.attr.progressBarStyleSmall);
        pb.setLayoutParams(params);
        pb.setIndeterminate(true);
    }

    /**
     * Hides the keyboard, starts the login loader and shows the progress bar.
     */

    private void startLogin() {

        // getCurrentFocus can be null when nothing has focus; the exception this causes is ignored
        // and the keyboard simply stays as it is.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }


        // initLoader only starts a new load when no loader with id 0 exists; onLoadFinished
        // destroys it so that every submit starts a new request.
        Handler mainHandler = new Handler(CampaignLogin.this.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                getSupportLoaderManager().initLoader(0, null, CampaignLogin.this);
            }
        };
        mainHandler.post(myRunnable);

        // A view can have only one parent, so the spinner is detached after an earlier attempt;
        // addView would otherwise throw on the second attempt.
        if (pb.getParent() != null)
            ((ViewGroup) pb.getParent()).removeView(pb);
        ir_RootLayout.addView(pb);
        ir_RootLayout.invalidate();
    }

    /**
     * Creates a loader that sends the entered user details to the server in the background
     * and returns the JSON response.
     * <p/>
     * onStartLoading: forces the loader to run
     */


    public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {

        // Creates the only loader this activity uses, for id 0; the bundle argument is ignored and
        // the request is built from the activity's fields.
        return new AsyncTaskLoader<JSONObject>(this) {

            @Override
            protected void onStartLoading() {
                // The loader keeps no cached result, so every start forces a new background load.
                forceLoad();
            }

            @Override
            public JSONObject loadInBackground() {
                HttpURLConnection conn = null;
                JSONObject json = null;
                try {

                    // Uri.Builder URL-encodes every value, so input such as a name with spaces or
                    // an email with a plus sign is sent intact; for example bid 7 becomes bid=7.
                    Uri.Builder builder = new Uri.Builder().scheme("https")
                            .authority("api.campaign-service.example").path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("mobile", mobile)
                            .appendQueryParameter("fname", name)
                            .appendQueryParameter("subscriptionID", subscriptionID);
                    // The campaign ID is sent only when it is non-zero, which after the lookup
                    // thread is the matched or default campaign.
                    if (campaignID != 0)
                        builder.appendQueryParameter("campaignID", campaignID + "");

                    URL url = new URL(builder.build().toString());
                    conn = (HttpURLConnection) url.openConnection();
                    // The read timeout is 10 seconds and the connect timeout 15 seconds; going
                    // past either throws an IOException, and the method then returns null.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // HttpURLConnection throws an IOException here for error statuses of 400 or
                    // above, which also ends with a null result.
                    InputStream response = conn.getInputStream();
                    Reader reader = new InputStreamReader(response, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    char[] chars = new char[256];

                    // Reads the body in 256-character chunks until end of stream and appends
                    // exactly the count read on each pass.
                    for (int c; (c = reader.read(chars)) != -1; ) {
                        sb.append(chars, 0, c);
                    }

                    // A body that is not a JSON object throws a JSONException, which the general
                    // catch logs, so the result stays null.
                    json = new JSONObject(sb.toString());
                } catch (IOException e) {
                    Log.w(getClass().getName(), "IOException processing remote request ", e);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "Exception processing remote request ", e);
                }

                // null stands for any failure to reach the server or parse its reply;
                // onLoadFinished shows the input error toast for it.
                return json;
            }
        };
    }

    /**
     * Runs on the main thread with the loader's result; this is where the server's verdict becomes
     * stored state or an error toast.
     */
    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject json) {
        // Destroying the loader first lets the next initLoader(0) create a new one rather than
        // hand back this cached result.
        getSupportLoaderManager().destroyLoader(loader.getId());
        try {
            if (json == null) {
                errorToast();
                return;
            }
            // A response without Authentication or userID throws here, and the catch below treats
            // it as rejected input too.
            String auth = json.getString("Authentication");
            int userID = json.getInt("userID");
            // Success needs Authentication to be exactly "success" and a non-zero userID;
            // "Success" or userID 0 both lead to the error toast.
            if (json == null || !auth.equals("success") || userID == 0) {
                // Authentication fails. Email is not matched.
                errorToast();
            } else {
                // Authentication success. Email is matched with some user.
                SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
                SharedPreferences.Editor settings = prefs.edit();
                settings.putString("email", json.getString("email"));
                settings.putString("fname", json.getString("fname"));
                settings.putString("mobile", json.getString("mobile"));
                settings.putBoolean("autoLogin", true);
                // apply writes asynchronously; if any of the three getString calls above throws,
                // apply is never reached and nothing is stored.
                settings.apply();

                // The whole response is saved as text in ir_user_<bid>.txt, for example
                // ir_user_7.txt when bid is 7.
                writeToFile(json + "", bid + "");
                IxvoRaApi ixvoRaApi = IxvoRaApi.getInstance(CampaignLogin.this);
                // The refer dialog is requested for the campaign ID the request used, then this
                // activity closes.
                ixvoRaApi.showReferDialog(campaignID);
                CampaignLogin.this.finish();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Error processing IxvoRa API response", e);
            errorToast();
        }

    }

    /**
     * The loader result is a plain JSONObject that this activity does not cache, so there is
     * nothing to release on reset.
     */
    public void onLoaderReset(Loader<JSONObject> jsonObjectLoader) {
    }


    /**
     * MODE_PRIVATE overwrites any earlier file of the same name. The UserFileWritten flag is set
     * only after the write and close succeed, so an IOException leaves the flag unchanged.
     */
    private void writeToFile(String data, String bid) {
        try {
            String filename = "ir_user_" + bid + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

            SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("UserFileWritten", true);
            editor.apply();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

    }

    /**
     * The message depends on the login type and comes from a string resource when one is present
     * and non-empty, with a built-in default otherwise.
     */
    private void errorToast() {
        // Login type 2 gets the mobile-number message; every other type gets the email message.
        if (ir_logintype == 2) {
            int Invalid_mobieID = getResources().getIdentifier("ir_Invalid_mobie", "string", getPackageName());
            if (Invalid_mobieID != 0) {
                String Invalid_mobie = getResources().getString(Invalid_mobieID);
                if (Invalid_mobie.isEmpty() || Invalid_mobie.equals(null))
                    Toast.makeText(CampaignLogin.this,
                            "Enter Mobile Number", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(CampaignLogin.this,
                            Invalid_mobie, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(CampaignLogin.this,
                        "Enter Mobile Number", Toast.LENGTH_LONG).show();
            }
        } else {
            int valid_emailID = getResources().getIdentifier("ir_valid_email", "string", getPackageName());
            if (valid_emailID != 0) {
                String valid_email = getResources().getString(valid_emailID);
                if (valid_email.isEmpty() || valid_email.equals(null))
                    Toast.makeText(CampaignLogin.this,
                            "Enter Valid Email ID", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(CampaignLogin.this,
                            valid_email, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(CampaignLogin.this,
                        "Enter Valid Email ID", Toast.LENGTH_LONG).show();
            }
        }
    }


    // =================================================================
    //         Show UI Function: Set UI
    // =================================================================
    private void buildUI() {
        // =================================================================
        //         This code will show custom Action bar if needed
        // =================================================================
        int ir_actionbarEnabled = 1;
        // The campaign's actionbar_enabled value wins. Without a campaign, or when the key is
        // missing and a JSONException follows, the ir_showActionbarOnScreen integer resource is
        // used, and 1 when that is absent too.
        try {
            if (campaignInfo!= null)
                ir_actionbarEnabled = campaignInfo.getInt("actionbar_enabled");
            else {
                int abEnabledID = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
                if (abEnabledID != 0)
                    ir_actionbarEnabled = getResources().getInteger(abEnabledID);
                else
                    ir_actionbarEnabled = 1;
            }
        } catch (JSONException e) {
            int abEnabledID = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
            if (abEnabledID != 0)
                ir_actionbarEnabled = getResources().getInteger(abEnabledID);
            else
                ir_actionbarEnabled = 1;
        }
        // Only the value 1 adds the custom action bar; 0 or any other number leaves it out.
        if (ir_actionbarEnabled == 1) {
            IRCustomActionbar irCustomActionbar = new IRCustomActionbar(CampaignLogin.this);
            ir_RootLayout.addView(irCustomActionbar.actionbarView());
        }

        // Margins are in dp so that they look the same on every density; 16 dp is simply double
        // the 8 dp value.
        pixel8dp = dpToPixel(8);
        pixel16dp = pixel8dp * 2;
        ScrollView scrollView = new ScrollView(this);
        // The scroll view holds one vertical container, and everything else, description, form and
        // footer, goes into that container.
        ir_RootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ir_RootLayout.addView(scrollView);
        LinearLayout cnt = new LinearLayout(this);
        cnt.setOrientation(LinearLayout.VERTICAL);
        cnt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        cnt.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(cnt);

        // The transparent background lets the root's image or colour show through the description.
        WebView web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        // Every form type but 0 builds HTML from the banner, heading and description, as the
        // description was read as an object for them. Type 0 loads popup_description as it is.
        if (login_form_type != 0) {
            // These flags pick the base URL below: null for a remote or missing banner, the
            // drawable folder when the banner is an app drawable.
            boolean isLinkUrl = true, isLinkDrawable = false;
            embeddedHTML = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">"
                    + "<style>body{background: transparent;}</style>"
                    + "<div class=\"text-center\">";

            if (!simple_banner.equals("") && !simple_banner.equals(null) && !simple_banner.isEmpty()) {
                if (simple_banner.endsWith(".jpg") || simple_banner.endsWith(".jpeg")
                        || simple_banner.endsWith(".png") || simple_banner.endsWith(".gif")) {
                    embeddedHTML += "\n<img src=\"" + simple_banner + "\" style=\"width: 100%; " +
                            "border-radius: 4px 4px 0px 0px;\"/>";
                    isLinkUrl = true;
                } else {
                    int drawableImgResID = getResources().getIdentifier(simple_banner, "drawable", getPackageName());
                    if (drawableImgResID != 0) {
                        embeddedHTML += "\n<img src= \"file:///android_res/drawable/" + simple_banner +
                                "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                        isLinkUrl = false;
                        isLinkDrawable = true;
                    } else {
                        isLinkUrl = true;
                        isLinkDrawable = false;
                    }
                }
            }


            // Heading and description are inserted into the HTML as they are, so any markup they
            // contain is rendered.
            if (!head_text.equals("") && !head_text.equals(null) && !head_text.isEmpty())
                embeddedHTML += "\n<h3><br />" + head_text + "</h3>";
            if (!desc_text.equals("") && !desc_text.equals(null) && !desc_text.isEmpty())
                embeddedHTML += "\n<p class=\"lead\">" + desc_text + "</p>";
            embeddedHTML += "\n</div>";

            // Loading with the drawable folder as base URL is what lets the page reach the local
            // banner path.
            if (isLinkUrl)
                web.loadDataWithBaseURL(null, embeddedHTML, "text/html", "UTF-8", null);
            else if (isLinkDrawable)
                web.loadDataWithBaseURL("file:///android_res/drawable/", embeddedHTML, "text/html", "utf-8", null);
        } else
            web.loadDataWithBaseURL(null, popup_description, "text/html", "utf-8", null);


        ViewTreeObserver viewTreeObserver = web.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                // Waits until the WebView has a measured height. It then installs a client that
                // switches the height to WRAP_CONTENT once the page has loaded, and removes
                // itself. Draw passes go on meanwhile, so an empty page does not stop drawing.
                int height = web.getMeasuredHeight();
                if (height != 0) {
                    web.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            web.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            web.requestLayout();
                        }
                    });

                    web.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
        // The description WebView sits above the form inside the scrolling container.
        cnt.addView(web);

        // =================================================================
        //         Register Form UI
        // =================================================================
        ir_registerFormLayout = new LinearLayout(this);
        // The form gets a 16 dp margin on every side and stacks its fields vertically, centred.
        ir_registerFormLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(pixel16dp, pixel16dp, pixel16dp, pixel16dp);
        ir_registerFormLayout.setLayoutParams(params);
        ir_registerFormLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        cnt.addView(ir_registerFormLayout);

        nameTextView = new AutoCompleteTextView(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, pixel8dp);
        nameTextView.setLayoutParams(params);
        nameTextView.setTextColor(Color.DKGRAY);
        nameTextView.setHintTextColor(Color.GRAY);

        // The hint comes from the ir_login_userNameHint string when it exists and is non-empty,
        // and "Enter Name" otherwise.
        int login_userNameHintID = getResources().getIdentifier("ir_login_userNameHint", "string", getPackageName());
        if (login_userNameHintID != 0) {
            String userNameHint = getResources().getString(login_userNameHintID);
            if (userNameHint.isEmpty() || userNameHint.equals(null))
                nameTextView.setHint("Enter Name");
            else
                nameTextView.setHint(userNameHint);
        } else {
            nameTextView.setHint("Enter Name");
        }


        nameTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        nameTextView.setMaxLines(1);
        nameTextView.setSingleLine(true);
        // IME_ACTION_NEXT makes the keyboard's action key move focus to the next field rather than
        // submit.
        nameTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        emailTextView = new AutoCompleteTextView(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, pixel8dp);
        emailTextView.setLayoutParams(params);
        emailTextView.setTextColor(Color.DKGRAY);
        emailTextView.setHintTextColor(Color.GRAY);

        // Same resource-then-default pattern as the name hint, using ir_login_userEmailHint.
        int login_userEmailHintID = getResources().getIdentifier("ir_login_userEmailHint", "string", getPackageName());
        if (login_userEmailHintID != 0) {
            String userEmailHint = getResources().getString(login_userEmailHintID);
            if (userEmailHint.isEmpty() || userEmailHint.equals(null))
                emailTextView.setHint("Enter Email Address");
            else
                emailTextView.setHint(userEmailHint);
        } else {
            emailTextView.setHint("Enter Email Address");
        }

        emailTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailTextView.setMaxLines(1);
        emailTextView.setSingleLine();

        //Mobile Number UI
        mobileTextView = new AutoCompleteTextView(this);

        int login_userMobileHintID = getResources().getIdentifier("ir_login_userMobileHint", "string", getPackageName());
        int MobieNoDigitLimitID = getResources().getIdentifier("ir_MobieNoDigitLimit", "integer", getPackageName());
        // The hint is a format string whose argument is the ir_MobieNoDigitLimit resource, not the
        // defaulted ir_mobileNumberDigitLimit. For example, "Enter %d digit number" becomes "Enter
        // 10 digit number". Without both resources the built-in hint is used.
        String ir_mobileNumberHintText = "Enter Mobile Number";
        if (login_userMobileHintID != 0 && MobieNoDigitLimitID != 0)
            ir_mobileNumberHintText = getResources().getString(login_userMobileHintID, getResources().getInteger(MobieNoDigitLimitID));
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, pixel8dp);
        // The length filter rejects characters past the digit limit, so with 10 an eleventh digit
        // cannot be typed; together with the minimum check on submit, a valid number is exactly 10
        // characters.
        InputFilter[] mobileNumberInputFilter = new InputFilter[1];
        mobileNumberInputFilter[0] = new InputFilter.LengthFilter(ir_mobileNumberDigitLimit);

        mobileTextView.setLayoutParams(params);
        mobileTextView.setTextColor(Color.DKGRAY);
        mobileTextView.setHintTextColor(Color.GRAY);
        mobileTextView.setHint(ir_mobileNumberHintText);
        // TYPE_CLASS_PHONE brings up the phone keypad, but the filter limits only length, so
        // symbols the keypad offers can still be entered.
        mobileTextView.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileTextView.setMaxLines(1);
        mobileTextView.setSingleLine();
        mobileTextView.setFilters(mobileNumberInputFilter);

        // Enter on a hardware keyboard or the Done action submits from the email field with the
        // same checks as the button. Returning false in every case lets the default editor
        // handling go on.
        emailTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    name = nameTextView.getText().toString();
                    email = emailTextView.getText().toString();
                    mobile = mobileTextView.getText().toString();

                    if (TextUtils.isEmpty(name))
                        name = "";

                    if (ir_logintype == 2) {

                        // Logs which login type the submit is using before that field is
                        // validated.
                        IxvoRaApi.ir_myLog("ir_logintype", "ir_logintype = Mobile Number");

                        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches()
                                || mobile.length() < ir_mobileNumberDigitLimit) {
                            errorToast();
                            return false;
                        }
                    } else {
                        IxvoRaApi.ir_myLog("ir_logintype", "ir_logintype = Email Address");
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            errorToast();
                            return false;
                        }
                    }
                    startLogin();
                }
                return false;

            }
        });
        // The same submit path as the email field, so Done on the mobile keypad can also start a
        // login.
        mobileTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    name = nameTextView.getText().toString();
                    email = emailTextView.getText().toString();
                    mobile = mobileTextView.getText().toString();

                    if (TextUtils.isEmpty(name))
                        name = "";

                    if (ir_logintype == 2) {

                        if (TextUtils.isEmpty(mobile) || !Patterns.PHONE.matcher(mobile).matches()
                                || mobile.length() < ir_mobileNumberDigitLimit) {
                            errorToast();
                            return false;
                        }
                    } else {
                        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            errorToast();
                            return false;
                        }
                    }
                    startLogin();
                }
                return false;
            }
        });

        // Fields are added in the order name, mobile, email; only a flag of 0 adds a field to the
        // form.
        if (ir_shouldHideNameTextView == 0)
            ir_registerFormLayout.addView(nameTextView);
        if (ir_shouldHideMobileTextView == 0)
            ir_registerFormLayout.addView(mobileTextView);
        if (ir_shouldHideEmailTextView == 0)
            ir_registerFormLayout.addView(emailTextView);

        registerBtnView = new Button(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, pixel16dp, 0, 0);
        registerBtnView.setLayoutParams(params);
        // The button label comes from the ir_login_buttonText string when it exists and is
        // non-empty, and "Register" otherwise.
        int registerBtnTextID = getResources().getIdentifier("ir_login_buttonText", "string", getPackageName());

        if (registerBtnTextID != 0) {
            String registerBtnText = getString(registerBtnTextID);
            if (registerBtnText.equals(null) || registerBtnText.isEmpty())
                registerBtnView.setText("Register");
            else
                registerBtnView.setText(registerBtnText);
        } else {
            registerBtnView.setText("Register");
        }

        registerBtnView.setTypeface(type);
        registerBtnView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        // The button colour is fixed here and not taken from any resource.
        registerBtnView.setBackgroundColor(Color.parseColor("#4cae4c"));
        registerBtnView.setTextColor(Color.WHITE);
        // IME_ACTION_DONE on the button has no effect on the fields; submitting from the keyboard
        // goes through their editor listeners.
        registerBtnView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        ir_registerFormLayout.addView(registerBtnView);


        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setWeightSum(2);
        cnt.addView(footer);

        // The terms link exists only with terms text; its label comes from the ir_tnc string or
        // defaults to "Terms And Conditions".
        if (!TextUtils.isEmpty(tnc_text)) {
            tnc = new TextView(this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
            tnc.setLayoutParams(params);
            int tncID = getResources().getIdentifier("ir_tnc", "string", getPackageName());
            if (tncID != 0) {
                String tncText = getString(tncID);
                if (tncText.isEmpty() || tncText.equals(null))
                    tnc.setText("Terms And Conditions");
                else
                    tnc.setText(tncText);
            } else
                tnc.setText("Terms And Conditions");

            tnc.setTypeface(type);

            footer.addView(tnc);
        }

        // The "|" separator is added only when both footer links are present.
        if (!TextUtils.isEmpty(tnc_text) && !TextUtils.isEmpty(hiw_text)) {
            TextView slash = new TextView(this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
            slash.setLayoutParams(params);
            slash.setText("|");
            slash.setTypeface(type);

            footer.addView(slash);
        }

        // The how-it-works link follows the same pattern as the terms link, using the
        // ir_how_it_works string.
        if (!TextUtils.isEmpty(hiw_text)) {
            hiw = new TextView(this);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
            hiw.setLayoutParams(params);
            int hiwID = getResources().getIdentifier("ir_how_it_works", "string", getPackageName());
            if (hiwID != 0) {
                String hiwText = getString(hiwID);
                if (hiwText.isEmpty() || hiwText.equals(null))
                    hiw.setText("How It Works");
                else
                    hiw.setText(hiwText);
            } else
                hiw.setText("How It Works");

            hiw.setTypeface(type);
            footer.addView(hiw);
        }


        // Setting the root again after it has been filled leaves the finished form visible;
        // dismissing the loading dialog afterwards reveals it.
        setContentView(ir_RootLayout);
        alertDialog.dismiss();
    }

    // =================================================================
    //         Dp to Pixel converter function
    // =================================================================
    private int dpToPixel(int dp) {
        // Rounds to the nearest pixel by adding 0.5 before truncating; for example 8 dp at density
        // 2.0 gives 16 and at density 1.5 gives (int) 12.5, which is 12.
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // alertDialog is always created in onCreate, so it is never null here; dismissing a dialog
        // that is still showing keeps its window from leaking when the activity goes away.
        if (alertDialog.isShowing())
            alertDialog.dismiss();
    }
}
