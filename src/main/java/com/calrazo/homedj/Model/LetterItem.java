/*
 * Pairs a letter string with a count; a plain data holder.
 */
package com.calrazo.homedj.Model;

public class LetterItem {
	public String Letter;
	public int Count;
}
