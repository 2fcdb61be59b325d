/*
 * Shows a menu view in a wrap-content drop-down popup under its anchor and reports whether that
 * popup is up.
 */
package widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows its menu view in a popup at the anchor.
 */
public final class MenuPresenterState {
    public final View anchor;
    public View menuView;
    private PopupWindow popup;

    public MenuPresenterState(View anchor, View menuView) {
        this.anchor = anchor;
        this.menuView = menuView;
    }

    public boolean isShowing() {
        // False until show has run, since popup starts null.
        return popup != null && popup.isShowing();
    }

    public void show(int x, int y, boolean useOffsets, boolean showTitle) {
        popup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // x and y offset the popup from the anchor's lower edge.
        popup.showAsDropDown(anchor, x, y);
    }
}
