/*
 * Checks payment from the ordering side. A bill made with pay now chosen opens the payment screen,
 * whose pay attempt comes back unpaid and leaves the saved bill unchanged. The review's pay choice
 * follows whether the branch takes payment. It reaches each screen with the ordering helpers from
 * OrderTest and with logIn.
 */
package com.rallevo.pengpeng;

import android.view.View;
import android.widget.RadioButton;

import com.rallevo.entry.BillInfo;
import com.rallevo.entry.LoginInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.util.LogicManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static com.rallevo.pengpeng.MenuTest.*;
import static com.rallevo.pengpeng.OrderTest.*;
import static org.junit.Assert.*;

/** Paying a bill (PayActivity, through the payment stand-in that answers unpaid). */
public class PayTest extends ScreenTest {

	@Test
	public void payNowAnswersUnpaid() throws Exception {
		// Rows 0 and 7 of branch 1 cost 68.0 + 38.0 = 106.0, the price the payment screen shows.
		ActivityController<DinnerFoodActivity> menu = order(1, 0, 7);
		LoginInfo member = logIn("13800000006");
		OrderDetailActivity review = review(menu).get();
		// Picking pay now before making the bill sends confirm to the payment screen instead of
		// the bill detail.
		click(review, R.id.rbPay);
		click(review, R.id.btn_create_bill_no_table);
		PayActivity pay = confirm(review, "2", PayActivity.class);
		assertTrue(review.isFinishing() && menu.get().isFinishing());
		BillInfo bill = LogicManager.getInstance().getMBillList(1, 10, "" + member.getId()).get(0);
		assertEquals("沪香里(徐家汇店)", text(pay, R.id.product_subject));
		assertEquals("订单号: " + bill.getId(), text(pay, R.id.productId));
		assertEquals("106.0元", text(pay, R.id.product_price));

		click(pay, R.id.pay);
		waitFor(() -> "支付未成功, 订单仍未支付".equals(text(pay, R.id.tv_tips)));
		// After the failed attempt the pay button is enabled again, and the stored bill keeps its
		// unpaid and billed states.
		assertTrue(pay.findViewById(R.id.pay).isEnabled());
		bill = LogicManager.getInstance().getMBill("" + member.getId(), bill.getId());
		assertEquals(AppManager.NOT_PAID, bill.getPayState());
		assertEquals(AppManager.BILL_STATE_BILL, bill.getState());
	}

	@Test
	public void payChoiceFollowsTheBranch() throws Exception {
		// a branch without payment: pay later, pay now cannot be chosen, no pay button after
		ActivityController<DinnerFoodActivity> menu = order(3, 0);
		logIn("13800000007");
		OrderDetailActivity review = review(menu).get();
		// Branch 3 takes no payment, so pay later is preselected and pay now is disabled.
		assertTrue(((RadioButton) review.findViewById(R.id.rbNotPay)).isChecked());
		assertFalse(review.findViewById(R.id.rbPay).isEnabled());
		click(review, R.id.btn_create_bill_no_table);
		BillDetailActivity detail = confirm(review, "1", BillDetailActivity.class);
		waitFor(() -> "88.0".equals(text(detail, R.id.price_text)));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_pay).getVisibility());

		// a branch that takes payment: pay now, chosen after ordering with a table
		menu = order(1, 1);
		review = review(menu).get();
		click(review, R.id.btn_create_bill);
		ChoicePeopleNumberActivity people = next(review, ChoicePeopleNumberActivity.class).get();
		// For branch 1, ordering without a table leads to the pay choice, and picking pay now
		// finishes both that screen and the menu.
		click(people, R.id.btn_people_no_table);
		waitStarted(people);
		SelectPayActivity select = next(people, SelectPayActivity.class).get();
		click(select, R.id.btn_pay);
		assertTrue(select.isFinishing() && menu.get().isFinishing());
		PayActivity pay = next(select, PayActivity.class).get();
		assertEquals("沪香里(徐家汇店)", text(pay, R.id.product_subject));
		assertEquals("48.0元", text(pay, R.id.product_price));
	}
}
