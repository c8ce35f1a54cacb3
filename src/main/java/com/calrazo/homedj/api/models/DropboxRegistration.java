/*
 * Plain data holder with three public string fields and no logic.
 */
package com.calrazo.homedj.api.models;

public class DropboxRegistration {
    public String e;
    public String id;
    public String n;
}
