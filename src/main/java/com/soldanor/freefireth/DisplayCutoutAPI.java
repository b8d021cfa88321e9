/*
 * Finds the screen notch insets of FFAPI.MainActivity by asking a fixed list of providers in turn:
 * the platform display cutout API first, then several vendor-specific ones that read device
 * classes, system properties or resources through reflection. Each provider answers two questions,
 * whether a cutout exists and how large it is, with sizes packed into a DisplayCutoutResult of
 * per-edge pixel insets. GetDisplayCutout returns the first nonzero result from a provider that
 * claims a cutout, while HasDisplayCutout stops at the first claim regardless of size. Lookup
 * failures become false, null or zero, and diagnostics go through LogDebug only when debugging is
 * on.
 */
package com.soldanor.freefireth;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DisplayCutoutAPI {
    // region Interfaces

    public interface IDisplayCutoutProvider {
        // region Inner Types

        class DisplayCutoutResult {
            // region Public Variables

            public int top;
            /**
             * The four edge fields are insets in pixels; all zero means no cutout.
             */
            public int bottom;
            public int left;
            public int right;

            // endregion

            // region Public

            public boolean HasDisplayCutout() {
                return (0 != this.top)
                    || (0 != this.bottom)
                    || (0 != this.left)
                    || (0 != this.right);
            }

            /**
             * Treats height as density-independent pixels and converts it to pixels before placing
             * it on one edge chosen by the current rotation.
             */
            public void SetNotchFromOEM_DP(final Activity activity, final int height) {
                Display display;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    display = activity.getDisplay();
                } else {
                    display = activity.getWindowManager().getDefaultDisplay();
                }

                int densityDPI;
                // Android 12 and later read density from the resource configuration; older
                // versions take it from the display's real metrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    densityDPI = activity.getResources().getConfiguration().densityDpi;
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getRealMetrics(displayMetrics);
                    densityDPI = displayMetrics.densityDpi;
                }

                // Without a density the result is left untouched, which for a new result means no
                // cutout.
                if (0 == densityDPI) {
                    return;
                }

                // Scales by densityDpi / 160, dividing last; at 420 dpi a height of 80 becomes
                // 210 px.
                final int NotchSizePX = height * densityDPI / DisplayMetrics.DENSITY_DEFAULT;

                // Rotation 0 puts the value on top, 90 on left, 180 on bottom and 270 on right;
                // the other three edges keep their current values.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0: {
                        this.top = NotchSizePX;
                        break;
                    }

                    case Surface.ROTATION_90: {
                        this.left = NotchSizePX;
                        break;
                    }

                    case Surface.ROTATION_180: {
                        this.bottom = NotchSizePX;
                        break;
                    }

                    case Surface.ROTATION_270: {
                        this.right = NotchSizePX;
                        break;
                    }
                }
            }

            /**
             * Same edge placement as SetNotchFromOEM_DP, but height is already in pixels and used
             * unchanged.
             */
            public void SetNotchFromOEM_PX(final Activity activity, final int height) {
                Display display;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    display = activity.getDisplay();
                } else {
                    display = activity.getWindowManager().getDefaultDisplay();
                }

                switch (display.getRotation()) {
                    case Surface.ROTATION_0: {
                        this.top = height;
                        break;
                    }

                    case Surface.ROTATION_90: {
                        this.left = height;
                        break;
                    }

                    case Surface.ROTATION_180: {
                        this.bottom = height;
                        break;
                    }

                    case Surface.ROTATION_270: {
                        this.right = height;
                        break;
                    }
                }
            }

            // endregion
        }

        // endregion

        // region Public Methods

        DisplayCutoutResult GetDisplayCutout(final Activity activity);

        /**
         * The implementations here report failure as false instead of throwing, and
         * GetDisplayCutout may return null.
         */
        boolean HasDisplayCutout(final Activity activity);

        // endregion
    }

    // endregion

    // region Inner Types

    public static class Android28DisplayCutoutProvider implements IDisplayCutoutProvider {
        @Override
        public IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout(final Activity activity) {
            try {
                // The platform cutout API exists from Android 9 (API 28); earlier versions and any
                // missing window, decor view or insets give null so the caller tries the next
                // provider.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    return null;
                }
                if (activity == null) {
                    return null;
                }
                if (activity.getWindow() == null) {
                    return null;
                }
                if (activity.getWindow().getDecorView() == null) {
                    return null;
                }
                if (activity.getWindow().getDecorView().getRootWindowInsets() == null) {
                    return null;
                }
                // getRootWindowInsets is null until the decor view is attached, so a call made too
                // early also ends in null.
                final DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout == null) {
                    return null;
                }

                LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset top: " + displayCutout.getSafeInsetTop());
                LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset bottom: " + displayCutout.getSafeInsetBottom());
                LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset left: " + displayCutout.getSafeInsetLeft());
                LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset right: " + displayCutout.getSafeInsetRight());

                IDisplayCutoutProvider.DisplayCutoutResult result = new IDisplayCutoutProvider.DisplayCutoutResult();
                // The safe insets are copied straight in; they are already pixels and already
                // relative to the current rotation.
                result.top = displayCutout.getSafeInsetTop();
                result.bottom = displayCutout.getSafeInsetBottom();
                result.left = displayCutout.getSafeInsetLeft();
                result.right = displayCutout.getSafeInsetRight();
                return result;
            } catch (Throwable throwable) {
                return null;
            }
        }

        @Override
        public boolean HasDisplayCutout(final Activity activity) {
            final IDisplayCutoutProvider.DisplayCutoutResult result = GetDisplayCutout(activity);
            return result != null && result.HasDisplayCutout();
        }
    }

    public static class HuaweiDisplayCutoutProvider implements IDisplayCutoutProvider {
        @Override
        public IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout(final Activity activity) {
            // Defaults to {0, 0} so a failed reflective lookup still yields a result, all zero,
            // which callers treat as no cutout.
            int[] cutout_size = new int[]{
                0,
                0
            };

            try {
                final ClassLoader cl = activity.getClassLoader();
                final Class<?> hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                final Method get = hwNotchSizeUtil.getMethod("getNotchSize");
                // getNotchSize is static, so the receiver passed to invoke is ignored; index 1 is
                // read below, so the returned array needs at least two entries.
                cutout_size = (int[]) get.invoke(hwNotchSizeUtil);
            } catch (Throwable ex) {
                try {
                    LogDebug("@HuaweiDisplayCutout.GetDisplayCutout(): " + ex.getMessage());
                } catch (Throwable ignored) {
                    // ignore it
                }
            }

            // Element 1 is taken as the notch height in pixels.
            final int notchHeight = cutout_size[1];

            IDisplayCutoutProvider.DisplayCutoutResult result = new IDisplayCutoutProvider.DisplayCutoutResult();
            result.SetNotchFromOEM_PX(activity, notchHeight);
            return result;
        }

        @Override
        public boolean HasDisplayCutout(final Activity activity) {
            try {
                final ClassLoader cl = activity.getClassLoader();
                final Class<?> hwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                final Method get = hwNotchSizeUtil.getMethod("hasNotchInScreen");
                // The reflective result is unboxed, and any failure, including a missing class or
                // method, reads as no notch.
                return (Boolean) get.invoke(hwNotchSizeUtil);
            } catch (Throwable ex) {
                LogDebug("@HuaweiDisplayCutout.HasDisplayCutout(): " + ex.getMessage());
                return false;
            }
        }
    }

    public static class MeizuDisplayCutoutProvider implements IDisplayCutoutProvider {
        @Override
        public IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout(final Activity activity) {
            int notchHeight = 0;
            // getIdentifier returns 0 when the resource does not exist, leaving the height at 0
            // and the result all zero.
            int resIdNotch = activity.getResources().getIdentifier("fringe_height", "dimen", "android");
            if (resIdNotch > 0) {
                notchHeight = activity.getResources().getDimensionPixelSize(resIdNotch);
            }

            IDisplayCutoutProvider.DisplayCutoutResult result = new IDisplayCutoutProvider.DisplayCutoutResult();
            result.SetNotchFromOEM_PX(activity, notchHeight);
            return result;
        }

        @Override
        public boolean HasDisplayCutout(final Activity activity) {
            boolean ret = false;
            try {
                final Class cls = Class.forName("flyme.config.FlymeFeature");
                final Field declaredField = cls.getDeclaredField("IS_FRINGE_DEVICE");
                // Static field, hence the null receiver; the finally block returns ret, so any
                // failure before this assignment reports false.
                ret = (Boolean) declaredField.get(null);
                if (ret) {
                    // 1 means the user hides the fringe, so the screen has no cutout.
                    ret = 1 != Settings.Global.getInt(activity.getContentResolver(), "mz_fringe_hide", 0);
                }
            } catch (Throwable er) {
                try {
                    LogDebug("@MeizuDisplayCutoutProvider.HasDisplayCutout(): " + er.getMessage());
                } catch (Throwable ex) {
                    // ignore it
                }
            } finally {
                return ret;
            }
        }
    }

    public static class OppoDisplayCutoutProvider implements IDisplayCutoutProvider {
        @Override
        public IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout(final Activity activity) {
            IDisplayCutoutProvider.DisplayCutoutResult result = new IDisplayCutoutProvider.DisplayCutoutResult();
            // A fixed pixel height of 80 is used; the size is not queried from the device.
            result.SetNotchFromOEM_PX(activity, 80);
            return result;
        }

        @Override
        public boolean HasDisplayCutout(final Activity activity) {
            try {
                // Needs both the system feature and a non-empty value for the property; a missing
                // property comes back as the null default.
                if (!activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                    return false;
                }
                final String data = SystemPropertiesGetString("ro.oppo.screen.heteromorphism", null);
                return (data != null && data.length() > 0);
            } catch (Exception e) {
                LogDebug("@OppoDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                return false;
            }
        }
    }

    public static class VivoDisplayCutoutProvider implements IDisplayCutoutProvider {
        @Override
        public IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout(final Activity activity) {
            IDisplayCutoutProvider.DisplayCutoutResult result = new IDisplayCutoutProvider.DisplayCutoutResult();
            // Unlike the other vendor providers, the height is given in dp and scaled by screen
            // density.
            result.SetNotchFromOEM_DP(activity, 80);
            return result;
        }

        @Override
        public boolean HasDisplayCutout(final Activity activity) {
            try {
                final ClassLoader cl = activity.getClassLoader();
                final Class<?> ftFeatureUtil = cl.loadClass("android.util.FtFeature");
                if (ftFeatureUtil == null) {
                    return false;
                }

                // The method is found by a case-insensitive name match over the declared methods;
                // the first match is invoked statically with the given argument and its Boolean
                // unboxed, and no match means no cutout.
                Method[] methods = ftFeatureUtil.getDeclaredMethods();
                for (Method item : methods) {
                    final String name = item.getName();
                    if (name.equalsIgnoreCase("isFeatureSupport")) {
                        return (Boolean) item.invoke(ftFeatureUtil, 0x00000020);
                    }
                }
                return false;
            } catch (Exception e) {
                LogDebug("@VivoDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                return false;
            }
        }
    }

    public static class XiaomiDisplayCutoutProvider implements IDisplayCutoutProvider {
        @Override
        public IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout(final Activity activity) {
            int resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
            // A missing resource yields null, so GetDisplayCutout moves on to the next provider.
            if (resourceId > 0) {
                final int notchHeight = activity.getResources().getDimensionPixelSize(resourceId);

                IDisplayCutoutProvider.DisplayCutoutResult result = new IDisplayCutoutProvider.DisplayCutoutResult();
                result.SetNotchFromOEM_PX(activity, notchHeight);
                return result;
            } else {
                return null;
            }
        }

        @Override
        public boolean HasDisplayCutout(final Activity activity) {
            final int result;
            try {
                result = SystemPropertiesGetInt("ro.miui.notch", 0);
            } catch (Exception e) {
                LogDebug("@XiaomiDisplayCutout.HasDisplayCutout(): " + e.getMessage());
                return false;
            }
            // Only a property value of exactly 1 counts; the default 0 covers devices that lack
            // the property.
            return (1 == result);
        }
    }

    // endregion

    // region Variables

    private static final IDisplayCutoutProvider[] DisplayCutoutProviders = new IDisplayCutoutProvider[]{
        new Android28DisplayCutoutProvider(),
        new HuaweiDisplayCutoutProvider(),
        new XiaomiDisplayCutoutProvider(),
        new OppoDisplayCutoutProvider(),
        new VivoDisplayCutoutProvider(),
        new MeizuDisplayCutoutProvider()
    };
    /**
     * Off until SetDebug(true), so LogDebug drops messages by default.
     */
    private static boolean _Debug;

    // endregion

    // region Public

    public static DisplayCutoutAPI.IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout() {
        if (FFAPI.MainActivity == null) {
            return null;
        }

        // Providers are tried in array order, platform API first; one that claims a cutout but
        // returns null or all-zero insets is skipped rather than ending the search.
        for (DisplayCutoutAPI.IDisplayCutoutProvider provider : DisplayCutoutAPI.DisplayCutoutProviders) {
            if (provider.HasDisplayCutout(FFAPI.MainActivity)) {
                final IDisplayCutoutProvider.DisplayCutoutResult result = provider.GetDisplayCutout(FFAPI.MainActivity);
                if (result != null && result.HasDisplayCutout()) {
                    return result;
                }
            }
        }
        return null;
    }

    public static boolean HasDisplayCutout() {
        if (FFAPI.MainActivity == null) {
            return false;
        }

        // Unlike GetDisplayCutout, a claim alone is enough here, so this can return true while
        // GetDisplayCutout returns null.
        for (DisplayCutoutAPI.IDisplayCutoutProvider provider : DisplayCutoutAPI.DisplayCutoutProviders) {
            if (provider.HasDisplayCutout(FFAPI.MainActivity)) {
                return true;
            }
        }
        return false;
    }

    public static void LogDebug(final String message) {
        if (DisplayCutoutAPI._Debug) {
            FFAPI.nativeLog(message);
        }
    }

    public static void SetDebug(final boolean debug) {
        DisplayCutoutAPI._Debug = debug;
    }

    // endregion

    // region Private

    private static int SystemPropertiesGetInt(final String key, final int if_not_exists) {
        try {
            // android.os.SystemProperties is not public SDK API, so it is reached through
            // reflection; any failure returns the caller's default.
            final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Method get = SystemProperties.getMethod(
                "getInt",
                String.class,
                int.class
            );
            return (int) get.invoke(
                null,
                key,
                if_not_exists
            );
        } catch (Exception e) {
            LogDebug("@DisplayCutoutAPI.SystemPropertiesGetInt(): " + e.getMessage());
            return if_not_exists;
        }
    }

    private static String SystemPropertiesGetString(final String key, final String if_not_exists) {
        try {
            // String counterpart of SystemPropertiesGetInt, with the same fallback to
            // if_not_exists.
            final Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            final Method get = SystemProperties.getMethod(
                "get",
                String.class,
                String.class
            );
            return (String) get.invoke(
                null,
                key,
                if_not_exists
            );
        } catch (Exception e) {
            LogDebug("@DisplayCutoutAPI.SystemPropertiesGetString(): " + e.getMessage());
            return if_not_exists;
        }
    }

    // endregion
}
