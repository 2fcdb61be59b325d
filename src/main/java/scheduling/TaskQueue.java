/*
 * Schedules a runnable on a DispatchTask's behalf, as when a draining batch hands itself back for
 * another turn.
 */
package scheduling;

import app.dispatch.DispatchTask;

public interface TaskQueue {
    void schedule(DispatchTask task, Runnable runnable);
}
