/*
 * Runs an FTP session over one control socket. The constructor connects and expects a 220
 * greeting, and every later command goes through command(), which writes one CRLF-terminated line
 * and reads one reply. The reply's text stays in response, for exceptions and getResponseString.
 * Transfers use passive mode: openDataConnection sends PASV, connects to the address in the 227
 * reply, then sends the transfer command. It leaves transferPending set, so the next command first
 * reads the completion reply of that transfer.
 */
package com.lorsaza.Jutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * The FTP control connection behind Jftp. Data goes over passive connections; the final reply of
 * a transfer is read before the next command goes out.
 */
class FtpClient_t
{
	private Socket control;
	private BufferedReader in;
	private PrintWriter out;
	/**
	 * Text of the last reply read, with the lines of a multi-line reply joined by newlines.
	 */
	private String response = "";
	private boolean binaryMode = false;
	/**
	 * Set once a transfer command got its 1xx reply, until command() reads the matching completion
	 * reply.
	 */
	private boolean transferPending = false;

	public FtpClient_t(String host, int port) throws IOException
	{
		try
		{
			control = new Socket(host, port);
			in = new BufferedReader(new InputStreamReader(control.getInputStream()));
			out = new PrintWriter(new OutputStreamWriter(control.getOutputStream()), true);
		}
		catch( IOException e )
		{
			throw new FtpConnectException(host + ":" + port + " " + e.getMessage());
		}
		if( readReply() != 220 )
			throw new FtpConnectException(response);
	}

	// reads one reply, all the lines of a "xyz-" ... "xyz " one, and returns its code
	private int readReply() throws IOException
	{
		String line = in.readLine();
		if( line == null || line.length() < 3 )
			throw new FtpProtocolException("connection closed: " + line);
		response = line;
		// A hyphen after the code opens a multi-line reply, which ends at a line with the same
		// code and a space, e.g. "211-" ... "211 End".
		if( line.length() > 3 && line.charAt(3) == '-' ) {
			String end = line.substring(0, 3) + " ";
			while( (line = in.readLine()) != null ) {
				response += "\n" + line;
				if( line.startsWith(end) )
					break;
			}
		}
		try
		{ return Integer.parseInt(response.substring(0, 3)); }
		catch( NumberFormatException e )
		{ throw new FtpProtocolException(response); }
	}

	private int command(String cmd) throws IOException
	{
		if( transferPending ) {
			transferPending = false;
			// The finished transfer's completion reply (e.g. 226) is discarded here, so it is not
			// taken as the answer to cmd.
			readReply();
		}
		out.print(cmd + "\r\n");
		out.flush();
		return readReply();
	}

	public void login(String user, String password) throws IOException
	{
		int code = command("USER " + user);
		// A server may answer USER with 230 at once, which skips PASS.
		if( code == 331 )
			code = command("PASS " + password);
		if( code != 230 )
			throw new FtpLoginException(response);
	}

	public void binary() throws IOException
	{
		if( command("TYPE I") != 200 )
			throw new FtpProtocolException(response);
		binaryMode = true;
	}

	public void ascii() throws IOException
	{
		if( command("TYPE A") != 200 )
			throw new FtpProtocolException(response);
		binaryMode = false;
	}

	public boolean isBinary()
	{
		return binaryMode;
	}

	public String getResponseString()
	{
		return response;
	}

	public Socket openDataConnection(String cmd) throws IOException
	{
		if( command("PASV") != 227 )
			throw new FtpProtocolException(response);
		String[] nums = response.substring(response.indexOf('(') + 1, response.indexOf(')')).split(",");
		String host = nums[0] + "." + nums[1] + "." + nums[2] + "." + nums[3];
		Socket data = new Socket(host, Integer.parseInt(nums[4].trim()) * 256 + Integer.parseInt(nums[5].trim()));
		int code = command(cmd);
		if( code == 125 || code == 150 ) {
			transferPending = true;
			return data;
		}
		// The unused data socket is closed; 550 is reported as a missing file.
		data.close();
		if( code == 550 )
			throw new FileNotFoundException(response);
		throw new FtpProtocolException(response);
	}

	public void cd(String dir) throws IOException
	{
		if( command("CWD " + dir) / 100 != 2 )
			throw new FtpProtocolException(response);
	}

	public BufferedWriter appendAscii(String file) throws IOException
	{
		return new BufferedWriter(new OutputStreamWriter(openDataConnection("APPE " + file).getOutputStream()));
	}

	public void closeServer() throws IOException
	{
		try
		{ command("QUIT"); }
		finally
		{ control.close(); }
	}
}
