package com.rallevo.pengpeng;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static com.rallevo.pengpeng.MenuTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Set meals: PackageActivity, DeletePackageActivity and the minus of the menu. */
public class SetMealTest extends ScreenTest {
	/** 双人套餐 in the menu "zhong": 必选 (2 dishes), then 任选两款 (rows 2 to 5). */
	static final int SET_MEAL = 14;

	/** A view of the copies bar (the rows hold the same ids). */
	static View bar(PackageActivity screen, int id) {
		return ((View) screen.findViewById(R.id.et_memo).getParent()).findViewById(id);
	}

	/** Orders copies of the set meal from the menu, choosing the dishes at rows. */
	static void orderSetMeal(ActivityController<DinnerFoodActivity> menu, int copies, int... rows) {
		tapRow(list(menu.get(), R.id.foods_list), SET_MEAL);
		PackageActivity screen = next(menu.get(), PackageActivity.class).get();
		for (int row : rows) {
			tapIn(list(screen, R.id.lv_package), row, R.id.btn_add);
		}
		for (int i = 1; i < copies; i++) {
			bar(screen, R.id.btn_add).performClick();
		}
		click(screen, R.id.btn_confirm);
		assertTrue(screen.isFinishing());
		returnTo(menu);
	}

	@Test
	public void setMeals() throws Exception {
		ActivityController<DinnerFoodActivity> menu = openMenu(openBranch(1));
		DinnerFoodActivity m = menu.get();
		ListView foods = list(m, R.id.foods_list);
		tapRow(foods, SET_MEAL);
		PackageActivity screen = next(m, PackageActivity.class).get();
		assertEquals("双人套餐", text(screen, R.id.nav_title));
		ListView dishes = list(screen, R.id.lv_package);
		assertEquals(6, dishes.getAdapter().getCount());
		assertEquals("必选", textIn(dishes, 0, R.id.tv_cate_name));
		assertEquals("2", textIn(dishes, 1, R.id.tv_count));
		assertEquals(View.INVISIBLE, row(dishes, 1).findViewById(R.id.btn_add).getVisibility());
		assertEquals("任选两款", textIn(dishes, 2, R.id.tv_cate_name));
		assertEquals("(任选2件)", textIn(dishes, 2, R.id.tv_sel_tip));
		assertEquals("还差  2", textIn(dishes, 2, R.id.tv_diff_count));
		click(screen, R.id.btn_confirm);
		assertEquals("还有套餐项没有选择", toast());
		assertFalse(screen.isFinishing());
		tapIn(dishes, 2, R.id.btn_add);
		assertEquals("还差  1", textIn(dishes, 2, R.id.tv_diff_count));
		tapIn(dishes, 3, R.id.btn_add);
		assertEquals("", textIn(dishes, 2, R.id.tv_diff_count));
		bar(screen, R.id.btn_add).performClick();
		bar(screen, R.id.btn_add).performClick();
		bar(screen, R.id.btn_sub).performClick();
		assertEquals("2", textIn((View) bar(screen, R.id.tv_count).getParent(), R.id.tv_count));
		click(screen, R.id.btn_confirm);
		assertTrue(screen.isFinishing());

		// each copy joins the bill; identical copies: minus removes one at once
		returnTo(menu);
		ListView categories = list(m, R.id.food_category_list);
		assertBill(m, "2", "256.0");
		assertEquals("2", textIn(categories, 4, R.id.food_count_text));
		assertEquals("2", textIn(foods, SET_MEAL, R.id.food_bill_count));
		tapIn(foods, SET_MEAL, R.id.btn_minus);
		assertBill(m, "1", "128.0");
		assertNull(shadowOf(m).getNextStartedActivity());

		// copies that differ: minus asks which one to remove
		orderSetMeal(menu, 1, 4, 5);
		assertBill(m, "2", "256.0");
		tapIn(foods, SET_MEAL, R.id.btn_minus);
		DeletePackageActivity delete = next(m, DeletePackageActivity.class).get();
		ListView copies = list(delete, R.id.delete_list);
		assertEquals(2, copies.getAdapter().getCount());
		assertEquals("糖醋小排白切鸡", textIn(copies, 0, R.id.package_name));
		// a copy edited from the order review is listed with its new choice
		delete.finish();
		returnTo(menu);
		ActivityController<OrderDetailActivity> review = OrderTest.review(menu);
		tapIn(list(review.get(), R.id.bill_list), 0, R.id.btn_edit);
		PackageActivity edit = next(review.get(), PackageActivity.class).get();
		tapIn(list(edit, R.id.lv_package), 2, R.id.btn_sub);
		// two copies asked while a dish is missing: the next confirm still adds the second
		bar(edit, R.id.btn_add).performClick();
		click(edit, R.id.btn_confirm);
		assertEquals("还有套餐项没有选择", toast());
		assertFalse(edit.isFinishing());
		tapIn(list(edit, R.id.lv_package), 4, R.id.btn_add);
		click(edit, R.id.btn_confirm);
		assertTrue(edit.isFinishing());
		click(review.get(), R.id.btn_back);
		returnTo(menu);
		tapIn(foods, SET_MEAL, R.id.btn_minus);
		delete = next(m, DeletePackageActivity.class).get();
		copies = list(delete, R.id.delete_list);
		assertEquals(3, copies.getAdapter().getCount());
		assertEquals("白切鸡蚝油生菜", textIn(copies, 0, R.id.package_name));
		assertEquals("白切鸡蚝油生菜", textIn(copies, 2, R.id.package_name));
		tapIn(copies, 0, R.id.btn_delete);
		assertEquals(2, copies.getAdapter().getCount());
		assertEquals("蚝油生菜四喜烤麸", textIn(copies, 0, R.id.package_name));
		tapIn(copies, 0, R.id.btn_delete);
		assertFalse(delete.isFinishing());
		tapIn(copies, 0, R.id.btn_delete);
		assertTrue(delete.isFinishing());
		returnTo(menu);
		assertBill(m, "0", "0.0");
		assertEquals(View.GONE, row(categories, 4).findViewById(R.id.food_count_text).getVisibility());
	}

