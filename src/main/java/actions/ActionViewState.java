/*
 * Holds one action's menu view as a plain Object, null until assigned.
 */
package actions;

public final class ActionViewState {
    public Object actionMenuView;
}
