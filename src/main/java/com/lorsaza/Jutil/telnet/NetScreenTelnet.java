/*
 * Logs into a device over telnet on port 23 through the lowercase login: and password: prompts and
 * waits for "->". getConfig then reads the configuration on that session.
 */
package com.lorsaza.Jutil.telnet;

/*
 * NetScreen
 */
public class NetScreenTelnet {
		/*
		 * login
		 */
		public static Telnet login(String host,String username,String password,String enable_password) {
			System.out.println("login:"+host);
			Telnet tu = new Telnet();
			try {
				long start = System.currentTimeMillis();
				if(!tu.connect(host, 23))
					return null;
				System.out.println(host+"  time: "+(System.currentTimeMillis()-start));
				//0.login:
				boolean res = tu.wait("login:", false, 2000);
				System.out.println("login: "+res);
				if(res==true) {
					tu.send(username);
				}
				//1. password:
				res = tu.wait("password:", true, 2000);
				System.out.println("Password: "+res);
				if(res==true) {
					tu.send(password);
				}
				//2. ->
				res = tu.wait("->", true, 2000);
				System.out.println("->: "+res);
			}catch(Exception e) {
				e.printStackTrace();
				tu.disconnect();
				tu = null;
			}
			// Null is returned only when connect fails or an exception is thrown.
			return tu;
		}
		/**
		 * Sends "get config" and returns everything read until the "->" prompt, or until 15
		 * seconds pass. No page markers are handled here.
		 */
		public static String getConfig(Telnet tt) {
			String ret;
			ret = tt.sendAndGet("get config", "->", true, 15*1000);
			return ret;
		}
		
}
