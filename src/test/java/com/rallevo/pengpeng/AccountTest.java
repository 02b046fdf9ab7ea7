/*
 * Tests of the account screens, run through Robolectric on the ScreenTest base, each starting from
 * a member logged in by homeLoggedIn. The bill and book helpers create a bill and a booking on the
 * server directly through LogicManager, outside the screens. The first test opens the account
 * screen on that data. It then deletes both records and pauses and resumes the screen to see it
 * read them again, and finally logs out. The other tests walk from settings to the about and
 * account info screens, save account info and confirm it on the server by logging in again, and
 * check that the message centre and third-party login screens inflate. bill and book leave the
 * branch they were given as AppManager.currentBranchInfo.
 */
package com.rallevo.pengpeng;

import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.rallevo.entry.Bill;
import com.rallevo.entry.Food;
import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.Table;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;
import com.rallevo.view.DatePickerDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account page, account info, settings, message centre and third-party login screens. */
public class AccountTest extends ScreenTest {

	/** Home of 上海 with a member logged in through the app's own calls. */
	static HomeActivity2 homeLoggedIn(ScreenTest test, String phone) throws Exception {
		// Home is built first and the member logged in after it. The test is passed in because
		// this static helper is shared with other test classes.
		HomeActivity2 home = LoginTest.homeOf("上海");
		test.logIn(phone);
		return home;
	}

	/** A bill of the current member at branchId: count of each of the branch's first dishes; its id. */
	static int bill(int branchId, int... counts) {
		// The branch is made current before GetFoodList, which takes no branch id. It then stays
		// current for the caller.
		AppManager.currentBranchInfo = LogicManager.getInstance().getBranchList(branchId);
		List<Food> foods = LogicManager.getInstance().GetFoodList();
		Bill bill = new Bill();
		bill.setMemberId(AppManager.currentUser.getId());
		bill.setBranchId(branchId);
		bill.setCustomerCount(2);
		// counts[i] goes onto the i-th dish. So bill(1, 1, 2) orders one of the first dish and two
		// of the second, three portions in all. Passing more counts than the branch has dishes
		// makes foods.get throw.
		for (int i = 0; i < counts.length; i++) {
			foods.get(i).setCount(counts[i]);
			bill.getBilList().add(foods.get(i));
		}
		// The server returns the id as a string. parseInt turns it into the int that deleteBill
		// takes later.
		return Integer.parseInt(LogicManager.getInstance().createBill(bill).getId());
	}

	/** Books a free table of branchId for number people; the booking's id. */
	static int book(int branchId, String date, String time, int number) {
		AppManager.currentBranchInfo = LogicManager.getInstance().getBranchList(branchId);
		// The booking takes the first table the server lists for that date and time. An empty list
		// makes get(0) throw and fails the test.
		Table table = LogicManager.getInstance().getTableList(date, time).getData().get(0);
		return Integer.parseInt(LogicManager.getInstance().createBook(date, time, number, "" + table.getId()).getId());
	}

	@Test
	public void accountShowsLatestBookingAndBillThenLogsOut() throws Exception {
		// The member's expected name further down, 会员9000, ends with the last four digits of this
		// phone.
		HomeActivity2 home = homeLoggedIn(this, "13900139000");
		// Booking after billing leaves branch 3 as the current branch when the account screen
		// opens.
		int bill = bill(1, 1, 2);
		int book = book(3, "2031-05-06", "18:00", 4);
		click(home, R.id.group_item_person);
		ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class,
				shadowOf(home).getNextStartedActivity()).setup();
		AccountActivity account = controller.get();
		assertEquals("会员9000", text(account, R.id.person_phone));
		// Loading is asynchronous, so the test waits for the first field. The other fields are
		// read right after it, which expects them to arrive with it.
		waitFor(() -> "蜀味轩(人民广场店)".equals(text(account, R.id.book_item_one)));
		// The booking line has the form yyyy年MM月dd(周X), two spaces, the count with 人, then the
		// time. The day has no 日.
		assertEquals("2031年05月06(周二)  4人 18:00", text(account, R.id.book_item_two));
		assertEquals("沪香里(徐家汇店)", text(account, R.id.bill_name));
		// Only the start of the detail is fixed. 2人 comes from setCustomerCount, and 3份菜 from
		// counts 1 + 2; the total depends on the dishes' prices.
		assertTrue(text(account, R.id.bill_detail).startsWith("2人 3份菜 总额 "));

		// both gone (e.g. from the history screens): coming back shows none
		LogicManager.getInstance().deleteBill(bill);
		LogicManager.getInstance().deleteBook(book);
		// pause().resume() stands for coming back to the screen. The screen is expected to reload
		// both records on resume, and now it finds none.
		controller.pause().resume();
		waitFor(() -> "无点餐记录".equals(text(account, R.id.bill_name)));
		waitFor(() -> "无预定记录".equals(text(account, R.id.book_item_one)));

