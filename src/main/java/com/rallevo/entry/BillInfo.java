/*
 * Holds one order bill as the server sends it, behind the BaseBill interface it shares with
 * BookInfo. getName and getStartTime map to the branch name and creation time, so history lists
 * can treat bills and bookings alike. detail, week and month have setters, so they can be filled
 * in after parsing.
 */
package com.rallevo.entry;

import java.util.List;

/**
 * A bill as the server keeps it: createTime "yyyy-MM-dd HH:mm", state as
 * AppManager.BILL_STATE_*, payState as AppManager.NOT_PAID/PAID/REFUND, dishesJson its dishes.
 */
public class BillInfo implements BaseBill {
	private int id;
	private String branchName;
	private int number;
	private String createTime;
	private int dishCount;
	private float dishPrice;
	private int state;
	private int payState;
	private boolean canPayment;
	/**
	 * The bill's dishes as Food objects.
	 */
	private List<Food> dishesJson;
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

	public int getNumber() {
		return number;
	}

	public String getCreateTime() {
		return createTime;
	}

	public int getDishCount() {
		return dishCount;
	}

	public float getDishPrice() {
		return dishPrice;
	}

	public int getState() {
		return state;
	}

	public int getPayState() {
		return payState;
	}

	public boolean getCanPayment() {
		return canPayment;
	}

	public List<Food> getDishesJson() {
		return dishesJson;
	}

	/**
	 * Same value as getCreateTime, because a bill starts when it is created.
	 */
	public String getStartTime() {
		return createTime;
	}

	public String appendDetail(String name) {
		// Uses the given name, not branchName. For example, "A" with 4 people, 6 dishes and 128.5
		// gives "A  4人  6份菜  128.5元". The float uses Java's default text form, so 128 shows as
		// "128.0".
		return name + "  " + number + "人  " + dishCount + "份菜  " + dishPrice + "元";
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String str) {
		detail = str;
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
