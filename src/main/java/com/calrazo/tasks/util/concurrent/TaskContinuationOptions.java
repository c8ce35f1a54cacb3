/*
 * Five continuation options: None, and four that name faulted or canceled conditions.
 */
package com.calrazo.tasks.util.concurrent;

public enum TaskContinuationOptions {
    None,
    NotOnFaulted,
    NotOnCanceled,
    OnlyOnFaulted,
    OnlyOnCanceled
}
