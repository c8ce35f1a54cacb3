/*
 * Contract for a client that fetches an image by URL, with proxy and certificate-error settings
 * and a count of operations.
 */
package com.calrazo.tasks.http.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public interface IImageClient {

    void ignoreCertificateErrors();
    void setProxy(String url, Integer port);

    int getOperations();
    ImageResponse getImage(URL url) throws MalformedURLException, IOException, URISyntaxException;
}
