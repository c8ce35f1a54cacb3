/*
 * Declares one callback that receives the ServicedFragment raising it.
 */
package com.calrazo.homedj.ui.fragments;

public interface OnServicedFragmentEventListener {
    public void ViewCreated(ServicedFragment sender); 
}
