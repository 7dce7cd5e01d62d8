/*
 * Tests the Telnet client and its vendor helpers against TelnetDevice, which runs as a child Java
 * process started once per vendor. device stops any running device, starts the next one and waits
 * for its listening line, so calls that follow find the port open. The ping checks compare the
 * options passed in with the values the device writes into its reply.
 */
package com.lorsaza.Jutil.telnet;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/**
 * Runs against stubs/TelnetDevice.java, started on 127.0.0.1:23 for one vendor at a time.
 */
public class TelnetTest {
	private static final String IP = "10.0.0.1";
	private Process device;

	private void device(String... args) throws Exception {
		stopDevice();
		// Uses the running JVM's java to launch the single-file program. The relative path means
		// the tests must run from the project root, and without a port argument the device takes
		// port 23.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/TelnetDevice.java"));
		command.addAll(List.of(args));
		device = new ProcessBuilder(command).redirectErrorStream(true).start();
		// This read blocks until the device reports that it is listening. Standard error is merged
		// in, so a startup error shows up in the assert message.
		String first = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
		assertTrue(first, first.contains("listening"));
	}

	@After
	public void stopDevice() throws Exception {
		if (device != null) {
			// Waiting for the process to end frees port 23 before the next device starts.
			device.destroy();
			device.waitFor();
		}
	}

	private static void assertHas(String text, String... parts) {
		for (String part : parts)
			assertTrue(part + " in " + text, text.contains(part));
	}

	private static void assertPing(String reply, String tos, String size, String count, String vrf) {
		// An empty vrf expects "PING ip:" and any other expects "PING ip vrf name:", as the device
		// builds its first line.
		assertHas(reply, "PING " + IP + (vrf.isEmpty() ? ":" : " vrf " + vrf + ":"), size + " data bytes",
				"tos " + tos, count + " packets transmitted");
	}

	@Test
	public void eachVendorLogsInAndPings() throws Exception {
		device("alcatel");
		Telnet t = AlcatelTelnet.login("127.0.0.1", "user", "pw", "");
		assertPing(AlcatelTelnet.ping(t, 4, 200, 3, IP), "4", "200", "3", "");
		device("huawei");
		t = HwTelnet.login("127.0.0.1", "", "pw", "");
		assertPing(HwTelnet.ping(t, 4, 200, 3, "blue", IP), "4", "200", "3", "blue");
		assertPing(HwTelnet.ping(t, 0, 64, 2, "", IP), "0", "64", "2", "");
		device("juniper");
		t = JuniperTelnet.login("127.0.0.1", "user", "pw", "");
		assertPing(JuniperTelnet.ping(t, 4, 200, 3, "blue", IP), "4", "200", "3", "blue");
		// A null vrf is expected to be treated like an empty one.
		assertPing(JuniperTelnet.ping(t, 0, 64, 2, null, IP), "0", "64", "2", "");
		device("zte");
		t = ZteTelnet.login("127.0.0.1", "user", "pw", "enpw");
		// These ping helpers take no tos, size or count, so the device's defaults 0, 100 and 5 are
		// expected.
		assertPing(ZteTelnet.ping(t, "blue", IP), "0", "100", "5", "blue");
		assertPing(ZteTelnet.ping(t, "", IP), "0", "100", "5", "");
		device("cisco");
		t = CiscoTelnet.login("127.0.0.1", "user", "pw", "enpw");
		assertPing(CiscoTelnet.ping(t, "blue", IP), "0", "100", "5", "blue");
		assertPing(CiscoTelnet.ping(t, null, IP), "0", "100", "5", "");
		t.disconnect();
	}

	@Test
	public void ciscoAndNetScreenCommandsReturnEveryPage() throws Exception {
		device("cisco");
		Telnet t = CiscoTelnet.login("127.0.0.1", "user", "pw", "enpw");
		String config = CiscoTelnet.getConfig(t);
		// Each expected part lies past the device's 20-line pages: the configuration is 51 lines,
		// the MAC table 47 and the neighbor list 32. Finding them shows that every More prompt was
		// answered.
		assertHas(config, "Building configuration", "description port 1\r", "description port 24\r", "\r\nend");
		assertHas(CiscoTelnet.getMacAddressTable(t), "Fa0/1\r", "Fa0/45\r", "criterion: 45");
		assertHas(CiscoTelnet.getCdpNeighbors(t), "switch1 ", "switch30 ", "displayed : 30");
		t.disconnect();
		device("netscreen");
		t = NetScreenTelnet.login("127.0.0.1", "user", "pw", "");
		assertHas(NetScreenTelnet.getConfig(t), "set hostname ns", "gateway 192.0.2.254");
		t.disconnect();
	}

	@Test
	public void plainLoginRunsACommandAndARefusedOneReturnsFalse() throws Exception {
		device("plain");
		Telnet t = new Telnet();
		assertTrue(t.login("127.0.0.1", "user", "pw"));
		// The device's df reply holds Use% and /dev/shm, and include is then expected to find text
		// from that reply.
		assertHas(t.sendAndGet("df -k", "%", false, 30000), "Use%", "/dev/shm");
		assertTrue(t.include("Filesystem"));
		t.disconnect();
		int port;
		// A port freed at once has no listener, so the connection is refused and login must return
		// false.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		assertFalse(new Telnet().login("127.0.0.1", port, "user", "pw"));
		try (ServerSocket silent = new ServerSocket(0)) { // no prompt comes
			assertFalse(new Telnet().login("127.0.0.1", silent.getLocalPort(), "user", "pw"));
		}
	}

	@Test
	public void aRefusedLoginGivesNoSession() throws Exception {
		// Given the password secret, the plain device refuses the wrong one and asks again, and
		// login is expected to give false rather than wait.
		device("plain", "23", "secret");
		assertFalse(new Telnet().login("127.0.0.1", "user", "wrong"));
		assertNull(ZteTelnet.login("127.0.0.1", "user", "secret", "enpw")); // no "#" prompt comes
		stopDevice();
		assertNull(CiscoTelnet.login("127.0.0.1", "user", "pw", "enpw")); // nothing listens
	}

	@Test
	public void mainPrintsTheTableOfTheHostGiven() throws Exception {
		device("plain");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Telnet.main is expected to log in to the host given and print the df table.
		System.setOut(new PrintStream(out, true));
		try {
			Telnet.main(new String[] { "127.0.0.1" });
		} finally {
			System.setOut(stdout);
		}
		assertHas(out.toString(), "Use% Mounted on", "/dev/shm");
	}
}
