/*
 * Authentication response that adds a session to the shared error and message fields.
 */
package com.calrazo.homedj.lastfm;

public class AuthResponse extends LastFmResponse {
    public AuthSession session;

    public AuthResponse() {
    }
}
