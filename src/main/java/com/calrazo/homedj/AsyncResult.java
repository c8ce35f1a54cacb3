/*
 * Holds the outcome of background work: a value, or the exception that was raised.
 */
package com.calrazo.homedj;

public class AsyncResult <T> {
	public T Value;
	public Throwable Exception;
}
