/*
 * Pairs a TextView with an active flag and the Typeface last applied; kind 2 dispatch skips
 * inactive holders.
 */
package widget;

import android.graphics.Typeface;
import android.widget.TextView;

public final class TextViewHolder {
    public TextView textView;
    public boolean viewActive;
    public Typeface typeface;
}
