/*
 * Mutable state of one action menu: its item, anchor view, the active presenter and an action
 * waiting to show.
 */
package widget;

import android.view.View;

import menu.MenuItemState;

public final class ActionMenuState {
    public MenuItemState menuItem;
    public View anchor;
    public MenuPresenterState activePresenter;
    public Object pendingAction;
}
