package com.FF.magicvoicemgr;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Calls;
import host.EngineHost;

/** The game, with the voice SDK started on its activity as the game starts it. */
final class VoiceGame {
    private VoiceGame() {}

    /**
     * The SDK stays loaded in the JVM from test to test, and LoadSO then only takes the new
     * activity: the parts that keep a context get it again, and the language is read again.
     */
    static Activity start() throws Exception {
        Activity activity = EngineHost.startGame();
        assertTrue(FFMagicVoiceMgrApi.LoadSO(activity, "Pixel 8"));
        FFAudioPlayer.setContext(activity);
        FFMagicVoicePreviewMgr.getInstance().init(activity);
        FFMagicVoiceMgrApi.updateCurLanguage(activity);
        return activity;
    }

    /** Engine calls, with `act` the activity; "M." and "E." stand for the com.FF packages. */
    static String run(String... lines) throws Exception {
        List<String> all = new ArrayList<>();
        all.add("act = com.unity3d.player.UnityPlayer.currentActivity");
        for (String line : lines) {
            all.add(line.replaceAll("(?<![\\w.])M\\.", "com.FF.magicvoicemgr.")
                    .replaceAll("(?<![\\w.])E\\.", "com.FF.voiceengine."));
        }
        return Calls.run(all.toArray(new String[0]));
    }

    static int[] effectIds(List<FFMagicVoiceEffectInfo> list) {
        return list.stream().mapToInt(e -> e.m_effectId).toArray();
    }

    static String ids(List<FFMagicVoiceEffectInfo> list) {
        return Arrays.toString(effectIds(list));
    }
}
