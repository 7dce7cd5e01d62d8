/*
 * Starts an SMTP server on local port 25, registers the sender's account, sends one mail through
 * Jmail_example.send_one, then checks that the recipient domain received exactly one message whose
 * subject is the sent text.
 */
package com.lorsaza.Jutil.example;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.Test;

public class Jmail_exampleTest {
	@Test
	public void sendOneReachesTheMailbox() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		greenMail.start();
		try {
			greenMail.setUser("sender@mail.example", "sender", "secret");
			Jmail_example.send_one(new Jmail_example.smtp_server_t("127.0.0.1", "sender", "secret",
					"sender@mail.example"), "hello there");
			MimeMessage[] got = greenMail.getReceivedMessagesForDomain("recipient@mail.example");
			assertEquals(1, got.length);
			assertEquals("hello there", got[0].getSubject());
		} finally {
			// Stopping in finally frees port 25 even when sending or an assertion fails.
			greenMail.stop();
		}
	}
}
