package com.ixvora.ixvora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a host app's part under Robolectric: starts the stub API server when nothing answers on
 * 127.0.0.1:443, gives the manifest meta-data and the device's ANDROID_ID, and launches an activity.
 */
public class Host {
    public static final int BID = 1001;
    public static final String BID_E = "stub-brand-key";
    public static final String STUB = "https://www.ref-r.com/campaign/mobile_app/";
    public static final String STATE = "https://www.ref-r.com/stub/state";
    private static Process stub;

    public static synchronized void startStub() throws Exception {
        if (answers()) return;
        new File("target/stub").mkdirs();
        stub = new ProcessBuilder("python3", "stubs/stub_server.py", "target/stub")
                .redirectErrorStream(true).redirectOutput(new File("target/stub/stub.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The host app's manifest meta-data and the device's ANDROID_ID. */
    private static void device(String androidId) {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("ixvora_bid", BID);
        metaData.putString("ixvora_bid_e", BID_E);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    public static Activity launchDevice(String androidId) throws Exception {
        return launch(androidId, null);
    }

    /** Opens a plain host activity on that device, with a deep link when one is given, and waits for the settings file. */
    public static Activity launch(String androidId, String deepLink) throws Exception {
        device(androidId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity.class);
        if (deepLink != null) intent.setData(Uri.parse(deepLink));
        Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        waitFor(() -> prefs().getBoolean("WidgetFileWritten", false));
        return activity;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("IxvoRa", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for up to 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting");
    }

    /** A GET to the stub, as a browser on this machine makes it. */
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
