/*
 * Each public method turns its arguments into name/value pairs, sends them through get or post to
 * request, and has parse turn the JSON body into a bean with Gson. List answers go through list as
 * a ResponseBean of the item type, and data or first take the list or its first item; a null from
 * a failed or non-200 request or unreadable JSON passes up unchanged. DianPing answers go through
 * dianPing, which also drops any status but "OK", and are copied into the app's own City, Region,
 * FoodType and BranchInfo. Many calls read AppManager's current branch, city, member or app
 * context, which must be set beforehand.
 */
package com.rallevo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.aliyun.map.location.AliLocationClient;
import com.aliyun.map.location.IAliLocationListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;
import com.rallevo.config.Config;
import com.rallevo.entry.Bill;
import com.rallevo.entry.BillInfo;
import com.rallevo.entry.BookInfo;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.City;
import com.rallevo.entry.Flower;
import com.rallevo.entry.Food;
import com.rallevo.entry.FoodCategory;
import com.rallevo.entry.FoodType;
import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.Mall;
import com.rallevo.entry.MyBillInfo;
import com.rallevo.entry.PackageDish;
import com.rallevo.entry.PackageFood;
import com.rallevo.entry.PackageFoodCategory;
import com.rallevo.entry.Promotion;
import com.rallevo.entry.Provice;
import com.rallevo.entry.RecommentBean;
import com.rallevo.entry.Region;
import com.rallevo.entry.ResponseBean;
import com.rallevo.entry.ResultBean;
import com.rallevo.entry.TableEntry;
import com.rallevo.manager.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Every call the screens make to the app's server (Config.SERVER_URL) and to DianPing's open API
 * (Config.DIANPING_URL), over HTTP with JSON answers; requests.md beside this file lists them. A
 * failed request gives null, or an empty list where the callers use the result at once. Also
 * keeps the logged-in member and the chosen city in the prefs "user", and holds the location
 * client and the scanner.
 */
public class LogicManager {
	private static final String TAG = "LogicManager";
	/**
	 * Used only as DianPing's page limit.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * Created lazily, under getInstance's class lock.
	 */
	private static LogicManager instance;

	private final Gson gson = new Gson();
	/**
	 * Null until initLocation; the three location methods below need it set first.
	 */
	private AliLocationClient locationClient;

	public static synchronized LogicManager getInstance() {
		if (instance == null) {
			instance = new LogicManager();
		}
		return instance;
	}

	// ------------------------------------------------------------------ cities, news, promotions

	public List<Provice> GetCategoryList() {
		// No pairs, so the URL has no '?' part.
		ResponseBean<Provice> bean = list(Provice.class, "api/provinces");
		return bean == null ? null : bean.getData();
	}

	public ResponseBean<FoodType> GetTypeList(String city, int page) {
		return list(FoodType.class, "api/types", "city", city, "page", "" + page);
	}

	public ResponseBean<Flower> GetFlowList(String city, int page) {
		return list(Flower.class, "api/flowers", "city", city, "page", "" + page);
	}

	/** The banner promotions of the current city. */
	public ResponseBean<Promotion> getPortalActivityList() {
		// With no city chosen the "city" pair is dropped, not sent empty.
		return list(Promotion.class, "api/banners", "city", currentCityName());
	}

	/** The promotions of the current city, a page at a time. */
	public ResponseBean<Promotion> getActivityList(int page) {
		return list(Promotion.class, "api/promotions", "city", currentCityName(), "page", "" + page);
	}

	// ------------------------------------------------------------------ branches

	public ResponseBean<BranchInfo> getBranchList(String city, String region, String mall, int page, int sortBy,
			String type, boolean onlyMBill) {
		// Numbers and flags go as text and null filters are left out, e.g. city "a", page 2, sort
		// 0, all else null, false gives "api/branches?city=a&page=2&sort=0&onlyMBill=false".
		return list(BranchInfo.class, "api/branches", "city", city, "region", region, "mall", mall, "page", "" + page,
				"sort", "" + sortBy, "type", type, "onlyMBill", "" + onlyMBill);
	}

