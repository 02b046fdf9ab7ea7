/* Stand-in for the ShareSDK sign-in service: a platform whose account is a random user id kept in the app's SharedPreferences (stubs/, not the real library). */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
	public static final int ACTION_USER_INFOR = 8;

	private final Context context;
	private PlatformActionListener listener;
	private boolean ssoEnabled;

	protected Platform(Context context) {
		this.context = context;
	}

	public abstract String getName();

	private SharedPreferences accounts() {
		return context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE);
	}

	public boolean isValid() {
		return accounts().contains(getName());
	}

	public PlatformDb getDb() {
		return new PlatformDb(accounts().getString(getName(), null));
	}

	public void removeAccount() {
		accounts().edit().remove(getName()).apply();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean enabled) {
		ssoEnabled = enabled;
	}

	/** Creates the account on first use, then reports onComplete(this, ACTION_USER_INFOR, {"id": userId}) on the main thread. */
	public void showUser(String account) {
		String userId = accounts().getString(getName(), null);
		if (userId == null) {
			userId = getName() + "_" + UUID.randomUUID();
			accounts().edit().putString(getName(), userId).apply();
		}
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", userId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onComplete(this, ACTION_USER_INFOR, res);
			}
		});
	}
}
