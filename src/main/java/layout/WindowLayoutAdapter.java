/*
 * Receives a WindowLayoutInfo's display features; ConsumerAdapter kind 1 forwards to it.
 */
package layout;

import app.window.WindowLayoutInfo;

public interface WindowLayoutAdapter {
    void setWindowInfoListenerDisplayFeatures(WindowLayoutInfo info);
}
