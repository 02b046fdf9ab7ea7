package com.rallevo.util;

import android.util.Base64;

/**
 * Table codes that carry "branch;table;name;..." in Base64.
 */
public class Base64Decode {

	/** The bytes of a Base64 text; malformed text throws IllegalArgumentException. */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
