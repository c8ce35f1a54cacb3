/*
 * Plain record of one error: id, timestamp, message, call stack and type.
 */
package com.calrazo.homedj.Model;

public class ErrorItem { 
	public long ErrorId;
	public String TimeStamp;
	public String Message;
	public String CallStack;
	public String Type;
}
