/*
 * Plain field holder for the phone, network, screen and software details that
 * SecurityToken.SetDeviceInfo fills and that login requests send as JSON inside LoginInfo.
 */
package com.calrazo.homedj.Security;

public class DeviceInformation {
    public int PhoneType;
    public int NetworkType;
    public float  ScreenDensity;
    public int ScreenWidth;
    public int ScreenHeight;
    public String DeviceID;
    public String PhoneNumber;
    public String Model;
    public String Device;
    public String NetworkOperatorName;
    public String SimSerialNumber;
    public String SimOperatorName;
    public String SubscriberId;
    public String NetworkOperator;
    public String NetworkCountryIso;
    public String DeviceSoftwareVersion;
    public String SimCountryIso;
    public String SoftwareVersion;
}
