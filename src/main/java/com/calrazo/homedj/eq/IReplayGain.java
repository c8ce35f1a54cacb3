/*
 * Contract for a single gain effect attached to one audio session.
 */
package com.calrazo.homedj.eq;

public interface IReplayGain {
    boolean init(int audioSessionId);
    int get_AudioSessionId();
    void apply(int amount);
    boolean isSupported();
    void release();
}