	public ResponseBean<BranchInfo> getBranchByGPSList(String city, String region, String mall, String type,
			double latitude, double longitude, int page) {
		return list(BranchInfo.class, "api/branches/near", "city", city, "region", region, "mall", mall, "type", type,
				"lat", "" + latitude, "lng", "" + longitude, "page", "" + page);
	}

	/** One branch of the app's server, with its promotions. */
	public BranchInfo getBranchList(int branchId) {
		// The single branch still comes as a list; an empty list gives null.
		return first(list(BranchInfo.class, "api/branch", "id", "" + branchId));
	}

	public ResponseBean<BranchInfo> searchBranchList(String key, boolean onlyMBill) {
		return list(BranchInfo.class, "api/branches/search", "city", currentCityName(), "key", key, "onlyMBill",
				"" + onlyMBill);
	}

	// ------------------------------------------------------------------ menu of the current branch

	public List<FoodCategory> GetFoodCategoryList() {
		// AppManager.currentBranchInfo must be set, or this and the next three menu calls throw on
		// getId.
		return data(list(FoodCategory.class, "api/categories", "branchId", "" + AppManager.currentBranchInfo.getId()));
	}

	public List<Food> GetFoodList() {
		return data(list(Food.class, "api/dishes", "branchId", "" + AppManager.currentBranchInfo.getId()));
	}

	public List<RecommentBean> getRecomments() {
		return data(list(RecommentBean.class, "api/recommends", "branchId", "" + AppManager.currentBranchInfo.getId()));
	}

	/** The free tables of the current branch at date ("yyyy-MM-dd") and time ("HH:mm"). */
	public TableEntry getTableList(String date, String time) {
		// Parsed straight into TableEntry, not wrapped in a ResponseBean.
		return parse(get(Config.SERVER_URL, "api/tables", "branchId", "" + AppManager.currentBranchInfo.getId(),
				"date", date, "time", time), TableEntry.class);
	}

	// ------------------------------------------------------------------ members

	public ResultBean getValidateCode(String phone) {
		// post sends the pairs as a form body to the app's server, never to DianPing.
		return parse(post("api/code", "phone", phone), ResultBean.class);
	}

	public LoginInfo login(String phone, String code) {
		return parse(post("api/login", "phone", phone, "code", code), LoginInfo.class);
	}

	/** Logs in again with the token the last login gave. */
	public LoginInfo autoLogin(String phone, String token) {
		// The token is the one saveLoginInfo keeps under the prefs key "code".
		return parse(post("api/login/auto", "phone", phone, "token", token), LoginInfo.class);
	}

	/** Logs in with a QQ/Weibo user id; result 2 when the id is not bound to the phone given. */
	public LoginInfo loginBySNS(String userId, String phone, String platform) {
		return parse(post("api/login/sns", "userId", userId, "phone", phone, "platform", platform), LoginInfo.class);
	}

	/** Binds a QQ/Weibo user id to phone, checked by its SMS code, and logs in. */
	public LoginInfo bindSNS(String userId, String phone, String code, String platform) {
		return parse(post("api/login/bind", "userId", userId, "phone", phone, "code", code, "platform", platform),
				LoginInfo.class);
	}

	public ResultBean modifyUser(LoginInfo info) {
		// Null name or birthday is dropped from the form, so the server gets no value for it.
		return parse(post("api/member", "id", "" + info.getId(), "name", info.getName(), "birthDay",
				info.getBirthDay(), "gender", "" + info.getGender()), ResultBean.class);
	}

	/** Makes info the current member and keeps phone, login token and the login flag. */
	public void saveLoginInfo(LoginInfo info) {
		// The in-memory member is set before the prefs are written.
		AppManager.currentUser = info;
		SharedPreferences.Editor editor = prefs().edit().putBoolean("login", true).putString("phone", info.getPhone());
		// A login without a token leaves the earlier stored token in place.
		if (info.getToken() != null) {
			editor.putString("code", info.getToken());
		}
		// commit writes the file before it returns, so a following isLogin already sees true.
		editor.commit();
	}

