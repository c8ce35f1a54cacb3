/*
 * Callbacks through which HttpStreamerNew delegates request handling: RequestStarted serves a
 * whole connection, WriteResponseHeader writes headers for HttpResponse.Start, and WriteBinary
 * writes body bytes and returns the updated total sent.
 */
package com.calrazo.homedj.HttpServer;

import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.QualityEnum;

import java.io.IOException;
import java.io.OutputStream;

interface RequestListener
{
    void RequestStarted(HttpStreamerNew.HttpContext http, int sendBufferSize) throws Exception, ServerDataRequestException;

    long WriteBinary(OutputStream outputStream, long totalSent, byte[] buffer, int count) throws IOException;

    void WriteResponseHeader(HttpStreamerNew.HttpResponse outputStream, long startPos, long fileLength, long trackLength, long trackId, Track player, QualityEnum quality) throws IOException;

}
