/*
 * Part of the Android host: a mouse plugged into the device. Each call makes the event Android
 * would deliver to the game's window: hovering, buttons and the wheel as generic motion events,
 * and, while the window holds pointer capture, relative moves as captured pointer events.
 */
package host;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

public class Mouse {
    private static float x, y;
    private static int buttons;

    public static void move(float toX, float toY) {
        x = toX;
        y = toY;
        send(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, x, y, 0, 0);
    }

    /** buttonState as MotionEvent.BUTTON_* bits: 1 primary, 2 secondary, 4 tertiary. */
    public static void press(int buttonState) {
        buttons |= buttonState;
        send(MotionEvent.ACTION_BUTTON_PRESS, InputDevice.SOURCE_MOUSE, x, y, 0, 0);
    }

    public static void release(int buttonState) {
        buttons &= ~buttonState;
        send(MotionEvent.ACTION_BUTTON_RELEASE, InputDevice.SOURCE_MOUSE, x, y, 0, 0);
    }

    public static void scroll(float h, float v) {
        send(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, x, y, h, v);
    }

    public static void moveBy(float dx, float dy) {
        send(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_MOUSE_RELATIVE, dx, dy, 0, 0);
    }

    private static void send(int action, int source, float ex, float ey, float h, float v) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = ex;
        coords[0].y = ey;
        coords[0].setAxisValue(MotionEvent.AXIS_HSCROLL, h);
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, v);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, props, coords, 0, buttons,
                1, 1, 0, 0, source, 0);
        View window = UnityPlayer.currentActivity.getWindow().getDecorView();
        if (source == InputDevice.SOURCE_MOUSE_RELATIVE) {
            window.dispatchCapturedPointerEvent(event);
        } else {
            window.dispatchGenericMotionEvent(event);
        }
        event.recycle();
    }
}
