/*
 * Logs into a device over telnet on port 23 by answering the login: and Password: prompts, then
 * waits for ">". ping sends a ping command with an optional vrf and returns the text read back.
 */
package com.lorsaza.Jutil.telnet;

/*
 * Juniper
 */
public class JuniperTelnet {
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
			//0. login:
			boolean res = tu.wait("login:", false, 2000);
			System.out.println("login: "+res);
			if(res==true) {
				tu.send(username);
			}
			//1. Password:
			res = tu.wait("Password:", true, 2000);
			System.out.println("Password: "+res);
			if(res==true) {
				tu.send(password);
			}
			//2. >
			res = tu.wait(">", true, 2000);
			System.out.println(">: "+res);
			
		}catch(Exception e) {
			e.printStackTrace();
			tu.disconnect();
			tu = null;
		}
		// The session is returned even if ">" was not seen, so callers cannot tell a partial login
		// from a full one.
		return tu;
	}
	
	/**
	 * With tos 0, size 100, count 5 and vrf "red", the command is "ping tos 0 size 100 count 5 vrf
	 * red " followed by the target. The reply is read until "#" or until 30 seconds pass.
	 */
	public static String ping(Telnet tt,int tos,int size,int count,String vrf,String ip) {
		String cmd;
		if(vrf==null || vrf.equals("")) {
			cmd = "ping tos "+tos+" size "+size+" count "+count+" "+ip;
		}else {
			cmd = "ping tos "+tos+" size "+size+" count "+count+" vrf "+vrf+" "+ip;
		}
		
		String ping_resp = tt.sendAndGet(cmd, "#", true,30*1000);
		System.out.println("--->"+ping_resp);
		return ping_resp;
	}
}
