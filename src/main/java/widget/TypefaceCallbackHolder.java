/*
 * Single-method callback for a loaded Typeface, so Kotlin can pass it as a lambda.
 */
package widget;

import android.graphics.Typeface;

public interface TypefaceCallbackHolder {
    void onTypefaceLoaded(Typeface typeface);
}
