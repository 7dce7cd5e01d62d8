/*
 * Writes each inserted string at once in the caller's thread, with no queue. Mode 3 appends to a
 * ring of numbered files set up by setFile(String,int,int), mode 1 sends a UDP datagram to the
 * address set by setUdp, and mode 0 prints to stdout. The matching setup call must come before
 * insert, since insert uses the writer or socket it made. killMe sets the kill flag and calls
 * insert(null); the kill branch for the current mode closes the resource, and every later insert
 * returns without writing.
 */
package com.lorsaza.Jutil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class Target2
{
	public int id;
	public int mode;
	public String host;
	public int port;

	private String filename;
	private String[] filenames ;
	private int filesize;
	private int filenum;
	private int currentFile;
	private long currentSize;
	private boolean needFlush = true;
	/**
	 * Bytes of free space a file must still have, beyond its current length, before setFile
	 * reopens it for appending.
	 */
	public final static int FILE_SIZE_GAP = 1024;

	private FileWriter fw=null;
	private PrintWriter out=null;

	private InetAddress BroadcastGroup;
	private DatagramSocket Sender;
	private DatagramPacket packet;
	Targets my_targets;
	boolean is_kill_me = false;

	public synchronized void killMe()
	{
		this.is_kill_me = true;
		insert(null); // its kill path closes the file or the UDP socket
	}

	public Target2(Targets parents)
	{
		my_targets = parents;
	}
	/**
	 * Pads the index to three digits: with base "log", 7 gives "log007", 42 gives "log042" and 123
	 * gives "log123".
	 */
	private String getFilename(int x)
	{
		if(x<10) return filename+"00"+x;
		if(x<100) return filename+"0"+x;
		return filename+""+x;
	}

	public synchronized void setFile(String src,int x,int y)
	{
		filename = src;
		mode = 3;
		// Sizes below 4096 are raised to 4096; for example, 1000 becomes 4096.
		filesize = x<=4096?4096:x;
		filenum =  y;
		filenames = new String[filenum];
		int i;
		for(i=0;i<filenum;i++)
		{
			filenames[i] = this.getFilename(i);
		}

		boolean canAdd = false;

		// pick the first missing file, or the first one with room left to append
		currentFile = -1;
		for(i=0;i<filenum;i++)
		{
			File fp = new File(filenames[i]);

			if(!fp.exists())
			{
				currentFile = i;
				currentSize = 0;
				canAdd = false;
				break;
			}else if(fp.length()+FILE_SIZE_GAP<filesize)
			{
				currentFile = i;
				currentSize = fp.length();
				canAdd = true;
				break;
			}
		}
		// When every file exists and is full, writing starts over at file 0, which is truncated.
		if(currentFile == -1)
		{
			currentFile = 0 ;
			currentSize = 0;
			canAdd = false;
		}
		try{
			fw=new FileWriter(filenames[currentFile],canAdd);
			out=new PrintWriter(fw);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	private void closeFile()
	{
		try{out.close();}catch(Exception e){}
		try{fw.close();}catch(Exception e){}
	}
	// rotate to the next file when the current one would overflow
	private void setFile(int len)
	{
		try{
			if(currentSize +len  > filesize)
			{
				out.close();
				fw.close();
				currentFile = (currentFile+1)%filenum;
				currentSize = 0;
				fw=new FileWriter(filenames[currentFile],false);
				out=new PrintWriter(fw);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public void closeSocket()
	{
		try{Sender.close();}catch(Exception e3){}
	}
	public void setUdp(String ip,int x)
	{
		try{
			mode = 1;
			host = ip;
			port = x;
			BroadcastGroup= InetAddress.getByName(host);
			Sender = new DatagramSocket();

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public synchronized void insert(String str)
	{
		if(mode == 3)
		{
			if(this.is_kill_me)
			{
				closeFile();
				return;
			}

			try{
				setFile(str.length());
				out.write(str);
				currentSize+=str.length();
				if(needFlush)
					out.flush();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else if(mode == 1)
		{
			if(this.is_kill_me)
			{
				closeSocket();
				return;
			}

			try{
				byte[] b = str.getBytes();
				// The address is resolved once in setUdp; each insert builds a new packet from the
				// string's default-charset bytes.
				DatagramPacket packet = new DatagramPacket
	            (b,b.length,BroadcastGroup,port);
				Sender.send(packet);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}else if(mode ==0)
		{
			if(this.is_kill_me)
			{
				return ;
			}
			System.out.print(str);
		}
	}
}
