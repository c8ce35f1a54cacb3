/*
 * Declares play, pause, stop, next and previous handlers for media button input.
 */
package com.calrazo.homedj.interfaces;

public interface IMediaButtonResponder {
    void Play();
    void Pause();
    void Stop();
    void Next();
    void Prev();
}
