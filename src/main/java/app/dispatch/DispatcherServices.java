/*
 * Builds a list of main-dispatcher factories once, at class load, and that list holds a single
 * AndroidDispatcherFactory. A failure while creating the factory is rethrown as a
 * ServiceConfigurationError, which fails class initialization.
 */
package app.dispatch;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.android.AndroidDispatcherFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

public abstract class DispatcherServices {
    public static final List services;

    static {
        final Iterator iterator;
        try {
            iterator = Arrays.asList(new AndroidDispatcherFactory[] { new AndroidDispatcherFactory() }).iterator();
        }
        catch (final Throwable ex) {
            throw new ServiceConfigurationError(ex.getMessage(), ex);
        }
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        // The iterator is drained through a sequence into a list, so services does not change
        // after initialization.
        services = SequencesKt.toList(SequencesKt.asSequence(iterator));
    }
}
