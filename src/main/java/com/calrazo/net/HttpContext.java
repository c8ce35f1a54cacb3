/*
 * Bundles a request and a response built over the same accepted socket, so one listener can handle
 * both through a single object.
 */
package com.calrazo.net;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;

public class HttpContext
{
	public HttpRequest Request;
	public HttpResponse Response;

	HttpContext(Socket socket) throws MalformedURLException, IOException, InterruptedException
	{
			Request = new HttpRequest(socket);
			Response = new HttpResponse(socket);
	}
}
