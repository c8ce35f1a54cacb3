/*
 * Callbacks for download start, completion, failure with its error, and end with a cancelled flag.
 */
package com.calrazo.homedj.domain;

interface DownloadEvents {
    void Started();
    void Complete();
    void Failed(Throwable error);
    void Ended(boolean cancelled);
}
