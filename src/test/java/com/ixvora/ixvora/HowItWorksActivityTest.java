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
                .putExtra("webData", "<p>Share and earn</p>");
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class, intent).setup().get();
        assertEquals("<p>Share and earn</p>", shadowOf(activity.web).getLastLoadData().data);
    }
}
