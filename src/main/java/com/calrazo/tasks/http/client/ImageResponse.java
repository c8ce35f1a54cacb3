/*
 * Plain public fields with no logic; the caller fills all three.
 */
package com.calrazo.tasks.http.client;

/**
 * Status, content type and raw bytes of one image reply.
 */
public class ImageResponse {
    public int statusCode;
    public String contentType;
    public byte[] data;
}
