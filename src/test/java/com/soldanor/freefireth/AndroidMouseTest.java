/*
 * Drives the game's mouse bridge through script calls and checks what it reports at each Unity
 * frame. Host events such as moves, presses and wheel scrolls are queued by the listeners, and
 * `onUnityFrame` turns them into positions, edges and deltas that the getters return until the
 * next frame. Hover tracking and captured pointer input are tested separately.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Calls;
import host.EngineHost;

@RunWith(RobolectricTestRunner.class)
public class AndroidMouseTest {
    /**
     * Prefix of the static members the script calls, so each call reads as a full class path.
     */
    private static final String M = "com.soldanor.freefireth.AndroidMouse.";

    @Before
    public void start() throws Exception {
        // Each test needs a running game activity before any listener can be registered.
        EngineHost.startGame();
    }

    @Test
    public void hoverButtonsAndWheelReachTheGameOncePerFrame() throws Exception {
        // Events come after registration and before the frame, so the getters read values that the
        // frame has applied.
        String out = Calls.run(M + "registerGenericMotionEventListener()", "host.Mouse.move(120, 80)",
                "host.Mouse.press(1)", "host.Mouse.scroll(0, 1)", M + "onUnityFrame()", M + "getMouseX()",
                M + "getMouseY()", M + "justPressedButton(0)", M + "getScrollVertical()");
        // The script's output repeats each call and puts its result on the next line after "= ". A
        // wheel step of 1 is read back as 1.0.
        assertTrue(out, out.contains("getMouseX()\n= 120.0\n") && out.contains("getMouseY()\n= 80.0\n")
                && out.contains("justPressedButton(0)\n= true\n") && out.endsWith("= 1.0\n"));

        // the wheel's delta is its change since the last frame
        Calls.run("host.Mouse.scroll(0, 1)", M + "onUnityFrame()", "host.Mouse.scroll(0, 1)", M + "onUnityFrame()");
        // Both frames see a vertical value of 1, so the delta is 1 - 1 = 0.
        assertEquals(0f, AndroidMouse.getDeltaScrollVertical(), 0f);

        // a frame without events keeps the button held, with no edge and no move
        AndroidMouse.onUnityFrame();
        // No release came in, so the button still counts as held but is no longer a fresh press.
        assertTrue(AndroidMouse.isPressingButton(AndroidMouse.PRIMARY_BUTTON));
        assertFalse(AndroidMouse.justPressedButton(AndroidMouse.PRIMARY_BUTTON));
        assertEquals(0f, AndroidMouse.getMouseDeltaX(), 0f);

        Calls.run("host.Mouse.release(1)", "host.Mouse.move(130, 70)");
        AndroidMouse.onUnityFrame();
        assertTrue(AndroidMouse.justReleasedButton(AndroidMouse.PRIMARY_BUTTON));
        // The pointer moved from (120, 80) to (130, 70), giving deltas of +10 and -10.
        assertEquals(10f, AndroidMouse.getMouseDeltaX(), 0f);
        assertEquals(-10f, AndroidMouse.getMouseDeltaY(), 0f);

        Calls.run(M + "unregisterGenericMotionEventListener()", "host.Mouse.move(200, 70)");
        AndroidMouse.onUnityFrame();
        // With the hover listener gone, the move to 200 is not applied and x stays at 130.
        assertEquals(130f, AndroidMouse.getMouseX(), 0f);
    }

    @Test
    public void capturedMovesAddUpWithinAFrame() throws Exception {
        Calls.run(M + "requestPointerCapture()", M + "registerCapturedPointerListener()");
        // The first frame under capture reports no movement yet.
        AndroidMouse.onUnityFrame();
        assertTrue(AndroidMouse.hasPointerCapture());
        assertEquals(0f, AndroidMouse.getMouseDeltaX(), 0f);

        float x = AndroidMouse.getMouseX();
        Calls.run("host.Mouse.moveBy(3, 1)", "host.Mouse.moveBy(2, -1)");
        AndroidMouse.onUnityFrame();
        // Captured moves add up within one frame: x goes 3 + 2 = 5 and y goes 1 - 1 = 0, and the
        // position shifts by the same amount.
        assertEquals(5f, AndroidMouse.getMouseDeltaX(), 0f);
        assertEquals(0f, AndroidMouse.getMouseDeltaY(), 0f);
        assertEquals(x + 5, AndroidMouse.getMouseX(), 0f);

        Calls.run(M + "releasePointerCapture()", M + "unregisterCapturedPointerListener()");
        AndroidMouse.onUnityFrame();
        assertFalse(AndroidMouse.hasPointerCapture());
    }
}
