/*
 * Tests the menu screen DinnerFoodActivity and the popular-dishes screen DishRecommendActivity,
 * and holds static helpers that ordering tests reuse. openBranch and openMenu open a branch and
 * its menu. next keeps an ActivityController, so a screen can later be paused, resumed or
 * destroyed. row, tapRow, tapIn and textIn reach list rows that may be scrolled out of view.
 * layout measures and lays out the whole window at its current size, and the tap helpers call it
 * after each tap so list children reflect the change. assertBill reads the order's count and total
 * on either screen.
 */
package com.rallevo.pengpeng;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.entry.Bill;
import com.rallevo.entry.Food;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The menu (DinnerFoodActivity), the popular dishes (DishRecommendActivity); helpers of the ordering tests. */
public class MenuTest extends ScreenTest {

	/** As follow(), keeping the controller (leaving, coming back). */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// Unlike follow(), this returns the controller after setup(), so a test can later drive
		// the screen's lifecycle.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The branch screen, with AppManager.currentBranchInfo set as the lists set it. */
	static BranchItemActivity openBranch(int branchId) throws Exception {
		AppManager.currentBranchInfo = LogicManager.getInstance().getBranchList(branchId);
		BranchItemActivity branch = launch(BranchItemActivity.class);
		// empty_view turning GONE marks the branch data as loaded.
		waitFor(() -> branch.findViewById(R.id.empty_view).getVisibility() == View.GONE);
		return branch;
	}

	/** Taps the order button and waits for the menu. */
	static ActivityController<DinnerFoodActivity> openMenu(BranchItemActivity branch) throws Exception {
		click(branch, R.id.btn_dinner);
		ActivityController<DinnerFoodActivity> menu = next(branch, DinnerFoodActivity.class);
		// Dishes load asynchronously; a nonzero foods_list count means they arrived.
		waitFor(() -> list(menu.get(), R.id.foods_list).getAdapter().getCount() > 0);
		return menu;
	}

	static void returnTo(ActivityController<?> screen) {
		// Runs onPause then onResume, as coming back from another screen does, then forces a
		// layout so the rows redraw.
		screen.pause().resume();
		layout(screen.get().getWindow().getDecorView());
	}

	/** Waits, letting app time pass (the app's delayed steps). */
	static void waitWithTime(Callable<Boolean> condition) throws Exception {
		// Each poll first lets 100 ms of app time pass, so steps the app posted with a delay can
		// run between checks.
		waitFor(() -> {
			idleFor(100);
			return condition.call();
		});
	}

	static void waitStarted(Activity screen) throws Exception {
		waitWithTime(() -> shadowOf(screen).peekNextStartedActivity() != null);
	}

	static void assertBill(Activity screen, String count, String price) {
		// The menu and the other screens use different ids for the count and the total, chosen
		// here by the screen's type.
		boolean menu = screen instanceof DinnerFoodActivity;
		assertEquals(count, text(screen, menu ? R.id.bill_count : R.id.bill_count_text));
		assertEquals(price, text(screen, menu ? R.id.bill_price_count : R.id.bill_price_total_text));
	}

