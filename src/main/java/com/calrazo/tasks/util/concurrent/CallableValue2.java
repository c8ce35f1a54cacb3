/*
 * Function that combines a V1 and a V2 into one VNew.
 */
package com.calrazo.tasks.util.concurrent;

public interface CallableValue2<VNew, V1, V2> {
    VNew call(V1 v1, V2 v2);
}
