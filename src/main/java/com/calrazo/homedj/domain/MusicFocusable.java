/*
 * Callbacks for gaining, losing (possibly duckable) or removing audio focus.
 */
package com.calrazo.homedj.domain;

public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);

    void onRemoveFocus();
}
