/*
 * Opens a telnet session on port 23 and walks the Login:, Password: and # prompts, sending each
 * reply only if its prompt was seen within 2 seconds. ping then runs a ping command on the open
 * session.
 */
package com.lorsaza.Jutil.telnet;

/*
 * Alcatel
 */
public class AlcatelTelnet {
	/*
	 * login
	 * host host name /ip
	 * enable_password 
	 */
	public static Telnet login(String host,String username,String password,String enable_password) {
		System.out.println("login:"+host);
		Telnet tu = new Telnet();
		try {
			long start = System.currentTimeMillis();
			if(!tu.connect(host, 23))
				return null;
			System.out.println(host+"  time: "+(System.currentTimeMillis()-start));
			//0.Login:
			boolean res = tu.wait("Login:", false, 2000);
			System.out.println("Login: "+res);
			if(res==true) {
				tu.send(username);
			}
			//1. Password:
			res = tu.wait("Password:", true, 2000);
			System.out.println("Password: "+res);
			if(res==true) {
				tu.send(password);
			}
			//2. #
			res = tu.wait("#", true, 2000);
			System.out.println("#: "+res);
		}catch(Exception e) {
			e.printStackTrace();
			tu.disconnect();
			tu = null;
		}
		// Returns the session even when a prompt never appeared. Null comes back only when connect
		// fails or an exception is thrown.
		return tu;
	}
	
	public static String ping(Telnet tt,int tos,int size,int count,String ip) {
		// For example, tos 0, size 100 and count 5 give "ping tos 0 size 100 count 5 " followed by
		// the target. The output is read until "#" or until 30 seconds pass.
		String cmd = "ping tos "+tos+" size "+size+" count "+count+" "+ip;
		String ping_resp = tt.sendAndGet(cmd, "#", true,30*1000);
		System.out.println("--->"+ping_resp);
		return ping_resp;
	}
}
