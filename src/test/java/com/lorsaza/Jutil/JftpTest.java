/*
 * Tests Jftp against an in-process fake FTP server with one account, whose home /home holds a
 * folder sub. Each test logs in and moves files through a temporary folder, then checks listings,
 * contents or errors. The server is stopped after every test.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class JftpTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FakeFtpServer server;
	private Jftp ftp = new Jftp();

	@Before
	public void startServer() {
		server = new FakeFtpServer();
		// Port 0 lets the server take any free port, which login reads back.
		server.setServerControlPort(0);
		server.addUserAccount(new UserAccount("user", "secret", "/home"));
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/home"));
		// The test expects the file's parent folder to exist as well, since nlist must list "sub".
		fs.add(new FileEntry("/home/sub/inner.txt", "inner"));
		server.setFileSystem(fs);
		server.start();
	}

	@After
	public void stopServer() {
		ftp.close();
		server.stop();
	}

	private void login(String password) throws IOException {
		ftp.login("127.0.0.1", server.getServerControlPort(), "user", password);
	}

	@Test
	public void binaryFileGoesUpIsListedAndComesBackUnchanged() throws Exception {
		byte[] bytes = new byte[5000];
		// Random bytes include CR and LF, so the round trip only matches if no line ends are
		// converted.
		new java.util.Random(3).nextBytes(bytes);
		File up = tmp.newFile();
		Files.write(up.toPath(), bytes);
		login("secret");
		assertEquals(5000, ftp.upload(up.getPath(), "data.bin"));
		Vector<String> names = ftp.nlist();
		assertTrue(names.contains("data.bin") && names.contains("sub"));
		File down = new File(tmp.getRoot(), "down.bin");
		assertEquals(5000, ftp.download(down.getPath(), "data.bin"));
		assertArrayEquals(bytes, Files.readAllBytes(down.toPath()));
	}

	@Test
	public void asciiTextGoesUpAndComesBack() throws Exception {
		File up = tmp.newFile();
		Files.writeString(up.toPath(), "line one\nline two\n");
		login("secret");
		ftp.setAscii();
		ftp.upload(up.getPath(), "text.txt");
		File down = new File(tmp.getRoot(), "down.txt");
		ftp.download(down.getPath(), "text.txt");
		// An ASCII transfer may turn LF into CRLF, so line ends are normalised before the
		// comparison.
		assertEquals("line one\nline two\n", Files.readString(down.toPath()).replace("\r\n", "\n"));
	}

	@Test
	public void aMissingFileIsReportedInEitherMode() throws Exception {
		login("secret");
		// The second pass runs after setAscii, so a missing file must raise FileNotFoundException
		// in both modes.
		for (int i = 0; i < 2; i++) {
			try {
				ftp.download(new File(tmp.getRoot(), "missing").getPath(), "missing.txt");
				fail();
			} catch (java.io.FileNotFoundException e) {
			}
			ftp.setAscii();
		}
	}

	@Test
	public void cdThenNlistListsThatFolder() throws Exception {
		login("secret");
		ftp.cd("sub");
		assertEquals("[inner.txt]", ftp.nlist().toString());
	}

	/**
	 * A rejected password has to surface as an IOException from login.
	 */
	@Test(expected = IOException.class)
	public void wrongPasswordMakesLoginThrow() throws Exception {
		login("wrong");
	}
}
