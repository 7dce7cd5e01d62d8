package com.lorsaza.Jutil.example;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/*
 *   ctrl-c for exit. 
 *   
 */
public class Utalk_example {
	public static String server_ip = "127.0.0.1";
	public static int server_port = 9000;
	
	/**
	 * Input is read in chunks of up to 100 bytes, each sent as one UDP datagram to
	 * server_ip:server_port; end of input or an exception ends the loop.
	 */
	public static void main(String[] argv) throws Exception {
		DatagramSocket sender = new DatagramSocket();
		byte[] in = new byte[100];
		while(true) {
			try{
				
				int n = System.in.read(in);
				if(n < 0) break;
				if(n > 0) sender.send(new DatagramPacket(in, n, InetAddress.getByName(server_ip), server_port));
			}catch(Exception e) {
				break;
			}
		}
		
		
	}
}
