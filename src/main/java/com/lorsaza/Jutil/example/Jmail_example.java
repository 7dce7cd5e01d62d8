/*
 * Keeps SMTP account records and subject lines in static vectors that initial() fills, and
 * send_one sends one message through a fresh Jsmtp client set up from one account record. Both
 * vectors start empty, so initial() must run before any code reads them. Calling initial() twice
 * appends a second copy of every entry. sleep_sec is a blocking pause that a caller can place
 * between sends.
 */
package com.lorsaza.Jutil.example;

import com.lorsaza.Jutil.Jsmtp;
import com.lorsaza.Jutil.Sys;

import java.util.Vector;

public class Jmail_example {
	/**
	 * Plain record for one SMTP account: host is the server, user and password are the login, and
	 * from becomes the sender header. It may hold a display name, as in "Name<addr>".
	 */
	static class smtp_server_t{
		String host;
		String user;
		String password;
		String from;
		public smtp_server_t(String host,String user,String pass,String from) {
			this.host = host;
			this.user = user;
			this.password = pass;
			this.from = from;
		}
	}
	/**
	 * Subjects may repeat: initial() adds "test" four times.
	 */
	public static Vector<String> subjects = new Vector<String>();
	public static Vector<smtp_server_t> smtp_servers = new Vector<smtp_server_t>();
	public static void initial() {
		smtp_servers.add(new smtp_server_t("vip.citiz.net","sender1@vip.citiz.net","<password>","sender1@vip.citiz.net"));
		smtp_servers.add(new smtp_server_t("smtp.mail.sogou.com","sender2@mail.example","<password>","Sender Two<sender2@mail.example>"));
		smtp_servers.add(new smtp_server_t("smtp.sohu.com","sender3","<password>","Sender Three<sender3@sohu.com>"));
		smtp_servers.add(new smtp_server_t("smtp.sohu.com","sender4","<password>","Sender Four<sender4@sohu.com>"));
		
		subjects.add("test");
		subjects.add("test");
		subjects.add("test");
		
		subjects.add("atest");
		subjects.add("test");
		subjects.add("tset");
	}
	/**
	 * Time is counted in whole minutes since the epoch (millis / 60000) and checked every 30
	 * seconds. The loop exits once the difference reaches sec, so sleep_sec(2) returns after the
	 * minute counter has moved forward twice, and sleep_sec(0) returns after one 30-second nap.
	 */
	public static void sleep_sec(long sec) {
		long start_time_sec = System.currentTimeMillis()/(60*1000);
		long end_time_sec = System.currentTimeMillis()/(60*1000);
		while(true) {
			try {
				Thread.sleep(30*1000);
			}catch(Exception e) {
				e.printStackTrace();
			}
			end_time_sec = System.currentTimeMillis()/(60*1000);
			if(end_time_sec-start_time_sec < sec) {
				
			}else {
				break;
			}
		}
	}
	/**
	 * Turns authentication on, sends to one fixed recipient, and builds a body that repeats the
	 * subject and ends with Sys.getTimeString(""). Any exception is printed and swallowed, so the
	 * caller gets no sign of failure.
	 */
	public static void send_one(smtp_server_t smtp_s,String subject) {
		
		Jsmtp jsmtp = new Jsmtp();
		try{
			// 设置SMTP服务器的地址
			// 比如smtp.126.com吧
			jsmtp.setSmtpHost(smtp_s.host);
			
			// 是否进行身份验证，大多数MTA都需要身份验证
			jsmtp.setNeedAuth(true);
			// 设置SMTP的身份
			jsmtp.setUser(smtp_s.user,smtp_s.password);
			
			// 设置邮件的目标邮箱
			jsmtp.setTo("recipient@mail.example");
			
			// 设置From的地址，按照SMTP的说明来说就是
			// 发件人
			jsmtp.setFrom(smtp_s.from);
			// 设置邮件的标题
			jsmtp.setSubject(subject);
			// 设置邮件的正文
			jsmtp.setBody(subject+"\n hello\n请看附件，谢谢。\n\n\n"+Sys.getTimeString(""));

			// 发送邮件
			jsmtp.sendout();
			// These lines print only when sendout() returns without throwing.
			System.out.println(Sys.getTimeString(""));
			
			System.out.println("sended "+smtp_s.host+"  "+smtp_s.user);
			System.out.println("sended "+subject);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
