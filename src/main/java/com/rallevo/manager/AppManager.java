/*
 * Holds app-wide state and helpers as static members. The current user, branch, bill, food, city
 * and promotion data and several screen references live in public static fields that any code
 * reads and writes directly, with no locking here. Integer codes group results for submitting,
 * fetching, posting, validation and APK updates, and define state values for bookings, bills and
 * queues; three label methods turn a state number into its display string. Helpers check
 * connectivity and network type, gather device and package details, and build an uppercase MD5 hex
 * string. getInstance lazily creates a single instance, although every member of the class is
 * static.
 */
package com.rallevo.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.rallevo.entry.BackUpBill;
import com.rallevo.entry.Bill;
import com.rallevo.entry.BranchInfo;
import com.rallevo.entry.City;
import com.rallevo.entry.DeviceInfo;
import com.rallevo.entry.Flower;
import com.rallevo.entry.Food;
import com.rallevo.entry.FoodCategory;
import com.rallevo.entry.FoodType;
import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.Promotion;
import com.rallevo.entry.Provice;
import com.rallevo.pengpeng.BillDetailActivity;
import com.rallevo.pengpeng.DinnerFoodActivity;
import com.rallevo.pengpeng.HomeActivity2;
import com.rallevo.pengpeng.OrderHistoryActivity;
import com.rallevo.pengpeng.R;

import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

public class AppManager {

	public static final int RESPONSE_NOT_LOGIN = 450;

	/**
	 * Null until some other code assigns it; nothing in this class fills it.
	 */
	public static List<FoodCategory> foodCategories;

	public static final int LOAD_DATA_SUCCESS                   = 800;
	public static final int LOAD_DISH_CATEGORIES_SUCCESS        = 801;

	/**
	 * getPackageInfo falls back to this when it is passed a null context, so it must be set before
	 * such a call or that call throws a NullPointerException.
	 */
	public static Context appContext;

	/**
	 * 桌台预定
	 */
	public static final int SUBMIT_DATA_SUCCESS = 420;

	public static final int RETRY_SUBMIT_DATA = 421;

	public static final int SUBMIT_DATA_FAILED = 422;

	public static final int START_SUBMIT_DATA = 423;

	public static final int DATA_2_JSON_FAILED = 424;

	/**
	 * 获取基础信息
	 */
	public static final int GET_DATA_RETRY = 431;

	public static final int GET_DATA_FAILED = 432;

	public static final int GET_DATA_SUCCESS = 433;

	public static final int POST_DATA_RETRY = 441;

	public static final int POST_DATA_FAILED = 442;

	public static final int POST_DATA_SUCCESS = 443;

	public static final int GET_VALIDATION_SUCCESS = 460;

	public static final int GET_VALIDATION_FAILED = 461;

	public static final int REGISTER_SUCCESS = 461;

	/**
	 * APK异常定义
	 */
	public static final int HTTP_SERVICE_ERROR_EXCEPTION_BY_APK = 500;

	public static final int NET_EXCEPTION_BY_APK = 501;

	public static final int SERVER_RESPONSE_EXCEPTION_BY_APK = 502;

	public static final int RESOLVE_EXCEPTION_BY_APK = 503;

	public static final int UPDATE_APK_SUCCESS = 506;

	public static final int UPDATE_APK_PROGRESS = 504;

	public static final int UPDATE_APK_EMPTY = 505;

	public static final int UPDATE_APK_FAIL = 507;

	public final static int APK_NEED_UPDATE = 508;

	public final static int APK_NOT_NEED_UPDATE = 509;

	public final static int APK_UPDATE_STEP_END = 510;

	/***** 网络状态 *********************************************/
	/** WIFI网络 */
	public static final int NETTYPE_WIFI 						= 0x01;
	/** wap网络 */
	public static final int NETTYPE_CMWAP 						= 0x02;
	/** net网络 */
	public static final int NETTYPE_CMNET 						= 0x03;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AppManager appManager = null;

	/**
	 * isLogin reads only loginFlag, so setting this user does not by itself make isLogin return
	 * true.
	 */
	public static LoginInfo currentUser;

	public static BranchInfo currentBranchInfo;

	public static Date selectDate ;

	public static List<Flower> mFlowers ;

	public static List<Promotion> promotions ;

	public static Promotion currentPromotion ;

	/**
	 * Created when the class loads, so it is non-null until some code assigns null to it.
	 */
	public static Bill bill = new Bill();

	/**
	 * These screen references are public static fields, so any class can reach a live screen
	 * through them; nothing here clears them.
	 */
	public static Activity dishRecommentActivity;

	public static OrderHistoryActivity orderHistoryActivity;

	public static BillDetailActivity billDetailActivity;

	public static DinnerFoodActivity dinnerFoodActivity;

	public static HomeActivity2 homeActivity2;

	/**
	 * AbsLoadMore.appendData reads this flag to decide whether the second pager advances along
	 * with the main one.
	 */
	public static boolean isLoadDianPingData;

