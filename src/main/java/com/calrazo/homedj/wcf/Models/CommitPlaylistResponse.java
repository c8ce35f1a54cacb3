package com.calrazo.homedj.wcf.Models;

/**
 * Reply of CommitPlaylist; no field of it is read.
 */
public class CommitPlaylistResponse {
}
