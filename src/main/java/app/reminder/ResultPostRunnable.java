/*
 * Each branch hands the Flutter result callback to a message posted to the activity's main
 * handler. The mode chooses both how the payload is read and which message is posted: type 4
 * carries the future's map, type 6 the callable's outcome, and type 3 a file's bytes. Oversized
 * files and read errors are reported through separate runnables.
 */
package app.reminder;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import messages.MainThreadMessage;

import android.net.Uri;

import com.landevia.freeware.coupon.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Runs work off the main thread and posts the outcome to the main handler. Mode 0 waits on a
 * future, 1 runs a Callable, any other mode reads a Uri's content.
 */
public final class ResultPostRunnable implements Runnable {
    public final int mode;
    /**
     * Holds a Future in mode 0, a Callable in mode 1, and a Uri in every other mode.
     */
    public final Object payload;
    public final MainActivity activity;
    public final Result callback;

    /**
     * Shorthand for mode 2, which reads the given Uri.
     */
    public ResultPostRunnable(MainActivity mainActivity, Uri uri, Result resultCallback) {
        this.mode = 2;
        this.activity = mainActivity;
        this.payload = uri;
        this.callback = resultCallback;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                Future future = (Future) this.payload;
                Map map = null;
                try {
                    // Blocks this thread until the future completes; any exception, interruption
                    // included, leaves map null, and null is then posted.
                    map = (Map) future.get();
                } catch (Exception unused) {
                }
                this.activity.mainHandler.post(new MainThreadMessage(4, this.callback, map));
                return;
            case 1:
                Callable callable = (Callable) this.payload;
                Object outcome;
                try {
                    // A failure is wrapped as a Kotlin Result failure, so the message carries
                    // either the value or the failure in the same slot.
                    outcome = callable.call();
                } catch (Exception e) {
                    outcome = ResultKt.createFailure(e);
                }
                this.activity.mainHandler.post(new MainThreadMessage(6, outcome, this.callback));
                return;
            default:
                Uri uri = (Uri) this.payload;
                try {
                    InputStream openInputStream = this.activity.getContentResolver().openInputStream(uri);
                    if (openInputStream != null) {
                        byte[] content;
                        try {
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Reads in 64 KiB chunks.
                            byte[] buffer = new byte[65536];
                            long total = 0;
                            while (true) {
                                int read = openInputStream.read(buffer);
                                if (read < 0) {
                                    content = byteArrayOutputStream.toByteArray();
                                    break;
                                }
                                // The total is checked before a chunk is stored, so the buffer
                                // never holds more than 200 MiB: at exactly 209,715,200 bytes
                                // reading goes on, and one byte more stops it.
                                total += read;
                                // Gives up on files larger than 200 MiB.
                                if (total > 200 * 1048576) {
                                    // An oversized file yields null and is reported through
                                    // FileResultRunnable with code 0, never as partial bytes.
                                    content = null;
                                    break;
                                }
                                byteArrayOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(openInputStream, th);
                            throw th;
                        }
                        // The stream is closed before posting, on both the normal path and the
                        // oversized path.
                        CloseableKt.closeFinally(openInputStream, null);
                        if (content == null) {
                            this.activity.mainHandler.post(new FileResultRunnable(this.callback, 0));
                        } else {
                            this.activity.mainHandler.post(new MainThreadMessage(3, this.callback, content));
                        }
                    } else {
                        throw new IllegalStateException("파일을 열 수 없어요");
                    }
                } catch (Exception e2) {
                    // Open failures, a null stream and read errors all end up here.
                    this.activity.mainHandler.post(new FileErrorRunnable(this.callback, e2, 0));
                }
                return;
        }
    }

    /**
     * General constructor: the payload type must match what run() expects for the given mode.
     */
    public ResultPostRunnable(Object obj, MainActivity mainActivity, Result resultCallback, int i) {
        this.mode = i;
        this.payload = obj;
        this.activity = mainActivity;
        this.callback = resultCallback;
    }
}
