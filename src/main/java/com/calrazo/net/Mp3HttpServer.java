/*
 * Runs a small HTTP server whose daemon thread accepts sockets and hands each loopback connection
 * to its own daemon thread. That thread wraps the socket in an HttpContext and passes it to the
 * single registered listener. The bound port, possibly shifted from the requested one, is exposed
 * through BaseUrl.
 */
package com.calrazo.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EventObject;

public class Mp3HttpServer
{
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_RANGE_ERROR = "416 Requested Range not satisfiable";
	public static final String HTTP_NOTIMPLEMENTED = "501 Not Implemented";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_NOTFOUND = "404 Not Found";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_REDIRECT = "301 Moved Permanently";

	private int _port;
	private ServerSocket _server;
	private RequestListener _listener;
	private boolean _run = true;

	public Mp3HttpServer(int port)
	{
		_port = port;
		// Try up to five ports, moving further on each failed bind
		for (int i = 0; i < 5; i++)
		{
			try
			{
				// Because i is added here and the port is also incremented after each failure,
				// attempts starting from 8000 go 8000, 8002, 8005, 8009 and 8014.
				_port += i;
				_server = new ServerSocket(_port);
				break;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				_port++;
			}
		}
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run() {
				try
				{
					// Any IOException from accept ends this loop for good, and the thread exits
					// without reporting it.
					while(_run)
					{
						Mp3HttpServer.this.OnAccept(_server.accept());
					}
				}
				catch (IOException e)
				{
				}
			}
		});
		// Daemon threads let the JVM exit without stopping the server.
		t.setDaemon(true);
		t.start();
	}

	public interface RequestListener
	{
		void RequestStarted(RequestEvent context);
	}

	public void SetRequestStartedListener(RequestListener listener)
	{
		_listener = listener;
	}

	public String BaseUrl()
	{
		return "http://localhost:" + _port;
	}

	public class RequestEvent extends EventObject
	{
		private static final long serialVersionUID = -905179257170341869L;

		public HttpContext Context;

		public RequestEvent(HttpContext context)
		{
			super(context);
			Context = context;
		}
	}

	private void OnAccept(final Socket socket)
	{
		InetAddress localhost = null;
		try
		{
			localhost = InetAddress.getByName("127.0.0.1");
		}
		catch (Exception e) {}
		// Only serve connections coming from the local machine
		if (socket.getInetAddress().equals(localhost))
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Mp3HttpServer.this.OnRequestStart(socket);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Without a listener no HttpContext is built. Exceptions from building or handling the context
	 * are printed, and then the thread ends.
	 */
	private void OnRequestStart(Socket socket)
	{
		try
		{
			if (_listener != null)
			{
				HttpContext context = new HttpContext(socket);
				RequestEvent requestEvent = new RequestEvent(context);
				_listener.RequestStarted(requestEvent);
			}
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
