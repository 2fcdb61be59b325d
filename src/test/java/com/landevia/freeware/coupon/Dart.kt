/*
 * Test helpers that play the Dart side and other apps: calls go out through the activity's
 * registered channel, replies land in an Answer that is polled against the main looper, and picker
 * results are fed back through Robolectric's activity shadow.
 */
package com.landevia.freeware.coupon

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.security.Security

/** The Dart side's end of one call, for the start and the tests: keeps the answer. */
class Answer : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null

    /**
     * error and notImplemented leave value null, so tests read error for failures.
     */
    override fun success(result: Any?) { done = true; value = result }
    /**
     * Example: code read_failed with message m becomes "read_failed: m".
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = "$errorCode: $errorMessage" }
    override fun notImplemented() { done = true; error = "not implemented" }

    /** Runs the main looper until the answer comes, or until [stop] says no answer will. */
    fun await(stop: () -> Boolean = { false }): Answer {
        // Runs up to 1000 rounds with 5 ms sleeps, about five seconds plus idle time; it returns
        // even if undone, so callers check done.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idle, so an answer posted to the main looper is seen in the same
            // round.
            if (done || stop()) return this
            Thread.sleep(5)
        }
        return this
    }
}

/** Sends a call to the app as the Dart side would, through the channel that the app registered. */
fun MainActivity.call(method: String, args: Map<String, Any?>? = null): Answer =
    Answer().also { flutterEngine.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, args), it) }

/** Plays the other app (a picker): answers the started intent with the Uri, or cancels without one. */
fun MainActivity.pickerAnswers(started: Intent, uri: Uri?, mime: String? = null) =
    shadowOf(this).receiveResult(started, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setDataAndType(uri, mime))

/** Installs the keystore stand-in, as a device has its keystore. */
fun installKeystore() {
    // Checked by name, so repeated launches in one run add the provider once.
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
}

/** Launches the app's activity, with the keystore stand-in installed. */
fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).also { installKeystore() }.setup()
