/*
 * Runs a started service that, on a background thread, polls the running-task count every two
 * seconds and stops itself once that count shrinks or drops to one or fewer. On start it sets a
 * true flag in the "IxvoRa" preferences, and on destroy it clears that flag and sets another.
 */
package com.ixvora.ixvora;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

public class AppStatusService extends Service {

    /**
     * Task count seen by the previous poll; starting at 0 means the first poll cannot register a
     * shrink.
     */
    public int stackSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Polling runs off the main thread because setAppStatus blocks in a sleep loop.
        Thread t = new Thread() {
            public void run() {
                Log.e("InFirstService", "!!!!!");
                SharedPreferences pref = getSharedPreferences("IxvoRa", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("InAppStatusService", true);
                editor.commit();
                setAppStatus();
            }
        };
        t.start();
        return super.onStartCommand(intent, flags, startId);
    }

    public void setAppStatus() {
        // The loop ends only after stopSelf; an interrupted sleep is logged and polling continues.
        while (true) {
            boolean appRunningFlag = isAppRunning();
            if (!appRunningFlag) {
                stopSelf();
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    // The app counts as closed when the task stack shrinks or holds at most one task.
    public boolean isAppRunning() {

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int taskCount = am.getRunningTasks(5).size();
        // For example, previous 3 and now 2 gives 1, so 2 is stored and false is returned.
        if (stackSize - taskCount > 0) {
            stackSize = taskCount;
            return false;
        }
        if (taskCount <= 1) {
            return false;
        }
        stackSize = taskCount;
        return true;
        
    }

    @Override
    public void onDestroy() {
        SharedPreferences pref = getSharedPreferences("IxvoRa", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("FirstCall", true);
        editor.putBoolean("InAppStatusService", false);
        // commit writes synchronously, so both flags are saved before the service is torn down.
        editor.commit();
        super.onDestroy();
    }
}
