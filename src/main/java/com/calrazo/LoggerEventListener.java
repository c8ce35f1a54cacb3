/*
 * Callback interface that receives a throwable plus optional extra text.
 */
package com.calrazo;

public interface LoggerEventListener{
	void SendError(Throwable ex, String additional);
}
