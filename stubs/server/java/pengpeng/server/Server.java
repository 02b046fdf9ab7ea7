/*
 * The replacement for the app's server and DianPing's open API, in stubs/ (neither real server can
 * be had here). One small HTTP server (the JDK's com.sun.net.httpserver) answers the requests of
 * src/main/java/com/rallevo/util/requests.md: the app's server at "/", DianPing's API under
 * "/dianping/" and placeholder pictures at "/image/<key>_<width>_<height>". Its data comes from
 * seed.json (the app's server) and dianping.json (DianPing) beside this class on the class path;
 * members, SMS codes, bills and bookings live in memory, fresh for every Server.
 */
package pengpeng.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Builds the in-memory state once in the constructor, then serves requests. The constructor checks
 * the seed, fills each set meal's parts with the name and unit of the dish they point to, joins
 * each branch's hot dishes in menu order, gives bookable branches the shared book times when they
 * have none, and copies each branch's table template with id branch id × 100 + table no. Requests
 * go through handle, which merges query and POST form parameters and calls answer, switching on
 * "METHOD path" while holding the Server's lock, so handlers never run at the same time. A handler
 * that throws Refused is answered {"result":1,"msg":...}, an unknown request gets 404 and any
 * other exception gets 500. List answers go through page, which gives result 0, count as the
 * number of all matching rows, and data as the requested slice.
 */
public class Server {
	private static final int PAGE = 15, BOOKED = 1, CANCELLED = 3;
	private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");
	private static final String[] BRANCH_FIELDS = { "id", "name", "type", "address", "tel", "businessHours",
			"averageConsumption", "hotDishes", "avatar", "bookTimes", "canMBill", "canBook", "canPayment" };
	private static final String[] FOOD_FIELDS = { "id", "name", "price", "image", "unit", "categoryId", "code",
			"pinyin", "isHot", "isNew", "isRecommended", "isPackage", "packageObj" };
	private static final String[] BILL_FIELDS = { "id", "branchName", "number", "createTime", "dishCount",
			"dishPrice", "state", "payState", "canPayment" };
	private static final String[] BOOK_FIELDS = { "id", "branchName", "bookDate", "arriveTime", "number",
			"tableName", "state" };
	/** Picture key prefix and its placeholder file. */
	private static final String[][] PICTURES = { { "branch", "branch.png" }, { "dish", "dish.png" },
			{ "promo", "promo.png" }, { "banner", "promo.png" }, { "dp", "dianping.png" } };

	// ------------------------------------------------------------------ seed and state

	/** seed.json; provinces are answered as they are ({name, children:[{name}]}). */
	static class Seed {
		String bookTimes;
		List<JsonElement> provinces;
		List<Branch> branches;
		Map<String, Menu> menus;
		Map<String, List<Table>> tables;
		List<Promotion> promotions;
		List<Flower> flowers;
	}

	static class Branch {
		int id, averageConsumption;
		String name, city, region, mall, type, menu, tables, address, tel, businessHours, hotDishes, avatar, bookTimes;
		double lat, lng;
		boolean canMBill, canBook, canPayment;
	}

	static class Menu { List<Category> categories; List<Dish> dishes; }

	static class Category { int id; String name; }

	static class Dish {
		int id, categoryId;
		String name, image, unit, code, pinyin;
		double price;
		boolean isHot, isNew, isRecommended, isPackage;
		List<PackageCategory> packageObj;
	}

	static class PackageCategory { int id, maxNumber; String name; boolean isCustom; List<PackageDish> dishes; }

	static class PackageDish { int dishId, amount; String name, unit; }

	static class Table { int no, id, seats; String name, categroyName; }

	static class Promotion {
		int id;
		String city, title, content, image, startTime, endTime;
		boolean banner;
		List<Integer> branches;
	}

	static class Flower { String city, content, time; int type, branchId; }

	/** dianping.json; districts are answered as they are ({district_name, neighborhoods}). */
	static class DianPing {
		List<String> cities;
		Map<String, JsonArray> regions;
		Map<String, List<String>> categories;
		List<Business> businesses;
	}

	static class Business {
		int business_id, avg_price;
		String city, district, neighborhood, name, address, telephone;
		List<String> categories;
	}

	static class Member { int id, gender; String phone, name, birthDay, token; }

	static class Bill {
		int id, memberId, branchId, tableId, number, dishCount, state, payState;
		String branchName, createTime;
		double dishPrice;
		boolean canPayment;
		List<Line> dishesJson = new ArrayList<Line>();
	}

