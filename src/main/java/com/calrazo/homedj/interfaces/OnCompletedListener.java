/*
 * Declares a generic callback that receives a single completion value.
 */
package com.calrazo.homedj.interfaces;

public interface OnCompletedListener<T> {
    void Completed(T val);
}
