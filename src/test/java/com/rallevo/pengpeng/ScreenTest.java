package com.rallevo.pengpeng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallevo.config.Config;
import com.rallevo.entry.Bill;
import com.rallevo.entry.LoginInfo;
import com.rallevo.manager.AppManager;
import com.rallevo.util.AsyncExecuter;
import com.rallevo.util.LogicManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import pengpeng.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens as the app joins them, against a server replacement started for each test. The app keeps
 * its state in statics, so each test starts from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
	protected Server server;

	@Before
	public void startServer() throws Exception {
		server = Server.start(0);
		Config.SERVER_URL = server.url();
		Config.DIANPING_URL = server.url() + "dianping/";
		Config.URL_GetImage = server.url() + "image/";
		Config.latitude = 0;
		Config.longitude = 0;
		Config.locationCity = null;
		for (Field field : AppManager.class.getFields()) {
			if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
					&& !java.lang.reflect.Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.set(null, null);
			}
		}
		AppManager.bill = new Bill();
		AppManager.isLoadDianPingData = false;
		AppManager.payNow = false;
		Field instance = LogicManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() throws Exception {
		settle();
		server.stop();
	}

	/**
	 * Lets the background loads (the app's requests, the pictures) end and their posts run while this
	 * test's screens are up: a post that came later would run in the next test's start-up.
	 */
	protected static void settle() throws Exception {
		List<ThreadPoolExecutor> pools = new ArrayList<ThreadPoolExecutor>();
		pools.add((ThreadPoolExecutor) read(AsyncExecuter.getInstance(), "executor"));
		Object pictures = read(ImageLoader.getInstance(), "engine");
		if (pictures != null) {
			for (String name : new String[] { "taskDistributor", "taskExecutor", "taskExecutorForCachedImages" }) {
				pools.add((ThreadPoolExecutor) read(pictures, name));
			}
		}
		long end = System.currentTimeMillis() + 10000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (ThreadPoolExecutor pool : pools) {
				busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object read(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A member logged in through the app's own calls, as the login screen does. */
	protected LoginInfo logIn(String phone) {
		AppManager.appContext = app();
		LogicManager.getInstance().getValidateCode(phone);
		LoginInfo info = LogicManager.getInstance().login(phone, server.lastCode(phone));
		LogicManager.getInstance().saveLoginInfo(info);
		return info;
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Lets time pass on the main looper. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(app(), type));
	}

	protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The screen from started last, as the app started it: checks its class and opens it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
