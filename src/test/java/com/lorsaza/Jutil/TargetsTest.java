/*
 * Tests Targets, which sends text written to it out to registered network targets and to rotating
 * files, together with its Target queue and TargetHeartBeat. Each test registers targets on the
 * shared Targets instance, writes through it, and reads the result back from loopback sockets or
 * from files in a temporary folder. In these tests, type 1 is used with a UDP receiver and type 2
 * with a TCP listener. closeTargets shuts the instance after each test.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TargetsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Targets targets = new Targets();
	private InetAddress lo = InetAddress.getLoopbackAddress();

	@After
	public void closeTargets() {
		// This runs after each test, so targets added in one test do not go on sending into the
		// next.
		targets.close();
	}

	/**
	 * Blocks for one datagram until the socket timeout, then decodes only the received length with
	 * the default charset.
	 */
	private static String receive(DatagramSocket udp) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		udp.receive(p);
		return new String(p.getData(), 0, p.getLength());
	}

	@Test
	public void linesReachUdpAndTcpEvenWhenTheListenerStartsLate() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(0, lo)) {
			udp.setSoTimeout(5000);
			int tcpPort;
			// Binds an ephemeral port and frees it at once, so the TCP target points at a port
			// where nothing listens yet.
			try (ServerSocket probe = new ServerSocket(0, 1, lo)) {
				tcpPort = probe.getLocalPort();
			}
			targets.addTarget(1, "127.0.0.1", udp.getLocalPort());
			targets.addTarget(2, "127.0.0.1", tcpPort);
			targets.writeln("one");
			targets.writeln("two");
			// UDP delivery is expected at once, even though the TCP target still has no listener.
			assertEquals("one" + System.lineSeparator(), receive(udp));
			assertEquals("two" + System.lineSeparator(), receive(udp));
			// Gives the TCP target time to find no listener before one appears; the lines queued
			// meanwhile, one and two, are then expected to arrive in order.
			Thread.sleep(1000);
			try (ServerSocket listener = new ServerSocket(tcpPort, 1, lo)) {
				listener.setSoTimeout(10000);
				Socket client = listener.accept();
				client.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				assertEquals("one", in.readLine());
				assertEquals("two", in.readLine());
				targets.writeln("three");
				assertEquals("three", in.readLine());
				Thread.sleep(200); // the sender is back waiting on its empty queue
				targets.close();
				targets.writeln("four");
				// After close, the TCP connection is expected to end, so readLine gives null, and
				// the later line four is expected never to arrive.
				assertNull(in.readLine());
				client.close();
			}
		}
	}

	@Test
	public void aTargetTrimsItsQueueAndLeaksNoSocketOnFailedSends() throws Exception {
		// A Target built directly. With three queued items, setItemSize(1) is expected to succeed
		// and leave a limit of 1, while raising it to 2 is expected to be refused.
		Target target = new Target(targets);
		for (String s : new String[] { "a", "b", "c" })
			target.insert(s);
		assertTrue(target.setItemSize(1));
		assertEquals(1, target.getItemSize());
		assertFalse(target.setItemSize(2));

		// Counts this process's open descriptors through /proc, so this check needs Linux.
		int open = new File("/proc/self/fd").list().length;
		targets.addTarget(1, "127.0.0.1", 0); // every send fails and is retried
		targets.writeln("lost");
		Thread.sleep(300);
		// Within 300 ms of repeated failed sends, fewer than 20 new descriptors may stay open, so
		// the failed attempts must not keep their sockets.
		assertTrue(new File("/proc/self/fd").list().length < open + 20);
	}

	@Test
	public void fileTargetRotatesPastItsSizeAndWraps() throws Exception {
		String name = new File(tmp.getRoot(), "log").getPath();
		// With a 4096 size and 2 files, 3000 characters fit in name000. A second 3000 would make
		// 6000 > 4096, so they go to name001. The third write wraps back to name000 and replaces
		// its content.
		targets.addFile(name, 4096, 2);
		targets.write("a".repeat(3000));
		assertEquals("a".repeat(3000), Files.readString(new File(name + "000").toPath()));
		targets.write("b".repeat(3000));
		targets.write("c".repeat(3000));
		assertEquals("b".repeat(3000), Files.readString(new File(name + "001").toPath()));
		assertEquals("c".repeat(3000), Files.readString(new File(name + "000").toPath()));
	}

	@Test
	public void heartBeatSendsTheAlarmStateAfterItsGap() throws Exception {
		try (DatagramSocket udp = new DatagramSocket(0, lo)) {
			// The first beat is expected only after HEATBEAT_GAP_SECOND, so the timeout allows
			// that gap plus ten seconds.
			udp.setSoTimeout((TargetHeartBeat.HEATBEAT_GAP_SECOND + 10) * 1000);
			targets.addTarget(1, "127.0.0.1", udp.getLocalPort());
			TargetHeartBeat beat = new TargetHeartBeat(targets, "ems1", "node7", "shelf1");
			// The alarm set here is expected to appear in the beat as alarm_status=OPEN with level
			// major and the node id given to the constructor.
			beat.setAlarm("major", "down");
			beat.start();
			String line = receive(udp);
			assertTrue(line, line.contains("alarm_status=OPEN,"));
			assertTrue(line, line.contains("alarm_level=major,"));
			assertTrue(line, line.contains("node_id=node7,"));
		}
	}
}
