/*
 * Declares a list activity that re-sorts by an integer preference value.
 */
package com.calrazo.homedj.interfaces;

public interface ISortableListActivity {
    public void Sort(int pref);
}
