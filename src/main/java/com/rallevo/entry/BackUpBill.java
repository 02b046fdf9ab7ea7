package com.rallevo.entry;

import java.util.List;

/**
 * The menu and bill of the branch last ordered from, kept while the guest leaves the menu.
 */
public class BackUpBill {
	private Bill bill;
	private List<Food> foods;
	private List<FoodCategory> categories;
	private BranchInfo branchInfo;

	public void clear() {
		bill = null;
		foods = null;
		categories = null;
		branchInfo = null;
	}

	public Bill getBill() {
		return bill;
	}

	public void setBill(Bill bill) {
		this.bill = bill;
	}

	public List<Food> getFoods() {
		return foods;
	}

	public void setFoods(List<Food> foods) {
		this.foods = foods;
	}

	public List<FoodCategory> getCategories() {
		return categories;
	}

	public void setCategories(List<FoodCategory> categories) {
		this.categories = categories;
	}

	public BranchInfo getBranchInfo() {
		return branchInfo;
	}

	public void setBranchInfo(BranchInfo branchInfo) {
		this.branchInfo = branchInfo;
	}
}
