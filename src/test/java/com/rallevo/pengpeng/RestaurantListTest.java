/*
 * Covers the restaurant list opened from the order and nearby home tiles, the search screen, and
 * the list's paging, filter pop-ups and pull-to-refresh header. It also provides the row helpers
 * that other tests import. The helpers work on adapter positions: position 0 is the
 * pull-to-refresh header, rows counts only what lies below the headers, and names and tap follow
 * the same rule. Most tests start from home(), which stores the chosen city before launching the
 * welcome screen.
 */
package com.rallevo.pengpeng;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallevo.config.Config;
import com.rallevo.manager.AppManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order tile, the nearby tile, the search, and the paging, filter and header-row rules beneath them. */
public class RestaurantListTest extends ScreenTest {

	/** Home as a user who picked 上海 has it: the launch with the saved city, then the home screen it opens. */
	static HomeActivity2 home() throws Exception {
		// commit writes synchronously, so the city is stored before the welcome screen starts.
		app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("city", "上海").commit();
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		// Once the food types and the city with its districts are loaded, two more seconds of
		// scheduled work run before the test follows to home.
		waitFor(() -> AppManager.foodTypes != null && AppManager.currentCity != null
				&& AppManager.currentCity.getChildren() != null);
		idleFor(2000);
		return follow(welcome, HomeActivity2.class);
	}

	/** A restaurant list screen (ResuarantActivity), opened from the home tile given; its first page loaded. */
	static ResuarantActivity restaurants(HomeActivity2 home, int tile) throws Exception {
		click(home, tile);
		ResuarantActivity screen = follow(home, ResuarantActivity.class);
		// A first page holds 15 rows.
		waitFor(() -> rows(list(screen)) == 15);
		return screen;
	}

