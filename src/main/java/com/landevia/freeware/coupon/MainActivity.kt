/*
 * Connects a Flutter UI to Android features through one method channel, with onMethodCall
 * dispatching each named call. Window, clipboard and notification calls are answered at once,
 * while file, vault, reminder and share work goes to single-thread executors along with the
 * channel Result. Picker and permission calls park their Result in pendingResults, keyed by
 * request code, until onActivityResult or onRequestPermissionsResult removes and answers it. A
 * share intent received at launch becomes a Future held until Dart asks for it, and onDestroy
 * answers anything still parked before shutting both executors down.
 */
package com.landevia.freeware.coupon

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.WindowManager
import app.reminder.ApiCompat
import app.reminder.EncryptTask
import app.reminder.FileWriteRunnable
import app.reminder.ResultPostRunnable
import app.reminder.Reminder
import reminder.ShareTask
import app.reminder.VaultStateTask
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import messages.MainThreadMessage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import vault.Vault
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future

class MainActivity : FlutterActivity() {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * File copies, share tasks, reminder writes and picker follow-ups all queue here and run one
     * at a time in submission order, separate from the vault queue.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val vaultExecutor = Executors.newSingleThreadExecutor() // 금고 전용 직렬 스레드
    @JvmField
    val vault = Vault(VaultStateTask(this, 1))
    /**
     * Maps a request code to the Result still waiting for its answer, so each code has at most one
     * waiting reply. It is a plain HashMap that only this activity's callbacks read or change.
     */
    private val pendingResults = HashMap<Int, MethodChannel.Result>()
    @JvmField
    var channel: MethodChannel? = null
    /**
     * Holds the payload from saveDocument until its create-document result arrives; a second
     * saveDocument before then replaces it.
     */
    private var pendingBytes: ByteArray? = null
    /**
     * takeInitialShare reads and clears this, so the Future is handed out at most once.
     */
    private var initialShare: Future<*>? = null // 첫 실행 시 외부 공유 내용