	/** A line of a bill as the app reads it (Food {name, price, count, memo}); dishId is kept for 排行. */
	static class Line { String name, memo; double price; int count; transient int dishId; }

	static class Book { int id, memberId, branchId, tableId, number, state; String branchName, bookDate, arriveTime, tableName; }

	/** A refusal, answered as {"result":1,"msg":...}. */
	@SuppressWarnings("serial")
	static class Refused extends RuntimeException {
		Refused(String msg) {
			super(msg);
		}
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new SecureRandom();
	private final Seed seed;
	private final DianPing dianPing;
	private final Map<Integer, Branch> branches = new LinkedHashMap<Integer, Branch>();
	private final Map<Integer, List<Table>> tables = new HashMap<Integer, List<Table>>();
	private final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	private final Map<String, String> codes = new HashMap<String, String>(), lastCodes = new HashMap<String, String>();
	/** "platform:userId" of a QQ/Weibo account to the member it is bound to. */
	private final Map<String, Integer> snsBindings = new HashMap<String, Integer>();
	private final List<Bill> bills = new ArrayList<Bill>();
	private final List<Book> books = new ArrayList<Book>();
	private int nextMemberId = 1001, nextBillId = 1, nextBookId = 1;
	private HttpServer http;

	private Server() {
		seed = gson.fromJson(resource("seed.json"), Seed.class);
		dianPing = gson.fromJson(resource("dianping.json"), DianPing.class);
		for (Menu menu : seed.menus.values()) {
			for (Dish dish : where(menu.dishes, d -> d.isPackage)) {
				for (PackageCategory category : dish.packageObj) {
					for (PackageDish part : category.dishes) {
						Dish source = dish(menu, part.dishId);
						if (source == null) {
							throw new IllegalStateException("seed: set meal " + dish.id + " names no dish " + part.dishId);
						}
						part.name = source.name;
						part.unit = source.unit;
					}
				}
			}
		}
		for (Branch branch : seed.branches) {
			if (!seed.menus.containsKey(branch.menu) || !seed.tables.containsKey(branch.tables)) {
				throw new IllegalStateException("seed: branch " + branch.id + " names an unknown menu or tables");
			}
			branches.put(branch.id, branch);
			branch.hotDishes = where(menuOrder(menu(branch)), d -> d.isHot).stream().map(d -> d.name)
					.collect(Collectors.joining("、"));
			if (branch.canBook && branch.bookTimes == null) {
				branch.bookTimes = seed.bookTimes;
			}
			List<Table> own = new ArrayList<Table>();
			for (Table template : seed.tables.get(branch.tables)) {
				Table table = gson.fromJson(gson.toJson(template), Table.class);
				table.id = branch.id * 100 + template.no;
				own.add(table);
			}
			tables.put(branch.id, own);
		}
	}

