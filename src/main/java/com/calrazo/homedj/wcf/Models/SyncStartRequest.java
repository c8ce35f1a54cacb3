/*
 * Carries only the device id and user token, as public fields.
 */
package com.calrazo.homedj.wcf.Models;

/**
 * Announces the start of a playlist sync.
 */
public class SyncStartRequest {
	public String v; // device id
	public String t; // user token
}
