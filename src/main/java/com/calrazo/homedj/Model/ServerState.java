package com.calrazo.homedj.Model;

/**
 * Status counters reported by the server for one component; field names follow its JSON keys.
 */
public class ServerState {
    public String Status;
    public int TrackCount;

    /// <summary>
    /// The number of songs still to be analyzed
    /// </summary>
    public int SongsToValidate;

    /// <summary>
    /// The number of songs whose analysis is complete
    /// </summary>
    public int MixableSongs;
}
