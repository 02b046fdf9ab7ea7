package com.rallevo.util;

/**
 * The ids in the restaurants' QR codes are written in base 62 (digits, then a-z, then A-Z).
 */
public class Base62Decode {
	private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * The decimal value of text, e.g. "00000z" gives "35"; a character outside the digits, or a value
	 * beyond an int (no id is), throws.
	 */
	public static String decode(String text) {
		long value = 0;
		for (int i = 0; i < text.length(); i++) {
			int digit = DIGITS.indexOf(text.charAt(i));
			if (digit < 0) {
				throw new IllegalArgumentException("not base 62: " + text);
			}
			value = value * 62 + digit;
			if (value > Integer.MAX_VALUE) {
				throw new IllegalArgumentException("not an id: " + text);
			}
		}
		return String.valueOf(value);
	}
}
