/*
 * Drives the SDK's callback-based calls against the stub server, which is started once for the
 * class. Each helper clears a shared one-slot answer, registers a listener, makes the call and
 * pumps the main looper until the callback fills the slot. The tests check success answers, the
 * files and preferences the calls leave behind, and the ErrorType codes. Each test launches with
 * its own ANDROID_ID, so it starts as a different device.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The host's calls with callbacks: userDetails, getSharingDetails, tracking and trackInvite. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxvoRaApplication.class)
public class ApiCallsTest {
    /**
     * A one-element array lets the lambdas assign the answer. Each helper sets it to null first,
     * so waitFor only sees the answer to its own call.
     */
    private final JSONObject[] answer = new JSONObject[1];

    @BeforeClass
    public static void stub() throws Exception {
        Host.startStub();
    }

    private JSONObject userDetails(IxvoRaApi api, String name, String email, String mobile, int campaignID) throws Exception {
        answer[0] = null;
        api.userDetailListener(json -> answer[0] = json);
        api.userDetails(name, email, mobile, campaignID, "sub-1", "custom-1");
        Host.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private JSONObject sharingDetails(IxvoRaApi api, String email, String mobile, int campaignID) throws Exception {
        answer[0] = null;
        api.getSharingDetails(json -> answer[0] = json, "Sam", email, mobile, campaignID);
        Host.waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private JSONObject tracking(IxvoRaApi api, String event, String orderID, String referCode) throws Exception {
        answer[0] = null;
        api.ir_TrackingCallbackListener(json -> answer[0] = json);
        api.tracking(event, orderID, 250, referCode, "");
        Host.waitFor(() -> answer[0] != null);
        // The tracking callback nests the server reply under "response", so this helper returns
        // that inner object.
        return answer[0].getJSONObject("response");
    }

    @Test
    public void userDetailsRegistersTheUserAndThenAnswersFromTheCache() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-ud"));

        // The first call registers the user: the SDK writes ir_user_1001.txt with the email and a
        // referral link for campaign 11, and stores fname in preferences.
        JSONObject first = userDetails(api, "Ann", "ann@example.com", "", 11);
        assertEquals("success", first.getString("Authentication"));
        JSONObject user = api.getFileDetails("ir_user_" + Host.BID + ".txt");
        assertEquals("ann@example.com", user.getString("email"));
        assertTrue(user.getJSONObject("userStats2").getJSONObject("11").getString("referral_link").contains("ir_ref="));
        assertEquals("Ann", Host.prefs().getString("fname", null));

        // An identical second call comes back with hitApi false, meaning it was answered from the
        // cached user file.
        assertFalse(userDetails(api, "Ann", "ann@example.com", "", 11).getBoolean("hitApi"));
    }

    @Test
    public void userDetailsErrors() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-ud-errors"));
        // Error "7" is returned for a call with no email, and also for campaign 12 given only an
        // email. Error "3" is returned for campaign 99, which is not in the settings.
        assertEquals("7", userDetails(api, "Nobody", "", "", 11).getString("ErrorType"));
        assertEquals("7", userDetails(api, "Phone", "phone@example.com", "", 12).getString("ErrorType"));
        assertEquals("3", userDetails(api, "Ann", "ann@example.com", "", 99).getString("ErrorType"));
        // Removing the active network is done last, because it stays in effect for the rest of the
        // test; after it, the same valid call gives "8".
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("8", userDetails(api, "Ann", "ann@example.com", "", 11).getString("ErrorType"));
    }

    @Test
    public void sharingDetailsFillTheCampaignTextsForANewUser() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-share"));

        JSONObject share = sharingDetails(api, "sam@example.com", "", 11);
        String link = share.getString("referral_link");
        String code = share.getString("referral_code");
        assertEquals("success", share.getString("Authentication"));
        // The expected texts are built from the link and code the stub returned, so they match
        // whatever values it issues. Email and WhatsApp texts start with the link plus a ?r=
        // source tag.
        assertEquals("<p>Hi Sam, share " + link + " or code " + code + " (" + share.getString("unique_code") + ").</p>",
                share.getString("shareScreenData"));
        assertEquals(link + "?r=email <p>Sam (sam@example.com) invites you: " + link + "</p>", share.getString("email_shareText"));
        assertEquals(link + "?r=wa Join me: " + link, share.getString("whatsapp_shareText"));
        assertEquals(link + " Join me with code " + code, share.getString("shareText"));

        // For campaign 12, reached with a mobile number only, shareScreenData and loginScreenData
        // are objects with headings rather than HTML strings.
        JSONObject mobile = sharingDetails(api, "", "5550001111", 12);
        assertEquals("Your code " + mobile.getString("referral_code"),
                mobile.getJSONObject("shareScreenData").getString("heading"));
        assertEquals("Refer by phone", mobile.getJSONObject("loginScreenData").getString("heading"));

        assertEquals("3", sharingDetails(api, "sam@example.com", "", 99).getString("ErrorType"));
    }

    @Test
    public void sharingDetailsForCampaignsMissingATextStillAnswer() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-share-missing"));
        JSONObject settings = Host.settings();
        // The cached settings file is overwritten after the first campaign loses its whatsapp text
        // and the second loses home_head_text. The calls must still answer: shareText is still
        // filled, whatsp_txt is absent, and the description is still built.
        settings.getJSONArray("campaigns").getJSONObject(0).remove("whatsapp");
        settings.getJSONArray("campaigns").getJSONObject(1).getJSONObject("description").remove("home_head_text");
        Host.save("ir_widget_" + Host.BID + ".txt", settings);

        JSONObject share = sharingDetails(api, "mia@example.com", "", 11);
        assertEquals(share.getString("referral_link") + " Join me with code " + share.getString("referral_code"), share.getString("shareText"));
        assertFalse(share.has("whatsp_txt"));

        JSONObject mobile = sharingDetails(api, "", "5550002222", 12);
        assertEquals("Share " + mobile.getString("referral_link") + " (" + mobile.getString("unique_code") + ")",
                mobile.getJSONObject("shareScreenData").getString("description"));
    }

    @Test
    public void trackingReportsAReferredPurchaseOnce() throws Exception {
        // The referrer registers at the stub from another device, and the deep link carries its
        // userID and code, so this device's events count as referred.
        JSONObject referrer = Host.stubUser("Rob");
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launch("device-track",
                "https://host.example/open?ir_ref=" + referrer.getInt("userID") + "&ir_code=" + referrer.getString("referral_code")));
        // a device without wifi hardware
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        JSONObject first = tracking(api, "purchase", "order-1", "");
        assertEquals("success", first.getJSONObject("conversion_details").getString("conversion"));
        // Repeating order-1 fails the conversion. A first install succeeds, and a second install
        // gives ErrorType "9".
        assertEquals("fail", tracking(api, "purchase", "order-1", "").getJSONObject("conversion_details").getString("conversion"));
        assertEquals("success", tracking(api, "install", "", "").getJSONObject("conversion_details").getString("conversion"));
        assertEquals("9", tracking(api, "install", "", "").getJSONObject("conversion_details").getString("ErrorType"));
    }

    @Test
    public void trackingErrors() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-track-errors"));
        // An empty event name and a purchase without an order id each give "7". A device opened
        // without a deep link gives 6, which is read with getInt because that accepts a number or
        // a numeric string.
        assertEquals("7", tracking(api, "", "order-2", "").getJSONObject("conversion_details").getString("ErrorType"));
        assertEquals("7", tracking(api, "purchase", "", "").getJSONObject("conversion_details").getString("ErrorType"));
        assertEquals(6, tracking(api, "purchase", "order-3", "").getJSONObject("conversion_details").getInt("ErrorType"));
    }

    @Test
    public void trackInviteCountsTheMappedSourceAndStoresTheStats() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-invite"));
        userDetails(api, "Ivy", "ivy@example.com", "", 11);
        int userID = api.getFileDetails("ir_user_" + Host.BID + ".txt").getInt("userID");
        // The registered userID is passed to setName before inviting, so the stub counts the
        // invites under key userID/11.
        api.setName(userID);

        api.trackInvite("WhatsApp");
        // The invite_thanks preference is used as the sign that the invite call finished and
        // referral_stats was stored.
        Host.waitFor(() -> Host.prefs().getString("invite_thanks", null) != null);
        assertTrue(new JSONObject(Host.prefs().getString("referral_stats", null)).getString("11").contains("Invites sent: 1"));

        api.trackInvite("carrier pigeon");
        api.trackInvite("gmail");
        Host.waitFor(() -> Host.prefs().getString("invite_thanks", "").contains("email"));
        // "WhatsApp" is counted as watsapp and "gmail" as email, while "carrier pigeon" adds no
        // key. The wait on invite_thanks containing "email" holds the check until the gmail invite
        // has been handled.
        assertEquals("{\"watsapp\":1,\"email\":1}",
                new JSONObject(Host.get(Host.STATE)).getJSONObject("invites").getJSONObject(userID + "/11").toString());
    }
}
