/*
 * Logs into a device on Telnet port 23 through the username and password prompts, then "enable"
 * and its password, and returns the live Telnet only if the '#' prompt appears; otherwise it
 * returns null. ping builds a ping command, optionally scoped to a VRF, and returns the buffered
 * output up to the next '#'.
 */
package com.lorsaza.Jutil.telnet;

public class ZteTelnet {

	public static Telnet login(String host, String username, String password, String enable_password) {

		System.out.println("login:" + host);
		Telnet tu = new Telnet();

		try {
			long start = System.currentTimeMillis();
			if (!tu.connect(host, 23))
				return null;
			System.out.println(host + "  time: " + (System.currentTimeMillis() - start));
			boolean res;
			// A missing prompt only skips its reply; the final '#' check alone decides the result.
			res = tu.wait("Username:", false, 2000);
			System.out.println("Username: " + res);
			if (res) {
				tu.send(username);
			}
			res = tu.wait("Password:", true, 2000);
			System.out.println("Password: " + res);
			if (res) {
				tu.send(password);
			}
			String tmp = tu.getData(false);
			System.out.println("1 ---->" + tmp);
			res = tu.wait(">", true, 2000);
			System.out.println(">: " + res);
			// Sent whether or not '>' appeared.
			tu.send("enable");
			res = tu.wait("Password:", true, 3000);
			if (res)
				tu.send(enable_password);
			res = tu.wait("#", true, 3000);
			System.out.println("#: " + res);
			if (!res) {
				tu.disconnect();
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			tu.disconnect();
			tu = null;
		}

		return tu;
	}
	
	public static String ping(Telnet tt, String vrf, String ip) {
		String cmd;
		// vrf must not be null; an empty string gives a plain ping, while vrf "A" gives "ping vrf
		// A " followed by ip.
		if(vrf.equals("")){
			cmd = "ping "+ip;
		}else{
			cmd = "ping vrf "+vrf+" "+ip;
		}
		// Waits up to 30 s for '#', then clears the buffer.
		String ping_resp = tt.sendAndGet(cmd, "#", true, 30000);
		System.out.println("--->"+ ping_resp);
		return ping_resp;
	}
}