	private static String resource(String name) {
		try {
			return new String(readAll(Server.class.getResourceAsStream(name)), StandardCharsets.UTF_8);
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("cannot read resource " + name, e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ------------------------------------------------------------------ entry points

	/** Starts a server with fresh state on port (0: any free port) of the loopback address. */
	public static Server start(int port) {
		Server server = new Server();
		try {
			server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on port " + port, e);
		}
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public String url() {
		return "http://localhost:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The last SMS code made for phone (used or not), or null. */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	public static void main(String[] args) {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("Serving the app's server at " + server.url() + " and DianPing's API at " + server.url()
				+ "dianping/");
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/image/")) {
				byte[] picture = picture(path.substring("/image/".length()));
				send(exchange, picture == null ? 404 : 200, "image/png", picture == null ? new byte[0] : picture);
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			if ("POST".equals(exchange.getRequestMethod())) {
				parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
			}
			String host = exchange.getRequestHeaders().getFirst("Host");
			JsonElement answer;
			synchronized (this) {
				answer = answer(exchange.getRequestMethod() + " " + path.substring(1), params,
						host == null ? "localhost:" + http.getAddress().getPort() : host);
			}
			if (answer == null) {
				send(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client is gone
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
		for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The placeholder for a picture "<key>_<w>_<h>" (the size is ignored), chosen by the key's prefix. */
	private static byte[] picture(String name) throws IOException {
		String key = name.replaceFirst("_\\d+_\\d+$", "");
		for (String[] picture : PICTURES) {
			if (key.startsWith(picture[0])) {
				return readAll(Server.class.getResourceAsStream(picture[1]));
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ routing

	/** The answer to "METHOD path" (path without its leading "/"), or null for an unknown request. */
	private JsonElement answer(String request, Map<String, String> p, String host) {
		try {
			switch (request) {
			case "GET api/provinces": return all(seed.provinces);
			case "GET api/types": return types(p);
			case "GET api/flowers": return flowers(p);
			case "GET api/banners": return promotions(p.get("city"), true, 1, Integer.MAX_VALUE);
			case "GET api/promotions": return promotions(p.get("city"), false, number(p, "page", 1), PAGE);
			case "GET api/branches": return branchList(p, null);
			case "GET api/branches/near": return branchList(p, new double[] { decimal(p, "lat"), decimal(p, "lng") });
			case "GET api/branch": return branch(number(p, "id", 0));
			case "GET api/branches/search": return search(p);
			case "GET api/categories": return categories(branches.get(number(p, "branchId", 0)));
			case "GET api/dishes": return dishes(branches.get(number(p, "branchId", 0)));
			case "GET api/recommends": return recommends(branches.get(number(p, "branchId", 0)));
			case "GET api/tables": return freeTables(p);
			case "POST api/code": return code(p.get("phone"));
			case "POST api/login": return logIn(memberByPhone(checkCode(p.get("phone"), p.get("code")), true));
			case "POST api/login/auto": return autoLogin(p.get("phone"), p.get("token"));
			case "POST api/login/sns": return loginBySns(p);
			case "POST api/login/bind": return bindSns(p);
			case "POST api/member": return modifyMember(p);
			case "POST api/bill": return createBill(p.get("bill"));
			case "GET api/bills": return page(map(billsOf(number(p, "memberId", 0)), b -> pick(b, BILL_FIELDS)),
					number(p, "page", 1), number(p, "size", PAGE));
			case "GET api/bill": return billDetail(p);
			case "POST api/bill/delete": return deleteBill(p);
			case "GET api/mine": return mine(number(p, "memberId", 0));
			case "POST api/book": return createBook(p);
			case "GET api/books": return page(map(booksOf(number(p, "memberId", 0)), b -> pick(b, BOOK_FIELDS)),
					number(p, "page", 1), number(p, "size", PAGE));
			case "POST api/book/cancel": return cancelBook(bookOf(p));
			case "POST api/book/delete": books.remove(bookOf(p)); return result(0, "删除成功");
			case "GET dianping/cities": return dianPingAnswer("cities", gson.toJsonTree(dianPing.cities));
			case "GET dianping/regions": return dianPingAnswer("districts", or(dianPing.regions.get(p.get("city")), new JsonArray()));
			case "GET dianping/categories": return dianPingAnswer("categories",
					gson.toJsonTree(or(dianPing.categories.get(p.get("city")), Collections.<String>emptyList())));
			case "GET dianping/businesses": return businesses(p, host);
			default: return null;
			}
		} catch (Refused e) {
			return result(1, e.getMessage());
		}
	}

	// ------------------------------------------------------------------ answers, parameters, lists

	private static JsonObject result(int result, String msg) {
		JsonObject answer = new JsonObject();
		answer.addProperty("result", result);
		answer.addProperty("msg", msg);
		return answer;
	}

	private static JsonObject created(String msg, int id) {
		JsonObject answer = result(0, msg);
		answer.addProperty("id", "" + id);
		return answer;
	}

	/** A ResponseBean holding the page-th page (from 1) of size rows of all; count = all rows. */
	private static JsonObject page(List<JsonElement> all, int page, int size) {
		JsonObject answer = result(0, "");
		answer.addProperty("count", all.size());
		JsonArray data = new JsonArray();
		all.stream().skip((long) (Math.max(page, 1) - 1) * Math.max(size, 1)).limit(Math.max(size, 1)).forEach(data::add);
		answer.add("data", data);
		return answer;
	}

	private static JsonObject all(List<JsonElement> all) {
		return page(all, 1, Integer.MAX_VALUE);
	}

	private static JsonObject dianPingAnswer(String name, JsonElement value) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", "OK");
		answer.add(name, value);
		return answer;
	}

	/** Only the named fields of object, as JSON. */
	private JsonObject pick(Object object, String... fields) {
		JsonObject full = gson.toJsonTree(object).getAsJsonObject(), picked = new JsonObject();
		for (String field : fields) {
			if (full.has(field)) {
				picked.add(field, full.get(field));
			}
		}
		return picked;
	}

	private static <T> List<T> where(Collection<T> all, Predicate<T> test) {
		return all.stream().filter(test).collect(Collectors.toList());
	}

	private static <T> List<JsonElement> map(List<T> list, Function<T, JsonElement> json) {
		return list.stream().map(json).collect(Collectors.toList());
	}

	private static <T> T first(Collection<T> all, Predicate<T> test) {
		return all.stream().filter(test).findFirst().orElse(null);
	}

	private static int number(Map<String, String> p, String name, int otherwise) {
		try {
			return empty(p.get(name)) ? otherwise : Integer.parseInt(p.get(name).trim());
		} catch (NumberFormatException e) {
			throw new Refused("参数错误: " + name);
		}
	}

	private static double decimal(Map<String, String> p, String name) {
		try {
			return Double.parseDouble(p.get(name).trim());
		} catch (RuntimeException e) {
			throw new Refused("参数错误: " + name);
		}
	}

	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** True when wanted is empty (any value) or equal to value. */
	private static boolean any(String wanted, String value) {
		return empty(wanted) || wanted.trim().equals(value);
	}

	private static <T> T or(T value, T otherwise) {
		return value == null ? otherwise : value;
	}

	// ------------------------------------------------------------------ cities, news, promotions

	/** The distinct cuisines of the city's branches. */
	private JsonObject types(Map<String, String> p) {
		Set<String> names = new LinkedHashSet<String>();
		for (Branch branch : where(branches.values(), b -> any(p.get("city"), b.city))) {
			names.add(branch.type);
		}
		return page(map(new ArrayList<String>(names), name -> {
			JsonObject type = new JsonObject();
			type.addProperty("name", name);
			return type;
		}), number(p, "page", 1), PAGE);
	}

	private JsonObject flowers(Map<String, String> p) {
		List<Flower> found = where(seed.flowers, f -> any(p.get("city"), f.city));
		Collections.sort(found, (a, b) -> b.time.compareTo(a.time));
		return page(map(found, f -> pick(f, "content", "type", "branchId", "time")), number(p, "page", 1), PAGE);
	}

	/** The city's banner promotions (banner true) or all of its promotions. */
	private JsonObject promotions(String city, boolean banner, int page, int size) {
		return page(map(where(seed.promotions, pr -> (pr.banner || !banner) && any(city, pr.city)), this::promotionJson),
				page, size);
	}

	private JsonObject promotionJson(Promotion promotion) {
		JsonObject json = pick(promotion, "id", "title", "content", "image", "startTime", "endTime");
		JsonArray branchList = new JsonArray();
		for (int id : promotion.branches) {
			JsonObject branch = new JsonObject();
			branch.addProperty("branchId", id);
			branch.addProperty("name", branches.get(id).name);
			branchList.add(branch);
		}
		json.add("branchList", branchList);
		return json;
	}

	// ------------------------------------------------------------------ branches

	private JsonObject branchJson(Branch branch) {
		JsonObject json = pick(branch, BRANCH_FIELDS);
		json.addProperty("branchId", branch.id);
		json.addProperty("dianPingData", false);
		return json;
	}

	/** The city's branches of region, mall, type (each empty: any) and onlyMBill; nearest first when at is given. */
	private JsonObject branchList(Map<String, String> p, double[] at) {
		boolean onlyMBill = "true".equals(p.get("onlyMBill"));
		List<Branch> found = where(branches.values(), b -> any(p.get("city"), b.city) && any(p.get("region"), b.region)
				&& any(p.get("mall"), b.mall) && any(p.get("type"), b.type) && (!onlyMBill || b.canMBill));
		if (at == null) {
			return page(map(found, this::branchJson), number(p, "page", 1), PAGE);
		}
		Collections.sort(found, Comparator.comparing((Branch b) -> distance(at[0], at[1], b.lat, b.lng)));
		return page(map(found, b -> {
			JsonObject json = branchJson(b);
			json.addProperty("distance", distance(at[0], at[1], b.lat, b.lng));
			return json;
		}), number(p, "page", 1), PAGE);
	}

	/** Metres between two points (haversine). */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	/** A list holding the branch with its promotions as activityList; empty when unknown. */
	private JsonObject branch(int id) {
		List<JsonElement> list = new ArrayList<JsonElement>();
		if (branches.containsKey(id)) {
			JsonObject json = branchJson(branches.get(id));
			json.add("activityList", all(map(where(seed.promotions, pr -> pr.branches.contains(id)), this::promotionJson)));
			list.add(json);
		}
		return all(list);
	}

	private JsonObject search(Map<String, String> p) {
		String key = or(p.get("key"), "").trim();
		boolean onlyMBill = "true".equals(p.get("onlyMBill"));
		return all(map(where(branches.values(),
				b -> any(p.get("city"), b.city) && b.name.contains(key) && (!onlyMBill || b.canMBill)), this::branchJson));
	}

	// ------------------------------------------------------------------ menus and tables

	private Menu menu(Branch branch) {
		return seed.menus.get(branch.menu);
	}

	private static Dish dish(Menu menu, int id) {
		return first(menu.dishes, d -> d.id == id);
	}

	/** The menu's dishes grouped by category, in the categories' order. */
	private static List<Dish> menuOrder(Menu menu) {
		List<Dish> ordered = new ArrayList<Dish>();
		for (Category category : menu.categories) {
			ordered.addAll(where(menu.dishes, d -> d.categoryId == category.id));
		}
		return ordered;
	}

	private JsonObject categories(Branch branch) {
		return all(branch == null ? new ArrayList<JsonElement>() : map(menu(branch).categories, gson::toJsonTree));
	}

	private JsonObject dishes(Branch branch) {
		return all(branch == null ? new ArrayList<JsonElement>() : map(menuOrder(menu(branch)), d -> pick(d, FOOD_FIELDS)));
	}

	/** 推荐 (recommended), 新菜 (new) and 排行 (most ordered in the branch's bills; ties: hot first, then menu order). */
	private JsonObject recommends(Branch branch) {
		List<Dish> menu = branch == null ? new ArrayList<Dish>() : menuOrder(menu(branch));
		Map<Integer, Integer> ordered = new HashMap<Integer, Integer>();
		for (Bill bill : where(bills, b -> branch != null && b.branchId == branch.id)) {
			for (Line line : bill.dishesJson) {
				ordered.put(line.dishId, or(ordered.get(line.dishId), 0) + line.count);
			}
		}
		List<Dish> ranked = where(menu, d -> !d.isPackage);
		Collections.sort(ranked, Comparator.comparing((Dish d) -> -or(ordered.get(d.id), 0)).thenComparing(d -> !d.isHot));
		List<JsonElement> lists = new ArrayList<JsonElement>();
		lists.add(dishList("推荐", where(menu, d -> d.isRecommended)));
		lists.add(dishList("新菜", where(menu, d -> d.isNew)));
		lists.add(dishList("排行", ranked.subList(0, Math.min(10, ranked.size()))));
		return all(lists);
	}

	private static JsonObject dishList(String name, List<Dish> dishes) {
		JsonObject json = new JsonObject();
		json.addProperty("name", name);
		JsonArray ids = new JsonArray();
		for (Dish dish : dishes) {
			JsonObject id = new JsonObject();
			id.addProperty("id", dish.id);
			ids.add(id);
		}
		json.add("dishes", ids);
		return json;
	}

	private Table table(Branch branch, int id) {
		return first(tables.get(branch.id), t -> t.id == id);
	}

	/** True when a booking that is not cancelled holds the table at that date and time. */
	private boolean taken(Table table, String date, String time) {
		return first(books, b -> b.tableId == table.id && b.state != CANCELLED && b.bookDate.equals(date)
				&& b.arriveTime.equals(time)) != null;
	}

	/** The branch of the parameters, if it takes bookings at their date and time (not past; normalised in p). */
	private Branch bookable(Map<String, String> p) {
		Branch branch = branches.get(number(p, "branchId", 0));
		if (branch == null) {
			throw new Refused("门店不存在");
		}
		if (!branch.canBook) {
			throw new Refused("该门店不接受预定");
		}
		LocalDateTime at;
		try {
			at = LocalDate.parse(or(p.get("date"), "")).atTime(LocalTime.parse(or(p.get("time"), ""), HOUR_MINUTE));
		} catch (DateTimeParseException e) {
			throw new Refused("预定日期或时间格式不正确");
		}
		if (at.isBefore(LocalDateTime.now())) {
			throw new Refused("预定时间不能早于当前时间");
		}
		p.put("date", at.toLocalDate().toString());
		p.put("time", at.toLocalTime().format(HOUR_MINUTE));
		return branch;
	}

	/** A TableEntry of the branch's tables free at that date and time (a refusal carries only msg). */
	private JsonObject freeTables(Map<String, String> p) {
		Branch branch = bookable(p);
		JsonArray data = new JsonArray();
		for (Table table : where(tables.get(branch.id), t -> !taken(t, p.get("date"), p.get("time")))) {
			data.add(pick(table, "id", "name", "categroyName", "seats"));
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return answer;
	}

	// ------------------------------------------------------------------ members

	/** Makes a 6-digit code for the phone and "sends" it: prints it on the console. */
	private JsonObject code(String phone) {
		if (phone == null || !phone.trim().matches("1\\d{10}")) {
			return result(1, "手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone.trim(), code);
		lastCodes.put(phone.trim(), code);
		System.out.println("SMS to " + phone.trim() + ": " + code);
		return result(0, "验证码已发送");
	}

	/** Checks phone's SMS code and uses it up; answers the phone. */
	private String checkCode(String phone, String code) {
		phone = or(phone, "").trim();
		if (empty(code) || !code.trim().equals(codes.get(phone))) {
			throw new Refused("验证码错误");
		}
		codes.remove(phone);
		return phone;
	}

	private Member memberByPhone(String phone, boolean create) {
		Member member = first(members.values(), m -> m.phone.equals(phone));
		if (member == null && create) {
			member = new Member();
			member.id = nextMemberId++;
			member.phone = phone;
			member.name = "会员" + phone.substring(phone.length() - 4);
			members.put(member.id, member);
		}
		return member;
	}

	private JsonObject loginInfo(Member member) {
		JsonObject json = result(0, "登录成功");
		pick(member, "id", "name", "phone", "birthDay", "gender", "token").entrySet()
				.forEach(field -> json.add(field.getKey(), field.getValue()));
		return json;
	}

	/** Logs the member in with a fresh token. */
	private JsonObject logIn(Member member) {
		member.token = UUID.randomUUID().toString().replace("-", "");
		return loginInfo(member);
	}

	private JsonObject autoLogin(String phone, String token) {
		Member member = memberByPhone(or(phone, "").trim(), false);
		if (member == null || member.token == null || !member.token.equals(token)) {
			return result(1, "登录已失效,请重新登录");
		}
		return loginInfo(member);
	}

	private static String snsKey(Map<String, String> p) {
		if (empty(p.get("userId"))) {
			throw new Refused("缺少第三方账号");
		}
		return or(p.get("platform"), "") + ":" + p.get("userId").trim();
	}

	/** Logs in the member the user id is bound to, only with that member's phone. */
	private JsonObject loginBySns(Map<String, String> p) {
		Integer memberId = snsBindings.get(snsKey(p));
		return memberId == null || !members.get(memberId).phone.equals(or(p.get("phone"), "").trim())
				? result(2, "该账号未绑定此手机号码") : logIn(members.get(memberId));
	}

	private JsonObject bindSns(Map<String, String> p) {
		String key = snsKey(p);
		Member member = memberByPhone(checkCode(p.get("phone"), p.get("code")), true);
		snsBindings.put(key, member.id);
		return logIn(member);
	}

	/** Keeps the member's name, birthday (a past yyyy-MM-dd; empty: unchanged) and gender. */
	private JsonObject modifyMember(Map<String, String> p) {
		Member member = members.get(number(p, "id", 0));
		String birthDay = or(p.get("birthDay"), "").trim();
		if (member == null) {
			return result(1, "会员不存在");
		}
		if (empty(p.get("name"))) {
			return result(1, "姓名不能为空");
		}
		try {
			if (!birthDay.isEmpty() && !LocalDate.parse(birthDay).isBefore(LocalDate.now())) {
				return result(1, "生日必须早于今天");
			}
		} catch (DateTimeParseException e) {
			return result(1, "生日格式不正确");
		}
		member.name = p.get("name").trim();
		member.birthDay = birthDay.isEmpty() ? member.birthDay : birthDay;
		member.gender = number(p, "gender", member.gender);
		return result(0, "保存成功");
	}

	private Member member(Map<String, String> p) {
		Member member = members.get(number(p, "memberId", 0));
		if (member == null) {
			throw new Refused("会员不存在");
		}
		return member;
	}

	// ------------------------------------------------------------------ bills

	private static int count(JsonObject item, int otherwise) {
		return item.has("count") && !item.get("count").isJsonNull() ? item.get("count").getAsInt() : otherwise;
	}

	private static String memo(JsonObject item) {
		return item.has("memo") && !item.get("memo").isJsonNull() ? item.get("memo").getAsString().trim() : "";
	}

	private static List<JsonObject> items(JsonObject json, String name) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (json.has(name) && json.get(name).isJsonArray()) {
			json.getAsJsonArray(name).forEach(item -> items.add(item.getAsJsonObject()));
		}
		return items;
	}

	/** Checks a bill, prices it from the branch's menu and keeps it for the member. */
	private JsonObject createBill(String text) {
		Bill bill = new Bill();
		Branch branch;
		try {
			JsonObject json = JsonParser.parseString(or(text, "")).getAsJsonObject();
			bill.memberId = json.get("memberId").getAsInt();
			branch = branches.get(json.get("branchId").getAsInt());
			bill.tableId = json.has("tableId") ? json.get("tableId").getAsInt() : 0;
			bill.number = json.has("customerCount") ? json.get("customerCount").getAsInt() : 0;
			if (!members.containsKey(bill.memberId)) {
				return result(1, "会员不存在");
			}
			if (branch == null || !branch.canMBill) {
				return result(1, branch == null ? "门店不存在" : "该门店不接受点餐");
			}
			if (bill.tableId != 0 && table(branch, bill.tableId) == null) {
				return result(1, "餐桌不属于该门店");
			}
			for (JsonObject item : items(json, "dishes")) {
				Dish dish = dish(menu(branch), item.get("id").getAsInt());
				if (dish == null || dish.isPackage) {
					return result(1, "菜品不属于该门店: " + item.get("id"));
				}
				if (count(item, 0) < 1) {
					return result(1, "菜品数量不正确: " + dish.name);
				}
				bill.dishesJson.add(line(dish, count(item, 0), memo(item)));
			}
			for (JsonObject item : items(json, "packages")) {
				Dish dish = dish(menu(branch), item.get("id").getAsInt());
				if (dish == null || !dish.isPackage) {
					return result(1, "套餐不属于该门店: " + item.get("id"));
				}
				String chosen = chosen(dish, items(item, "dishes")), memo = memo(item);
				bill.dishesJson.add(line(dish, Math.max(count(item, 1), 1), chosen + (memo.isEmpty() ? "" : " " + memo)));
			}
		} catch (Refused e) {
			throw e;
		} catch (RuntimeException e) {
			return result(1, "订单格式错误");
		}
		if (bill.dishesJson.isEmpty()) {
			return result(1, "请至少点一个菜");
		}
		long cents = 0;
		for (Line line : bill.dishesJson) {
			cents += Math.round(line.price * 100) * line.count;
			bill.dishCount += line.count;
		}
		bill.id = nextBillId++;
		bill.branchId = branch.id;
		bill.branchName = branch.name;
		bill.createTime = LocalDateTime.now().format(MINUTE);
		bill.dishPrice = cents / 100.0;
		bill.state = 1;
		bill.payState = 0;
		bill.canPayment = branch.canPayment;
		bills.add(bill);
		return created("下单成功", bill.id);
	}

	private static Line line(Dish dish, int count, String memo) {
		Line line = new Line();
		line.dishId = dish.id;
		line.name = dish.name;
		line.price = dish.price;
		line.count = count;
		line.memo = memo;
		return line;
	}

	/** Checks a set-meal copy's choices (each custom category exactly its maxNumber) and names them. */
	private static String chosen(Dish pack, List<JsonObject> picks) {
		Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		for (JsonObject pick : picks) {
			if (count(pick, 1) < 1) {
				throw new Refused("套餐菜品数量不正确");
			}
			counts.merge(pick.get("id").getAsInt(), count(pick, 1), Integer::sum);
		}
		StringBuilder names = new StringBuilder();
		Set<Integer> known = new LinkedHashSet<Integer>();
		for (PackageCategory category : where(pack.packageObj, c -> c.isCustom)) {
			int total = 0;
			for (PackageDish part : category.dishes) {
				Integer count = counts.get(part.dishId);
				if (count != null && known.add(part.dishId)) {
					total += count;
					names.append(names.length() == 0 ? "" : "、").append(part.name).append(count > 1 ? "x" + count : "");
				}
			}
			if (total != category.maxNumber) {
				throw new Refused(pack.name + "的" + category.name + "需选" + category.maxNumber + "份");
			}
		}
		if (!known.containsAll(counts.keySet())) {
			throw new Refused(pack.name + "中没有所选的菜品");
		}
		return names.toString();
	}

	/** The member's bills, newest first. */
	private List<Bill> billsOf(int memberId) {
		List<Bill> found = where(bills, b -> b.memberId == memberId);
		Collections.reverse(found);
		return found;
	}

	private JsonObject billDetail(Map<String, String> p) {
		return all(map(where(billsOf(number(p, "memberId", 0)), b -> b.id == number(p, "id", 0)), b -> {
			JsonObject json = pick(b, BILL_FIELDS);
			json.add("dishesJson", gson.toJsonTree(b.dishesJson));
			return json;
		}));
	}

	private JsonObject deleteBill(Map<String, String> p) {
		Bill bill = first(billsOf(member(p).id), b -> b.id == number(p, "id", 0));
		if (bill == null) {
			return result(1, "订单不存在");
		}
		bills.remove(bill);
		return result(0, "删除成功");
	}

	/** MyBillInfo: the member's latest booking and latest bill, each absent when there is none. */
	private JsonObject mine(int memberId) {
		JsonObject answer = new JsonObject();
		List<Book> booked = booksOf(memberId);
		List<Bill> billed = billsOf(memberId);
		if (!booked.isEmpty()) {
			answer.add("bookInfo", pick(booked.get(0), BOOK_FIELDS));
		}
		if (!billed.isEmpty()) {
			answer.add("mdishInfo", pick(billed.get(0), BILL_FIELDS));
		}
		return answer;
	}

	// ------------------------------------------------------------------ bookings

	private JsonObject createBook(Map<String, String> p) {
		Member member = member(p);
		Branch branch = bookable(p);
		Table table = table(branch, number(p, "tableId", 0));
		if (table == null) {
			return result(1, "餐桌不属于该门店");
		}
		if (taken(table, p.get("date"), p.get("time"))) {
			return result(1, "该餐桌此时段已被预定");
		}
		if (number(p, "number", 0) < 1) {
			return result(1, "就餐人数不正确");
		}
		Book book = new Book();
		book.id = nextBookId++;
		book.memberId = member.id;
		book.branchId = branch.id;
		book.branchName = branch.name;
		book.tableId = table.id;
		book.tableName = table.name;
		book.bookDate = p.get("date");
		book.arriveTime = p.get("time");
		book.number = number(p, "number", 0);
		book.state = BOOKED;
		books.add(book);
		return created("预定成功", book.id);
	}

	/** The member's bookings, newest first. */
	private List<Book> booksOf(int memberId) {
		List<Book> found = where(books, b -> b.memberId == memberId);
		Collections.reverse(found);
		return found;
	}

	private Book bookOf(Map<String, String> p) {
		Book book = first(booksOf(member(p).id), b -> b.id == number(p, "id", 0));
		if (book == null) {
			throw new Refused("预定不存在");
		}
		return book;
	}

	/** The booking stays, cancelled, and its table is free again. */
	private JsonObject cancelBook(Book book) {
		if (book.state == CANCELLED) {
			return result(1, "该预定已取消");
		}
		book.state = CANCELLED;
		return result(0, "预定已取消");
	}

	// ------------------------------------------------------------------ DianPing

	/** The city's restaurants in a district or mall (region) and of a cuisine (category), limit a page. */
	private JsonObject businesses(Map<String, String> p, String host) {
		String region = or(p.get("region"), "").trim(), category = or(p.get("category"), "").trim();
		List<Business> found = where(dianPing.businesses, b -> any(p.get("city"), b.city)
				&& (region.isEmpty() || region.equals(b.district) || region.equals(b.neighborhood))
				&& (category.isEmpty() || b.categories.contains(category)));
		int page = Math.max(number(p, "page", 1), 1), limit = Math.max(1, Math.min(number(p, "limit", 20), 40));
		JsonArray shown = new JsonArray();
		found.stream().skip((long) (page - 1) * limit).limit(limit).forEach(b -> {
			JsonObject json = pick(b, "business_id", "name", "address", "telephone", "avg_price", "categories");
			json.addProperty("photo_url", "http://" + host + "/image/dp" + b.business_id + "_200_200");
			shown.add(json);
		});
		JsonObject answer = dianPingAnswer("businesses", shown);
		answer.addProperty("total_count", found.size());
		return answer;
	}
}
