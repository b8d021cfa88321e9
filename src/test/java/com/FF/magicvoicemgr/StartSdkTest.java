/*
 * Checks SDK start-up: LoadSO with and without library paths, user sign-in and token events, and
 * language changes that reach the effect-type names. A shadow makes init fail a set number of
 * times, to show that a failed init is retried by the next load. The last test shows that the
 * inner load removes a cached library file.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;

import host.EngineHost;
import host.ffvoice.ShadowFFMagicVoiceMgrApi;

@RunWith(RobolectricTestRunner.class)
public class StartSdkTest {
    @Test
    public void loadsSignsInAndFollowsTheLocale() throws Exception {
        VoiceGame.start();
        // VoiceGame.start has already loaded the SDK, so the LoadSO calls here only take the new
        // activity.
        String out = VoiceGame.run(
                "M.FFMagicVoiceMgrApi.setCallback(callback:M.IFFMagicVoiceMgrCallback)",
                "M.FFMagicVoiceMgrApi.LoadSO(act, \"/no/libFFVoiceMagicVoiceEngine.so\", \"/no/libFFVoiceMagicVoiceMgr.so\", \"Pixel 8\")",
                "M.FFMagicVoiceMgrApi.LoadSO(act, \"\", \"/no/lib.so\", \"Pixel 8\")",
                "M.FFMagicVoiceMgrApi.setServerMode(1)",
                "M.FFMagicVoiceMgrApi.setLogLevel(0, 50)",
                "M.FFMagicVoiceMgrApi.setUserInfo(\"\", \"Somchai\", \"\", \"ff\", \"token\", 1, 0L)",
                "M.FFMagicVoiceMgrApi.setUserInfo(\"10001\", \"Somchai\", \"\", \"ff\", \"token\", 1, 0L)",
                "M.FFMagicVoiceMgrApi.updateToken(\"token-2\", 0, " + (System.currentTimeMillis() / 1000 + 60) + "L)");
        // Paths that do not exist still give true, because the SDK is already loaded.
        assertTrue(out, out.contains("LoadSO(act, \"/no/libFFVoiceMagicVoiceEngine.so\", \"/no/libFFVoiceMagicVoiceMgr.so\", \"Pixel 8\")\n= true"));
        // An empty engine path gives false.
        assertTrue(out, out.contains("\"Pixel 8\")\n= false"));
        // An empty user id is refused with -10001. The next call, with id 10001, succeeds and
        // echoes the id.
        assertTrue(out, out.contains("onEvent(0, -10001, \"\", 0, \"\")"));
        assertTrue(out, out.contains("onEvent(0, 0, \"10001\", 0, \"\")"));
        // Events 1 and 12 must also appear; event 12's later arguments are not fixed.
        assertTrue(out, out.contains("onEvent(1, 0, \"\", 0, \"\")"));
        assertTrue(out, out.contains("onEvent(12, 0, \"\", "));

        // LanguageReceiver (from the manifest) hands the new locale to the SDK
        RuntimeEnvironment.setQualifiers("th");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling the main looper delivers the broadcast before the names are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ArrayList<FFMagicVoiceTypeInfo> types = new ArrayList<>();
        assertEquals(0, FFMagicVoiceMgrApi.getMagicVoiceTypeInfoList(types));
        // Under the "th" locale the first type name is the Thai-locale text.
        assertEquals("ตลก", types.get(0).m_name);
        RuntimeEnvironment.setQualifiers("en");
        // updateCurLanguage switches the names back without a broadcast.
        FFMagicVoiceMgrApi.updateCurLanguage(RuntimeEnvironment.getApplication());
        FFMagicVoiceMgrApi.getMagicVoiceTypeInfoList(types);
        assertEquals("Funny", types.get(0).m_name);
        // A null activity gives false.
        assertFalse(FFMagicVoiceMgrApi.LoadSO(null, "x", "y", "Pixel 8"));
    }

    /** The library's init fails as often as told, then works. */
    @Implements(FFMagicVoiceMgrApi.class)
    public static class ShadowFailingInit extends ShadowFFMagicVoiceMgrApi {
        /**
         * The number of init calls still to fail; each failing call uses up one.
         */
        static int failures;

        @Implementation
        protected static int initSdk() {
            if (failures > 0) {
                failures--;
                return FFMagicVoiceConst.FFMagicVoiceErrorCode.FFMV_ERROR_UNKNOWN;
            }
            // Once the failures are used up, the normal shadow's init runs.
            return ShadowFFMagicVoiceMgrApi.initSdk();
        }
    }

    @Test
    @Config(shadows = ShadowFailingInit.class)
    public void aFailedInitIsTriedAgainByTheNextLoad() throws Exception {
        Activity activity = EngineHost.startGame();
        // Clearing mInited makes the next LoadSO run init again.
        FFMagicVoiceMgrApi.mInited = false;
        ShadowFailingInit.failures = 2;
        assertFalse(FFMagicVoiceMgrApi.LoadSO(activity, "Pixel 8"));
        assertFalse(FFMagicVoiceMgrApi.LoadSO(activity, "/no/a.so", "/no/b.so", "Pixel 8"));
        // Two failures are used up by the two loads above, through both overloads, so the third
        // load succeeds; a failed init does not mark the SDK as started.
        assertTrue(FFMagicVoiceMgrApi.LoadSO(activity, "Pixel 8"));
    }

    @Test
    public void innerLoadDropsACachedLibraryOfAnotherVersion() throws Exception {
        Activity activity = VoiceGame.start();
        File cached = new File(activity.getCacheDir(), "libFFVoiceMagicVoiceMgr.so");
        // An empty file named like the library stands in the cache folder before the load.
        cached.createNewFile();
        assertTrue(FFMagicVoiceMgrApi.LoadSOInner(activity));
        // The inner load still succeeds and removes that file.
        assertFalse(cached.exists());
    }
}
