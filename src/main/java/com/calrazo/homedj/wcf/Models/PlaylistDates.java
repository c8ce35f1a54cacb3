package com.calrazo.homedj.wcf.Models;

/**
 * One entry of the GetDates reply; no field of it is read.
 */
public class PlaylistDates {
}
