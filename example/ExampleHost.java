package com.ixvora.ixvora;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Example host app, run under Robolectric (the Android host) against the stub API server: it names
 * IxvoRaApplication as its Application, gives the brand's meta-data and an ANDROID_ID, opens an
 * activity from a friend's deep link, then uses the SDK's calls and prints every callback.
 * It asserts nothing; run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = IxvoRaApplication.class)
public class ExampleHost {
    private final Object[] last = new Object[1];

    private void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
        last[0] = answer;
    }

    private void await() throws Exception {
        Host.waitFor(() -> last[0] != null);
        last[0] = null;
    }

    @Test
    public void run() throws Exception {
        Host.startStub();
        // a friend who already uses the app shared this link
        JSONObject friend = Host.stubUser("Fay");
        Activity activity = Host.launch("example-device", "https://host.example/open?ir_ref=" + friend.getInt("userID")
                + "&ir_code=" + friend.getString("referral_code"));
        IxvoRaApi api = IxvoRaApi.getInstance(activity);

        api.userDetailListener(json -> print("userDetails", json));
        api.userDetails("Eve", "eve@example.com", "", 11, "", "");
        await();
        api.getSharingDetails(json -> print("getSharingDetails", json), "Eve", "eve@example.com", "", 11);
        await();
        api.trackInvite("WhatsApp");
        Host.waitFor(() -> Host.prefs().getString("invite_thanks", null) != null);
        print("trackInvite(WhatsApp) stored", Host.prefs().getString("invite_thanks", null) + " " + Host.prefs().getString("referral_stats", null));
        await();
        api.ir_TrackingCallbackListener(json -> print("tracking(purchase)", json));
        api.tracking("purchase", "order-1001", 499, "", "");
        await();
        api.track_referrer(code -> print("track_referrer", code));
        await();
    }
}
