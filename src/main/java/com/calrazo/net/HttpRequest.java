/*
 * The constructor does all the parsing. It reads the request line, keeps its second token as the
 * URI and drops the method, then loads header lines into a Properties map until a blank line or
 * the end of the stream. GetUrl and GetHeader only return what it stored, and the socket is not
 * closed here.
 */
package com.calrazo.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Request line and headers read from an accepted socket. Reading stops at the blank line that
 * ends the headers, so nothing after it is consumed.
 */
public class HttpRequest
{
	private String _uri;
	private Properties _header = new Properties();

	HttpRequest(Socket socket) throws MalformedURLException, IOException
	{
		InputStream in = socket.getInputStream();

		String line = readLine(in);
		if (line == null)
			throw new MalformedURLException("Empty request");

		StringTokenizer st = new StringTokenizer(line);
		if (!st.hasMoreTokens())
			throw new MalformedURLException("Syntax error. Usage: GET /example/file.mp3");
		st.nextToken(); // method

		if (!st.hasMoreTokens())
			throw new MalformedURLException("Syntax error. Usage: GET /example/file.mp3");
		_uri = st.nextToken();

		// Header names are kept in lower case, e.g. "range".
		while ((line = readLine(in)) != null && line.length() > 0)
		{
			// Lines without a colon, or starting with one, are skipped; a repeated header name
			// keeps its last value.
			int p = line.indexOf(':');
			if (p > 0)
				_header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
		}
	}

	/**
	 * One line without its CR LF; null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		// Reading one byte at a time, with no buffer, leaves the stream exactly at the end of this
		// line.
		while ((b = in.read()) != -1)
		{
			if (b == '\n')
				break;
			if (b != '\r')
				line.write(b);
		}
		// A stream that ends mid-line still returns the partial line; only an end with nothing
		// read gives null.
		if (b == -1 && line.size() == 0)
			return null;
		return line.toString("ISO-8859-1");
	}

	public String GetUrl()
	{
		return _uri;
	}

	public Properties GetHeader()
	{
		return _header;
	}
}