	static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.resuarant_list)).getRefreshableView();
	}

	/** Rows below the list's header rows. */
	static int rows(ListView list) {
		// A list with no adapter yet counts as 0 rows, so polling can start before any data
		// arrives.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The text of view id in the row at list position. */
	static String row(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so rows
		// off screen can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			names.add(row(list, i, R.id.food_name_one));
		}
		return names;
	}

	/** A tap on the row at list position (the header rows counted). */
	static void tap(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Passes the adapter's own view and id, so the item click listener gets the same arguments
		// as a real tap.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** A tap on the pull-to-refresh header row, which refreshes like a pull, once the last refresh has ended. */
	static void pull(ListView list) {
		idleFor(1000);
		list.getAdapter().getView(0, null, list).performClick();
	}

	static boolean refreshing(ListView list) {
		// The header at position 0 is a TextView whose text starts with the refreshing message
		// while a refresh runs.
		return ((TextView) list.getAdapter().getView(0, null, list)).getText().toString().startsWith("正在刷新");
	}

	/** Chooses the row named name in the list id of the pop-up list that shows. */
	private static void choose(int id, String name) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Only the latest pop-up is searched, so it must be the one the last tab click opened.
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(id);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(row(list, i, R.id.region_title))) {
				tap(list, i);
				return;
			}
		}
		// A missing name fails the test with the name and list id, instead of silently tapping
		// nothing.
		throw new AssertionError(name + " not in " + id);
	}

	private static String popupRow(int id, int position) {
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
		return row(list, position, R.id.region_title);
	}

	@Test
	public void orderTileListsBranchesTakingOrdersAndPagesOnRefresh() throws Exception {
		ResuarantActivity order = restaurants(home(), R.id.group_item_order);
		ListView list = list(order);
		assertEquals(View.GONE, order.findViewById(R.id.tab_group).getVisibility());
		assertEquals(View.GONE, order.findViewById(R.id.dianping_view).getVisibility());
		assertEquals("沪香里(徐家汇店)", names(list).get(0));

		pull(list);
		// A pull adds the second page: 15 rows become 32, and the DianPing view becomes visible.
		waitFor(() -> rows(list) == 32);
		List<String> names = names(list);
		assertEquals("锅语火锅(静安寺店)", names.get(16));
		assertEquals("老弄堂本帮馆", names.get(17));
		assertEquals(View.VISIBLE, order.findViewById(R.id.dianping_view).getVisibility());

		// Position 2 is the second row, since the header takes position 0.
		tap(list, 2);
		BranchItemActivity branch = follow(order, BranchItemActivity.class);
		waitFor(() -> "021-62880002".equals(text(branch, R.id.branch_tel)));
		assertEquals("沪香里(静安寺店)", text(branch, R.id.branch_item_name));
	}

	@Test
	public void nearbyTileFiltersByCuisineZoneAndSort() throws Exception {
		ResuarantActivity near = restaurants(home(), R.id.group_item_nearby);
		ListView list = list(near);
		assertEquals(View.VISIBLE, near.findViewById(R.id.tab_group).getVisibility());

		click(near, R.id.tab_food_type);
		// Each filter pop-up starts with its no-filter row.
		assertEquals("不限", popupRow(R.id.first_menu, 0));
		choose(R.id.first_menu, "火锅");
		waitFor(() -> rows(list) == 7);
		assertEquals("火锅", text(near, R.id.tab_food_type));
		assertEquals("锅语火锅(陆家嘴店)", names(list).get(0));
		assertEquals("麻辣江湖火锅", names(list).get(4));

		click(near, R.id.tab_zone);
		assertEquals("全上海", popupRow(R.id.first_menu, 0));
		choose(R.id.first_menu, "浦东新区");
		// Picking a district fills the second menu, whose first row covers the whole district;
		// picking 陆家嘴 narrows the seven hot-pot rows to two.
		assertEquals("全浦东新区", popupRow(R.id.secend_menu, 0));
		choose(R.id.secend_menu, "陆家嘴");
		waitFor(() -> rows(list) == 2);
		assertEquals("[锅语火锅(陆家嘴店), 牛油锅火锅]", names(list).toString());
		assertEquals("陆家嘴", text(near, R.id.tab_zone));

		click(near, R.id.tab_default);
		choose(R.id.first_menu, "默认");
		assertEquals("默认", text(near, R.id.tab_default));
	}

	@Test
	public void nearbyTileWithALocationFixListsNearestFirstWithDistances() throws Exception {
		HomeActivity2 home = home();
		// as CityPickActivity keeps a fix in the chosen city
		Config.locationCity = "上海";
		Config.latitude = 31.196;
		Config.longitude = 121.438;
		ListView list = list(restaurants(home, R.id.group_item_nearby));
		assertEquals("沪香里(徐家汇店)", names(list).get(0));
		assertEquals("粤品茶居(徐家汇店)", names(list).get(1));
		int previous = 0;
		// Positions 1 to 3 are the first three rows; each distance must be in whole metres and no
		// smaller than the one above it.
		for (int i = 1; i <= 3; i++) {
			String distance = row(list, i, R.id.distance);
			assertTrue(distance, distance.matches("\\d+米"));
			int metres = Integer.parseInt(distance.replace("米", ""));
			assertTrue(metres >= previous);
			previous = metres;
		}
	}

	@Test
	public void searchFromHomeFindsBranchesByNameAsTheKeyIsTyped() throws Exception {
		HomeActivity2 home = home();
		click(home, R.id.nav_edittext);
		SearchActivity search = follow(home, SearchActivity.class);
		ListView results = (ListView) search.findViewById(R.id.search_list);
		EditText key = (EditText) search.findViewById(R.id.search_edit);

		key.setText("沪香");
		waitFor(() -> rows(results) == 4);
		key.setText("");
		assertEquals(0, rows(results));
		// a reply that comes after the key was cleared is dropped
		key.setText("沪香");
		key.setText("");
		settle();
		assertEquals(0, rows(results));
		key.setText("蜀味");
		waitFor(() -> rows(results) == 4);
		assertTrue(names(results).contains("蜀味轩(新天地店)"));

		tap(results, 0);
		BranchItemActivity branch = follow(search, BranchItemActivity.class);
		// Opening a result finishes the search screen.
		assertTrue(search.isFinishing());
		waitFor(() -> "蜀味轩(人民广场店)".equals(text(branch, R.id.branch_item_name)));
	}

	@Test
	public void searchFromTheListsKeepsTheirKind() throws Exception {
		HomeActivity2 home = home();
		ResuarantActivity order = restaurants(home, R.id.group_item_order);
		click(order, R.id.nav_edittext);
		SearchActivity fromOrder = follow(order, SearchActivity.class);
		((EditText) fromOrder.findViewById(R.id.search_edit)).setText("蜀味");
		ListView orderResults = (ListView) fromOrder.findViewById(R.id.search_list);
		waitFor(() -> rows(orderResults) == 3);
		// From the order list the same key finds 3 branches and leaves out one that the nearby
		// search includes among its 4.
		assertFalse(names(orderResults).contains("蜀味轩(新天地店)"));

		ResuarantActivity near = restaurants(home, R.id.group_item_nearby);
		click(near, R.id.nav_edittext);
		SearchActivity fromNear = follow(near, SearchActivity.class);
		((EditText) fromNear.findViewById(R.id.search_edit)).setText("蜀味");
		ListView nearResults = (ListView) fromNear.findViewById(R.id.search_list);
		waitFor(() -> rows(nearResults) == 4);
	}

	@Test
	public void pagingFillsWithDianPingUntilBothRunOut() throws Exception {
		ResuarantActivity order = restaurants(home(), R.id.group_item_order);
		ListView list = list(order);
		pull(list);
		waitFor(() -> rows(list) == 32);
		// the server has no third page: DianPing's second page alone
		pull(list);
		// The third pull adds 7 rows (32 to 39). The fourth adds none, and its refreshing text
		// must end before the count is checked.
		waitFor(() -> rows(list) == 39);
		assertEquals("杭帮小院", names(list).get(38));
		pull(list);
		assertTrue(refreshing(list));
		waitFor(() -> {
			idleFor(100);
			return !refreshing(list);
		});
		assertEquals(39, rows(list));
		// the header row counted, the last list position is the last row
		tap(list, 39);
		assertEquals("杭帮小院", text(follow(order, BranchItemActivity.class), R.id.branch_item_name));
	}

	@Test
	public void filtersRestartFromPageOneAndAllClearsThem() throws Exception {
		ResuarantActivity near = restaurants(home(), R.id.group_item_nearby);
		ListView list = list(near);
		pull(list);
		waitFor(() -> rows(list) > 15);

		click(near, R.id.tab_zone);
		choose(R.id.first_menu, "徐汇区");
		choose(R.id.secend_menu, "全徐汇区");
		// the district's four branches, then DianPing's first page of the city (it filters by mall only)
		waitFor(() -> rows(list) == 19);
		assertEquals("沪香里(徐家汇店)", names(list).get(0));
		assertEquals("粤品茶居(徐家汇店)", names(list).get(3));
		assertEquals("全徐汇区", text(near, R.id.tab_zone));

		click(near, R.id.tab_food_type);
		choose(R.id.first_menu, "川菜");
		// A cuisine on top of the district leaves 4 rows.
		waitFor(() -> rows(list) == 4);
		assertEquals("蜀味轩(田林店)", names(list).get(0));

		click(near, R.id.tab_food_type);
		choose(R.id.first_menu, "不限");
		// 不限 clears the cuisine, so the list returns to 19 rows and the tab to its default label.
		waitFor(() -> rows(list) == 19);
		assertEquals("菜系", text(near, R.id.tab_food_type));
	}
}
