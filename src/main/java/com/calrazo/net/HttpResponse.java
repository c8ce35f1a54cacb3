/*
 * Writes an HTTP reply to a socket. Start sends a 200 status line and headers through a text
 * writer layered on the binary stream. The body then goes out as raw bytes or as text, and End
 * closes both.
 */
package com.calrazo.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class HttpResponse
{
	DataOutputStream _out;
	PrintWriter _text;

	HttpResponse(Socket socket) throws IOException
	{
		_out = new DataOutputStream(socket.getOutputStream());
		_text = new PrintWriter(_out);
	}

	public DataOutputStream Stream()
	{
		return _out;
	}

	/**
	 * Flushing here pushes the header text through the writer before any WriteBinary bytes, so the
	 * headers reach the socket ahead of the body.
	 */
	public void Start(String mime, int dataLength)
	{
		SendStatus("200 OK");
		_text.print("Content-Type: audio/mpeg\r\n");
		_text.print("Content-Length: " + dataLength + "\r\n");
		_text.print("Date: Thu, 23 Sep 2010 03:04:24 GMT\r\n");
		_text.print("\r\n");
		_text.flush();
	}

	void SendStatus(String status)
	{
		this._text.print("HTTP/1.1 " + status + " \r\n");
	}

	public void Flush()
	{
		try
		{
			_out.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void WriteBinary(byte[] data) throws IOException
	{
		_out.write(data);
	}

	public void WriteBinary(byte[] data, int count) throws IOException
	{
		_out.write(data, 0, count);
	}

	public void Write(String text)
	{
		_text.print(text);
	}

	public void WriteLine(String text)
	{
		Write(text + "\r\n");
	}

	/**
	 * Closing the writer also closes the stream under it, and nulling both fields makes repeated
	 * End calls do nothing.
	 */
	public void End()
	{
		if (_text != null) {
			_text.close();
			_text = null;
		}
		if (_out != null)
		{
			try
			{
				_out.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			_out = null;
		}
	}
}
