/*
 * Checks that a listener added twice still gets each logged item once. It also checks that log,
 * fail and succeed tag items NORMAL, ERROR and SUCCESS in call order, and that listeners run on
 * the event dispatch thread.
 */
package com.obvanor.autobrowser.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoggerTest {
	@Test
	public void listenerAddedTwiceGetsEachBatchOnceOnEventThread() throws Exception {
		List<LoggerItem> received = new ArrayList<>();
		List<Boolean> onEventThread = new ArrayList<>();
		LoggerListener listener = items -> {
			onEventThread.add(EventQueue.isDispatchThread());
			received.addAll(items);
		};
		Logger logger = new Logger();
		logger.addListener(listener);
		logger.addListener(listener);

		logger.log("a");
		logger.fail("b");
		logger.succeed("c");
		// Waits until the event thread has run every delivery queued before this point, because
		// listeners are called there rather than on the logging thread.
		EventQueue.invokeAndWait(() -> { });

		assertEquals(3, received.size());
		assertEquals(LoggerItem.Type.NORMAL, received.get(0).getType());
		assertEquals(LoggerItem.Type.ERROR, received.get(1).getType());
		assertEquals(LoggerItem.Type.SUCCESS, received.get(2).getType());
		assertEquals("b", received.get(1).getMessage());
		assertTrue(onEventThread.stream().allMatch(b -> b));
	}
}
