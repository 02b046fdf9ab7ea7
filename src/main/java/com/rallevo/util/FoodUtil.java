package com.rallevo.util;

import android.view.View;
import android.widget.TextView;

import com.rallevo.entry.Food;

/**
 * Ordering a dish from the lists and dialogs, and showing a dish.
 */
public class FoodUtil {

	/**
	 * Adds one of food to the bill (plus) or takes one away, and shows the new count and whether
	 * minus can still be pressed. The views may be null.
	 */
	public static void plus(Food food, TextView countTextView, View btnMinus, View btnPlus, View billView,
			boolean plus) {
		food.setFoodCount(food.getCount() + (plus ? 1 : -1));
		if (countTextView != null) {
			countTextView.setText(food.getCount() + "");
		}
		if (btnMinus != null) {
			btnMinus.setEnabled(food.getCount() > 0);
		}
	}

	/** Price (with its unit when withUnit) and ordered count of food. */
	public static void setFoodInfo(Food food, TextView priceTextView, TextView countTextView, boolean withUnit) {
		String price = food.getPrice() + "元";
		if (withUnit && food.getUnit() != null) {
			price += "/" + food.getUnit();
		}
		priceTextView.setText(price);
		countTextView.setText(food.getCount() + "");
	}

	/** Name, price, ordered count and memo of food. */
	public static void setFoodInfo(Food food, TextView nameTextView, TextView priceTextView,
			TextView countTextView, TextView memoTextView, boolean withUnit) {
		nameTextView.setText(food.getName());
		setFoodInfo(food, priceTextView, countTextView, withUnit);
		memoTextView.setText(food.getMemo() == null ? "" : food.getMemo());
	}
}
