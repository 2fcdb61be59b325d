/*
 * Builds values tied to coroutine stack-trace recovery when the class loads. It creates a
 * synthetic stack frame from the current call site and looks up two canonical class names. Each
 * lookup runs inside a try that turns a failure into a Result failure value. FRAME_INDEX is set to
 * zero.
 */
package app.dispatch;

import core.NullSafety;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.io.CloseableKt;

public abstract class StackTraceRecovery {
    public static final int FRAME_INDEX;

    static {
        FRAME_INDEX = 0;
        final Throwable t = new Exception();
        final String simpleName = CloseableKt.class.getSimpleName();
        // Index 0 of a fresh exception's trace is the frame of this initializer, so the synthetic
        // frame borrows that frame's file name and line number.
        final StackTraceElement stackTraceElement = t.getStackTrace()[0];
        new StackTraceElement("_COROUTINE.".concat(simpleName), "_", stackTraceElement.getFileName(), stackTraceElement.getLineNumber());
        Object canonicalName;
        try {
            canonicalName = BaseContinuationImpl.class.getCanonicalName();
        }
        catch (final Throwable ex) {
            // A lookup failure is kept as a failure value instead of propagating, so class loading
            // carries on.
            canonicalName = ResultKt.createFailure(ex);
        }
        final String baseContinuationName = (String) (NullSafety.orNull(canonicalName) != null
                ? "kotlin.coroutines.jvm.internal.BaseContinuationImpl"
                : canonicalName);
        Object canonicalName2;
        try {
            canonicalName2 = StackTraceRecovery.class.getCanonicalName();
        }
        catch (final Throwable ex) {
            canonicalName2 = ResultKt.createFailure(ex);
        }
        final String recoveryName = (String) (NullSafety.orNull(canonicalName2) != null
                ? "kotlinx.coroutines.internal.StackTraceRecoveryKt"
                : canonicalName2);
    }
}
