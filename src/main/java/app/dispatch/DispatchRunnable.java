/*
 * Packs several kinds of deferred work into one Runnable, and its kind, fixed at construction,
 * picks the branch run() takes. Kind 0 runs the target task and keeps pulling follow-on tasks from
 * a DispatchTask payload. Kind 1 shows or records a popup presenter for an ActionMenuState. Kinds
 * 2 and 3 hand a Typeface to a weakly held TextViewHolder or to a FontRequestHolder's callbacks,
 * and any other kind passes the payload to a Consumer target. Only kind 0 reassigns target after
 * construction, replacing it with each next task.
 */
package app.dispatch;

import actions.ActionViewState;
import channel.FontRequestHolder;
import menu.MenuItemState;
import widget.ActionMenuState;
import widget.MenuPresenterState;
import widget.TextViewHolder;
import widget.TypefaceCallbackHolder;

import android.graphics.Typeface;
import android.view.View;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.util.Consumer;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

import java.lang.ref.WeakReference;

/**
 * One runnable for several jobs chosen by kind: 0 drains a task queue, 1 shows a menu popup, 2 and
 * 3 deliver a typeface, any other value passes payload to a Consumer.
 */
public final class DispatchRunnable implements Runnable
{
    public final int kind;
    public final Object payload;
    /**
     * Not final because kind 0 overwrites it with each task taken from the queue; the other kinds
     * read it once as the receiver of their work.
     */
    public Object target;

    public DispatchRunnable(final int kind, final Object payload, final Object target) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Runs up to 16 queued tasks in a row, then hands itself back to the queue.
                int i = 0;
                DispatchTask task;
                do {
                    // A task's failure goes to the coroutine exception handler with an empty
                    // context, so the loop still moves on to the next task.
                    try {
                        ((Runnable)this.target).run();
                    }
                    catch (final Throwable t) {
                        CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, t);
                    }
                    task = (DispatchTask)this.payload;
                    // A null next means the queue is empty, and the runnable stops without
                    // rescheduling itself.
                    final Runnable next = task.next();
                    if (next == null) {
                        return;
                    }
                    this.target = next;
                } while (++i < 16);
                // Reached only after 16 tasks have run and another is already stored in target;
                // the runnable reschedules itself with that task pending. With 20 queued tasks,
                // for example, 16 run here and the remaining 4 run on a later dispatch, starting
                // with the stored target.
                task.queue.schedule(task, this);
                return;
            }
            case 1: {
                final ActionMenuState menuState = (ActionMenuState)this.payload;
                final MenuItemState mMenuItem = menuState.menuItem;
                if (mMenuItem != null) {
                    final ActionViewState mActionView = mMenuItem.actionView;
                    if (mActionView != null) {
                        ((ActionMenuView)mActionView.actionMenuView).getClass();
                    }
                }
                final View indicator_view = menuState.anchor;
                // Acts only while the anchor view is attached and has a window token; otherwise it
                // just clears pendingAction below.
                if (indicator_view != null && indicator_view.getWindowToken() != null) {
                    final MenuPresenterState mPopup = (MenuPresenterState)this.target;
                    // A hidden popup is shown only when it has a menu view, while one that is
                    // already showing is simply recorded as the active presenter.
                    if (!mPopup.isShowing()) {
                        if (mPopup.menuView != null) {
                            mPopup.show(0, 0, false, false);
                            menuState.activePresenter = mPopup;
                        }
                    }
                    else {
                        menuState.activePresenter = mPopup;
                    }
                }
                // Cleared on every path through this branch, whether or not a popup was shown.
                menuState.pendingAction = null;
                return;
            }
            case 2: {
                // The holder is weakly referenced, so if it was collected or is no longer active
                // the typeface is dropped.
                final TextViewHolder textViewHolder = ((WeakReference<TextViewHolder>)this.target).get();
                if (textViewHolder != null && textViewHolder.viewActive) {
                    final Typeface typeface = (Typeface)this.payload;
                    textViewHolder.textView.setTypeface(typeface);
                    // The typeface is also kept on the holder after it is applied to the text
                    // view.
                    textViewHolder.typeface = typeface;
                }
                return;
            }
            case 3: {
                final TypefaceCallbackHolder typefaceCallbacks = ((FontRequestHolder)this.target).typefaceCallbacks;
                // With no callbacks registered, the loaded typeface is discarded.
                if (typefaceCallbacks != null) {
                    typefaceCallbacks.onTypefaceLoaded((Typeface)this.payload);
                }
                return;
            }
            // The target must be a Consumer here; any other type fails with a ClassCastException.
            default: {
                ((Consumer)this.target).accept(this.payload);
                return;
            }
        }
    }

    /**
     * Sets the same three fields as the first constructor, taking its arguments in a different
     * order.
     */
    public DispatchRunnable(final Object target, final Object payload, final int kind, final boolean distinct) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }
}
