/*
 * Tests Jsmtp sending and Jpop3 receiving against local SMTP and POP3 servers, started before each
 * test. The servers hold a sender account and four recipients, a to d. mail() builds a message
 * from the sender to a and b, with a chosen subject, password and auth setting.
 */
package com.lorsaza.Jutil;

import static org.junit.Assert.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GreenMail greenMail;

	@Before
	public void startServers() {
		// The standard ports 25 and 110 are used, since Jsmtp and Jpop3 are given only a host.
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", "smtp"),
				new ServerSetup(110, "127.0.0.1", "pop3") });
		greenMail.start();
		greenMail.setUser("sender@mail.example", "sender", "secret");
		for (String name : new String[] { "a", "b", "c", "d" })
			greenMail.setUser(name + "@mail.example", name, name + "pw");
	}

	@After
	public void stopServers() {
		greenMail.stop();
	}

	private Jsmtp mail(String subject, boolean auth, String password) throws Exception {
		Jsmtp jsmtp = new Jsmtp();
		jsmtp.setSmtpHost("127.0.0.1");
		jsmtp.setNeedAuth(auth);
		jsmtp.setUser("sender", password);
		jsmtp.setFrom("sender@mail.example");
		jsmtp.setTo("a@mail.example,b@mail.example");
		jsmtp.setSubject(subject);
		jsmtp.setBody("plain body");
		return jsmtp;
	}

	@Test
	public void sendoutDeliversBodyHtmlAndAttachmentToEveryRecipient() throws Exception {
		byte[] bytes = new byte[1000];
		new java.util.Random(7).nextBytes(bytes);
		File file = tmp.newFile("data.bin");
		Files.write(file.toPath(), bytes);
		// Runs once with authentication and once without; the mailboxes are purged first, so each
		// pass counts only its own message.
		for (boolean auth : new boolean[] { true, false }) {
			greenMail.purgeEmailFromAllMailboxes();
			Jsmtp jsmtp = mail("report", auth, "secret");
			jsmtp.setCc("c@mail.example");
			jsmtp.setBcc("d@mail.example");
			// A line holding only a dot would end SMTP DATA early unless it is escaped, so the
			// body must arrive whole.
			jsmtp.setBody("plain body\r\n.\r\nafter a dot line");
			jsmtp.setHtml("<b>html part</b>");
			jsmtp.addFileAffix(file.getPath());
			jsmtp.sendout();
			// The To, Cc and Bcc recipients must each get exactly one copy.
			for (String name : new String[] { "a", "b", "c", "d" }) {
				GreenMailUser user = greenMail.getUserManager().getUserByEmail(name + "@mail.example");
				assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
			}
			MimeMessage m = greenMail.getReceivedMessages()[0];
			assertEquals("report", m.getSubject());
			// The expected layout is a mixed multipart whose first part is an alternative of plain
			// text then HTML, and whose second part is the attachment.
			MimeMultipart mixed = (MimeMultipart) m.getContent();
			MimeMultipart alt = (MimeMultipart) mixed.getBodyPart(0).getContent();
			assertEquals("plain body\r\n.\r\nafter a dot line", ((String) alt.getBodyPart(0).getContent()).trim());
			assertEquals("<b>html part</b>", ((String) alt.getBodyPart(1).getContent()).trim());
			assertEquals("data.bin", mixed.getBodyPart(1).getFileName());
			// The attachment's raw content is Base64-decoded, so its bytes must match the file
			// exactly.
			assertArrayEquals(bytes, java.util.Base64.getMimeDecoder()
					.decode(((MimeBodyPart) mixed.getBodyPart(1)).getRawInputStream().readAllBytes()));
		}
	}

	@Test(expected = Exception.class)
	public void sendoutThrowsOnWrongPassword() throws Exception {
		mail("x", true, "wrong").sendout();
	}

	@Test
	public void recvinReadsHeadersAndDeletesUnlessTold() throws Exception {
		Jsmtp first = mail("first", true, "secret");
		// Header-like lines in the body check that Subject and From come from the real headers,
		// not from the body.
		first.setBody("Subject: forwarded\r\nFrom: someone else");
		first.sendout();
		Jpop3 keep = new Jpop3();
		keep.setPop3Host("127.0.0.1");
		keep.setUser("a", "apw");
		// Without delete the message stays, so the next client finds it again and deletes it by
		// default, and the third client finds none.
		keep.setDelete(false);
		assertTrue(keep.recvin());
		assertEquals(1, keep.recvMails.size());
		mail_t got = keep.recvMails.get(0);
		assertEquals("first", got.Subject);
		assertTrue(got.From.contains("<sender@mail.example>"));
		assertTrue(got.To.contains("<a@mail.example>") && got.To.contains("<b@mail.example>"));
		assertFalse(got.Date.isEmpty());
		assertTrue(keep.isContainSubject("first"));
		assertFalse(keep.isContainSubject("second"));

		Jpop3 delete = new Jpop3();
		delete.setPop3Host("127.0.0.1");
		delete.setUser("a", "apw");
		assertTrue(delete.recvin());
		assertEquals(1, delete.recvMails.size());
		Jpop3 after = new Jpop3();
		after.setPop3Host("127.0.0.1");
		after.setUser("a", "apw");
		assertTrue(after.recvin());
		assertEquals(0, after.recvMails.size());

		Jpop3 wrong = new Jpop3();
		wrong.setPop3Host("127.0.0.1");
		wrong.setUser("a", "nope");
		// A wrong password, and later a stopped server, must make recvin return false rather than
		// throw.
		assertFalse(wrong.recvin());
		greenMail.stop();
		assertFalse(after.recvin());
	}
}
