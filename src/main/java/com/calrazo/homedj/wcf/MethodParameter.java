/*
 * Holds only a package-private constructor that takes no arguments and has an empty body.
 */
package com.calrazo.homedj.wcf;

public class MethodParameter {
	MethodParameter() { }
}
