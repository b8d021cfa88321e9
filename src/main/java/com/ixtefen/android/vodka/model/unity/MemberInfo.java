/*
 * A channel member as the SDK lists it: the account and its platform.
 */
package com.ixtefen.android.vodka.model.unity;

import com.ixtefen.android.vodka.model.VoiceAccountInfo;

public class MemberInfo extends VoiceAccountInfo {
    public MemberInfo(String accountId, String platform) {
        super(accountId, platform);
    }
}
