package com.calrazo.homedj.Model;

/**
 * Track result returned by the server; the short field names are the JSON keys.
 */
public class TrackResponse {

    /**
     * The error text; em, et and es back ErrorMessage, ErrorType and StackTrace respectively.
     */
    public String em;

    public String es;

    public String et;

    public Track[] v;

    public int c;

    public String ErrorMessage() {
        return this.em;
    }

    public String ErrorType() {
        return this.et;
    }

    public String StackTrace() {
        return this.es;
    }

    public Track[] Value() {
        return this.v;
    }

    public int Count() {
        return this.c;
    }
}
