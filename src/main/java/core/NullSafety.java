/*
 * Unwraps the exception from a boxed kotlin.Result failure; success values and null give null.
 */
package core;

import kotlin.Result;

public final class NullSafety {
    /**
     * The Throwable held by a value made by ResultKt.createFailure, else null.
     */
    public static Throwable orNull(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }
}
