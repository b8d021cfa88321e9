/*
 * Part of the Android host (a Robolectric shadow): Robolectric's windows have no input channel, so
 * a request for pointer capture goes nowhere. As the window manager does for a focused window,
 * this one grants the request (or the release) and tells the window's views.
 */
package host;

import android.view.ViewRootImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = ViewRootImpl.class, isInAndroidSdk = false)
public class ShadowPointerCapture extends ShadowViewRootImpl {
    @Implementation
    protected void requestPointerCapture(boolean enabled) {
        ReflectionHelpers.callInstanceMethod(realObject, "dispatchPointerCaptureChanged",
                ClassParameter.from(boolean.class, enabled));
    }
}
