// Stand-in for ExoPlayer r1's FLAC extension decoder (not served): only the owner that
// FlacOutputBuffer releases itself to.
package com.google.android.exoplayer.ext.flac;

final class FlacDecoder {

    void releaseOutputBuffer(FlacOutputBuffer buffer) {
        buffer.reset();
    }
}
