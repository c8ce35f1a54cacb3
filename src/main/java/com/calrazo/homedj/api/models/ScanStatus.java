/*
 * Pairs an array of status items with an integer total; no code keeps the two in step.
 */
package com.calrazo.homedj.api.models;

public class ScanStatus {
    public ScanStatusItem[] Statuses;
    public int Total;
}
