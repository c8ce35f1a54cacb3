/*
 * Declares an activity that reports whether multi-select mode is active.
 */
package com.calrazo.homedj.interfaces;

public interface IMultiSelectActivity {
    public boolean isMultiSelectMode();
}
