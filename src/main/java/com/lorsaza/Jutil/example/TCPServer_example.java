/*
 * Starts a TCPrespServer subclass on server_port and prints each received command, replying with
 * an empty string.
 */
package com.lorsaza.Jutil.example;

import com.lorsaza.Jutil.TCPrespServer;

import java.util.Properties;

public class TCPServer_example extends TCPrespServer {
	public static int server_port = 9000;
	@Override
	public int setPort() {
		return server_port;
	}
	
	@Override
	public String process(Properties prop,String cmd) {
		System.out.println(cmd);
		return "";
	}
	public static void main(String[] args) {
		// A non-numeric argument is printed and ignored, leaving the default port 9000.
		if(args.length>=1)
			try {
				TCPServer_example.server_port = Integer.parseInt(args[0]);
			}catch(Exception e) {
				e.printStackTrace();
			}
		TCPServer_example one = new TCPServer_example();
		one.start();
	}
}
