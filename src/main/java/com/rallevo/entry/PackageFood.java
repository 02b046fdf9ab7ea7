/*
 * A set-meal line item that extends Food with the food it was made from, a remark, and
 * per-category dish choices. copy builds one from any Food and rebuilds the package categories and
 * their dishes as new objects. Order counts set on the copy therefore do not touch the source's
 * category and dish objects. isPackageOrderComplete and getDetail then read those counts from
 * packageObj.
 */
package com.rallevo.entry;

import java.util.ArrayList;
import java.util.List;

public class PackageFood extends Food {
	
	private Food mFood;
	private String remark ;
	private String detail ;
	
	public static PackageFood copy(Food food){
		PackageFood packageFood = new PackageFood();
		// Takes whatever the source reports as its origin. For a PackageFood that is its stored
		// mFood, so copying a copy still points at the first source food.
		packageFood.mFood = food.getOriginFood() ;
		packageFood.id = food.id ;
		packageFood.name = food.name ;
		packageFood.price = food.price ;
		packageFood.image = food.image ;
		packageFood.unit = food.unit ;
		packageFood.categoryId = food.categoryId ;
		packageFood.code = food.code ;
		packageFood.pinyin = food.pinyin ;
		packageFood.isHot = food.isHot ;
		packageFood.isNew = food.isNew ;
		packageFood.isRecommended = food.isRecommended ;
		packageFood.isPackage = food.isPackage ;
		packageFood.memo = food.memo ;
		// Always a new list, even when the source has none, so later loops over packageObj on this
		// copy start from a non-null list.
		packageFood.packageObj = new ArrayList<PackageFoodCategory>() ;
		if(food.packageObj != null){
			for(PackageFoodCategory pfc : food.packageObj){
				PackageFoodCategory packCategory = new PackageFoodCategory() ;
				packCategory.setId(pfc.getId()) ;
				packCategory.setName(pfc.getName()) ;
				packCategory.setMaxNumber(pfc.getMaxNumber()) ;
				packCategory.isCustom = pfc.isCustom ;
				List<PackageDish> dishes = new ArrayList<PackageDish>() ;		
				for(PackageDish dish : pfc.getDishes()){
					// Each dish is a new object carrying over id, amount, unit, name and the
					// current order count.
					PackageDish copydDish = new PackageDish();
					copydDish.setDishId(dish.getDishId()) ;
					copydDish.setAmount(dish.getAmount()) ;
					copydDish.setUnit(dish.getUnit()) ;
					copydDish.setName(dish.getName()) ;
					copydDish.setOrderCount(dish.getOrderCount()) ;
					dishes.add(copydDish) ;
				}
				packCategory.setDishes(dishes) ;
				packageFood.packageObj.add(packCategory) ;
			}
		}	
		return packageFood ;
	}
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Only custom categories are checked, and their dishes' order counts must add up exactly to
	 * maxNumber. For example, a max of 3 with counts 1 and 1 sums to 2 and returns false.
	 * Non-custom categories never block, and an empty packageObj returns true.
	 */
	public boolean isPackageOrderComplete(){
		for(PackageFoodCategory category:packageObj){
			if(category.isCustom){
				int count = 0;
				for(PackageDish dish:category.getDishes()){
					count += dish.getOrderCount();
				}
				if(count != category.getMaxNumber()){
					return false;
				}
			}
		}
		return true;
	}
	
	@Override
	public Food getOriginFood(){
		return this.mFood;
	}
	
	/**
	 * Built on each call from the current order counts. Names are joined with no separator.
	 */
	public String getDetail(){
			// Reset first so repeated calls do not pile text from earlier calls onto the field.
			detail = "";
			for(PackageFoodCategory category : packageObj){
				if (category.isCustom) {
					for (PackageDish dish : category.getDishes()) {
						if (dish.getOrderCount() > 0) {
							detail += dish.getName();
						}
					}
				}
			}
		return detail;
	}

}
