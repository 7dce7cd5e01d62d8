/*
 * Blocking one-shot request helpers: each getResp opens a socket, sends one line, reads one line
 * back, trims it and closes everything. One overload sets a read timeout first. The close helpers
 * accept null and ignore errors, so the cleanup steps cannot throw.
 */
package com.lorsaza.Jutil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class TCPgetOne
{
	/**
	 * msecond is the socket read timeout. A connect failure, a timeout or an early close is
	 * printed and gives null, because every failure inside the try is caught.
	 */
	static public String getResp(String server_ip,int server_port,String get_str,int msecond) throws Exception
   {
   	String resp=null;
   	
   	Socket client=null;
   	PrintWriter clientOut=null;
   	BufferedReader clientIn=null;
   	
   	try{
   	   client=new Socket(server_ip, server_port);
   	   client.setSoTimeout(msecond);
   	   
   		clientOut=new PrintWriter(client.getOutputStream(), true);
   		clientIn=new BufferedReader(new InputStreamReader(client.getInputStream()));
   		
   		clientOut.println(get_str);
   		// readLine returns null when the server closes without sending a line; trim then throws,
   		// the catch handles it, and resp stays null.
   		resp=clientIn.readLine().trim();
   	}
   	catch(Exception e)
   	{
   		e.printStackTrace();
   	}
   	
   	// Each helper skips a null left behind by a failure before that object was created.
   	close(clientOut);
   	close(clientIn);
   	close(client);
   	
   	return resp;
   }
	
	/**
	 * Sets no read timeout, so readLine can block until the server answers or closes.
	 */
	static public String getResp(String server_ip,int server_port,String get_str) throws Exception
   {
   	String resp=null;
   	
   	Socket client=null;
   	PrintWriter clientOut=null;
   	BufferedReader clientIn=null;
   	
   	try{
   	   client=new Socket(server_ip, server_port);
   	   
   		clientOut=new PrintWriter(client.getOutputStream(), true);
   		clientIn=new BufferedReader(new InputStreamReader(client.getInputStream()));
   		
   		clientOut.println(get_str);
   		resp=clientIn.readLine().trim();
   	}
   	catch(Exception e)
   	{
   		e.printStackTrace();
   	}
   	
   	close(clientOut);
   	close(clientIn);
   	close(client);
   	
   	return resp;
   }
   
   static public void close(Socket client){
   	try{
   		if(client!=null)
   			client.close();
   		
   	}catch(Exception e){}
   }
   
   static public void close(PrintWriter clientOut){
   	try{
   		if(clientOut!=null)
   			clientOut.close();
   	}catch(Exception e){}
   }
   
   static public void close(BufferedReader clientIn){
   	try{
   		if(clientIn!=null)
   			clientIn.close();
   	}catch(Exception e){}
   }
   
}