	static View row(ListView list, int position) {
		// Only rows between the first and last visible positions exist as children. setSelection
		// scrolls a missing row into view, for example position 11 when rows 0 to 8 are shown.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
		}
		layout(list);
		// Child indexes start at the first visible row: position 11 with first visible 9 is child
		// 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("no row " + position, row);
		return row;
	}

	static void layout(View view) {
		idleFor(0);
		View root = view.getRootView();
		// Measures exactly at the root's present size and lays it out in place, so that new rows
		// and visibility changes take effect. The idle before and after runs work posted by the
		// app.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		idleFor(0);
	}

	static void tapRow(ListView list, int position) {
		// Passes the adapter's item id, as a real item click would.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		layout(list);
	}

	static void tapIn(ListView list, int position, int id) {
		row(list, position).findViewById(id).performClick();
		layout(list);
	}

	static String textIn(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String textIn(ListView list, int position, int id) {
		return textIn(row(list, position), id);
	}

	static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	static int highlighted(ListView categories) {
		// Returns the last category whose background came from the checked selector, or -1 if none
		// did.
		int found = -1;
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			View background = row(categories, i).findViewById(R.id.food_category_layout);
			if (shadowOf(background.getBackground()).getCreatedFromResId() == R.drawable.selector_food_category_list_checked) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void menuOfABranch() throws Exception {
		BranchItemActivity branch = openBranch(1);
		ActivityController<DinnerFoodActivity> screen = openMenu(branch);
		DinnerFoodActivity menu = screen.get();
		ListView categories = list(menu, R.id.food_category_list);
		ListView foods = list(menu, R.id.foods_list);
		// Branch 1's menu has five categories and fifteen dishes.
		assertEquals(5, categories.getAdapter().getCount());
		assertEquals(15, foods.getAdapter().getCount());
		assertEquals("红烧肉", textIn(foods, 0, R.id.food_name_one));
		click(menu, R.id.btn_next);
		assertEquals("您还没有点菜", toast());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// a tap adds one, minus removes one; count, total and badge follow
		tapRow(foods, 0);
		tapRow(foods, 0);
		tapRow(foods, 1);
		// Two 红烧肉 and one second dish total 184.0. Removing one 红烧肉 leaves 116.0, so 红烧肉 costs
		// 68.0 and the second dish 48.0.
		assertBill(menu, "3", "184.0");
		assertEquals("3", textIn(categories, 0, R.id.food_count_text));
		tapIn(foods, 0, R.id.btn_minus);
		assertEquals("1", textIn(foods, 0, R.id.food_bill_count));
		assertBill(menu, "2", "116.0");
		assertEquals("2", textIn(categories, 0, R.id.food_count_text));

		// a category jumps to its dishes, scrolling moves the highlight
		tapRow(categories, 2);
		// Category 2 starts at dish 9, so the list scrolls there. Scrolling to dish 11 then moves
		// the highlight to category 3.
		assertEquals(9, foods.getFirstVisiblePosition());
		assertEquals(2, highlighted(categories));
		foods.setSelection(11);
		layout(foods);
		assertEquals(3, highlighted(categories));

		// search by name, code or pinyin; a result's tap adds one; an empty key shows none
		click(menu, R.id.btn_search);
		ListView results = list(menu, R.id.search_food_list);
		EditText key = (EditText) menu.findViewById(R.id.search_food_edit);
		key.setText("虾");
		// 虾 matches two dishes, B0 three, and mifan finds a dish whose tap raises the total from
		// 116.0 to 118.0, so it costs 2.0.
		assertEquals(2, results.getAdapter().getCount());
		key.setText("B0");
		assertEquals(3, results.getAdapter().getCount());
		key.setText("mifan");
		tapRow(results, 0);
		assertEquals("1", textIn(results, 0, R.id.food_bill_count));
		assertBill(menu, "3", "118.0");
		// An empty key clears the results instead of listing every dish.
		key.setText("");
		assertEquals(0, results.getAdapter().getCount());
		click(menu, R.id.btn_searchFood);
		assertEquals(View.GONE, menu.findViewById(R.id.search_frame).getVisibility());

		// the picture opens the detail dialog
		tapIn(foods, 9, R.id.food_image);
		// Dish 9, 腌笃鲜, opens in the latest dialog. Its plus adds one at 58.0, taking the total
		// from 118.0 to 176.0 and setting category 2's badge to 1.
		Dialog detail = ShadowDialog.getLatestDialog();
		assertEquals("腌笃鲜", textIn(detail.getWindow().getDecorView(), R.id.food_name));
		detail.findViewById(R.id.btn_plus).performClick();
		detail.findViewById(R.id.btn_close).performClick();
		assertFalse(detail.isShowing());
		assertBill(menu, "4", "176.0");
		assertEquals("1", textIn(categories, 2, R.id.food_count_text));

		// back to the same branch: the same bill
		menu.onBackPressed();
		// Destroying the old screen and reopening branch 1's menu restores the count, the total
		// and dish 1's count, so the order outlives the screen.
		screen.pause().stop().destroy();
		menu = openMenu(branch).get();
		assertBill(menu, "4", "176.0");
		assertEquals("1", textIn(list(menu, R.id.foods_list), 1, R.id.food_bill_count));
		click(menu, R.id.btn_next);
		// With dishes ordered, btn_next opens OrderDetailActivity.
		next(menu, OrderDetailActivity.class);
		// another branch: a new bill
		DinnerFoodActivity other = openMenu(openBranch(3)).get();
		// Opening branch 3 starts an empty order: 0 dishes, 0.0, and that branch's own first dish.
		assertBill(other, "0", "0.0");
		assertEquals("水煮鱼", textIn(list(other, R.id.foods_list), 0, R.id.food_name_one));
	}

	@Test
	public void popularDishes() throws Exception {
		// an earlier bill of the branch makes 米饭 and 醉鸡 its most ordered dishes
		BranchItemActivity branch = openBranch(1);
		logIn("13800000001");
		// Counts are set on the foods that LogicManager returns, then stored by createBill as a
		// bill of this member at branch 1; the test expects result 0.
		for (Food food : LogicManager.getInstance().GetFoodList()) {
			food.setFoodCount(food.getId() == 133 ? 3 : food.getId() == 112 ? 2 : 0);
		}
		AppManager.bill.setMemberId(AppManager.currentUser.getId());
		AppManager.bill.setBranchId(1);
		assertEquals(0, LogicManager.getInstance().createBill(AppManager.bill).getResult());
		// A fresh Bill is installed so the stored counts do not appear as the menu's current
		// order.
		AppManager.bill = new Bill();

		ActivityController<DinnerFoodActivity> menu = openMenu(branch);
		assertEquals("人气菜", text(menu.get(), R.id.btn_right));
		click(menu.get(), R.id.btn_right);
		DishRecommendActivity hot = next(menu.get(), DishRecommendActivity.class).get();
		ListView dishes = list(hot, R.id.lv_dish);
		waitFor(() -> dishes.getAdapter() != null);
		ViewGroup tabs = (ViewGroup) hot.findViewById(R.id.rg_category);
		// Three tabs. The first lists five dishes, and the second of them carries the recommended
		// tag.
		assertEquals(3, tabs.getChildCount());
		assertEquals(5, dishes.getAdapter().getCount());
		assertEquals(View.VISIBLE, row(dishes, 1).findViewById(R.id.tag_recomment).getVisibility());
		tapRow(dishes, 0);
		tapRow(dishes, 1);
		// Dish 0 and dish 1 total 156.0. Removing dish 0 leaves 88.0, so dish 0 costs 68.0 and
		// dish 1 88.0.
		assertBill(hot, "2", "156.0");
		tapIn(dishes, 0, R.id.btn_minus);
		assertBill(hot, "1", "88.0");

		tabs.getChildAt(1).performClick();
		assertEquals("新菜", ((TextView) tabs.getChildAt(1)).getText().toString());
		assertEquals("油爆虾", textIn(dishes, 0, R.id.food_name_one));
		assertEquals(View.VISIBLE, row(dishes, 0).findViewById(R.id.tag_new).getVisibility());
		// 排行: the most ordered first, with rank badges
		tabs.getChildAt(2).performClick();
		// The ranking tab lists ten dishes. The first shows the rank_1 background and the fourth
		// shows the text 4.
		assertEquals(10, dishes.getAdapter().getCount());
		assertEquals("米饭", textIn(dishes, 0, R.id.food_name_one));
		assertEquals("醉鸡", textIn(dishes, 1, R.id.food_name_one));
		assertEquals(R.drawable.rank_1, shadowOf(row(dishes, 0).findViewById(R.id.tag_hot).getBackground()).getCreatedFromResId());
		assertEquals("4", textIn(dishes, 3, R.id.tag_hot));
		// Adding 米饭 at 2.0 takes the total from 88.0 to 90.0.
		tapRow(dishes, 0);
		assertBill(hot, "2", "90.0");

		hot.onBackPressed();
		// After returnTo, the menu shows the order changed on the popular screen, with dish 13
		// ordered once.
		returnTo(menu);
		assertBill(menu.get(), "2", "90.0");
		assertEquals("1", textIn(list(menu.get(), R.id.foods_list), 13, R.id.food_bill_count));
	}

	@Test
	public void menuThatDidNotLoad() throws Exception {
		BranchItemActivity branch = openBranch(1);
		// Pointing the server URL at port 1 on localhost makes the menu request fail, so the tip
		// shows 网络异常.
		Config.SERVER_URL = "http://localhost:1/";
		click(branch, R.id.btn_dinner);
		DinnerFoodActivity menu = next(branch, DinnerFoodActivity.class).get();
		waitFor(() -> "网络异常".equals(text(menu, R.id.tip_text)));
		// Without loaded dishes, 人气菜 shows a toast and starts nothing.
		click(menu, R.id.btn_right);
		assertEquals("请先加载完菜品", toast());
		assertNull(shadowOf(menu).getNextStartedActivity());
		// the search has no dishes to look through
		click(menu, R.id.btn_search);
		((EditText) menu.findViewById(R.id.search_food_edit)).setText("虾");
		assertEquals(0, list(menu, R.id.search_food_list).getAdapter().getCount());
	}

	@Test
	public void searchAndBadgeRules() throws Exception {
		DinnerFoodActivity menu = openMenu(openBranch(1)).get();
		ListView foods = list(menu, R.id.foods_list);
		ListView categories = list(menu, R.id.food_category_list);
		// badge, count and minus only while ordered; the dialog's minus is off at zero
		tapRow(foods, 6);
		// Ordering dish 6 shows category 1's badge. Removing it hides the badge (GONE) and the
		// row's minus (INVISIBLE, so the row keeps its shape).
		assertEquals(View.VISIBLE, row(categories, 1).findViewById(R.id.food_count_text).getVisibility());
		tapIn(foods, 6, R.id.btn_minus);
		assertEquals(View.GONE, row(categories, 1).findViewById(R.id.food_count_text).getVisibility());
		assertEquals(View.INVISIBLE, row(foods, 6).findViewById(R.id.btn_minus).getVisibility());
		tapIn(foods, 6, R.id.food_image);
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btn_minus).isEnabled());
		ShadowDialog.getLatestDialog().dismiss();

		// the key is trimmed; a set meal found opens its screen instead of being added
		click(menu, R.id.btn_search);
		ListView results = list(menu, R.id.search_food_list);
		EditText key = (EditText) menu.findViewById(R.id.search_food_edit);
		// The spaces around 虾 are trimmed, so it finds the same two dishes as 虾 alone.
		key.setText(" 虾 ");
		assertEquals(2, results.getAdapter().getCount());
		key.setText("taocan");
		tapRow(results, 0);
		assertBill(menu, "0", "0.0");
		next(menu, PackageActivity.class);
	}
}
