/*
 * Session data returned by authentication: key, subscriber as an int, and name.
 */
package com.calrazo.homedj.lastfm;

public class AuthSession {
    public String key;
    public int subscriber;
    public String name;

    public AuthSession() {
    }
}
