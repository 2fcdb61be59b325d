/*
 * Exercises helper classes directly: window insets and layout info, the multi-kind
 * DispatchRunnable, the main coroutine dispatcher and ApiCompat's platform calls, each checked
 * through the platform state it changes.
 */
package com.landevia.freeware.coupon

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import app.dispatch.DispatchRunnable
import app.dispatch.DispatchTask
import app.dispatch.DispatcherServices
import app.dispatch.MainDispatcherHolder
import app.dispatch.StackTraceRecovery
import app.insets.WindowInsetsProvider
import app.reminder.ApiCompat
import app.window.ConsumerAdapter
import app.window.WindowLayoutInfo
import channel.FontRequestHolder
import flow.WindowLayoutListener
import kotlinx.coroutines.CoroutineDispatcher
import layout.WindowLayoutAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scheduling.TaskQueue
import widget.ActionMenuState
import widget.MenuPresenterState
import widget.TextViewHolder
import widget.TypefaceCallbackHolder
import java.lang.ref.WeakReference
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A fresh activity per test supplies the context and views.
     */
    private val app = launch().get()

    @Test
    fun windowInsetsOfAnswersTheWindowsInsets() {
        val insets = WindowInsetsProvider.INSTANCE.windowInsetsOf(app)
        // The insets must equal those in the window manager's current window metrics.
        assertEquals(app.windowManager.currentWindowMetrics.windowInsets, insets.toWindowInsets())
    }

    @Test
    fun windowLayoutInfoComparesByFeatures() {
        val info = WindowLayoutInfo(listOf("a", "b"))
        assertEquals(WindowLayoutInfo(listOf("a", "b")), info)
        assertEquals(WindowLayoutInfo(listOf("a", "b")).hashCode(), info.hashCode())
        assertNotEquals(WindowLayoutInfo(listOf("a")), info)
        // Equality needs another WindowLayoutInfo; null and a bare list of the same features are
        // both unequal.
        assertFalse(info.equals(null) || info.equals(listOf("a", "b")))
        assertEquals("WindowLayoutInfo{ DisplayFeatures[a, b] }", info.toString())
    }

    @Test
    fun consumerAdapterForwardsByKind() {
        val info = WindowLayoutInfo(listOf("a"))
        val seen = mutableListOf<String>()
        ConsumerAdapter(0, WindowLayoutListener { seen += "listener $it" }).accept(info)
        ConsumerAdapter(1, WindowLayoutAdapter { seen += "adapter $it" }).accept(info)
        // Each adapter forwards the same info object; "$it" prints its toString, so entries read
        // like listener WindowLayoutInfo{ DisplayFeatures[a] }.
        assertEquals(listOf("listener $info", "adapter $info"), seen)
    }

    @Test
    fun kindZeroRunsSixteenTasksThenHandsItselfBack() {
        val ran = mutableListOf<Int>()
        val rescheduled = mutableListOf<Runnable>()
        val task = DispatchTask(TaskQueue { _, runnable -> rescheduled += runnable })
        val reported = mutableListOf<Throwable>()
        // The throwing runnable's exception goes to the thread's uncaught exception handler, so
        // the handler is swapped for a collector here and restored in finally.
        Thread.currentThread().uncaughtExceptionHandler.let { old ->
            Thread.currentThread().setUncaughtExceptionHandler { _, t -> reported += t }
            try {
                // 1 until 20 queues tasks 1 to 19.
                for (i in 1 until 20) task.add { ran += i }
                val runnable = DispatchRunnable(0, task, Runnable { throw IllegalStateException("task 0") })
                runnable.run()
                // Worked numbers: the first run executes the throwing runnable plus 15 queued
                // tasks, sixteen in all, then hands itself back once.
                assertEquals((1..15).toList(), ran)
                assertEquals(listOf<Runnable>(runnable), rescheduled)
                // The second run takes the remaining four, 16 to 19, and with the queue empty it
                // does not reschedule.
                runnable.run()
                assertEquals((1..19).toList(), ran)
                assertEquals(1, rescheduled.size)
            } finally {
                Thread.currentThread().uncaughtExceptionHandler = old
            }
        }
        // single also fails on a second report, so the throwing runnable ran exactly once across
        // both runs.
        assertEquals("task 0", reported.single().message)
    }

    @Test
    fun kindOneShowsAHiddenPresenterWhileTheAnchorIsAttached() {
        val anchor = View(app).also { app.setContentView(it) }
        // Idling lets the content view attach before kind 1 checks the anchor.
        shadowOf(Looper.getMainLooper()).idle()
        val hidden = MenuPresenterState(anchor, TextView(app))
        val state = ActionMenuState().apply { this.anchor = anchor; pendingAction = "open" }
        // With the anchor attached, kind 1 shows the hidden presenter, makes it active and clears
        // the pending action.
        DispatchRunnable(1, state, hidden).run()
        assertTrue(hidden.isShowing)
        assertSame(hidden, state.activePresenter)
        assertNull(state.pendingAction)
        val showing = MenuPresenterState(anchor, TextView(app)).also { it.show(0, 0, false, false) }
        // A presenter that is already showing still becomes the active one.
        DispatchRunnable(1, state, showing).run()
        assertSame(showing, state.activePresenter)
        val detached = ActionMenuState().apply { this.anchor = View(app); pendingAction = "open" }
        // This anchor was never attached, so nothing becomes active, yet the pending action is
        // still cleared.
        DispatchRunnable(1, detached, MenuPresenterState(anchor, TextView(app))).run()
        assertNull(detached.activePresenter)
        assertNull(detached.pendingAction)
    }

    @Test
    fun kindsTwoAndThreeDeliverTheTypeface() {
        val active = TextViewHolder().apply { textView = TextView(app); viewActive = true }
        val inactive = TextViewHolder().apply { textView = TextView(app) }
        DispatchRunnable(2, Typeface.MONOSPACE, WeakReference(active)).run()
        DispatchRunnable(2, Typeface.MONOSPACE, WeakReference(inactive)).run()
        // A cleared weak reference is skipped without error.
        DispatchRunnable(2, Typeface.MONOSPACE, WeakReference<TextViewHolder>(null)).run()
        assertSame(Typeface.MONOSPACE, active.textView.typeface)
        assertSame(Typeface.MONOSPACE, active.typeface)
        // An inactive holder keeps its typeface null.
        assertNull(inactive.typeface)
        val loaded = mutableListOf<Typeface>()
        DispatchRunnable(3, Typeface.SERIF, FontRequestHolder().apply { typefaceCallbacks = TypefaceCallbackHolder { loaded += it } }).run()
        // With no callback set, kind 3 delivers nothing.
        DispatchRunnable(3, Typeface.SERIF, FontRequestHolder()).run()
        assertEquals(listOf(Typeface.SERIF), loaded)
        DispatchRunnable(4, "payload", androidx.core.util.Consumer<Any> { loaded.clear() }).run()
        // loaded held SERIF before this run; now that it is empty, kind 4 must have invoked the
        // Consumer.
        assertTrue(loaded.isEmpty())
    }

    @Test
    fun theMainDispatcherRunsOnTheMainLooper() {
        var ranOn: Looper? = null
        (MainDispatcherHolder.MAIN_DISPATCHER as CoroutineDispatcher).dispatch(EmptyCoroutineContext, Runnable { ranOn = Looper.myLooper() })
        // Idling the main looper runs the dispatched block.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper(), ranOn)
        // Exactly one dispatcher service is found; single throws otherwise.
        assertEquals("AndroidDispatcherFactory", DispatcherServices.services.single()!!.javaClass.simpleName)
        assertEquals(0, StackTraceRecovery.FRAME_INDEX)
    }

    @Test
    fun apiCompatMakesItsPlatformCalls() {
        val uri = Uri.parse("content://other.app/a")
        assertEquals(uri, ApiCompat.getStreamExtra(Intent().putExtra(Intent.EXTRA_STREAM, uri)))
        assertEquals(0L, ApiCompat.defaultResolveInfoFlags().value)
        val reader = ApiCompat.newImageReaderBuilder(64, 32).also { ApiCompat.limitImageCount(it) }.build()
        // limitImageCount leaves the 64 by 32 reader with maxImages 6.
        assertEquals(listOf(64, 32, 6), listOf(reader.width, reader.height, reader.maxImages))
        val view = View(app).also { ApiCompat.disableHandwriting(it) }
        // disableHandwriting turns off automatic handwriting on the view.
        assertFalse(view.isAutoHandwritingEnabled)
        val registered = mutableListOf<Pair<Int, OnBackInvokedCallback>>()
        val callback = OnBackInvokedCallback {}
        ApiCompat.registerBackCallback(object : OnBackInvokedDispatcher {
            override fun registerOnBackInvokedCallback(priority: Int, cb: OnBackInvokedCallback) { registered += priority to cb }
            override fun unregisterOnBackInvokedCallback(cb: OnBackInvokedCallback) {}
        }, callback)
        // The callback must be registered once, with PRIORITY_DEFAULT.
        assertEquals(listOf(OnBackInvokedDispatcher.PRIORITY_DEFAULT to callback), registered)
    }
}
