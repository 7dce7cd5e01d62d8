/*
 * Runs the TCP and UDP example programs in this JVM and checks what they print. Each test gets
 * System.out swapped for a buffer first, and System.out and System.in restored after. awaitOutput
 * polls that buffer, because each example's main is expected to return while its server goes on
 * printing.
 */
package com.lorsaza.Jutil.example;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExamplesTest {
	private PrintStream stdout = System.out;
	private InputStream stdin = System.in;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void captureOutput() {
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restore() {
		System.setOut(stdout);
		System.setIn(stdin);
	}

	/**
	 * Polls up to 50 times at 100 ms, about five seconds, then fails with the output so far as the
	 * message.
	 */
	private void awaitOutput(String text) throws Exception {
		for (int i = 0; i < 50 && !out.toString().contains(text); i++)
			Thread.sleep(100);
		assertTrue(out.toString(), out.toString().contains(text));
	}

	/**
	 * The port is freed before it is returned, so it is only likely, not certain, to be free when
	 * the example binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Test
	public void tcpServerExamplePrintsWhatItGets() throws Exception {
		int port = freePort();
		TCPServer_example.main(new String[] { "" + port });
		awaitOutput("start Server at " + port);
		try (Socket s = new Socket("127.0.0.1", port)) {
			new PrintWriter(s.getOutputStream(), true).println("hello tcp");
			awaitOutput("hello tcp");
		}
	}

	@Test(timeout = 30000)
	public void lineTypedIntoUtalkShowsUpInUdpServerExample() throws Exception {
		int port = freePort();
		UDPserver_example.main(new String[] { "" + port });
		// server_port is static, so setting it aims the later Utalk_example.main call at this
		// server.
		Utalk_example.server_port = port;
		// one line typed, then end of input, which ends Utalk_example
		System.setIn(new InputStream() {
			private byte[] typed = "hello udp\n".getBytes();

			public int read() throws IOException {
				return -1;
			}

			// The first call hands over the whole typed line and later calls report end of input.
			// The 10 returned is the length of the typed line, and len is assumed to be at least
			// that.
			public int read(byte[] b, int off, int len) throws IOException {
				if (typed == null)
					return -1;
				System.arraycopy(typed, 0, b, off, typed.length);
				typed = null;
				return 10;
			}
		});
		try (DatagramSocket probe = new DatagramSocket()) {
			// Sends "ready?" until the server prints it, so the server is known to be receiving
			// before Utalk sends.
			for (int i = 0; i < 50 && !out.toString().contains("ready?"); i++) {
				probe.send(new DatagramPacket("ready?".getBytes(), 6, InetAddress.getLoopbackAddress(), port));
				Thread.sleep(100);
			}
		}
		Utalk_example.main(new String[0]);
		awaitOutput("hello udp");
	}
}
