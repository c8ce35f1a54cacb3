/*
 * Untyped task view: get may throw InterruptedException or ExecutionException.
 */
package com.calrazo.tasks.util.concurrent;

import java.util.concurrent.ExecutionException;

public interface ITask {
    Object get() throws InterruptedException, ExecutionException;

    @Override
    String toString();
}
