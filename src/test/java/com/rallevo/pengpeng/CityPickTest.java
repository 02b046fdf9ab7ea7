/*
 * Tests the city picker that home opens for a result: the full city list and its search, home
 * reloading what belongs to the picked city, locating the user from a faked GPS fix, and refusing
 * a located city that is not offered. ShadowGeocoder replaces Geocoder for this class and names,
 * for any coordinates, the city giveLocationFix last stored. noFix clears that city before each
 * test, so locating fails unless a test gives a fix. openPicker and returnTo act out Android's
 * start-for-result round trip. The first launches the picker from the intent home started; the
 * second hands the picker's result code and data back to home.
 */
package com.rallevo.pengpeng;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.rallevo.entry.FoodType;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** City pick, from home's city button. */
@Config(shadows = CityPickTest.ShadowGeocoder.class)
public class CityPickTest extends ScreenTest {

	/** The host's Geocoder: names the city set by giveLocationFix for any place. */
	@Implements(Geocoder.class)
	public static class ShadowGeocoder {
		/**
		 * The field is static so giveLocationFix can set it. Null means no address is found.
		 */
		static String city;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<Address>();
			// With no city set, an empty list comes back, so a lookup finds nothing.
			if (city != null) {
				Address address = new Address(Locale.CHINA);
				address.setLocality(city);
				found.add(address);
			}
			return found;
		}
	}

	/** A last known GPS fix in city, with the location permission granted. */
	static void giveLocationFix(String city) {
		// Both location permissions are granted so the app may read the last known location. The
		// coordinates only need to exist, since the shadow geocoder ignores them.
		shadowOf((Application) app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.23);
		location.setLongitude(121.47);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		ShadowGeocoder.city = city;
	}

	@Before
	public void noFix() {
		ShadowGeocoder.city = null;
	}

	static List<String> shown(CityPickActivity picker) {
		ListAdapter adapter = ((ListView) picker.findViewById(R.id.city_list)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	/** Home's city button opens the picker for RES_CODE_FROM_HOME. */
	static CityPickActivity openPicker(HomeActivity2 home) {
		click(home, R.id.btn_left);
		// The started intent comes with its request code, which must be home's RES_CODE_FROM_HOME.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(HomeActivity2.RES_CODE_FROM_HOME, started.requestCode);
		return launch(CityPickActivity.class, started.intent);
	}

	/** Hands the picker's result back to home as Android would. */
	static void returnTo(HomeActivity2 home, Activity picker) {
		assertTrue(picker.isFinishing());
		// The result is delivered with the request intent, the picker's result code and its result
		// intent, as Android would pass them.
		shadowOf(home).receiveResult(picker.getIntent(),
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void pickListsEveryCitySearchesAndHomeReloadsThePickedCity() throws Exception {
		AppManager.appContext = app();
		LogicManager.getInstance().saveCity("上海");
		HomeActivity2 home = launch(HomeActivity2.class);
		ViewPager banners = (ViewPager) home.findViewById(R.id.ads_pager);
		// The test waits for the city, the ticker's first line, the food types and the city's
		// children all to be loaded.
		waitFor(() -> AppManager.currentCity != null && text(home, R.id.flow_item).contains("油爆虾")
				&& AppManager.foodTypes != null && AppManager.currentCity.getChildren() != null);
		settle(); // home also asked for banners before it knew the city: both answers are in

		idleFor(2500); // the ticker has flipped: its second line shows
		CityPickActivity picker = openPicker(home);
		List<String> all = shown(picker);
		// the server's nine cities and DianPing's six, 上海/北京/杭州 once each
		assertEquals(all.toString(), 12, all.size());
		// Nine plus six, less the three shared cities, gives 12, and the set size shows that no
		// name repeats.
		assertEquals(12, new HashSet<String>(all).size());
		assertTrue(all.containsAll(Arrays.asList("宁波", "无锡", "广州", "成都", "上海")));
		assertFalse(all.contains("*"));

		EditText search = (EditText) picker.findViewById(R.id.search_edit);
		// A search for 州 keeps four cities. A lone space acts as no search and shows all 12.
		search.setText("州");
		assertEquals(new HashSet<String>(Arrays.asList("杭州", "温州", "苏州", "广州")),
				new HashSet<String>(shown(picker)));
		search.setText(" ");
		assertEquals(12, shown(picker).size());
		// With 北 typed, the first remaining row is picked; the picker finishes and returnTo hands
		// its result to home.
		search.setText("北");
		ListView list = (ListView) picker.findViewById(R.id.city_list);
		list.performItemClick(null, 0, 0);
		returnTo(home, picker);

		// After the pick, home reloads: one banner, the ticker's second line, the city's children
		// and the food types, 烤鸭 among them.
		waitFor(() -> banners.getAdapter().getCount() == 1 && text(home, R.id.flow_item_two).contains("葱油拌面")
				&& AppManager.currentCity.getChildren() != null && AppManager.foodTypes != null
				&& names(AppManager.foodTypes).contains("烤鸭"));
		assertEquals("北京", text(home, R.id.btn_left));
		// The pick is saved as city in the user's stored values.
		assertEquals("北京", HomeTest.user().getString("city", null));
		RadioGroup dots = (RadioGroup) home.findViewById(R.id.page_index);
		// With a single banner, the first page dot shows and the second is gone.
		assertEquals(View.VISIBLE, dots.getChildAt(0).getVisibility());
		assertEquals(View.GONE, dots.getChildAt(1).getVisibility());
		// The food types are replaced, not merged, so 上海's 日本料理 is gone.
		assertFalse(names(AppManager.foodTypes).contains("日本料理"));
		// The pager is laid out so it creates its page view. Clicking the banner image then sets
		// currentPromotion to that banner's promotion.
		MenuTest.layout(banners);
		assertEquals(1, banners.getChildCount());
		home.findViewById(R.id.ad_img).performClick();
		assertEquals("三里屯店周年庆", AppManager.currentPromotion.getTitle());
	}

	static List<String> names(List<FoodType> types) {
		List<String> names = new ArrayList<String>();
		for (FoodType type : new ArrayList<FoodType>(types)) {
			names.add(type.toString());
		}
		return names;
	}

	@Test
	public void locatingFailsThenRetriesAndTheLocatedCityIsChosen() throws Exception {
		AppManager.appContext = app();
		// With no city saved, home starts the picker for a result by itself. Without a fix,
		// locating fails and the text asks for a retry.
		HomeActivity2 home = launch(HomeActivity2.class);
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		CityPickActivity picker = launch(CityPickActivity.class, started.intent);
		waitFor(() -> text(picker, R.id.location_text).equals("定位失败,请点击重试") && shown(picker).size() == 12);

		// Once a fix is given, a tap on the text locates again. The located city and its latitude
		// are also stored in Config.
		giveLocationFix("上海");
		click(picker, R.id.location_text);
		waitFor(() -> text(picker, R.id.location_text).equals("上海"));
		assertEquals("上海", com.rallevo.config.Config.locationCity);
		assertEquals(31.23, com.rallevo.config.Config.latitude, 1e-6);
		// A second tap, now on the located city, picks it.
		click(picker, R.id.location_text);
		assertEquals("上海", AppManager.currentCity.getName());
		returnTo(home, picker);

		ViewPager banners = (ViewPager) home.findViewById(R.id.ads_pager);
		// 上海 comes back with three banners and its food types, 日本料理 among them.
		waitFor(() -> banners.getAdapter().getCount() == 3 && AppManager.foodTypes != null
				&& names(AppManager.foodTypes).contains("日本料理"));
		assertEquals("上海", text(home, R.id.btn_left));
		assertEquals("上海", HomeTest.user().getString("city", null));
	}

	@Test
	public void aLocatedCityThatIsNotOfferedIsRefused() throws Exception {
		AppManager.appContext = app();
		// The fix is given before home starts, so the picker's first attempt to locate already
		// finds 拉萨.
		giveLocationFix("拉萨");
		// a first start: the cities are loaded (as behind the welcome screen) and home asks for one
		HomeActivity2 home = launch(HomeActivity2.class);
		// The picker is launched only once the city list is loaded, so it can check the located
		// city against that list.
		waitFor(() -> AppManager.provices != null);
		CityPickActivity picker = launch(CityPickActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent);
		waitFor(() -> text(picker, R.id.location_text).equals("拉萨") && shown(picker).size() == 12);
		click(picker, R.id.location_text);
		// A located city that is not offered only brings the toast. The picker stays open and no
		// current city is set.
		assertEquals("当前城市尚未开通", toast());
		assertFalse(picker.isFinishing());
		assertNull(AppManager.currentCity);
	}
}
