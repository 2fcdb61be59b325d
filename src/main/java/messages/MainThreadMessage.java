/*
 * Carries one deferred channel answer as a mode and two untyped slots, cast only when run; callers
 * must fill the slots with exactly the types that the mode's branch casts them to.
 */
package messages;

import core.NullSafety;
import io.flutter.plugin.common.MethodChannel.Result;

import com.landevia.freeware.coupon.MainActivity;

import java.util.concurrent.Future;

/**
 * Answers a channel call by mode: 1, 3 and 4 answer the Result a with b, 5 fails
 * scheduleReminders with the message of b, 6 answers the Result b with the outcome a or with its
 * failure's message. Mode 7 runs on the io thread: it waits for the share in the Future a and then
 * invokes it on the Dart side through the channel of the MainActivity b.
 */
public final class MainThreadMessage implements Runnable {
    public final int mode;
    public final Object a;
    public final Object b;

    public MainThreadMessage(int mode, Object a, Object b) {
        this.mode = mode;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 5:
                ((Result) this.a).error("schedule_failed", ((Exception) this.b).getMessage(), null);
                return;
            case 6:
                // Only a kotlin.Result failure counts as an error; any other value of a, null
                // included, is sent as the success value.
                Throwable failure = NullSafety.orNull(this.a);
                if (failure != null) {
                    ((Result) this.b).error("vault", failure.getMessage(), null);
                } else {
                    ((Result) this.b).success(this.a);
                }
                return;
            case 7:
                MainActivity activity = (MainActivity) this.b;
                Object share;
                try {
                    // get blocks until the share map is built; if it throws, the method returns
                    // and no onShare call is made.
                    share = ((Future) this.a).get();
                } catch (Exception e) {
                    return;
                }
                // The channel call is posted to the activity's mainHandler rather than made on the
                // thread that waited on the Future.
                activity.mainHandler.post(() -> activity.channel.invokeMethod("onShare", share));
                return;
            // Every other mode, such as 1, 3 or 4, answers a with b unchanged, null included.
            default:
                ((Result) this.a).success(this.b);
        }
    }
}
