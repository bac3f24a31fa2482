/*
 * Tests the refer flow's screens under Robolectric: how the inline refer button routes, the
 * CampaignLogin form, ShareScreen, the share-button view and the contacts upload. Most tests
 * launch a separate device through Host, register a user at the stub, open a screen through
 * IxvoRaApi and poll until its content is filled. Several tests then damage the stored user file,
 * the widget file or the brand key in preferences. They expect the screen, or the host that asked
 * for the view, to finish, often with a "Something went wrong" toast. Helpers find content views,
 * open the login form, collect clickable icons and unwrap chooser intents, and dialogHtml reads
 * and then closes the newest dialog.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The refer flow's screens, started as the SDK starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxvoRaApplication.class)
public class ScreensTest {

    @BeforeClass
    public static void stub() throws Exception {
        Host.startStub();
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Opens the login form for campaignID from a fresh host on a device named after the campaign.
     * It returns once the Register text is present. The device must have no registered user, since
     * inline_btn opens ShareScreen for one.
     */
    private static CampaignLogin loginForm(int campaignID) throws Exception {
        IxvoRaApi.getInstance(Host.launchDevice("device-login-" + campaignID)).inline_btn(campaignID);
        CampaignLogin login = Host.started(CampaignLogin.class);
        Host.waitFor(() -> Host.text(content(login), "Register") != null);
        return login;
    }

    @Test
    public void referButtonOpensLoginForANewUserAndShareScreenOnceLoggedIn() throws Exception {
        Activity host = Host.launchDevice("device-inline");
        IxvoRaApi api = IxvoRaApi.getInstance(host);
        // Without a registered user, the button starts CampaignLogin and passes the campaign ID in
        // the campaignlogin params bundle.
        api.inline_btn(11);
        Intent login = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(CampaignLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(11, login.getBundleExtra("com.ixvora.sdk.campaignlogin.params").getInt("campaignID"));

        // Once Lou is registered, the same call starts ShareScreen instead and passes the user's
        // email in the sharescreen params bundle.
        Host.register(api, "Lou", "lou@example.com");
        api.inline_btn(11);
        Intent share = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(ShareScreen.class.getName(), share.getComponent().getClassName());
        assertEquals("lou@example.com", share.getBundleExtra("com.ixvora.sdk.sharescreen.params").getString("email"));

        // With no active network, the button answers with a toast.
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        api.inline_btn(11);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginScreenLogsInAtTheStubAndOpensTheShareScreen() throws Exception {
        // A one-element array lets the lambda record the Done click. The listener is set on the
        // application's instance before any form is opened.
        final boolean[] closed = new boolean[1];
        IxvoRaApi.getInstance(Host.app()).closeButtonListener(() -> closed[0] = true);
        CampaignLogin login = loginForm(11);
        View form = content(login);
        // The title text's parent is the bar whose background colour is checked.
        View bar = (View) Host.text(form, "Login Screen").getParent();
        assertEquals(Color.parseColor("#3F51B5"), ((ColorDrawable) bar.getBackground()).getColor());
        assertFalse(form.getViewTreeObserver().dispatchOnPreDraw());
        // Campaign 11 asks for two fields, filled below in the order name then email.
        assertEquals(2, Host.views(form, AutoCompleteTextView.class).size());

        Host.text(form, "Terms And Conditions").performClick();
        assertEquals("<p>Stub terms: one reward per friend.</p>", dialogHtml());
        Host.text(form, "How It Works").performClick();
        assertEquals("<p>Share your link; your friend joins; you both earn.</p>", dialogHtml());

        // A second form is opened to test Done, so the first form stays open and is still filled
        // in below.
        CampaignLogin other = loginForm(11);
        Host.text(content(other), "Done").performClick();
        assertTrue(closed[0]);
        assertTrue(other.isFinishing());

        // Valid name and email must finish the form, set autoLogin, write the user file and start
        // ShareScreen.
        Host.views(form, AutoCompleteTextView.class).get(0).setText("Max");
        Host.views(form, AutoCompleteTextView.class).get(1).setText("max@example.com");
        Host.text(form, "Register").performClick();
        Host.waitFor(login::isFinishing);
        assertTrue(Host.prefs().getBoolean("autoLogin", false));
        assertEquals("max@example.com", IxvoRaApi.getInstance(login).getFileDetails("ir_user_" + Host.BID + ".txt").getString("email"));
        Host.started(ShareScreen.class);
    }

    @Test
    public void loginFormRejectsInvalidEntriesAndFollowsTheMobileCampaign() throws Exception {
        CampaignLogin login = loginForm(11);
        // An address without the email shape is rejected with a toast, and the form stays open.
        Host.views(content(login), AutoCompleteTextView.class).get(1).setText("not-an-email");
        Host.text(content(login), "Register").performClick();
        assertEquals("Enter Valid Email ID", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // Campaign 12 asks for a mobile number in the second field; five digits are rejected with
        // the same text the hint shows.
        CampaignLogin mobile = loginForm(12);
        AutoCompleteTextView number = Host.views(content(mobile), AutoCompleteTextView.class).get(1);
        assertEquals("Enter Mobile Number", number.getHint().toString());
        number.setText("12345");
        Host.text(content(mobile), "Register").performClick();
        assertEquals("Enter Mobile Number", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts ShareScreen through the refer button and waits until both the statistics text and the
     * referral link view are filled, so callers can read the screen's fields directly.
     */
    private static ShareScreen shareScreen(IxvoRaApi api) throws Exception {
        api.inline_btn(11);
        ShareScreen share = Host.started(ShareScreen.class);
        Host.waitFor(() -> Host.text(content(share), "My Referral Statistics") != null
                && !share.referrerLinkTV.getText().toString().isEmpty());
        return share;
    }

    /** The clickable icons: the link box's share icon first, then the share buttons in order. */
    private static List<ImageView> icons(View root) {
        List<ImageView> icons = new ArrayList<>();
        for (ImageView icon : Host.views(root, ImageView.class))
            if (icon.hasOnClickListeners()) icons.add(icon);
        return icons;
    }

    /**
     * Asserts that the next started activity is a chooser and returns the intent it wraps in
     * EXTRA_INTENT.
     */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareScreenShowsTheUsersLinkAndCountsSharing() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-share-screen"));
        JSONObject user = Host.register(api, "Sue", "sue@example.com");
        JSONObject stats = user.getJSONObject("userStats2").getJSONObject("11");
        String link = stats.getString("referral_link");
        String code = user.getString("referral_code");
        ShareScreen share = shareScreen(api);

        assertEquals(link, share.referrerLinkTV.getText().toString());
        // The greeting uses the registered name, and the link, referral code and unique code are
        // filled in.
        assertEquals("<p>Hi Sue, share " + link + " or code " + code + " (" + stats.getString("unique_code") + ").</p>",
                shadowOf(share.web).getLastLoadDataWithBaseURL().data);
        // Icon 0 is the link box's share icon; it must open a chooser around a plain ACTION_SEND
        // carrying the link and code.
        icons(content(share)).get(0).performClick();
        Intent send = chosen(share);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link + " Join me with code " + code, send.getStringExtra(Intent.EXTRA_TEXT));

        ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        Host.waitFor(() -> Host.invites(user, "referral_link_invites_app") == 1);
        Host.waitFor(() -> Host.prefs().getString("referral_stats", "").contains("Invites sent: 1"));
        Host.text(content(share), "My Referral Statistics").performClick();
        assertEquals("<p>Invites sent: 1</p><p>Conversions: 0</p>", dialogHtml());
        Host.text(content(share), "Terms And Conditions").performClick();
        assertEquals("<p>Stub terms: one reward per friend.</p>", dialogHtml());
        // dispatchOnPreDraw returns true when a listener cancels the draw, so false shows that the
        // screen lets drawing go on.
        assertFalse(content(share).getViewTreeObserver().dispatchOnPreDraw());

        // After onDestroy, a second copy must not be counted. The one-second sleep gives a late
        // report time to reach the stub before the count is read.
        share.onDestroy();
        ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", link));
        Thread.sleep(1000);
        assertEquals(1, Host.invites(user, "referral_link_invites_app"));
    }

    @Test
    public void shareScreenWithoutAUserFileFetchesTheUser() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-share-fetch"));
        JSONObject user = Host.register(api, "Tom", "tom@example.com");
        // Deleting the user file and clearing UserFileWritten makes the screen fetch the user. The
        // link must still match, and the screen's alertDialog must not be left showing.
        Host.app().deleteFile("ir_user_" + Host.BID + ".txt");
        Host.prefs().edit().putBoolean("UserFileWritten", false).commit();

        ShareScreen share = shareScreen(api);
        assertEquals(user.getJSONObject("userStats2").getJSONObject("11").getString("referral_link"),
                share.referrerLinkTV.getText().toString());
        assertFalse(share.alertDialog.isShowing());
    }

    @Test
    public void shareScreenFetchesMissingStatsAndEndsOnDataItCannotUse() throws Exception {
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-share-bad"));
        JSONObject user = Host.register(api, "Ned", "ned@example.com");
        String file = "ir_user_" + Host.BID + ".txt";

        // A user file without campaign 11's stats makes the screen fetch them, and it still shows
        // the right link.
        JSONObject otherCampaignOnly = new JSONObject(user.toString());
        otherCampaignOnly.getJSONObject("userStats2").remove("11");
        Host.save(file, otherCampaignOnly);
        assertEquals(user.getJSONObject("userStats2").getJSONObject("11").getString("referral_link"),
                shareScreen(api).referrerLinkTV.getText().toString());

        // Without unique_code, the screen finishes with the error toast.
        JSONObject noUniqueCode = new JSONObject(user.toString());
        noUniqueCode.getJSONObject("userStats2").getJSONObject("11").remove("unique_code");
        Host.save(file, noUniqueCode);
        api.inline_btn(11);
        ShareScreen share = Host.started(ShareScreen.class);
        Host.waitFor(share::isFinishing);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // With the user file restored but the campaign's tnc removed from the widget file, the
        // screen also finishes.
        Host.save(file, user);
        JSONObject settings = Host.settings();
        String widget = "ir_widget_" + Host.BID + ".txt";
        JSONObject noTerms = new JSONObject(settings.toString());
        noTerms.getJSONArray("campaigns").getJSONObject(0).remove("tnc");
        Host.save(widget, noTerms);
        api.inline_btn(11);
        Host.waitFor(Host.started(ShareScreen.class)::isFinishing);

        // With the settings restored, the user file deleted and the brand key in preferences
        // replaced, the screen finishes again.
        Host.save(widget, settings);
        Host.app().deleteFile(file);
        Host.prefs().edit().putBoolean("UserFileWritten", false).putString("bid_e", "revoked-key").commit();
        api.inline_btn(11);
        Host.waitFor(Host.started(ShareScreen.class)::isFinishing);
    }

    /**
     * ShareBtnView delivers its view through a callback, so a one-element array holds it. The wait
     * ends only once the view has at least one clickable icon.
     */
    private static View shareButtons(IxvoRaApi api) throws Exception {
        final View[] view = new View[1];
        api.ShareBtnView(v -> view[0] = v, 11);
        Host.waitFor(() -> view[0] != null && !icons(view[0]).isEmpty());
        return view[0];
    }

    /** Opens the share-button view from a new host screen and waits for the SDK to close that screen. */
    private static void shareButtonsEndTheHost() throws Exception {
        Activity host = Host.launchDevice("device-share-view-fetch");
        shareButtons(IxvoRaApi.getInstance(host));
        Host.waitFor(host::isFinishing);
    }

    @Test
    public void shareButtonViewHasAButtonPerInstalledAppThatSharesAndCounts() throws Exception {
        // Only WhatsApp is installed, so the view must hold exactly one button.
        Host.install("com.whatsapp");
        Activity host = Host.launchDevice("device-share-view");
        IxvoRaApi api = IxvoRaApi.getInstance(host);
        JSONObject user = Host.register(api, "Val", "val@example.com");
        String link = user.getJSONObject("userStats2").getJSONObject("11").getString("referral_link");
        View view = shareButtons(api);

        assertEquals(1, icons(view).size());
        icons(view).get(0).performClick();
        Intent send = chosen(host);
        assertEquals("com.whatsapp", send.getPackage());
        // The shared text puts a prefix before the link, then adds a second line with the link and
        // a ?r=wa suffix.
        assertEquals("Join me: " + link + "\n" + link + "?r=wa", send.getStringExtra(Intent.EXTRA_TEXT));
        Host.waitFor(() -> Host.invites(user, "watsapp") == 1);
    }

    @Test
    public void shareButtonViewFetchesAMissingUserAndEndsOnDataItCannotUse() throws Exception {
        Host.install("com.whatsapp");
        Activity host = Host.launchDevice("device-share-view-fetch");
        IxvoRaApi api = IxvoRaApi.getInstance(host);
        JSONObject user = Host.register(api, "Uma", "uma@example.com");
        String link = user.getJSONObject("userStats2").getJSONObject("11").getString("referral_link");
        String file = "ir_user_" + Host.BID + ".txt";
        Host.app().deleteFile(file);
        Host.prefs().edit().putBoolean("UserFileWritten", false).commit();
        // userID is a static field of SharingBtnViewClass. Zeroing it first makes the wait below
        // prove that the fetch set it again.
        SharingBtnViewClass.userID = 0;
        View view = shareButtons(api);
        Host.waitFor(() -> SharingBtnViewClass.userID == user.getInt("userID"));
        assertEquals(user.getInt("userID"), api.getFileDetails(file).getInt("userID"));
        icons(view).get(0).performClick();
        assertEquals("Join me: " + link + "\n" + link + "?r=wa", chosen(host).getStringExtra(Intent.EXTRA_TEXT));

        // A user file without referral_link, marked as written, makes the view end its host with
        // the error toast.
        JSONObject noLink = new JSONObject(user.toString());
        noLink.getJSONObject("userStats2").getJSONObject("11").remove("referral_link");
        Host.save(file, noLink);
        Host.prefs().edit().putBoolean("UserFileWritten", true).commit();
        shareButtonsEndTheHost();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // With no user file and an empty email in preferences, the host also ends.
        Host.app().deleteFile(file);
        Host.prefs().edit().putBoolean("UserFileWritten", false).putString("email", "").commit();
        shareButtonsEndTheHost();

        // With the email back but a replaced brand key, the host ends once more.
        Host.prefs().edit().putString("email", "uma@example.com").putString("bid_e", "revoked-key").commit();
        shareButtonsEndTheHost();
    }

    @Test
    public void contactButtonAsksForContactsThenSendsThemToTheStub() throws Exception {
        // The contacts package is installed and FakeContacts is registered at the contacts
        // authority, so the contact query reads the fake's rows.
        Host.install("com.android.providers.contacts");
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        IxvoRaApi api = IxvoRaApi.getInstance(Host.launchDevice("device-contacts"));
        JSONObject user = Host.register(api, "Cal", "cal@example.com");
        ShareScreen share = shareScreen(api);
        // Icon 1 is the first share button after the link box's icon.
        ImageView contacts = icons(content(share)).get(1);

        // The first click only asks for READ_CONTACTS; after the grant, a second click shows a
        // progress dialog and uploads.
        contacts.performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(share.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.performClick();
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        // The stub stores contacts keyed by the user ID as a string, and the progress dialog must
        // close after the upload.
        Host.waitFor(() -> new JSONObject(Host.get(Host.STATE)).getJSONObject("contacts").has(user.getString("userID")));
        Host.waitFor(() -> !progress.isShowing());
        JSONArray stored = new JSONObject(Host.get(Host.STATE)).getJSONObject("contacts").getJSONArray(user.getString("userID"));
        // Ada has a number under Mobile and an empty Email object, while Ben has emails under Home
        // and Work and no numbers key.
        assertEquals("[{\"name\":\"Ada\",\"numbers\":{\"Mobile\":[\"5550101\"]},\"Email\":{}},"
                + "{\"name\":\"Ben\",\"Email\":{\"Home\":[\"ben@home.example\"],\"Work\":[\"ben@work.example\"]}}]",
                stored.toString());
    }

    private static String dialogHtml() {
        // Requires the newest dialog to be showing and dismisses it before returning its WebView's
        // data, so a later call fails on isShowing if no new dialog was opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView web = Host.views(dialog.getWindow().getDecorView(), WebView.class).get(0);
        dialog.dismiss();
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
