/*
 * Started by Android for the local-notification alarms that FFLocalNotification sets (the task
 * travels in a Bundle, with its repetition index) and for BOOT_COMPLETED, after which every stored
 * task's alarms are set again.
 */
package com.soldanor.freefireth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class FFBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            FFLocalNotification._rescheduleAllLocalNtfs(context);
            return;
        }

        Bundle task_bundle = intent.getBundleExtra(FFLocalNotification.INTENT_EXTRA_LOCAL_NOTIFICATION_NAME);
        task_bundle.setClassLoader(_NtfTask.class.getClassLoader());
        _NtfTask task = task_bundle.getParcelable(FFLocalNotification.INTENT_EXTRA_LOCAL_NOTIFICATION_NAME);
        int times = intent.getIntExtra(FFLocalNotification.INTENT_EXTRA_LOCAL_NOTIFICATION_INDEX_NAME, 0);

        FFLocalNotification._showLocalNtf(context, task, times);
    }
}
