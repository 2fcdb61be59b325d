/*
 * First-in-first-out queue of Runnables shared across threads, paired with the TaskQueue that
 * takes back the runnable draining it.
 */
package app.dispatch;

import scheduling.TaskQueue;

import java.util.ArrayDeque;

/**
 * Tasks waiting for a DispatchRunnable, first in first out, and the queue that reschedules it.
 */
public final class DispatchTask {
    public final TaskQueue queue;
    /**
     * ArrayDeque is not thread-safe and rejects null, so both methods lock this object and
     * add(null) throws.
     */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    public DispatchTask(TaskQueue queue) {
        this.queue = queue;
    }

    public synchronized void add(Runnable task) {
        tasks.add(task);
    }

    /**
     * The oldest queued task, or null when none is left.
     */
    public synchronized Runnable next() {
        return tasks.poll();
    }
}
