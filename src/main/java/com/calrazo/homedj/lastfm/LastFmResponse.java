/*
 * Base response shape carrying the service's error and message fields.
 */
package com.calrazo.homedj.lastfm;

public class LastFmResponse {
    public String error;
    public String message;

    public LastFmResponse() {
    }
}
