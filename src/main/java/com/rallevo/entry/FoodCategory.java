package com.rallevo.entry;

/**
 * A menu category; count is how many of its dishes the bill holds.
 */
public class FoodCategory {
	private int id;
	private String name;
	private int count;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
