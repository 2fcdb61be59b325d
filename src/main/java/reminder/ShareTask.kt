/*
 * Builds, on whatever thread calls it, the four-key map describing one incoming share.
 */
package reminder

import android.net.Uri
import com.landevia.freeware.coupon.MainActivity
import java.util.concurrent.Callable

/** The shared item as the Dart side reads it; a shared image is first copied into the app. */
class ShareTask(
    val stream: Uri?,
    val text: String?,
    val subject: String?,
    val activity: MainActivity,
    val mime: String?
) : Callable<Map<String, Any?>> {
    /**
     * All four keys are always present, null when their source is absent; the image copy runs only
     * when stream is non-null.
     */
    override fun call() = mapOf(
        "text" to text,
        "subject" to subject,
        "mime" to mime,
        "imagePath" to stream?.let { activity.copyUriToCache(it, mime) }
    )
}
