/*
 * Global holder for the REST client; instance stays null until assigned.
 */
package com.calrazo.tasks.http.client;

public class RestClient {
    public static IRestClient instance;
}