	@Test
	public void packageRulesAndBillTotals() throws Exception {
		ActivityController<DinnerFoodActivity> menu = openMenu(openBranch(1));
		ListView foods = list(menu.get(), R.id.foods_list);
		tapRow(foods, SET_MEAL);
		PackageActivity screen = next(menu.get(), PackageActivity.class).get();
		ListView dishes = list(screen, R.id.lv_package);
		// a custom category takes no more than its number, a dish no less than none
		tapIn(dishes, 2, R.id.btn_add);
		tapIn(dishes, 2, R.id.btn_add);
		tapIn(dishes, 3, R.id.btn_add);
		assertEquals("2", textIn(dishes, 2, R.id.tv_count));
		assertEquals("0", textIn(dishes, 3, R.id.tv_count));
		assertFalse(row(dishes, 3).findViewById(R.id.btn_add).isEnabled());
		tapIn(dishes, 4, R.id.btn_sub);
		assertEquals("0", textIn(dishes, 4, R.id.tv_count));
		// no copies: confirm adds nothing
		bar(screen, R.id.btn_sub).performClick();
		assertFalse(bar(screen, R.id.btn_sub).isEnabled());
		click(screen, R.id.btn_confirm);
		assertTrue(screen.isFinishing());
		returnTo(menu);
		assertBill(menu.get(), "0", "0.0");

		// dishes and set meals together: count, total and badges
		orderSetMeal(menu, 2, 2, 2);
		tapRow(foods, 8);
		assertBill(menu.get(), "3", "288.5");
		ListView categories = list(menu.get(), R.id.food_category_list);
		assertEquals("1", textIn(categories, 1, R.id.food_count_text));
		assertEquals("2", textIn(categories, 4, R.id.food_count_text));
	}
}
