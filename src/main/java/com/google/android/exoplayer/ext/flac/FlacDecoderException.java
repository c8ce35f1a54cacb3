/*
 * Checked exception with a message, creatable only from within this package.
 */
package com.google.android.exoplayer.ext.flac;

/**
 * Thrown when an error occurs decoding FLAC data.
 */
public final class FlacDecoderException extends Exception {

  /* package */ FlacDecoderException(String message) {
    super(message);
  }

}
