/*
 * Declares an adapter that re-sorts itself by an integer preference value.
 */
package com.calrazo.homedj.interfaces;

public interface ISortableAdapter {
    public void Sort(int pref);
}
