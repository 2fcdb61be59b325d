/*
 * Singleton that reads a context's current window insets from its WindowManager's current window
 * metrics and returns them as WindowInsetsCompat.
 */
package app.insets;

import androidx.core.view.WindowInsetsCompat;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE;

    static {
        INSTANCE = new WindowInsetsProvider();
    }

    public final WindowInsetsCompat windowInsetsOf(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics exists only from API 30, so this path needs that level or later.
        final WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
