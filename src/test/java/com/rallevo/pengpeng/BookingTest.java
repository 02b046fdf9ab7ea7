/*
 * Tests table booking from a branch's detail screen: choosing date, time and party size, picking a
 * table, confirming, then finding the booking on the account screen. It also covers the refusals
 * of a past time by the app and by the server. The @Before moves the JVM's default time zone so
 * local time is about 21:30. That makes every book time of today past and every one of tomorrow
 * still to come. The @After restores the zone, because the default zone is global to the JVM. The
 * helpers find a calendar page by the day number in its first cell, tell the chosen cell by the
 * drawable its background came from, and read table names and tabs from the table pick screen.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.rallevo.entry.Table;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking a table from a branch's book button. */
public class BookingTest extends ScreenTest {
	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	private TimeZone zone;

	/**
	 * Runs the app and the server in a zone where it is now about 21:30, so that every book time of
	 * today (the last is 20:30) has passed and every one of tomorrow is still to come.
	 */
	@Before
	public void evening() {
		// The zone is saved here so restoreZone can put it back.
		zone = TimeZone.getDefault();
		// Epoch milliseconds carry no zone. So minutes since the epoch, taken modulo 1440, give
		// the current UTC time of day in minutes.
		long minuteOfDay = System.currentTimeMillis() / 60000 % 1440;
		// This is the offset that makes local time 21:30, which is 1290 minutes. The double modulo
		// folds it into 0..1439 because Java's % keeps a negative sign. For example, at 03:00 UTC
		// (180) it gives 1110.
		long offset = ((21 * 60 + 30 - minuteOfDay) % 1440 + 1440) % 1440;
		// Offsets over twelve hours are taken the other way round. 1110 becomes -330, GMT-05:30,
		// where 180 - 330 wraps to 1290 as well, so the offset stays within ±12:00.
		if (offset > 720) {
			offset -= 1440;
		}
		// This builds a custom ID such as GMT-05:30. The sign comes from offset; the hours and
		// minutes come from its absolute value, padded to two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A logged-in member on the detail screen of branch id, reached as the lists reach it. */
	private BranchItemActivity branch(int id) throws Exception {
		// Login, the saved city and the current branch are all set before the launch, as the lists
		// set them. The name field filling in marks the end of loading.
		logIn(HomeTest.PHONE);
		LogicManager.getInstance().saveCity("上海");
		AppManager.currentBranchInfo = LogicManager.getInstance().getBranchList(id);
		BranchItemActivity branch = launch(BranchItemActivity.class);
		waitFor(() -> text(branch, R.id.branch_item_name).length() > 0);
		return branch;
	}

	private static Calendar day(int fromToday) {
		Calendar day = Calendar.getInstance();
		// add rolls the month and year over, so day(1) on the last day of a month falls on the
		// first of the next.
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		return day;
	}

	/** The cells of calendar page 0 or 1, found by the day their first cell shows. */
	private static ViewGroup page(BookActivity book, int page) {
		Calendar first = day(0);
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. So this steps back to this week's
		// Sunday, then 14 days per page. On a Wednesday (4), page 0 starts 3 days back and page 1
		// starts 11 days ahead.
		first.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - first.get(Calendar.DAY_OF_WEEK) + 14 * page);
		String dd = String.format("%02d", first.get(Calendar.DAY_OF_MONTH));
		ViewPager pager = (ViewPager) book.findViewById(R.id.calendar_view_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup grid = (ViewGroup) pager.getChildAt(i);
			// The pager can hold other pages too. A page is taken only when it has 14 cells and
			// its first cell shows the expected two-digit day.
			if (grid.getChildCount() == 14 && dd.equals(dayText(grid.getChildAt(0)))) {
				return grid;
			}
		}
		throw new AssertionError("no calendar page starting on " + dd);
	}

	/** The chosen day shows the checked (green) background. */
	private static boolean highlighted(View cell) {
		// getCreatedFromResId tells which drawable resource the background was inflated from.
		return shadowOf(cell.findViewById(R.id.calendar_item).getBackground())
				.getCreatedFromResId() == R.drawable.selector_calendar_item_checked;
	}

	private static String dayText(View cell) {
		return ((TextView) cell.findViewById(R.id.calendar_item_day)).getText().toString();
	}

