/*
 * Forwards TCP connections. run, executed on the thread itself, listens on local_port. For each
 * accepted client it opens a socket to des_host:des_port and starts two threads, src2des and
 * des2src, that each copy bytes in one direction. The two copy threads of a connection share one
 * item_t; its isExit flag and the socket closes in their finally blocks end both directions once
 * either side stops. local_port is read once when run binds, while des_host and des_port are read
 * again for every new client.
 */
package com.lorsaza.Jutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class TCPbridge extends Thread{
	public static int BUF_SIZE=1024;
	private String des_host="";
	private int des_port=0;
	private int local_port=9999;
	private boolean is_runing=false;
	
	private boolean _is_echo=false;
	public void setEcho(boolean is_echo)
	{
		this._is_echo=is_echo;
	}
	private void echo(String str)
	{
		if(!this._is_echo)return;
		System.out.println(str);
	}
	private void echo(byte []buffer,int num)
	{
		if(!this._is_echo)return;
		System.out.println(new String(buffer,0,num));
	}
	public Vector<item_t>items=new Vector<item_t>();
	public TCPbridge(){
	}
	public TCPbridge(int local_port,String des_host,int des_port){
		this.local_port=local_port;
		this.des_host=des_host;
		this.des_port=des_port;
	}
	public void setBridge(int local_port,String des_host,int des_port){
		this.local_port=local_port;
		this.des_host=des_host;
		this.des_port=des_port;
	}
	public String getDesHost(){
		return this.des_host;
	}
	public int getDesPort(){
		return this.des_port;
	}
	public int getLocalPort(){
		return this.local_port;
	}
	public void setDesHost(String des_host){
		this.des_host=des_host;
	}
	public void setDesPort(int des_port){
		this.des_port=des_port;
	}
	public void setLocalPort(int local_port){
		this.local_port=local_port;
	}
	public boolean isRunning()
	{
		return this.is_runing;
	}
	/**
	 * Per-connection state shared by the two copy threads. isExit is how one thread tells the
	 * other that the connection is finished.
	 */
	class item_t{
		String des_host;
		int des_port;
		String next_agent;
		boolean isAgent;
		int mode;
		int echo_mode;
		boolean des_running;
		TCPbridge tcpbridge;
		Socket des;
		Socket src;
		boolean isExit;
		item_t(){
			isExit=false;
			des_running=false;
			echo_mode=0;
		}
	};
	
	/**
	 * The argument goes to Thread.sleep, which counts milliseconds.
	 */
	static void Usleep(int usec){
		try{
			sleep(usec);
		}catch(Exception e){
		}
	}
	
	/**
	 * Copies server-to-client bytes until a read or write fails. At end of stream, read returns
	 * -1, which makes the echo or write call throw and so ends the loop.
	 */
	private static void des2src(item_t item)
	{
	    int num=0;
		boolean running = true;
		byte[] buffer = new byte[BUF_SIZE];
		InputStream in=null;
		OutputStream out=null;
		try{
			in = item.des.getInputStream();
			out = item.src.getOutputStream();
			while (running)
			{
				try{
					num = in.read(buffer);
					if(item.isExit)break;
					item.tcpbridge.echo(buffer,num);
					out.write(buffer,0,num);
				}catch(Exception e){
					break;
			    }
			}
		}catch(Exception e){
		}finally{
			// Marking the item and closing both sockets unblocks the other thread's read, so that
			// direction stops as well.
			item.isExit=true;
			close(in);
			close(out);
			close(item.src);
			close(item.des);
	    }
	}
	/**
	 * Mirrors des2src in the client-to-server direction, but writes before echoing.
	 */
	private static void src2des(item_t item)
	{
		int num=0;
		boolean running = true;
		byte[] buffer = new byte[BUF_SIZE];
		InputStream in=null;
		OutputStream out=null;
		try{
			in = item.src.getInputStream();
			out = item.des.getOutputStream();
			while (running)
		    {
				try{
					num = in.read(buffer);
					if(item.isExit)break;
					out.write(buffer,0,num);
					item.tcpbridge.echo(buffer,num);
				}catch(Exception e){
					break;
			    }
		    }
		}catch(Exception e){
		}finally{
			item.isExit=true;
			close(in);
			close(out);
	        close(item.src);
	        close(item.des);
	    }
	}
	
	public void run()
	{
		ServerSocket server=null;
		try{
			Socket src_socket=null;
			Socket des_socket=null;
			try{
				server=new ServerSocket(local_port);
			}catch(Exception e){
				is_runing=false;
				return;
			}
			is_runing=true;
			// Every 5000 ms without a client, accept throws SocketTimeoutException. The catch
			// below sleeps for 1000 ms and then listens again.
			server.setSoTimeout(5000);
			System.out.println("start Server at "+local_port);
			while(true){
				try{
					src_socket=server.accept();
					try{
						// If the destination cannot be reached, only this client is closed and the
						// loop waits for the next one.
						des_socket=new Socket(des_host,des_port);
					}catch(java.io.IOException e){
						e.printStackTrace();
						close(src_socket);
						continue;
					}
					
					final item_t item=new item_t();
					item.tcpbridge=this;
					item.des_host=des_host;
					item.des_port=des_port;
					item.src=src_socket;
					item.des=des_socket;
					
					new Thread(new Runnable(){public void run(){src2des(item);};}).start();
					new Thread(new Runnable(){public void run(){des2src(item);};}).start();
					items.add(item);
					// Walks from the end so that removing an exited item does not shift indexes
					// that are still to be checked.
					for(int i=items.size()-1;i>=0;i--){
						if(items.get(i).isExit)items.remove(i);
					}
				}catch(SocketTimeoutException e){
					Usleep(1000);
				}
			}
		}catch(Exception e){
			// Any exception other than the accept timeout ends the loop for good and closes the
			// listening socket.
			is_runing=false;
			e.printStackTrace();
			is_runing=false;
			try{server.close();}catch(Exception e2){}
		}
		
	}
    /**
     * The three close helpers ignore null arguments and swallow any exception raised while
     * closing.
     */
    static void close(Socket socket){try{if(socket!=null)socket.close();}catch(Exception e){};}
	static void close(InputStream in){try{if(in!=null)in.close();}catch(Exception e){};}
	static void close(OutputStream out){try{if(out!=null)out.close();}catch(Exception e){};}
}
