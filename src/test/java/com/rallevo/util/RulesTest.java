package com.rallevo.util;

import com.google.gson.Gson;
import com.rallevo.entry.Bill;
import com.rallevo.entry.Food;
import com.rallevo.manager.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules later jobs rest on: the bill kept by FoodUtil, the QR payloads, the calendar pages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void plusAndMinusKeepTheBillsCountAndPrice() {
		AppManager.bill = new Bill();
		Food fish = new Gson().fromJson("{id:1,name:'鱼',price:12.5}", Food.class);
		Food tea = new Gson().fromJson("{id:2,name:'茶',price:3.2}", Food.class);
		FoodUtil.plus(fish, null, null, null, null, true);
		FoodUtil.plus(fish, null, null, null, null, true);
		FoodUtil.plus(tea, null, null, null, null, true);
		assertEquals(3, AppManager.bill.getBillCount());
		assertEquals(28.2f, AppManager.bill.getBillPriceCount(), 0.001f);
		assertEquals(2, AppManager.bill.getBilList().size());
		FoodUtil.plus(tea, null, null, null, null, false);
		assertFalse(AppManager.bill.getBilList().contains(tea));
		assertEquals(25f, AppManager.bill.getBillPriceCount(), 0.001f);
	}

	@Test
	public void qrPayloadsDecode() {
		assertEquals("35", Base62Decode.decode("00000z"));
		assertEquals("3843", Base62Decode.decode("0000ZZ"));
		try {
			Base62Decode.decode("0000-1");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("12;5;A1;x", new String(Base64Decode.decode("MTI7NTtBMTt4")));
	}

	@Test
	public void calendarPagesAreFortnightsFromTheSundayOfThisWeek() {
		Date first = CalendarUtil.getDateByPosition(0);
		Calendar day = Calendar.getInstance();
		day.setTime(first);
		assertEquals(Calendar.SUNDAY, day.get(Calendar.DAY_OF_WEEK));
		Date today = new Date();
		assertFalse(first.after(today));
		assertTrue(CalendarUtil.getDayByPosition(first, 7).after(today));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(format.format(CalendarUtil.getDayByPosition(first, 14)),
				format.format(CalendarUtil.getDateByPosition(1)));
	}
}
