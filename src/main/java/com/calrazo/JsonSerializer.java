/*
 * Delegates to a fresh default Gson on every call; a null value yields the text null.
 */
package com.calrazo;

import com.google.gson.Gson;

/**
 * Turns any object into JSON text; a String becomes a quoted JSON string and arrays become JSON
 * arrays.
 */
public class JsonSerializer {

	public static String Serialize(Object value) {
		return new Gson().toJson(value);
	}
}
