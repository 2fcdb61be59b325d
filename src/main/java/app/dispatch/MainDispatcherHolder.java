package app.dispatch;

import checks.NullChecks;
import mainloop.LooperHandler;
import mainloop.MainDispatcher;
import mainloop.MainDispatcherFactory;
import seq.IteratorSequence;
import seq.SequenceWrapper;
import seq.Sequences;

import android.os.Looper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;

/**
 * Builds the main-thread dispatcher once, at class load, from the factory with the highest
 * priority.
 */
public abstract class MainDispatcherHolder
{
    public static final MainDispatcher MAIN_DISPATCHER;

    static {
        final int version = VersionInfo.VERSION;
        Object best = null;
        String systemProperty = null;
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
            iterator = Arrays.asList(new MainDispatcherFactory[] { new MainDispatcherFactory() }).iterator();
        }
        catch (final Throwable t) {
            throw new ServiceConfigurationError(t.getMessage(), t);
        }
        NullChecks.checkNotNullParameter(iterator, "<this>");
        final Iterator iterator2 = Sequences.toList(new SequenceWrapper(new IteratorSequence(iterator))).iterator();
        // Picks the factory with the highest priority.
        if (iterator2.hasNext()) {
            best = iterator2.next();
            if (iterator2.hasNext()) {
                int priority = ((MainDispatcherFactory)best).getPriority();
                do {
                    final Object next = iterator2.next();
                    final int nextPriority = ((MainDispatcherFactory)next).getPriority();
                    // Strict comparison, so on equal priority the earlier factory stays chosen.
                    if (priority < nextPriority) {
                        best = next;
                        priority = nextPriority;
                    }
                } while (iterator2.hasNext());
            }
        }
        final MainDispatcherFactory mainDispatcherFactory = (MainDispatcherFactory)best;
        // Reached only when the factory list was empty.
        if (mainDispatcherFactory == null) {
            throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
        }
        final MainDispatcher dispatcher;
        try {
            mainDispatcherFactory.getClass();
            final Looper main = Looper.getMainLooper();
            // Without a main looper no dispatcher can be built, so initialization fails here.
            if (main == null) {
                throw new IllegalStateException("The main looper is not available");
            }
            dispatcher = new MainDispatcher(LooperHandler.create(main));
        }
        catch (final Throwable t2) {
            mainDispatcherFactory.getClass();
            throw t2;
        }
        MAIN_DISPATCHER = dispatcher;
    }
}
