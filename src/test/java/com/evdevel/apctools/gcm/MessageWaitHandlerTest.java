package com.evdevel.apctools.gcm;

import static org.junit.Assert.*;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageWaitHandlerTest {

	@Test
	public void keepsRepliesByPartAndFlagsAnotherVersion() {
		MessageWaitHandler h = new MessageWaitHandler(7, System.currentTimeMillis() + 1000);
		Bundle part = new Bundle();
		part.putString("k", "v");
		h.addToCache(1, part);
		assertSame(part, h.getFromCache(1));
		assertNull(h.getFromCache(2));
		h.setVersion(562);
		assertFalse(h.isVersionMismatched());
		h.setVersion(561);
		assertTrue(h.isVersionMismatched());
		assertEquals(561, h.getRemoteVersion());
	}
}
