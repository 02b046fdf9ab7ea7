/*
 * Tests the branch detail screen, reached from the order list and from home's search. It checks
 * the screen's fields and promotions; the dial, order and book actions; branches that take no
 * orders or no bookings; a row of the dianping_item kind that can only dial; and a retry after a
 * network failure. The list helpers come from RestaurantListTest. searched types a key into the
 * search box, waits for exactly one result and opens it. next takes the next started intent from
 * the shadow activity, so each call sees what the latest click started.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.config.Config;
import com.rallevo.manager.AppManager;

import org.junit.Test;

import pengpeng.server.Server;

import static com.rallevo.pengpeng.RestaurantListTest.home;
import static com.rallevo.pengpeng.RestaurantListTest.list;
import static com.rallevo.pengpeng.RestaurantListTest.pull;
import static com.rallevo.pengpeng.RestaurantListTest.restaurants;
import static com.rallevo.pengpeng.RestaurantListTest.rows;
import static com.rallevo.pengpeng.RestaurantListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The branch page, from the lists and the search. */
public class BranchTest extends ScreenTest {

	/** The branch page of the only branch whose name holds key, found with home's search box. */
	private static BranchItemActivity searched(HomeActivity2 home, String key) throws Exception {
		click(home, R.id.nav_edittext);
		SearchActivity search = follow(home, SearchActivity.class);
		((EditText) search.findViewById(R.id.search_edit)).setText(key);
		ListView results = (ListView) search.findViewById(R.id.search_list);
		// The test waits for exactly one row. A key matching several branches times out rather
		// than opening the wrong one.
		waitFor(() -> rows(results) == 1);
		tap(results, 0);
		BranchItemActivity branch = follow(search, BranchItemActivity.class);
		// contains is used because the shown name holds the key.
		waitFor(() -> text(branch, R.id.branch_item_name).contains(key));
		return branch;
	}

	private static Intent next(BranchItemActivity branch) {
		// getNextStartedActivity removes the intent it returns, so two calls in a row give two
		// different starts.
		return shadowOf(branch).getNextStartedActivity();
	}

	private static void assertDials(String number, Intent intent) {
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		// ACTION_DIAL opens the dialer with the tel: number filled in; it does not place the call.
		assertEquals("tel:" + number, intent.getData().toString());
	}

	@Test
	public void branchPageShowsTheBranchItsPromotionsAndActions() throws Exception {
		ResuarantActivity order = restaurants(home(), R.id.group_item_order);
		tap(list(order), 1);
		BranchItemActivity branch = follow(order, BranchItemActivity.class);
		waitFor(() -> "沪香里(徐家汇店)".equals(text(branch, R.id.branch_item_name)));
		assertEquals("本帮菜", text(branch, R.id.branch_food_type));
		assertFalse(text(branch, R.id.branch_address).isEmpty());
		assertFalse(text(branch, R.id.branch_duration).isEmpty());
		assertFalse(text(branch, R.id.branch_item_price).isEmpty());
		assertFalse(text(branch, R.id.comment_detail).isEmpty());
		ViewGroup promotions = (ViewGroup) branch.findViewById(R.id.promotion_group);
		assertEquals(View.VISIBLE, promotions.getVisibility());
		// There are three promotion rows. The second's title is checked, and clicking it opens
		// that promotion's detail.
		assertEquals(3, promotions.getChildCount());
		assertEquals("会员日满200减30", ((TextView) promotions.getChildAt(1).findViewById(R.id.branch_activity)).getText());

		promotions.getChildAt(1).findViewById(R.id.promotion_item_root).performClick();
		PromotionDetail detail = follow(branch, PromotionDetail.class);
		assertEquals("会员日满200减30", text(detail, R.id.promotion_title));

		click(branch, R.id.tel_group);
		assertDials("021-64260001", next(branch));

		// Without a login, order goes straight to DinnerFoodActivity, while book leads to login
		// with next set to NEXT_BOOK.
		assertTrue(branch.findViewById(R.id.btn_dinner).isEnabled());
		click(branch, R.id.btn_dinner);
		assertEquals(DinnerFoodActivity.class.getName(), next(branch).getComponent().getClassName());

		click(branch, R.id.btn_book);
		Intent login = next(branch);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(AppManager.NEXT_BOOK, login.getIntExtra("next", 0));
	}

	@Test
	public void branchTakingNoOrdersDisablesOrderAndOneTakingNoBookingsDials() throws Exception {
		HomeActivity2 home = home();
		// A branch that takes no orders disables order and keeps book enabled. One that takes no
		// bookings keeps order, and its book button dials the branch.
		BranchItemActivity noOrders = searched(home, "蜀味轩(新天地店)");
		assertFalse(noOrders.findViewById(R.id.btn_dinner).isEnabled());
		assertTrue(noOrders.findViewById(R.id.btn_book).isEnabled());

		BranchItemActivity noBookings = searched(home, "锅语火锅(陆家嘴店)");
		assertTrue(noBookings.findViewById(R.id.btn_dinner).isEnabled());
		click(noBookings, R.id.btn_book);
		assertDials("021-58880004", next(noBookings));
	}

	@Test
	public void dianPingBranchShowsAsItCameAndOnlyDials() throws Exception {
		ResuarantActivity order = restaurants(home(), R.id.group_item_order);
		ListView list = list(order);
		// Pulling loads the next page, 32 rows in all. Row 18 opens a page that shows its name at
		// once, with no waiting, the dianping_item section visible and the empty view gone.
		pull(list);
		waitFor(() -> rows(list) == 32);
		tap(list, 18);
		BranchItemActivity branch = follow(order, BranchItemActivity.class);
		assertEquals("老弄堂本帮馆", text(branch, R.id.branch_item_name));
		assertEquals(View.VISIBLE, branch.findViewById(R.id.dianping_item).getVisibility());
		assertEquals(View.GONE, branch.findViewById(R.id.empty_view).getVisibility());
		assertFalse(branch.findViewById(R.id.btn_dinner).isEnabled());
		click(branch, R.id.btn_book);
		// The number dialed is the one the page shows.
		assertDials(text(branch, R.id.branch_tel), next(branch));
	}

	@Test
	public void networkErrorShowsAndATapOnItRetries() throws Exception {
		ResuarantActivity order = restaurants(home(), R.id.group_item_order);
		// The server stops before the row is tapped, so the page's first load fails and the empty
		// view shows 网络异常.
		server.stop();
		tap(list(order), 3);
		BranchItemActivity branch = follow(order, BranchItemActivity.class);
		waitFor(() -> "网络异常".equals(text(branch, R.id.tip_text)));
		assertEquals(View.VISIBLE, branch.findViewById(R.id.empty_view).getVisibility());

		// A new server is started and its url put into Config.SERVER_URL, so the app's next
		// request reaches it. The tap on load_text then retries the load.
		server = Server.start(0);
		Config.SERVER_URL = server.url();
		click(branch, R.id.load_text);
		waitFor(() -> "蜀味轩(人民广场店)".equals(text(branch, R.id.branch_item_name)));
		assertEquals(View.GONE, branch.findViewById(R.id.empty_view).getVisibility());
	}
}
