/*
 * Plain data holder with a message string and a type string.
 */
package com.calrazo.homedj.api.models;

public class ScanStatusItem {
    public String Message;
    public String Type;
}
