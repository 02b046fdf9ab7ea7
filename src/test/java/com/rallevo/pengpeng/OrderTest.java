/*
 * Walks an order from a branch's menu to the review screen (OrderDetailActivity), through editing
 * its rows, ordering with or without a table, and on to the bill detail, pay choice and payment
 * screens. The static helpers build each stage in turn: order taps menu rows, review opens the
 * review from that menu, confirm fills the people dialog, and scanned answers the QR scanner with
 * a code from tableCode. Each step's result is checked through the bill and user that AppManager
 * holds and the bills that LogicManager returns.
 */
package com.rallevo.pengpeng;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.zxing.client.android.CaptureActivity;
import com.rallevo.entry.BillInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.rallevo.pengpeng.MenuTest.*;
import static com.rallevo.pengpeng.SetMealTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editing the order, the review and ordering without a table, ordering with a table. */
public class OrderTest extends ScreenTest {

	/** The menu of the branch with the dishes at rows tapped once each. */
	static ActivityController<DinnerFoodActivity> order(int branchId, int... rows) throws Exception {
		// Each number is a food-list row tapped once, so a repeated row, as in order(1, 13, 0, 13,
		// 6), orders that dish twice.
		ActivityController<DinnerFoodActivity> menu = openMenu(openBranch(branchId));
		for (int row : rows) {
			tapRow(list(menu.get(), R.id.foods_list), row);
		}
		return menu;
	}

	static ActivityController<OrderDetailActivity> review(ActivityController<DinnerFoodActivity> menu) {
		click(menu.get(), R.id.btn_next);
		return next(menu.get(), OrderDetailActivity.class);
	}

	/** Confirms the order dialog with people; the screen the app opens once the bill is made. */
	static <T extends Activity> T confirm(Activity review, String people, Class<T> type) throws Exception {
		// Takes the most recent dialog, so this must be called right after the click that shows
		// the order dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_customer_count)).setText(people);
		dialog.findViewById(R.id.btn_confirm).performClick();
		waitStarted(review);
		return next(review, type).get();
	}

	/** A table's code: "...q=" + branch and table, 6 Base62 characters each. */
	static String tableCode(int branchId, int tableId) {
		// Index i of the alphabet stands for the value i: 0-9, then a-z for 10-35, then A-Z for
		// 36-61.
		String digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder code = new StringBuilder();
		// The table is encoded first and the branch second, each by inserting at the front, so the
		// branch's characters come first. Example: 101 = 1 x 62 + 39 gives 00001D and branch 1
		// gives 000001, so q= is followed by 00000100001D.
		for (long value : new long[] { tableId, branchId }) {
			// Each id takes exactly six digits padded with leading 0s; a value of 62^6 or more
			// keeps only its low six digits.
			for (int i = 0; i < 6; i++, value /= 62) {
				code.insert(0, digits.charAt((int) (value % 62)));
			}
		}
		return "http://pengpeng/t?q=" + code;
	}

	/** Answers the scanner the screen started (request 1002) with code. */
	static void scanned(Activity screen, String code) {
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		// The request code and CaptureActivity identify the scanner launch. Taking the same intent
		// from the plain started queue as well means a later check of the next started activity
		// finds the screen opened after the scan.
		assertEquals(1002, scan.requestCode);
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(scan.intent, shadowOf(screen).getNextStartedActivity());
		// The code goes back under the extra named result with RESULT_OK, as the scanner's answer
		// to request 1002.
		shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
	}

