/*
 * Buffers mouse input between Android event callbacks and a once-per-frame reader.
 * onGenericMotionEvent and onCapturedPointer write into _InputStatus under its lock, summing
 * relative movement and latching buttons; onUnityFrame, called once per frame, turns that buffer
 * into the _OutputStatus snapshot of position, per-frame deltas, scroll and button edges, then
 * clears the buffer. The getters only read the snapshot, so their values stay fixed between two
 * onUnityFrame calls. Pointer capture and listener registration are forwarded to
 * FFAPI.MainActivity and do nothing while it is null.
 */
package com.soldanor.freefireth;

import android.view.MotionEvent;

import com.google.gson.Gson;

public class AndroidMouse {
    // region Constants

    public static final int PRIMARY_BUTTON = 0;
    public static final int SECONDARY_BUTTON = 1;
    public static final int TERTIARY_BUTTON = 2;

    // endregion

    // region Mouse A2C Status JSON

    private static class MotionEventJSON
    {
        public String action;
        public boolean left;
        public boolean mid;
        public boolean right;
        public float scroll_h;
        public float scroll_v;
        public String source;
        public float x;
        public float y;
    }

    // endregion

    // region InputStatus

    private static class ButtonStatus
    {
        public boolean Pressing;
        public boolean JustPressed;
        public boolean JustReleased;
    }

    /**
     * Snapshot read by the getters and rebuilt only in onUnityFrame; the Delta fields hold the
     * change since the previous frame.
     */
    private static class MouseStatus_UnityFrame
    {
        public boolean HasPointerCapture;
        public float X;
        public float Y;
        public float ScrollH;
        public float ScrollV;
        public float DeltaX;
        public float DeltaY;
        public float DeltaScrollH;
        public float DeltaScrollV;
        public ButtonStatus[] Buttons;

        public MouseStatus_UnityFrame()
        {
            this.Buttons = new ButtonStatus[] {
                    new ButtonStatus(),
                    new ButtonStatus(),
                    new ButtonStatus()
            };
        }
    }

    /**
     * Raw state gathered between frames; Dirty records that at least one event arrived since the
     * last onUnityFrame.
     */
    private static class MouseStatus_RealTime
    {
        public boolean Dirty;
        /**
         * Running sum of relative movement from captured-pointer events, cleared when a frame
         * consumes it or when capture is gained.
         */
        public float CapturedPointer_DeltaX;
        public float CapturedPointer_DeltaY;
        /**
         * Last absolute position from generic motion events; each event overwrites it rather than
         * adding to it.
         */
        public float GenericMotionEvent_X;
        public float GenericMotionEvent_Y;
        public float ScrollH;
        public float ScrollV;
        /**
         * Latched: set by any event that reports the button down and cleared only by onUnityFrame,
         * so a click that starts and ends between two frames still shows as pressed for one frame.
         */
        public boolean[] Buttons;

        public MouseStatus_RealTime()
        {
            this.Dirty = false;
            this.CapturedPointer_DeltaX = 0.0f;
            this.CapturedPointer_DeltaY = 0.0f;
            this.GenericMotionEvent_X = 0.0f;
            this.GenericMotionEvent_Y = 0.0f;
            this.ScrollH = 0.0f;
            this.ScrollV = 0.0f;
            this.Buttons = new boolean[] {
                    false,
                    false,
                    false
            };
        }
    }

    private static Gson gson;
    private static MouseStatus_UnityFrame _OutputStatus;
    private static MouseStatus_RealTime _InputStatus;

    // endregion

    // region Methods

    private static boolean _hasPointerCapture()
    {
        if (FFAPI.MainActivity == null) {
            return false;
        }
        return FFAPI.MainActivity.hasPointerCapture();
    }

    // endregion

    // region Public

    public static float getDeltaScrollHorizontal()
    {
        return _OutputStatus.DeltaScrollH;
    }

    public static float getDeltaScrollVertical()
    {
        return _OutputStatus.DeltaScrollV;
    }

    public static float getMouseDeltaX()
    {
        return _OutputStatus.DeltaX;
    }

