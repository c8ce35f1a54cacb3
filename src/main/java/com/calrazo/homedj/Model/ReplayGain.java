/*
 * Serializable data holder with one string, one boolean and three float fields; it has no logic.
 */
package com.calrazo.homedj.Model;

import java.io.Serializable;

public class ReplayGain implements Serializable {
	private static final long serialVersionUID = -5626790942011173844L;
	public String f;
	
	public boolean c;
	public float g;
	
	public float m;
	public float v;
	
}
