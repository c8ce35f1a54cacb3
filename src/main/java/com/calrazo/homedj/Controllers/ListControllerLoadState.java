/*
 * The load phases a list controller reports to its listener.
 */
package com.calrazo.homedj.Controllers;

public enum ListControllerLoadState {
	Loaded,
	Loading,
	Failed
}
