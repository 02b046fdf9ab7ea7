/*
 * Exercises LoginActivity against the test server. It covers code requests with their 60-second
 * countdown, a wrong code, and routing by the "next" extra to the account or booking screen. It
 * also covers the kept login on the next launch, QQ and Weibo login with phone binding, and the
 * phone checks made on screen and by the server. requestCode and logIn are static so other tests
 * can reuse them. homeOf saves a city, runs WelcomeActivity and returns home; every test calls it
 * first.
 */
package com.rallevo.pengpeng;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone login from home, routing by "next", next launch; QQ / Weibo login and binding. */
public class LoginTest extends ScreenTest {
	static final String PHONE = "13800138000";

	static SharedPreferences user() {
		return app().getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	static void type(LoginActivity login, int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	/** Asks for a code as the user does and waits until the server has sent it. */
	static void requestCode(ScreenTest test, LoginActivity login, String phone) throws Exception {
		type(login, R.id.number_edit, phone);
		click(login, R.id.btn_check_code);
		waitFor(() -> "发送成功".equals(toast()));
		// server.lastCode reads the code the test server sent to this phone, so the right code is
		// typed.
		type(login, R.id.check_code_edit, test.server.lastCode(phone));
	}

	/** Clicks login and waits until the member is kept and the screen has gone on. */
	static void logIn(LoginActivity login) throws Exception {
		click(login, R.id.btn_login);
		// The kept login flag marks success. 500 ms more lets the screen finish and start the next
		// one.
		waitFor(() -> user().getBoolean("login", false));
		idleFor(500);
		assertTrue(login.isFinishing());
	}

	static HomeActivity2 homeOf(String city) throws Exception {
		user().edit().putString("city", city).commit();
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		// Loaded food types show the launch has done its work. The 2000 ms then pass the welcome
		// delay before home is followed.
		waitFor(() -> AppManager.foodTypes != null);
		idleFor(2000);
		return follow(welcome, HomeActivity2.class);
	}

	@Test
	public void phoneLoginFromHomeOpensAccountAndLastsToNextLaunch() throws Exception {
		HomeActivity2 home = homeOf("上海");
		click(home, R.id.group_item_person);
		Intent intent = shadowOf(home).peekNextStartedActivity();
		assertEquals(AppManager.NEXT_ACCOUNT, intent.getIntExtra("next", 0));
		LoginActivity login = follow(home, LoginActivity.class);

		requestCode(this, login, PHONE);
		View codeButton = login.findViewById(R.id.btn_check_code);
		assertFalse(codeButton.isEnabled());
		idleFor(1000);
		// One second after sending, the disabled button counts down and shows 59 seconds left.
		assertEquals("59秒后重新获取", text(login, R.id.btn_check_code));

		// Types a code that surely differs from the one sent: 111111 if the sent code is 000000,
		// otherwise 000000.
		type(login, R.id.check_code_edit, "000000".equals(server.lastCode(PHONE)) ? "111111" : "000000");
		click(login, R.id.btn_login);
		waitFor(() -> "验证码错误".equals(toast()));
		assertNull(AppManager.currentUser);
		assertTrue(login.findViewById(R.id.btn_login).isEnabled());

		// After the 60-second countdown the button is enabled again with its first label.
		idleFor(60000);
		assertEquals("获取验证码", text(login, R.id.btn_check_code));
		assertTrue(codeButton.isEnabled());
		requestCode(this, login, PHONE);
		logIn(login);
		AccountActivity account = follow(login, AccountActivity.class);
		int id = AppManager.currentUser.getId();
		assertEquals(PHONE, AppManager.currentUser.getPhone());
		// For this phone the account page shows 会员8000.
		assertEquals("会员8000", text(account, R.id.person_phone));
		assertEquals(PHONE, user().getString("phone", null));
		// The server's token is kept under "code", which a later launch sends to log the member in
		// again.
		assertEquals(AppManager.currentUser.getToken(), user().getString("code", null));

		// the next launch: a fresh process logs the kept member in again
		AppManager.currentUser = null;
		launch(WelcomeActivity.class);
		waitFor(() -> AppManager.currentUser != null);
		assertEquals(id, AppManager.currentUser.getId());
		waitFor(() -> user().getBoolean("login", false));
		assertTrue(LogicManager.getInstance().isLogin());
	}

	@Test
	public void loginToBookGoesOnToTheBranchsBooking() throws Exception {
		homeOf("上海");
		// Sets currentBranchInfo to branch 3, as the lists would, before the branch screen starts.
		AppManager.currentBranchInfo = LogicManager.getInstance().getBranchList(3);
		BranchItemActivity branch = launch(BranchItemActivity.class);
		click(branch, R.id.btn_book);
		LoginActivity login = follow(branch, LoginActivity.class);
		requestCode(this, login, PHONE);
		logIn(login);
		// Logging in from the branch's book button goes on to BookActivity instead of the account
		// page.
		follow(login, BookActivity.class);
	}

	@Test
	public void qqBindsAPhoneOnceThenLogsInDirectly() throws Exception {
		// This intent, with next set to NEXT_ACCOUNT, is reused for every LoginActivity launch in
		// this test.
		Intent intent = new Intent(app(), LoginActivity.class).putExtra("next", AppManager.NEXT_ACCOUNT);
		homeOf("上海");
		LoginActivity login = launch(LoginActivity.class, intent);
		View tip = login.findViewById(R.id.bind_tip_text);
		click(login, R.id.btn_qq);
		waitFor(() -> tip.getVisibility() == View.VISIBLE);
		assertEquals("未绑定手机号码,请先绑定手机号码", toast());
		// An unbound QQ account hides the QQ button and asks for a phone. Logging in by phone then
		// binds the two.
		assertEquals(View.GONE, login.findViewById(R.id.btn_qq).getVisibility());

		requestCode(this, login, PHONE);
		logIn(login);
		follow(login, AccountActivity.class);
		int id = AppManager.currentUser.getId();

		// After a log-out, QQ logs the same member in with no phone or code.
		LogicManager.getInstance().logOut();
		login = launch(LoginActivity.class, intent);
		click(login, R.id.btn_qq);
		waitFor(() -> user().getBoolean("login", false));
		assertEquals(id, AppManager.currentUser.getId());
		idleFor(500);
		follow(login, AccountActivity.class);

		// another member's phone in the box: QQ asks to bind it and logs no one in
		LogicManager.getInstance().logOut();
		// Logs in another member through the base class. After that member logs out, its number is
		// prefilled in the phone box.
		logIn("13698765432");
		LogicManager.getInstance().logOut();
		LoginActivity other = launch(LoginActivity.class, intent);
		assertEquals("13698765432", text(other, R.id.number_edit));
		click(other, R.id.btn_qq);
		waitFor(() -> other.findViewById(R.id.bind_tip_text).getVisibility() == View.VISIBLE);
		assertFalse(user().getBoolean("login", false));

		// Weibo is another account: it is not bound yet
		LogicManager.getInstance().logOut();
		login = launch(LoginActivity.class, intent);
		View weiboTip = login.findViewById(R.id.bind_tip_text);
		click(login, R.id.btn_sina);
		waitFor(() -> weiboTip.getVisibility() == View.VISIBLE);
		assertFalse(user().getBoolean("login", false));
	}

	@Test
	public void phoneChecksBeforeAndAtTheServer() throws Exception {
		homeOf("上海");
		LoginActivity login = launch(LoginActivity.class);
		View codeButton = login.findViewById(R.id.btn_check_code);
		click(login, R.id.btn_check_code);
		assertEquals("请先输入手机号码", toast());
		// Ten digits fail the screen's own check, so the button stays enabled and nothing is sent.
		type(login, R.id.number_edit, "1380013800");
		click(login, R.id.btn_check_code);
		assertEquals("手机号码格式不对", toast());
		assertTrue(codeButton.isEnabled());
		// 14 characters pass the screen's check; the server refuses, and its reason shows
		type(login, R.id.number_edit, "+8613800138000");
		click(login, R.id.btn_check_code);
		// The button is disabled while the request runs. After the server refuses, it is enabled
		// again with its first label, and no code was sent.
		assertFalse(codeButton.isEnabled());
		waitFor(() -> "手机号码格式不正确".equals(toast()));
		assertTrue(codeButton.isEnabled());
		assertEquals("获取验证码", text(login, R.id.btn_check_code));
		assertNull(server.lastCode("+8613800138000"));
	}
}