	public boolean isLogin() {
		// Reads only the stored flag; it says nothing about whether AppManager.currentUser is set.
		return prefs().getBoolean("login", false);
	}

	public void logOut() {
		AppManager.currentUser = null;
		// The phone stays stored; only the flag and the token go.
		prefs().edit().putBoolean("login", false).remove("code").commit();
	}

	public void saveCity(String city) {
		prefs().edit().putString("city", city).commit();
	}

	// ------------------------------------------------------------------ bills

	/** Sends the bill's dishes and set-meal copies; the server prices them and answers the bill id. */
	public ResultBean createBill(Bill bill) {
		// The bill goes as one JSON text in the form field "bill".
		JsonObject json = new JsonObject();
		json.addProperty("memberId", bill.getMemberId());
		json.addProperty("branchId", bill.getBranchId());
		json.addProperty("tableId", bill.getTableId());
		json.addProperty("customerCount", bill.getCustomerCount());
		json.addProperty("memo", bill.getMemo());
		JsonArray dishes = new JsonArray();
		JsonArray packages = new JsonArray();
		// A plain dish is one entry with its own count; a set meal gives one entry for each copy,
		// each with count 1.
		for (Food food : bill.getBilList()) {
			if (!food.isPackage) {
				dishes.add(item(food.getId(), food.getCount(), food.getMemo()));
				continue;
			}
			for (PackageFood copy : food.getBillPackageFoods()) {
				JsonObject pkg = item(food.getId(), 1, copy.getMemo());
				JsonArray chosen = new JsonArray();
				for (PackageFoodCategory category : copy.getPackageObj()) {
					for (PackageDish dish : category.getDishes()) {
						// Only dishes of custom categories that were ordered are sent, e.g. dish 7
						// ordered twice gives {"id":7,"count":2} with a null memo; fixed
						// categories send nothing.
						if (category.isCustom && dish.getOrderCount() > 0) {
							chosen.add(item(dish.getDishId(), dish.getOrderCount(), null));
						}
					}
				}
				pkg.add("dishes", chosen);
				packages.add(pkg);
			}
		}
		json.add("dishes", dishes);
		json.add("packages", packages);
		return parse(post("api/bill", "bill", json.toString()), ResultBean.class);
	}

	private static JsonObject item(int id, int count, String memo) {
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("count", count);
		item.addProperty("memo", memo);
		return item;
	}

	public List<BillInfo> getMBillList(int page, int size, String memberId) {
		return data(list(BillInfo.class, "api/bills", "memberId", memberId, "page", "" + page, "size", "" + size));
	}

	public BillInfo getMBill(String memberId, int billId) {
		return first(list(BillInfo.class, "api/bill", "memberId", memberId, "id", "" + billId));
	}

	public ResultBean deleteBill(int billId) {
		// With no current member the "memberId" pair is dropped.
		return parse(post("api/bill/delete", "memberId", currentMemberId(), "id", "" + billId), ResultBean.class);
	}

	/** The member's latest booking and latest bill. */
	public MyBillInfo getMyBillInfo(String memberId) {
		return parse(get(Config.SERVER_URL, "api/mine", "memberId", memberId), MyBillInfo.class);
	}

	// ------------------------------------------------------------------ bookings

	/** Books tableId of the current branch for the current member. */
	public ResultBean createBook(String date, String time, int number, String tableId) {
		return parse(post("api/book", "memberId", currentMemberId(), "branchId",
				"" + AppManager.currentBranchInfo.getId(), "date", date, "time", time, "number", "" + number, "tableId",
				tableId), ResultBean.class);
	}