	public static boolean payNow = false;
	public static boolean loginFlag = false;
	public static final int NEXT_BOOK = 10001;
	public static final int NEXT_ACCOUNT = 10002;

	/**
	 * The first null check skips locking once the instance exists; the second check inside the
	 * lock stops a thread that waited on the lock from creating another one. The context argument
	 * is not used.
	 */
	public static AppManager getInstance(Context context) {
		if (appManager == null) {
			synchronized (AppManager.class) {
				if (appManager == null) {
					appManager = new AppManager();
				}
			}
		}
		return appManager;
	}

	public static boolean isLogin(){
		return loginFlag ;
	}

	/**
	 * Checks Wi-Fi first, then mobile, and returns true as soon as either reports CONNECTED; other
	 * network types are never checked.
	 */
	public static boolean isNetworkConnected(Context context) {
		/** 检测wifi */
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null) {
			NetworkInfo.State state = wifiInfo.getState();
			// CONNECTING or SUSPENDED do not count, so a link that is still coming up falls
			// through to the mobile check and then to false.
			if (state != null && NetworkInfo.State.CONNECTED == state) {
				return true;
			}
		}
		// 检测移动网络
		NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobNetInfo != null) {
			NetworkInfo.State state = mobNetInfo.getState();
			if (state != null && NetworkInfo.State.CONNECTED == state) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns 0, which none of the NETTYPE constants uses, when there is no active network, when
	 * it is neither mobile nor Wi-Fi, or when a mobile network has no extra info.
	 */
	public static int getNetworkType(Context context) {
		int netType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			
			if(extraInfo == null || extraInfo.length() == 0) return 0;
			
			// The comparison ignores case, so "CMNET" gives NETTYPE_CMNET (3), and any other
			// non-empty value such as "cmwap" gives NETTYPE_CMWAP (2).
			if (extraInfo.toLowerCase().equals("cmnet")) {
				netType = NETTYPE_CMNET;
			} else {
				netType = NETTYPE_CMWAP;
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NETTYPE_WIFI;
		}
		return netType;
	}

	/**
	 * Screen size and density are stored as strings, for example a 1080-pixel width becomes "1080"
	 * and a density of 2.0f becomes "2.0". The version comes from the version_name string
	 * resource, not from the package info.
	 */
	public static DeviceInfo getDeviceInfo(Context appCon) {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setModel(Build.MODEL);
		deviceInfo.setSystemVersion(Build.VERSION.RELEASE);
		DisplayMetrics dm = appCon.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		deviceInfo.setDeviceWidth("" + width);
		deviceInfo.setDeviceHeight("" + height);
		deviceInfo.setDeviceDensity(dm.density + "");
		TelephonyManager tele = (TelephonyManager) appCon
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tele.getDeviceId();
		deviceInfo.setDeviceId(deviceId);
		String version = appCon.getString(R.string.version_name);
		deviceInfo.setVersion(version);
		return deviceInfo;
	}

	/**
	 * Booking and bill states reuse the values 1, 2, 3 and 10, so a state must go to the label
	 * method for its own kind of record: 2 is "arrived" for a booking but "completed" for a bill.
	 */
	public static final int BOOK_STATE_BOOKED = 1;
	public static final String BOOK_STATE_BOOKED_LABEL = "预定成功";
	public static final int BOOK_STATE_ARRIVED = 2;
	public static final String BOOK_STATE_ARRIVED_LABEL = "已到";
	public static final int BOOK_STATE_CANCEL = 3;
	public static final String BOOK_STATE_CANCEL_LABEL = "取消";
	public static final int BOOK_STATE_CONFIRM_PHONE = 5;
	public static final String BOOK_STATE_CONFIRM_PHONE_LABEL = "已电话确认";
	public static final int BOOK_STATE_PASSED = 10;
	public static final String BOOK_STATE_PASSED_LABEL = "过期";

	/**
	 * The draft state is 1000, so it cannot clash with the small values the other bill states use.
	 */
	public static final int BILL_STATE_DRAFT =1000;
	public static final String BILL_STATE_DRAFT_LABEL = "待下单";
	public static final int BILL_STATE_BILL = 1;
	public static final String BILL_STATE_BILL_LABEL = "下单成功";
	public static final int BILL_STATE_ORDERED = 2;
	public static final String BILL_STATE_ORDERED_LABEL = "订单完成";
	public static final int BILL_STATE_CANCEL = 3;
	public static final String BILL_STATE_CANCEL_LABEL = "废弃";
	public static final int BILL_STATE_PASSED = 10;
	public static final String BILL_STATE_PASSED_LABEL = "过期";


	public static final int QUEUE_STATE_QUEUE = 1;
	public static final String QUEUE_STATE_QUEUE_LABEL = "排队";
	public static final int QUEUE_STATE_START = 2;
	public static final String QUEUE_STATE_START_LABEL = "叫号";
	public static final int QUEUE_STATE_OPEN = 3;
	public static final String QUEUE_STATE_OPEN_LABEL = "开台";
	public static final int QUEUE_STATE_CANCLE = 4;
	public static final String QUEUE_STATE_CANCLE_LABEL = "取消";
	public static final int QUEUE_STATE_PASS = 10;
	public static final String QUEUE_STATE_PASS_LABEL = "过期";


	/**
	 * Any value without a case, such as 4, which no booking constant uses, keeps the unknown-state
	 * default.
	 */
	public static String getBookLabel(int state){
		String result = "未知状态";
		switch (state){
			case BOOK_STATE_BOOKED:
				result = BOOK_STATE_BOOKED_LABEL;
				break;
			case BOOK_STATE_CANCEL:
				result = BOOK_STATE_CANCEL_LABEL;
				break;
			case BOOK_STATE_CONFIRM_PHONE:
				result = BOOK_STATE_CONFIRM_PHONE_LABEL;
				break;
			case BOOK_STATE_ARRIVED:
				result = BOOK_STATE_ARRIVED_LABEL;
				break;
			case BOOK_STATE_PASSED:
				result = BOOK_STATE_PASSED_LABEL;
				break;
		}
		return  result;
	}

	/**
	 * Matches the five bill states, including the draft value 1000; anything else returns the
	 * unknown-state default.
	 */
	public static String getBillStateLabel(int state){
		String result = "未知状态";
		switch (state){
			case BILL_STATE_BILL:
				result = BILL_STATE_BILL_LABEL;
				break;
			case BILL_STATE_CANCEL:
				result = BILL_STATE_CANCEL_LABEL;
				break;
			case BILL_STATE_ORDERED:
				result = BILL_STATE_ORDERED_LABEL;
				break;
			case BILL_STATE_PASSED:
				result = BILL_STATE_PASSED_LABEL;
				break;
			case BILL_STATE_DRAFT:
				result = BILL_STATE_DRAFT_LABEL;
				break;
		}
		return  result;
	}
	/**
	 * Unlike bookings and bills, queue cancel is 4 while 3 means the table was opened, so queue
	 * values need this method.
	 */
	public static String getQueueLabel(int state){
		String result = "未知状态";
		switch (state){
			case QUEUE_STATE_QUEUE:
				result = QUEUE_STATE_QUEUE_LABEL;
				break;
			case QUEUE_STATE_CANCLE:
				result = QUEUE_STATE_CANCLE_LABEL;
				break;
			case QUEUE_STATE_OPEN:
				result = QUEUE_STATE_OPEN_LABEL;
				break;
			case QUEUE_STATE_START:
				result = QUEUE_STATE_START_LABEL;
				break;
			case QUEUE_STATE_PASS:
				result = QUEUE_STATE_PASS_LABEL;
			break;
		}
		return  result;
	}

	/**
	 * Payment states; they share 0 to 2 with gender and other codes, so the meaning depends on
	 * which field holds them.
	 */
	public static final int NOT_PAID = 0;
	public static final int PAID = 1;
	public static final int REFUND = 2;

	/**
	 * The labels pair with the codes below: GENDER_MALE (0) goes with the male label,
	 * GENDER_FEMALE (1) with the female one.
	 */
	public static final String GENDER_MALE_LABLE = "先生";
	public static final String GENDER_FEMALE_LABLE = "女士";
	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;

	public static Food currentEditFood;

	public static List<Food> foods ;

	public static List<FoodType> foodTypes;

	public static City currentCity ;
	public static List<Provice> provices ;

	public static void getGroupInfo(Context mContext) {
	}

	/**
	 * Never returns null. A null context falls back to appContext, and if the lookup finds no
	 * package or the manager or package name is missing, an empty PackageInfo is returned.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;

		if ( context == null ) context = AppManager.appContext;
		try {
			PackageManager pm = context.getPackageManager();
			String name = context.getPackageName();
			if ( pm != null && name != null ) {
				pi = pm.getPackageInfo(name,0);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}

		// Callers get an object whose fields hold their default values, so they can read them
		// without a null check.
		if ( pi == null ) pi = new PackageInfo();

		return pi;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and hex-encodes the 16-byte digest
	 * into 32 uppercase characters. Any exception, including a null argument, is printed and the
	 * method returns null.
	 */
	public static String md5Encode(String val) {
		String result =  null;
		try{
			MessageDigest alg = MessageDigest.getInstance("MD5");
			alg.update(val.getBytes());
			byte[] bts = alg.digest();
			StringBuilder sb = new StringBuilder(bts.length * 2);
			for ( byte b : bts ) {
				// Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes 255 and
				// gives "ff"; values below 16 get a leading "0", so 0x0A gives "0a" rather than
				// "a".
				int val1 = b&0xff;
				if ( val1 < 0x10 ) sb.append("0");
				sb.append(Integer.toHexString(val1));
			}
			// Integer.toHexString gives lowercase digits, so the result is uppercased: "0a"
			// becomes "0A".
			result = sb.toString().toUpperCase();
		}catch(Exception e) {e.printStackTrace();}
		return result;
	}

	public static BackUpBill backUpBill;
}
