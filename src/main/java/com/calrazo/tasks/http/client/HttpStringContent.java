/*
 * Request body that encodes a string to bytes once, when it is built, then writes those bytes and
 * flushes the stream.
 */
package com.calrazo.tasks.http.client;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class HttpStringContent extends HttpContent {
    public HttpStringContent(String content, String encoding) throws UnsupportedEncodingException {
        // An unknown encoding name fails here with UnsupportedEncodingException, not later in
        // writeTo.
        this.content = content.getBytes(encoding);
    }
    protected final byte[] content;

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
        out.flush();
    }
}
