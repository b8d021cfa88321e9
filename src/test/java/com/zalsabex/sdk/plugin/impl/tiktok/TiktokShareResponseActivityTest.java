/*
 * Checks which intents make TiktokShareResponseActivity finish at once: error code 0, error code
 * -2 with a message, and no extras all finish it, while an intent flagged as a request leaves it
 * open.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TiktokShareResponseActivityTest {
    private static boolean finishes(Intent intent) {
        // Setting the class gives the intent the component that buildActivity launches, and setup
        // runs the activity through to resume.
        intent.setClass(RuntimeEnvironment.getApplication(), TiktokShareResponseActivity.class);
        return Robolectric.buildActivity(TiktokShareResponseActivity.class, intent).setup().get().isFinishing();
    }

    @Test
    public void answersAndErrorsFinishButARequestStays() {
        assertTrue(finishes(new Intent().putExtra("tiktok.error_code", 0)));
        assertTrue(finishes(new Intent().putExtra("tiktok.error_code", -2).putExtra("tiktok.error_msg", "cancelled")));
        assertTrue(finishes(new Intent()));
        assertFalse(finishes(new Intent().putExtra("tiktok.request", true)));
    }
}
