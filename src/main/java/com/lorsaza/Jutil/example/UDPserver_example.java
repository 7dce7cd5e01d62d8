/*
 * Starts a UDPrespServer subclass on server_port and prints each received datagram's text. process
 * returns null for every command.
 */
package com.lorsaza.Jutil.example;

import com.lorsaza.Jutil.UDPrespServer;

public class UDPserver_example extends UDPrespServer {
	public static int server_port = 9000;
	@Override
	public int setPort() {
		return server_port;
	}
	
	@Override
	public String process(String cmd) {
		System.out.println(cmd);
		return null;
	}
	public static void main(String[] args) {
		// A bad port argument is printed and the default 9000 is kept.
		if(args.length>=1)
			try {
				UDPserver_example.server_port = Integer.parseInt(args[0]);
			}catch(Exception e) {
				e.printStackTrace();
			}
		UDPserver_example one = new UDPserver_example();
		one.start();
	}
}
