package com.rallevo.entry;

/**
 * A news item of a city. type: 1 new dish, 2 recommendation, 3 and 4 member news, 5 new branch.
 */
public class Flower {
	private String content;
	private int type;
	private int branchId;
	private String time;

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	public int getBranchId() {
		return branchId;
	}

	public String getTime() {
		return time;
	}
}
