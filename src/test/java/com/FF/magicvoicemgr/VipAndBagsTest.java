/*
 * Covers VIP and sound-bag queries for a player without VIP, bag id lookup by type, and how
 * FFMagicVoiceVipInfo works out its status and end time from the VIP flag, the always flag, and
 * the start time and duration.
 */
package com.FF.magicvoicemgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class VipAndBagsTest {
    @Test
    public void unpaidPlayerSeesVipInfoAndFreeBags() throws Exception {
        VoiceGame.start();
        // Signs in as 10001 first, because the buy URL below carries the user id.
        String out = VoiceGame.run(
                "M.FFMagicVoiceMgrApi.setCallback(callback:M.IFFMagicVoiceMgrCallback)",
                "M.FFMagicVoiceMgrApi.setUserInfo(\"10001\", \"Somchai\", \"\", \"ff\", \"token\", 1, 0L)",
                "M.FFMagicVoiceMgrApi.isVip()",
                "M.FFMagicVoiceMgrApi.getVipInfo()",
                "M.FFMagicVoiceMgrApi.getFreeVip()",
                "M.FFMagicVoiceMgrApi.getBuyUrl()",
                "M.FFMagicVoiceMgrApi.updateSoundEffectBagBuyedStatus(2)");
        assertTrue(out, out.contains("isVip()\n= false"));
        // A player without VIP gets zero times and both flags false.
        assertTrue(out, out.contains("onGetVipInfo(0, FFMagicVoiceVipInfo{m_startTime=0, m_duration=0, m_bPayed=false, m_bIsAlwaysVip=false})"));
        // Asking for free VIP reports event 4 with -10101.
        assertTrue(out, out.contains("onEvent(4, -10101, \"\", 0, \"\")"));
        // The buy URL points at the local test server and ends with the signed-in user's id.
        assertTrue(out, out.matches("(?s).*= \"http://127\\.0\\.0\\.1:\\d+/vip/buy\\?user=10001\".*"));
        // Event 6 echoes the bag id as text.
        assertTrue(out, out.contains("onEvent(6, 0, \"2\", 0, \"\")"));

        ArrayList<FFSoundBagTypeInfo> types = new ArrayList<>();
        assertEquals(0, FFMagicVoiceMgrApi.getSoundBagTypeInfoList(types));
        assertEquals("Fun", types.get(0).m_name);
        ArrayList<FFSoundEffectBagInfo> bags = new ArrayList<>();
        FFMagicVoiceMgrApi.getSoundEffectFreeBagNowList(bags);
        // Free-now bags are 1 and 3. The next calls show 1 alone in the free list and 3 alone in
        // the limited list.
        assertEquals("[1, 3]", Arrays.toString(bags.stream().mapToInt(b -> b.m_bagId).toArray()));
        FFMagicVoiceMgrApi.getSoundEffectBagFreeList(bags);
        assertEquals(1, bags.size());
        FFMagicVoiceMgrApi.getSoundEffectBagFreeForLimitList(bags);
        assertEquals(3, bags.get(0).m_bagId);
        FFMagicVoiceMgrApi.getSoundEffectBagInfoList(bags);
        // In the full bag list the second bag is not usable for this player.
        assertFalse(bags.get(1).isBagUseable());
        ArrayList<FFSoundEffectInfo> sounds = new ArrayList<>();
        assertEquals(0, FFMagicVoiceMgrApi.getSoundEffectListByBagId(1, sounds));
        // The second sound in bag 1 is described as "Laugh".
        assertEquals("Laugh", sounds.get(1).m_desc);
    }

    @Test
    public void bagIdsByTypeStopPastTheLimit() throws Exception {
        VoiceGame.start();
        ArrayList<Integer> ids = new ArrayList<>();
        // A null list gives -1.
        assertEquals(-1, FFMagicVoiceMgrApi.getEffectBagInfoIdsByTypeId(null, 1, -1));
        assertEquals(0, FFMagicVoiceMgrApi.getEffectBagInfoIdsByTypeId(ids, 1, -1));
        // Limit -1 lists every bag of type 1.
        assertEquals("[1, 3]", ids.toString());
        // Limit 0 stops after the first id.
        FFMagicVoiceMgrApi.getEffectBagInfoIdsByTypeId(ids, 1, 0);
        assertEquals("[1]", ids.toString());
    }

    @Test
    public void vipStatusFollowsTheManagerAndTheTimes() throws Exception {
        VoiceGame.start();
        FFMagicVoiceVipInfo info = new FFMagicVoiceVipInfo();
        // With no start time and no paid flag the status is never-VIP.
        assertEquals(FFMagicVoiceConst.FFMagicVoiceVipStatus.FFMV_VIP_NeverVip, info.getVipStatus());
        info.m_startTime = 1500000000;
        info.m_duration = 86400;
        // A one-day window starting at 1500000000 lies in the past, so the status is overdue.
        assertEquals(FFMagicVoiceConst.FFMagicVoiceVipStatus.FFMV_VIP_Overdue, info.getVipStatus());
        // End time is start plus duration: 1500000000 + 86400 = 1500086400.
        assertEquals(1500086400, info.getVipEndTime());
    }

    @Test
    @Config(shadows = ShadowPaidVip.class)
    public void aPaidVipIsVipUntilItIsForever() throws Exception {
        VoiceGame.start();
        FFMagicVoiceVipInfo info = new FFMagicVoiceVipInfo();
        // With the paid shadow the status is VIP even with zero times.
        assertEquals(FFMagicVoiceConst.FFMagicVoiceVipStatus.FFMV_VIP_IsVip, info.getVipStatus());
        info.m_bIsAlwaysVip = true;
        // The always flag takes precedence over a plain VIP status.
        assertEquals(FFMagicVoiceConst.FFMagicVoiceVipStatus.FFMV_VIP_IsAlwaysVip, info.getVipStatus());
        // An always-VIP player's end time is -1.
        assertEquals(-1, info.getVipEndTime());
    }
}
