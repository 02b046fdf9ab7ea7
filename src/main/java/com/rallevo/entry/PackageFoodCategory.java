package com.rallevo.entry;

import java.util.List;

/**
 * A category of a set meal: a fixed one holds its dishes as they are, a custom one (isCustom)
 * lets the guest choose maxNumber dishes from it.
 */
public class PackageFoodCategory {
	private int id;
	private String name;
	private int maxNumber;
	public boolean isCustom;
	private List<PackageDish> dishes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxNumber() {
		return maxNumber;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	public List<PackageDish> getDishes() {
		return dishes;
	}

	public void setDishes(List<PackageDish> dishes) {
		this.dishes = dishes;
	}
}
