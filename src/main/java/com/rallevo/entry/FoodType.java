package com.rallevo.entry;

/**
 * A cuisine; lists show its name.
 */
public class FoodType {
	private String name;

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
