/*
 * Buffers bytes in a fixed array and writes each full or flushed buffer as one chunk to the
 * wrapped stream; write, flush and close all work on the same buffer count, and close must come
 * last because later writes throw.
 */
package com.calrazo.homedj.HttpServer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * HTTP/1.1 chunked transfer coding: data is collected up to bufferSize bytes and sent as one
 * chunk ("hex length CRLF data CRLF"); close() sends the last, empty chunk and closes the
 * underlying stream.
 */
public class ChunkedOutputStream extends OutputStream
{
	private static final byte[] CRLF = new byte[] { '\r', '\n' };

	private OutputStream _out;
	private byte[] _buffer;
	private int _count = 0;
	private boolean _closed = false;

	/**
	 * bufferSize is the largest chunk size and must be at least 1.
	 */
	public ChunkedOutputStream(OutputStream out, int bufferSize)
	{
		_out = out;
		_buffer = new byte[bufferSize];
	}

	/**
	 * Nothing is sent for an empty buffer, because a zero-length chunk marks the end of the body;
	 * e.g. 300 buffered bytes go out as 12c, CRLF, the bytes, CRLF.
	 */
	private void writeChunk() throws IOException
	{
		if (_count == 0)
			return;
		_out.write(Integer.toHexString(_count).getBytes("US-ASCII"));
		_out.write(CRLF);
		_out.write(_buffer, 0, _count);
		_out.write(CRLF);
		_count = 0;
	}

	@Override
	public void write(int b) throws IOException
	{
		if (_closed)
			throw new IOException("Stream closed");
		// A full buffer is sent only when another byte arrives, or on flush or close.
		if (_count == _buffer.length)
			writeChunk();
		_buffer[_count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (_closed)
			throw new IOException("Stream closed");
		while (len > 0)
		{
			if (_count == _buffer.length)
				writeChunk();
			// Copies as much as fits; e.g. with a 4096-byte buffer holding 4000 bytes, a 200-byte
			// write copies 96, sends a 4096-byte chunk, then copies the other 104.
			int n = Math.min(len, _buffer.length - _count);
			System.arraycopy(b, off, _buffer, _count, n);
			_count += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * Sends what is buffered as a chunk, then flushes the underlying stream.
	 */
	@Override
	public void flush() throws IOException
	{
		if (_closed)
			return;
		writeChunk();
		_out.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (_closed)
			return;
		// Marked closed before writing, so a failed close is not retried; the finally block still
		// closes the wrapped stream.
		_closed = true;
		try
		{
			writeChunk();
			// The last chunk is 0 CRLF followed by an empty line, with no trailer fields.
			_out.write('0');
			_out.write(CRLF);
			_out.write(CRLF);
			_out.flush();
		}
		finally
		{
			_out.close();
		}
	}
}
