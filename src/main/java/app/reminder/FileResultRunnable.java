/*
 * Packages a fixed channel success as a Runnable, delivered to its Result only when run.
 */
package app.reminder;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Answers a file call on the main thread: mode 0 with null (the file is too large), 1 with true.
 */
public final class FileResultRunnable implements Runnable {
    public final Result callback;
    public final int mode;

    public FileResultRunnable(Result callback, int mode) {
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Only mode 0 answers null; every other mode answers true.
        this.callback.success(this.mode == 0 ? null : Boolean.TRUE);
    }
}
