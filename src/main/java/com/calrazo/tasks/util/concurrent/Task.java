/*
 * Extends FutureTask, so get(), cancel and the run-once rule all come from it. start() only
 * supplies a daemon thread, which does not keep the process alive.
 */
package com.calrazo.tasks.util.concurrent;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A computation whose result is read with get(), which waits until it is done. Created idle;
 * start() runs it on its own thread.
 */
public class Task<T> extends FutureTask<T> implements ITask, ITaskStart {

    public Task(Callable<T> callable) {
        super(callable);
    }

    @Override
    public void start() {
        Thread thread = new Thread(this);
        // Calling start() twice creates a second thread, but FutureTask runs the callable only
        // once, so that thread ends at once.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Started task that finishes once every task in the list has finished, whether it succeeded
     * or not; its result is the same list, so each outcome is read with that task's get().
     */
    public static <T> Task<List<Task<T>>> whenAll(final List<Task<T>> tasks) {
        Task<List<Task<T>>> all = new Task<List<Task<T>>>(new Callable<List<Task<T>>>() {
            @Override
            public List<Task<T>> call() throws Exception {
                // Tasks are awaited in list order, so this finishes after the slowest one. Each
                // task must be started elsewhere, since get() on a task that never runs blocks,
                // and this one blocks with it; an empty list finishes at once.
                for (Task<T> task : tasks) {
                    try {
                        task.get();
                    } catch (ExecutionException e) {
                        // the failure stays on the task itself
                    } catch (CancellationException e) {
                    }
                }
                return tasks;
            }
        });
        all.start();
        return all;
    }
}
