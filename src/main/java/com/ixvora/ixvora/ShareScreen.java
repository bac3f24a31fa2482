/*
 * Shows the referral share screen for one campaign. onCreate paints a configurable background,
 * opens a loading dialog the user cannot cancel, and starts a background thread. That thread waits
 * for a cached widget file, picks the campaign and its texts, and then either reads cached user
 * details or starts a loader that fetches them over HTTPS. User details go through setInfo, which
 * fills placeholders such as {referral link} in the share texts, while buildUI, posted to the main
 * thread, lays out the description WebView, link box, share buttons, statistics link and footer.
 * Shared fields connect the two paths: showDialog decides who closes the loading dialog, and
 * isFileWritten decides whether setInfo must refresh views that already exist.
 */
package com.ixvora.ixvora;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks so the user-details request runs in an AsyncTaskLoader owned by
 * this activity. The loader's result object is not used, because loadInBackground posts setInfo
 * itself and returns null.
 */
public class ShareScreen extends FragmentActivity implements LoaderManager.LoaderCallbacks<JSONObject> {

    /**
     * Campaign shown on this screen, read from the launch bundle. A value of 0 means the widget's
     * default_campaign is used instead. It is static, so the loader, setInfo and the click
     * listeners all read the value that onCreate resolved.
     */
    static int campaignID;
    private JSONObject campaignInfo;
    /**
     * Holds the userStats2 object when onCreate reads the cached user file. If it is still null
     * after that read, the screen falls back to the network loader.
     */
    private JSONObject userStats;
    private String popup_description;
    private String popup_shareText;
    private String tnc_text;
    private String hiw_text;
    private String stats_text;
    private String inviteMail;
    private String shareText;
    private String shareSubject = null;
    /**
     * Set by setInfo from the user details and passed to the share buttons in buildUI. Like
     * campaignID it is static.
     */
    static int userID;
    private String email;
    private String name;
    private String referral_code;
    private String whatsp_txt;
    private String referral_link;
    private String unique_code;
    /**
     * When false, buildUI dismisses the loading dialog itself because user data is already in
     * place. When true, the dialog stays up until setInfo's refresh path dismisses it.
     */
    private boolean showDialog = true;
    private TextView statisticsView;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    private TextView tnc;
    private TextView hiw;
    Bundle params;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog = null;
    WebView web = null;
    /**
     * Copied from the UserFileWritten preference by onCreate's thread, and cleared when the cached
     * file lacks this campaign. setInfo checks it to decide whether the views built by buildUI
     * need refreshing.
     */
    boolean isFileWritten;
    SharedPreferences prefs;
    IxvoRaApi ixvoRaApi;
    LinearLayout root = null;
    TextView referrerLinkTV;
    /**
     * Read from preferences and used to name the cached files. For example, bid 7 gives
     * ir_widget_7.txt and ir_user_7.txt.
     */
    static int bid = 0;
    String subscriptionID;
    LinearLayout progressBarLL;
    Typeface type;
    /**
     * Button ids from the campaign's shareBtns array, stored as strings. buildUI fills this list,
     * hands it to SharingBtnViewClass and checks it for "9" to decide whether the link box
     * appears.
     */
    ArrayList<String> shareBtnList = new ArrayList<>();
    JSONArray shareBtnArray;
    JSONArray campaigns;
    Context context;
    static String bid_e;
    /**
     * A value of 0 means the campaign description is one HTML string held in popup_description.
     * Any other value means the description is an object split into head text, description text
     * and banner.
     */
    private int home_form_type;
    JSONObject shareJsonData;
    String home_head_text, home_desc_text, home_simple_banner;
    /**
     * HTML page that buildUI assembles for non-zero home_form_type values. setInfo loads it into
     * the WebView again on its refresh path.
     */
    String embeddedHTML;
    IRUtils irUtils;

