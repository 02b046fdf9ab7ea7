package com.rallevo.pengpeng;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.rallevo.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.time.Duration;

import pengpeng.server.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: does the host's part. Starts the server replacement at Config's address
 * (unless one already answers there), launches WelcomeActivity as the launcher does, runs the main
 * looper until the home screen shows and prints what it shows. Run with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Server server = null;
		try {
			server = Server.start(new URL(Config.SERVER_URL).getPort());
		} catch (IllegalStateException e) {
			System.out.println("a server already answers at " + Config.SERVER_URL);
		}
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		run(2500);
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		run(3000);
		System.out.println("home screen shows:");
		System.out.println("  city: " + ((TextView) home.findViewById(R.id.btn_left)).getText());
		ViewPager banners = (ViewPager) home.findViewById(R.id.ads_pager);
		System.out.println("  banners: " + banners.getAdapter().getCount());
		System.out.println("  news ticker: " + ((TextView) home.findViewById(R.id.flow_item)).getText() + " / "
				+ ((TextView) home.findViewById(R.id.flow_item_two)).getText());
		android.content.Intent next = shadowOf(home).getNextStartedActivity();
		if (next != null) {
			System.out.println("  and it opened " + next.getComponent().getShortClassName());
		}
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper for millis of app time, letting background requests answer. */
	private static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
