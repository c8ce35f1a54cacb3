package com.calrazo.homedj.Model;

/**
 * Shuffle result returned by the server; the short field names are the JSON keys.
 */
public class ShuffleResponse {

    /**
     * Holds the error text; ErrorMessage, ErrorType and StackTrace read em, et and es
     * respectively, not in field order.
     */
    public String em;

    public String es;

    public String et;

    public ShuffledTrack[] v;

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

    public ShuffledTrack[] Value() {
        return this.v;
    }

    public int Count() {
        return this.c;
    }
}
