// Stand-in for ExoPlayer r1's util.extensions.OutputBuffer (not served), only what FlacOutputBuffer uses.
package com.google.android.exoplayer.util.extensions;

public abstract class OutputBuffer {

    public long timestampUs;

    public void reset() {
        timestampUs = 0;
    }

    public abstract void release();
}
