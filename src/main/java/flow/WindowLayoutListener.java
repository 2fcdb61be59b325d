/*
 * Callback receiving each WindowLayoutInfo; ConsumerAdapter kind 0 forwards to it.
 */
package flow;

import app.window.WindowLayoutInfo;

public interface WindowLayoutListener {
    void onWindowLayoutChanged(WindowLayoutInfo info);
}
