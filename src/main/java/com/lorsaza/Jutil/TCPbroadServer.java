/*
 * Accepts TCP connections on a port and copies every string passed to write or writeln to each
 * connected client. run binds the ServerSocket and loops on accept, handing each socket to
 * addClient. addClient first drops clients whose sender thread has ended, then tags the new one
 * with a Properties record and starts it. Each OneClient keeps its own bounded queue, which write
 * fills and its thread drains in order. The thread pauses sendGap milliseconds between sends,
 * blocks while the queue is empty, and closes its socket once the connection fails.
 */
package com.lorsaza.Jutil;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class TCPbroadServer extends Thread{
   
   	public final static String KEY_ID="id";
   	public final static String KEY_REMOTE_HOST="remote_host";
   	public final static String KEY_REMOTE_PORT="remote_port";
   	public final static String KEY_LOCAL_PORT="local_port";
   	public final static String KEY_START_TIME="start_time";
   	public final static String KEY_TOTAL_PROCESS_TIME="total_process_time";
   	public final static String KEY_LAST_TIME="last_time";
	public final static String KEY_QUIT="quit";
	public final static String KEY_QUIT_TRUE="true";
	public final static String KEY_QUIT_FALSE="false";
	public final static int DEFAULT_MAX_SIZE=1000;
	public final static int DEFAULT_SEND_GAP=2;
   
	/**
	 * Post-incremented in addClient, so the first client gets id "0" and the next "1".
	 */
	int max_id=0;
	/**
	 * Read only when run binds, so setServerPort must be called before start.
	 */
	int local_port=9000;
	private ServerSocket server;
	private Vector<OneClient> clients=new Vector<OneClient>();
	
	private String line_separator;
	private boolean is_run=true;
	
	public TCPbroadServer(){
        line_separator = (String) System.getProperties().get("line.separator");
        if(line_separator==null)
        	line_separator="\n";
    }
	
	public void setServerPort(int port){
		local_port=port;
	}
	
	/**
	 * Synchronized on the server, so it cannot interleave with addClient changing the list. Ended
	 * clients are skipped here but stay listed until the next connection prunes them.
	 */
	synchronized public void write(String str){
		OneClient oneClient=null;
		
		for(int i=0;i<clients.size();i++){
			oneClient=clients.get(i);
			if(oneClient.isRunning()){
				oneClient.insert(str);
			}
		}
	}
	
	public void writeln(String str){
		write(str+line_separator);
	}
	
	/**
	 * A bind failure or any accept exception ends this loop and the thread; clients already
	 * started keep running.
	 */
	public void run(){
		try{
			server=new ServerSocket(local_port);
			while(is_run){
				Socket client=server.accept();
				addClient(client);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	synchronized private void addClient(Socket clientSocket){
		// Runs under the same lock as write, so the list only shrinks while no broadcast is
		// iterating it.
		clearClient();
		long create_time=System.currentTimeMillis();
		
		Properties prop=new Properties();
		prop.put(KEY_ID,max_id++ +"");
		prop.put(KEY_QUIT, KEY_QUIT_FALSE);
		prop.put(KEY_REMOTE_HOST,clientSocket.getInetAddress().getHostAddress());
		prop.put(KEY_REMOTE_PORT,clientSocket.getPort()+"");
		prop.put(KEY_LOCAL_PORT,local_port+"");
		prop.put(KEY_START_TIME,create_time+"");
		prop.put(KEY_LAST_TIME,create_time+"");
		prop.put(KEY_TOTAL_PROCESS_TIME,0+"");

		OneClient oneClient=new OneClient(prop,clientSocket);
		oneClient.start();
		clients.add(oneClient);
	}
	
	private void clearClient(){
		OneClient oneClient=null;
		// Walks backward so that removing index i does not shift entries still to be visited.
		for(int i=clients.size()-1;i>=0;i--){
			oneClient=clients.get(i);
			if(!oneClient.isRunning()){
				clients.remove(i);
			}
		}
	}
	
	/**
	 * One sender thread per connection. insert is the producer side and run the consumer, and the
	 * two share items through this object's monitor.
	 */
	public class OneClient extends Thread{

		public Properties prop=null;
		
		Socket clientSocket=null;
		PrintWriter clientOut=null;
		Vector<String> items=new Vector<String>();
		String str=null;
		
		private int sendGap=DEFAULT_SEND_GAP;
		private int maxSize=DEFAULT_MAX_SIZE;
		Date lastInsert=null;
		Date lastSend=null;
		String status="";
		
		public OneClient(Properties prop,Socket clientSocket){
			this.prop=prop;
			try{
				// If getOutputStream throws, clientOut stays null, the first check in run throws,
				// and the thread ends.
				clientOut=new PrintWriter(clientSocket.getOutputStream(), true);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			this.clientSocket=clientSocket;
		}
		
		synchronized public void insert(String str){
			// Null and empty strings are dropped, so they never wake the sender.
			if(str==null || str.equals(""))return;
			items.add(str);
			setLastInsert();
			
			// Drops the oldest entries. With maxSize 1000 and 1001 queued, index 0 goes and the
			// newest 1000 remain.
			if(items.size()>maxSize){
				while(items.size()>maxSize){
					items.remove(0);
				}
			}
			
			// Wakes the sender only when it has flagged itself waiting; Notify clears the flag.
			if(isWait()){
				Notify();
			}
		}
		
		public void run(){
			try{
				while(true){
					if(items.size()==0){
						setStatus("4:Empty Item");
						Wait();
					}
					
					// While paused, polls once a second instead of sending, and the queue keeps
					// filling up to maxSize.
					if(isPause()){
						Sleep(1000);//reduce cpu cost
						continue;
					}
					
					setStatus("1:Runing");
									
					try{
						// PrintWriter swallows IOExceptions, so checkError is the only sign that
						// an earlier write failed.
						if(!clientSocket.isConnected()
						|| clientSocket.isOutputShutdown() 
						|| clientOut.checkError()){
							return;
						}
						str=items.remove(0);
						clientOut.write(str);
						clientOut.flush();
					}
					catch(Exception e){
						e.printStackTrace();
						return;
					}
					
					// With the default gap of 2 ms, one client receives at most about 500 strings
					// per second.
					Sleep(sendGap);
				}
			}
			finally{
				// Cleared before closing, so write stops feeding this client and the next
				// addClient removes it.
				_isRunning=false;
				closeAll();
			}
		}
		
		private void closeAll(){
			try{clientOut.close();}catch(Exception e){}
			try{clientSocket.close();}catch(Exception e){}
		}
		
		synchronized private void setStatus(String status){
			this.status=status;
		}
		
		synchronized public String getStatus(){
			return status;
		}
		
		synchronized public void Wait(){
			try{
				_isWait=true;
				while(items.size()==0)//an item inserted since run saw the queue empty must not be slept over, nor an empty queue read after a spurious wakeup
					wait();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		/**
		 * Does nothing while paused; pause(false) calls it again if items are queued.
		 */
		synchronized public void Notify(){
			if(isPause())return;
			try{
				_isWait=false;
				notify();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		public void Sleep(int m){
			if(m<=0)return;
			try{Thread.sleep(m);}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		boolean _isPause=false;
		/**
		 * Starts true, so an insert before run first waits calls notify with no waiter; the queue
		 * check in Wait covers that case.
		 */
		boolean _isWait=true;
		boolean _isRunning=true;
		
		synchronized public boolean isWait(){return _isWait;}
		synchronized public boolean isPause(){return _isPause;}
		synchronized public boolean isRunning(){return _isRunning;}
		
		public void setPause(boolean isPause){
			pause(isPause);
		}
		
		synchronized public void pause(boolean isPause){
			_isPause=isPause;
			if(!isPause && _isWait && items.size()>0)Notify();
		}
		
		synchronized private void setLastInsert(){
			try{lastInsert=new Date(System.currentTimeMillis());}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}//end of one client
	
}
