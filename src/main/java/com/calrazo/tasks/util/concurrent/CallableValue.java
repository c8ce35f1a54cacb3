/*
 * Function that maps one value of type V to a VNew.
 */
package com.calrazo.tasks.util.concurrent;

public interface CallableValue<VNew, V> {
    VNew call(V v);
}
