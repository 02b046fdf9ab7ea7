package com.rallevo.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The table codes' Base64 payload (the Base62 ids, the bill and the calendar pages are tested
 * through their screens).
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void tableCodePayloadIsBase64() {
		assertEquals("12;5;A1;x", new String(Base64Decode.decode("MTI7NTtBMTt4")));
		try {
			Base64Decode.decode("MTI7N");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
