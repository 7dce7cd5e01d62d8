/*
 * Runs a TFTP server that serves files from one directory, and acts as its event listener, writing
 * a debug log line per transfer. Both constructors go through initial. It builds the FileSystem
 * root, registers this object as the listener and configures the server, all before start can be
 * called. start and stop only delegate to the server.
 */
package com.lorsaza.Jutil.tftp;

import com.lorsaza.Jutil.tftp.common.VirtualFileSystem;
import com.lorsaza.Jutil.tftp.server.EventListener;
import com.lorsaza.Jutil.tftp.server.TFTPServer;

import java.net.InetAddress;

import org.apache.log4j.Logger;

public class Tftp_server implements EventListener {

	private Logger log = Logger.getLogger(Tftp_server.class.getName());
	private TFTPServer tftpServer;
	/**
	 * 69 is the well-known TFTP port, used by the one-argument constructor.
	 */
	public static int DEFAULT_PORT = 69;
	
	public Tftp_server(String server_dir, int port){
		initial(server_dir, port);
	}
	
	public Tftp_server(String server_dir){
		initial(server_dir, DEFAULT_PORT);
	}
	
	private void initial(String server_dir, int port){
		VirtualFileSystem vfs = new FileSystem(server_dir);
		tftpServer = new TFTPServer(vfs, this);
		tftpServer.setPoolSize(2);
		tftpServer.setPort(port);
	}
	
	public void start(){
		tftpServer.start();
	}
	
	public void stop(){
		tftpServer.stop();
	}

	public void onAfterDownload(InetAddress addr, int port, String fileName,
			boolean status) {
		// status picks the success or failure message. Both messages are logged at debug level, so
		// neither appears when debug is disabled for this logger.
		if(status){
			log.debug("Send "+ fileName +" sucessfully to client: " + addr.getHostAddress()+" port: "+port);
	    }
		else{
			log.debug("Send "+ fileName + " file not sucessfully to client: " + addr.getHostAddress()+" port: "+port);
	    }
	}

	public void onAfterUpload(InetAddress addr, int port, String fileName,
			boolean status) {
		if(status){
			log.debug("received "+ fileName +" sucessfully from client: " + addr.getHostAddress()+" port: "+port);
	    }
		else{
			log.debug("received "+ fileName + " file not sucessfully from client: " + addr.getHostAddress()+" port: "+port);
	    }
	}

}
