/*
 * Checks the SDK's popups under Robolectric: the invite popup that invite() shows, the banner and
 * dialog forms of showPopup, and the welcome message. Each test launches its own device through
 * Host. It then finds the popup as the newest AlertDialog from ShadowAlertDialog, or as the last
 * child of the content view, and compares the HTML loaded into its WebView. Since
 * ShadowAlertDialog reports only the latest dialog, assertSame and assertNotSame tell a case where
 * nothing new was shown from one where a new dialog appeared.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** invite(showRule), showPopup(type, campaignID) and showWelcomeMessage(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxvoRaApplication.class)
public class PopupsTest {
    /**
     * The exact HTML the stub's campaign popup loads; the invite, banner and dialog checks all
     * compare against it.
     */
    private static final String BOX = "<h3>Invite friends</h3><p>Sign in to get your referral link.</p>";

    @BeforeClass
    public static void stub() throws Exception {
        Host.startStub();
    }

    private static String html(View root) {
        // Takes the first WebView under root and returns the data of its last loadDataWithBaseURL
        // call; it throws if there is no WebView and fails if nothing was loaded.
        return shadowOf(Host.views(root, WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the main looper for the given time and answers the newest dialog. */
    private static AlertDialog dialogAfter(long millis) throws Exception {
        // The end time is fixed before polling, and waitFor keeps going until the wall clock
        // passes it, so a dialog posted with a delay inside that span can appear. The result is
        // null when no dialog has been shown.
        long end = System.currentTimeMillis() + millis;
        Host.waitFor(() -> System.currentTimeMillis() > end);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A second launch of the app: the start is re-armed as after the app closed. */
    private static Activity relaunch() {
        IxvoRaApi.getInstance(Host.app()).firstCall();
        // The plain Activity is built and set up after firstCall, so its start sees the re-armed
        // state and counts as a new launch.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void inviteShowsTheCampaignPopupAfterTheDelayAndItsButtonOpensTheReferFlow() throws Exception {
        Host.launchDevice("device-invite-popup");
        Activity host = relaunch();
        IxvoRaApi.getInstance(host).invite("home");
        // The popup is not shown within invite() itself, so the test polls until a dialog exists.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(BOX, html(popup.getWindow().getDecorView()));
        Button button = popup.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Refer now", button.getText().toString());
        // The cast requires the positive button's background to be a ColorDrawable; any other
        // background fails the test before the colour is compared.
        assertEquals(Color.parseColor("#1E88E5"), ((ColorDrawable) button.getBackground()).getColor());
        button.performClick();
        // The button click must open the login screen of the refer flow.
        Host.started(CampaignLogin.class);
    }

    @Test
    public void inviteRules() throws Exception {
        Activity host = Host.launchDevice("device-invite-rules");
        IxvoRaApi.getInstance(host).invite("home");
        // On this device's first launch, no dialog appears for "home" even after 3500 ms.
        assertEquals(null, dialogAfter(3500));

        // After a relaunch, the same call shows a dialog.
        host = relaunch();
        IxvoRaApi.getInstance(host).invite("home");
        AlertDialog shown = dialogAfter(3500);
        assertNotNull(shown);
        // Repeating the call for "home" and calling for an unknown place must add no dialog, so
        // the newest dialog stays the same object.
        IxvoRaApi.getInstance(host).invite("home");
        IxvoRaApi.getInstance(host).invite("nowhere");
        assertSame(shown, dialogAfter(3500));

        JSONObject settings = Host.settings();
        // Setting app_launches to 0 and no_of_times to 2 on the first widget setting and saving
        // the file allows one more popup, seen as a new dialog object.
        settings.getJSONArray("widgetSettings").getJSONObject(0).put("app_launches", 0).put("no_of_times", 2);
        Host.save("ir_widget_" + Host.BID + ".txt", settings);
        IxvoRaApi.getInstance(host).invite("home");
        assertNotSame(shown, dialogAfter(3500));
    }

    @Test
    public void bannerPopupSlidesInOpensTheReferFlowAndCloses() throws Exception {
        Activity host = Host.launchDevice("device-banner");
        IxvoRaApi.getInstance(host).showPopup("banner", 11);
        ViewGroup content = host.findViewById(android.R.id.content);
        // The banner is added as the last child of the activity's content view and must carry an
        // animation.
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertEquals(BOX, html(banner));
        assertNotNull(banner.getAnimation());
        assertFalse("a banner that has no height yet must not stop drawing", content.getViewTreeObserver().dispatchOnPreDraw());

        banner.performClick();
        Host.started(CampaignLogin.class);
        ((ViewGroup) banner).getChildAt(2).performClick();
        assertEquals(null, banner.getParent());

        // showPopup with "dialog" and campaign 0 still loads the same box HTML, now inside an
        // AlertDialog.
        IxvoRaApi.getInstance(host).showPopup("dialog", 0);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(BOX, html(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()));
    }

    @Test
    public void welcomeMessageShowsTheThankYouTextOnce() throws Exception {
        JSONObject referrer = Host.stubUser("Wes");
        // Wes's link is fetched before the launch so the launch stores a thank-you message naming
        // Wes. The test waits for that message in preferences before asking for the welcome.
        Host.get(referrer.getJSONObject("userStats2").getJSONObject("11").getString("referral_link"));
        Activity host = Host.launchDevice("device-welcome");
        Host.waitFor(() -> Host.prefs().getString("thankYouMessage", null) != null);

        IxvoRaApi.getInstance(host).showWelcomeMessage();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(html(welcome.getWindow().getDecorView()).contains("through Wes's invite"));

        // A second call must not show another dialog, so the welcome appears at most once.
        IxvoRaApi.getInstance(host).showWelcomeMessage();
        assertSame(welcome, dialogAfter(3500));
    }
}
