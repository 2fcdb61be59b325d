/*
 * Packages a channel failure as a Runnable, so the error reaches its Result only when something
 * runs it.
 */
package app.reminder;

import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Fails a file call on the main thread with the exception's message: mode 0 reading, 1 writing.
 */
public final class FileErrorRunnable implements Runnable {
    public final Result callback;
    public final Exception error;
    public final int mode;

    public FileErrorRunnable(Result callback, Exception error, int mode) {
        this.callback = callback;
        this.error = error;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Only mode 0 reports read_failed; any other value, not just 1, reports write_failed, and
        // the details argument is always null.
        this.callback.error(this.mode == 0 ? "read_failed" : "write_failed", this.error.getMessage(), null);
    }
}
