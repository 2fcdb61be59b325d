/*
 * Tests the picker, document and share flows end to end: a call starts an activity for result, the
 * test answers it as the other app would with a registered content Uri, and the Answer is then
 * awaited.
 */
package com.landevia.freeware.coupon

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileShareTest {
    private val controller = launch()
    private val app = controller.get()
    /**
     * Four known bytes, compared against every copy and read.
     */
    private val image = byteArrayOf(1, 2, 3, 4)

    /** Plays the other app: a content Uri holding these bytes. */
    private fun content(name: String, bytes: ByteArray) = Uri.parse("content://other.app/$name").also {
        shadowOf(app.contentResolver).registerInputStream(it, bytes.inputStream())
    }

    /** Answers the intent that the app started, as the picker would, and waits for the call. */
    private fun pick(answer: Answer, uri: Uri?, mime: String? = null): Answer {
        // Takes an intent from the activity's started-for-result queue, so each pick answers one
        // started picker.
        app.pickerAnswers(shadowOf(app).nextStartedActivityForResult.intent, uri, mime)
        return answer.await()
    }

    @Test
    fun pickImageCopiesThePickedImage() {
        val path = pick(app.call("pickImage"), content("a", image), "image/png").value as String
        // Picked images are copied into filesDir/incoming with an extension from the mime, .png
        // for image/png.
        assertEquals(File(app.filesDir, "incoming"), File(path).parentFile)
        assertTrue(path.endsWith(".png"))
        assertArrayEquals(image, File(path).readBytes())
    }

    @Test
    fun pickImageAnswersNullForCancelEmptyOrTooLarge() {
        assertNull(pick(app.call("pickImage"), null).value)
        // An empty image also answers null rather than an empty file.
        assertNull(pick(app.call("pickImage"), content("empty", ByteArray(0)), "image/png").value)
        // 15 MiB is 15,728,640 bytes; one byte more is over the limit and answers null.
        assertNull(pick(app.call("pickImage"), content("big", ByteArray(15 * 1024 * 1024 + 1)), "image/png").value)
    }

    @Test
    fun aSecondPickImageAnswersTheFirstWithNull() {
        val first = app.call("pickImage")
        app.call("pickImage")
        // The first call is answered by the second call, not by a picker.
        assertTrue(first.done)
        assertNull(first.value)
        assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(app).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun openDocumentAnswersTheDocumentsBytes() {
        // The mimes list reaches the intent as EXTRA_MIME_TYPES; peek leaves the intent queued for
        // the pick below.
        val answer = app.call("openDocument", mapOf("mimes" to listOf("application/pdf")))
        val started = shadowOf(app).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
        assertEquals(listOf("application/pdf"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        assertArrayEquals(image, pick(answer, content("doc", image)).value as ByteArray)
        assertNull(pick(app.call("openDocument"), null).value)
        // A Uri with no registered stream cannot be read, so the call fails with code read_failed.
        assertTrue(pick(app.call("openDocument"), Uri.parse("content://other.app/unreadable")).error!!.startsWith("read_failed"))
    }

    @Test
    fun saveDocumentWritesTheBytesToTheChosenUri() {
        val answer = app.call("saveDocument", mapOf("name" to "coupons.json", "mime" to "application/json", "bytes" to image))
        // The suggested name travels as EXTRA_TITLE.
        assertEquals("coupons.json", shadowOf(app).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://other.app/saved")
        // Registered before answering, so the app's write lands in written.
        val written = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(target, it) }
        assertEquals(true, pick(answer, target).value)
        assertArrayEquals(image, written.toByteArray())
        // A cancelled save answers false, unlike a cancelled open, which answers null.
        assertEquals(false, pick(app.call("saveDocument", mapOf("bytes" to image)), null).value)
    }

    /**
     * A text share is text/plain and one with a stream is image/png; the subject is fixed.
     */
    private fun share(text: String?, stream: Uri? = null) = Intent(Intent.ACTION_SEND)
        .setType(if (stream == null) "text/plain" else "image/png")
        .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "제목").putExtra(Intent.EXTRA_STREAM, stream)

    @Test
    fun takeInitialShareAnswersTheLaunchShareOnce() {
        val shared = launch(share("쿠폰 코드")).get()
        // All four keys are present even when there is no image.
        assertEquals(mapOf("text" to "쿠폰 코드", "subject" to "제목", "mime" to "text/plain", "imagePath" to null), shared.call("takeInitialShare").await().value)
        // The launch share is handed out once; a second take gets null.
        assertNull(shared.call("takeInitialShare").await().value)
        val withImage = launch(share(null, content("shared", image))).get().call("takeInitialShare").await().value as Map<*, *>
        // The shared image is copied to a readable file holding the same bytes.
        assertArrayEquals(image, File(withImage["imagePath"] as String).readBytes())
    }

    @Test
    fun aLaunchFromHistoryOrWithSavedStateKeepsNoShare() {
        // A launch from recents carries the old share intent, which is not kept.
        val fromHistory = launch(share("쿠폰").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get()
        assertNull(fromHistory.call("takeInitialShare").await().value)
        // setup with a Bundle plays a restore from saved state.
        val restored = Robolectric.buildActivity(MainActivity::class.java, share("쿠폰")).setup(Bundle()).get()
        assertNull(restored.call("takeInitialShare").await().value)
    }

    @Test
    fun aShareWhileRunningIsInvokedOnTheDartSide() {
        val invoked = app.flutterEngine.dartExecutor.binaryMessenger.invoked
        // A whitespace-only text share is dropped: only one invocation follows, and it carries the
        // second text.
        controller.newIntent(share("  "))
        controller.newIntent(share("새 쿠폰"))
        Answer().await { invoked.isNotEmpty() }
        assertEquals(1, invoked.size)
        assertEquals("onShare", invoked[0].method)
        assertEquals("새 쿠폰", (invoked[0].arguments as Map<*, *>)["text"])
    }
}
