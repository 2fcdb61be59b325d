/*
 * Keeps reminders in a JSON file in the app's no-backup directory, schedules an inexact wake-up
 * alarm for each one and posts a notification when one falls due. loadReminders and saveReminders
 * share one lock, so a read never overlaps a temp-file-then-rename write. The other methods load,
 * filter and save the list, then schedule or notify. Alarm and notification PendingIntents use the
 * reminder id as request code, so each reminder has its own slot, and rescheduling an id replaces
 * the earlier one. decryptWithKeyAlias is a separate helper that VaultKeyStore uses to unwrap its
 * key material with a keystore key.
 */
package app.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.landevia.freeware.coupon.MainActivity
import com.landevia.freeware.coupon.R
import com.landevia.freeware.coupon.ReminderReceiver
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

object ReminderManager {
    /**
     * Held only during a single read or write of the file, not across a caller's load, filter and
     * save sequence.
     */
    val lock = Any()

    /**
     * The system may deliver the alarm anywhere in a two-hour window (7,200,000 ms) starting at
     * item.at, waking the device; if the intent cannot be built or scheduling throws, the reminder
     * stays unscheduled with no error.
     */
    fun scheduleAlarm(ctx: Context, item: Reminder) {
        try {
            val pi = buildPendingIntent(ctx, item.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setWindow(AlarmManager.RTC_WAKEUP, item.at, 2 * 60 * 60 * 1000L, pi)
        } catch (_: Exception) {}
    }

    @JvmStatic
    fun removeReminder(context: Context, id: Int) {
        val current = loadReminders(context)
        // Does nothing if no stored reminder has this id; otherwise it rewrites the file without
        // that reminder and then posts its notification once.
        val item = current.firstOrNull { it.id == id } ?: return
        // Filtering into an ArrayList matches the parameter type of saveReminders.
        val filtered = current.associateBy { it.id }.values.toList().filterTo(ArrayList()) { it.id != id }
        saveReminders(context, filtered)
        showNotification(context, item)
    }

    /**
     * Entries that are not objects or lack id or at are skipped, and a missing title or body
     * becomes an empty string through optString. A missing file gives an empty list, and any read
     * or parse error anywhere, such as an id that is not a number, discards the whole file and
     * also gives an empty list.
     */
    fun loadReminders(ctx: Context): List<Reminder> {
        synchronized(lock) {
            return try {
                val file = File(ctx.noBackupFilesDir, "reminders.json")
                if (!file.isFile) emptyList() else {
                    val array = JSONArray(file.readText())
                    val list = mutableListOf<Reminder>()
                    for (i in 0 until array.length()) {
                        val obj = array.optJSONObject(i) ?: continue
                        if (obj.has("id") && obj.has("at")) {
                            list.add(Reminder(
                                id = obj.getInt("id"),
                                at = obj.getLong("at"),
                                title = obj.optString("title"),
                                body = obj.optString("body")
                            ))
                        }
                    }
                    // With duplicate ids the later entry wins but keeps the first one's position;
                    // for example, ids 3, 5, 3 give the second 3 followed by 5.
                    list.associateBy { it.id }.values.toList()
                }
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    /**
     * The id as request code keeps intents for different reminders distinct, and FLAG_IMMUTABLE is
     * always added; with FLAG_NO_CREATE the result is null when no matching intent exists.
     */
    fun buildPendingIntent(context: Context, id: Int, flags: Int): PendingIntent? {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction("com.example.freeware.coupon.REMINDER_FIRE")
            .putExtra("reminder_id", id)
        return PendingIntent.getBroadcast(context, id, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    fun showNotification(context: Context, item: Reminder) {
        val body = item.body
        val id = item.id
        // Posting is allowed only if the app's notifications are enabled and, on Android 13 and
        // later, the runtime notification permission is granted; any error counts as not allowed.
        val canNotify = try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                nm.areNotificationsEnabled()
        } catch (_: Exception) { false }
        if (!canNotify) return
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist from Android O on; this one is created on first use and reused
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                val ch = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = NOTIFICATION_CHANNEL_DESC
                }
                nm.createNotificationChannel(ch)
            }
            val openIntent = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // A tap opens MainActivity and reuses an instance already on top; the reminder id as
            // request code keeps each notification's intent separate.
            val openPi = PendingIntent.getActivity(context, id, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, NOTIFICATION_CHANNEL_ID) else Notification.Builder(context)
            // setWhen shows the reminder's scheduled time instead of the time it was posted.
            val notification = builder.setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(item.title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPi)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(item.at)
                .build()
            // Using the reminder id as the notification id makes a repeat notification for the
            // same reminder replace the earlier one.
            nm.notify(id, notification)
        } catch (_: Exception) {}
    }

    @JvmStatic
    fun processDueReminders(context: Context) {
        val now = System.currentTimeMillis()
        val all = loadReminders(context)
        // Only reminders returned by upcoming are kept and rescheduled, and all others leave the
        // file. Of the due candidates, only those due within the last six hours (21,600,000 ms)
        // are shown, so one due seven hours ago is dropped without a notification.
        val future = all.upcoming(now)
        // Reminders that fell due within the last six hours are still shown
        val due = all.dueCandidates().filter { it.at <= now && it.at >= now - 6 * 60 * 60 * 1000L }
        // The file is rewritten first, so due reminders are already gone from storage when their
        // notifications post.
        saveReminders(context, future)
        due.forEach { showNotification(context, it) }
        future.forEach { scheduleAlarm(context, it) }
    }

    @JvmStatic
    fun replaceReminders(context: Context, list: List<Reminder>) {
        val now = System.currentTimeMillis()
        // Cancels the alarm of every stored reminder, including ids that reappear in the new list;
        // FLAG_NO_CREATE returns null for ids without a live intent, so none is created just to be
        // cancelled.
        for (old in loadReminders(context)) {
            try {
                val pi = buildPendingIntent(context, old.id, PendingIntent.FLAG_NO_CREATE) ?: continue
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.cancel(pi)
                pi.cancel()
            } catch (_: Exception) {}
        }
        // Only entries of the new list that upcoming keeps are saved and scheduled; past entries
        // are neither stored nor shown.
        val future = list.upcoming(now)
        saveReminders(context, future)
        future.forEach { scheduleAlarm(context, it) }
    }

    /**
     * Replaces the whole file with the given list; errors are swallowed, so a failed save leaves
     * the previous file, or none.
     */
    fun saveReminders(ctx: Context, list: ArrayList<Reminder>) {
        synchronized(lock) {
            try {
                val array = JSONArray()
                list.forEach { r ->
                    array.put(JSONObject()
                        .put("id", r.id)
                        .put("at", r.at)
                        .put("title", r.title)
                        .put("body", r.body))
                }
                val file = File(ctx.noBackupFilesDir, "reminders.json")
                val tmp = File(file.parentFile, "reminders.json.tmp")
                tmp.writeText(array.toString())
                // If the first rename fails, the target is deleted and the rename retried; if that
                // also fails, no file remains and the next load returns an empty list.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            } catch (_: Exception) {}
        }
    }

    // Input layout: 12-byte GCM IV followed by ciphertext and tag
    fun decryptWithKeyAlias(alias: String, bs: ByteArray): ByteArray {
        // The input must hold the 12-byte IV and then ciphertext with tag. The call throws if the
        // alias has no secret key entry, and throws AEADBadTagException when the tag does not
        // match.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val entry = ks.getEntry(alias, null) as KeyStore.SecretKeyEntry
        val secretKey = entry.secretKey
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, bs, 0, 12))
        return cipher.doFinal(bs, 12, bs.size - 12)
    }
}
