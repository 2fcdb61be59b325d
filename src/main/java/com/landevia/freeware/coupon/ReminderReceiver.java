/*
 * Broadcast receiver that removes one reminder, identified by the reminder_id int extra, through
 * the reminder manager. Intents without that extra are ignored, and any exception is swallowed.
 */
package com.landevia.freeware.coupon;

import app.reminder.ReminderManager;
import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            if (!intent.hasExtra("reminder_id")) {
                return;
            }
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            // The default of 0 is used only when the extra exists but is not an int.
            ReminderManager.removeReminder(applicationContext, intent.getIntExtra("reminder_id", 0));
        } catch (Exception unused) {
        }
    }
}
