/*
 * Holds a table booking from the server behind the same BaseBill interface as BillInfo. Its start
 * time joins the booking date and arrival time. Because a booking carries no payment fields, it
 * reports payState 0 and cannot be paid. Among the server fields only state has a setter, so a
 * booking's state can be changed locally.
 */
package com.rallevo.entry;

/**
 * A table booking: bookDate "yyyy-MM-dd", arriveTime "HH:mm", state as AppManager.BOOK_STATE_*.
 */
public class BookInfo implements BaseBill {
	private int id;
	private String branchName;
	private String bookDate;
	private String arriveTime;
	private int number;
	private String tableName;
	private int state;
	private String detail;
	private String week;
	private String month;

	public int getId() {
		return id;
	}

	public String getName() {
		return branchName;
	}

	public String getBranchName() {
		return branchName;
	}

	public String getBookDate() {
		return bookDate;
	}

	public String getArriveTime() {
		return arriveTime;
	}

	public int getNumber() {
		return number;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getStartTime() {
		// Joins the two with a space, giving the same "yyyy-MM-dd HH:mm" shape as BillInfo's
		// createTime.
		return bookDate + " " + arriveTime;
	}

	public String appendDetail(String name) {
		// For example, "A" with arrival "18:30", 4 people and table "T1" gives "A 18:30  4人  T1".
		return name + " " + arriveTime + "  " + number + "人  " + tableName;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String str) {
		detail = str;
	}

	public int getPayState() {
		// Always 0, because a booking has no payment state of its own.
		return 0;
	}

	public boolean getCanPayment() {
		return false;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}
}
