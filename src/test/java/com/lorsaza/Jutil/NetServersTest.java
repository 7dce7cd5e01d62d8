/*
 * Tests the TCP and UDP server classes on loopback. freePort finds an unused port, connect retries
 * until the server thread listens, and each test starts a server subclass and acts as its client.
 * The tests cover line replies and quit, end strings and idle time-outs, serialized objects,
 * broadcasts, a bridge, and UDP fallback to other ports.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class NetServersTest {
	static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port, which is released when the probe
		// closes.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	// the servers bind in their own threads: try until one listens
	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				s.setSoTimeout(5000);
				return s;
			} catch (java.net.ConnectException e) {
				// Gives up after about 50 retries 100 ms apart, some five seconds.
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static BufferedReader reader(Socket s) throws Exception {
		return new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	static class Upper extends TCPrespServer {
		/**
		 * Chosen when the server object is built, before start, so the test knows where to
		 * connect.
		 */
		int port = freePort();
		Thread handler;

		Upper() throws Exception {
		}

		public int setPort() {
			return port;
		}

		public String process(Properties prop, String cmd) {
			// Keeps the handling thread so the test can check that it ends after quit.
			handler = Thread.currentThread();
			// The newline ends the reply, so the client's readLine returns.
			return cmd.toUpperCase() + "\n";
		}
	}

	@Test
	public void respServerAnswersEachLineAndSaysByeOnQuit() throws Exception {
		Upper server = new Upper();
		server.start();
		Socket s = connect(server.port);
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		BufferedReader in = reader(s);
		out.println("hello");
		assertEquals("HELLO", in.readLine());
		out.println("quit");
		// After "quit" the test expects a bye line, the connection closed and the handler thread
		// ended.
		assertEquals("receive 'quit' bye", in.readLine());
		assertNull(in.readLine());
		server.handler.join(2000);
		assertFalse(server.handler.isAlive());
		// Each call makes one request on its own connection and gets back the reply without its
		// line end.
		assertEquals("ONE", TCPgetOne.getResp("127.0.0.1", server.port, "one"));
		assertEquals("TWO", TCPgetOne.getResp("127.0.0.1", server.port, "two", 2000));
	}

	@Test
	public void respServerEndsRequestsAtEndStringsAndTimesOutIdleClients() throws Exception {
		Upper server = new Upper();
		// With ";" as an end string, "ab;cd;" is two requests, answered AB and CD, with no newline
		// needed.
		server.addEndStr(";");
		server.setTimeOut(300);
		server.start();
		Socket s = connect(server.port);
		s.getOutputStream().write("ab;cd;".getBytes());
		BufferedReader in = reader(s);
		assertEquals("AB", in.readLine());
		assertEquals("CD", in.readLine());
		// After 300 ms without input the server is expected to send this line, leading space
		// included.
		assertEquals(" sorry time out of 300 milliseconds bye", in.readLine());
	}

	static Object ask(Socket s, Object question) throws Exception {
		// The output stream is created and flushed first because the ObjectInputStream constructor
		// blocks until it reads the peer's stream header. Reversing the order on both sides would
		// deadlock.
		ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(s.getInputStream());
		out.writeObject(question);
		out.flush();
		return in.readObject();
	}

	@Test
	public void objServerAnswersASerializedObject() throws Exception {
		int port = freePort();
		Thread[] handler = new Thread[1];
		new TCPrespObjServer() {
			public int setPort() {
				return port;
			}

			public Object process(Properties prop, Object obj) {
				handler[0] = Thread.currentThread();
				return obj + "!";
			}
		}.start();
		// A client that never sends anything must not keep the server from serving the next one.
		Socket silent = connect(port); // sends no stream header
		Socket s = connect(port);
		assertEquals("ping!", ask(s, "ping"));
		s.close();
		handler[0].join(2000);
		assertFalse(handler[0].isAlive());
		// a class from outside the JDK's base and the server's package is refused
		try {
			// The refusal reaches the client as an end of stream or a socket error, and either one
			// passes.
			ask(connect(port), new java.awt.Point(1, 2));
			fail();
		} catch (java.io.EOFException | java.net.SocketException e) {
		}
		silent.close();
	}

	@Test
	public void broadServerWritesToEveryClient() throws Exception {
		TCPbroadServer server = new TCPbroadServer();
		int port = freePort();
		server.setServerPort(port);
		server.start();
		BufferedReader one = reader(connect(port));
		BufferedReader two = reader(connect(port));
		// Gives the server time to register both clients; nothing signals that it has.
		Thread.sleep(500);
		server.writeln("to all");
		assertEquals("to all", one.readLine());
		assertEquals("to all", two.readLine());
	}

	@Test
	public void bridgeForwardsBothWays() throws Exception {
		int port = freePort(), echoPort = freePort();
		new TCPbridge(port, "127.0.0.1", echoPort).start();
		// nothing listens at the far end yet: the client is let go and the bridge goes on
		assertEquals(-1, connect(port).getInputStream().read());
		ServerSocket echo = new ServerSocket(echoPort);
		new Thread(() -> {
			// The echo side takes one connection and copies its input back until the client
			// closes.
			try (Socket c = echo.accept()) {
				c.getInputStream().transferTo(c.getOutputStream());
			} catch (Exception e) {
			}
		}).start();
		Socket s = connect(port);
		s.getOutputStream().write("through the bridge".getBytes());
		InputStream in = s.getInputStream();
		// 18 is the byte length of the text, so readNBytes waits for the whole echo.
		assertEquals("through the bridge", new String(in.readNBytes(18)));
		echo.close();
	}

	static String exchange(int port, String text) throws Exception {
		try (DatagramSocket client = new DatagramSocket()) {
			client.setSoTimeout(5000);
			byte[] b = text.getBytes();
			DatagramPacket reply = new DatagramPacket(new byte[100], 100);
			for (int i = 0;; i++) {
				client.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
				try {
					// Each send waits 200 ms for a reply, for 27 tries at most, which covers the
					// time the server thread needs to bind.
					client.setSoTimeout(200);
					client.receive(reply);
					return new String(reply.getData(), 0, reply.getLength());
				} catch (java.net.SocketTimeoutException e) {
					if (i > 25)
						throw e;
				}
			}
		}
	}

	@Test
	public void udpServersReplyFromTheFirstFreePortAndReportWhenNoneIs() throws Exception {
		// Both sockets hold their ports for the whole test, so a server told to use them must fall
		// back or report.
		try (DatagramSocket taken = new DatagramSocket(0); DatagramSocket taken2 = new DatagramSocket(0)) {
			int free = freePort();
			int[] others = { taken2.getLocalPort(), free };
			new UDPrespServer() {
				public int setPort() {
					return taken.getLocalPort();
				}

				public int[] setOtherPorts() {
					return others;
				}

				public String process(String str) {
					return "re:" + str;
				}
			}.start();
			// The main port and the first fallback are taken, so the reply must come from free,
			// the first port in the list that binds.
			assertEquals("re:hi", exchange(free, "hi"));

			int bytePort = freePort();
			new UDPrespByteServer() {
				public int setPort() {
					return bytePort;
				}

				public byte[] process(byte[] str, int len) {
					return new StringBuilder(new String(str, 0, len)).reverse().toString().getBytes();
				}
			}.start();
			assertEquals("cba", exchange(bytePort, "abc"));

			// Runs once with only a taken fallback and once with none; both times the server is
			// expected to call DoWhileBindError.
			for (int[] fallbacks : new int[][] { { taken2.getLocalPort() }, {} }) {
				CountDownLatch bindError = new CountDownLatch(1);
				new UDPrespByteServer() {
					public int setPort() {
						return taken.getLocalPort();
					}

					public int[] setOtherPorts() {
						return fallbacks;
					}

					public byte[] process(byte[] str, int len) {
						// Never reached, since no port binds.
						return null;
					}

					public void DoWhileBindError() {
						bindError.countDown();
					}
				}.start();
				assertTrue(bindError.await(5, TimeUnit.SECONDS));
			}
		}
	}
}
