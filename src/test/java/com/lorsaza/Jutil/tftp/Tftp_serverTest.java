/*
 * Runs Tftp_server on a free UDP port serving a temporary folder. The Apache Commons Net
 * TFTPClient then downloads, uploads and requests bad names in binary mode. startServer and
 * stopServer bracket each test, so each test gets a fresh server and client.
 */
package com.lorsaza.Jutil.tftp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Random;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Tftp_serverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Tftp_server server;
	private int port;
	private TFTPClient client = new TFTPClient();

	@Before
	public void startServer() throws Exception {
		// The probe frees the port before the server binds it.
		try (DatagramSocket probe = new DatagramSocket(0)) {
			port = probe.getLocalPort();
		}
		server = new Tftp_server(tmp.getRoot().getPath(), port);
		server.start();
		client.open();
	}

	@After
	public void stopServer() {
		client.close();
		server.stop();
	}

	private byte[] download(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.receiveFile(name, TFTP.BINARY_MODE, out, "127.0.0.1", port);
		return out.toByteArray();
	}

	@Test
	public void filesDownloadByteForByte() throws Exception {
		// 1300 bytes end in a short block after two 512-byte blocks. 1024 is an exact multiple,
		// which TFTP ends with an empty block.
		for (int size : new int[] { 1300, 1024 }) {
			byte[] bytes = new byte[size];
			// Seeding Random with the size gives the same bytes on every run.
			new Random(size).nextBytes(bytes);
			Files.write(new File(tmp.getRoot(), "f" + size).toPath(), bytes);
			assertArrayEquals(bytes, download("f" + size));
		}
	}

	@Test
	public void uploadWritesTheFileIntoTheFolder() throws Exception {
		byte[] bytes = new byte[700];
		new Random(1).nextBytes(bytes);
		client.sendFile("up.bin", TFTP.BINARY_MODE, new ByteArrayInputStream(bytes), "127.0.0.1", port);
		// The wait gives the server time to finish writing the file before it is read.
		Thread.sleep(200);
		assertArrayEquals(bytes, Files.readAllBytes(new File(tmp.getRoot(), "up.bin").toPath()));
	}

	@Test
	public void climbingOutOrAMissingFileEndsInAnError() throws Exception {
		tmp.newFile("x");
		// "../x" names a real file outside the folder and "missing" names none. Both are expected
		// to fail with TFTP error code 1, file not found.
		for (String name : new String[] { "../x", "missing" }) {
			try {
				download(name);
				fail(name);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Error code 1"));
			}
		}
	}
}
