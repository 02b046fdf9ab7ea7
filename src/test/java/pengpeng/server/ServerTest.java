/*
 * Tests of the replacement for the app's server and DianPing's API (stubs/server, pengpeng.server.Server):
 * the rules the app's screens rest on, over HTTP against a fresh server on a free port per test.
 */
package pengpeng.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test reaches the server only over HTTP: get and post build a form-encoded query or body,
 * and request parses the reply as a JSON object. Tests that need a member first get its id through
 * logIn.
 */
public class ServerTest {
	/**
	 * Started before each test and stopped after it, so bookings, bills and logins never carry
	 * over between tests. Its url() is the prefix of every request path.
	 */
	private Server server;

	@Before
	public void start() {
		server = Server.start(0);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void branchesOfACityThatTakeOrdersComeFifteenAPage() throws IOException {
		JsonObject first = get("api/branches", "city", "上海", "onlyMBill", "true", "page", "1");
		JsonObject second = get("api/branches", "city", "上海", "onlyMBill", "true", "page", "2");
		// count is the total across all pages, not the page size: 17 branches in 上海 take orders,
		// so page 1 holds 15 and page 2 holds the remaining 2.
		assertEquals(17, first.get("count").getAsInt());
		assertEquals(17, second.get("count").getAsInt());
		assertEquals(15, first.getAsJsonArray("data").size());
		assertEquals(2, second.getAsJsonArray("data").size());
		for (JsonElement branch : second.getAsJsonArray("data")) {
			assertTrue(branch.getAsJsonObject().get("canMBill").getAsBoolean());
			// No id on page 2 may also appear on page 1, so the pages do not overlap.
			assertFalse(ids(first.getAsJsonArray("data")).contains(branch.getAsJsonObject().get("id").getAsInt()));
		}
	}

	@Test
	public void branchesAreFilteredByDistrictMallAndCuisine() throws IOException {
		assertEquals(5, get("api/branches", "city", "上海", "region", "黄浦区").get("count").getAsInt());
		assertEquals(Arrays.asList(5, 18), ids(get("api/branches", "city", "上海", "region", "黄浦区", "mall", "新天地").getAsJsonArray("data")));
		assertEquals(Arrays.asList(4, 8, 12, 17), ids(get("api/branches", "city", "上海", "type", "火锅").getAsJsonArray("data")));
		// An empty type is no filter: it matches all 19 branches of the city rather than none.
		assertEquals(19, get("api/branches", "city", "上海", "type", "").get("count").getAsInt());
	}

	@Test
	public void billsArePricedFromTheMenuAndSetMealsMustBeComplete() throws IOException {
		int member = logIn("13800000001");
		JsonObject created = bill("{memberId:" + member + ",branchId:3,tableId:302,customerCount:3,dishes:[{id:202,count:2},"
				+ "{id:221,count:1}],packages:[{id:231,count:1,dishes:[{id:203,count:1},{id:211,count:1}]}]}");
		assertEquals(0, created.get("result").getAsInt());
		JsonObject kept = get("api/bill", "memberId", "" + member, "id", created.get("id").getAsString())
				.getAsJsonArray("data").get(0).getAsJsonObject();
		// The request carries no prices, so the server must take them from its menu: dish 202 at
		// 38 twice, 221 at 15 once and set meal 231 at 198 once give 289.
		assertEquals(38 * 2 + 15 + 198, kept.get("dishPrice").getAsDouble(), 0.001);
		// The set meal counts as one item, not as its two chosen dishes: 2 + 1 + 1 = 4.
		assertEquals(4, kept.get("dishCount").getAsInt());
		assertEquals(1, kept.get("state").getAsInt());
		// One entry per ordered line: two dishes plus the set meal.
		assertEquals(3, kept.getAsJsonArray("dishesJson").size());

		// Set meal 231 needs two chosen dishes; with only one, the bill is refused with result 1.
		JsonObject incomplete = bill("{memberId:" + member + ",branchId:3,tableId:0,dishes:[],"
				+ "packages:[{id:231,count:1,dishes:[{id:203,count:1}]}]}");
		assertEquals(1, incomplete.get("result").getAsInt());
		// The list still holds only the first bill, so a refused bill is not stored.
		assertEquals(1, get("api/bills", "memberId", "" + member, "page", "1", "size", "50").get("count").getAsInt());
	}

	@Test
	public void loginNeedsTheSmsCodeOnceAndAutoLoginTheToken() throws IOException {
		String phone = "13800000002";
		assertEquals(0, post("api/code", "phone", phone).get("result").getAsInt());
		String code = server.lastCode(phone);
		// Picks a code that surely differs from the one sent, whatever that is.
		String wrong = code.equals("000000") ? "111111" : "000000";
		JsonObject refused = post("api/login", "phone", phone, "code", wrong);
		assertEquals(1, refused.get("result").getAsInt());
		assertEquals("验证码错误", refused.get("msg").getAsString());

		JsonObject first = post("api/login", "phone", phone, "code", code);
		assertEquals(0, first.get("result").getAsInt());
		// A code works only once: logging in again with the same code is refused.
		assertEquals(1, post("api/login", "phone", phone, "code", code).get("result").getAsInt());
		JsonObject again = post("api/login", "phone", phone, "code", newCode(phone));
		// A fresh code logs the same phone into the same member.
		assertEquals(first.get("id").getAsInt(), again.get("id").getAsInt());

		String token = again.get("token").getAsString();
		// Each login issues a new token.
		assertNotEquals(first.get("token").getAsString(), token);
		assertEquals(again.get("id").getAsInt(), post("api/login/auto", "phone", phone, "token", token).get("id").getAsInt());
		// Auto login needs the exact latest token; any other string is refused with result 1.
		assertEquals(1, post("api/login/auto", "phone", phone, "token", "x" + token).get("result").getAsInt());
	}

	@Test
	public void aBookedTableIsTakenForThatTimeUntilCancelled() throws IOException {
		String member = "" + logIn("13800000003"), date = LocalDate.now().plusDays(1).toString();
		assertTrue(freeTables(date, "18:00").contains(302));
		JsonObject booked = post("api/book", "memberId", member, "branchId", "3", "date", date, "time", "18:00", "number",
				"4", "tableId", "302");
		assertEquals(0, booked.get("result").getAsInt());
		assertFalse(freeTables(date, "18:00").contains(302));
		// The booking takes the table only at its own time; half an hour later it is free.
		assertTrue(freeTables(date, "18:30").contains(302));
		// A second booking of the same table, date and time is refused.
		assertEquals(1, post("api/book", "memberId", member, "branchId", "3", "date", date, "time", "18:00", "number", "2",
				"tableId", "302").get("result").getAsInt());

		assertEquals(0, post("api/book/cancel", "memberId", member, "id", booked.get("id").getAsString()).get("result").getAsInt());
		assertTrue(freeTables(date, "18:00").contains(302));
		// After cancelling, the booking is still listed, now with state 3.
		assertEquals(3, get("api/books", "memberId", member).getAsJsonArray("data").get(0).getAsJsonObject().get("state").getAsInt());
	}

	// ------------------------------------------------------------------ helpers

	private String newCode(String phone) throws IOException {
		// Asks the server to send a code, then reads it back through the test hook, as no SMS is
		// sent.
		post("api/code", "phone", phone);
		return server.lastCode(phone);
	}

	private int logIn(String phone) throws IOException {
		return post("api/login", "phone", phone, "code", newCode(phone)).get("id").getAsInt();
	}

	private JsonObject bill(String json) throws IOException {
		// Gson parses the lenient JSON the tests write with unquoted keys, and toString sends it
		// as strict JSON in the form field "bill".
		return post("api/bill", "bill", JsonParser.parseString(json).toString());
	}

	private List<Integer> freeTables(String date, String time) throws IOException {
		return ids(get("api/tables", "branchId", "3", "date", date, "time", time).getAsJsonArray("data"));
	}

	private static List<Integer> ids(JsonArray rows) {
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonElement row : rows) {
			ids.add(row.getAsJsonObject().get("id").getAsInt());
		}
		return ids;
	}

	private JsonObject get(String path, String... params) throws IOException {
		// With no params the URL still ends in "?", followed by an empty query.
		return request(server.url() + path + "?" + form(params), null);
	}

	private JsonObject post(String path, String... params) throws IOException {
		return request(server.url() + path, form(params));
	}

	private static String form(String... params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// Params alternate name and value, and only values are URL-encoded, as UTF-8, so city
			// names in Chinese arrive intact. An odd number of params throws
			// ArrayIndexOutOfBoundsException.
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return form.toString();
	}

	private static JsonObject request(String url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// A null form means a GET; any form, even an empty one, makes a POST with that body.
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			// Every reply must be a JSON object decoded as UTF-8; an array or plain text throws.
			return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
		} finally {
			connection.disconnect();
		}
	}
}
