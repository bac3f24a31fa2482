package com.ixvora.ixvora;

public class Constants {

    /**
     * Lets SharingDataClass log a missing user-stats entry once per request.
     */
    static boolean ir_showUserStatsLog = true;
}
