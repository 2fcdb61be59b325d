/*
 * Holds the callback a loaded Typeface goes to; it may stay null.
 */
package channel;

import widget.TypefaceCallbackHolder;

public final class FontRequestHolder {
    public TypefaceCallbackHolder typefaceCallbacks;
}
