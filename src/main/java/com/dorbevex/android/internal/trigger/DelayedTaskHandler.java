/*
 * Schedules runnables on the main thread after a delay and remembers each under a string id, so
 * that a pending one can later be unscheduled by id.
 */
package com.dorbevex.android.internal.trigger;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DelayedTaskHandler extends Handler {

    private final Map<String, Runnable> pendingTasks = new HashMap<>();

    public DelayedTaskHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Reusing an id replaces the map entry, so cancelTask afterwards unschedules only the latest
     * runnable.
     */
    public void postTask(Runnable task, long delay, String id) {
        pendingTasks.put(id, task);
        postDelayed(task, delay);
    }

    public void cancelTask(String id) {
        Runnable task = pendingTasks.get(id);
        if (task != null) {
            removeCallbacks(task);
            pendingTasks.remove(id);
        }
    }

    /**
     * Forgets the id without unscheduling the runnable; a still-pending runnable will still run.
     */
    public void removeTask(String id) {
        pendingTasks.remove(id);
    }

}
