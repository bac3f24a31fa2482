package com.ixvora.ixvora;

import android.content.Context;

public class IRUtils {
    Context context;

    public IRUtils(Context context) {
        this.context = context;
    }

    /**
     * True when a fetch is due: storedTime 0 means never fetched, otherwise the window must have
     * passed since storedTime.
     */
    public boolean timeCheck(Context context, long currentTime, long storedTime, long window) {
        return storedTime == 0 || currentTime - storedTime >= window;
    }

    /**
     * Parses "rgba(r,g,b,a)" with a from 0 to 1 into {alpha 0-255, r, g, b}.
     */
    public int[] rgba_calculate(String color) {
        String[] parts = color.substring(5, color.length() - 1).split(",");
        int alpha = (int) (Float.parseFloat(parts[3].trim()) * 255);
        return new int[]{alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim())};
    }

    public int dpToPixel(int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