    public static float getMouseDeltaY()
    {
        return _OutputStatus.DeltaY;
    }

    public static float getMouseX()
    {
        return _OutputStatus.X;
    }

    public static float getMouseY()
    {
        return _OutputStatus.Y;
    }

    public static float getScrollHorizontal()
    {
        return _OutputStatus.ScrollH;
    }

    public static float getScrollVertical()
    {
        return _OutputStatus.ScrollV;
    }

    public static boolean hasPointerCapture()
    {
        return _OutputStatus.HasPointerCapture;
    }

    public static boolean isPressingButton(final int button)
    {
        // button must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        return _OutputStatus.Buttons[button].Pressing;
    }

    public static boolean justPressedButton(final int button)
    {
        return _OutputStatus.Buttons[button].JustPressed;
    }

    public static boolean justReleasedButton(final int button)
    {
        return _OutputStatus.Buttons[button].JustReleased;
    }

    public static void onCapturedPointer(MotionEvent event)
    {
        synchronized (_InputStatus) {
            _InputStatus.Dirty = true;

            // Captured-pointer events carry relative motion in getX and getY, so each one adds to
            // the sum; events of (3, 1) and (2, -1) give the next frame a delta of (5, 0).
            _InputStatus.CapturedPointer_DeltaX += event.getX();
            _InputStatus.CapturedPointer_DeltaY += event.getY();

            updateInputMouseStatus(event);
        }
    }

    public static void onGenericMotionEvent(MotionEvent event)
    {
        synchronized (_InputStatus) {
            _InputStatus.Dirty = true;

            _InputStatus.GenericMotionEvent_X = event.getX();
            _InputStatus.GenericMotionEvent_Y = event.getY();

            updateInputMouseStatus(event);
        }
    }

    public static void onUnityFrame()
    {
        // region Update Pointer

        final boolean hasPointerCapture = _hasPointerCapture();
        synchronized (_InputStatus) {
            // When capture toggled since the last frame, no movement delta is reported for that
            // frame; position jumps to the last absolute event position on losing capture, or
            // restarts at 0, 0 with the summed relative motion discarded on gaining it. With no
            // events at all, X and Y keep their old values.
            if (_OutputStatus.HasPointerCapture != hasPointerCapture) {
                // changed estate

                _OutputStatus.HasPointerCapture = hasPointerCapture;
                _OutputStatus.DeltaX =
                        _OutputStatus.DeltaY = 0.0f;

                if (_InputStatus.Dirty) {
                    if (!hasPointerCapture) {
                        // lose status

                        _OutputStatus.X = _InputStatus.GenericMotionEvent_X;
                        _OutputStatus.Y = _InputStatus.GenericMotionEvent_Y;
                    } else {
                        // gain status

                        _OutputStatus.X =
                                _OutputStatus.Y = _InputStatus.CapturedPointer_DeltaX = _InputStatus.CapturedPointer_DeltaY = 0.0f;
                    }
                }
            } else if (_InputStatus.Dirty) {
                // same estate

                if (hasPointerCapture) {
                    // move in captured estate

                    _OutputStatus.DeltaX = _InputStatus.CapturedPointer_DeltaX;
                    _OutputStatus.DeltaY = _InputStatus.CapturedPointer_DeltaY;
                    _OutputStatus.X += _OutputStatus.DeltaX;
                    _OutputStatus.Y += _OutputStatus.DeltaY;
                    _InputStatus.CapturedPointer_DeltaX =
                            _InputStatus.CapturedPointer_DeltaY = 0.0f;

                } else {
                    // move in not captured estate

                    _OutputStatus.DeltaX = _InputStatus.GenericMotionEvent_X - _OutputStatus.X;
                    _OutputStatus.DeltaY = _InputStatus.GenericMotionEvent_Y - _OutputStatus.Y;
                    _OutputStatus.X = _InputStatus.GenericMotionEvent_X;
                    _OutputStatus.Y = _InputStatus.GenericMotionEvent_Y;
                }
            } else {
                // same estate

                _OutputStatus.DeltaX =
                        _OutputStatus.DeltaY = 0.0f;
            }

            // endregion

            // region Update Scroll & Buttons

            if (_InputStatus.Dirty) {
                // update scroll

                _OutputStatus.DeltaScrollH = _InputStatus.ScrollH - _OutputStatus.ScrollH;
                _OutputStatus.DeltaScrollV = _InputStatus.ScrollV - _OutputStatus.ScrollV;

                _OutputStatus.ScrollH = _InputStatus.ScrollH;
                _OutputStatus.ScrollV = _InputStatus.ScrollV;

                // update buttons

                for (int i = 0; i < _InputStatus.Buttons.length; i++) {
                    // Edges compare the last frame's Pressing with the latched input: false then
                    // true gives JustPressed, true then false gives JustReleased, and each lasts
                    // one frame because the next call recomputes or clears it.
                    _OutputStatus.Buttons[i].JustPressed = !_OutputStatus.Buttons[i].Pressing && _InputStatus.Buttons[i];
                    _OutputStatus.Buttons[i].JustReleased = _OutputStatus.Buttons[i].Pressing && !_InputStatus.Buttons[i];
                    _OutputStatus.Buttons[i].Pressing = _InputStatus.Buttons[i];

                    // On the next frame with events, the button stays pressed only if one of those
                    // events reported it down; with no events at all Pressing is left unchanged.
                    _InputStatus.Buttons[i] = false;
                }
            } else {
                // nullify scroll deltas

                _OutputStatus.DeltaScrollH = 0.0f;
                _OutputStatus.DeltaScrollV = 0.0f;

                // nullify button states

                for (int i = 0; i < _InputStatus.Buttons.length; i++) {
                    // Pressing is kept, so a held button with no new events still reads as
                    // pressed.
                    _OutputStatus.Buttons[i].JustPressed =
                            _OutputStatus.Buttons[i].JustReleased = false;
                }
            }

            // endregion

            _InputStatus.Dirty = false;
        }
    }