    // content URI를 filesDir/incoming에 복사해 경로를 반환. 15MB 초과·빈 파일·오류 시 null.
    fun copyUriToCache(src: Uri, mime: String?): String? {
        // Non-content schemes are rejected before any directory or file is created.
        if (src.scheme != "content") return null
        val dir = File(filesDir, "incoming")
        // The MIME type is lowercased before matching, so "IMAGE/PNG" gives png, while a null or
        // unlisted type falls back to jpg.
        val ext = when (mime?.lowercase()) {
            "image/png" -> "png"; "image/webp" -> "webp"
            "image/heic", "image/heif" -> "heic"; "image/gif" -> "gif"
            else -> "jpg"
        }
        // A random UUID name keeps separate copies in the incoming directory from overwriting each
        // other.
        val out = File(dir, "${UUID.randomUUID()}.$ext")
        var copied = false
        try {
            dir.mkdirs()
            // If the resolver returns no stream, copied stays false and the empty output file is
            // deleted at the end.
            contentResolver.openInputStream(src)?.use { ins ->
                out.outputStream().use { fos ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val n = ins.read(buf)
                        // Only reaching end of stream after reading at least one byte marks
                        // success, so an empty source returns null.
                        if (n < 0) { if (total > 0) copied = true; break }
                        total += n
                        // The limit is checked before the chunk that crosses it is written. A
                        // source of exactly 15 MiB (15728640 bytes) copies, but one more byte
                        // breaks out with copied still false, and the partial file is deleted.
                        if (total > 15L * 1024 * 1024) break
                        fos.write(buf, 0, n)
                    }
                }
            }
        } catch (_: Exception) { out.delete(); return null }
        return if (copied) out.absolutePath else { out.delete(); null }
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "vaultState" -> vaultExecutor.execute(ResultPostRunnable(VaultStateTask(this, 0), this, result, 1))
            "vaultSeal" -> {
                val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                val pin = call.argument<String>("aad") ?: ""
                // Missing arguments become an empty array and an empty string rather than an
                // error. Seal and open build the same task type, with 0 for seal and 1 for open.
                vaultExecutor.execute(ResultPostRunnable(EncryptTask(this, bytes, pin, 0), this, result, 1))
            }
            "vaultOpen" -> {
                val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                val pin = call.argument<String>("aad") ?: ""
                vaultExecutor.execute(ResultPostRunnable(EncryptTask(this, bytes, pin, 1), this, result, 1))
            }
            "takeInitialShare" -> {
                // Reading and clearing together means a second call answers null. The Future
                // itself is passed to ioExecutor, which keeps the main thread free.
                val f = initialShare; initialShare = null
                if (f == null) { result.success(null) }
                else ioExecutor.execute(ResultPostRunnable(f, this, result, 0))
            }
            "copySensitive" -> {
                val text = call.argument<String>("text") ?: ""
                val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", text)
                // 클립보드 민감 내용 표시(Android 13+): 붙여넣기 전 미리보기 숨김.
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
                cb.setPrimaryClip(clip)
                result.success(null)
            }
            "scheduleReminders" -> {
                // Entries that are not maps, lack numeric id or at, or have an id outside Int
                // range are dropped, and title and body default to "". associateBy keeps the last
                // entry for each id, so ids 3, 5, 3 give two reminders, with id 3 holding the
                // later data. A missing list still writes an empty list.
                val rawItems = call.argument<List<Any?>>("items")
                val items = rawItems?.mapNotNull { element ->
                    val m = element as? Map<*, *> ?: return@mapNotNull null
                    val id = (m["id"] as? Number)?.toLong() ?: return@mapNotNull null
                    val at = (m["at"] as? Number)?.toLong() ?: return@mapNotNull null
                    if (id < Int.MIN_VALUE || id > Int.MAX_VALUE) return@mapNotNull null
                    Reminder(id.toInt(), at, m["title"] as? String ?: "", m["body"] as? String ?: "")
                }?.associateBy { it.id }?.values?.toList() ?: emptyList()
                ioExecutor.execute(FileWriteRunnable(applicationContext, items, this, result))
            }
            "pickImage" -> {
                // Android 13+는 사진 선택기, 그 이전은 GET_CONTENT 사용
                val intent = if (Build.VERSION.SDK_INT >= 33) {
                    Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")
                } else {
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                }
                // The picked image is handled in onActivityResult under this same request code.
                launchForResult(intent, 31745, result)
            }
            "openDocument" -> {
                val mimes = call.argument<List<String>>("mimes")?.toTypedArray() ?: arrayOf("*/*")
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, mimes)
                launchForResult(intent, 31747, result)
            }
            "saveDocument" -> {
                val name = call.argument<String>("name") ?: "vita_coupon"
                val mime = call.argument<String>("mime") ?: "application/octet-stream"
                // The bytes cannot travel with the intent, so they wait here until the user picks
                // a destination.
                pendingBytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name)
                launchForResult(intent, 31746, result)
            }
            "setSecure" -> {
                // A missing or non-Boolean argument counts as off and clears the flag.
                val on = call.argument<Boolean>("on") == true
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                result.success(null)
            }
            "setMaxBrightness" -> {
                // 켜면 최대 밝기, 끄면 -1(시스템 기본)로 복원.
                val on = call.argument<Boolean>("on") == true
                window.attributes = window.attributes.apply {
                    screenBrightness = if (on) 1.0f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                }
                result.success(null)
            }
            "notificationsAllowed" -> {
                // Below API 33 only the app-level notification switch matters. Any exception
                // reports false.
                val allowed = try {
                    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    (Build.VERSION.SDK_INT < 33 ||
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                        nm.areNotificationsEnabled()
                } catch (_: Exception) { false }
                result.success(allowed)
            }
            "requestNotificationPermission" -> {
                // Below API 33 there is no runtime permission to ask for, so the current switch
                // state is reported.
                if (Build.VERSION.SDK_INT < 33) { result.success(notificationsEnabled()); return }
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                    result.success(true); return
                }
                pendingResults.remove(REQ_NOTIFICATION)?.success(false) // 새 요청이 이전 보류 답신을 대체
                pendingResults[REQ_NOTIFICATION] = result
                // The stored Result is answered in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATION)
            }
            "openNotificationSettings" -> {
                try {
                    startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                } catch (_: Exception) {
                    // Used when the app notification settings screen cannot be launched. The call
                    // reports success after either screen opens.
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", packageName, null)))
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun launchForResult(intent: Intent, req: Int, result: MethodChannel.Result) {
        pendingResults.remove(req)?.success(null) // 새 요청이 이전 보류 답신을 대체
        pendingResults[req] = result
        try {
            // The Result stays parked until onActivityResult is called with this code.
            startActivityForResult(intent, req)
        } catch (e: Exception) {
            // 선택기 부재 기기에서 크래시 대신 정상 오류로 반환
            pendingResults.remove(req)
            // A failed save launch also drops the parked bytes, so a later result cannot write
            // stale data.
            if (req == 31746) pendingBytes = null
            result.error("no_activity", "선택기를 열 수 없어요: ${e.message}", null)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        // Removing first ensures each parked Result is answered once. Codes this activity never
        // stored go to super, so other handlers still receive them.
        val result = pendingResults.remove(req)
        if (result == null) { super.onActivityResult(req, res, data); return }
        // A cancelled picker or a result without data both give a null uri.
        val uri = if (res == Activity.RESULT_OK) data?.data else null
        when (req) {
            31745 -> {
                if (uri == null) { result.success(null); return }
                // The MIME type comes from the result intent if it has one, otherwise from the
                // content resolver.
                ioExecutor.execute(FileWriteRunnable(this, uri, data?.type ?: contentResolver.getType(uri), result, 1))
            }
            31746 -> {
                val bytes = pendingBytes; pendingBytes = null
                // A cancelled save answers false, and the bytes are already cleared either way.
                if (uri == null || bytes == null) { result.success(false); return }
                ioExecutor.execute(FileWriteRunnable(this, uri, bytes, result, 2))
            }
            31747 -> {
                if (uri == null) { result.success(null); return }
                ioExecutor.execute(ResultPostRunnable(this, uri, result))
            }
            else -> result.success(null)
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Dart calls reach onMethodCall only after this handler is registered.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel?.setMethodCallHandler(::onMethodCall)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 프로세스 종료 후 재생성되거나 최근 앱 목록에서 열 때,
        // 기억된 공유 인텐트를 재처리하지 않도록 초기 공유는 진짜 신규 런치에서만 허용.
        val fromHistory = (intent?.flags ?: NO_FLAGS) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        // A non-null savedInstanceState means the activity was recreated, so the share has already
        // been offered once.
        if (savedInstanceState == null && !fromHistory) initialShare = handleShareIntent(intent)
        // 원래 공유 인텐트가 남아 있을 수 있어 소비해 중복 처리 방지
        intent?.apply {
            if (action == Intent.ACTION_SEND) {
                action = Intent.ACTION_MAIN
                removeExtra(Intent.EXTRA_TEXT)
                removeExtra(Intent.EXTRA_SUBJECT)
                removeExtra(Intent.EXTRA_STREAM)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents that are not shares return here and are left unchanged.
        val task = handleShareIntent(intent) ?: return
        // 처리한 공유 인텐트를 비워 재처리 방지.
        resetShareIntent(intent)
        // Unlike the launch path, this task is not stored in initialShare but passed, with code 7,
        // to a message run on ioExecutor.
        ioExecutor.execute(MainThreadMessage(7, task, this))
    }

    private fun handleShareIntent(intent: Intent?): Future<*>? {
        if (intent == null || intent.action != Intent.ACTION_SEND) return null
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        val mime = intent.type
        // The stream extra is read only for image MIME types, so any other share carries text and
        // subject alone.
        val stream: Uri? = if (mime?.startsWith("image/") == true) {
            try {
                @Suppress("DEPRECATION")
                if (Build.VERSION.SDK_INT >= 33)
                    // On API 33 and later the extra is read through ApiCompat. Any exception, on
                    // either path, leaves stream null.
                    ApiCompat.getStreamExtra(intent) as Uri?
                else intent.getParcelableExtra(Intent.EXTRA_STREAM)
            } catch (_: Exception) { null }
        } else null
        // Blank text with no image submits nothing.
        if (text.isNullOrBlank() && stream == null) return null
        // The task starts at once, so its work can run before Dart asks for the result.
        return ioExecutor.submit(ShareTask(stream, text, subject, this, mime))
    }

    /**
     * Checks only the app-level switch, not the runtime permission. Exceptions report false.
     */
    fun notificationsEnabled(): Boolean {
        return try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.areNotificationsEnabled()
        } catch (_: Exception) { false }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        if (req == REQ_NOTIFICATION) {
            // An empty result array, as when the request is interrupted, counts as denied. A grant
            // still needs the app-level switch to be on.
            val userGranted = res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED
            pendingResults.remove(REQ_NOTIFICATION)?.success(userGranted && notificationsEnabled())
        }
    }

    override fun onDestroy() {
        // Each parked reply gets null so Dart-side calls still receive an answer. An exception
        // from one reply is swallowed so the loop reaches the rest.
        for (r in pendingResults.values) try { r.success(null) } catch (_: Exception) {}
        pendingResults.clear()
        // shutdown lets queued tasks finish but accepts no new ones.
        ioExecutor.shutdown()
        vaultExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * This code shares pendingResults with the picker codes, so it must differ from them.
         */
        private const val REQ_NOTIFICATION = 31748
        const val CHANNEL = "com.landevia.freeware.coupon/native"
        const val NO_FLAGS = 0
        // 공유(SEND) 인텐트를 MAIN으로 바꾸고 공유 extra를 제거.
        private fun resetShareIntent(intent: Intent?) {
            // Null intents and intents that are not shares are left untouched.
            intent?.takeIf { it.action == Intent.ACTION_SEND }?.apply {
                action = Intent.ACTION_MAIN
                removeExtra(Intent.EXTRA_TEXT)
                removeExtra(Intent.EXTRA_SUBJECT)
                removeExtra(Intent.EXTRA_STREAM)
            }
        }
    }
}
