/*
 * Logs in over telnet on port 23 and reaches enable mode. The other methods expect that enabled
 * session: they send show and ping commands and collect the output. Output that stops at a "<---
 * More --->" marker is collected by sending a space for each further page.
 */
package com.lorsaza.Jutil.telnet;

/*
 * cisco
 */
public class CiscoTelnet {
	/*
	 * login
	 * host host name /ip
	 * enable_password 
	 */
	public static Telnet login(String host,String username,String password,String enable_password) {
		// The Username: step is skipped when username is empty, which means username must not be
		// null. The enable step always sends "enable", and it sends enable_password only if a
		// Password: prompt appears within 3 seconds.
		Telnet tu = new Telnet();
		try {
			long start = System.currentTimeMillis();
			if(!tu.connect(host, 23))
				return null;
			System.out.println(host+"  time: "+(System.currentTimeMillis()-start));
			//0.Username:
			if(username.equals("")) {
				
			}else {
				boolean res = tu.wait("Username:", false, 2000);
				System.out.println("Username: "+res);
				if(res==true) {
					tu.send(username);
				}
			}
			//1. Password:
			boolean res = tu.wait("Password:", true, 2000);
			System.out.println("Password: "+res);
			if(res==true) {
				tu.send(password);
			}
			// Reads the text received after the password, before the ">" check, and prints it as
			// diagnostics.
			String tmp = tu.getData(false);
			System.out.println("1 ---->"+tmp);
			//2. >
			res = tu.wait(">", true, 2000);
			System.out.println(">: "+res);
			
			//use enable mode
			tu.send("enable");
			res = tu.wait("Password:", true, 3000);
			
			//3. Password:
			if(res==true) {
				tu.send(enable_password);
			}
			//4. #
			res = tu.wait("#", true, 3000);
			System.out.println("#: "+res);
			// Unlike the other prompt checks, a missing "#" ends the login: the session is closed
			// and null is returned.
			if(!res) {
				tu.disconnect();
				return null;
			}
		}catch(Exception e) {
			e.printStackTrace();
			tu.disconnect();
			tu = null;
		}
		return tu;
	}
	
	/*
	 * getConfig
	 * login for enable mode
	 */
	public static String getConfig(Telnet tt) {
		String ret = "";
		//show run
		ret = tt.sendAndGet("show run", "#", true, 15*1000);
		// After show run, three empty sends with 500 ms waits collect any text that arrives late.
		// Their output also counts toward the paging check below.
		ret += tt.sendAndGet("", "#", true,500);
		ret += tt.sendAndGet("", "#", true, 500);
		ret += tt.sendAndGet("", "#", true, 500);
		// Each extra page is fetched with a space and appended while the reply still contains the
		// marker. The last reply, which has no marker, is appended after the loop.
		if(ret.contains("<--- More --->")) {
			String tmp = tt.sendAndGet(" ", "<--- More --->", true, 2000);
			while(tmp.contains("<--- More --->")) {
				ret += tmp;
				tmp = tt.sendAndGet(" ", "<--- More --->", true, 2000);
			}
			ret += tmp;
		}
		return ret;
	}
	public static String getMacAddressTable(Telnet tt) {
		String ret = "";
		ret = tt.sendAndGet("show mac-address-table", "#", true, 15*1000);
		if(ret.contains("<--- More --->")) {
			String tmp = tt.sendAndGet(" ", "<--- More --->", true, 2000);
			while(tmp.contains("<--- More --->")) {
				ret += tmp;
				tmp = tt.sendAndGet(" ", "<--- More --->", true, 2000);
			}
			ret += tmp;
		}
		return ret;
	}
	public static String getCdpNeighbors(Telnet tt) {
		String ret = "";
		ret = tt.sendAndGet("show cdp neighbors", "#", true, 15*1000);
		if(ret.contains("<--- More --->")) {
			String tmp = tt.sendAndGet(" ", "<--- More --->", true, 2000);
			while(tmp.contains("<--- More --->")) {
				ret += tmp;
				tmp = tt.sendAndGet(" ", "<--- More --->", true, 2000);
			}
			ret += tmp;
		}
		return ret;
	}
	
	/**
	 * A null or empty vrf gives "ping <ip>"; a vrf value such as "red" gives "ping vrf red <ip>".
	 */
	public static String ping(Telnet tt,String vrf,String ip) {
		String cmd;
		if(vrf==null||vrf.equals("")) {
			cmd = "ping "+ip;
		}else {
			cmd = "ping vrf "+vrf+" "+ip;
		}
		
		String ping_resp = tt.sendAndGet(cmd, "#", true,30*1000);
		System.out.println("--->"+ping_resp);
		return ping_resp;
	}
	
}
