/*
 * Track with added integer Pos and Status fields, keeping serialVersionUID.
 */
package com.calrazo.homedj.Model;

public class ShuffledTrack extends Track {
    private static final long serialVersionUID = 1L;
    public int Pos;
    public int Status;
}
