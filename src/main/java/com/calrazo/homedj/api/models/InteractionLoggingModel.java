/*
 * Plain data holder with four public string fields and no methods.
 */
package com.calrazo.homedj.api.models;

public class InteractionLoggingModel {
    public String ContextName;
    public String DeviceId;
    public String Ops;
    public String Parms;
}
