/*
 * Splash screen that starts preloading shared app data and moves on to HomeActivity2 after two
 * seconds. onCreate clears the stored login flag and posts a delayed finish message. A worker
 * thread then runs the auto-login, loads the province list and, if a city was saved, loads the
 * city-specific data into static AppManager fields. The finished flag, set when the delayed
 * message is handled, lets that worker skip the remaining city requests once the screen has
 * closed.
 */
package com.rallevo.pengpeng;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.rallevo.config.Config;
import com.rallevo.entry.City;
import com.rallevo.entry.Flower;
import com.rallevo.entry.FoodType;
import com.rallevo.entry.LoginInfo;
import com.rallevo.entry.Promotion;
import com.rallevo.entry.Provice;
import com.rallevo.entry.ResponseBean;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

	private static final int MSG_WELCOME_FINISH = 1;
	boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final LogicManager manager = LogicManager.getInstance();
		
		LogicManager.getInstance().initLocation(getApplicationContext());
		
		setContentView(R.layout.activity_welcome);
		
		AppManager.appContext = getApplicationContext();
		Config.getInstance();
		finished = false;
		
		SharedPreferences pereferences = AppManager.appContext.getSharedPreferences("user", MODE_PRIVATE);
		final Boolean loginBoolean = pereferences.getBoolean("login", false);
		// The flag is read and then reset to false, so the next launch auto-logs in only if
		// something sets it again.
		pereferences.edit().putBoolean("login", false).commit();
		final String phoneString = pereferences.getString("phone", "");
		final String codeString = pereferences.getString("code", "");
		long startTime = System.currentTimeMillis();
		
		mHandler.sendEmptyMessageDelayed(MSG_WELCOME_FINISH, 2000);
		
		AsyncExecuter.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				if (loginBoolean) {
					LoginInfo info = manager.autoLogin(phoneString, codeString);
					if (info != null){
						info.setPhone(phoneString);
						// Login info is saved only when its result code is 0.
						if (info != null  && info.getResult() == 0) {
							LogicManager.getInstance().saveLoginInfo(info);
						}
					}
				} 
				List<Provice> provices = manager.GetCategoryList();
				// The entry from GetDianPingCity is appended to the province list, and the list is
				// created if GetCategoryList gave null.
				Provice dianPingProvice = manager.GetDianPingCity();
				if (dianPingProvice != null) {
					if (provices == null) {
						provices = new ArrayList<Provice>();
					}
					provices.add(dianPingProvice);
				}
				AppManager.provices = provices;
				
				SharedPreferences share = getSharedPreferences("user", MODE_PRIVATE);
				String city = share.getString("city", null);
				if (city != null && city.length() > 0) {
					Log.v("LogicManager", city);
					selectedCity(city);
				}
				long endTime = System.currentTimeMillis();
			}
		});
	}
	
	private void selectedCity(String curCity) {
		List<Provice> provices = AppManager.provices;
		
		if (provices == null || curCity == null || provices == null) {
			return;
		}
		// The break leaves only the inner city loop. Later provinces are still scanned, and a
		// later name match replaces AppManager.currentCity.
		for (Provice p : provices) {
			List<City> cities = p.getChildren();
			for (City c : cities) {
				Log.v("TAG", c.getName());
				if (curCity.equals(c.getName())) {
					AppManager.currentCity = c;
					break;
				}
			}
		} 
		// If no name matched, a city already held in AppManager.currentCity is still used.
		City city = AppManager.currentCity;
		if (city == null) {
			return;
		}
		LogicManager.getInstance().saveCity(city.getName());
		// Each request checks finished, so requests not yet started are skipped once the welcome
		// screen has moved on.
		if (!finished) {
			ResponseBean<Promotion> promotBean = LogicManager.getInstance().getPortalActivityList();
			if (promotBean != null) {
				AppManager.promotions = promotBean.getData();
			}
		}
		
		if (!finished) {
			ResponseBean<Flower> fb = LogicManager.getInstance().GetFlowList(city.getName(), 1);
			if (fb != null) {
				AppManager.mFlowers = fb.getData();
			}
		}
		
		if (!finished) {
			getRegion();
		}
		if (!finished) {
			ResponseBean<FoodType> bean = LogicManager.getInstance().GetTypeList(city.getName(), 1);
			List<FoodType> dianpingTypes = LogicManager.getInstance().GetDianPingFoodType(city.getName());
			// Server food types come first, with the GetDianPingFoodType results appended. When
			// GetTypeList returns null, only those results are kept.
			if (bean != null) {
				AppManager.foodTypes = bean.getData();
				AppManager.foodTypes.addAll(dianpingTypes);
			} else {
				AppManager.foodTypes = dianpingTypes;
			}
		}
	}
	
	@Override
	protected void processMessage(Message msg) {
		super.processMessage(msg);
		switch(msg.what) {
		case MSG_WELCOME_FINISH:
			// Clears any other queued finish message before starting HomeActivity2 and closing
			// this screen.
			mHandler.removeMessages(MSG_WELCOME_FINISH);
			startActivity(new Intent(this, HomeActivity2.class));
			this.finish();
			finished = true;
			break;
		}
	}
}