	@Test
	public void editTheOrder() throws Exception {
		// Row 0 of branch 1 plus the set meal from orderSetMeal makes three bill rows: the dish
		// and two copies of the meal.
		ActivityController<DinnerFoodActivity> menu = order(1, 0);
		orderSetMeal(menu, 2, 2, 3);
		ActivityController<OrderDetailActivity> review = review(menu);
		ListView bill = list(review.get(), R.id.bill_list);
		assertEquals(3, bill.getAdapter().getCount());
		// a dish: count and memo
		tapIn(bill, 0, R.id.btn_edit);
		EditFoodActivity edit = next(review.get(), EditFoodActivity.class).get();
		assertEquals("红烧肉", text(edit, R.id.food_name));
		click(edit, R.id.btn_plus);
		click(edit, R.id.btn_plus);
		((EditText) edit.findViewById(R.id.food_memo)).setText("少放糖");
		// Two plus clicks take the dish from 1 to 3. Saving finishes the edit screen, and returnTo
		// brings the review back so its list shows the change.
		click(edit, R.id.btn_save_edit);
		assertTrue(edit.isFinishing());
		returnTo(review);
		assertEquals("3", textIn(bill, 0, R.id.bill_food_count));
		assertEquals("少放糖", textIn(bill, 0, R.id.bill_food_memo));
		// Derivation: 3 dishes and 2 copies make 5 items. Removing one copy below leaves 4 items
		// at 332.0, so a copy costs 460.0 - 332.0 = 128.0 and the dish (460.0 - 256.0) / 3 = 68.0.
		assertBill(review.get(), "5", "460.0");

		// a set meal's copy: its memo, then a count of 0 removes it
		tapIn(bill, 1, R.id.btn_edit);
		PackageActivity copy = next(review.get(), PackageActivity.class).get();
		assertEquals("1", textIn(list(copy, R.id.lv_package), 2, R.id.tv_count));
		((EditText) copy.findViewById(R.id.et_memo)).setText("打包");
		click(copy, R.id.btn_confirm);
		returnTo(review);
		assertEquals("打包", textIn(bill, 1, R.id.bill_food_memo));
		assertEquals("无要求", textIn(bill, 2, R.id.bill_food_memo));
		tapIn(bill, 2, R.id.btn_edit);
		copy = next(review.get(), PackageActivity.class).get();
		bar(copy, R.id.btn_sub).performClick();
		click(copy, R.id.btn_confirm);
		returnTo(review);
		assertEquals(2, bill.getAdapter().getCount());
		assertBill(review.get(), "4", "332.0");
	}

