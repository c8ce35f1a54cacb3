/*
 * Request body that Gson serializes for user-name checks and registration.
 */
package com.calrazo.homedj.Security;

public class LoginInfo {
    public String UserName;
    public String Password;
    public String OrderID;
    public DeviceInformation Device;
}
