/*
 * Holds an IsLocked flag and an accompanying Message string.
 */
package com.calrazo.homedj.Model;

@SuppressWarnings("unused")
public class VersionResponse {
    public boolean IsLocked;

    public String Message;
}
