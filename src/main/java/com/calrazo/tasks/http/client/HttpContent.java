/*
 * Abstract request body; subclasses put their bytes onto the given stream.
 */
package com.calrazo.tasks.http.client;

import java.io.IOException;
import java.io.OutputStream;

public abstract class HttpContent {
    public abstract void writeTo(OutputStream out) throws IOException;
}
