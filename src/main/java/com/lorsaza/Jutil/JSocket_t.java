package com.lorsaza.Jutil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

/**
 * Jsmtp's connection: text goes both ways as GB2312, and what passes is handed to the owner's
 * debug.
 */
class JSocket_t
{
	private static final String CHARSET = "GB2312";
	private Jsmtp owner;
	private Socket socket;
	private Reader in;
	private Writer out;

	public JSocket_t(Jsmtp owner)
	{
		this.owner = owner;
	}

	public void connect(String host, int port) throws Exception
	{
		socket = new Socket(host, port);
		in = new InputStreamReader(socket.getInputStream(), CHARSET);
		out = new OutputStreamWriter(socket.getOutputStream(), CHARSET);
	}

	/**
	 * One reply of at most size characters: reads until the last line of a multi-line reply
	 * ("250-..." up to "250 ...") has come; throws on a time-out or a closed connection.
	 */
	public String readTimed(int size, int seconds) throws Exception
	{
		char[] buf = new char[size];
		StringBuilder reply = new StringBuilder();
		socket.setSoTimeout(seconds * 1000);
		do {
			int num = in.read(buf, 0, size - reply.length());
			if( num < 0 )
				throw new IOException("connection closed");
			owner.debug(buf, num);
			reply.append(buf, 0, num);
		} while( reply.length() < size && !isLastLine(reply.toString()) );
		return reply.toString();
	}

	private static boolean isLastLine(String reply)
	{
		int start = reply.lastIndexOf('\n', reply.length() - 2) + 1;
		return reply.endsWith("\n") && (reply.length() - start < 5 || reply.charAt(start + 3) != '-');
	}

	public void writeTimed(String s, int seconds) throws Exception
	{
		owner.debug(s);
		out.write(s);
		out.flush();
	}

	public void close()
	{
		try
		{ socket.close(); }
		catch( Exception e )
		{ }
	}
}
