/*
 * Wraps a direct ByteBuffer that is reused across decodes. Release hands the buffer back to its
 * owning FlacDecoder instead of freeing it.
 */
package com.google.android.exoplayer.ext.flac;

import com.google.android.exoplayer.util.extensions.OutputBuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Output buffer containing FLAC data.
 */
public final class FlacOutputBuffer extends OutputBuffer {

  public ByteBuffer data;

  private final FlacDecoder owner;

  /* package */ FlacOutputBuffer(FlacDecoder owner) {
    this.owner = owner;
  }

  /**
   * Initializes the buffer to have a specified capacity.
   *
   * @param size The required capacity of the buffer.
   */
  /* package */ void init(int size) {
    // The buffer is reallocated only when missing or too small. With capacity 8192 and size 4096,
    // the existing buffer is kept and only 4096 bytes are exposed by the limit.
    if (data == null || data.capacity() < size) {
      data = ByteBuffer.allocateDirect(size);
    }
    ((Buffer) data).position(0);
    ((Buffer) data).limit(size);
  }

  @Override
  public void reset() {
    super.reset();
    // clear resets position and limit but keeps the allocated memory for the next init.
    if (data != null) {
      ((Buffer) data).clear();
    }
  }

  @Override
  public void release() {
    owner.releaseOutputBuffer(this);
  }
}