	public ResponseBean<BookInfo> getBookList(int page, int size, String memberId) {
		return list(BookInfo.class, "api/books", "memberId", memberId, "page", "" + page, "size", "" + size);
	}

	public ResultBean cancelBook(int bookId) {
		return parse(post("api/book/cancel", "memberId", currentMemberId(), "id", "" + bookId), ResultBean.class);
	}

	public ResultBean deleteBook(int bookId) {
		return parse(post("api/book/delete", "memberId", currentMemberId(), "id", "" + bookId), ResultBean.class);
	}

	// ------------------------------------------------------------------ DianPing

	/** DianPing's cities, as one more province. */
	public Provice GetDianPingCity() {
		// The path is appended to Config.DIANPING_URL.
		DianPing answer = dianPing("cities");
		if (answer == null || answer.cities == null) {
			return null;
		}
		List<City> cities = new ArrayList<City>();
		for (String name : answer.cities) {
			City city = new City();
			city.setName(name);
			cities.add(city);
		}
		Provice provice = new Provice();
		// A fixed name lets DianPing's cities sit as one more province beside the server's.
		provice.setName("大众点评");
		provice.setChildren(cities);
		return provice;
	}

	/** The districts of city with their malls. */
	public List<Region> GetDianPingRegion(String city) {
		DianPing answer = dianPing("regions", "city", city);
		if (answer == null || answer.districts == null) {
			return null;
		}
		List<Region> regions = new ArrayList<Region>();
		for (DianPing.District district : answer.districts) {
			List<Mall> malls = new ArrayList<Mall>();
			// Each neighborhood becomes a Mall of its district's Region.
			for (String name : district.neighborhoods) {
				Mall mall = new Mall();
				mall.setName(name);
				malls.add(mall);
			}
			Region region = new Region();
			region.setName(district.district_name);
			region.setChildren(malls);
			regions.add(region);
		}
		return regions;
	}

	/** DianPing's cuisines of city; an empty list when they cannot be had. */
	public List<FoodType> GetDianPingFoodType(String city) {
		// Made before the request, so a failure returns it empty.
		List<FoodType> types = new ArrayList<FoodType>();
		DianPing answer = dianPing("categories", "city", city);
		if (answer != null && answer.categories != null) {
			for (String name : answer.categories) {
				FoodType type = new FoodType();
				type.setName(name);
				types.add(type);
			}
		}
		return types;
	}

	/** A page of DianPing's restaurants of city, in mall and of cuisine type when given. */
	public List<BranchInfo> getDianPingBranchList(String city, String mall, String type, int page) {
		// The mall is sent as DianPing's "region" parameter.
		DianPing answer = dianPing("businesses", "city", city, "region", mall, "category", type, "page", "" + page,
				"limit", "" + PAGE_SIZE);
		if (answer == null || answer.businesses == null) {
			return null;
		}
		List<BranchInfo> branches = new ArrayList<BranchInfo>();
		for (DianPing.Business business : answer.businesses) {
			BranchInfo info = new BranchInfo();
			info.setId(business.business_id);
			info.setName(business.name);
			info.setAddress(business.address);
			info.setTel(business.telephone);
			info.setAverageConsumption(business.avg_price);
			info.setAvatar(business.photo_url);
			// Categories are joined by one space, e.g. ["a","b"] gives "a b".
			info.setType(business.categories == null ? null : TextUtils.join(" ", business.categories));
			// Marks the branch as DianPing's, apart from the server's own branches.
			info.setDianPingData(true);
			branches.add(info);
		}
		return branches;
	}

	/** The answers of DianPing's API, as far as the app reads them. */
	private static class DianPing {
		String status;
		List<String> cities;
		List<District> districts;
		List<String> categories;
		List<Business> businesses;

		static class District {
			String district_name;
			List<String> neighborhoods;
		}

		static class Business {
			int business_id;
			String name;
			String address;
			String telephone;
			int avg_price;
			String photo_url;
			List<String> categories;
		}
	}

