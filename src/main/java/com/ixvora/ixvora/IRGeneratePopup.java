/*
 * Finds a campaign in the cached widget settings file for the stored brand id. For "banner" it
 * adds a tappable HTML banner to the Activity's content; for any other type it passes the campaign
 * to showReferMessage. A campaign id of 0 selects the file's default_campaign. When the file is
 * missing or holds no matching campaign, nothing is shown and only a log line is written; a JSON
 * error is printed and also shows nothing.
 */
package com.ixvora.ixvora;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a campaign's popup on the host Activity: a top banner for "banner", the refer dialog for
 * any other type. Both open the refer flow.
 */
public class IRGeneratePopup {
    Context context;
    IxvoRaApi ixvoRaApi;

    public IRGeneratePopup(Context context, IxvoRaApi ixvoRaApi) {
        this.context = context;
        this.ixvoRaApi = ixvoRaApi;
    }

    public void generatePopup(String popupType, int campaignID) {
        // The file name comes from the stored brand id: bid 1001 reads ir_widget_1001.txt. With no
        // stored bid, the name is built with 0.
        int bid = context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE).getInt("bid", 0);
        JSONObject campaignInfo = null;
        try {
            JSONObject widgetDetails = ixvoRaApi.getFileDetails("ir_widget_" + String.valueOf(bid) + ".txt");
            if (widgetDetails != null) {
                if (campaignID == 0)
                    campaignID = widgetDetails.getInt("default_campaign");
                JSONArray campaigns = widgetDetails.getJSONArray("campaigns");
                // This is a linear scan in file order, so if two entries share a campaignID, the
                // first one wins.
                for (int i = 0; i < campaigns.length(); i++) {
                    if (campaignID == campaigns.getJSONObject(i).getInt("campaignID")) {
                        campaignInfo = campaigns.getJSONObject(i);
                        break;
                    }
                }
            }
            if (campaignInfo == null) {
                IxvoRaApi.ir_myLog("ixvora popup", "Campaign info not available");
                return;
            }
            // campaignID may be reassigned above, so the anonymous click listener needs a final
            // copy.
            final int finalCampaignID = campaignID;
            if ("banner".equals(popupType)) {
                WebView web = new WebView(context);
                // Loads the campaign's boxDesc as HTML with a null base URL; a campaign without
                // boxDesc throws into the catch, and no banner is added.
                web.loadDataWithBaseURL(null, campaignInfo.getString("boxDesc"), "text/html", "UTF-8", null);
                WelcomeMessageAsync welcomeMessageAsync = new WelcomeMessageAsync(context.getSharedPreferences("IxvoRa", Context.MODE_PRIVATE), context);
                View banner = welcomeMessageAsync.topBannerView(context, web);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ixvoRaApi.showReferDialog(finalCampaignID);
                    }
                });
                // The banner path requires context to be an Activity, because the banner is added
                // to that Activity's content view.
                Activity activity = (Activity) context;
                activity.addContentView(banner, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                welcomeMessageAsync.showBannerView(banner, activity);
            } else {
                ixvoRaApi.showReferMessage(finalCampaignID, campaignInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
