package com.rallevo.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Pages of the booking calendar: page 0 holds the fortnight that starts on the Sunday of the
 * current week, each further page the next fortnight.
 */
public class CalendarUtil {

	/** The first day (midnight) of page position. */
	public static Date getDateByPosition(int position) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - calendar.get(Calendar.DAY_OF_WEEK) + 14 * position);
		return calendar.getTime();
	}

	/** The day position days after date. */
	public static Date getDayByPosition(Date date, int position) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, position);
		return calendar.getTime();
	}
}
