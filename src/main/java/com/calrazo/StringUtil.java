/*
 * Static string helpers for joining values, making file-name-safe text, formatting durations and
 * sizes, and stripping extensions; md5 reuses NormalizeToFileName.
 */
package com.calrazo;

import android.annotation.SuppressLint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	/**
	 * Each of these characters, including dot, slash, quotes, CR and LF, becomes '_' in
	 * NormalizeToFileName.
	 */
	final static private String ReservedChars = "~|\\?*<\":>+[]/'.\r\n";

	public static String CRLF = System.getProperty("line.separator");
	/**
	 * Built from CRLF, so it must stay declared after it, since static fields initialize in order.
	 */
	public static String CRLF2 = StringUtil.CRLF + StringUtil.CRLF;

	/**
	 * Returns null, not an empty string, for no values; otherwise e.g. join(",", "a", "b") gives
	 * "a,b".
	 */
	public static String join(String delimiter, String... data) {
		int length = data.length;
		if (length == 0)
			return null;
		StringBuilder out = new StringBuilder();
		out.append(data[0]);
		for (int x = 1; x < length; ++x)
			out.append(delimiter).append(data[x]);
		return out.toString();
	}

	public static String join(String delimiter, long... data) {
		int length = data.length;
		if (length == 0)
			return null;
		StringBuilder out = new StringBuilder();
		out.append(data[0]);
		for (int x = 1; x < length; ++x)
			out.append(delimiter).append(data[x]);
		return out.toString();
	}

	/**
	 * Replaces characters one for one, so length is kept, then cuts to 128; e.g. "a/b.mp3" gives
	 * "a_b_mp3". The result is a StringBuffer when short enough and a String after truncation.
	 */
	public static CharSequence NormalizeToFileName(String input) {

		CharSequence sequence = new StringBuffer(input.length());

		StringBuffer buf = (StringBuffer) sequence;

		for (int i = 0; i < input.length(); i++) {

			char key = input.charAt(i);

			if (ReservedChars.indexOf(key) < 0) {
				buf.append(key);
			} else {
				buf.append('_');
			}
		}

		//Truncate names longer than 128 characters.
		if (buf.length() > 128)
			sequence = buf.substring(0, 128);

		return sequence;
	}


	/**
	 * The pattern is compiled on every call and must match the whole input, not just part of it.
	 */
	public static boolean IsMatch(String input, String regex){

		Pattern p = Pattern.compile(regex);

		Matcher matcher = p.matcher(input);

		return matcher.matches();
	}

	/**
	 * Hours appear only from 3600 up, e.g. 3725 gives "01:02:05" and 45 gives "00:45"; hours are
	 * not wrapped, so 360000 gives "100:00:00".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String SecondsToTime(int seconds){

		String  playTime = "";

		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");

		int calcSeconds = seconds;

		if(calcSeconds  >= 3600){
			int hrs = calcSeconds/3600;
			calcSeconds = calcSeconds%3600;
			if(hrs < 10){
				playTime += "0" + hrs ;
			} else {
				playTime += hrs ;
			}
			playTime += ":";
		}

		if(calcSeconds >= 60){
			int min = calcSeconds/60;
			if(min < 10){
				playTime += "0" + min;
			} else {
				playTime += min;
			}
			playTime += ":";
			calcSeconds = calcSeconds%60 ;
		} else {
			playTime += "00:";
		}

		// Calculate fields
		int sc = calcSeconds;

		if(sc < 10){
			playTime += "0" + sc;
		} else {
			playTime += sc;
		}

		return playTime;
	}

	/**
	 * Converts seconds to XX hr, YY min
	 */
	public static String SecondsToLongString(int seconds){
		String time = "";

		// Leftover seconds are dropped and hours omitted when zero, e.g. 3725 gives "1 hr, 2 min"
		// and 45 gives "0 min".
		int hrs = seconds/3600;
		int min = seconds%3600/60;

		if(hrs > 0){
			time = hrs + " hr, ";
		}

		time += min + " min";

		return time;
	}


	/**
	 * Converts seconds to XX:YY:ZZ
	 */
	public static String SecondsToShortString(int seconds){

		// Three forms: 45 gives "45 sec.", 125 gives "02:05", 3725 gives "01:02:05".
		String hrs = String.format(Locale.US, "%02d", seconds / 3600);
		String min = String.format(Locale.US, "%02d", seconds % 3600 / 60);
		String sec = String.format(Locale.US, "%02d", seconds % 60);

		String playTime = "";

		if(seconds < 3600){
			if(seconds < 60){
				playTime = sec + " sec.";
			} else {
				playTime = min + ":" + sec ;
			}
		} else {
			playTime = hrs + ":" + min + ":" + sec ;
		}

		return playTime;
	}

	/**
	 * Converts file length value to MB
	 */

	@SuppressLint("DefaultLocale")
	public static String ToMBText(int length){
		// Divides by 1,000,000 and pads to width 10 using the default locale's decimal mark, e.g.
		// 2,500,000 gives "      2.50 MB".
		double len =(double) (length) / 1E06;

		return String.format("%10.2f MB", len);
	}

	/**
	 * Inputs over 255 characters are cut to their first 255, then NormalizeToFileName caps the
	 * result at 128.
	 */
	public static CharSequence md5(String text) {

		CharSequence seq;

		if (text.length() > 255) {
			seq = StringUtil.NormalizeToFileName(text.substring(0, 255));
		} else {
			seq = StringUtil.NormalizeToFileName(text);
		}

		return seq;

	}

	/**
	 * Checks the file system: a directory keeps its full name; a name whose only dot is its first
	 * character stays whole; otherwise the last dot and what follows go, e.g. "a.b.mp3" gives
	 * "a.b".
	 */
	public static String removeExtention(String filePath) {
		File f = new File(filePath);
		String name;
		if (f.isDirectory()) name = f.getName();

		else {
			// get filename without extension
			name = f.getName();
			if (name.startsWith(".") && name.lastIndexOf('.') == name.indexOf('.'));
			else if (name.contains(".")) name = name.substring(0, name.lastIndexOf('.')); // strip extension
		}
		return name;
	}
}
