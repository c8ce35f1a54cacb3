/*
 * Shortcut for new Task plus start(): the returned task is already running on its own daemon
 * thread.
 */
package com.calrazo.tasks.util.concurrent;

import java.util.concurrent.Callable;

public class TaskFactory {

    /**
     * Creates a task for the callable and starts it at once.
     */
    public static <T> Task<T> startNew(Callable<T> callable) {
        Task<T> task = new Task<T>(callable);
        task.start();
        return task;
    }
}
