/*
 * Abstract base for a server that reads serialized Java objects from each client and writes back
 * whatever object the subclass's process returns. run asks setPort for the port, binds, and loops
 * on accept with a 5-second timeout. addClient prunes records marked quit, builds a Properties
 * record, applies the optional read timeout and starts a SocketHandle thread. Each handler loops
 * through read, process and write until a null object, a read failure, a timeout or a quit flag in
 * its record ends it through bye. The record is shared by the handler, process and the clients
 * list.
 */
package com.lorsaza.Jutil;

import java.io.BufferedReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;
import java.util.Vector;

public abstract class TCPrespObjServer extends Thread{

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

	/**
	 * Called once at the start of run; the value returned is the port that gets bound.
	 */
	abstract public int setPort();
	/**
	 * Runs on the client's handler thread. Putting KEY_QUIT as "true" into prop ends the
	 * connection after this call, and the returned object is then not sent.
	 */
	abstract public Object process(Properties prop,Object obj);

	/**
	 * Runs on the accepting thread inside the handler constructor, before any stream is opened.
	 */
	public void initialClient(Socket clientSocket,Properties prop){
	}
	
	/**
	 * Called when binding the port fails; run then returns.
	 */
	public void DoWhileBindError(){
		
	}

	protected int local_port;
	private ServerSocket server;
	/**
	 * Read timeout in milliseconds for each accepted socket; 0 leaves the socket's timeout
	 * untouched.
	 */
	private int msec=0;
	private Vector end_strs=new Vector();
	private Vector clients=new Vector();
	private int max_id=1;

	public final void setEndStr(Vector end_strs){
		this.end_strs=end_strs;
	}

	public final void addEndStr(String end_str){
		end_strs.add(end_str);
	}

	public final void setTimeOut(int msecond){
		msec=msecond;
	}

	public final void run(){
		local_port=setPort();
		Socket clientSocket=null;
		
		try{
			try{
				server=new ServerSocket(local_port);
			
			}//end try
			catch(Exception e){
				DoWhileBindError();
				return;
			}
			// accept wakes every 5 seconds, and the resulting SocketTimeoutException simply
			// restarts the loop.
			server.setSoTimeout(5*1000);//5 second
			
			System.out.println("start Server at "+local_port);
			while(true){
				try{
					clientSocket=server.accept();
				}
				catch(SocketTimeoutException e){
					continue;
				}
				addClient(clientSocket);
			}//end while
		
		}
		catch(Exception e){
			e.printStackTrace();
		}	
	}

	private final void refreshClients(){
	}

