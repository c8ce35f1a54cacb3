/*
 * Callback that takes a Task of V, returns a VNew and may throw.
 */
package com.calrazo.tasks.util.concurrent;

public interface CallableTask<VNew, V> {
    VNew call(Task<V> task) throws Exception;
}
