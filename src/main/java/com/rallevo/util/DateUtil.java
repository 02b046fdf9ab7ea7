package com.rallevo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/** The day of the month with two digits, "05" for the fifth. */
	public static String fomatToDD(Date date) {
		return new SimpleDateFormat("dd", Locale.CHINESE).format(date);
	}
}
