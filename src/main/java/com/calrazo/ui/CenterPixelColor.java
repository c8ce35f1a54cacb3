/*
 * Mutable holder for one int; getCGAColor returns Value unchanged.
 */
package com.calrazo.ui;

public class CenterPixelColor {
    public int Value;

    public int getCGAColor() {
        return Value;
    }
}
