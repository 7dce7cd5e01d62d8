package com.lorsaza.Jutil.example;

/*
 *   ctrl-c for exit. 
 *   
 */
public class Utalk_example {
	public static String server_ip = "127.0.0.1";
	public static int server_port = 9000;
	
	/**
	 * Input is read in chunks of up to 100 bytes and discarded; only an exception from the read
	 * ends the loop.
	 */
	public static void main(String[] argv) {
		
		byte[] in = new byte[100];
		while(true) {
			try{
				
				System.in.read(in);
			}catch(Exception e) {
				break;
			}
		}
		
		
	}
}
