/*
 * Declares a no-argument click callback for a header icon.
 */
package com.calrazo.homedj.interfaces;

public interface OnHeaderIconClickEventListener {
    void Click();
}
