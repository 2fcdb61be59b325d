/*
 * Creates the main coroutine dispatcher once, when the class is first loaded. It builds a list of
 * dispatcher factories, keeps the one with the highest load priority, and wraps the main Looper in
 * a HandlerContext stored in MAIN_DISPATCHER. Any failure, such as an empty factory list or no
 * main looper, is thrown out of the static initializer, so the class cannot be used afterwards.
 */
package app.dispatch;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.android.AndroidDispatcherFactory;
import kotlinx.coroutines.android.HandlerContext;
import kotlinx.coroutines.android.HandlerDispatcherKt;

import android.os.Build;
import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

public abstract class MainDispatcherHolder
{
    public static final HandlerContext MAIN_DISPATCHER;

    static {
        final int version = Build.VERSION.SDK_INT;
        Object best = null;
        String systemProperty = null;
        // A SecurityException while reading the property is swallowed, and the property is then
        // treated as unset.
        try {
            systemProperty = System.getProperty("kotlinx.coroutines.fast.service.loader");
        }
        catch (final SecurityException ex) {
        }
        if (systemProperty != null) {
            Boolean.parseBoolean(systemProperty);
        }
        final Iterator iterator;
        try {
            iterator = Arrays.asList(new AndroidDispatcherFactory[] { new AndroidDispatcherFactory() }).iterator();
        }
        catch (final Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
        Intrinsics.checkNotNullParameter(iterator, "<this>");
        final Iterator iterator2 = SequencesKt.toList(SequencesKt.asSequence(iterator)).iterator();
        // Picks the factory with the highest priority.
        if (iterator2.hasNext()) {
            best = iterator2.next();
            if (iterator2.hasNext()) {
                int priority = ((AndroidDispatcherFactory)best).getLoadPriority();
                do {
                    final Object next = iterator2.next();
                    final int nextPriority = ((AndroidDispatcherFactory)next).getLoadPriority();
                    // Only a strictly greater priority replaces best, so on a tie the factory
                    // found first wins.
                    if (priority < nextPriority) {
                        best = next;
                        priority = nextPriority;
                    }
                } while (iterator2.hasNext());
            }
        }
        final AndroidDispatcherFactory mainDispatcherFactory = (AndroidDispatcherFactory)best;
        // Null only when the factory list is empty.
        if (mainDispatcherFactory == null) {
            throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
        }
        final HandlerContext dispatcher;
        try {
            mainDispatcherFactory.getClass();
            final Looper main = Looper.getMainLooper();
            if (main == null) {
                throw new IllegalStateException("The main looper is not available");
            }
            // asHandler builds a Handler on the main looper, with true asking for an async
            // handler, and the dispatcher is given no name.
            dispatcher = new HandlerContext(HandlerDispatcherKt.asHandler(main, true), null);
        }
        catch (final Throwable t2) {
            mainDispatcherFactory.getClass();
            throw t2;
        }
        MAIN_DISPATCHER = dispatcher;
    }
}