    /**
     * The main thread builds only the root layout, background, font and loading dialog. File
     * polling, file reads and campaign parsing run on a new thread, which hands all view work back
     * through Handlers on the main looper.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        context = this;

        irUtils = new IRUtils(context);

        // The background comes from an optional string resource named ir_screenBackgroundImg.
        // getIdentifier returns 0 when the app defines none, and that case falls through to the
        // default colour chain at the end.
        int shareScreenBg = getResources().getIdentifier("ir_screenBackgroundImg", "string", getPackageName());
        if(shareScreenBg != 0){

            String screenBackground = getString(shareScreenBg);
            // Looked up before the branch so that a plain resource name can serve as a drawable
            // when it is not an image file name.
            int ir_shareScreenDrawableBg = getResources().getIdentifier(screenBackground, "drawable", getPackageName());

            // A value ending in an image extension is passed to BitmapImageTask. The bitmap it
            // returns becomes the background only when the task calls back, so until then the root
            // has none of its own.
            if(screenBackground.endsWith(".jpg") || screenBackground.endsWith(".png") || screenBackground.endsWith(".jpeg") || screenBackground.endsWith(".gif")){

                new BitmapImageTask(new BitmapAsyncResponse() {
                    @Override
                    public void processFinish(Bitmap output) {
                        root.setBackgroundDrawable(new BitmapDrawable(output));
                    }
                }).execute(screenBackground);
            } else if (ir_shareScreenDrawableBg != 0) {

                // A name without an image extension that matches a drawable resource is used as
                // the background directly.
                Drawable drawable_buttonImg = getResources().getDrawable(ir_shareScreenDrawableBg);
                root.setBackgroundDrawable(drawable_buttonImg);

            } else {
                // rgba_calculate turns an rgba(...) string into four ints, used here in alpha,
                // red, green, blue order. setBackground needs API 16, so on older devices this
                // branch sets no background.
                if (screenBackground.startsWith("rgba(")) {
                    int[] color_bg_argb = irUtils.rgba_calculate(screenBackground);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        root.setBackground(new ColorDrawable(Color.argb(color_bg_argb[0], color_bg_argb[1], color_bg_argb[2], color_bg_argb[3])));
                    }

                } else if (screenBackground.startsWith("#")) {
                    // Only the #RRGGBB form is accepted. "#1A2B3C" has length 7 and is parsed.
                    // "#FFF" (length 4) or an eight-digit form (length 9) logs a warning and uses
                    // the fallback colour instead.
                    if (screenBackground.length() == 7) {
                        root.setBackgroundDrawable(new ColorDrawable(Color.parseColor(screenBackground)));
                    } else {
                        IxvoRaApi.ir_myLog("Color Code Warning", "Hex color code format is not correct. Correct format is: #RRGGBB");

                        //set default color
                        int defaultColor = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                        // The fallback is the app's ir_share_screen_background_color resource if
                        // it exists, otherwise white. If getColor throws, the error is only logged
                        // and the root stays unpainted.
                        if (defaultColor != 0) {
                            try {
                                root.setBackgroundColor(getResources().getColor(defaultColor));
                            } catch (Exception e){
                                Log.i("Exception", "Color Code is empty in Colors.xml file");
                            }
                        } else {
                            root.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                } else {

                    //set default color
                    int defaultColor = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
                    // A string in any other format gets the same fallback as a malformed hex code.
                    if (defaultColor != 0) {
                        try {
                            root.setBackgroundColor(getResources().getColor(defaultColor));
                        } catch (Exception e){
                            Log.i("Exception", "Color Code is empty in Colors.xml file");
                        }
                    } else {
                        root.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            }

        }else {

            //set default color
            int defaultColor = getResources().getIdentifier("ir_share_screen_background_color", "color", getPackageName());
            // With no background resource at all, the same fallback colour chain applies.
            if(defaultColor != 0) {
                try {
                    root.setBackgroundColor(getResources().getColor(defaultColor));
                } catch (Exception e){
                    Log.i("Exception", "Color Code is empty in Colors.xml file");
                }
            } else {
                root.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        }

        // The empty root is shown while the loading dialog is up. buildUI later fills it and sets
        // it as the content again.
        setContentView(root);

        // Created here, so setInfo's refresh can set the referral link text on it whether or not
        // buildUI has run yet.
        referrerLinkTV = new TextView(this);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
        progressBar.setIndeterminate(true);


        // ir_fontStyle names a font file in the app's assets. With no such resource, or an empty
        // value, the default typeface is used. The chosen typeface is applied to each TextView
        // this class creates.
        int typefaceFont = getResources().getIdentifier("ir_fontStyle","string",getPackageName());
        if(typefaceFont != 0) {
            String fontName = getString(typefaceFont);
            if (!fontName.equals("") && !fontName.equals(null) && !fontName.isEmpty()){
                type = Typeface.createFromAsset(getAssets(), fontName);
            }else {
                type = Typeface.DEFAULT;
            }
        }else {
            type = Typeface.DEFAULT;
        }


        // The row shown inside the loading dialog: an indeterminate spinner followed by the
        // loading message, on white with 30 px vertical padding.
        progressBarLL = new LinearLayout(this);
        progressBarLL.setOrientation(LinearLayout.HORIZONTAL);
        progressBarLL.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBarLL.setBackgroundColor(Color.WHITE);
        progressBarLL.setGravity(Gravity.CENTER);
        progressBarLL.setPadding(0, 30 ,0, 30);
        progressBarLL.addView(progressBar);

        TextView messageTV = new TextView(this);

        // The message comes from ir_loading_message when that resource exists and is non-empty;
        // otherwise a built-in English text is shown.
        int loading_msgID = getResources().getIdentifier("ir_loading_message", "string", getPackageName());
        if(loading_msgID != 0){
            String loading_msg = getResources().getString(loading_msgID);
            if (!loading_msg.equals(null) && !loading_msg.isEmpty())
            {
                messageTV.setText(loading_msg);
            }
            else {
                messageTV.setText("Please wait. Page is loading...");
            }
        }else {
            messageTV.setText("Please wait. Page is loading...");
        }

        messageTV.setTextColor(Color.GRAY);
        messageTV.setTypeface(null, Typeface.BOLD);
        messageTV.setBackgroundColor(Color.WHITE);
        messageTV.setPadding(30, 0, 0, 0);
        messageTV.setTextSize(14);
        messageTV.setGravity(Gravity.CENTER_VERTICAL);
        messageTV.setTypeface(type);

        progressBarLL.addView(messageTV);

        alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so back presses do not close it. It closes only through buildUI,
        // setInfo's refresh or onDestroy.
        alertDialogBuilder.setView(progressBarLL).setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        ixvoRaApi = IxvoRaApi.getInstance(this);

        Intent intent = getIntent();
        // The launching intent must carry this bundle. Its campaignID reads as 0 when the caller
        // did not put one in.
        params = intent.getBundleExtra("com.ixvora.sdk.sharescreen.params");

        // Written to the static field, replacing any value left from an earlier visit to this
        // screen.
        campaignID = params.getInt("campaignID");

        // The IxvoRa preferences hold the ids used to name the cached files and to build the
        // user-details request.
        prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
        bid = prefs.getInt("bid", 0);
        bid_e = prefs.getString("bid_e", "");
        subscriptionID = prefs.getString("subscriptionID", "");

        // Runs off the main thread because it sleeps while polling and reads files. Each view
        // change it makes is posted to the main looper.
        new Thread(new Runnable() {
            public void run() {

                JSONObject widgetDetails = null;

                try {
                    boolean isFileWritten;

                    // Polls the WidgetFileWritten flag once a second for up to 10 tries. The
                    // screen therefore waits at most about 10 seconds for the widget file; if the
                    // flag turns true on the third check, the wait is about 2 seconds.
                    for (int j = 0; j < 10; j++){

                        // The flag is read from preferences on each pass, so a write made
                        // elsewhere during the wait is seen on the next try.
                        isFileWritten = prefs.getBoolean("WidgetFileWritten",false);

                        if (isFileWritten) {

                            // Once the flag is set, the cached widget JSON for this bid is read. A
                            // null result is treated below the same way as a file that never
                            // appeared.
                            widgetDetails = ixvoRaApi.getFileDetails("ir_widget_"+ String.valueOf(bid) + ".txt");
                            break;

                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    // This records only that the widget file was read, not that the campaign
                    // matched.
                    boolean widgetFound = false;

                    if (widgetDetails != null) {
                        widgetFound = true;
                        try {

                            // If the widget file has no campaigns array, the error toast is shown
                            // and the screen finishes.
                            campaigns = widgetDetails.getJSONArray("campaigns");
                        }
                        catch (JSONException e)
                        {
                            // The toast is posted to the main looper because this thread has no
                            // Looper of its own.
                            Handler mainHandler = new Handler(getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    int err_msgID = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                                    if(err_msgID != 0){

                                        String err_msg = getResources().getString(err_msgID);
                                        if (!err_msg.isEmpty() && !err_msg.equals(null)){
                                            Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                                        }else {
                                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                        }
                                    }else {
                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            mainHandler.post(myRunnable);

                            IxvoRaApi.showShareScreen = true;
                            finish();
                            e.printStackTrace();
                        }

                        if (campaigns != null) {
                            // An empty campaigns array leaves campaignInfo null, which closes the
                            // screen below.
                            if (campaigns.length() > 0) {
                                // When the launch bundle has no campaign, the widget's
                                // default_campaign is used. A missing key throws into the outer
                                // catch, which finishes the screen.
                                if (campaignID == 0) {
                                    campaignID = widgetDetails.getInt("default_campaign");
                                }
                                if (campaignID != 0) {
                                    // A linear search: the first campaign whose campaignID matches
                                    // wins. With no match, campaignInfo stays null and the screen
                                    // closes below.
                                    for (int i = 0; i < campaigns.length(); i++) {
                                        JSONObject campaignsData = campaigns.getJSONObject(i);
                                        if (campaignID == campaignsData.getInt("campaignID")) {
                                            campaignInfo = campaignsData;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        IxvoRaApi.ir_myLog("InShrScrn", "widget file not writtenIR!!!!");
                    }
                    // Reached when the widget file never appeared, could not be read, or held no
                    // matching campaign.
                    if (campaignInfo == null) {
                        if(!widgetFound) {
                            IxvoRaApi.ir_myLog("InShrScrn", "Campaign Id not matchedIR!!!!");
                        }
                        Handler mainHandler = new Handler(getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                int err_msgID = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                                if(err_msgID != 0){

                                    String err_msg = getResources().getString(err_msgID);
                                    if (!err_msg.isEmpty() && !err_msg.equals(null)){
                                        Toast.makeText(getApplicationContext(), err_msg, Toast.LENGTH_LONG).show();
                                    }else {
                                        Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                    }
                                }else {
                                    Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        mainHandler.post(myRunnable);

                        IxvoRaApi.showShareScreen = true;
                        finish();
                        return;
                    }
                    // Each getString throws if its key is missing, which lands in the outer catch
                    // and finishes the screen, so each campaign must carry all of these keys.
                    popup_shareText = campaignInfo.getString("shareText");
                    whatsp_txt = campaignInfo.getString("whatsapp");
                    tnc_text = campaignInfo.getString("tnc");
                    hiw_text = campaignInfo.getString("howItWorks");
                    // inviteMail is stored as the plain text of its HTML, with the markup
                    // converted to text through Html.fromHtml.
                    inviteMail = String.valueOf(Html.fromHtml(campaignInfo.getString("inviteMail")));
                    shareSubject = campaignInfo.getString("inviteMailSubj");

                    shareBtnArray = campaignInfo.getJSONArray("shareBtns");
                    // getInt throws if home_form_type is absent or not a number, and that also
                    // closes the screen.
                    home_form_type = campaignInfo.getInt("home_form_type");

                    // home_form_type selects the description shape: a single HTML string for 0,
                    // otherwise an object whose head text, description text and banner are read
                    // separately.
                    if (home_form_type == 0) {
                        popup_description = campaignInfo.getString("description");
                    } else {
                        shareJsonData = campaignInfo.getJSONObject("description");

                        home_head_text = shareJsonData.getString("home_head_text");
                        home_desc_text = shareJsonData.getString("home_desc_text");
                        home_simple_banner = shareJsonData.getString("home_simple_banner");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    IxvoRaApi.showShareScreen = true;
                    finish();
                    return;
                }

                // This assigns the field, not the local declared inside the try block, which is
                // out of scope here. setInfo reads the field later.
                isFileWritten = prefs.getBoolean("UserFileWritten",false);

                // A cached user file exists, so its per-campaign stats are used without a network
                // call when they are present.
                if (isFileWritten) {

                    // The data is treated as ready, so buildUI will dismiss the loading dialog.
                    showDialog = false;

                    JSONObject userDetails = null ;
                    JSONObject userStatsDetails = null;
                    try {

                        // userStats2 is keyed by the campaign id as a string; for example,
                        // campaignID 42 reads key "42". A missing key throws JSONException, which
                        // is handled just below.
                        userDetails = ixvoRaApi.getFileDetails("ir_user_"+ String.valueOf(bid) + ".txt");
                        userStats = userDetails.getJSONObject("userStats2");
                        userStatsDetails = userStats.getJSONObject(""+ campaignID);

                    }
                    catch (JSONException e)
                    {
                        // The cached file lacks this campaign, so the details are fetched from the
                        // network instead. initLoader is posted because it must run on the main
                        // thread.
                        if(userStats == null || userStatsDetails == null) {
                            // The loader's setInfo must then refresh the views, as on a first
                            // visit.
                            isFileWritten = false;
                            Handler mainHandler = new Handler(getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    getSupportLoaderManager().initLoader(0, params, ShareScreen.this);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                    catch (Exception e){
                        // Any other failure, such as a file that cannot be read, closes the
                        // screen.
                        e.printStackTrace();
                        IxvoRaApi.showShareScreen = true;
                        finish();
                    }

                    if (userStats != null && userStatsDetails != null) {

                        // Both objects were found, so setInfo runs here on the background thread
                        // before buildUI. It fills the fields that buildUI will read.
                        setInfo(userDetails);
                    }
                } else {

                    // With no cached user file, the loader fetches the user details, and its
                    // setInfo call refreshes the views and closes the dialog.
                    showDialog = true;

                    Handler mainHandler = new Handler(getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            getSupportLoaderManager().initLoader(0, params, ShareScreen.this);
                        }
                    };
                    mainHandler.post(myRunnable);

                }

                // Posted after any initLoader post above, and the main queue runs posts in order,
                // so the loader is started before buildUI. buildUI then creates the views that the
                // listeners below attach to.
                Handler mainHandler = new Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Must run before the listeners are attached, because buildUI creates
                        // statisticsView, tnc and hiw.
                        buildUI();

                        //make text view clickable and show data in alertbox
                        statisticsView.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {

                                // A stats string saved under referral_stats for this campaign
                                // takes precedence over the stats_text from setInfo. If that key
                                // is missing, getString throws; the error is only logged and
                                // stats_text is left unchanged.
                                try {
                                    SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
                                    String referral_stats_str = prefs.getString("referral_stats", null);

                                    if (referral_stats_str != null) {
                                        JSONObject referral_stats_obj = new JSONObject(referral_stats_str);

                                        String current_stats = referral_stats_obj.getString(String.valueOf(campaignID));
                                        if (current_stats != null) {
                                            stats_text = current_stats;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                RelativeLayout layout = new RelativeLayout(context);

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                // The stats HTML is shown in a WebView inside a plain dialog,
                                // whose Close button does nothing beyond dismissing it.
                                WebView web = new WebView(ShareScreen.this);
                                web.loadDataWithBaseURL(null, stats_text, "text/html", "UTF-8", null);
                                web.setVerticalScrollBarEnabled(false);
                                web.setHorizontalScrollBarEnabled(false);

                                layout.addView(web, params);

                                AlertDialog alertDialog = new AlertDialog.Builder(ShareScreen.this)
                                        .setView(layout)
                                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {

                                            }
                                        })
                                        .create();
                                alertDialog.show();
                            }
                        });

                        // tnc and hiw exist only when buildUI created them for non-empty text, so
                        // their listeners are attached under the same conditions.
                        if (!TextUtils.isEmpty(tnc_text)) {
                            tnc.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {

                                    RelativeLayout layout = new RelativeLayout(context);

                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                    WebView web = new WebView(ShareScreen.this);
                                    // The tnc HTML is shown the same way as the stats, in a
                                    // WebView inside a dialog with a Close button.
                                    web.loadDataWithBaseURL(null, tnc_text, "text/html", "UTF-8", null);
                                    web.setVerticalScrollBarEnabled(false);
                                    web.setHorizontalScrollBarEnabled(false);

                                    layout.addView(web, params);

                                    AlertDialog alertDialog = new AlertDialog.Builder(ShareScreen.this)
                                            .setView(layout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            })
                                            .create();
                                    alertDialog.show();
                                }

                            });
                        }
                        if (!TextUtils.isEmpty(hiw_text)) {
                            hiw.setOnClickListener(new OnClickListener() {
                                public void onClick(View v) {

                                    RelativeLayout layout = new RelativeLayout(context);

                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                                    WebView web = new WebView(ShareScreen.this);
                                    // The hiw HTML is shown the same way, in its own WebView
                                    // dialog.
                                    web.loadDataWithBaseURL(null, hiw_text, "text/html", "UTF-8", null);
                                    web.setVerticalScrollBarEnabled(false);
                                    web.setHorizontalScrollBarEnabled(false);

                                    layout.addView(web, params);

                                    AlertDialog alertDialog = new AlertDialog.Builder(ShareScreen.this)
                                            .setView(layout)
                                            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            })
                                            .create();
                                    alertDialog.show();
                                }
                            });
                        }

                        // Invites are tracked when the user copies the referral link: each
                        // clipboard change compares the clip text with referral_link. The listener
                        // is registered only if referral_link is already set when this runs, and
                        // onDestroy removes it.
                        if (!TextUtils.isEmpty(referral_link)) {
                            ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipBoard != null) {
                                clipBoard.addPrimaryClipChangedListener(clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                                    public void onPrimaryClipChanged() {

                                        // Appending "" turns a null clip text into the string
                                        // "null" instead of throwing.
                                        String clipboardString = clipBoard.getText() + "";
                                        if (clipboardString.equals(referral_link)) {
                                            Log.i("SS", "Clipboard changed to: " + clipBoard.getText());
                                            // Only an exact match counts; a clip holding the link
                                            // plus other text is not tracked.
                                            IxvoRaApi.getInstance(context).trackInvite("referral_link_invites_app");
                                        }
                                    }
                                });
                            }
                        }
                    }

                };
                mainHandler.post(myRunnable);
            }
        }).start();
    }

    /**
     * Runs once on the main thread after onCreate's thread has loaded campaignInfo and its texts.
     * Values it copies, such as the bundle for the share buttons, are the ones current when it
     * runs.
     */
    private void buildUI() {

        // The action bar flag comes from the campaign's actionbar_enabled value, else from the
        // ir_showActionbarOnScreen integer resource, else defaults to 1. Only the value 1 adds
        // IRCustomActionbar's view.
        int ir_actionbarEnabled = 1;
        try {
            if (campaignInfo != null) {
                ir_actionbarEnabled = campaignInfo.getInt("actionbar_enabled");
            }else {
                int abEnabledID = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
                if (abEnabledID != 0) {
                    ir_actionbarEnabled = getResources().getInteger(abEnabledID);
                } else {
                    ir_actionbarEnabled = 1;
                }
            }
        } catch (JSONException e) {
            int abEnabledID = getResources().getIdentifier("ir_showActionbarOnScreen", "integer", getPackageName());
            if(abEnabledID != 0) {
                ir_actionbarEnabled = getResources().getInteger(abEnabledID);
            }else {
                ir_actionbarEnabled = 1;
            }
        }
        if (ir_actionbarEnabled == 1) {

            IRCustomActionbar irCustomActionbar = new IRCustomActionbar(this);
            root.addView(irCustomActionbar.actionbarView());
        }

        // Margins below use 8dp and 16dp, converted to pixels by irUtils.dpToPixel.
        int pixel8dp = irUtils.dpToPixel(8);
        int pixel16dp = pixel8dp * 2;

        // Array entries that getString cannot return are logged and skipped.
        for (int i = 0; i < shareBtnArray.length(); i++) {
            try {
                shareBtnList.add(shareBtnArray.getString(i));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Content scrolls inside root; fillViewport stretches short content to the full height of
        // the scroll view.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);

        // root fills the window and holds the optional action bar above the scroll view.
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        root.addView(scrollView);

        LinearLayout cnt = new LinearLayout(this);

        cnt.setOrientation(LinearLayout.VERTICAL);
        cnt.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        cnt.setGravity(Gravity.CENTER_HORIZONTAL);
        scrollView.addView(cnt);

        LinearLayout.LayoutParams param;

        // Kept in the field so that setInfo can load substituted text into it later.
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);

        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);

        // Non-zero form types build the page from banner, head text and description text. The body
        // is transparent so the root background shows through.
        if(home_form_type != 0)
        {

            // The page starts with a remote stylesheet link and a centred wrapper div. The parts
            // below are appended inside it, and the div is closed after the last part.
            embeddedHTML = "<link rel=\"stylesheet\" href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.5/css/bootstrap.min.css\">" +
                    "<style>body{background: transparent;}</style>" +
                    "<div class=\"text-center\">";

            // isLinkUrl means the page loads with no base URL. isLinkDrawable means the banner is
            // a drawable resource and the page needs the drawable path as its base.
            boolean isLinkUrl = true, isLinkDrawable = false;

            if(!home_simple_banner.equals("") && !home_simple_banner.equals(null) && !home_simple_banner.isEmpty()) {

                // A banner without an image extension is taken as a drawable resource name. If no
                // such drawable exists, no image is added and the page loads with no base URL. A
                // drawable named promo_banner, for example, becomes an img pointing into the app's
                // drawable resources.
                if(!home_simple_banner.endsWith(".jpg") && !home_simple_banner.endsWith(".png") && !home_simple_banner.endsWith("jpeg") && !home_simple_banner.endsWith("gif")){
                    isLinkUrl = false;
                    int drawableImgResID = getResources().getIdentifier(home_simple_banner, "drawable", getPackageName());

                    if(drawableImgResID == 0){
                        isLinkDrawable = false;
                        isLinkUrl = true;

                    }else {
                        isLinkDrawable = true;
                        embeddedHTML += "\n<img src= \"file:///android_res/drawable/" + home_simple_banner + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                    }

                }else{
                    // With an image extension, the banner string is used directly as the img
                    // source.
                    isLinkUrl = true;
                    embeddedHTML += "\n<img src=\"" + home_simple_banner + "\" style=\"width: 100%; border-radius: 4px 4px 0px 0px;\"/>";
                }
            }

            // The head and description are added only when non-empty; the head gets a line break
            // above it to separate it from the banner.
            if(!home_head_text.equals("") && !home_head_text.equals(null) && !home_head_text.isEmpty()) {
                embeddedHTML += "\n<h3><br />" + home_head_text + "</h3>";
            }

            if(!home_desc_text.equals("") && !home_desc_text.equals(null) && !home_desc_text.isEmpty()) {
                embeddedHTML += "\n<p class=\"lead\">"+ home_desc_text+"</p>";
            }

            embeddedHTML += "\n</div>";

            // With an empty banner, isLinkUrl keeps its initial true, so the load with no base URL
            // is used.
            if(isLinkUrl){
                web.loadDataWithBaseURL(null, embeddedHTML, "text/html", "UTF-8", null);
            }else if(isLinkDrawable){
                // Using the drawable resource path as the base URL lets the WebView resolve the
                // img source that points into the app's resources.
                web.loadDataWithBaseURL("file:///android_res/drawable/", embeddedHTML, "text/html", "utf-8", null);
            }

        }
        else{
            // Form type 0 loads popup_description as given; setInfo may later load it again after
            // substitution.
            web.loadDataWithBaseURL(null, popup_description, "text/html", "UTF-8", null);
        }
        // Draw passes go on while the WebView has no measured height. Once it has one, a client
        // is installed that resets the height to WRAP_CONTENT once the page loads, and the
        // listener removes itself.
        ViewTreeObserver vto = web.getViewTreeObserver();

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {

                int height = web.getMeasuredHeight();

                if (height != 0) {

                    web.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            web.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                            web.requestLayout();
                        }
                    });

