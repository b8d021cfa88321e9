/*
 * Covers the magic-voice effect catalogue: applying, adjusting and clearing an effect through
 * engine-style calls, and the free, limited-time, preview and sorted lists. The free-list tests
 * rely on effect 104's time window holding today and 105's having ended. One test swaps in a VIP
 * shadow so that paid effects open up. The catalogue contents behind ids 101 to 106 come from the
 * host's fake store.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class BrowseEffectsTest {
    @Test
    public void listsAppliesAdjustsAndClearsEffects() throws Exception {
        VoiceGame.start();
        // The clear comes first so the script starts with no effect applied, whatever an earlier
        // test left behind.
        String out = VoiceGame.run(
                "M.FFMagicVoiceMgrApi.setMagicVoiceEffectCallback(callback:M.IFFVoiceMagicVoiceEffectCallback)",
                "M.FFMagicVoiceMgrApi.clearMagicVoiceInfo()",
                "M.FFMagicVoiceMgrApi.setMagicVoiceInfo(102)",
                "M.FFMagicVoiceMgrApi.setMagicVoiceInfo(101)",
                "M.FFMagicVoiceMgrApi.setMagicVoiceAdjust(0.5, -0.2)",
                "M.FFMagicVoiceMgrApi.setMagicVoiceAdjust(1.5, 0)",
                "M.FFMagicVoiceMgrApi.getMagicVoiceEffectEnabled()",
                "M.FFMagicVoiceMgrApi.clearMagicVoiceInfo()",
                "M.FFMagicVoiceMgrApi.getMagicVoiceEffectEnabled()",
                "M.FFMagicVoiceMgrApi.setMagicVoiceAdjust(0, 0)");
        // Without VIP, effect 102 is refused with -10100.
        assertTrue(out, out.contains("setMagicVoiceInfo(102)\n= -10100"));
        // The switch listener fires with the old and new ids, 0 then 101, before setMagicVoiceInfo
        // returns 0.
        assertTrue(out, out.contains("onMagicVoiceEffectSwitched(0, 101)\n= 0"));
        // An adjust of 0.5 and -0.2 is accepted, while a first value of 1.5 is refused with
        // -10005.
        assertTrue(out, out.contains("(0.5, -0.2)\n= 0\n> com.FF.magicvoicemgr.FFMagicVoiceMgrApi.setMagicVoiceAdjust(1.5, 0)\n= -10005"));
        assertTrue(out, out.contains("getMagicVoiceEffectEnabled()\n= true"));
        // Clearing reports a switch from 101 back to 0.
        assertTrue(out, out.contains("onMagicVoiceEffectSwitched(101, 0)"));
        assertTrue(out, out.contains("getMagicVoiceEffectEnabled()\n= false"));
    }

    @Test
    public void freeListsFollowTheTimeWindowsAndVip() throws Exception {
        VoiceGame.start();
        ArrayList<FFMagicVoiceEffectInfo> list = new ArrayList<>();
        // A null list gives the return value 1 instead of an exception.
        assertEquals(1, FFMagicVoiceMgrApi.getEffectFreeList(null));
        FFMagicVoiceMgrApi.getEffectFreeList(list);
        // The same list object is refilled by each call below, so each assertion sees only that
        // call's result.
        assertEquals("[101, 106]", VoiceGame.ids(list));
        // 104's window holds today, 105's ended
        FFMagicVoiceMgrApi.getEffectFreeForLimitList(list);
        assertEquals("[104]", VoiceGame.ids(list));
        FFMagicVoiceMgrApi.getEffectFreeNowList(list);
        // The free-now list is the free ids plus the ones in a live window, in id order: 101 and
        // 106 with 104.
        assertEquals("[101, 104, 106]", VoiceGame.ids(list));
        FFMagicVoiceMgrApi.getPreviewEffectInfoList(list);
        // For a non-VIP player the preview list equals the free-now list.
        assertEquals("[101, 104, 106]", VoiceGame.ids(list));
    }

    @Test
    @Config(shadows = ShadowPaidVip.class)
    public void aVipPlayerPreviewsAndAppliesEveryEffect() throws Exception {
        VoiceGame.start();
        ArrayList<FFMagicVoiceEffectInfo> list = new ArrayList<>();
        // With the VIP shadow, the same paid effect 102 that was refused above applies with 0.
        assertEquals(0, FFMagicVoiceMgrApi.setMagicVoiceInfo(102));
        FFMagicVoiceMgrApi.getPreviewEffectInfoList(list);
        // A VIP preview list holds all six effects. The clear below keeps 102 from being applied
        // in the next test.
        assertEquals(6, list.size());
        FFMagicVoiceMgrApi.clearMagicVoiceInfo();
    }

    @Test
    public void filtersByTypeSexAndPitchAndSortsByWeight() throws Exception {
        VoiceGame.start();
        ArrayList<FFMagicVoiceEffectInfo> list = new ArrayList<>();
        // male, middle pitch: 105 (low only) and the female-only ones drop; 101 (low-middle) stays
        FFMagicVoiceMgrApi.getSortedEffectList(list, 0, FFMagicVoiceConst.FFMagicVoiceSexType.FFMV_Sex_MALE,
                FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_MIDDLE, FFMagicVoiceConst.FFMagicVoiceFilterWeightOrder.DESC);
        // DESC puts the heaviest first, so 102 outranks 101 and 104.
        assertEquals("[102, 101, 104]", VoiceGame.ids(list));
        // type 3, for everyone (106 is for women), high pitch (105 is for low ones)
        FFMagicVoiceMgrApi.getSortedEffectList(list, 3, 0, FFMagicVoiceConst.FFMagicVoicePitchLevel.FFMV_PITCH_HIGH, 1);
        assertEquals("[104]", VoiceGame.ids(list));
        // This overload takes only sex and order. For a female player with order 1 it lists 105,
        // 104, 103 and 106.
        FFMagicVoiceMgrApi.getSortedEffectList(list, FFMagicVoiceConst.FFMagicVoiceSexType.FFMV_Sex_FEMAL, 1);
        assertEquals("[105, 104, 103, 106]", VoiceGame.ids(list));
        // Order -1 reverses the order-1 result, and the next assertion shows the input list keeps
        // its order, so a new list is returned.
        ArrayList<FFMagicVoiceEffectInfo> copy = FFMagicVoiceMgrApi.sortEffectList(list, 0, -1);
        assertEquals("[106, 103, 104, 105]", VoiceGame.ids(copy));
        assertEquals("[105, 104, 103, 106]", VoiceGame.ids(list));
        // A null input gives an empty list, not null.
        assertEquals(0, FFMagicVoiceMgrApi.sortEffectList(null, 0, 1).size());
    }
}
