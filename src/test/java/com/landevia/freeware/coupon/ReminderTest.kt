/*
 * Checks reminder storage, alarm scheduling and notification posting against Robolectric's
 * AlarmManager and NotificationManager shadows, firing alarms by sending their PendingIntents and
 * driving boot-time handling by broadcasts.
 */
package com.landevia.freeware.coupon

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.reminder.Reminder
import app.reminder.ReminderManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Captured once per test; offsets of whole hours keep each time clearly past or future while
     * the test runs.
     */
    private val now = System.currentTimeMillis()
    private val hour = 60 * 60 * 1000L

    /**
     * id and at take Any?, so tests can pass null or a Long id.
     */
    private fun item(id: Any?, at: Long?, title: String = "쿠폰 $id") = mapOf("id" to id, "at" to at, "title" to title, "body" to "곧 만료돼요")

    private fun fire() {
        // Sends the first scheduled alarm's PendingIntent; idling then delivers the broadcast it
        // carries.
        alarms.scheduledAlarms.first().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scheduleRemindersKeepsAndAlarmsTheFutureOnes() {
        val app = launch().get()
        // Worked case: id 1 in the future is kept, id 2 in the past and id 3 with no time are
        // dropped, 1 shl 40 (1,099,511,627,776) does not fit an Int and is dropped, and the second
        // id 4 replaces the first.
        val items = listOf(item(1, now + hour), item(2, now - hour), item(3, null), item(1L shl 40, now + hour),
            item(4, now + 2 * hour, "old"), item(4, now + 3 * hour, "new"))
        assertEquals(true, app.call("scheduleReminders", mapOf("items" to items)).await().value)
        assertEquals(listOf(1, 4), ReminderManager.loadReminders(context).map { it.id })
        assertEquals("new", ReminderManager.loadReminders(context)[1].title)
        // Alarms exist only for kept reminders, at one and three hours ahead.
        assertEquals(listOf(now + hour, now + 3 * hour), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
        app.call("scheduleReminders", mapOf("items" to listOf(item(4, now + 3 * hour)))).await()
        // A new schedule replaces the old set, so the alarm for id 1 is gone.
        assertEquals(listOf(now + 3 * hour), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun theAlarmPostsTheReminderAndRemovesIt() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderManager.replaceReminders(context, listOf(Reminder(7, now + hour, "쿠폰 만료", "내일 만료돼요")))
        fire()
        // A fired reminder is removed from storage.
        assertEquals(emptyList<Reminder>(), ReminderManager.loadReminders(context))
        // The notification id is the reminder id.
        val posted = notifications.getNotification(7)
        // android.title and android.text are the extras keys that Notification uses for title and
        // text.
        assertEquals("쿠폰 만료", posted.extras.getString("android.title"))
        assertEquals("내일 만료돼요", posted.extras.getString("android.text"))
        assertEquals(R.drawable.ic_launcher_foreground, posted.smallIcon.resId)
    }

    @Test
    fun withoutThePermissionTheAlarmPostsNothing() {
        ReminderManager.replaceReminders(context, listOf(Reminder(7, now + hour, "쿠폰", "")))
        fire()
        // Without POST_NOTIFICATIONS the reminder is still removed, but nothing is posted.
        assertEquals(emptyList<Reminder>(), ReminderManager.loadReminders(context))
        assertEquals(0, notifications.size())
    }

    @Test
    fun bootShowsRecentlyDueRemindersAndSchedulesTheRest() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            // Clears the previous round's notification so each action is checked alone.
            context.getSystemService(NotificationManager::class.java)!!.cancelAll()
            // One reminder was due an hour ago, one seven hours ago, and one is due in an hour.
            ReminderManager.saveReminders(context, arrayListOf(Reminder(1, now - hour, "due", ""), Reminder(2, now - 7 * hour, "old", ""), Reminder(3, now + hour, "next", "")))
            context.sendBroadcast(Intent(action).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            // Only the hour-old reminder is shown; the seven-hour-old one is dropped without a
            // notification, and the action string labels any failure.
            assertEquals(action, listOf("due"), notifications.allNotifications.map { it.extras.getString("android.title") })
            assertEquals(action, listOf(3), ReminderManager.loadReminders(context).map { it.id })
        }
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtTime == now + hour })
    }

    @Test
    fun otherActionsAreIgnored() {
        ReminderManager.saveReminders(context, arrayListOf(Reminder(1, now - hour, "due", "")))
        // Called directly with an unhandled action, so the overdue reminder stays stored.
        ReminderBootReceiver().onReceive(context, Intent(Intent.ACTION_SCREEN_ON))
        assertEquals(listOf(1), ReminderManager.loadReminders(context).map { it.id })
    }
}