		// Logging out is checked four ways: login opens with next set to NEXT_ACCOUNT, currentUser
		// is cleared, LogicManager reports no login, and the account screen finishes.
		click(account, R.id.btn_exit);
		LoginActivity login = follow(account, LoginActivity.class);
		assertEquals(AppManager.NEXT_ACCOUNT, login.getIntent().getIntExtra("next", 0));
		assertNull(AppManager.currentUser);
		assertFalse(LogicManager.getInstance().isLogin());
		assertTrue(account.isFinishing());
	}

	@Test
	public void settingsOpenAboutAndAccountInfo() throws Exception {
		HomeActivity2 home = homeLoggedIn(this, "13900139000");
		click(home, R.id.group_item_person);
		AccountActivity account = follow(home, AccountActivity.class);
		// The right button of the account screen's nav bar opens settings.
		click(account, R.id.img_btn_right);
		SettingActivity setting = follow(account, SettingActivity.class);
		assertEquals("设置", text(setting, R.id.nav_title));
		click(setting, R.id.about_layout);
		assertEquals("关于", text(follow(setting, AboutActivity.class), R.id.nav_title));
		// couter_layout is the entry to CounterActivity, the account info screen, which shows the
		// member's phone.
		click(setting, R.id.couter_layout);
		assertEquals("13900139000", text(follow(setting, CounterActivity.class), R.id.counter_phone));
	}

	@Test
	public void accountInfoIsSavedOnTheServerAndKeptInTheApp() throws Exception {
		homeLoggedIn(this, "13900139000");
		// Settings is launched directly. Only the login state left by homeLoggedIn matters here.
		SettingActivity setting = launch(SettingActivity.class);
		click(setting, R.id.couter_layout);
		CounterActivity counter = follow(setting, CounterActivity.class);
		assertEquals("会员9000", text(counter, R.id.counter_name));
		RadioGroup gender = (RadioGroup) counter.findViewById(R.id.gender_group);
		// For this member the gender group starts on the man button.
		assertEquals(R.id.btn_gender_man, gender.getCheckedRadioButtonId());

		click(counter, R.id.birthday_layout);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DatePickerDialog && dialog.isShowing());
		((WheelView) dialog.findViewById(R.id.list_year)).setCurrentItem(1990 - 1930);
		((WheelView) dialog.findViewById(R.id.list_month)).setCurrentItem(2);
		((WheelView) dialog.findViewById(R.id.list_day)).setCurrentItem(6);
		// The year wheel starts at 1930, so index 1990 - 1930 = 60 is 1990. Month and day indexes
		// count from zero, so 2 and 6 give month 03 and day 07, shown as 1990-03-07.
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("1990-03-07", text(counter, R.id.counter_birthday));

		EditText name = (EditText) counter.findViewById(R.id.counter_name);
		// An empty name is refused with the 姓名不能为空 toast. The field stays enabled and the app's
		// member keeps the old name.
		name.setText("");
		click(counter, R.id.btn_ok);
		waitFor(() -> "姓名不能为空".equals(toast()));
		assertTrue(name.isEnabled());
		assertEquals("会员9000", AppManager.currentUser.getName());

		name.setText("王小明");
		gender.check(R.id.btn_gender_women);
		click(counter, R.id.btn_ok);
		waitFor(() -> "保存成功".equals(toast()));
		// After 保存成功, the app's own member object holds the new name, birthday and gender.
		LoginInfo kept = AppManager.currentUser;
		assertEquals("王小明", kept.getName());
		assertEquals("1990-03-07", kept.getBirthDay());
		assertEquals(AppManager.GENDER_FEMALE, kept.getGender());

		// A fresh login with a new code, read from the test server's lastCode, returns the member
		// as the server stored it. This shows the save reached the server and not only the app.
		LogicManager.getInstance().getValidateCode("13900139000");
		LoginInfo next = LogicManager.getInstance().login("13900139000", server.lastCode("13900139000"));
		assertEquals("王小明", next.getName());
		assertEquals("1990-03-07", next.getBirthDay());
		assertEquals(AppManager.GENDER_FEMALE, next.getGender());
	}

	@Test
	public void messageCentreAndThirdPartyLoginShowTheirLayouts() throws Exception {
		for (Class<?> screen : new Class<?>[] { SmsActivity.class, ThreeLoginActivity.class }) {
			// getActivityInfo throws NameNotFoundException for an activity the manifest does not
			// declare. So the loop fails before the launches if either screen is missing.
			app().getPackageManager().getActivityInfo(new ComponentName(app(), screen), 0);
		}
		SmsActivity sms = launch(SmsActivity.class);
		assertEquals("消息中心", text(sms, R.id.nav_title));
		ListView list = (ListView) sms.findViewById(R.id.sms_list);
		// The message list shows four entries and is visible.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getVisibility());
		ThreeLoginActivity three = launch(ThreeLoginActivity.class);
		assertEquals("登录", text(three, R.id.nav_title));
	}
}
