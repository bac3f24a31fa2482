/*
 * Checks what a host's launch stores and starts: the brand and device values, the launch count,
 * the deep-link referrer, the widget settings file and AppStatusService. Further tests cover a
 * host with no meta-data, attribution from a referral link fetched before the install, and the
 * track_referrer callback running on the main thread. The last test has AppStatusService stop
 * itself and checks that it resets the FirstCall and InAppStatusService flags.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = IxvoRaApplication.class)
public class StartTest {

    @BeforeClass
    public static void stub() throws Exception {
        Host.startStub();
    }

    @Test
    public void launchStoresBrandDeviceSettingsAndDeepLinkAndStartsTheWatch() throws Exception {
        // The deep link's ir_ref and ir_code are expected in the referrer and referrer_code
        // preferences.
        Activity activity = Host.launch("device-start", "https://host.example/open?ir_ref=7&ir_code=ABC7");

        SharedPreferences prefs = Host.prefs();
        assertEquals(Host.BID, prefs.getInt("bid", 0));
        assertEquals(Host.BID_E, prefs.getString("bid_e", null));
        assertEquals("device-start", prefs.getString("android_id", null));
        assertEquals(1, prefs.getInt("app_launches", 0));
        assertEquals("7", prefs.getString("referrer", null));
        assertEquals("ABC7", prefs.getString("referrer_code", null));
        JSONObject settings = IxvoRaApi.getInstance(activity).getFileDetails("ir_widget_" + Host.BID + ".txt");
        assertEquals(11, settings.getJSONArray("campaigns").getJSONObject(0).getInt("campaignID"));
        // The service the launch started is read from the application shadow's queue of started
        // services.
        assertEquals(AppStatusService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Building another activity while FirstCall is not re-armed leaves app_launches at 1, so a
        // further activity does not count as a launch.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, prefs.getInt("app_launches", 0));
    }

    @Test
    public void aHostWithoutMetaDataStartsWithNoBrand() {
        // Clearing the package's meta-data leaves no brand to read, so no bid is stored and the
        // launch is not counted.
        shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName()).applicationInfo.metaData = null;
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(Host.prefs().contains("bid"));
        assertEquals(0, Host.prefs().getInt("app_launches", 0));
    }

    @Test
    public void aLinkOpenedOnThisMachineAttributesTheNextInstall() throws Exception {
        // Rita's link is fetched before this device first launches. The launch must attribute the
        // install to her ID and store a thank-you message that names her.
        JSONObject referrer = Host.stubUser("Rita");
        Host.get(referrer.getJSONObject("userStats2").getJSONObject("11").getString("referral_link"));

        Host.launchDevice("device-fingerprint");

        Host.waitFor(() -> Host.prefs().getString("thankYouMessage", null) != null);
        assertEquals(String.valueOf(referrer.getInt("userID")), Host.prefs().getString("referrer", null));
        assertTrue(Host.prefs().getString("thankYouMessage", null).contains("Rita"));
    }

    @Test
    public void trackReferrerAnswersTheDeepLinkCodeOnTheMainThread() throws Exception {
        Activity activity = Host.launch("device-referrer", "https://host.example/open?ir_ref=8&ir_code=CODE8");
        // Arrays carry the values out of the callback: the code must be the deep link's ir_code,
        // and the callback must run on the main looper.
        final String[] code = new String[1];
        final boolean[] onMain = new boolean[1];
        IxvoRaApi.getInstance(activity).track_referrer(referrer -> {
            code[0] = referrer;
            onMain[0] = android.os.Looper.myLooper() == android.os.Looper.getMainLooper();
        });
        Host.waitFor(() -> code[0] != null);
        assertEquals("CODE8", code[0]);
        assertTrue(onMain[0]);
    }

    @Test
    public void appStatusServiceStopsWhenTheAppsTasksAreGoneAndReArmsTheStart() throws Exception {
        // FirstCall is cleared first, so a true value afterwards shows the service set it.
        Host.prefs().edit().putBoolean("FirstCall", false).commit();
        ServiceController<AppStatusService> service = Robolectric.buildService(AppStatusService.class).create();
        service.startCommand(0, 1);
        // The service must stop itself; destroy then runs its teardown before the flags are
        // checked.
        Host.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        assertTrue(Host.prefs().getBoolean("FirstCall", false));
        assertFalse(Host.prefs().getBoolean("InAppStatusService", true));
    }
}