	private DianPing dianPing(String path, String... params) {
		DianPing answer = parse(get(Config.DIANPING_URL, path, params), DianPing.class);
		// Any status but "OK" is treated like a failed request.
		return answer != null && "OK".equals(answer.status) ? answer : null;
	}

	// ------------------------------------------------------------------ location and scanner

	public void initLocation(Context context) {
		// Made once; the application context keeps the client from holding an activity.
		if (locationClient == null) {
			locationClient = new AliLocationClient(context.getApplicationContext());
		}
	}

	public void startLocation() {
		locationClient.start();
	}

	public void stopLocation() {
		locationClient.stop();
	}

	/** Gives the listener one fix, or null when there is none. */
	public void getOneLocation(IAliLocationListener listener) {
		locationClient.requestOnce(listener);
	}

	/** Opens the QR scanner; its text comes back to onActivityResult as the extra "result". */
	public void startScan(Activity activity, int requestCode) {
		// requestCode comes back with the result so the caller can tell this scan apart.
		activity.startActivityForResult(new Intent(activity, CaptureActivity.class), requestCode);
	}

	// ------------------------------------------------------------------ HTTP

	private SharedPreferences prefs() {
		return AppManager.appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	private static String currentCityName() {
		// Null when no city is chosen, which drops the "city" pair.
		return AppManager.currentCity == null ? null : AppManager.currentCity.getName();
	}

	private static String currentMemberId() {
		return AppManager.currentUser == null ? null : "" + AppManager.currentUser.getId();
	}

	private static <T> List<T> data(ResponseBean<T> bean) {
		return bean == null ? null : bean.getData();
	}

	private static <T> T first(ResponseBean<T> bean) {
		// Null for a failed request, a null list or an empty one.
		return bean == null || bean.getData() == null || bean.getData().isEmpty() ? null : bean.getData().get(0);
	}

	private <T> ResponseBean<T> list(Class<T> type, String path, String... params) {
		// getParameterized builds the runtime type ResponseBean<type>, which T alone cannot give
		// Gson.
		return parse(get(Config.SERVER_URL, path, params), TypeToken.getParameterized(ResponseBean.class, type).getType());
	}

	private <T> T parse(String body, Type type) {
		if (body == null) {
			return null;
		}
		try {
			return gson.fromJson(body, type);
		} catch (JsonParseException e) {
			Log.w(TAG, "unreadable answer: " + body, e);
			return null;
		}
	}

	private String get(String base, String path, String... params) {
		String query = query(params);
		// An empty query adds no '?', e.g. "api/provinces" stays bare.
		return request(base + path + (query.length() == 0 ? "" : "?" + query), null);
	}

	private String post(String path, String... params) {
		// POST pairs go in the body, not the URL.
		return request(Config.SERVER_URL + path, query(params));
	}

	/** Name/value pairs as a URL-encoded query; pairs with a null value are left out. */
	private static String query(String... params) {
		StringBuilder builder = new StringBuilder();
		try {
			// params are name, value, name, value; names are used as given, only values are
			// encoded.
			for (int i = 0; i < params.length; i += 2) {
				// Null values are left out, e.g. ("key","a b","page",null) gives "key=a+b".
				if (params[i + 1] != null) {
					builder.append(builder.length() == 0 ? "" : "&").append(params[i]).append('=')
							.append(URLEncoder.encode(params[i + 1], "UTF-8"));
				}
			}
		} catch (IOException e) {
			// UnsupportedEncodingException is an IOException; UTF-8 is always present, so it is
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}

	/** The body of the answer to a GET (form null) or a form POST; null when it fails. */
	private static String request(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds to connect, fifteen for each read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			// A form, even an empty one, makes the request a POST; null keeps it a GET.
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any code but 200, redirects included, gives null after logging it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, url + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until end of stream, where read returns -1.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever the answer's headers say.
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.w(TAG, url + " failed: " + e);
			return null;
		} finally {
			// Runs on every path, success, non-200 and failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
