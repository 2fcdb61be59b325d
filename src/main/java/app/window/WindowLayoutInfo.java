/*
 * Value holder for a list of display features, compared by that list. equals requires the exact
 * same class and equal lists, and hashCode uses the list's hash so the two stay consistent.
 * toString joins the features with commas inside WindowLayoutInfo{ DisplayFeatures[...] }.
 */
package app.window;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class WindowLayoutInfo
{
    public final Object displayFeatures;

    public WindowLayoutInfo(final List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b2 = true;
        if (this != o) {
            if (o == null || !WindowLayoutInfo.class.equals(o.getClass())) {
                b2 = false;
            }
            else {
                if (!this.displayFeatures.equals(((WindowLayoutInfo)o).displayFeatures)) {
                    return false;
                }
            }
        }
        return b2;
    }

    @Override
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }

    @Override
    public final String toString() {
        // A limit of -1 joins every element, so the truncation text is never used.
        return CollectionsKt.joinToString((Iterable)this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", -1, "...", null);
    }
}
