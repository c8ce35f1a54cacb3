/*
 * Plain data holder pairing a Dropbox id string with a token string.
 */
package com.calrazo.homedj.Model.dropbox;

public class RevokeRequest {
    public String DropboxId;
    public String Token;
}
