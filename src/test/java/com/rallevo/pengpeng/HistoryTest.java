/*
 * Drives the account page's two history screens, bill history and booking history, as a user
 * would. Each test logs a member in through AccountTest.homeLoggedIn and creates bills or bookings
 * through AccountTest. It then opens OrderHistoryActivity with history(), which taps the chosen
 * row of the account page. Rows are read with row(), text() and tag(), and dialogOf() tells
 * whether a tap raised a new confirmation dialog. After img_btn_right switches on edit mode, each
 * row's right_btn cancels or deletes. The tests check both the list and the stored state through
 * LogicManager: books() for bookings, getMBillList for bills.
 */
package com.rallevo.pengpeng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallevo.entry.BookInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bill history and bill detail, booking history: month sections, states, cancel and delete. */
public class HistoryTest extends ScreenTest {
	/**
	 * Phone number of the member these tests log in.
	 */
	static final String PHONE = "13700137000";

	/** The history screen behind the given row of the account page, opened from it as the user does. */
	private OrderHistoryActivity history(HomeActivity2 home, int row) throws Exception {
		click(home, R.id.group_item_person);
		AccountActivity account = follow(home, AccountActivity.class);
		// The account page fills bill_name for the bill row and book_item_one for the booking row.
		// Waiting until the chosen one no longer starts with 无 means the account data has arrived
		// before the row is tapped.
		int shown = row == R.id.layout_menu ? R.id.bill_name : R.id.book_item_one;
		waitFor(() -> !text(account, shown).startsWith("无"));
		click(account, row);
		OrderHistoryActivity history = follow(account, OrderHistoryActivity.class);
		// The list gets its adapter only once the history has loaded. The extra 100 ms lets the
		// rows lay out, so that row() finds children.
		waitFor(() -> list(history).getAdapter() != null);
		idleFor(100);
		return history;
	}

	private static ListView list(OrderHistoryActivity history) {
		return (ListView) history.findViewById(R.id.order_history_list);
	}

