/*
 * Declares a two-step background job: Load maps input to output, and Completed receives that
 * result.
 */
package com.calrazo.homedj.interfaces;

public interface OnBackgroundLoad<InputT, OutputT> {
    OutputT Load(InputT input);
    void Completed(OutputT result);
}
