/*
 * Checks what the cutout API reports to the game. One test uses the platform's own display cutout,
 * which the window gets through an insets state. Another uses a vendor notch, read from a system
 * feature and a system property, which follows the display's rotation. A third converts a vendor
 * notch given in dp to pixels using the screen density.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.InsetsState;
import android.view.Surface;
import android.view.ViewRootImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class DisplayCutoutTest {
    /**
     * Prefix for script calls into the cutout API's static methods.
     */
    private static final String D = "com.soldanor.freefireth.DisplayCutoutAPI.";

    @Test
    public void aNotchThatAndroidReportsIsTheCutout() throws Exception {
        Activity game = EngineHost.startGame();
        String out = Calls.run(D + "HasDisplayCutout()", D + "GetDisplayCutout()");
        // Before the window has any cutout, the API reports none and returns a null result.
        assertTrue(out, out.endsWith("HasDisplayCutout()\n= false\n> " + D + "GetDisplayCutout()\n= null\n"));

        // the window manager reports an 80 px notch at the top
        ViewRootImpl window = game.getWindow().getDecorView().getViewRootImpl();
        // Copies the window's current insets state and adds a cutout to it. Passing the copy to
        // `onStateChanged` delivers it as if it came from the window manager.
        InsetsState state = new InsetsState(window.getInsetsController().getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(100, 0, 220, 80), null, null));
        window.getInsetsController().onStateChanged(state);
        // Runs the callbacks posted on the main looper so the view hierarchy sees the new cutout.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Calls.run(D + "HasDisplayCutout()").endsWith("= true\n"));
        DisplayCutoutAPI.IDisplayCutoutProvider.DisplayCutoutResult cutout = DisplayCutoutAPI.GetDisplayCutout();
        assertEquals(80, cutout.top);
        // The sum is zero, so only the top edge is inset.
        assertEquals(0, cutout.bottom + cutout.left + cutout.right);
    }

    @Test
    public void aVendorNotchFollowsTheRotation() throws Exception {
        Activity game = EngineHost.startGame();
        // Turns on the vendor feature and sets the property that together describe a notch, with
        // no platform cutout at all.
        shadowOf(game.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "378,0:702,80");
        assertEquals(80, DisplayCutoutAPI.GetDisplayCutout().top);
        shadowOf(game.getDisplay()).setRotation(Surface.ROTATION_270);
        // After a 270-degree rotation, the same 80 px notch is reported on the right edge instead
        // of the top.
        assertEquals(80, DisplayCutoutAPI.GetDisplayCutout().right);
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void aVendorNotchInDpScalesByTheScreensDensity() throws Exception {
        Activity game = EngineHost.startGame();
        DisplayCutoutAPI.IDisplayCutoutProvider.DisplayCutoutResult cutout = new DisplayCutoutAPI.IDisplayCutoutProvider.DisplayCutoutResult();
        cutout.SetNotchFromOEM_DP(game, 80);
        // 80 dp × 2.625 = 210 px.
        assertEquals(210, cutout.top);
    }
}
