package com.ixvora.ixvora;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Application a host app names in its manifest. It starts the SDK at launch and, for each
 * activity created, stores the brand settings, reads the deep link, runs the fingerprint lookup
 * and starts the app-close watch.
 */
public class IxvoRaApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        IxvoRaApi.getInstance(this).firstCall();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        IxvoRaApi ixvoRaApi = IxvoRaApi.getInstance(activity);
        ixvoRaApi.initialize();
        ixvoRaApi.parseDeepLink(activity.getIntent().getData());
        ixvoRaApi.track_fp(null);
        if (!getSharedPreferences("IxvoRa", MODE_PRIVATE).getBoolean("InAppStatusService", false)) {
            startService(new Intent(this, AppStatusService.class));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
