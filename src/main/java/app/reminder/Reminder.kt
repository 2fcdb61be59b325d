/*
 * A reminder record and two list helpers: upcoming keeps times strictly after now in a new
 * ArrayList, so one due exactly now drops out; dueCandidates sorts stably by time.
 */
package app.reminder

const val NOTIFICATION_CHANNEL_ID = "coupon_reminders"
const val NOTIFICATION_CHANNEL_NAME = "쿠폰 알림"
const val NOTIFICATION_CHANNEL_DESC = "저장한 쿠폰의 알림을 보여줘요"

data class Reminder(val id: Int, val at: Long, val title: String, val body: String)

/** The reminders still to come after now. */
fun List<Reminder>.upcoming(now: Long) = filterTo(ArrayList()) { it.at > now }

/** The reminders ordered by time, so due ones show oldest first. */
fun List<Reminder>.dueCandidates() = sortedBy { it.at }
