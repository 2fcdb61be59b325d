/*
 * Runs the app under Robolectric and replays a script against it, printing each result. The first
 * word of a line picks the path: answer completes the one call left waiting on a started activity,
 * share sends an ACTION_SEND intent to the live activity, and anything else becomes a channel call
 * whose JSON arguments may cite earlier results. After every line, calls the app made toward Dart
 * are printed and cleared.
 */
package com.landevia.freeware.coupon

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

/**
 * The app's start: `mvn -q test -Dtest=AppStart -Dcalls=FILE`. Installs the keystore stand-in as
 * the device would, launches the MAIN/LAUNCHER activity of the manifest and plays FILE on its
 * channel as the Dart side would (README.md says how FILE reads).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Every recorded result in script order, read back by "$N" with N counting from 1; a call left
     * waiting records null, and its later answer line records the real value as a new entry.
     */
    private val answers = mutableListOf<Any?>()

    @Test
    fun start() {
        installKeystore()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup drives the activity through create, start and resume, so its channel exists before
        // the check below.
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup()
        val activity = controller.get()
        assertNotNull(activity.channel)
        println("channel: ${MainActivity.CHANNEL}")
        // Without -Dcalls the run ends after printing the channel name.
        val calls = System.getProperty("calls") ?: return
        val dart = activity.flutterEngine.dartExecutor.binaryMessenger
        // At most one call waits on an activity started for result; a later waiting call replaces
        // it, and only an answer line clears it.
        var waiting: Pair<Intent, Answer>? = null
        for (line in File(calls).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // Example: openDocument {"mimes":["application/pdf"]} splits into the method
            // openDocument and that JSON; a line with no space is all method and has an empty
            // rest.
            val method = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            // Only a rest starting with { becomes arguments, so an answer line's file and mime
            // leave args null.
            val args = rest.takeIf { it.startsWith("{") }?.let { plain(JSONObject(it)) } as Map<String, Any?>?
            val answer = when (method) {
                // The other app's part: answers the waiting picker with a file, or cancels it.
                "answer" -> {
                    val (intent, answer) = waiting ?: error("no call waits on another app")
                    waiting = null
                    val file = rest.substringBefore(' ')
                    // The file name cancel answers with no Uri, which pickerAnswers turns into
                    // RESULT_CANCELED.
                    val uri = if (file == "cancel") null else Uri.parse("content://start/" + File(file).name).also {
                        // A save picker gets an output stream to the file so the app writes into
                        // it; any other picker reads from it.
                        if (intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(activity.contentResolver).registerOutputStream(it, File(file).outputStream())
                        else shadowOf(activity.contentResolver).registerInputStream(it, File(file).inputStream())
                    }
                    // Example: answer a.png image/png gives the file a.png and the mime image/png;
                    // a missing second word gives null.
                    val mime = rest.substringAfter(' ', "").ifEmpty { null }
                    activity.pickerAnswers(intent, uri, mime)
                    answer.await()
                }
                // A sharing app sends to the running app: {text, subject, image, mime}.
                "share" -> {
                    val image = (args?.get("image") as String?)?.let { Uri.parse("content://start/share-" + File(it).name).also { uri ->
                        shadowOf(activity.contentResolver).registerInputStream(uri, File(it).inputStream())
                    } }
                    controller.newIntent(Intent(Intent.ACTION_SEND).setType(args?.get("mime") as String? ?: "text/plain")
                        .putExtra(Intent.EXTRA_TEXT, args?.get("text") as String?).putExtra(Intent.EXTRA_SUBJECT, args?.get("subject") as String?)
                        .putExtra(Intent.EXTRA_STREAM, image))
                    // If nothing reaches Dart within await's rounds, the share is reported as
                    // ignored.
                    Answer().await { dart.invoked.isNotEmpty() }.also { if (dart.invoked.isEmpty()) println("share -> ignored") }
                    // A share records no result, so it takes no $N number.
                    null
                }
                else -> {
                    var started: Intent? = null
                    // Stops early once the app has started an activity for result, keeping that
                    // intent; a call still undone then becomes the waiting one.
                    activity.call(method, args).await { shadowOf(activity).nextStartedActivityForResult?.intent.also { started = it } != null }
                        .also { if (!it.done && started != null) waiting = started!! to it }
                }
            }
            if (answer != null) {
                answers += answer.value
                println("[${answers.size}] $method -> " + when {
                    answer.error != null -> "error ${answer.error}"
                    answer.done -> "ok ${show(answer.value)}"
                    waiting?.second === answer -> "waits on another app: ${waiting!!.first.action}"
                    else -> "no answer"
                })
            }
            // Calls the app sent toward Dart during this line are printed and cleared, so the next
            // line starts with none.
            while (dart.invoked.isNotEmpty()) dart.invoked.removeAt(0).let { println("invoked on Dart: ${it.method} ${show(it.arguments)}") }
        }
    }

    /** JSON as the Dart side's codec would hand it on; "base64:..." is bytes, "$N" the answer of call N. */
    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
        JSONObject.NULL -> null
        is String -> when {
            // Drops the seven-character base64: prefix and decodes the rest to a byte array.
            v.startsWith("base64:") -> Base64.getDecoder().decode(v.substring(7))
            // Example: "$2" gives answers[1]; "$0" or a number past the recorded results throws.
            v.matches(Regex("\\$\\d+")) -> answers[v.substring(1).toInt() - 1]
            else -> v
        }
        else -> v
    }

    /**
     * Mirrors plain, so bytes print in the same base64: form that the script uses.
     */
    private fun show(v: Any?): String = if (v is ByteArray) "base64:" + Base64.getEncoder().encodeToString(v) else v.toString()
}