    public static void registerCapturedPointerListener()
    {
        if (FFAPI.MainActivity == null) {
            return;
        }
        FFAPI.MainActivity.registerCapturedPointerListener();
    }

    public static void registerGenericMotionEventListener()
    {
        if (FFAPI.MainActivity == null) {
            return;
        }
        FFAPI.MainActivity.registerGenericMotionEventListener();
    }

    public static void releasePointerCapture()
    {
        if (FFAPI.MainActivity == null) {
            return;
        }
        FFAPI.MainActivity.releasePointerCapture();
    }

    public static void requestPointerCapture()
    {
        if (FFAPI.MainActivity == null) {
            return;
        }
        FFAPI.MainActivity.requestPointerCapture();
    }

    public static void unregisterCapturedPointerListener()
    {
        if (FFAPI.MainActivity == null) {
            return;
        }
        FFAPI.MainActivity.unregisterCapturedPointerListener();
    }

    public static void unregisterGenericMotionEventListener()
    {
        if (FFAPI.MainActivity == null) {
            return;
        }
        FFAPI.MainActivity.unregisterGenericMotionEventListener();
    }

    // endregion

    // region Private

    private static void updateInputMouseStatus(MotionEvent event)
    {
        // Scroll is overwritten with the latest event's axis values rather than summed, so only
        // the last event before a frame counts.
        _InputStatus.ScrollH = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
        _InputStatus.ScrollV = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

        for (int i = 0; i < _InputStatus.Buttons.length; i++) {
            // OR keeps the latch true if any event in the frame saw the button down.
            _InputStatus.Buttons[i] |= event.isButtonPressed(1 << i);
        }
    }

    private static void sendMotionEventToUnity(String methodName, MotionEvent event)
    {
    }

    // endregion

    // region Static Initialization

    static {
        gson = new Gson();
        // Created once at class load, so _InputStatus is never null and can act as the lock for
        // every callback.
        _OutputStatus = new AndroidMouse.MouseStatus_UnityFrame();
        _InputStatus = new AndroidMouse.MouseStatus_RealTime();
    }

    // endregion
}
