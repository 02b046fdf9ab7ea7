/*
 * Checks AppManager's static helpers under Robolectric alone, without the ScreenTest base. It
 * covers the status labels for bookings, bills and queues, the MD5 hex digest, the network type
 * read from the active connection, and the device info sent to the server as JSON. network builds
 * a connected NetworkInfo of a chosen type and extra info through Robolectric's shadow. Each
 * getNetworkType case then only swaps the active network on the shadowed ConnectivityManager and
 * reads the code back.
 */
package com.rallevo.pengpeng;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rallevo.manager.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** AppManager's public helpers. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

	/**
	 * The arguments are detailed state, connection type, subtype 0, availability and state. The
	 * extra info is the text that getNetworkType reads for a mobile connection.
	 */
	private static NetworkInfo network(int type, String extraInfo) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(info).setExtraInfo(extraInfo);
		return info;
	}

	@Test
	public void labelsDigestNetworkTypeAndDeviceInfo() {
		// the same code means another state in each domain; unknown codes are named so
		assertEquals("预定成功", AppManager.getBookLabel(1));
		// Code 5 is a booking label, code 1000 is a valid bill state while 0 is not, and queue
		// codes stop at 4.
		assertEquals("已电话确认", AppManager.getBookLabel(5));
		assertEquals("过期", AppManager.getBookLabel(10));
		assertEquals("未知状态", AppManager.getBookLabel(4));
		assertEquals("订单完成", AppManager.getBillStateLabel(2));
		assertEquals("待下单", AppManager.getBillStateLabel(1000));
		assertEquals("未知状态", AppManager.getBillStateLabel(0));
		assertEquals("叫号", AppManager.getQueueLabel(2));
		assertEquals("取消", AppManager.getQueueLabel(4));
		assertEquals("未知状态", AppManager.getQueueLabel(5));

		// MD5 as 32 upper-case hex digits, leading zero bytes kept; no digest of nothing
		assertEquals("900150983CD24FB0D6963F7D28E17F72", AppManager.md5Encode("abc"));
		// This digest begins with a 0 digit. The expected value keeps it, so the result has all 32
		// digits.
		assertEquals("0CC175B9C0F1B6A831C399E269772661", AppManager.md5Encode("a"));
		assertNull(AppManager.md5Encode(null));

		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi gives NETTYPE_WIFI with no extra info. On mobile the extra info picks CMNET or
		// CMWAP, and the lower-case cmwap still maps to CMWAP. An empty extra info, an ethernet
		// connection or no active network each give 0.
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, null));
		assertEquals(AppManager.NETTYPE_WIFI, AppManager.getNetworkType(app));
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "CMNET"));
		assertEquals(AppManager.NETTYPE_CMNET, AppManager.getNetworkType(app));
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "cmwap"));
		assertEquals(AppManager.NETTYPE_CMWAP, AppManager.getNetworkType(app));
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, ""));
		assertEquals(0, AppManager.getNetworkType(app));
		shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_ETHERNET, null));
		assertEquals(0, AppManager.getNetworkType(app));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(0, AppManager.getNetworkType(app));

		// READ_PHONE_STATE is granted before the device id is read, so the set id is what
		// getDeviceId returns.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("861234567890123");
		// DeviceInfo is sent as JSON and has no getters: read what it would send
		JsonObject device = new Gson().toJsonTree(AppManager.getDeviceInfo(app)).getAsJsonObject();
		// Width, height and density are compared as the strings "" + number gives. So the device
		// info must carry them in that same text form, for example a density of 1.5 as "1.5".
		android.util.DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		assertEquals("861234567890123", device.get("deviceId").getAsString());
		assertEquals(Build.MODEL, device.get("model").getAsString());
		assertEquals(Build.VERSION.RELEASE, device.get("systemVersion").getAsString());
		assertEquals("" + metrics.widthPixels, device.get("deviceWidth").getAsString());
		assertEquals("" + metrics.heightPixels, device.get("deviceHeight").getAsString());
		assertEquals("" + metrics.density, device.get("deviceDensity").getAsString());
		// The version field is expected to read 1.0.
		assertEquals("1.0", device.get("version").getAsString());
	}
}