	private final void addClient(Socket clientSocket){
		Properties prop=null;
		String str=null;
		try{
			// Ended clients are removed only when a new one arrives; walking backward keeps the
			// indices valid while removing.
			for(int i=clients.size()-1;i>=0;i--){
				prop=(Properties)clients.get(i);
				if(getProperty(prop,KEY_QUIT).equals(KEY_QUIT_TRUE)){
					str="remove client "+prop;
					System.out.println(str);
					clients.remove(i);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		long create_time=System.currentTimeMillis();
		
		prop=new Properties();
		// Ids here start at 1.
		prop.put(KEY_ID,max_id++ +"");
		prop.put(KEY_QUIT,KEY_QUIT_FALSE);
		prop.put(KEY_REMOTE_HOST,clientSocket.getInetAddress().getHostAddress());
		prop.put(KEY_REMOTE_PORT,clientSocket.getPort()+"");
		prop.put(KEY_LOCAL_PORT,local_port+"");
		prop.put(KEY_START_TIME,create_time+"");
		prop.put(KEY_LAST_TIME,create_time+"");
		prop.put(KEY_TOTAL_PROCESS_TIME,0+"");

		if(msec>0){
			try{
				clientSocket.setSoTimeout(msec);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		new SocketHandle(clientSocket,prop).start();

		str="new client "+prop;
		System.out.println(str);
		clients.add(prop);
	}

	/**
	 * Returns "" for a missing key, so callers can call equals on the result directly.
	 */
	public static final String getProperty(Properties prop,String name){
		String value="";
		if(!prop.containsKey(name))return value;
		return prop.getProperty(name);
	}
	
	/**
	 * With no end strings, reads one line. Otherwise it reads char by char until the text ends
	 * with some end string, which is cut off. With end string ";" and input "ab;cd", it returns
	 * "ab" and leaves "cd" for the next call. Matches are tried in list order, and end of stream
	 * before a match returns null, discarding the partial text.
	 */
	public final String readByEnd(BufferedReader in)throws Exception{
		if(end_strs.size()==0)return in.readLine();
		
		String end_str;
		String ret="";
		int c;
		while(true){
			c=in.read();
			if(c<0)return null;//end of stream
			ret+=(char)c;
			for(int i=0;i<end_strs.size();i++){
				end_str=(String)end_strs.get(i);
				if(ret.endsWith(end_str)){
					ret=ret.substring(0,ret.length()-end_str.length());
					return ret;
				}
			}
		}
	}

	private class SocketHandle extends Thread{
		ObjectInputStream in=null;
		ObjectOutputStream out=null;

		Socket clientSocket=null;
		Properties prop;
		long time_out;
		public SocketHandle(Socket clientSocket,Properties prop){
			try{
				this.prop=prop;
				this.clientSocket=clientSocket;
				
				initialClient(this.clientSocket,this.prop);
				
				time_out=this.clientSocket.getSoTimeout();
				
				// Building an ObjectOutputStream writes its stream header at once, so the client
				// can open its input side before sending anything.
				out=new ObjectOutputStream(clientSocket.getOutputStream());
			
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		/**
		 * Closes the streams, then the socket, ignoring errors, and marks the record quit so the
		 * next addClient drops it. join is skipped when bye runs on the handler's own thread, as
		 * it does from run.
		 */
		private void bye(){
			try{in.close();}catch(Exception e){}
			try{out.close();}catch(Exception e){}
			try{clientSocket.close();}catch(Exception e){}
			try{
				prop.put(KEY_QUIT,KEY_QUIT_TRUE);
				if(Thread.currentThread()!=this)this.join();
			}
			catch(Exception e){}
		}

		public void run(){
			Object recv_obj=null;
			Object resp_obj=null;
			
			long total_process_time=0;
			long t1=0;
			long t2=0;

			while(true){
				try{
					// the stream header is read here, not on the accepting thread; only classes of java.base
					// and of the server's own package are taken
					if(in==null){
						in=new ObjectInputStream(clientSocket.getInputStream());
						// A null serialClass marks a depth, reference or array-length check rather
						// than a class, and those are let through.
						in.setObjectInputFilter(info->info.serialClass()==null
							||info.serialClass().getModule()==Object.class.getModule()
							||info.serialClass().getPackageName().equals(TCPrespObjServer.this.getClass().getPackageName())
							?ObjectInputFilter.Status.ALLOWED:ObjectInputFilter.Status.REJECTED);
					}
					recv_obj=in.readObject();
					
					// A null object sent by the client is taken as the signal to close.
					if(recv_obj==null){
						bye();
						return;
					}
				}
				catch(SocketTimeoutException ste){
					bye();
					return;
				}				
				catch(Exception e){
					e.printStackTrace();
					bye();
					return;
				}
				
				try{
					t1=System.currentTimeMillis();
					resp_obj=process(prop,recv_obj);
					t2=System.currentTimeMillis();
					// Only positive intervals are added, so a clock that steps backward adds
					// nothing.
					total_process_time=total_process_time+((t2>t1)?(t2-t1):0);
					prop.put(KEY_TOTAL_PROCESS_TIME,total_process_time+"");
				}
				catch(Exception e){
					e.printStackTrace();
					resp_obj=new Object();
				}
				
				// Checked after process, so process can end the session; the response is then
				// dropped.
				if(getProperty(prop,KEY_QUIT).equals(KEY_QUIT_TRUE)){
					bye();
					return;
				}

				try{
					out.writeObject(resp_obj);
					out.flush();
				}
				catch(Exception e){
					bye();
					return;
				}
			}
		}
	}

}
