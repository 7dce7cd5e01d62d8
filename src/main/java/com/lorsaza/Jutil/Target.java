/*
 * Keeps a queue of text items in memory and runs a thread of its own that sends the queue from its
 * head. Mode 0 prints to stdout, mode 2 writes to a TCP connection and mode 1 sends UDP datagrams.
 * insert appends under the object's lock, drops the oldest items above maxSize and wakes the
 * thread. run reads the head item, sends it, removes it once the send works, then sleeps sendGap
 * ms. An empty queue parks run in Wait, a pause makes it poll every second, and killMe makes it
 * close the socket and return.
 */
package com.lorsaza.Jutil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

class Target extends Thread
{
	int id;
	public int mode;
	public String host;
	public int port;
	private boolean lock;
	/**
	 * Milliseconds that getConnect sleeps between failed TCP connection attempts.
	 */
	private int tryConnectGap = 2000;
	/**
	 * Milliseconds run sleeps after each pass; 0 means no sleep, because Sleep returns at once
	 * when given 0 or less.
	 */
	private int sendGap = 2;
	/**
	 * Upper bound on queued items; insert removes from the head, so the oldest items are the ones
	 * lost.
	 */
	private int maxSize = 1000000;
	Date lastInsert = null;
	Date lastSend = null;
	String status = "";
	Vector items ;
	boolean _isPause;
	/**
	 * Starts true so the first insert calls Notify; Notify clears it and Wait sets it again.
	 */
	boolean _isWait;
	Socket client=null;
	PrintWriter clientOut =null;
	BufferedReader clientIn =null;
	Targets logger;
	Targets my_targets;
	/**
	 * Volatile so that run and getConnect, which read it without the lock, see a kill set by
	 * another thread.
	 */
	volatile boolean is_kill_me = false;

