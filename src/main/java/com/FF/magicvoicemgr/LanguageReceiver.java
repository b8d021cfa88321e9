/*
 * Broadcast receiver that, for any intent delivered to it, has FFMagicVoiceMgrApi refresh its
 * current language from the context.
 */
package com.FF.magicvoicemgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LanguageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FFMagicVoiceMgrApi.updateCurLanguage(context);
    }
}
