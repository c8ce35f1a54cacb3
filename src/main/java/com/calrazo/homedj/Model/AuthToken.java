/*
 * Plain holder of fields describing an authentication result and the server and connection options
 * it refers to.
 */
package com.calrazo.homedj.Model;

public class AuthToken{
	public String UserToken;
	public String ServerToken;
	public String ServerIpAddress;
	public int ServerTcpPort;
	public int ErrorCode;
	public String FriendId;
	public boolean IsRelay;
	public boolean AllowDownload;
	public boolean CloudAccess;
	public boolean HomeServerConnected;
}
