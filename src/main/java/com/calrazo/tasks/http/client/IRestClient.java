/*
 * Contract for an HTTP client with GET, POST, PUT and DELETE calls. Each call takes a URL plus
 * query-string and header pairs and returns a RestResponse, and POST and PUT also take a body that
 * an HttpContent writes. Setup methods cover the proxy, ignoring certificate errors and turning on
 * the content log, and getOperations reports a count.
 */
package com.calrazo.tasks.http.client;

import com.calrazo.tasks.KeyValuePair;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public interface IRestClient {

    void ignoreCertificateErrors();

    void setProxy(String url, Integer port);

    void activateContentLog();

    int getOperations();

    RestResponse get(URL url, List<KeyValuePair> queryString, List<KeyValuePair> headers) throws IOException, URISyntaxException;
    RestResponse post(URL url, List<KeyValuePair> queryString, List<KeyValuePair> headers, HttpContent body) throws IOException, URISyntaxException;
    RestResponse put(URL url, List<KeyValuePair> queryString, List<KeyValuePair> headers, HttpContent body) throws IOException, URISyntaxException;
    RestResponse delete(URL url, List<KeyValuePair> queryString, List<KeyValuePair> headers) throws IOException, URISyntaxException;
}
