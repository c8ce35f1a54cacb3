/*
 * Declares an item with a type and id whose selected state can be read and set.
 */
package com.calrazo.homedj.interfaces;

public interface ISelectable {
    int getType();

    long getId();

    boolean get_isSelected();
    void set_isSelected(boolean val);
}
