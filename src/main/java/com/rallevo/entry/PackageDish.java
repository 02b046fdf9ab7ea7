package com.rallevo.entry;

/**
 * A dish of a set-meal category: amount is what a fixed category gives, orderCount what the guest
 * chose in a custom one.
 */
public class PackageDish {
	private int dishId;
	private int amount;
	private String unit;
	private String name;
	private int orderCount;

	public int getDishId() {
		return dishId;
	}

	public void setDishId(int dishId) {
		this.dishId = dishId;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderCount() {
		return orderCount;
	}

	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}
}