	/** The row view the list shows at position. */
	private static View row(OrderHistoryActivity history, int position) {
		ListView list = list(history);
		// getChildAt covers only rows that are laid out, so a position past getChildCount fails
		// here with a message instead of giving a null row.
		assertTrue("rows laid out", list.getChildCount() > position);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int tag(View row) {
		// Returns the drawable resource the status ImageView was created from, so a test can
		// compare it with R.drawable.tag_booking or tag_cancel.
		return shadowOf(((ImageView) row.findViewById(R.id.status_text)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialogOf(Runnable action) {
		// Compares the latest AlertDialog before and after the action. The same instance means the
		// action raised no new dialog, and null is returned; a test uses this to assert that a tap
		// deleted without asking.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == before ? null : dialog;
	}

	private static List<BookInfo> books() {
		// Reads the current member's first 50 bookings (page 1) from LogicManager, so tests check
		// stored state rather than the screen.
		return LogicManager.getInstance().getBookList(1, 50, "" + AppManager.currentUser.getId()).getData();
	}

	@Test
	public void billsByMonthOpenTheirDetailAndAreDeletedInEditMode() throws Exception {
		HomeActivity2 home = AccountTest.homeLoggedIn(this, PHONE);
		// AccountTest.bill returns the created bill's id; this one is kept to check its detail
		// price and the order number on the pay screen.
		int payable = AccountTest.bill(1, 1, 2);
		AccountTest.bill(3, 1);
		OrderHistoryActivity history = history(home, R.id.layout_menu);
		assertEquals("点餐记录", text(history, R.id.nav_title));
		View first = row(history, 0);
		// Both bills were just created, so the section's month label is the current year and
		// month, formatted as yyyy-MM.
		assertEquals(new SimpleDateFormat("yyyy-MM").format(new Date()), text(first, R.id.label_month));
		assertEquals("2个订单", text(first, R.id.bill_count));
		assertEquals("蜀味轩(人民广场店)", text(first, R.id.name_text));
		TextView order = (TextView) first.findViewById(R.id.order_status_text);
		assertEquals("待处理", order.getText().toString());
		// A pending order's status text is drawn in the orange colour resource.
		assertEquals(history.getResources().getColor(R.color.orange), order.getCurrentTextColor());
		assertEquals("未支付", text(first, R.id.pay_status_text));

		// a bill of a branch that takes payment: detail from the server, pay button, PayActivity
		list(history).performItemClick(row(history, 1), 1, 1);
		// Item 1 is the bill of a branch that takes payment. Its detail comes from the server, so
		// the test waits for the branch name before reading the rest.
		BillDetailActivity detail = follow(history, BillDetailActivity.class);
		waitFor(() -> "沪香里(徐家汇店)".equals(text(detail, R.id.branch_name)));
		assertEquals(2, ((ListView) detail.findViewById(R.id.bill_detail_list)).getAdapter().getCount());
		assertEquals("2人", text(detail, R.id.custom_number));
		assertEquals("3", text(detail, R.id.count_text));
		// The shown price must equal the dish price the server stores for that bill.
		assertEquals("" + LogicManager.getInstance().getMBill("" + AppManager.currentUser.getId(), payable).getDishPrice(),
				text(detail, R.id.price_text));
		click(detail, R.id.btn_pay);
		// The pay button starts PayActivity after an asynchronous step, so the test waits for the
		// started intent before following it.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		PayActivity pay = follow(detail, PayActivity.class);
		assertEquals("订单号: " + payable, text(pay, R.id.productId));
		// a branch that takes no payment: no pay button
		list(history).performItemClick(row(history, 0), 0, 0);
		// Item 0 is the bill of the branch without payment; its detail hides btn_pay entirely
		// (GONE).
		BillDetailActivity other = follow(history, BillDetailActivity.class);
		waitFor(() -> "蜀味轩(人民广场店)".equals(text(other, R.id.branch_name)));
		assertEquals(View.GONE, other.findViewById(R.id.btn_pay).getVisibility());

		// img_btn_right puts the list into edit mode, which makes each row's right_btn visible.
		click(history, R.id.img_btn_right);
		idleFor(100);
		View button = row(history, 0).findViewById(R.id.right_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		// Deleting a bill asks first. Confirming with the positive button leaves one bill, both in
		// the list and on the server.
		AlertDialog confirm = dialogOf(button::performClick);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(history).getAdapter().getCount() == 1);
		assertEquals(1, LogicManager.getInstance().getMBillList(1, 50, "" + AppManager.currentUser.getId()).size());
	}

	@Test
	public void bookingIsCancelledWithItsTagThenDeleted() throws Exception {
		HomeActivity2 home = AccountTest.homeLoggedIn(this, PHONE);
		// Books a table at branch 3 for the 6 May 2031 dinner.
		AccountTest.book(3, "2031-05-06", "18:00", 4);
		OrderHistoryActivity history = history(home, R.id.layout_book);
		assertEquals("预订记录", text(history, R.id.nav_title));
		assertEquals(R.drawable.tag_booking, tag(row(history, 0)));
		// 2031-05-06 is a Tuesday, so the row shows day 06 and 周二.
		assertEquals("06", text(row(history, 0), R.id.day_text));
		assertEquals("周二", text(row(history, 0), R.id.week_text));

		click(history, R.id.img_btn_right);
		idleFor(100);
		// A booking that is still booked asks for confirmation before the same button cancels it.
		AlertDialog confirm = dialogOf(row(history, 0).findViewById(R.id.right_btn)::performClick);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> books().get(0).getState() == AppManager.BOOK_STATE_CANCEL);
		// Cancelling goes through the server. The test waits until the interim toasts are
		// replaced, so that the last toast is the outcome.
		waitFor(() -> !"删除将取消该预定".equals(toast()) && !"正在取消预定".equals(toast()));
		assertEquals("取消预定成功", toast());
		idleFor(100);
		// A cancelled booking stays in the list, now with the cancel tag, instead of being
		// removed.
		assertEquals(1, list(history).getAdapter().getCount());
		assertEquals(R.drawable.tag_cancel, tag(row(history, 0)));

		// once cancelled, the same button deletes it without asking
		assertNull(dialogOf(row(history, 0).findViewById(R.id.right_btn)::performClick));
		// The deletion must reach the server before the list empties.
		waitFor(() -> books().isEmpty());
		waitFor(() -> list(history).getAdapter().getCount() == 0);
	}

	@Test
	public void monthSectionsAndCancelVersusDelete() throws Exception {
		HomeActivity2 home = AccountTest.homeLoggedIn(this, PHONE);
		// The bookings are created in the order July, May, June, May, which differs from the order
		// the list shows, so the checks below test sorting and grouping.
		AccountTest.book(3, "2031-07-01", "18:00", 2);
		AccountTest.book(3, "2031-05-06", "18:00", 2);
		AccountTest.book(5, "2031-06-01", "12:00", 3);
		AccountTest.book(7, "2031-05-20", "19:00", 4);
		OrderHistoryActivity history = history(home, R.id.layout_book);
		// newest first, grouped by month in order of first appearance: 05 (20th, 6th), 06, 07
		View[] rows = { row(history, 0), row(history, 1), row(history, 2), row(history, 3) };
		assertEquals("2031-05", text(rows[0], R.id.label_month));
		assertEquals("2个订单", text(rows[0], R.id.bill_count));
		// The first section hides its top_line and the later June section shows it. The second May
		// row hides its whole header, because it shares the month.
		assertEquals(View.GONE, rows[0].findViewById(R.id.top_line).getVisibility());
		assertEquals(View.GONE, rows[1].findViewById(R.id.layout_adapter_history_header).getVisibility());
		assertEquals("06", text(rows[1], R.id.day_text));
		assertEquals("2031-06", text(rows[2], R.id.label_month));
		assertEquals("1个订单", text(rows[2], R.id.bill_count));
		assertEquals(View.VISIBLE, rows[2].findViewById(R.id.top_line).getVisibility());
		assertEquals("2031-07", text(rows[3], R.id.label_month));
		// The last row's cicye_bottom_line is INVISIBLE rather than GONE, so it still takes up its
		// space.
		assertEquals(View.INVISIBLE, rows[3].findViewById(R.id.cicye_bottom_line).getVisibility());

		// a booked table: asking, then declining, keeps it; cancelling frees its table; deleting the
		// cancelled one drops its month, and the next month's header moves up
		click(history, R.id.img_btn_right);
		idleFor(100);
		// Row 2 is the June booking at branch 5. Declining the dialog leaves it booked;
		// books().get(1) is that booking, as the cancel check below confirms.
		dialogOf(row(history, 2).findViewById(R.id.right_btn)::performClick)
				.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(100);
		assertEquals(AppManager.BOOK_STATE_BOOKED, books().get(1).getState());
		// The free-table count for the June booking's date and time is taken with branch 5 as
		// currentBranchInfo. It is taken before and after the cancel, which must add one table.
		AppManager.currentBranchInfo = LogicManager.getInstance().getBranchList(5);
		int free = LogicManager.getInstance().getTableList("2031-06-01", "12:00").getData().size();
		dialogOf(row(history, 2).findViewById(R.id.right_btn)::performClick)
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> books().get(1).getState() == AppManager.BOOK_STATE_CANCEL && "取消预定成功".equals(toast()));
		assertEquals(free + 1, LogicManager.getInstance().getTableList("2031-06-01", "12:00").getData().size());
		idleFor(100);
		// The cancelled June booking is deleted without a dialog. Three bookings remain, and the
		// July section moves up to row 2 with its own header.
		row(history, 2).findViewById(R.id.right_btn).performClick();
		waitFor(() -> books().size() == 3);
		waitFor(() -> list(history).getAdapter().getCount() == 3);
		idleFor(100);
		assertEquals("2031-07", text(row(history, 2), R.id.label_month));
		assertEquals("1个订单", text(row(history, 2), R.id.bill_count));
	}
}
