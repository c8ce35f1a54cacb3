/*
 * Streams a track's local audio file over an HTTP connection accepted by HttpStreamerNew.
 * RequestStarted looks the track up in the now-playing queue by the id parsed from the request,
 * writes the status line and headers, then copies file bytes to the socket in a loop until the
 * file is fully sent, the player is aborted or the connection drops. Fully downloaded tracks get a
 * fixed Content-Length and range support. Tracks still being fetched are sent with chunked
 * transfer encoding, and the loop polls once a second for new bytes. WriteBinary performs each
 * socket write and reports failure through a negative running total.
 */
package com.calrazo.homedj.HttpServer;

import com.calrazo.DateUtil;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.ui.io.FileNameUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class ChunkedResponseRequestListener implements RequestListener
{

    /**
     * Upper bound on the copy buffer; a larger send buffer size passed to RequestStarted is cut
     * down to this, so 65536 becomes 16384.
     */
    private static final int BUFFER_SIZE = 1024*16;

    public  ChunkedResponseRequestListener()
    {
    }


    @Override
    public void RequestStarted(HttpStreamerNew.HttpContext httpContext, int bufferSize) throws Exception, ServerDataRequestException
    {
        if (Logger.D.IsEnabled) Logger.D.Write(this, "", "Request Event Started");

        if (bufferSize > BUFFER_SIZE)
            bufferSize = BUFFER_SIZE;


        HttpStreamerNew.HttpRequest req = null;
        HttpStreamerNew.HttpResponse rsp = null;

        FileInputStream is = null;
        long contentLength = 0;
        // Chunked until the track proves fully downloaded, because only then is the final length
        // known for Content-Length.
        boolean transferEncodingChunked = true;

        try
        {
            req = httpContext.Request;
            rsp = httpContext.Response;

            long trackId = req.TrackId;

            TrackPlayer player = NowPlayingQueue.Current().getById(req.TrackId);

            if (Logger.I.IsEnabled) Logger.I.Write("", "***********************************************************************************");
            if (Logger.I.IsEnabled) Logger.I.Write("", "************************************ STARTED **************************************");
            if (Logger.I.IsEnabled) Logger.I.Write("", "***********************************************************************************");
            if (Logger.I.IsEnabled) Logger.I.Write("", String.format("track id: %d",req.TrackId));
            if (Logger.I.IsEnabled) Logger.I.Write("", "***********************************************************************************");

            if (player == null) throw new NotFoundException("Track " + req.TrackId+ " not found");
            // An aborted player ends the request without writing any status line; the finally
            // block still ends the response.
            if (player.isAborted) return;

            Track track = player.get_Item().Track;
            File file = track.get_LocalPath();

            if (track.get_IsDownloaded()) {
                transferEncodingChunked = false;
                contentLength = file.length();
            }

            if (file == null) throw new NotFoundException("File not found for track " + req.TrackId + " path is empty");

            String format = FileNameUtils.getExtension(file.getPath());

            // Content-Range needs the total length, so a range request for an unfinished track is
            // answered with 200; the body still starts at StartPosition because the stream is
            // positioned below.
            if (transferEncodingChunked)
                httpContext.IsPartial = false;

            if (httpContext.IsPartial)
                rsp.SendStatus(HttpStreamerNew.HTTP_PARTIAL);
            else
                rsp.SendStatus(HttpStreamerNew.HTTP_OK);

            rsp.WriteHeader("Date", DateUtil.getServerTime());
            rsp.WriteHeader("Host", "127.0.0.1:16565");
            rsp.WriteHeader("Connection", "keep-alive");

            rsp.WriteHeader("Content-Type", "audio/" + format);

            if (!transferEncodingChunked) {
                // WriteRange gets the file length as both end and total: for a 1000-byte file and
                // StartPosition 200 it writes Content-Length 800 and Content-Range bytes
                // 200-999/1000.
                if (httpContext.IsPartial)
                    rsp.WriteRange(httpContext.StartPosition, contentLength, contentLength);
                else
                    rsp.WriteHeader("Content-Length", "" + contentLength);

                rsp.WriteHeader("Accept-Ranges", "bytes");
            } else {
                rsp.WriteHeader("Transfer-Encoding", "chunked");
            }

            // The blank line closes the header block; it must come before EnableChunkedOutput,
            // otherwise it would be wrapped in chunk framing.
            rsp.WriteLine("");

            byte[] buffer = new byte[bufferSize];

            try
            {
                is = new FileInputStream(file);
                // Seeking the channel skips the bytes before the requested range, so the body
                // starts at StartPosition.
                if (httpContext.StartPosition > 0)
                    is.getChannel().position(httpContext.StartPosition);
		    }
		    catch (Throwable e)
		    {
			    // Status and headers are already sent here, so the client gets a header-only
			    // response when the finally block ends it.
			    Logger.Warn.Write(this, "", "File no longer exists: " + file.getPath());
			    return;
		    }

            if (transferEncodingChunked) {
                // From here on every write goes through the chunking stream, sized at twice the
                // buffer.
                rsp.EnableChunkedOutput(bufferSize);
            }

            int len = 0;
            while (true)
            {
                // Check if request has been canceled
                if (player.isAborted) return;

                // Ensure provided Socket is still connected
                if (!httpContext.isConnected()) return;

                // Read into the buffer, from the audio stream
                len = is.read(buffer, 0, buffer.length);

                // read returns -1 at end of file and may return 0; both fall to the else branch,
                // which treats them as no data yet.
                if (len > 0)
                {
                    rsp.WriteBinary(buffer, len);
                    // This listener's WriteBinary returns -1 after a SocketException, which lands
                    // here and ends the request.
                    if (rsp.TotalSent < 0)
                    {
                        return;
                    }
                }
                else
                {
                    // TotalSent counts body bytes from zero on this path, so adding StartPosition
                    // gives the file offset reached, e.g. 200 + 800 = 1000 for a finished
                    // 1000-byte file.
                    long totalSent = httpContext.StartPosition + rsp.TotalSent;

                    // Download status is re-read each time, so a track that finishes downloading
                    // mid-stream lets the loop end once every byte is out; until then the file is
                    // expected to grow.
                    if (player.get_Item().Track.get_IsDownloaded()
                        && totalSent >= file.length())
                    {
                        if (Logger.V.IsEnabled) Logger.V.Write(this, "RequestStarted", String.format("BREAK. Total sent: %d. File Length:%d", totalSent, file.length()));
                        if (Logger.I.IsEnabled) Logger.I.Write(this, "", "RESPONSE COMPLETED.");
                        break;
                    }

                    if (Logger.V.IsEnabled) Logger.V.Write(this, "RequestStarted", String.format("Read 0 bytes. Total sent: %d. File Length:%d", totalSent, file.length()));
                    // Waits a second for the download to append more bytes before reading again.
                    Thread.sleep(1000);
                }
            }

        }
        finally
        {
            try {   is.close(); } catch (Throwable th) {}
            // Flush and End run on every exit path, including early returns and exceptions.
            if (rsp != null) { rsp.Flush(); rsp.End(); }
        }

    }


    /**
     * Writes a header block for a chunked stream in the track's streaming format for the given
     * quality, always with status 200 whatever startPos is; the length arguments are not used. It
     * is reached through HttpResponse.Start.
     */
    @Override
    public void WriteResponseHeader(HttpStreamerNew.HttpResponse rsp, long startPos, long fileLength, long trackLength, long trackId,
                                    Track track, QualityEnum quality) throws IOException
    {
        String format = track.GetStreamingFormat(quality);

        rsp.SendStatus(HttpStreamerNew.HTTP_OK);
        rsp.WriteHeader("Date", DateUtil.getServerTime());
        rsp.WriteHeader("Host", "127.0.0.1");
        rsp.WriteHeader("Connection", "keep-alive");

        rsp.WriteHeader("Content-Type", "audio/" + format);

        rsp.WriteHeader("Accept-Ranges", "bytes");

        rsp.WriteHeader("Transfer-Encoding", "chunked");

        rsp.WriteLine("");

        rsp.Flush();

    }


    /**
     * Writes count bytes and returns the new running total; a SocketException returns -1 instead
     * of throwing, which RequestStarted checks. A count of zero or less writes nothing and adds
     * count to the total.
     */
    @Override
    public long WriteBinary(OutputStream stream, long totalSent, byte[] buffer, int count) throws IOException
    {
        if (count > 0)
        {
            try {
                stream.write(buffer, 0, count);
            } catch (SocketException ex) {
                Logger.Warn.Write(this, "", String.format("%s error. TotalSent %d bytes, count: %d", ex.getMessage(), totalSent, count));
                return -1;
            }
        }

        return totalSent + count;
    }

}
