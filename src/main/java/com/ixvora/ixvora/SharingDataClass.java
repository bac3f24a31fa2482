/*
 * Turns one campaign's cached widget data and cached user data into share texts and screen texts,
 * and delivers them as one JSON object to the app's sharing callback. getSharingDetails checks
 * connectivity on the caller's thread. It then starts a worker thread that waits for the widget
 * file, picks the campaign, and either answers from the cached user file or starts
 * UserDetailsAsync. setSharingData reads the campaign texts, fills placeholders through
 * replaceString, builds a text for each channel and passes the result to SendCallBack, which posts
 * it to the main looper. sharingDataResponse and the text fields are shared by these methods, and
 * replaceString also writes the user fields it reads.
 */
package com.ixvora.ixvora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the share texts for one campaign from the cached widget file and the cached user file,
 * and hands the result to ixvoRaApi.sharingInterface on the main thread. The text fields
 * below are kept between calls, and campaignInfo is static, so it is shared by every instance.
 */
public class SharingDataClass {

    /**
     * Last user JSON read from the ir_user file on the worker thread, just before it is passed to
     * setSharingData.
     */
    JSONObject userDetails = null;
    /**
     * boxDesc and description are kept as JSON objects only when the campaign's form type is not
     * 0. They are assigned only in that case, so otherwise a value from an earlier call stays.
     */
    JSONObject loginJsonData;
    JSONObject shareJsonData;
    /**
     * Response for the current request. It is replaced with a new object at the start of each
     * getSharingDetails call and filled by whichever branch ends the request.
     */
    JSONObject sharingDataResponse;
    /**
     * Object handed to the callback by the runnable that SendCallBack posts.
     */
    JSONObject CallbackResponse;
    String popup_description = null;
    String popup_shareText = null;
    String shareSubject = null;
    String inviteMail = null;
    String whatsp_txt = null;
    /**
     * referral_link, unique_code, referral_code, customerEmail and customerName are written by
     * setSharingData and, as a side effect, by replaceString. They are overwritten only when the
     * user JSON has the key, so they can carry over from an earlier call.
     */
    String referral_link = null;
    String unique_code = null;
    String referral_code = null;
    String customerEmail = null;
    String customerName = null;
    /**
     * Texts for each channel, rebuilt by setSharingData on each successful call.
     */
    String shareText = null;
    String email_shareText = null;
    String fb_shareText = null;
    String whatsapp_shareText = null;
    String sms_shareText = null;
    String twitter_shareText = null;
    String linkedin_shareText = null;
    String pinterest_shareText = null;
    /**
     * Login screen text, used when login_form_type is 0.
     */
    String loginData = null;
    /**
     * tnc and hiw go into the response only when they are non-empty.
     */
    String tnc = null;
    String hiw = null;
    Context context;
    /**
     * Campaign entry matched in the widget file. Because it is static, all instances see one
     * value, and the worker resets it to null at the start of each run.
     */
    private static JSONObject campaignInfo;
    IxvoRaApi ixvoRaApi;
    /**
     * Starts as the caller's value and may be replaced by the widget file's default_campaign.
     */
    private int campaignID;
    /**
     * The caller's mobile and email, stored as empty strings when they are null or empty.
     */
    private String ir_Mobile;
    private String ir_Email;

    /**
     * @param context            - required variable to get context
     * @param ixvoRaApi - required variable to call methods from IxvoRaApi class
     */
    public SharingDataClass(Context context, IxvoRaApi ixvoRaApi) {
        // Both are kept for the object's lifetime: context for preferences, files and the main
        // looper, and ixvoRaApi for file reads and the sharing callback.
        this.context = context;
        this.ixvoRaApi = ixvoRaApi;
    }

