package com.rallevo.entry;

import com.rallevo.manager.AppManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A dish of a branch's menu, or a set meal (isPackage) whose categories are in packageObj. count is
 * how many the bill holds; for a set meal every ordered copy is one PackageFood in
 * billPackageFoods, so its count is the number of copies.
 */
public class Food {
	protected int id;
	protected String name;
	protected float price;
	protected String image;
	protected String unit;
	protected int categoryId;
	protected String code;
	protected String pinyin;
	public boolean isHot;
	public boolean isNew;
	public boolean isRecommended;
	public boolean isPackage;
	protected String memo;
	protected List<PackageFoodCategory> packageObj;
	private int count;
	private List<PackageFood> billPackageFoods;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public String getImage() {
		return image;
	}

	public String getUnit() {
		return unit;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCode() {
		return code;
	}

	public String getPinyin() {
		return pinyin;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Sets the ordered count and keeps AppManager.bill in step: a dish with a count is in the bill
	 * once, a dish without one is not in it.
	 */
	public void setFoodCount(int count) {
		this.count = Math.max(count, 0);
		List<Food> bill = AppManager.bill.getBilList();
		if (this.count > 0 && !bill.contains(this)) {
			bill.add(this);
		} else if (this.count == 0) {
			bill.remove(this);
		}
	}

	public Food getOriginFood() {
		return this;
	}

	public List<PackageFoodCategory> getPackageObj() {
		return packageObj;
	}

	public List<PackageFood> getBillPackageFoods() {
		return billPackageFoods;
	}

	public void setBillPackageFoods(List<PackageFood> billPackageFoods) {
		this.billPackageFoods = billPackageFoods;
	}

	public void addBillPackageFood(PackageFood packageFood) {
		if (billPackageFoods == null) {
			billPackageFoods = new ArrayList<PackageFood>();
		}
		billPackageFoods.add(packageFood);
	}

	public void removePackageFood(PackageFood packageFood) {
		billPackageFoods.remove(packageFood);
		setFoodCount(billPackageFoods.size());
	}

	public void removeTopPackage() {
		removePackageFood(billPackageFoods.get(billPackageFoods.size() - 1));
	}

	/**
	 * True when every ordered copy of this set meal has the same dishes and memo, so removing any
	 * one of them gives the same bill.
	 */
	public boolean isAllSamePackage() {
		PackageFood first = billPackageFoods.get(0);
		for (PackageFood other : billPackageFoods) {
			if (!sameText(first.getMemo(), other.getMemo())) {
				return false;
			}
			for (int i = 0; i < first.packageObj.size(); i++) {
				List<PackageDish> dishes = first.packageObj.get(i).getDishes();
				List<PackageDish> otherDishes = other.packageObj.get(i).getDishes();
				for (int j = 0; j < dishes.size(); j++) {
					if (dishes.get(j).getOrderCount() != otherDishes.get(j).getOrderCount()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean sameText(String a, String b) {
		return (a == null || a.length() == 0) ? (b == null || b.length() == 0) : a.equals(b);
	}
}
