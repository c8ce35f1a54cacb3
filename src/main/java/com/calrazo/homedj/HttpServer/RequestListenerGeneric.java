/*
 * Streams one queued track's local audio file to an HTTP client, for one request. RequestStarted
 * finds the track's player in the current now-playing queue by the request's track id. It stops
 * early if the player is missing, no longer streams over HTTP, or is aborted. Otherwise it starts
 * the response, then copies the file from the response's TotalSent offset in buffer-sized chunks,
 * polling once a second while the file is still growing. WriteResponseHeader builds a 200 or 206
 * header, and WriteBinary writes one chunk and returns the new running total. The outer finally
 * ends the response on every exit, including early returns.
 */
package com.calrazo.homedj.HttpServer;

import android.os.Build;

import com.calrazo.DateUtil;
import com.calrazo.Logger;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.PlaylistItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.QualityEnum;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

public class RequestListenerGeneric implements RequestListener {

	@Override
	public void RequestStarted(HttpStreamerNew.HttpContext ctx, int bufferSize) throws Exception, ServerDataRequestException {
		
		if (Logger.D.IsEnabled)
			Logger.D.Write(this, "", "Request Event Started");

		HttpStreamerNew.HttpRequest r = ctx.Request;
		HttpStreamerNew.HttpResponse out = ctx.Response;

		FileInputStream fi = null;

		try {

			// READ REQUEST

			long id = r.TrackId;

			if (Logger.I.IsEnabled)
				Logger.I.Write("", "***********************************************************************************");

			if (Logger.I.IsEnabled)
				Logger.I.Write("", "************************************ STARTED **************************************");

			if (Logger.I.IsEnabled)
				Logger.I.Write("", "***********************************************************************************");
			
			if (Logger.I.IsEnabled)
				Logger.I.Write("", String.format("track id: %d", id));

			if (Logger.I.IsEnabled)
				Logger.I.Write("", "***********************************************************************************");

			PlaylistItem _song = null;
			QualityEnum quality = QualityEnum.Unknown;

			// An unknown id is only logged; the early return still reaches the finally, so the
			// response is ended without any body.
			TrackPlayer player = NowPlayingQueue.Current().getById(id);
			if (player != null) {
				_song = player.get_Item();
				quality = player.Quality;
				if (Logger.I.IsEnabled)
					Logger.I.Write("", "Streaming: " + _song.Track.n);
			} else {
				if (Logger.I.IsEnabled)
					Logger.I.Write("", "Track with index " + id + " not found");
			}

			if (player == null)
				return;

			if (!player.isHttp()) {
				if (Logger.I.IsEnabled)
					Logger.I.Write(this, "", String.format("Track %s does not require streaming anymore.", player.get_Item().Track.n));
				return;
			}

			if (player.isAborted) {
				if (Logger.Warn.IsEnabled)
					Logger.Warn.Write(this, "", String.format("Track %s is aborted.", player.get_Item().Track.n));
				return;
			}

			// The track's local path is preferred; only when it is null is the file resolved from
			// the player's quality and file gain.
			File f = _song.Track.get_LocalPath();
			if (f == null)
				f = _song.Track.LocalFile(quality, player.FileGain);

			if (Logger.I.IsEnabled)
				Logger.I.Write(this, "", String.format("SKIP INPUT TO: %d", ctx.StartPosition));

			long size = f.length();
			long totalLength = _song.Track.get_Length();
			if (Logger.I.IsEnabled)
				Logger.I.Write(this, "", "File size: " + totalLength);

			// A finished download reports its real file size, which replaces the track's recorded
			// length. For example, a 3,900,000-byte file for a track recorded as 4,000,000 sends
			// 3,900,000. Otherwise any positive ExpectedContentLength already on the context
			// overrides the recorded length.
			if (_song.Track.get_IsDownloaded()) {
				totalLength = size;
				ctx.ExpectedContentLength = totalLength;
			}

			if (ctx.ExpectedContentLength > 0)
				totalLength = ctx.ExpectedContentLength;

			// After Start, out.TotalSent is treated as the byte offset already covered. The file
			// is skipped to it, and the loop compares it against the track length.
			out.Start(ctx.StartPosition, totalLength, totalLength, _song.Track.id, _song.Track, quality);

			byte[] buffer = new byte[bufferSize];
			int read = 0;

			if (Logger.D.IsEnabled)
				Logger.D.Write(this, "RequestStarted", String.format("Set total to startPos %d", out.TotalSent));

			if (Logger.D.IsEnabled)
				Logger.D.Write(this, "", String.format("Start Pos: %d", ctx.StartPosition));

			if (player != null && out != null) {
				if (Logger.D.IsEnabled)
					Logger.D.Write(this, "RequestStarted", String.format("TOTAL %d, LENGTH: %d", out.TotalSent, _song.Track.get_Length()));

				fi = new FileInputStream(f);

				try {

					// Skipping keeps the file position equal to TotalSent. A short skip is only
					// logged, so the position can then lag behind the count.
					if (out.TotalSent > 0) {
						long skipped = fi.skip(out.TotalSent);
						if (skipped != out.TotalSent)
							Logger.Warn.Write(this, "", String.format("Expected to skip %d bytes, but skipped %d bytes", out.TotalSent, skipped));
					}

					boolean exit = false;
					while (!exit) {
						// The loop ends when TotalSent reaches the track length. It also ends when
						// a finished download is shorter than that length and all of its bytes
						// have been sent.
						if (out.TotalSent >= _song.Track.get_Length())
							break;

						long fileLength = f.length();
						boolean downloadedShort = _song.Track.get_IsDownloaded() && fileLength < _song.Track.get_Length();
						if (downloadedShort && out.TotalSent >= fileLength)
							break;

						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("File Size: %d, track length: %d", fileLength, _song.Track.get_Length()));

						// Reads at most one buffer, trimmed so the last read stops exactly at the
						// track length (or at the end of a finished file that is shorter), e.g.
						// 1000 bytes left with an 8192 buffer reads 1000.
						int needToRead = bufferSize;
						if ((_song.Track.get_Length() - out.TotalSent) < needToRead)
							needToRead = (int) (_song.Track.get_Length() - out.TotalSent);
						if (downloadedShort && (fileLength - out.TotalSent) < needToRead)
							needToRead = (int) (fileLength - out.TotalSent);

						// The abort checks before the wait and the read return at once. The ones
						// after the read break out instead, leaving the post-loop check to return.
						if (player.isAborted) {
							if (Logger.I.IsEnabled)
								Logger.I.Write(this, "RequestStarted", String.format("Aborting streamer3, Track was stopped for (%d)  '%s'", id, _song.Track.n));

							if (Logger.Warn.IsEnabled)
								Logger.Warn.Write(this, "", "******** ABORT *************");

							return;
						}

						// The file is still being downloaded: wait until enough data is available
						if ((fileLength - out.TotalSent) < needToRead && fileLength < _song.Track.get_Length()) {
							Thread.sleep(1000);
							continue;
						}

						if (player.isAborted) {
							if (Logger.I.IsEnabled)
								Logger.Warn.Write(this, "RequestStarted", String.format("Aborting streamer3, Track was stopped for (%d)  '%s'", id, _song.Track.n));

							if (Logger.Warn.IsEnabled)
								Logger.Warn.Write(this, "", "******** ABORT *************");

							return;
						}

						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", "Seek to: " + out.TotalSent);

						// read can return fewer bytes than requested, or -1 at end of file.
						read = fi.read(buffer, 0, needToRead);
						if (Logger.D.IsEnabled)
							Logger.D.Write(this, "", String.format("Need to read: %d, Read: %d", needToRead, read));

						if (player.isAborted) {
							if (Logger.I.IsEnabled)
								Logger.I.Write(this, "RequestStarted", String.format("Aborting streamer1, Track was stopped for (%d)  '%s'", id, _song.Track.n));

							break;
						}

						// A chunk is written only when the read filled exactly needToRead.
						// Otherwise the loop exits if TotalSent already reached the length, or
						// sleeps a second and tries again.
						if (read > 0 && needToRead == read) {
							out.WriteBinary(buffer, read);
						} else {
							if (Logger.D.IsEnabled)
								Logger.D.Write(this, "RequestStarted", String.format("Nothing Read.. Wating for data: %s. Total: %d, Length: %d", _song.Track.n, out.TotalSent, _song.Track.get_Length()));
							if (out.TotalSent >= _song.Track.get_Length()) {
								if (Logger.D.IsEnabled)
									Logger.D.Write(this, "RequestStarted", String.format("BREAK. Total read: %d. File Length:%d", out.TotalSent, _song.Track.get_Length()));

								exit = true;
								continue;
							}

							Thread.sleep(1000);
						}

						if (player.isAborted) {
							if (Logger.D.IsEnabled)
								Logger.D.Write(this, "RequestStarted", String.format("Aborting streamer2, Track was stopped for (%d)  '%s'", id, _song.Track.n));

							break;
						}

					}
				} finally {
					// The stream is set to null after closing so the outer finally does not close
					// it a second time.
					if (fi != null) {
						fi.close();
						fi = null;
					}
				}

				// An abort also skips the padding below.
				if (player.isAborted) {
					if (Logger.I.IsEnabled)
						Logger.I.Write(this, "RequestStarted", String.format("Aborting streamer3, Track was stopped for (%d)  '%s'", id, _song.Track.n));

					if (Logger.Warn.IsEnabled)
						Logger.Warn.Write(this, "", "******** ABORT *************");

					return;
				}

				int sendLeft = 0;

				// On API 8 and below, pad the response with zero bytes past the end of the track
				if (Build.VERSION.SDK_INT <= 8 && _song.Track.get_Length() == out.TotalSent && totalLength > out.TotalSent) {
					// For example, totalLength 4,000,000 with a track length of 3,900,000 gives
					// 100,000 + 50,000 = 150,000 bytes to pad. Full zero buffers are written while
					// sendLeft is at least bufferSize, then one last shorter write ends the loop.
					sendLeft = (int) totalLength - (int) _song.Track.get_Length() + 50000;

					byte[] emptyBuffer = new byte[bufferSize];
					while (sendLeft > 0) {

						if (player.isAborted) {
							if (Logger.I.IsEnabled)
								Logger.I.Write(this, "RequestStarted", String.format("Aborting streamer4, Track was stopped for (%d)  '%s'", id, _song.Track.n));

							if (Logger.Warn.IsEnabled)
								Logger.Warn.Write(this, "", "******** ABORT *************");

							return;
						}

						if (sendLeft < bufferSize) {
							out.WriteBinary(emptyBuffer, bufferSize - sendLeft + 1);
							break;
						}

						out.WriteBinary(emptyBuffer, emptyBuffer.length);
						sendLeft -= bufferSize;
					}
				}
			}
		} catch (SocketException sx) {
			if (Logger.I.IsEnabled)
				Logger.I.Write(this, "", sx.getMessage());
		} catch (Exception x) {
			if (Logger.I.IsEnabled)
				Logger.I.Write(x);
			throw x;
		} finally {
			// Close errors are ignored here so that End is still called.
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
				}
			}
			if (out != null)
				out.End();
		}
	}
	
	/**
	 * A positive start position gives a 206 reply whose range comes from WriteRange, with no
	 * Content-Length. Otherwise the reply is 200 with Content-Length set to totalLength. Both
	 * replies name the file after the track id and the streaming format for the chosen quality.
	 * The blank line ends the headers, and Flush sends them before any body bytes.
	 */
	@Override
	public void WriteResponseHeader(HttpStreamerNew.HttpResponse out, long startPosition, long fileLength,
	long totalLength, long trackId, Track song, QualityEnum quality) throws IOException {
		if (startPosition > 0) {
			out.SendStatus("206 Partial content");
			out.WriteHeader("Date", DateUtil.getServerTime());
			out.WriteHeader("Accept-Ranges", "bytes");
			out.WriteRange(startPosition, fileLength, totalLength);
			out.WriteHeader("Host", "127.0.0.1");
			out.WriteHeader("Connection", "keep-alive");
			out.WriteHeader("Content-Type", "audio/" + song.GetStreamingFormat(quality));
			out.WriteHeader("Content-Disposition", String.format("inline; filename=%d.%s", trackId, song.GetStreamingFormat(quality)));
		} else {
			out.SendStatus("200 OK");
			out.WriteHeader("Date", DateUtil.getServerTime());
			out.WriteHeader("Accept-Ranges", "bytes");
			out.WriteHeader("Content-Length", totalLength + "");
			out.WriteHeader("Host", "127.0.0.1");
			out.WriteHeader("Connection", "keep-alive");
			out.WriteHeader("Content-Type", "audio/" + song.GetStreamingFormat(quality));
			out.WriteHeader("Content-Disposition", String.format("inline; filename=%d.%s", trackId, song.GetStreamingFormat(quality)));
		}
		out.WriteLine("");
		out.Flush();
	}

	
	/**
	 * Each chunk is flushed at once. The return value is the caller's new running total; for
	 * example, totalSent 8192 and limit 1000 returns 9192.
	 */
	@Override
	public long WriteBinary (OutputStream stream, long totalSent, byte[] buffer, int limit) throws IOException {
		stream.write(buffer, 0, limit);
		stream.flush();
		totalSent += limit;
		if (Logger.V.IsEnabled)
			Logger.V.Write(this, "WriteBinary", String.format("Send bytes: %d. Total sent: %d", limit, totalSent));
		
		return totalSent;
	}
}
