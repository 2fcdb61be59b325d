package app.dispatch;

import checks.NullChecks;
import mainloop.FastDispatcherFactory;
import seq.IteratorSequence;
import seq.SequenceWrapper;
import seq.Sequences;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

/**
 * Holds the dispatcher factories as a list, built once when the class is first loaded.
 */
public abstract class DispatcherServices {
    public static final List services;

    static {
        final Iterator iterator;
        try {
            iterator = Arrays.asList(new FastDispatcherFactory[] { new FastDispatcherFactory() }).iterator();
        }
        catch (final Throwable ex) {
            // A failure while building the factory stops class initialization, so services is
            // never left unset.
            throw new ServiceConfigurationError(ex.getMessage(), ex);
        }
        NullChecks.checkNotNullParameter(iterator, "<this>");
        services = Sequences.toList(new SequenceWrapper(new IteratorSequence(iterator)));
    }
}