	public Target(Targets parents)
	{
		items = new Vector();
		_isPause = false;
		_isWait = true;
		my_targets = parents;
	}
	public synchronized void killMe()
	{
		this.is_kill_me = true;
		// Wakes run if it is blocked in Wait, so it reaches the kill check at the top of its loop.
		this.notify();
	}
	/**
	 * Each close has its own try so that a null or failing stream does not stop the others from
	 * closing. Clearing the fields makes the next getConnect open a new socket.
	 */
	public void closeSocket()
	{
		try{clientIn.close();}catch(Exception e1){}
		try{clientOut.close();}catch(Exception e2){}
		try{client.close();}catch(Exception e3){}
		clientIn=null;
		clientOut=null;
		client=null;
	}
	public synchronized String toString()
	{
		String str = "" ;
		str += "id=" +id+";";
		str += "SendIp=" +host+";";
		str += "SendPort=" +port+";";
		str += "SendMode=" +getSendMode()+";";
		str += "SendGap=" +getSendGap()+";";
		str += "TryGap=" +getTryConnectGap()+";";
		str += "ItemMax=" +getMaxSize()+";";
		str += "ItemSize=" +getItemSize()+";";
		str += "Status=" +getStatus()+";";
		str += "LastInsert=" +getLastInsert()+";";
		str += "LastSend=" +getLastSend()+";";
		return str;
	}
	public synchronized void insert(String x)
	{
		if(x==null||x.equals("")) return;
		items.add(x);
		setLastInsert();
		// With maxSize 3 and three items queued, a fourth insert brings the size to 4, so one item
		// is removed at index 0 and the newest three remain.
		if(items.size()>maxSize)
		{
			while(items.size()>maxSize)
				items.remove(0);
		}
		// Notify is only needed when run has marked itself as waiting.
		if(this.isWait())
			this.Notify();
	}
	public Socket getConnect()
	{
		if(mode !=2) return null;
		// Reuses the open connection; a null client means the socket was closed or dropped, so a
		// new one is made.
		if(client !=null) return client;
		// keep retrying until connected or killed
		while(true)
		{
			if(this.is_kill_me)
			{
				closeSocket();
				return null;
			}
			setStatus("2:Connect down (trying)");
			try{
				// On failure the code logs at level 3, clears the partial streams and sleeps
				// tryConnectGap before it tries again.
				client = new Socket(host,port);
				clientOut =  new PrintWriter( client.getOutputStream(),true);
				clientIn = new BufferedReader(new InputStreamReader(
	    				client.getInputStream()));
	    		return client;
			}catch(Exception e)
			{
				my_targets._log_writeln(3,"connect refuse "+host+":"+port);
				closeSocket();
				Sleep(tryConnectGap);
				continue;
			}
		}
	}
	public void run()
	{
		while(true)
		{
			if(this.is_kill_me)
			{
				closeSocket();
				return;
			}
			// The size is read here without the lock; Wait checks it again under the lock before
			// it blocks.
			if(items.size() == 0)
			{
				setStatus("4:Empty Item");
				this.Wait();
				continue;
			}
			if(isPause())
			{
				this.Sleep(1000);
				continue;
			}
			setStatus("1:Runing");
			try{
				// The item is read but not removed, so a failed send leaves it at the head and the
				// same item is tried on the next pass.
				String str = (String)items.elementAt(0);
				if(mode == 0)
				{
					System.out.print(str);
					items.remove(0);
					setLastSend();
				}else if(mode == 2)
				{
					if(getConnect() != null)
					{
						try{
							if(!client.isConnected() || client.isOutputShutdown())
							{
								// Clearing client makes the next getConnect open a fresh socket;
								// the item stays queued.
								client = null;
								my_targets._log_writeln(3,"send message error "+host+":"+port);
								continue;
							}
							clientOut.write(str);
							clientOut.flush();
							setLastSend();
						}catch (Exception e1) {
							this.closeSocket();
							e1.printStackTrace();
							my_targets._log_writeln(3,"send message error "+host+":"+port);
							continue;
						}
						// PrintWriter hides write errors, and checkError reports them. On an error
						// the socket is closed and the item is kept so it is sent again after
						// reconnecting.
						if(clientOut.checkError())
						{
							this.closeSocket();
							my_targets._log_writeln(3,"fail send "+host+":"+port);
						}else
						{
							items.remove(0);
						}
					}
				}else if(mode == 1)
				{
					// A new DatagramSocket is opened for each item and closed by
					// try-with-resources. If the send fails, the item stays queued and is tried
					// again after sendGap.
					try(DatagramSocket Sender = new DatagramSocket()){
						byte[] b = str.getBytes();
						DatagramPacket packet=new DatagramPacket(
								b,b.length,
								InetAddress.getByName(host),port);
						Sender.send(packet);
						items.remove(0);
						setLastSend();
					}catch(Exception e2)
					{
						e2.printStackTrace();
					}
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			this.Sleep(this.sendGap);
		}
	}

	public boolean setTryConnectGap(int x)
	{
		if(x<0) return false;
		tryConnectGap = x;
		return true;
	}
	public int getTryConnectGap()
	{
		return tryConnectGap;
	}

	public boolean setSendGap(int x)
	{
		if(x<0) return false;
		sendGap = x;
		return true;
	}
	public int getSendGap()
	{
		return sendGap;
	}

	public boolean setMaxSize(int x)
	{
		if(x<0) return false;
		maxSize= x;
		return true;
	}
	public int getMaxSize()
	{
		return maxSize;
	}

	/**
	 * Only shrinks the queue, dropping the oldest items. For example, with 5 items setItemSize(2)
	 * removes 3 from the head, while setItemSize(6) returns false and changes nothing.
	 */
	public synchronized boolean setItemSize(int x)
	{
		if(x<0 || x>items.size()) return false;
		while(items.size()>x)
		{
			items.remove(0);
		}
		return true;
	}
	public int getItemSize()
	{
		return items.size();
	}

	private synchronized void setLastInsert()
	{
		try{
			lastInsert = new Date(System.currentTimeMillis());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	private synchronized void setLastSend()
	{
		try{
			lastSend= new Date(System.currentTimeMillis());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public synchronized String getLastSend()
	{
		if(lastSend == null) return "";
		// The shared formatter in Targets is used here under this object's lock only.
		return Targets.dataformat.format(lastSend);
	}
	public synchronized String getLastInsert()
	{
		if(lastInsert == null) return "";
		return Targets.dataformat.format(lastInsert);
	}

	private synchronized void setStatus(String x){status=x;}
	public synchronized String getStatus(){return status; }
	/**
	 * Maps the numeric mode to the label shown in toString; other values show as UNKNOWN.
	 */
	public synchronized String getSendMode()
	{
		if(mode ==0) return "ECHO";
		if(mode ==3) return "FILE";
		if(mode ==2) return "TCP";
		if(mode ==1) return "UDP";
		return "UNKNOWN";
	}

	/**
	 * While paused, Notify returns without notifying; unpausing wakes a waiting sender when items
	 * are queued.
	 */
	public synchronized void Wait(){
		try{
			_isWait=true;
			// an item inserted, or a kill, since run saw the queue empty must not be slept over
			if(items.size() == 0 && !is_kill_me)
				this.wait();
		}catch(Exception e)
		{
			e.printStackTrace();
			my_targets._log_writeln(2,"出现异常"+e.getMessage());
		}
	}
	public synchronized void Notify(){

		// While paused, _isWait stays true, so pause(false) can later see that run is waiting and
		// wake it.
		if(this.isPause()) return;
		try{
			_isWait=false;
			this.notify();
		}catch(Exception e)
		{
			e.printStackTrace();
			my_targets._log_writeln(2,"出现异常"+e.getMessage());
		}
	}
	public void Sleep(int m)
	{
		// An interrupted sleep is printed and the caller carries on as if it had slept.
		if(m <=0) return;
		try{
			Thread.sleep(m);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public synchronized boolean isWait()
	{
		return _isWait;
	}
	public synchronized boolean isPause()
	{
		return _isPause;
	}
	public void setPause(boolean x)
	{
		pause(x);
	}
	public synchronized void pause(boolean x)
	{
		_isPause = x;
		// On unpause, wakes a waiting run only when there is something to send.
		if(!x && _isWait && items.size()>0) this.Notify();
	}
}