                    web.getViewTreeObserver().removeOnPreDrawListener(this);

                }
                // Returning true lets each draw pass continue whether or not the client has been
                // installed yet.
                return true;
            }
        });

        cnt.addView(web);

        // The link box holds the referral link text, a thin divider and a share icon side by side.
        // It is shown only when the button list contains "9".
        LinearLayout linkBox = new LinearLayout(this);

        linkBox.setOrientation(LinearLayout.HORIZONTAL);
        param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The side margins are 32dp, from pixel16dp * 2; the top margin of 90 and bottom margin of
        // 20 are raw pixels, not dp.
        param.setMargins(pixel16dp * 2, 90, pixel16dp * 2, 20);
        linkBox.setLayoutParams(param);

        // A drawable named dotted provides the border. Otherwise a transparent GradientDrawable
        // with a 1dp gray stroke, dashed 3dp on and 2dp off, is used, and only on API 16 or later.
        int dottedBorderID = getResources().getIdentifier("dotted", "drawable", getPackageName());
        if(dottedBorderID != 0){
            linkBox.setBackgroundResource(dottedBorderID);
        }else {
            GradientDrawable linkBoxBorder = new GradientDrawable();
            linkBoxBorder.setColor(Color.TRANSPARENT);
            linkBoxBorder.setStroke(irUtils.dpToPixel(1), Color.parseColor("#aaaaaa"), irUtils.dpToPixel(3), irUtils.dpToPixel(2));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                linkBox.setBackground(linkBoxBorder);
            }
        }
        linkBox.setGravity(Gravity.CENTER_VERTICAL);
        // The weights 1.100 + 0.005 + 0.300 add up to this 1.405, so the link text takes about 78%
        // of the row, the divider about 0.4% and the share icon about 21%.
        linkBox.setWeightSum(1.405f);
        linkBox.setPadding(0, -7, 0, -7);

        // Selectable so the user can copy the link; the clipboard listener set up in onCreate
        // counts a matching copy as an invite.
        referrerLinkTV.setTextIsSelectable(true);
        param = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.100f);
        referrerLinkTV.setLayoutParams(param);
        referrerLinkTV.setTextColor(Color.DKGRAY);
        // referral_link may still be null here on the loader path; setInfo sets the text again
        // when it refreshes.
        referrerLinkTV.setText(referral_link);
        referrerLinkTV.setGravity(Gravity.CENTER_HORIZONTAL);
        referrerLinkTV.setPadding(10, 5, 10, 5);
        referrerLinkTV.setTypeface(type);
        linkBox.addView(referrerLinkTV);

        View view = new View(this);
        param = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.005f);
        view.setLayoutParams(param);
        view.setBackgroundColor(Color.BLACK);
        linkBox.addView(view);

        ImageView shareIV = new ImageView(this);
        param = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.300f);
        shareIV.setLayoutParams(param);

        // The icon comes from a drawable named share. Without one, only a log line is written and
        // the icon area stays empty.
        int shareImgID = getResources().getIdentifier("share", "drawable", getPackageName());
        if(shareImgID != 0) {
            shareIV.setImageResource(shareImgID);
        }else {
            IxvoRaApi.ir_myLog("Image Unavailable", "No 'share.png' image is available in res/drawable folder.");
        }

        shareIV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The share text is built at click time, so it uses popup_shareText after any
                // substitution setInfo has done, prefixed by the link and a space: link L and text
                // "Join now" give "L Join now".
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareText = referral_link + " " + popup_shareText;

                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        });
        linkBox.addView(shareIV);
        if (shareBtnList.contains("9")) {
            cnt.addView(linkBox);
        }

        // The share values are copied into a bundle for SharingBtnViewClass. Its view is added
        // only when buildSharingBtnUI returns one.
        Bundle bundle = new Bundle();

        bundle.putString("bid_e", bid_e);
        bundle.putInt("bid", bid);
        bundle.putInt("userID", userID);
        bundle.putInt("campaignID", campaignID);
        bundle.putString("referral_link", referral_link);
        bundle.putString("popup_shareText", popup_shareText);
        bundle.putString("inviteMail", inviteMail);
        bundle.putString("whatsp_txt", whatsp_txt);
        bundle.putString("shareSubject", shareSubject);

        SharingBtnViewClass sharingBtnViewClass = new SharingBtnViewClass(this, shareBtnList,bundle);
        View shareButtonsView = sharingBtnViewClass.buildSharingBtnUI();
        if(shareButtonsView != null) {
            cnt.addView(shareButtonsView);
        }

        // The label comes from the ir_stats resource if it is non-empty, otherwise a built-in
        // text. Its click handler is attached by onCreate's posted runnable right after this
        // method returns.
        statisticsView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(pixel16dp, pixel16dp, pixel16dp, pixel16dp);
        statisticsView.setLayoutParams(params);

        int statsID = getResources().getIdentifier("ir_stats", "string", getPackageName());
        if(statsID != 0) {
            String stats = getResources().getString(statsID);
            if (!stats.isEmpty() && !stats.equals(null)) {
                statisticsView.setText(stats);
            }else {
                statisticsView.setText("My Referral Statistics");
            }
        }else {
            statisticsView.setText("My Referral Statistics");
        }
        statisticsView.setTextColor(Color.GRAY);
        statisticsView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        statisticsView.setTypeface(type);
        cnt.addView(statisticsView);

        // The footer holds the tnc and hiw links, each only when its text is non-empty, with a "|"
        // separator only when both are present.
        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setGravity(Gravity.CENTER_HORIZONTAL);
        footer.setWeightSum(2f);
        cnt.addView(footer);

        if (!TextUtils.isEmpty(tnc_text)) {

            tnc = new TextView(this);
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
            tnc.setLayoutParams(params);

            // The tnc label comes from the ir_tnc resource if it is non-empty, otherwise a
            // built-in text.
            int tncID = getResources().getIdentifier("ir_tnc", "string", getPackageName());
            if(tncID != 0) {
                String tncText = getResources().getString(tncID);
                if (!tncText.isEmpty() && !tncText.equals(null)) {
                    tnc.setText(tncText);
                }else {
                    tnc.setText("Terms And Conditions");
                }
            }else {
                tnc.setText("Terms And Conditions");
            }

            tnc.setTextColor(Color.GRAY);
            tnc.setTypeface(type);
            footer.addView(tnc);
        }
        if (!TextUtils.isEmpty(tnc_text) && !TextUtils.isEmpty(hiw_text)) {
            TextView slash = new TextView(this);
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
            slash.setLayoutParams(params);
            slash.setText("|");
            slash.setTextColor(Color.GRAY);
            slash.setTypeface(type);
            footer.addView(slash);
        }
        if (!TextUtils.isEmpty(hiw_text)) {
            hiw = new TextView(this);
            params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(pixel8dp, pixel8dp, pixel8dp, pixel8dp);
            hiw.setLayoutParams(params);

            // The hiw label follows the same rule, using the ir_how_it_works resource.
            int hiwID = getResources().getIdentifier("ir_how_it_works", "string", getPackageName());
            if(hiwID != 0) {
                String hiwText = getResources().getString(hiwID);
                if (!hiwText.isEmpty() && !hiwText.equals(null)) {
                    hiw.setText(hiwText);
                }else {
                    hiw.setText("How It Works");
                }
            }else {
                hiw.setText("How It Works");
            }

            hiw.setTextColor(Color.GRAY);
            hiw.setTypeface(type);
            footer.addView(hiw);
        }

        // Sets root as the content again, now that it holds the full layout.
        setContentView(root);

        // When user data was already available, the loading dialog closes here; otherwise
        // setInfo's refresh closes it.
        if (!showDialog) {
            alertDialog.dismiss();
        }
    }

    /**
     * Creates a loader that fetches user details for the current bid and campaign. It ignores the
     * id and bundle passed in and reads everything from preferences and fields.
     */
    public Loader<JSONObject> onCreateLoader(int id, final Bundle params) {
        return new AsyncTaskLoader<JSONObject>(this) {
            // forceLoad runs on every start, so the request runs each time the loader starts
            // loading.
            protected void onStartLoading () {
                forceLoad();
            }

            // Runs on the loader's background thread and always returns null. A good response is
            // delivered by posting setInfo to the main thread instead.
            public JSONObject loadInBackground () {
                HttpURLConnection conn = null;

                // Ids and profile values are read fresh from preferences. email, fname and mobile
                // default to empty strings; bid_e and android_id default to null.
                SharedPreferences prefs = getSharedPreferences("IxvoRa", MODE_PRIVATE);
                int bid = prefs.getInt("bid", 0);
                String bid_e = prefs.getString("bid_e", null);
                String android_id = prefs.getString("android_id", null);
                String email = prefs.getString("email", "");
                String fname = prefs.getString("fname", "");
                String mobile = prefs.getString("mobile", "");
                String customValues = prefs.getString("customValues", "");

                try {
                    // The query carries the stored ids and profile values. campaignID is added
                    // only when it is non-zero, and android_id only when one was saved.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.ref-r.com")
                            .path("campaign/mobile_app/userDetails")
                            .appendQueryParameter("bid", bid + "")
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("email", email)
                            .appendQueryParameter("mobile", mobile)
                            .appendQueryParameter("fname", fname)
                            .appendQueryParameter("customValue", customValues)
                            .appendQueryParameter("subscriptionID", subscriptionID);

                    if(campaignID != 0) {
                        builder.appendQueryParameter("campaignID", campaignID + "");
                    }
                    if (android_id != null) {
                        builder.appendQueryParameter("android_id", android_id);
                    }

                    URL url = new URL(builder.build().toString());
                    conn = (HttpURLConnection) url.openConnection();

                    // Waits up to 15 seconds to connect and 10 seconds for each read. A timeout
                    // raises IOException, which closes the screen.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    InputStream response = conn.getInputStream();

                    // Reads the whole body as UTF-8 in chunks of 256 chars.
                    Reader reader = new InputStreamReader(response, "UTF-8");
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[256];
                    int c;
                    while ((c = reader.read(buffer)) != -1)
                        sb.append(buffer, 0, c);

                    final JSONObject json = new JSONObject(sb.toString());
                    // getString and getInt throw when Authentication or userID is absent; that
                    // goes to the general catch and closes the screen.
                    String auth = json.getString("Authentication");
                    int userID = json.getInt("userID");

                    // The response is accepted only when Authentication is "success" and userID is
                    // non-zero.
                    if (json != null && auth.equals("success") && userID != 0) {
                        SharedPreferences.Editor settings = prefs.edit();
                        // The returned profile values replace the saved ones; commit writes
                        // synchronously on this loader thread.
                        settings.putString("email", json.getString("email"));
                        settings.putString("fname", json.getString("fname"));
                        settings.putString("mobile", json.getString("mobile"));
                        settings.commit();

                        // The full response is cached as the user file for this bid, so a later
                        // visit can use it without a request.
                        writeToFile(String.valueOf(json), String.valueOf(bid));

                        // Set before setInfo is posted, so a buildUI that runs after this point
                        // also dismisses the dialog.
                        showDialog = false;

                        Handler mainHandler = new Handler(getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                setInfo(json);

                            }
                        };
                        mainHandler.post(myRunnable);

                        return null;

                    } else {

                        // Any other response closes the screen without a toast.
                        IxvoRaApi.ir_myLog("INShrScrn", "Improper response from user details");

                        IxvoRaApi.showShareScreen = true;
                        finish();
                    }
                }catch (IOException e) {
                    // Network failures and parse failures alike close the screen, leaving only a
                    // log entry.
                    Log.w(this.getClass().getName(), "IOException processing remote request ", e);
                    IxvoRaApi.showShareScreen = true;
                    finish();
                }
                catch (Exception e) {
                    Log.e(this.getClass().getName(), "Exception processing remote request ", e);
                    IxvoRaApi.showShareScreen = true;
                    finish();
                }
                return null;
            }
        };
    }

    @Override
    public void onLoadFinished( Loader<JSONObject> loader, JSONObject json ) {
        // The loader is destroyed after its single run, so the loader manager no longer keeps or
        // restarts it.
        getSupportLoaderManager().destroyLoader( loader.getId() );
    }

    /**
     * Replaces the app-private file ir_user_<bid>.txt with the data, then sets UserFileWritten so
     * onCreate can read the file next time. The flag is written only after the file closes without
     * error; a failure is only logged and leaves the flag unchanged.
     */
    private void writeToFile(String data,String bid) {
        try {

            String filename = "ir_user_"+ bid + ".txt";
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("UserFileWritten", true);
            editor.apply();

        }
        catch (Exception e) {
            Log.e("Exception", "File write failed: !!!!!!!!!!!!" + e);
        }
    }

    /**
     * Receives user details either from the cached file, on onCreate's background thread, or from
     * the loader, posted to the main thread. It stores the user fields and the campaign's link,
     * code and stats, fills the placeholders in each share text, and refreshes the views when
     * isFileWritten is false.
     */
    public void setInfo(final JSONObject userDetails) {

        try {
            // userID, email, fname and referral_code are required; a missing one throws into the
            // outer catch and closes the screen.
            userID = userDetails.getInt("userID");
            email = userDetails.getString("email");
            name = userDetails.getString("fname");
            referral_code = userDetails.getString("referral_code");

            JSONObject userStats;
            JSONObject userStatsDetails = null;
            try {
                userStats = userDetails.getJSONObject("userStats2");
                // Per-campaign stats sit under userStats2, keyed by the campaign id as text.
                userStatsDetails = userStats.getJSONObject("" + campaignID);

                // If any of these reads throws, the reads after it are skipped and their fields
                // keep the values they had before.
                referral_link = userStatsDetails.getString("referral_link");
                unique_code = userStatsDetails.getString("unique_code");
                stats_text = userStatsDetails.getString("referral_stats");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                IxvoRaApi.ir_myLog("INShrScrn", "Parameter missing in response from user details");

                // A Toast needs a Looper thread, and on the cached-file path this runs on a
                // background thread.
                Handler mainHandler = new Handler(getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int err_msgID = getResources().getIdentifier("ir_err_msg", "string", getPackageName());
                        if(err_msgID != 0){

                            String errMsg = getResources().getString(err_msgID);
                            if (!errMsg.equals(null) && !errMsg.isEmpty()){
                                Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                            }
                        }else {
                            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                mainHandler.post(myRunnable);

                IxvoRaApi.showShareScreen = true;
                finish();
            }

            // Each placeholder is handled in turn across every share text. A null value, or the
            // literal text "null", removes the placeholder: "Use {unique code}" becomes "Use AB12"
            // when unique_code is "AB12", and "Use " when it is "null".
            if (unique_code != null && !unique_code.equals("null")) {
                inviteMail = inviteMail.replace("{unique code}", unique_code);
                shareSubject = shareSubject.replace("{unique code}", unique_code);
                popup_shareText = popup_shareText.replace("{unique code}", unique_code);
                whatsp_txt = whatsp_txt.replace("{unique code}", unique_code);

                // Only the description shape that exists for this form type is filled: head and
                // description text for non-zero types, popup_description for 0.
                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{unique code}", unique_code);
                        home_desc_text = home_desc_text.replace("{unique code}", unique_code);
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{unique code}", unique_code);
                    }
                }

            } else {
                inviteMail = inviteMail.replace("{unique code}", "");
                shareSubject = shareSubject.replace("{unique code}", "");
                popup_shareText = popup_shareText.replace("{unique code}", "");
                whatsp_txt = whatsp_txt.replace("{unique code}", "");

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{unique code}", "");
                        home_desc_text = home_desc_text.replace("{unique code}", "");
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{unique code}", "");
                    }
                }
            }

            // {referral link} becomes referral_link, the same value shown in the link box.
            if (referral_link != null && !referral_link.equals("null")) {
                inviteMail = inviteMail.replace("{referral link}", referral_link);
                shareSubject = shareSubject.replace("{referral link}", referral_link);
                popup_shareText = popup_shareText.replace("{referral link}", referral_link);
                whatsp_txt = whatsp_txt.replace("{referral link}", referral_link);

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{referral link}", referral_link);
                        home_desc_text = home_desc_text.replace("{referral link}", referral_link);
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{referral link}", referral_link);
                    }
                }

            } else {
                inviteMail = inviteMail.replace("{referral link}", "");
                shareSubject = shareSubject.replace("{referral link}", "");
                popup_shareText = popup_shareText.replace("{referral link}", "");
                whatsp_txt = whatsp_txt.replace("{referral link}", "");

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{referral link}", "");
                        home_desc_text = home_desc_text.replace("{referral link}", "");
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{referral link}", "");
                    }
                }
            }

            // {referrer code} uses the user's referral_code, which is separate from the
            // per-campaign unique_code above.
            if (referral_code != null && !referral_code.equals("null")) {
                inviteMail = inviteMail.replace("{referrer code}", referral_code);
                shareSubject = shareSubject.replace("{referrer code}", referral_code);
                popup_shareText = popup_shareText.replace("{referrer code}", referral_code);
                whatsp_txt = whatsp_txt.replace("{referrer code}", referral_code);

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{referrer code}", referral_code);
                        home_desc_text = home_desc_text.replace("{referrer code}", referral_code);
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{referrer code}", referral_code);
                    }
                }

            } else {
                inviteMail = inviteMail.replace("{referrer code}", "");
                shareSubject = shareSubject.replace("{referrer code}", "");
                popup_shareText = popup_shareText.replace("{referrer code}", "");
                whatsp_txt = whatsp_txt.replace("{referrer code}", "");

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{referrer code}", "");
                        home_desc_text = home_desc_text.replace("{referrer code}", "");
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{referrer code}", "");
                    }
                }
            }

            // {customer name} is filled from the fname value of the user details.
            if (name != null && !name.equals("null")) {
                inviteMail = inviteMail.replace("{customer name}", name);
                shareSubject = shareSubject.replace("{customer name}", name);
                popup_shareText = popup_shareText.replace("{customer name}", name);
                whatsp_txt = whatsp_txt.replace("{customer name}", name);

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{customer name}", name);
                        home_desc_text = home_desc_text.replace("{customer name}", name);
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{customer name}", name);
                    }
                }
            } else {
                inviteMail = inviteMail.replace("{customer name}", "");
                shareSubject = shareSubject.replace("{customer name}", "");
                popup_shareText = popup_shareText.replace("{customer name}", "");
                whatsp_txt = whatsp_txt.replace("{customer name}", "");

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{customer name}", "");
                        home_desc_text = home_desc_text.replace("{customer name}", "");
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{customer name}", "");
                    }
                }
            }

            // {customer email} is filled from the email value of the user details.
            if (email != null && !email.equals("null")) {
                inviteMail = inviteMail.replace("{customer email}", email);
                shareSubject = shareSubject.replace("{customer email}", email);
                popup_shareText = popup_shareText.replace("{customer email}", email);
                whatsp_txt = whatsp_txt.replace("{customer email}", email);

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{customer email}", email);
                        home_desc_text = home_desc_text.replace("{customer email}", email);
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{customer email}", email);
                    }
                }
            } else {
                inviteMail = inviteMail.replace("{customer email}", "");
                shareSubject = shareSubject.replace("{customer email}", "");
                popup_shareText = popup_shareText.replace("{customer email}", "");
                whatsp_txt = whatsp_txt.replace("{customer email}", "");

                if (home_form_type != 0) {

                    if(shareJsonData != null) {
                        home_head_text = home_head_text.replace("{customer email}", "");
                        home_desc_text = home_desc_text.replace("{customer email}", "");
                    }
                } else {

                    if (popup_description != null) {
                        popup_description = popup_description.replace("{customer email}", "");
                    }
                }
            }

            shareText = referral_link + " " + popup_shareText;

        } catch (JSONException e) {
            e.printStackTrace();
            IxvoRaApi.showShareScreen = true;
            finish();
        }

        // The field is true only when onCreate found the user file with this campaign's stats. In
        // that case buildUI has not run yet and picks up the substituted values directly.
        // Otherwise, as after a loader fetch, the views already exist and must be refreshed, and
        // the loading dialog dismissed.
        if(!isFileWritten) {
            // If buildUI has not yet created the WebView, a new one is made so the reload below
            // has a view to post to.
            if(web == null) {
                web = new WebView(this);
            }
            // Reloads the description, using embeddedHTML for non-zero form types and
            // popup_description for 0. It then repeats buildUI's pre-draw step so the height wraps
            // the new page once it loads.
            web.post(new Runnable() {
                @Override
                public void run() {

                    if (home_form_type != 0) {
                        web.loadDataWithBaseURL(null, embeddedHTML, "text/html", "UTF-8", null);

                    } else {
                        web.loadDataWithBaseURL(null, popup_description, "text/html", "UTF-8", null);
                    }
                    web.reload();
                    ViewTreeObserver vto = web.getViewTreeObserver();

                    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                        public boolean onPreDraw() {

                            int height = web.getMeasuredHeight();

                            if (height != 0) {

                                web.setWebViewClient(new WebViewClient() {
                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        web.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
                                        web.requestLayout();
                                        web.invalidate();
                                    }

                                });

                                web.getViewTreeObserver().removeOnPreDrawListener(this);

                            }
                            return true;
                        }
                    });
                    web.invalidate();
                }
            });

            // Puts the referral link, now known, into the link box and closes the loading dialog
            // on the main thread.
            Handler mainHandler = new Handler(getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    referrerLinkTV.setText(referral_link);
                    referrerLinkTV.invalidate();
                    root.invalidate();

                    if (home_form_type != 0) {
                        if(web != null && embeddedHTML != null) {
                            web.invalidate();
                        }
                    } else {
                        if(web != null && popup_description != null) {
                            web.invalidate();
                        }
                    }
                    // This covers the case where buildUI ran before the data arrived and left the
                    // dialog showing.
                    alertDialog.dismiss();
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Nothing to release, because the loader hands no result object to this activity.
     */
    public void onLoaderReset( Loader<JSONObject> loader ) {
    }

    @Override
    public void onBackPressed() {
        // Sets IxvoRaApi.showShareScreen to true before leaving, as the error paths do.
        IxvoRaApi.showShareScreen = true;
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The clipboard outlives this screen, so its listener goes with the screen.
        if (clipListener != null) {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).removePrimaryClipChangedListener(clipListener);
        }

        // A loading dialog still showing when the activity is destroyed, for example after an
        // error finished the screen mid-load, is dismissed here and the showShareScreen flag is
        // set to true.
        if(alertDialog.isShowing()) {
            alertDialog.dismiss();
            IxvoRaApi.showShareScreen = true;
        }
    }

}
