/*
 * Runs a minimal HTTP server on the loopback address that hands each accepted connection to a
 * RequestListener. A single shared instance is created lazily by Start or Current with
 * ChunkedResponseRequestListener as its listener; the constructor binds the socket and starts a
 * daemon thread that accepts connections and gives each its own thread. That thread builds an
 * HttpContext, which reads the request head, parses it into an HttpRequest with the track id and
 * headers, wraps the socket output in an HttpResponse and reads any Range header, then passes it
 * to the listener and closes it afterwards. HttpResponse writes status and header lines straight
 * to the stream and routes body bytes through the listener's WriteBinary.
 */
package com.calrazo.homedj.HttpServer;

import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WiFiLock;
import com.calrazo.ThreadUtils;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.ui.io.FileNameUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class HttpStreamerNew
{
	static final String CRLF = "\r\n";

	public static final String HTTP_RANGE_ERROR = "416 Requested Range not satisfiable";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_NOTIMPLEMENTED = "501 Not Implemented";
	public static final String HTTP_NOTFOUND = "404 Not Found";
	public static final String HTTP_RANGENOTSAT = "416 Requested range not satisfiable";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_REDIRECT = "301 Moved Permanently";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_PARTIAL = "206 Partial content";

	/**
	 * Shared instance; created on the first Start or Current call and never replaced.
	 */
	private static HttpStreamerNew _streamer;
	private int _port;
	private ServerSocket _server;
	/**
	 * Keeps the accept loop running; the loop also stops on any exception from accept or OnAccept.
	 */
	private boolean _run = true;
    private RequestListener _listener;

    public static void Start()
    {
        if (_streamer == null)
        {
            _streamer = new HttpStreamerNew(16565);
            _streamer.SetRequestStartedListener(new ChunkedResponseRequestListener());
        }
    }

    /**
     * Starts the server on first use, so callers need not call Start beforehand.
     */
    public static HttpStreamerNew Current()
    {
        if (_streamer == null)
            Start();

        return _streamer;
    }

	private HttpStreamerNew(int port)
	{
        String m = "HttpStreamer.HttpStreamer(port)";

		_port = port;

		// Up to five bind attempts; after each failure the port moves on by both the increment in
		// the catch and the growing i, so the ports tried are 16565, 16567, 16570, 16574 and
		// 16579.
		for (int i=0; i<5; i++)
		{
			if (Logger.I.IsEnabled) Logger.I.Write(this, "", "<<<<<<<<<<   Starting HTTP Server >>>>>>>>>>>");

			try
			{
				_port += i;

                _server = new ServerSocket(_port, 0, InetAddress.getByName("127.0.0.1"));

                // A timeout of 0 makes accept block indefinitely instead of throwing
                // SocketTimeoutException.
                _server.setSoTimeout(0);

                if (Logger.D.IsEnabled) Logger.D.Write(this, "", "RECEIVE BUFFER SIZE: %d", _server.getReceiveBufferSize());

				break;
			}
			catch (IOException ex)
			{
				Logger.Error.Write(this, "", ex.getMessage());
				_port++;
			}
		}

		final String tn = "HttpStreamer:run";

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
                    ThreadUtils.IncThreadCount(tn);

					// Each accepted socket is handed off at once, so one long-running stream does
					// not block later connections.
					while (_run)
					{
						final Socket socket = _server.accept();

                        if (Logger.D.IsEnabled) Logger.D.Write(this, "", "SEND BUFFER SIZE: %d", socket.getSendBufferSize());

						OnAccept(socket);

					}
				}
				catch (IOException ex)
				{
				}
				catch(Exception ex)
				{
				}
				finally
				{
                    ThreadUtils.DecThreadCount(tn);
                }

			}
		});

		// As a daemon, the accept thread does not keep the process alive.
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();

        if (Logger.D.IsEnabled) Logger.D.Write(m, "<<<<<<<<<<   Started HTTP Server >>>>>>>>>>>");
	}

    public void SetRequestStartedListener(RequestListener listener)
    {
        _listener = listener;
    }

	public String BaseUrl()
	{
        // Uses the port actually bound, which may differ from 16565 after a failed attempt.
        return "http://127.0.0.1:" + _port + "/";
	}

    private void OnAccept(Socket socket)
    {
        if (Logger.D.IsEnabled) Logger.D.Write(this, "", "HTTP ACCEPT: " + socket.getInetAddress().toString());

        try {
            // No read timeout, so reading the request head blocks until data arrives or the socket
            // closes; keep-alive lets the OS probe idle connections.
            socket.setSoTimeout(0);
            socket.setKeepAlive(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        ThreadWithParameter<Socket> t = new ThreadWithParameter<Socket>("OnAccept", 0, socket)
            {
                @Override
                protected void OnRun(Socket parameter)
                {
                    HttpContext context = null;
                    WiFiLock _wiFiLock = null;

                    try
                    {
                        // A Wi-Fi lock is held for the life of each connection and released in
                        // finally.
                        _wiFiLock = new WiFiLock("HttpStreamer", MyApp.GetApplicationContext());

                        if (_listener != null)
                        {
                            context = new HttpContext(parameter);
                            // The socket's send buffer size becomes the listener's copy buffer
                            // size, subject to the listener's own cap.
                            _listener.RequestStarted(context, socket.getSendBufferSize());
                        }
                    }
                    catch (Throwable ex)
                    {
                        if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", ex.getMessage());
                    }
                    finally
                    {
                        // Closing the context closes the reader and the socket, so a connection
                        // carries one request even though responses advertise keep-alive.
                        if (context != null) context.close();
                        if (_wiFiLock != null) _wiFiLock.dispose();
                    }
                }
            };

        t.start();
    }




	/**
	 * Per-connection state: the parsed request, the response writer and the byte range asked for.
	 * The constructor sets StartPosition and IsPartial from Range, and the listener may clear
	 * IsPartial.
	 */
	class HttpContext
	{
        private Socket _socket;
        public HttpRequest Request;
		public HttpResponse Response;
        public long StartPosition;
        public long ExpectedContentLength;
        public boolean IsPartial;

        private BufferedReader reader;

        void close()
        {
            try {
                if (reader != null) reader.close();
            } catch (Throwable e) {}

            try {
                if (_socket != null) _socket.close();
            } catch (Throwable e) {}

        }

        HttpContext(Socket socket) throws MalformedURLException, IOException, InterruptedException
        {
			_socket = socket;

            List<String> headerLines = new ArrayList<String>();

            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String line = reader.readLine();
            // Reads lines until the blank line ending the head; TextUtils.isEmpty also treats
            // null, a closed stream, as the end. Any request body is not read.
            while (!TextUtils.isEmpty(line))
            {
                headerLines.add(line);
                line = reader.readLine();
            }

			Request = new HttpRequest(headerLines);

            Response = new HttpResponse(socket.getOutputStream());

            // HttpRequest lowercases header names, so the lookup key is lowercase whatever case
            // the client used.
            String range = (String) Request.GetHeader().get("range");

			if (!TextUtils.isEmpty(range))
			{
                if (Logger.V.IsEnabled) Logger.V.Write(this, "RequestStarted", "Header: range = " + range);

				String[] parts = range.split("=");

                if (Logger.V.IsEnabled && parts.length > 0) Logger.V.Write(this, "RequestStarted", "Header: range part[0] = " + parts[0]);
                if (Logger.V.IsEnabled && parts.length > 1) Logger.V.Write(this, "RequestStarted", "Header: range part[1] = " + parts[1]);

				// For Range bytes=200- the value splits into bytes and 200-, and 200- splits into
				// just 200 because split drops trailing empty strings, giving StartPosition 200
				// and no ExpectedContentLength; bytes=0-1023 gives 0 and 1023.
				if (parts.length > 1)
				{
					parts = parts[1].split("-");
					
					if (parts.length > 0)
						StartPosition = Long.parseLong(parts[0]);
					if (parts.length > 1)
						ExpectedContentLength = Long.parseLong(parts[1]);
					
					// bytes=0- leaves both values zero, so it is treated as a plain full request
					// and answered with 200.
					if (StartPosition > 0) IsPartial = true;
					else if (ExpectedContentLength > 0) IsPartial = true;
				}
			}
            
		}

		public boolean isConnected() {
			return _socket == null ? false : _socket.isConnected();
		}
	}


    /**
     * Parsed request head: the request-line URI, the track id derived from it and the header
     * fields.
     */
    class HttpRequest
    {
        private String _uri;
        private Properties _header;
        public long TrackId;

        HttpRequest(List<String> headerLines) throws IOException, MalformedURLException, InterruptedException
        {
            String m = "HttpRequest.HttpRequest";
            int pos = 0;

            // The first line is the request line (method, URI, optional version); headerLines must
            // not be empty, since get(0) would throw.
            String line = headerLines.get(pos++);
            StringTokenizer st = new StringTokenizer(line);

            if (!st.hasMoreTokens())
                throw new MalformedURLException("Syntax error. Usage: GET /trackid.ogg");

            // METHOD
            String method = st.nextToken();

            if (!st.hasMoreTokens())
                throw new MalformedURLException("Syntax error. Usage: GET /example/file.html");

            // URI
            _uri = st.nextToken();
            // The URI's base name from FileNameUtils must parse as a long, otherwise
            // NumberFormatException aborts the request before any response is written.
            TrackId = Long.parseLong(FileNameUtils.getBaseName(_uri));

            // HEADER
            _header = new Properties();

            // Header lines are parsed only when the request line has a third token, the protocol
            // version; a bare GET /42 keeps an empty header set.
            if (st.hasMoreTokens())
            {
                while (pos < headerLines.size())
                {
                    line = headerLines.get(pos++);

                    int p = line.indexOf(':');
                    if (Logger.V.IsEnabled) Logger.V.Write(m, String.format("Header: %s value: %s", line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim()));

                    // Names are trimmed and lowercased and values trimmed; a repeated header name
                    // keeps its last value.
                    _header.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                }
            }

        }

        public String GetUrl()
        {
            return _uri;
        }

        public Properties GetHeader()
        {
            return _header;
        }

    } // HttpRequest


    /**
     * Writes the status line and headers directly to the socket stream, and body bytes through the
     * listener so it can track TotalSent. After EnableChunkedOutput every write, headers included,
     * passes through the chunking wrapper.
     */
    class HttpResponse
    {
        OutputStream _outStream;
        ChunkedOutputStream _chunkedStream;
        /**
         * Running count of bytes handed to the listener's WriteBinary; a negative value marks a
         * failed write. It starts at 0 unless Start seeds it with startPos.
         */
        long TotalSent;

        public void EnableChunkedOutput(int bufferSize) throws IOException
        {
            // Replaces the raw stream with a chunking wrapper, so it must follow the blank line
            // that ends the headers.
            _outStream = new ChunkedOutputStream(_outStream, bufferSize * 2);
        }

        HttpResponse(OutputStream outStream) throws IOException {
            _outStream = outStream;
        }

        public void Start(long startPos, long fileLength, long trackLength, long trackId,
                          Track player, QualityEnum quality) throws IOException
        {
            TotalSent = startPos;

            if (_listener != null)
                _listener.WriteResponseHeader(this, startPos, fileLength, trackLength, trackId, player, quality);
        }

        public void WriteRange(long from, long to, long len) throws IOException {
            // to minus from gives the byte count, and the last index is from plus that count minus
            // one.
            long sentLen = Math.abs(to - from);

            WriteHeader("Content-Length", "" + sentLen);
            WriteHeader("Content-Range", String.format("bytes %d-%d/%d", from, from + sentLen - 1, len));
        }

        void SendStatus(String status) throws IOException {
            String first = "HTTP/1.1 " + status;
            if (Logger.V.IsEnabled) Logger.V.Write(this, "SendStatus", first);
            WriteLine(first);
        }

        void WriteHeader(String key, String value) throws IOException {
            String header = String.format("%s: %s", key, value);
            if (Logger.V.IsEnabled) Logger.V.Write(this, "WriteHeader", header);
            WriteLine(header);
        }

        /**
         * Swallows IOException so callers in finally blocks are not interrupted.
         */
        public void Flush() {
            try
            {
                if (_chunkedStream != null)
                    _chunkedStream.flush();
                else
                    _outStream.flush();

            } catch (IOException e) {
            }
        }

        public void WriteBinary(byte[] buffer, int count) throws IOException {
            if (_listener != null)
                TotalSent = _listener.WriteBinary(_chunkedStream != null ? _chunkedStream : _outStream, TotalSent, buffer, count);
        }

        public void WriteLine(String line) throws IOException {

            // An empty or null line writes only CRLF, which is how the header block is terminated.
            if (!TextUtils.isEmpty(line))
                _outStream.write(line.getBytes("UTF-8"));

            _outStream.write(CRLF.getBytes());
        }

        /**
         * Closes the outermost stream and clears both fields, so a later write through this
         * response fails with NullPointerException.
         */
        public void End()
        {
            if (_chunkedStream != null)
            {
                try {
                    _chunkedStream.close();
                } catch (IOException e) {
                }
            }
            else if (_outStream != null)
            {
                try {
                    _outStream.close();
                } catch (IOException e) {
                }
            }

            _outStream = null;
            _chunkedStream = null;
        }

    } // HttpResponse
}
