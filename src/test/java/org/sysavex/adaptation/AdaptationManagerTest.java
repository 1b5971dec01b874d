/*
 * Checks the platform's adaptation queue: an action whose execute returns true runs once and then
 * leaves the queue, and one that returns false is run again on a later pass until it returns true.
 * Latches carry each action's completion from the manager's thread to the test thread, and
 * counters record how many times each action ran.
 */
package org.sysavex.adaptation;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.sysavex.TestPlatform;
import org.sysavex.init.SysavexInit;

public class AdaptationManagerTest {

	@Test
	public void addedActionRunsAndIsDroppedOnceDone() throws Exception {
		SysavexInit platform = TestPlatform.start();
		try {
			AdaptationManager adaptation = platform.getAdaptationManager();
			final AtomicInteger firstRuns = new AtomicInteger();
			final CountDownLatch firstDone = new CountDownLatch(1);
			final AtomicInteger secondRuns = new AtomicInteger();
			final CountDownLatch secondDone = new CountDownLatch(1);
			adaptation.addAction(new AdaptationAction() {
				public boolean execute() {
					firstRuns.incrementAndGet();
					firstDone.countDown();
					return true;
				}
			});
			// Waiting for the first action before adding the second means that firstRuns, read at
			// the end, shows whether the first action also ran during the second action's repeated
			// passes.
			assertEquals(true, firstDone.await(20, TimeUnit.SECONDS));
			adaptation.addAction(new AdaptationAction() {
				public boolean execute() {
					// false keeps the action queued: it is retried on the next pass
					if (secondRuns.incrementAndGet() < 2) {
						return false;
					}
					secondDone.countDown();
					return true;
				}
			});
			assertEquals(true, secondDone.await(30, TimeUnit.SECONDS));
			assertEquals("a finished action is not run again", 1, firstRuns.get());
		} finally {
			platform.terminate();
		}
	}
}
