/*
 * Global holder for the image client; instance stays null until assigned.
 */
package com.calrazo.tasks.http.client;

public class ImageClient {
    public static IImageClient instance;
}
