/*
 * Tests the services WidgetDetails, ThankYouMsg, UserDetails, Tracking, TrackInvite and
 * Tracking_ios, and the ShareScreenBackup activity, under Robolectric against the stub that Host
 * starts once for the class. Each service gets an explicit intent, with its parameters as an
 * optional Bundle extra. The test then polls Host.waitFor until the effect shows up in shared
 * preferences, an app file or the stub's state. The first test runs the services in a fixed order
 * because later steps read what earlier ones stored, such as Una's user file supplying the
 * invite's userID. The second test builds the backup share screen and checks its texts, its share
 * intents and the referral statistics dialog.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older version's IntentServices and ShareScreenBackup, started as a host would start them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxvoRaApplication.class)
public class LegacyTest {

    /**
     * Runs once before the first test of the class, so the stub is started a single time and
     * shared by both tests here.
     */
    @BeforeClass
    public static void stub() throws Exception {
        Host.startStub();
    }

    /**
     * A null key sends the intent with no extras, which is how WidgetDetails and ThankYouMsg are
     * started. The service is created and given one start command with flags 0 and start ID 1 on
     * the calling thread, so any work it does in the background is awaited by the caller's
     * polling.
     */
    private static void start(Class<? extends Service> service, String key, Bundle params) {
        Intent intent = new Intent(Host.app(), service);
        if (key != null) intent.putExtra(key, params);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void eachServiceMakesItsCallAndStoresItsResult() throws Exception {
        // Zed is created at the stub first so the deep link can name him as referrer through
        // ir_ref (his user ID) and ir_code; the thank-you step below expects his name.
        JSONObject zed = Host.stubUser("Zed");
        Host.launch("device-services", "https://host.example/open?ir_ref=" + zed.getInt("userID") + "&ir_code=ZED");
        String widgetFile = "ir_widget_" + Host.BID + ".txt";

        // Deleting the widget file first makes the non-null check prove that WidgetDetails wrote
        // it, rather than passing on a file left by the launch or an earlier test.
        Host.app().deleteFile(widgetFile);
        start(WidgetDetails.class, null, null);
        Host.waitFor(() -> IxvoRaApi.getInstance(Host.app()).getFileDetails(widgetFile) != null);

        start(ThankYouMsg.class, null, null);
        // The default of an empty string lets contains() be polled before the preference exists,
        // instead of failing on null.
        Host.waitFor(() -> Host.prefs().getString("thankYouMessage", "").contains("Zed"));

        // Mobile is left empty while email and first name are set; only the stored email and the
        // first name in the user file are checked.
        Bundle user = new Bundle();
        user.putString("email", "una@example.com");
        user.putString("fname", "Una");
        user.putString("mobile", "");
        user.putInt("campaignID", 11);
        start(UserDetails.class, "com.ixvora.sdk.user.params", user);
        Host.waitFor(() -> "una@example.com".equals(Host.prefs().getString("email", null)));
        // Una's userID from this file becomes the inviter below, so the invite step relies on
        // UserDetails having finished first.
        JSONObject una = IxvoRaApi.getInstance(Host.app()).getFileDetails("ir_user_" + Host.BID + ".txt");
        assertEquals("Una", una.getString("fname"));

        Bundle purchase = new Bundle();
        purchase.putString("event", "purchase");
        purchase.putString("orderID", "legacy-order");
        start(Tracking.class, "com.ixvora.sdk.tracking.params", purchase);
        // The stub's state is read as raw text and matched with the exact spacing it prints, so
        // the check depends on the stub's JSON formatting and not only on the stored order ID.
        Host.waitFor(() -> Host.get(Host.STATE).contains("\"orderID\": \"legacy-order\""));

        Bundle invite = new Bundle();
        invite.putString("source", "sms");
        invite.putInt("userID", una.getInt("userID"));
        invite.putInt("campaignID", 11);
        start(TrackInvite.class, "com.ixvora.sdk.trackinvite.params", invite);
        Host.waitFor(() -> Host.prefs().getString("invite_thanks", "").contains("sms"));
        // referral_stats is a JSON object keyed by the campaign ID as a string, here "11", whose
        // value is the statistics text; the single sms invite shows as Invites sent: 1.
        assertTrue(new JSONObject(Host.prefs().getString("referral_stats", null)).getString("11").contains("Invites sent: 1"));

        JSONObject yan = Host.stubUser("Yan");
        // Yan's referral link is fetched through Host.get before Tracking_ios runs with an empty
        // bundle, and the stored referrer is then expected to turn from Zed's ID to Yan's.
        Host.get(yan.getJSONObject("userStats2").getJSONObject("11").getString("referral_link"));
        start(Tracking_ios.class, "com.ixvora.sdk.tracking_ios.params", new Bundle());
        Host.waitFor(() -> String.valueOf(yan.getInt("userID")).equals(Host.prefs().getString("referrer", null)));
    }

    @Test
    public void shareScreenBackupFillsTheTextsAndShares() throws Exception {
        // WhatsApp is installed so the backup screen offers a WhatsApp icon, whose click must
        // target that package.
        Host.install("com.whatsapp");
        JSONObject kim = Host.stubUser("Kim");
        JSONObject stats = kim.getJSONObject("userStats2").getJSONObject("11");
        JSONArray campaigns = new JSONObject(Host.get(Host.STUB + "settings?bid=1001&bid_e=stub-brand-key")).getJSONArray("campaigns");
        Bundle params = new Bundle();
        params.putInt("campaignID", 11);
        params.putInt("userID", kim.getInt("userID"));
        params.putString("email", "kim@example.com");
        params.putString("name", "Kim");
        params.putString("referral_code", kim.getString("referral_code"));
        // The campaign comes from the stub's settings response and the stats for campaign 11 from
        // Kim's user; both are passed as JSON strings, not objects.
        params.putString("campaignInfo", campaigns.getJSONObject(0).toString());
        params.putString("userStats", stats.toString());
        Host.launchDevice("device-backup");
        ShareScreenBackup screen = Robolectric.buildActivity(ShareScreenBackup.class,
                new Intent(Host.app(), ShareScreenBackup.class).putExtra("com.ixvora.sdk.sharescreen.params", params)).setup().get();
        View content = screen.findViewById(android.R.id.content);
        String link = stats.getString("referral_link");
        String code = kim.getString("referral_code");

        // The {customer name} placeholder stays unreplaced here, while the link, the referral code
        // and the unique code are filled in.
        assertEquals("<p>Hi {customer name}, share " + link + " or code " + code + " (" + stats.getString("unique_code") + ").</p>",
                shadowOf(Host.views(content, WebView.class).get(0)).getLastLoadDataWithBaseURL().data);
        // dispatchOnPreDraw returns true when a listener cancels the draw, so false shows that the
        // screen's pre-draw listeners let drawing go on.
        assertFalse("a description that has no height yet must not stop drawing", content.getViewTreeObserver().dispatchOnPreDraw());
        // Each icon with a click listener is clicked in view order. The started activity read next
        // is the first one queued: a chooser that wraps the WhatsApp send in EXTRA_INTENT.
        for (ImageView icon : Host.views(content, ImageView.class))
            if (icon.hasOnClickListeners()) icon.performClick();
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(link + " Join me with code " + code, send.getStringExtra(Intent.EXTRA_TEXT));
        // The share is also reported to the stub, where Kim's count under "watsapp" must reach
        // one.
        Host.waitFor(() -> Host.invites(kim, "watsapp") == 1);

        // More Options starts another wrapped intent, this time a plain ACTION_SEND.
        Host.text(content, "More Options").performClick();
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Host.text(content, "My Referral Statistics").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The statistics dialog reflects the single WhatsApp invite counted above.
        assertEquals("<p>Invites sent: 1</p><p>Conversions: 0</p>",
                shadowOf(Host.views(dialog.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data);
    }
}
