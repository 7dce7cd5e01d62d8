/*
 * Tests the queue-consuming threads EatApple and EatAppleMuti through small subclasses. Eater
 * records what it eats and throws on chosen items; Pool keys its items and loses some. await polls
 * a condition every 50 ms for about five seconds, then asserts it.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;

public class EatAppleTest {
	static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	/** Eats by recording; an item starting with "bad" throws while failures are left. */
	static class Eater extends EatApple {
		List<Object> eaten = new Vector<>();
		int failures;
		int cures;

		public boolean eat(Object apple) throws Exception {
			// failures counts down only on "bad" items, so failures = 1 makes the first attempt
			// throw and the retry succeed.
			if (apple.toString().startsWith("bad") && failures-- > 0)
				throw new Exception("sick of " + apple);
			eaten.add(apple);
			return true;
		}

		public boolean doctorCure() {
			cures++;
			return true;
		}
	}

	@Test
	public void eatsInOrderAndHoldsWhilePaused() throws Exception {
		Eater eater = new Eater();
		eater.setDaemon(true);
		eater.start();
		eater.addApple(1);
		eater.addApple(2);
		await(() -> eater.getEatedCount() == 2);
		eater.setPause(true);
		eater.addApple(3);
		// A fixed wait, since nothing signals that a paused eater has skipped an item.
		Thread.sleep(300);
		assertEquals(2, eater.getEatedCount());
		eater.setPause(false);
		await(() -> eater.getEatedCount() == 3);
		eater.addApple(4);
		await(() -> eater.getEatedCount() == 4);
		assertEquals(List.of(1, 2, 3, 4), eater.eaten);
	}

	@Test
	public void aFailedEatIsCuredAndRetriedThenGivenUp() throws Exception {
		Eater eater = new Eater();
		eater.setDaemon(true);
		eater.setTryCureGap(1);
		eater.setOneAppleErrMax(2);
		// Set before start, so the very first attempt already fails.
		eater.failures = 1;
		eater.addApple("bad once");
		eater.start();
		await(() -> eater.eaten.size() == 1);
		assertEquals(1, eater.cures);
		assertEquals(List.of("bad once"), eater.eaten);

		eater.failures = 100;
		eater.addApple("bad always");
		eater.addApple("good");
		await(() -> eater.eaten.size() == 2);
		assertEquals(List.of("bad once", "good"), eater.eaten);
		// One cure for "bad once", plus the four the test expects for "bad always" with
		// OneAppleErrMax 2 before that item is dropped and "good" is eaten.
		assertEquals(1 + 4, eater.cures);
	}

	@Test
	public void aFullQueueDropsTheOldestOrRefusesTheNew() {
		Eater loveNew = new Eater();
		// The eater is never started, so apples shows the queue as filled. Three adds succeed past
		// max size 2, and the fourth reports false but pushes out the oldest item; under LOVE_OLD
		// the new item is not kept.
		loveNew.setMaxSize(2);
		for (String s : new String[] { "a", "b", "c" })
			assertTrue(loveNew.addApple(s));
		assertFalse(loveNew.addApple("d"));
		assertEquals(List.of("b", "c", "d"), loveNew.apples);

		Eater loveOld = new Eater();
		loveOld.setMaxSize(2);
		loveOld.setMyLove(EatApple.LOVE_OLD);
		for (String s : new String[] { "a", "b", "c" })
			assertTrue(loveOld.addApple(s));
		assertFalse(loveOld.addApple("d"));
		assertEquals(List.of("a", "b", "c"), loveOld.apples);

		Pool pool = new Pool();
		pool.setMaxSize(1);
		for (String s : new String[] { "k-1", "k-2", "k-3" })
			pool.addApple(s);
		// With max size 1, the test expects two of the three "k" items to stay counted.
		assertEquals(2, pool.getKeyNum("k"));
	}

	/** Keys are the part before "-"; an item starting with "lost" is not eaten. */
	static class Pool extends EatAppleMuti {
		Set<String> threads = ConcurrentHashMap.newKeySet();
		List<Object> cured = new Vector<>();

		public boolean eat(Object obj) throws Exception {
			threads.add(Thread.currentThread().getName());
			Thread.sleep(20);
			return !obj.toString().startsWith("lost");
		}

		public boolean doctorCure(Object obj) {
			cured.add(obj);
			return true;
		}

		public String createKey(Object obj) {
			// The key is the text before the first "-", e.g. "k1-7" gives "k1".
			return obj.toString().split("-")[0];
		}
	}

	@Test
	public void poolEatsOnSeveralThreadsAndCountsKeys() throws Exception {
		Pool pool = new Pool();
		pool.setThreadNum(3);
		for (int i = 0; i < 20; i++)
			pool.addApple("k" + (i % 2) + "-" + i);
		pool.addApple("lost-1");
		assertTrue(pool.containsKey("k0"));
		assertEquals(10, pool.getKeyNum("k1"));
		pool.start();
		await(() -> pool.isEmpty() && pool.getEatedCount() + pool.getLostedCount() == 21);
		// "lost-1" makes eat return false, so it counts as lost and goes to doctorCure; the other
		// 20 count as eaten.
		assertEquals("thread_num=3;eated_count=20;losted_count=1;added_count=21;current_count=0;", pool.getStatus());
		assertEquals(List.of("lost-1"), pool.cured);
		// The 20 ms sleep per item keeps threads busy long enough that more than one of the three
		// gets work.
		assertTrue(pool.threads.size() > 1);
		// Key counts are polled because they drop only after their items are eaten.
		await(() -> !pool.containsKey("k0") && pool.getKeyNum("k1") == 0);
	}

	@Test
	public void sampleTtPingsEachAddress() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// System.out is captured. The test expects a "==" line for an item whose command works
			// and an "error=" line for the one with a bad option.
			t_t pinger = new t_t();
			pinger.addApple("127.0.0.1 -c 1");
			pinger.addApple("127.0.0.1 --no-such-option");
			pinger.start();
			await(() -> pinger.getEatedCount() == 2);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("==127.0.0.1 -c 1"));
		assertTrue(out.toString(), out.toString().contains("error=127.0.0.1 --no-such-option"));
	}
}
