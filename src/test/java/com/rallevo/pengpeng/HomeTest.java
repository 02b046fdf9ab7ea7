/*
 * Checks startup and the home screen against the test server. It covers a launch through
 * WelcomeActivity with a member and a city kept in the "user" preferences, and a launch with a
 * code the server rejects. It also covers home's banners, page dots, news ticker and tile
 * navigation, and home without a saved city. Tests set AppManager fields directly and save a city
 * with LogicManager.saveCity. They then poll AppManager and views with waitFor, and advance app
 * time with idleFor to pass the welcome delay and step the ticker.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.google.zxing.client.android.CaptureActivity;
import com.rallevo.entry.Flower;
import com.rallevo.entry.LoginInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch with a saved member and city, and home. */
public class HomeTest extends ScreenTest {
	static final String PHONE = "13800000001";

	static SharedPreferences user() {
		// The "user" preferences hold the login flag, the code and the city that these tests read
		// and change.
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	/** Home for a user whose city is 上海, with its banners and news loaded. */
	HomeActivity2 homeInShanghai() throws Exception {
		AppManager.appContext = app();
		LogicManager.getInstance().saveCity("上海");
		HomeActivity2 home = launch(HomeActivity2.class);
		ViewPager banners = (ViewPager) home.findViewById(R.id.ads_pager);
		// Home is ready once the city is set, the banner pager has three pages and the first
		// ticker line shows news containing 油爆虾.
		waitFor(() -> AppManager.currentCity != null && banners.getAdapter().getCount() == 3
				&& text(home, R.id.flow_item).contains("油爆虾"));
		return home;
	}

	@Test
	public void launchWithSavedMemberAndCityLogsInLoadsTheCityAndShowsHome() throws Exception {
		LoginInfo before = logIn(PHONE);
		LogicManager.getInstance().saveCity("上海");
		// Clearing currentUser makes this launch log the kept member in again, as a fresh process
		// would.
		AppManager.currentUser = null;

		WelcomeActivity welcome = launch(WelcomeActivity.class);
		// Everything the launch loads arrives asynchronously, so the test waits for the user, the
		// food types, and the city with its children.
		waitFor(() -> AppManager.currentUser != null && AppManager.foodTypes != null
				&& AppManager.currentCity != null && AppManager.currentCity.getChildren() != null);
		assertEquals(before.getId(), AppManager.currentUser.getId());
		assertEquals(PHONE, AppManager.currentUser.getPhone());
		assertTrue(user().getBoolean("login", false));
		assertEquals("上海", AppManager.currentCity.getName());
		assertEquals(3, AppManager.promotions.size());
		assertEquals(6, AppManager.mFlowers.size());
		assertFalse(AppManager.currentCity.getChildren().isEmpty());
		List<String> types = CityPickTest.names(AppManager.foodTypes);
		assertTrue(types.toString(), types.contains("本帮菜") && types.contains("日本料理"));
		// No screen starts before the welcome delay has passed.
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// After 2000 ms the welcome screen hands over to home and finishes. Another 2000 ms moves
		// the ticker from the first news item to the second, mFlowers.get(1).
		idleFor(2000);
		HomeActivity2 home = follow(welcome, HomeActivity2.class);
		assertTrue(welcome.isFinishing());
		assertEquals("上海", text(home, R.id.btn_left));
		assertEquals(3, ((ViewPager) home.findViewById(R.id.ads_pager)).getAdapter().getCount());
		waitFor(() -> text(home, R.id.flow_item).length() > 0);
		idleFor(2000);
		assertTrue(tickerShows(home, AppManager.mFlowers.get(1).getContent()));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void launchWithAStaleTokenStaysAGuest() throws Exception {
		logIn(PHONE);
		// A code the server does not accept replaces the kept one.
		user().edit().putString("code", "stale").commit();
		AppManager.currentUser = null;
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		waitFor(() -> AppManager.provices != null);
		assertNull(AppManager.currentUser);
		// Using true as the default means this asserts the flag was stored as false, not merely
		// missing.
		assertFalse(user().getBoolean("login", true));
		idleFor(2000);
		follow(welcome, HomeActivity2.class);
	}

	static boolean tickerShows(HomeActivity2 home, String content) {
		// The ticker has two TextViews, flow_item and flow_item_two, and a news item may be shown
		// in either.
		return text(home, R.id.flow_item).equals(content) || text(home, R.id.flow_item_two).equals(content);
	}

	@Test
	public void homeShowsBannersDotsTickerAndOpensEachScreen() throws Exception {
		HomeActivity2 home = homeInShanghai();
		assertEquals("上海", text(home, R.id.btn_left));
		RadioGroup dots = (RadioGroup) home.findViewById(R.id.page_index);
		for (int i = 0; i < dots.getChildCount(); i++) {
			// There are three banners, so dots 0 to 2 are visible and any further dot is GONE.
			assertEquals("dot " + i, i < 3 ? View.VISIBLE : View.GONE, dots.getChildAt(i).getVisibility());
		}
		// the ticker takes the next news every 2 s, round the six of 上海
		List<Flower> news = LogicManager.getInstance().GetFlowList("上海", 1).getData();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			idleFor(2000);
			// Each 2000 ms step shows the next item, and (i + 1) % 6 wraps the index: at i = 5 the
			// expected index is 0, back to the first item.
			String next = news.get((i + 1) % 6).getContent();
			assertTrue(next, tickerShows(home, next));
			shown.add(next);
		}
		// Six distinct contents show that the ticker visited every news item of 上海 once.
		assertEquals(6, new HashSet<String>(shown).size());

		waitFor(() -> home.findViewById(R.id.ad_img) != null);
		home.findViewById(R.id.ad_img).performClick();
		follow(home, PromotionActivity.class);
		click(home, R.id.flow_item);
		follow(home, FlowerActivity.class);
		click(home, R.id.group_item_discount);
		follow(home, PromotionActivity.class);
		click(home, R.id.group_item_person);
		// With no member logged in, the person tile goes to LoginActivity with next set to
		// NEXT_ACCOUNT.
		assertEquals(AppManager.NEXT_ACCOUNT, follow(home, LoginActivity.class).getIntent().getIntExtra("next", 0));
		click(home, R.id.group_item_nearby);
		assertEquals(ResuarantActivity.TYPE_NEAR, follow(home, ResuarantActivity.class).getIntent().getIntExtra("type", 0));
		click(home, R.id.group_item_order);
		assertEquals(ResuarantActivity.TYPE_ORDER, follow(home, ResuarantActivity.class).getIntent().getIntExtra("type", 0));
		click(home, R.id.nav_edittext);
		follow(home, SearchActivity.class);
		click(home, R.id.img_btn_right);
		// The scan button starts CaptureActivity for a result, with request code 1000.
		ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(1000, scan.requestCode);
	}

	@Test
	@Config(shadows = CityPickTest.ShadowGeocoder.class)
	public void withoutACityTheTilesAskForOneAndOneLocationFixPicksIt() throws Exception {
		AppManager.appContext = app();
		HomeActivity2 home = launch(HomeActivity2.class);
		// With no saved city, home itself starts CityPickActivity for a result with
		// RES_CODE_FROM_HOME.
		assertEquals(HomeActivity2.RES_CODE_FROM_HOME,
				shadowOf(home).getNextStartedActivityForResult().requestCode);
		follow(home, CityPickActivity.class);
		waitFor(() -> AppManager.provices != null);
		// Each tile that needs a city shows the same toast and starts nothing.
		for (int tile : new int[] { R.id.group_item_nearby, R.id.group_item_discount, R.id.group_item_order }) {
			click(home, tile);
			assertEquals("请先选择城市", toast());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		// no fix yet: the city stays unknown and the next tap may try again; with a fix it locates 上海
		waitFor(() -> home.switchFlag);
		assertNull(AppManager.currentCity);
		CityPickTest.giveLocationFix("上海");
		click(home, R.id.group_item_order);
		waitFor(() -> AppManager.currentCity != null && "上海".equals(text(home, R.id.btn_left)));
		// The located city is also saved under "city" in the preferences.
		assertEquals("上海", user().getString("city", null));
		// The order tile opens the restaurant list once the city's children have loaded.
		waitFor(() -> AppManager.currentCity.getChildren() != null && !AppManager.currentCity.getChildren().isEmpty());
		click(home, R.id.group_item_order);
		follow(home, ResuarantActivity.class);
	}
}
