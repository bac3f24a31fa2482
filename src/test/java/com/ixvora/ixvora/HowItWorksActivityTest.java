/*
 * Checks that HowItWorksActivity loads the "webData" extra from its launch Intent into its WebView
 * unchanged, by comparing the exact string that Robolectric's shadow recorded for the last
 * loadDataWithBaseURL call.
 */
package com.ixvora.ixvora;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HowItWorksActivityTest {

    @Test
    public void showsTheGivenHtml() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HowItWorksActivity.class)
                .putExtra("webData", "<p style=\"color:#1E88E5\">Share and earn 100%</p>");
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class, intent).setup().get();
        // The HTML contains quotes, a hash and a percent sign, so an exact match shows none of
        // them were altered before loading.
        assertEquals("<p style=\"color:#1E88E5\">Share and earn 100%</p>", shadowOf(activity.web).getLastLoadDataWithBaseURL().data);
    }
}
