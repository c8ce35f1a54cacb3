/*
 * Plain request holder with a user name, a token and a device id; it has no logic.
 */
package com.calrazo.homedj.Model;

public class RemoveComputerSongsRequest {
	public String UserName;
	public String Token;
	public String DeviceId;
}