    /**
     * Fetches the share data for the given user and campaign and returns it through the sharing callback
     *
     * @param name        - name of the user
     * @param email       - email of the user
     * @param mobile      - mobile number of the user
     * @param campaignIDs - campaign to fetch; 0 uses the default campaign
     */
    public void getSharingDetails(final String name, final String email, final String mobile, final int campaignIDs) {
        // Created before the thread starts, so the offline branch and the worker both fill this
        // one object.
        sharingDataResponse = new JSONObject();
        // When offline, no thread is started and the request ends at once with ErrorType 8.
        if (IxvoRaApi.getInstance(context).isOnline()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getSharedPrefs(context);
                    // bid selects the cached files; for example, bid 7 reads ir_widget_7.txt and
                    // ir_user_7.txt. With no stored bid, the file names use 0.
                    int bid = prefs.getInt("bid", 0);
                    JSONObject widgetDetails = null;
                    JSONObject campaignsData;
                    JSONObject userStatsDetails = null;
                    JSONArray campaigns;
                    // Reset so that a campaign matched by an earlier request is not reused when
                    // this one matches none.
                    campaignInfo = null;
                    JSONObject userStats = null;
                    String auto_log;
                    boolean isFileWritten, hitApi = false;

                    campaignID = campaignIDs;
                    // Starts enabled and becomes "0" only when the campaign's auto_login is
                    // exactly "0".
                    String ir_autoLoginEnabled = "1";
                    ir_Mobile = (!TextUtils.isEmpty(mobile)) ? mobile : "";
                    ir_Email = (!TextUtils.isEmpty(email)) ? email : "";

                    // Wait up to ten seconds for the widget file to be written
                    for (int j = 0; j < 10; j++) {
                        // The flag is read again from preferences on each pass, so a write made
                        // during the wait is seen. If all ten passes fail, widgetDetails stays
                        // null and the request ends below with ErrorType 3.
                        isFileWritten = getSharedPrefs(context).getBoolean("WidgetFileWritten", false);
                        if (isFileWritten) {
                            widgetDetails = ixvoRaApi.getFileDetails("ir_widget_" + String.valueOf(bid) + ".txt");
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt ends the wait at once and reports ErrorType 1,
                                // rather than carrying on with no widget data.
                                try {
                                    sharingDataResponse.put("Authentication", "fail");
                                    sharingDataResponse.put("Error", "Request timeout");
                                    sharingDataResponse.put("ErrorType", "1");
                                } catch (Exception e1) {
                                }
                                SendCallBack(sharingDataResponse);
                                return;
                            }
                        }
                    }

                    try {
                        if (widgetDetails != null) {
                            // getJSONArray throws when campaigns is missing; that reaches the
                            // outer catch and reports ErrorType 3.
                            campaigns = widgetDetails.getJSONArray("campaigns");

                            if (campaigns.length() > 0) {
                                // Campaign 0 means use default_campaign. For example, if the
                                // caller passes 0 and default_campaign is 12, entry 12 is searched
                                // for. If the default is also 0, no search runs and campaignInfo
                                // stays null.
                                if (campaignID == 0)
                                    campaignID = widgetDetails.getInt("default_campaign");
                                if (campaignID != 0) {
                                    for (int i = 0; i < campaigns.length(); i++) {
                                        campaignsData = campaigns.getJSONObject(i);
                                        // The first entry whose campaignID matches is used, and
                                        // any later duplicate is ignored. An entry without a
                                        // campaignID key throws and ends in ErrorType 3.
                                        if (campaignID == campaignsData.getInt("campaignID")) {
                                            campaignInfo = campaignsData;
                                            break;
                                        }
                                    }
                                }

                                auto_log = "1";

                                // A matched campaign object that is empty is treated the same as
                                // no match.
                                if (campaignInfo != null && campaignInfo.length() > 0) {
                                    if (campaignInfo.has("auto_login"))
                                        auto_log = campaignInfo.getString("auto_login");

                                    // Any value other than "0", such as "1", leaves auto login
                                    // enabled.
                                    if (auto_log.equals("0"))
                                        ir_autoLoginEnabled = "0";
                                    else
                                        ir_autoLoginEnabled = "1";

                                    if (ir_autoLoginEnabled.equals("1")) {
                                        // login_type 2 identifies the user by mobile. 1, which is
                                        // the default, and any other value identify the user by
                                        // email.
                                        int ir_logintype = 1;
                                        if (campaignInfo.has("login_type"))
                                            ir_logintype = campaignInfo.getInt("login_type");
                                        if (ir_logintype == 2) {
                                            if (!ir_Mobile.isEmpty()) {
                                                String prevMobile = getSharedPrefs(context).getString("mobile", "");
                                                // A new or changed mobile makes the cached user file
                                                // invalid: the file is deleted and the flag is
                                                // cleared with commit, which writes synchronously. A
                                                // mobile equal to the stored one falls through to
                                                // the cache check further down.
                                                if (prevMobile.equals("") || !prevMobile.equals(ir_Mobile)) {
                                                    context.deleteFile("ir_user_" + String.valueOf(bid) + ".txt");
                                                    SharedPreferences.Editor editor = getSharedPrefs(context).edit();
                                                    editor.putBoolean("UserFileWritten", false);
                                                    editor.commit();
                                                    hitApi = true;
                                                }
                                            } else {
                                                // With no mobile and autoLogin off, the request is
                                                // answered from the cached user file. If no file is
                                                // cached, campaign-only texts are sent. With
                                                // autoLogin on, it falls through to the cache check
                                                // further down.
                                                boolean autoLogin = prefs.getBoolean("autoLogin", false);
                                                if (!autoLogin) {
                                                    isFileWritten = prefs.getBoolean("UserFileWritten", false);
                                                    if (isFileWritten) {
                                                        try {
                                                            userDetails = ixvoRaApi.getFileDetails("ir_user_" + String.valueOf(bid) + ".txt");
                                                            setSharingData(userDetails, campaignID, campaignInfo);
                                                            return;
                                                        } catch (Exception ae) {
                                                            // If reading the cached file throws, the texts are
                                                            // still built, from campaign data alone.
                                                            setSharingData(null, campaignID, campaignInfo);
                                                            return;
                                                        }
                                                    } else {
                                                        setSharingData(null, campaignID, campaignInfo);
                                                        return;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Follows the same rules as the mobile branch, but
                                            // compares against the stored email.
                                            if (!ir_Email.isEmpty()) {
                                                String prevEmail = getSharedPrefs(context).getString("email", "");
                                                if (prevEmail.equals("") || !prevEmail.equals(ir_Email)) {
                                                    context.deleteFile("ir_user_" + String.valueOf(bid) + ".txt");
                                                    SharedPreferences.Editor editor = getSharedPrefs(context).edit();
                                                    editor.putBoolean("UserFileWritten", false);
                                                    editor.commit();
                                                    hitApi = true;
                                                }
                                            } else {
                                                boolean autoLogin = prefs.getBoolean("autoLogin", false);
                                                if (!autoLogin) {
                                                    isFileWritten = prefs.getBoolean("UserFileWritten", false);
                                                    if (isFileWritten) {
                                                        try {
                                                            userDetails = ixvoRaApi.getFileDetails("ir_user_" + String.valueOf(bid) + ".txt");
                                                            setSharingData(userDetails, campaignID, campaignInfo);
                                                            return;
                                                        } catch (Exception ae) {
                                                            setSharingData(null, campaignID, campaignInfo);
                                                            return;
                                                        }
                                                    } else {
                                                        setSharingData(null, campaignID, campaignInfo);
                                                        return;
                                                    }
                                                }
                                            }
                                        }

                                        // Reached when the identity is unchanged or autoLogin is
                                        // on. The cache is used only if it holds userStats2 for
                                        // this campaign. For example, a file with stats for
                                        // campaign 5 but not for 12 makes getJSONObject throw, and
                                        // campaign 12 goes to the API.
                                        if (!hitApi && campaignID != 0) {
                                            isFileWritten = prefs.getBoolean("UserFileWritten", false);
                                            if (isFileWritten) {
                                                try {
                                                    userDetails = ixvoRaApi.getFileDetails("ir_user_" + String.valueOf(bid) + ".txt");
                                                    userStats = userDetails.getJSONObject("userStats2");
                                                    userStatsDetails = userStats.getJSONObject(campaignID + "");
                                                    setSharingData(userDetails, campaignID, campaignInfo);
                                                    return;
                                                } catch (Exception ae) {
                                                    // hitApi is set only if the failure came before both
                                                    // stats lookups had succeeded.
                                                    if (userStats == null || userStatsDetails == null) {
                                                        hitApi = true;
                                                    }
                                                }
                                            } else {
                                                // With no cached user file at all, the API is
                                                // called.
                                                hitApi = true;
                                            }
                                        }

                                        if (hitApi) {
                                            // The ShareData preference and calledFromSharingDetails
                                            // are set before UserDetailsAsync is created, so both
                                            // are already in place when it runs. On this path, this
                                            // method sends no callback itself.
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putBoolean("ShareData", true);
                                            editor.apply();

                                            Bundle userDetailsParams = new Bundle();
                                            // The bundle carries the normalized email and mobile,
                                            // so null input arrives as empty strings. It also
                                            // carries the possibly defaulted campaignID, and the
                                            // name as given.
                                            userDetailsParams.putString("email", ir_Email);
                                            userDetailsParams.putString("mobile", ir_Mobile);
                                            userDetailsParams.putString("fname", name);
                                            userDetailsParams.putInt("campaignID", campaignID);
                                            IxvoRaApi.calledFromSharingDetails = true;
                                            UserDetailsAsync userDetailsAsync = new UserDetailsAsync(context, userDetailsParams, prefs, campaignInfo);
                                            userDetailsAsync.callApi();
                                        }
                                    } else {
                                        // An auto_login of "0" stops the request with ErrorType 4,
                                        // and no cached user data is read.
                                        IxvoRaApi.ir_myLog("IR!!!", "Autologin is disabled for this campaign from IR web panel. Please enable autologin first from panel to setup user details for this campaign.");
                                        sharingDataResponse.put("Authentication", "fail");
                                        sharingDataResponse.put("Error", "Invalid authentication");
                                        sharingDataResponse.put("ErrorType", "4");
                                        SendCallBack(sharingDataResponse);
                                        return;
                                    }
                                } else {
                                    // Reached when no campaign matched, including the case where
                                    // campaignID and default_campaign are both 0.
                                    sharingDataResponse.put("Authentication", "fail");
                                    sharingDataResponse.put("Error", "Campaign data not found");
                                    sharingDataResponse.put("ErrorType", "3");
                                    SendCallBack(sharingDataResponse);
                                    return;
                                }
                            } else {
                                // An empty campaigns array also reports ErrorType 3.
                                sharingDataResponse.put("Authentication", "fail");
                                sharingDataResponse.put("Error", "Campaign data not found");
                                sharingDataResponse.put("ErrorType", "3");
                                SendCallBack(sharingDataResponse);
                                return;
                            }
                        } else {
                            // Also reached when the widget file was not ready within the wait.
                            sharingDataResponse.put("Authentication", "fail");
                            sharingDataResponse.put("Error", "Campaign data not found");
                            sharingDataResponse.put("ErrorType", "3");
                            SendCallBack(sharingDataResponse);
                            return;
                        }
                    } catch (Exception ae) {
                        // Any JSON or read failure above ends with ErrorType 3. If a put itself
                        // fails, the callback is still sent with whatever the object holds.
                        try {
                            sharingDataResponse.put("Authentication", "fail");
                            sharingDataResponse.put("Error", "Campaign data not found");
                            sharingDataResponse.put("ErrorType", "3");
                        } catch (Exception e1) {
                        }
                        SendCallBack(sharingDataResponse);
                        return;
                    }
                }
            }).start();
        } else {
            // Built on the caller's thread; SendCallBack still delivers it on the main thread.
            try {
                sharingDataResponse.put("Authentication", "fail");
                sharingDataResponse.put("Error", "No internet connection");
                sharingDataResponse.put("ErrorType", "8");
            } catch (Exception e) {
            }
            SendCallBack(sharingDataResponse);
        }
    }

    /**
     * Fills the sharingData JSON and sends it to the callback
     *
     * @param userDetails  - details of the user, may be null
     * @param campaignID   - campaign whose user stats are used
     * @param campaignInfo - campaign data used to build the texts
     */
    void setSharingData(JSONObject userDetails, int campaignID, JSONObject campaignInfo) {
        // Form types default to 0, which means boxDesc and description are plain strings. The
        // empty defaults make the object-form values "" when their keys are missing.
        int login_form_type = 0, home_form_type = 0;
        String head_text = "", desc_text = "", simple_banner = "";
        String home_head_text = "", home_desc_text = "", home_simple_banner = "";
        JSONObject object = new JSONObject();
        JSONObject shareObject = new JSONObject();

        if (campaignInfo != null) {
            try {
                // Success is recorded before any key is read, so it stays even if later reads fail
                // and leave fields missing.
                sharingDataResponse.put("Authentication", "success");

                if (campaignInfo.has("login_form_type"))
                    login_form_type = campaignInfo.getInt("login_form_type");
                if (campaignInfo.has("home_form_type"))
                    home_form_type = campaignInfo.getInt("home_form_type");

                // boxDesc and description are read as a string or as an object, depending on the
                // form type. If either read throws, the rest of this block, from shareText on, is
                // skipped for this call.
                if (login_form_type == 0)
                    loginData = campaignInfo.getString("boxDesc");
                else
                    loginJsonData = campaignInfo.getJSONObject("boxDesc");

                if (home_form_type == 0)
                    popup_description = campaignInfo.getString("description");
                else
                    shareJsonData = campaignInfo.getJSONObject("description");

                // Optional texts are assigned only when present, so an absent key leaves the
                // field's earlier value.
                if (campaignInfo.has("shareText"))
                    popup_shareText = campaignInfo.getString("shareText");
                if (campaignInfo.has("inviteMailSubj"))
                    shareSubject = campaignInfo.getString("inviteMailSubj");
                if (campaignInfo.has("inviteMail"))
                    inviteMail = campaignInfo.getString("inviteMail");
                if (campaignInfo.has("whatsapp"))
                    whatsp_txt = campaignInfo.getString("whatsapp");
                if (campaignInfo.has("howItWorks"))
                    hiw = campaignInfo.getString("howItWorks");
                if (campaignInfo.has("tnc"))
                    tnc = campaignInfo.getString("tnc");
            } catch (Exception e) {
            }

            JSONObject userStats = null, userStatsDetails = null;

            // User values are copied both into the fields and into the response. The referral_link
            // read later for the channel texts comes from here or from replaceString.
            if (userDetails != null) {
                try {
                    if (userDetails.has("fname")) {
                        customerName = userDetails.getString("fname");
                        sharingDataResponse.put("CustomerName", customerName);
                    }
                    if (userDetails.has("email")) {
                        customerEmail = userDetails.getString("email");
                        sharingDataResponse.put("Email", customerEmail);
                    }
                    if (userDetails.has("referral_code")) {
                        referral_code = userDetails.getString("referral_code");
                        sharingDataResponse.put("referral_code", referral_code);
                    }
                    if (userDetails.has("userStats2")) {
                        userStats = userDetails.getJSONObject("userStats2");
                    }
                    // Stats are stored per campaign, keyed by the campaign ID as a string; for
                    // example, campaign 12 reads userStats2["12"].
                    if (userStats != null && userStats.has(campaignID + "")) {
                        userStatsDetails = userStats.getJSONObject(campaignID + "");
                        if (userStatsDetails != null) {
                            if (userStatsDetails.has("referral_link")) {
                                referral_link = userStatsDetails.getString("referral_link");
                                sharingDataResponse.put("referral_link", referral_link);
                            }
                            if (userStatsDetails.has("unique_code")) {
                                unique_code = userStatsDetails.getString("unique_code");
                                sharingDataResponse.put("unique_code", unique_code);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Placeholders are filled in each displayed text, while banner links are used as they
            // are.
            if (login_form_type == 0)
                loginData = replaceString(loginData, userDetails, campaignID);
            else {
                try {
                    if (loginJsonData != null) {
                        if (loginJsonData.has("head_text"))
                            head_text = replaceString(loginJsonData.getString("head_text"), userDetails, campaignID);
                        if (loginJsonData.has("desc_text"))
                            desc_text = replaceString(loginJsonData.getString("desc_text"), userDetails, campaignID);
                        if (loginJsonData.has("simple_banner"))
                            simple_banner = loginJsonData.getString("simple_banner");
                    }
                } catch (Exception e) {
                }
            }

            try {
                if (home_form_type == 0) {
                    // A null popup_description stays null through replaceString.
                    popup_description = replaceString(popup_description, userDetails, campaignID);
                } else {
                    if (shareJsonData != null) {
                        // optString gives "" for a missing key, so the heading and description are
                        // strings even when the object lacks them.
                        home_head_text = shareJsonData.optString("home_head_text");
                        home_head_text = replaceString(home_head_text, userDetails, campaignID);
                        home_desc_text = shareJsonData.optString("home_desc_text");
                        home_desc_text = replaceString(home_desc_text, userDetails, campaignID);
                        home_simple_banner = shareJsonData.optString("home_simple_banner");
                        if (shareJsonData.has("home_head_text"))
                            home_head_text = replaceString(shareJsonData.getString("home_head_text"), userDetails, campaignID);
                        if (shareJsonData.has("home_desc_text"))
                            home_desc_text = replaceString(shareJsonData.getString("home_desc_text"), userDetails, campaignID);
                        if (shareJsonData.has("home_simple_banner"))
                            home_simple_banner = shareJsonData.getString("home_simple_banner");
                    }
                }
            } catch (JSONException e) {
            }

            // Each of these calls also refreshes referral_link and unique_code from userDetails
            // before the channel texts are built from them.
            popup_shareText = replaceString(popup_shareText, userDetails, campaignID);
            shareSubject = replaceString(shareSubject, userDetails, campaignID);
            inviteMail = replaceString(inviteMail, userDetails, campaignID);
            whatsp_txt = replaceString(whatsp_txt, userDetails, campaignID);

            String fbLink;
            // With a referral link, each channel text is the link, a source tag and the text. For
            // example, link L with inviteMail M gives "L?r=email M", and share text S gives
            // shareText "L S". Without a link, the bare texts are used.
            if (referral_link != null) {
                shareText = referral_link + " " + popup_shareText;
                email_shareText = referral_link + "?r=email " + inviteMail;
                whatsapp_shareText = referral_link + "?r=wa " + whatsp_txt;
                sms_shareText = referral_link + "?r=sms " + popup_shareText;
                twitter_shareText = referral_link + "?r=tw " + popup_shareText;
                linkedin_shareText = referral_link + "?r=li " + popup_shareText;
                pinterest_shareText = referral_link + "?r=pi " + popup_shareText;
                fbLink = referral_link + "?r=fb " + popup_shareText;
            } else {
                shareText = popup_shareText;
                email_shareText = inviteMail;
                whatsapp_shareText = whatsp_txt;
                sms_shareText = popup_shareText;
                twitter_shareText = popup_shareText;
                linkedin_shareText = popup_shareText;
                pinterest_shareText = popup_shareText;
                fbLink = popup_shareText;
            }

            // fbLink and fb_image are made non-null so that the Facebook text never shows "null"
            // in their places.
            if (fbLink == null) {
                fbLink = "";
            }

            String fb_image = null;
            try {
                if (campaignInfo.has("fbImage"))
                    fb_image = campaignInfo.getString("fbImage");
            } catch (JSONException e) {
            }

            if (fb_image == null) {
                fb_image = "";
            }

            // fb_shareText is a plain string laid out with braces and line breaks, not a JSON
            // object. For example, fbLink L with no fbImage gives "{\nfbLink= L\n fbImage= \n}".
            fb_shareText = "{\nfbLink= " + fbLink + "\n fbImage= " + fb_image + "\n}";

            try {
                // In org.json, put with a null value removes the key, so any text the campaign
                // lacks is absent from the response.
                sharingDataResponse.put("popup_shareText", popup_shareText);
                sharingDataResponse.put("shareSubject", shareSubject);
                sharingDataResponse.put("inviteMail", inviteMail);
                sharingDataResponse.put("whatsp_txt", whatsp_txt);
                sharingDataResponse.put("shareText", shareText);
                sharingDataResponse.put("email_shareText", email_shareText);
                sharingDataResponse.put("whatsapp_shareText", whatsapp_shareText);
                sharingDataResponse.put("sms_shareText", sms_shareText);
                sharingDataResponse.put("twitter_shareText", twitter_shareText);
                sharingDataResponse.put("linkedin_shareText", linkedin_shareText);
                sharingDataResponse.put("pinterest_shareText", pinterest_shareText);
                sharingDataResponse.put("fb_shareText", fb_shareText);

                // loginScreenData and shareScreenData are each either a plain string or an object
                // with heading, description and banner_imageLink, as the form types decide.
                if (login_form_type == 0) {
                    sharingDataResponse.put("loginScreenData", loginData);
                } else {
                    object.put("heading", head_text);
                    object.put("description", desc_text);
                    object.put("banner_imageLink", simple_banner);
                    sharingDataResponse.put("loginScreenData", object);
                }

                if (home_form_type == 0) {
                    sharingDataResponse.put("shareScreenData", popup_description);
                } else {
                    shareObject.put("heading", home_head_text);
                    shareObject.put("description", home_desc_text);
                    shareObject.put("banner_imageLink", home_simple_banner);
                    sharingDataResponse.put("shareScreenData", shareObject);
                }

                if (hiw != null && !hiw.isEmpty())
                    sharingDataResponse.put("howItWorks", hiw);

                if (tnc != null && !tnc.isEmpty())
                    sharingDataResponse.put("tnc", tnc);
            } catch (JSONException e) {
            }

            // Sent even when some reads above failed; only a missing campaign is reported as an
            // error.
            SendCallBack(sharingDataResponse);
        } else {
            // Reached only when campaignInfo is null, and reports ErrorType 3 as getSharingDetails
            // does.
            try {
                sharingDataResponse.put("Authentication", "fail");
                sharingDataResponse.put("Error", "Campaign data not found");
                sharingDataResponse.put("ErrorType", "3");
                SendCallBack(sharingDataResponse);
            } catch (Exception e) {
            }
        }
    }

    /**
     * All preference reads and writes in this class go through this one private file, so keys such
     * as bid, mobile, email, autoLogin and the file-written flags all live in it.
     */
    private SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
    }

    /**
     * Replace the placeholders with their values in the provided string
     *
     * @param toReplace   - required argument on which replacing will be done
     * @param userDetails - required argument to fetch the value for replacing
     * @param CampaignID  - required argument to fetch the value for replacing
     */
    String replaceString(String toReplace, JSONObject userDetails, int CampaignID) {
        // Placeholders are replaced in a fixed order: referrer code, customer name and customer
        // email first, then the campaign's stats are looked up, then unique code and referral
        // link. For example, "Hi {customer name}, use {referrer code}" with fname X and
        // referral_code AB gives "Hi X, use AB".
        JSONObject userStats = null;
        JSONObject userStatsDetails = null;
        try {
            // With null userDetails, the fields keep their values from earlier calls, and those
            // values are what get substituted.
            if (userDetails != null) {
                if (userDetails.has("userStats2"))
                    userStats = userDetails.getJSONObject("userStats2");
                if (userDetails.has("referral_code"))
                    referral_code = userDetails.getString("referral_code");
                if (userDetails.has("email"))
                    customerEmail = userDetails.getString("email");
                if (userDetails.has("fname"))
                    customerName = userDetails.getString("fname");
            }

            // A null toReplace throws here, so the stats lookup is skipped and null is returned.
            // String.replace swaps every occurrence, and a missing value or the literal text
            // "null" removes the placeholder instead.
            if (toReplace.contains("{referrer code}")) {
                if (referral_code != null && !"null".equals(referral_code)) {
                    toReplace = toReplace.replace("{referrer code}", referral_code);
                } else {
                    toReplace = toReplace.replace("{referrer code}", "");
                }
            }

            if (toReplace.contains("{customer name}")) {
                if (customerName != null && !"null".equals(customerName)) {
                    toReplace = toReplace.replace("{customer name}", customerName);
                } else {
                    toReplace = toReplace.replace("{customer name}", "");
                }
            }

            if (toReplace.contains("{customer email}")) {
                if (customerEmail != null && !"null".equals(customerEmail)) {
                    toReplace = toReplace.replace("{customer email}", customerEmail);
                } else {
                    toReplace = toReplace.replace("{customer email}", "");
                }
            }

            // These lookups update referral_link and unique_code before they are substituted, and
            // the fields keep those values for setSharingData.
            if (userStats != null) {
                if (userStats.has(CampaignID + "")) {
                    userStatsDetails = userStats.getJSONObject(CampaignID + "");
                }

                if (userStatsDetails != null) {
                    if (userStatsDetails.has("referral_link"))
                        referral_link = userStatsDetails.getString("referral_link");
                    if (userStatsDetails.has("unique_code"))
                        unique_code = userStatsDetails.getString("unique_code");
                } else {
                    // A shared flag gates the missing-stats log: the first miss logs and clears
                    // the flag, and SendCallBack sets it again, so at most one such log appears
                    // per callback.
                    if (Constants.ir_showUserStatsLog) {
                        IxvoRaApi.ir_myLog("Error", "UserStatsDetails not found");
                        Constants.ir_showUserStatsLog = false;
                    }
                }
            } else {
                if (Constants.ir_showUserStatsLog) {
                    IxvoRaApi.ir_myLog("Error", "UserStats not found");
                    Constants.ir_showUserStatsLog = false;
                }
            }

            if (toReplace.contains("{unique code}")) {
                if (unique_code != null && !"null".equals(unique_code)) {
                    toReplace = toReplace.replace("{unique code}", unique_code);
                } else {
                    toReplace = toReplace.replace("{unique code}", "");
                }
            }

            if (toReplace.contains("{referral link}")) {
                if (referral_link != null && !"null".equals(referral_link)) {
                    toReplace = toReplace.replace("{referral link}", referral_link);
                } else {
                    toReplace = toReplace.replace("{referral link}", "");
                }
            }
        } catch (Exception ae) {
        }
        // A text the campaign does not have stays null.
        if (toReplace != null)
            toReplace = toReplace.trim();
        // The result is trimmed; for example, " {unique code} " with no unique code becomes "".
        return toReplace;
    }

    /**
     * Every result of this class, success or error, is delivered through here.
     */
    void SendCallBack(JSONObject ResponseJson) {
        CallbackResponse = new JSONObject();
        // Re-enables the one-time user-stats log for the next request.
        Constants.ir_showUserStatsLog = true;

        // A null response becomes ErrorType 2, so null is never passed to the callback.
        if (ResponseJson == null) {
            try {
                CallbackResponse.put("Authentication", "fail");
                CallbackResponse.put("Error", "Data not found");
                CallbackResponse.put("ErrorType", "2");
            } catch (JSONException e) {
            }
        } else
            CallbackResponse = ResponseJson;

        // Posting to the main looper makes the callback run on the main thread, including for the
        // offline result built on the caller's thread.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // CallbackResponse is read when this runs, not when it is posted.
                ixvoRaApi.sharingInterface.getShareData(CallbackResponse);
            }
        };
        mainHandler.post(myRunnable);
    }
}
