package com.lorsaza.Jutil;

import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * A set of targets: every line written goes to each Target (queued thread: stdout, UDP, TCP) and
 * each Target2 (rotating files).
 */
public class Targets
{
	public static SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Vector<Target> targets = new Vector<Target>();
	private Vector<Target2> files = new Vector<Target2>();
	private int max_id = 0;

	public synchronized void write(String str)
	{
		for(int i=0;i<targets.size();i++)
			targets.get(i).insert(str);
		for(int i=0;i<files.size();i++)
			files.get(i).insert(str);
	}
	public void writeln(String str)
	{
		write(str+System.lineSeparator());
	}
	public void _log_writeln(int level,String msg)
	{
		System.out.println(level+" "+msg);
	}
	/**
	 * mode 0 stdout, 1 UDP, 2 TCP; the target's thread is started here.
	 */
	public synchronized int addTarget(int mode,String host,int port)
	{
		Target target = new Target(this);
		target.id = ++max_id;
		target.mode = mode;
		target.host = host;
		target.port = port;
		target.start();
		targets.add(target);
		return target.id;
	}
	public synchronized int addFile(String filename,int filesize,int filenum)
	{
		Target2 file = new Target2(this);
		file.id = ++max_id;
		file.setFile(filename,filesize,filenum);
		files.add(file);
		return file.id;
	}
	public synchronized void close()
	{
		for(int i=0;i<targets.size();i++)
			targets.get(i).killMe();
		for(int i=0;i<files.size();i++)
			files.get(i).killMe();
	}
}