	@Test
	public void orderWithoutATable() throws Exception {
		ActivityController<DinnerFoodActivity> menu = order(1, 13, 0, 13, 6);
		orderSetMeal(menu, 1, 2, 3);
		ActivityController<OrderDetailActivity> review = review(menu);
		OrderDetailActivity screen = review.get();
		assertEquals("沪香里(徐家汇店)", text(screen, R.id.nav_title));
		ListView bill = list(screen, R.id.bill_list);
		assertEquals(4, bill.getAdapter().getCount());
		assertEquals("热菜", textIn(bill, 0, R.id.bill_category_name));
		assertEquals("无要求", textIn(bill, 0, R.id.bill_food_memo));
		assertEquals("2", textIn(bill, 2, R.id.bill_food_count));
		assertEquals("双人套餐", textIn(bill, 3, R.id.bill_food_name));
		assertBill(screen, "5", "218.0");
		assertTrue(screen.findViewById(R.id.rbPay).isEnabled());
		((EditText) screen.findViewById(R.id.bill_memo)).setText("靠窗");
		// The memo field writes through to the bill in AppManager as it is typed, with no save
		// step.
		assertEquals("靠窗", AppManager.bill.getMemo());

		// a guest logs in first
		click(screen, R.id.btn_create_bill_no_table);
		LoginActivity login = next(screen, LoginActivity.class).get();
		((EditText) login.findViewById(R.id.number_edit)).setText("13800000003");
		click(login, R.id.btn_check_code);
		// The code is requested asynchronously after the click, so lastCode is polled before it is
		// typed in.
		waitFor(() -> server.lastCode("13800000003") != null);
		((EditText) login.findViewById(R.id.check_code_edit)).setText(server.lastCode("13800000003"));
		click(login, R.id.btn_login);
		waitWithTime(login::isFinishing);
		returnTo(review);

		click(screen, R.id.btn_create_bill_no_table);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("桌号: 未选择", textIn(dialog.getWindow().getDecorView(), R.id.tv_table_info));
		// Confirming without a people count only shows a toast and keeps the dialog open; confirm
		// then types 3 and goes on.
		dialog.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请输入用餐人数", toast());
		assertTrue(dialog.isShowing());
		BillDetailActivity detail = confirm(screen, "3", BillDetailActivity.class);
		assertTrue(screen.isFinishing() && menu.get().isFinishing());
		// The newest bill is read back through LogicManager for the current user's id. Its 5 items
		// and 218.0 match the review.
		BillInfo saved = LogicManager.getInstance().getMBillList(1, 10, "" + AppManager.currentUser.getId()).get(0);
		assertEquals(5, saved.getDishCount());
		assertEquals(218.0f, saved.getDishPrice(), 0.001);
		waitFor(() -> "沪香里(徐家汇店)".equals(text(detail, R.id.branch_name)));
		assertEquals("3人", text(detail, R.id.custom_number));
		assertEquals("218.0", text(detail, R.id.price_text));
		assertEquals(4, list(detail, R.id.bill_detail_list).getAdapter().getCount());
		click(detail, R.id.img_btn_right);
		assertEquals(HomeActivity2.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void orderWithATable() throws Exception {
		// Rows 0 and 1 of branch 1 cost 68.0 + 48.0 = 116.0, the total the bill detail shows
		// below.
		ActivityController<OrderDetailActivity> review = review(order(1, 0, 1));
		click(review.get(), R.id.btn_create_bill);
		assertTrue(review.get().isFinishing());
		ChoicePeopleNumberActivity people = next(review.get(), ChoicePeopleNumberActivity.class).get();
		((SeekBar) people.findViewById(R.id.SeekBar_people_numble)).setProgress(3);
		// Progress counts from 0, so a progress of 3 shows 4 people.
		assertEquals("4", text(people, R.id.tv_people_numble));

		// a guest gives phone and code, checked as at login
		assertEquals(View.VISIBLE, people.findViewById(R.id.ll_login).getVisibility());
		click(people, R.id.btn_people_table);
		assertEquals("请先输入手机号码", toast());
		EditText phone = (EditText) people.findViewById(R.id.no_user_phone);
		phone.setText("1380000");
		click(people, R.id.btn_no_user_check_code);
		assertEquals("手机号码格式不对", toast());
		phone.setText("13800000004");
		click(people, R.id.btn_people_table);
		assertEquals("请先输入手机验证码", toast());
		click(people, R.id.btn_no_user_check_code);
		// The button counts down once the code is requested: 60 right after the click, and 59
		// after one more second of idle time.
		assertEquals("60秒后重新点击获取", text(people, R.id.btn_no_user_check_code));
		waitFor(() -> "发送成功".equals(toast()));
		idleFor(1000);
		assertEquals("59秒后重新获取", text(people, R.id.btn_no_user_check_code));
		((EditText) people.findViewById(R.id.no_user_code)).setText(server.lastCode("13800000004"));
		click(people, R.id.btn_people_table);
		// A valid phone and code log the guest in, which hides the login block and sets
		// AppManager.currentUser.
		waitWithTime(() -> people.findViewById(R.id.ll_login).getVisibility() == View.GONE);
		assertEquals("13800000004", AppManager.currentUser.getPhone());

		// the table's code: another branch's is refused, this branch's orders
		scanned(people, tableCode(2, 201));
		assertEquals("二维码与当前餐厅不符", toast());
		click(people, R.id.btn_people_table);
		scanned(people, tableCode(1, 101));
		waitStarted(people);
		assertEquals(101, AppManager.bill.getTableId());
		SelectPayActivity select = next(people, SelectPayActivity.class).get();
		assertTrue(people.isFinishing());
		click(select, R.id.btn_no_pay);
		BillDetailActivity detail = next(select, BillDetailActivity.class).get();
		waitFor(() -> "4人".equals(text(detail, R.id.custom_number)));
		assertEquals("116.0", text(detail, R.id.price_text));
		// unpaid: its pay button opens the payment of the bill
		click(detail, R.id.btn_pay);
		waitStarted(detail);
		PayActivity pay = next(detail, PayActivity.class).get();
		assertEquals("沪香里(徐家汇店)", text(pay, R.id.product_subject));
		assertEquals("116.0元", text(pay, R.id.product_price));
	}

	@Test
	public void reviewListAndTableCodeRules() throws Exception {
		// sections in the menu's category order, whatever the order of the taps; one header a section
		ActivityController<OrderDetailActivity> review = review(order(3, 7, 1, 0));
		ListView bill = list(review.get(), R.id.bill_list);
		assertEquals("招牌菜", textIn(bill, 0, R.id.bill_category_name));
		// Row 1 is in the same section as row 0, so its header is hidden; row 2 starts a new
		// section and shows one.
		assertEquals(View.GONE, row(bill, 1).findViewById(R.id.layout_adapter_header).getVisibility());
		assertEquals("主食", textIn(bill, 2, R.id.bill_category_name));
		assertEquals(View.VISIBLE, row(bill, 2).findViewById(R.id.layout_adapter_header).getVisibility());
		// a dish saved with a count of 0 leaves the bill and its section
		tapIn(bill, 2, R.id.btn_edit);
		EditFoodActivity edit = next(review.get(), EditFoodActivity.class).get();
		click(edit, R.id.btn_minus);
		// The dish had a count of 1. One minus click reaches 0 and disables minus, so the count
		// cannot go below 0.
		assertFalse(edit.findViewById(R.id.btn_minus).isEnabled());
		click(edit, R.id.btn_save_edit);
		returnTo(review);
		assertEquals(2, bill.getAdapter().getCount());
		// the review, recreated while a dish is being edited, takes the result before its lists exist
		tapIn(bill, 0, R.id.btn_edit);
		// The edit intent is taken without opening the edit screen, so its result can be sent to a
		// second review built from the same intent.
		Intent editing = shadowOf(review.get()).getNextStartedActivity();
		ActivityController<OrderDetailActivity> recreated = Robolectric.buildActivity(OrderDetailActivity.class,
				review.getIntent()).create().start();
		// The result arrives between start and resume. Being canceled, it leaves the bill at its 2
		// rows.
		shadowOf(recreated.get()).receiveResult(editing, Activity.RESULT_CANCELED, null);
		recreated.resume();
		waitFor(() -> list(recreated.get(), R.id.bill_list).getAdapter() != null);
		assertEquals(2, list(recreated.get(), R.id.bill_list).getAdapter().getCount());

		// table codes: malformed, another branch's, a table the branch lacks; the other button orders
		logIn("13800000005");
		click(review.get(), R.id.btn_create_bill);
		ChoicePeopleNumberActivity people = next(review.get(), ChoicePeopleNumberActivity.class).get();
		assertEquals(View.GONE, people.findViewById(R.id.ll_login).getVisibility());
		// The first code is not a full table link, the second has a '-' that tableCode never
		// produces, the third is branch 1's code for a branch 3 order, and the fourth names table
		// 399; each pairs with the toast at the same index.
		String[] codes = { "q=12345", "http://pengpeng/t?q=00000-000301", tableCode(1, 101), tableCode(3, 399) };
		String[] toasts = { "二维码格式错误", "二维码格式错误", "二维码与当前餐厅不符", "餐桌不属于该门店" };
		for (int i = 0; i < codes.length; i++) {
			click(people, R.id.btn_people_table);
			scanned(people, codes[i]);
			String expected = toasts[i];
			waitWithTime(() -> expected.equals(toast()));
			// Each refusal leaves the people screen open, so the loop can click the table button
			// again.
			assertFalse(people.isFinishing());
		}
		click(people, R.id.btn_people_no_table);
		waitStarted(people);
		// Ordering without a table leaves the bill's table id at 0.
		assertEquals(0, AppManager.bill.getTableId());
		// a branch without payment: straight to the bill detail, without a pay button
		BillDetailActivity detail = next(people, BillDetailActivity.class).get();
		waitFor(() -> "2".equals(text(detail, R.id.count_text)));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_pay).getVisibility());
	}
}
