/*
 * Starts a Tftp_server on a directory and port. Settings come first from conf/tftp_server.ini, or
 * ../conf/tftp_server.ini when that is missing, and command-line arguments override them. The main
 * thread then sleeps in a loop so the process keeps running.
 */
package com.lorsaza.Jutil.example;

import com.lorsaza.Jutil.tftp.Tftp_server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class tftp_server_example {
	public static String server_dir = "D:\\tftp\\";
	public static int server_port = 69;
	
	private static Logger log = Logger.getLogger(tftp_server_example.class.getName());
	
	private static Properties hash = new Properties();
	public static void main(String[] args) {
		// The config is read before the arguments so that arguments take priority.
		tftp_server_example.readConf();
		if(args.length>=1) {
			server_dir = args[0];
		}
		if(args.length>=2) {
			// A non-numeric second argument throws NumberFormatException out of main before the
			// server is created.
			server_port = Integer.parseInt(args[1]);
		}
		Tftp_server server = new Tftp_server(server_dir,server_port);
		log.info("start tftp at server_dir='"+server_dir+"'"+
				"  server_port='"+server_port+"'");
		
		System.out.println("start tftp at server_dir='"+server_dir+"'"+
				"  server_port='"+server_port+"'");
		server.start();
		// This loop only ends if the sleep throws.
		while(true) {
			try {
				
				Thread.sleep(1000);
			}catch(Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	/**
	 * The two keys are parsed in separate try blocks, each of which reloads the file. A bad
	 * server_port value therefore still leaves server_dir applied. If neither file exists, both
	 * loads fail, their stack traces are printed, and the defaults stay.
	 */
	public static void readConf() {
		Properties prop = new Properties();
		File file = null;
		try {
			file = new File("conf/tftp_server.ini");
			if(!file.exists()) {
				file = new File("../conf/tftp_server.ini");
			}
		}catch(Exception e) {
			
		}
		
		try (FileInputStream in = new FileInputStream(file)) {
			prop.load(in);
			if(prop.get("server_dir")!=null) {
				server_dir = String.valueOf(prop.get("server_dir"));
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		try (FileInputStream in = new FileInputStream(file)) {
			prop.load(in);
			if(prop.get("server_port")!=null) {
				server_port = Integer.parseInt(String.valueOf(prop.get("server_port")));
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