	private static List<String> tables(TablePickActivity pick) {
		ListAdapter adapter = ((GridView) pick.findViewById(R.id.tab_gridview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Names are read in the grid adapter's order, the order the tables show in.
			names.add(((Table) adapter.getItem(i)).getName());
		}
		return names;
	}

	private static void tab(TablePickActivity pick, String name) {
		ViewGroup tabs = (ViewGroup) pick.findViewById(R.id.tab_contain);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Tabs are buttons matched by their exact text. The first match is clicked; with no
			// match the test fails.
			if (((Button) tabs.getChildAt(i)).getText().toString().equals(name)) {
				tabs.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	@Test
	public void bookATableForTomorrowAndFindItInTheAccount() throws Exception {
		BranchItemActivity branch = branch(1);
		click(branch, R.id.btn_book);
		BookActivity book = follow(branch, BookActivity.class);
		waitFor(() -> ((ViewPager) book.findViewById(R.id.calendar_view_pager)).getChildCount() > 0);
		// the middle book time and the middle people count, moved with the up/down buttons
		assertEquals("17:30", text(book, R.id.time_text));
		assertEquals("6", text(book, R.id.number_text));
		// label_time and label_number step one way and the down buttons the other. One label_time
		// tap takes 17:30 to 17:00, and two time_down taps reach 18:00. Nine label_number taps
		// leave 2, and two number_down taps make it 4.
		click(book, R.id.label_time);
		assertEquals("17:00", text(book, R.id.time_text));
		click(book, R.id.time_down);
		click(book, R.id.time_down);
		for (int i = 0; i < 9; i++) {
			click(book, R.id.label_number);
		}
		assertEquals("2", text(book, R.id.number_text));
		click(book, R.id.number_down);
		click(book, R.id.number_down);
		assertEquals("18:00", text(book, R.id.time_text));
		assertEquals("4", text(book, R.id.number_text));

		Calendar tomorrow = day(1);
		// DAY_OF_WEEK - 1 is today's cell on page 0, from 0 for Sunday to 6 for Saturday. So today
		// + 1, at most 7, is tomorrow and is always on page 0.
		int today = day(0).get(Calendar.DAY_OF_WEEK) - 1;
		page(book, 0).getChildAt(today + 1).findViewById(R.id.calendar_item).performClick();
		// The booking screen writes the date with 年月日 and the weekday from WEEK, indexed the same
		// way as the cells.
		String date = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE).format(tomorrow.getTime());
		String week = WEEK[tomorrow.get(Calendar.DAY_OF_WEEK) - 1];
		assertEquals(date + "(" + week + ")", text(book, R.id.date_text));
		waitFor(() -> highlighted(page(book, 0).getChildAt(today + 1)));
		assertFalse(highlighted(page(book, 0).getChildAt(today)));

		click(book, R.id.btn_next);
		TablePickActivity pick = follow(book, TablePickActivity.class);
		ViewGroup tabs = (ViewGroup) pick.findViewById(R.id.tab_contain);
		// The pick screen has three tabs with 全部 first. 全部 shows nine tables and 包间 three, and
		// going back to 全部 restores all nine.
		waitFor(() -> tabs.getChildCount() == 3);
		assertEquals("全部", ((Button) tabs.getChildAt(0)).getText().toString());
		assertEquals(9, tables(pick).size());
		tab(pick, "包间");
		assertEquals(Arrays.asList("牡丹厅", "芙蓉厅", "海棠厅"), tables(pick));
		tab(pick, "全部");
		assertEquals(9, tables(pick).size());
		tab(pick, "包间");
		GridView grid = (GridView) pick.findViewById(R.id.tab_gridview);
		// This takes position 0 of the 包间 tab, 牡丹厅.
		grid.performItemClick(null, 0, 0);

		CompleteBookActivity complete = follow(pick, CompleteBookActivity.class);
		// The confirmation screen shows the date in yyyy-MM-dd form, the time, the count with 人
		// and the table.
		String isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(tomorrow.getTime());
		assertEquals(AppManager.currentBranchInfo.getName(), text(complete, R.id.res_text));
		assertEquals(isoDate, text(complete, R.id.cal_text));
		assertEquals("18:00", text(complete, R.id.bowl_text));
		assertEquals("4人", text(complete, R.id.num_text));
		assertEquals("牡丹厅", text(complete, R.id.table_text));
		click(complete, R.id.btn_submit_book);
		waitFor(() -> {
			idleFor(100); // the answer's toast shows, then home opens 700 ms later
			return "预定成功".equals(toast()) && shadowOf(complete).peekNextStartedActivity() != null;
		});
		HomeActivity2 home = follow(complete, HomeActivity2.class);
		// Home is reopened with FLAG_ACTIVITY_CLEAR_TOP, and the confirmation screen finishes.
		assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(complete.isFinishing());

		// the table is taken at that time
		TablePickActivity again = launch(TablePickActivity.class, pick.getIntent());
		// A new pick screen with the same intent lists eight tables, because the booked one is
		// taken for that date and time.
		waitFor(() -> tables(again).size() == 8);
		assertFalse(tables(again).contains("牡丹厅"));

		// The test waits for home to load its city before going to the account screen.
		waitFor(() -> AppManager.currentCity != null);
		click(home, R.id.group_item_person);
		AccountActivity account = follow(home, AccountActivity.class);
		waitFor(() -> text(account, R.id.book_item_one).equals(AppManager.currentBranchInfo.getName()));
		// The account line writes the day without 日, unlike the booking screen's date line.
		String line = new SimpleDateFormat("yyyy年MM月dd", Locale.CHINESE).format(tomorrow.getTime());
		assertEquals(line + "(" + week + ")  4人 18:00", text(account, R.id.book_item_two));
	}

	@Test
	public void calendarPagesDisablePastDaysAndAPastTimeIsRefused() throws Exception {
		BranchItemActivity branch = branch(3);
		click(branch, R.id.btn_book);
		BookActivity book = follow(branch, BookActivity.class);
		waitFor(() -> ((ViewPager) book.findViewById(R.id.calendar_view_pager)).getChildCount() > 0);
		// page 0: the fortnight from this week's Sunday, today marked, the days before it disabled
		int today = day(0).get(Calendar.DAY_OF_WEEK) - 1;
		// Cell i is i - today days from today. Only today's cell shows the today marker and starts
		// highlighted, and every cell before it is disabled.
		ViewGroup first = page(book, 0);
		for (int i = 0; i < 14; i++) {
			View cell = first.getChildAt(i);
			assertEquals(String.format("%02d", day(i - today).get(Calendar.DAY_OF_MONTH)), dayText(cell));
			assertEquals("cell " + i, i == today ? View.VISIBLE : View.INVISIBLE,
					cell.findViewById(R.id.calendar_item_today).getVisibility());
			assertEquals("cell " + i, i >= today, cell.findViewById(R.id.calendar_item).isEnabled());
			assertEquals("cell " + i, i == today, highlighted(cell));
		}
		// Page 1 carries on 14 days later, and all its cells are enabled.
		ViewGroup second = page(book, 1);
		for (int i = 0; i < 14; i++) {
			assertEquals(String.format("%02d", day(14 + i - today).get(Calendar.DAY_OF_MONTH)),
					dayText(second.getChildAt(i)));
			assertTrue(second.getChildAt(i).findViewById(R.id.calendar_item).isEnabled());
		}

		// this branch's own book times; today every one of them has passed
		assertEquals("19:00", text(book, R.id.time_text));
		// Branch 3 opens on 19:00. Five label_time taps stop at 17:00, its first time, where
		// half-hour steps would reach 16:30. Eight time_down taps stop at 20:30, its last, where
		// half-hour steps would reach 21:00.
		for (int i = 0; i < 5; i++) {
			click(book, R.id.label_time);
		}
		assertEquals("17:00", text(book, R.id.time_text));
		for (int i = 0; i < 8; i++) {
			click(book, R.id.time_down);
		}
		assertEquals("20:30", text(book, R.id.time_text));
		// The chosen day is still today, and with local time at about 21:30, 20:30 has passed. So
		// the screen refuses with a toast and starts nothing.
		click(book, R.id.btn_next);
		assertEquals("预定时间不能早于当前时间", toast());
		assertNull(shadowOf(book).getNextStartedActivity());

		// and the server refuses the tables of a past time
		Intent past = new Intent(app(), TablePickActivity.class).putExtra("time",
				new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(new Date()))
				.putExtra("hourse", "20:30").putExtra("number", "4");
		// The pick screen is started directly with today's date and 20:30, so only the server can
		// refuse. Its answer shows in the tip text and no tables are listed.
		TablePickActivity pick = launch(TablePickActivity.class, past);
		waitFor(() -> text(pick, R.id.tip_text).equals("预定时间不能早于当前时间"));
		assertEquals(0, tables(pick).size());
	}
}
