package app.insets;

import checks.NullChecks;
import compat.WindowInsetsWrapper;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE;

    static {
        INSTANCE = new WindowInsetsProvider();
    }

    public final WindowInsetsWrapper windowInsetsOf(final Context context) {
        NullChecks.checkNotNullParameter(context, "context");
        // getCurrentWindowMetrics needs API 30 or later. The insets come from the window's current
        // metrics, not from a particular view.
        final WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        NullChecks.checkNotNullExpressionValue(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        return WindowInsetsWrapper.wrap(windowInsets, null);
    }
}
