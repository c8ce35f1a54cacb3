/*
 * Method parameter that carries one string in Value.
 */
package com.calrazo.homedj.wcf;

public class ServerFileName extends MethodParameter {
	public String Value;
}
