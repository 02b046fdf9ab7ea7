package com.rallevo.pengpeng;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static com.rallevo.pengpeng.RestaurantListTest.home;
import static com.rallevo.pengpeng.RestaurantListTest.restaurants;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The scan button of home and of the lists, and the check of the code's Base62 branch id. */
public class ScanTest extends ScreenTest {
	private static final String SITE = "http://www.example.com/s?q=";

	/** Taps the scan button and checks the scanner is asked for a result with request. */
	private static Intent scanner(Activity screen, int request) {
		click(screen, R.id.img_btn_right);
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		assertEquals(started.intent, shadowOf(screen).getNextStartedActivity());
		return started.intent;
	}

	/** Scans code on screen: the scanner answers it as Robolectric delivers results. */
	private static void scan(Activity screen, int request, String code) {
		shadowOf(screen).receiveResult(scanner(screen, request), Activity.RESULT_OK,
				new Intent().putExtra("result", code));
	}

	private static BranchItemActivity opened(Activity screen) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		BranchItemActivity branch = follow(screen, BranchItemActivity.class);
		waitFor(() -> text(branch, R.id.branch_item_name).length() > 0);
		return branch;
	}

	/** The toast the scan of code ends with, once any loading has ended, and that no screen opened. */
	private static String refused(Activity screen, int request, String code) throws Exception {
		scan(screen, request, code);
		waitFor(() -> !"正在加载餐厅".equals(toast()));
		assertNull(shadowOf(screen).getNextStartedActivity());
		return toast();
	}

	@Test
	public void scanFromHomeOpensTheBranchOfTheCode() throws Exception {
		HomeActivity2 home = home();
		scan(home, 1000, SITE + "00000a000003");
		assertEquals("正在加载餐厅", toast());
		assertEquals("粤品茶居(南京西路店)", text(opened(home), R.id.branch_item_name));
	}

	@Test
	public void scanFromBothListsOpensTheBranchOrSaysWhy() throws Exception {
		HomeActivity2 home = home();
		ResuarantActivity order = restaurants(home, R.id.group_item_order);
		scan(order, 1001, SITE + "000001000001");
		assertEquals("沪香里(徐家汇店)", text(opened(order), R.id.branch_item_name));
		assertEquals("二维码格式错误", refused(order, 1001, "no code here"));

		ResuarantActivity near = restaurants(home, R.id.group_item_nearby);
		assertEquals("未加载到门店", refused(near, 1001, SITE + "0000zz000001"));
		scan(near, 1001, SITE + "00000i000002");
		assertEquals("蜀味轩(新天地店)", text(opened(near), R.id.branch_item_name));
	}

	@Test
	public void branchIdIsSixBase62CharactersAfterQ() throws Exception {
		HomeActivity2 home = home();
		// lower and upper case are different digits: a = 10, A = 36 (no such branch)
		assertEquals("未加载到门店", refused(home, 1000, SITE + "00000A000001"));
		// twelve characters after "q=", no more, no less, and "q=" itself
		assertEquals("二维码格式错误", refused(home, 1000, SITE + "00000100000"));
		assertEquals("二维码格式错误", refused(home, 1000, SITE + "0000010000012"));
		assertEquals("二维码格式错误", refused(home, 1000, "000001000001"));
		// characters outside Base62, and values no id takes: eleven digits, or ten beyond an int
		assertEquals("二维码格式错误", refused(home, 1000, SITE + "0000-1000001"));
		assertEquals("二维码格式错误", refused(home, 1000, SITE + "ZZZZZZ000001"));
		assertEquals("二维码格式错误", refused(home, 1000, SITE + "2ZZZZZ000001"));
		// the table part is not read for a restaurant's page
		scan(home, 1000, SITE + "00000d------");
		assertEquals("蜀味轩(世纪公园店)", text(opened(home), R.id.branch_item_name));
	}
}
