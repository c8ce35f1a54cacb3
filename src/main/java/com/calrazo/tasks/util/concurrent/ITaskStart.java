/*
 * Single-method contract for an object that can be started.
 */
package com.calrazo.tasks.util.concurrent;

public interface ITaskStart {
    void start();
}
