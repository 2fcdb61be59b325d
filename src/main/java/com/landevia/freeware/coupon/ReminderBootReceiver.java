/*
 * Broadcast receiver that reacts to boot, an app update, or a clock or time-zone change. On any of
 * these it asks the reminder manager to process due reminders, using the application context.
 * Other actions are ignored, and any exception is swallowed, so onReceive does not throw.
 */
package com.landevia.freeware.coupon;

import app.reminder.ReminderManager;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;
import java.util.Set;

public final class ReminderBootReceiver extends BroadcastReceiver {
    /**
     * Actions are matched by exact string, and a null action matches none of them.
     */
    public final Set bootActions = SetsKt.setOf(
            new String[]{"android.intent.action.BOOT_COMPLETED",
                    "android.intent.action.MY_PACKAGE_REPLACED",
                    "android.intent.action.TIME_SET",
                    "android.intent.action.TIMEZONE_CHANGED"});

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            Collection actions = this.bootActions;
            String action = intent.getAction();
            Intrinsics.checkNotNullParameter(actions, "<this>");
            if (!actions.contains(action)) {
                return;
            }
            // The manager is given the application context rather than the receiver's own context.
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            ReminderManager.processDueReminders(applicationContext);
        } catch (Exception unused) {
        }
    }
}
