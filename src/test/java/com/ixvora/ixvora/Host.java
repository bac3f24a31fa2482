package com.ixvora.ixvora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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

    /** Installs an app of that package on the device. */
    public static void install(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Registers the user at the stub through the SDK and answers the user file. */
    public static JSONObject register(IxvoRaApi api, String name, String email) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        api.userDetailListener(json -> answer[0] = json);
        api.userDetails(name, email, "", 11, "", "");
        waitFor(() -> answer[0] != null);
        return api.getFileDetails("ir_user_" + BID + ".txt");
    }

    /** A user who registered at the stub from another device: answers the stub's user JSON. */
    public static JSONObject stubUser(String name) throws Exception {
        return new JSONObject(get(STUB + "userDetails?bid=1001&bid_e=stub-brand-key&campaignID=11"
                + "&fname=" + name + "&email=" + name.toLowerCase() + "@example.com"));
    }

    /** The count of invites the stub holds for that user, campaign 11 and source. */
    public static int invites(JSONObject user, String source) throws Exception {
        JSONObject all = new JSONObject(get(STATE)).getJSONObject("invites");
        String key = user.getInt("userID") + "/11";
        return all.has(key) ? all.getJSONObject(key).optInt(source) : 0;
    }

    /** Builds and shows the activity from the Intent that the SDK last started, as Android would. */
    public static <A extends Activity> A started(Class<A> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The settings file that the start stored: the brand's campaigns and widget rules. */
    public static JSONObject settings() throws Exception {
        return IxvoRaApi.getInstance(app()).getFileDetails("ir_widget_" + BID + ".txt");
    }

    /** Overwrites one of the SDK's files, as a changed brand setup or an older visit leaves it. */
    public static void save(String file, JSONObject json) throws Exception {
        try (OutputStream out = app().openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** The views of that type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The TextView (or Button) under root that shows that text, or null. */
    public static TextView text(View root, String text) {
        for (TextView view : views(root, TextView.class))
            if (text.equals(view.getText().toString())) return view;
        return null;
    }

    /** A GET to the stub, as a browser on this machine makes it. */
    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
