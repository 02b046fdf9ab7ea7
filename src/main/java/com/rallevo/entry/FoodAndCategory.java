package com.rallevo.entry;

/**
 * A dish named by a popular-dish list.
 */
public class FoodAndCategory {
	private int id;

	public int getId() {
		return id;
	}
}
