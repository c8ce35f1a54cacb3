/*
 * Declares one no-argument dispose method for types that release resources on request.
 */
package com.calrazo;

public interface IDisposable {
	void dispose();
}
