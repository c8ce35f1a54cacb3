/*
 * Plain public fields; headers is a list of pairs, so a name may repeat.
 */
package com.calrazo.tasks.http.client;

import com.calrazo.tasks.KeyValuePair;

import java.util.List;

/**
 * Status, headers and text body of one REST reply.
 */
public class RestResponse {
    public int statusCode;
    public List<KeyValuePair> headers;
    public String body;
}
