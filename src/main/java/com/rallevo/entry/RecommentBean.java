package com.rallevo.entry;

import java.util.List;

/**
 * A list of popular dishes (推荐, 新菜, 排行): the server names the dishes, foods are those dishes
 * of the loaded menu.
 */
public class RecommentBean {
	private String name;
	private List<FoodAndCategory> dishes;
	private transient List<Food> foods;

	public String getName() {
		return name;
	}

	public List<FoodAndCategory> getDishes() {
		return dishes;
	}

	public List<Food> getFoods() {
		return foods;
	}

	public void setFoods(List<Food> foods) {
		this.foods = foods;
	}
}
