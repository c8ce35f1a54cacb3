/*
 * Declares a callback that receives a CenterPixelColor for tinting buttons from artwork.
 */
package com.calrazo.homedj.interfaces;

import com.calrazo.ui.CenterPixelColor;

public interface IArtworkTintColorListener {
    void postButtonsTint(CenterPixelColor color);
}
