/*
 * Adapts a Consumer of WindowLayoutInfo to one of two listener types, chosen by kind. Kind 0
 * forwards each value to a WindowLayoutListener, and any other kind sets it as the display
 * features on a WindowLayoutAdapter. The listener must match the kind, or accept fails with a
 * ClassCastException.
 */
package app.window;

import androidx.core.util.Consumer;
import flow.WindowLayoutListener;
import layout.WindowLayoutAdapter;

public final class ConsumerAdapter implements Consumer
{
    public final int kind;
    public final Object listener;

    public ConsumerAdapter(final int kind, final Object listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void accept(final Object o) {
        switch (this.kind) {
            default: {
                ((WindowLayoutAdapter)this.listener).setWindowInfoListenerDisplayFeatures((WindowLayoutInfo)o);
                return;
            }
            case 0: {
                final WindowLayoutInfo info = (WindowLayoutInfo)o;
                ((WindowLayoutListener)this.listener).onWindowLayoutChanged(info);
                return;
            }
        }
    }
}
