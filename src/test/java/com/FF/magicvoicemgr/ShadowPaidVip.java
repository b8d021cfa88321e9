package com.FF.magicvoicemgr;

import host.ffvoice.ShadowFFMagicVoiceMgrApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Tests only: the voice changer's store answers for a player who has paid for VIP. */
@Implements(FFMagicVoiceMgrApi.class)
public class ShadowPaidVip extends ShadowFFMagicVoiceMgrApi {
    @Implementation
    protected static boolean isVip() {
        return true;
    }
}
