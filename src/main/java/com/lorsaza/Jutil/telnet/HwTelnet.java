/*
 * Logs into a device over telnet on port 23 with a password only, then waits in turn for the ">"
 * and "]" prompts. ping builds a ping command from tos, size, count and an optional VPN instance,
 * then reads the reply until "]".
 */
package com.lorsaza.Jutil.telnet;

/*
 * Huawei
 */
public class HwTelnet {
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
			
			// This login has no username step: the username and enable_password arguments are not
			// used.
			boolean res;
			//1. Password:
			res = tu.wait("Password:", true, 2000);
			System.out.println("Password: "+res);
			if(res==true) {
				tu.send(password);
			}
			// Prints whatever arrived after the password was sent, as a diagnostic.
			String tmp = tu.getData(false);
			System.out.println("1 ---->"+tmp);
			//2. >
			res = tu.wait(">", true, 2000);
			System.out.println(">: "+res);
			
			
			//2. ]
			res = tu.wait("]", true, 2000);
			System.out.println("]: "+res);
			
		}catch(Exception e) {
			e.printStackTrace();
			tu.disconnect();
			tu = null;
		}
		// Prompts that were not seen do not stop the login. Only a failed connect or an exception
		// gives null.
		return tu;
	}
	
	/**
	 * With tos 0, size 100, count 5 and vrf "red", the command is "ping -tos 0 -s 100 -c 5
	 * -VPN-Instance red " followed by the target. With no vrf, the -VPN-Instance part is left out.
	 */
	public static String ping(Telnet tt,int tos,int size,int count,String vrf,String ip) {
		String cmd;
		if(vrf==null || vrf.equals("")) {
			cmd = "ping -tos "+tos+" -s "+size+" -c "+count+" "+ip;
		}else {
			cmd = "ping -tos "+tos+" -s "+size+" -c "+count+" -VPN-Instance "+vrf+" "+ip;
		}
		
		String ping_resp = tt.sendAndGet(cmd, "]", true,20*1000);
		System.out.println("--->"+ping_resp);
		return ping_resp;
	}
	
}
