/*
 * Runs the first start with no member and no city. WelcomeActivity starts nothing by 1900 ms,
 * starts home by 2100 ms and finishes; home then opens CityPickActivity.
 */
package com.rallevo.pengpeng;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, for a first start: no member, no city yet. */
public class LaunchTest extends ScreenTest {

	@Test
	public void welcomeHandsOverToHomeAfterTwoSecondsAndHomeAsksForACity() {
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		idleFor(1900);
		assertNull(shadowOf(welcome).getNextStartedActivity());
		idleFor(200);
		HomeActivity2 home = follow(welcome, HomeActivity2.class);
		assertTrue(welcome.isFinishing());
		follow(home, CityPickActivity.class);
	}
}
