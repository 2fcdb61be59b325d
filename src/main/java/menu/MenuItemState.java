/*
 * Links a menu item to its action view state, null until assigned.
 */
package menu;

import actions.ActionViewState;

public final class MenuItemState {
    public ActionViewState actionView;
}
