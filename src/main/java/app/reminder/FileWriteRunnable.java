/*
 * Background job that does one of three file tasks for the activity and posts the outcome to the
 * activity's main handler. Mode 0, set by the first constructor, replaces the stored reminders
 * with a list. Mode 1 copies a Uri's content to the cache and posts the returned string, and any
 * other mode writes a byte array to a Uri. The uri and data fields hold different types in each
 * mode, so the mode must match the constructor arguments.
 */
package app.reminder;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import messages.MainThreadMessage;

import android.content.Context;
import android.net.Uri;

import com.landevia.freeware.coupon.MainActivity;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

public final class FileWriteRunnable implements Runnable {
    public final int mode;
    /**
     * Holds a Context in mode 0 and a Uri in every other mode.
     */
    public final Object uri;
    /**
     * Holds a reminder list in mode 0, a MIME string in mode 1, and a byte array in other modes.
     */
    public final Object data;
    public final MainActivity activity;
    public final Result callback;

    public FileWriteRunnable(Context context, List list, MainActivity mainActivity, Result resultCallback) {
        this.mode = 0;
        this.uri = context;
        this.data = list;
        this.activity = mainActivity;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                Context context = (Context) this.uri;
                List list = (List) this.data;
                try {
                    Intrinsics.checkNotNull(context);
                    ReminderManager.replaceReminders(context, list);
                    // Success and failure each post a message to the main handler, so the callback
                    // is answered through that handler rather than directly from this thread.
                    this.activity.mainHandler.post(new FileResultRunnable(this.callback, 1));
                    return;
                } catch (Exception e) {
                    this.activity.mainHandler.post(new MainThreadMessage(5, this.callback, e));
                    return;
                }
            case 1:
                Uri uri = (Uri) this.uri;
                String mime = (String) this.data;
                String copyUriToCache = this.activity.copyUriToCache(uri, mime);
                this.activity.mainHandler.post(new MainThreadMessage(1, this.callback, copyUriToCache));
                return;
            default:
                Uri uri2 = (Uri) this.uri;
                byte[] bytes = (byte[]) this.data;
                try {
                    OutputStream openOutputStream;
                    try {
                        // Mode wt opens for writing and truncates, so a shorter payload leaves no
                        // old trailing bytes.
                        openOutputStream = this.activity.getContentResolver().openOutputStream(uri2, "wt");
                    } catch (Exception e) {
                        // Falls back to plain write mode when truncating write mode fails.
                        openOutputStream = this.activity.getContentResolver().openOutputStream(uri2, "w");
                    }
                    // A null stream is turned into an exception, so it reaches the same error
                    // callback as open and write failures.
                    if (openOutputStream != null) {
                        try {
                            openOutputStream.write(bytes);
                        } catch (Throwable th) {
                            // closeFinally closes the stream and attaches any close failure to the
                            // write error before that error is rethrown.
                            CloseableKt.closeFinally(openOutputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(openOutputStream, null);
                        // Success is posted only after the stream has been closed.
                        this.activity.mainHandler.post(new FileResultRunnable(this.callback, 1));
                    } else {
                        throw new IllegalStateException("저장 위치를 열 수 없어요");
                    }
                } catch (Exception e2) {
                    this.activity.mainHandler.post(new FileErrorRunnable(this.callback, e2, 1));
                }
                return;
        }
    }

    /**
     * Used for mode 1 and above: obj must be a String for mode 1 and a byte array otherwise.
     */
    public FileWriteRunnable(MainActivity mainActivity, Uri uri, Serializable obj, Result resultCallback, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.uri = uri;
        this.data = obj;
        this.callback = resultCallback;
    }
}
