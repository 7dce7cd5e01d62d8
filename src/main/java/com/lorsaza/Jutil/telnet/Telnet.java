/*
 * Opens a TCP connection and runs a daemon reader thread that splits incoming bytes into Telnet
 * commands, which get option-negotiation replies, and plain characters, which go into a shared
 * text buffer. Callers send CRLF-terminated lines and then poll that buffer case-insensitively for
 * a prompt, optionally sending a space whenever a paging marker appears. The locopts and remopts
 * flags record which options have been agreed, so the same request is not sent twice. connect must
 * run before any send; disconnect sets end, which stops the reader, and closes the streams and the
 * socket, and the reader also calls it when the stream ends.
 */
package com.lorsaza.Jutil.telnet;

import com.lorsaza.Jutil.telnet.proto.OPT;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class Telnet implements Runnable {

	/**
	 * Received text, kept until a caller clears it; clearData replaces the object rather than
	 * emptying it.
	 */
	private StringBuffer sb = new StringBuffer();
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private boolean end = false;
	/**
	 * Becomes true on the first negotiation command, which triggers our own option offers exactly
	 * once.
	 */
	private boolean isTelnet = false;
	/**
	 * Set to -1 on DO terminal-type and incremented for each SEND request; sendTtype still always
	 * answers with the same name.
	 */
	private int emuNum = -1;
	private int width = -1;
	private int height = -1;
	/**
	 * Milliseconds; used both as the socket read timeout and as the default wait.
	 */
	private int timeout = 3000;
	private boolean isConnected = false;
	private Thread thread = null;
	/**
	 * Indexed by option code 0..39: locopts holds what we agreed to do, remopts what the server
	 * was asked to do.
	 */
	private boolean[] locopts = new boolean[40];
	private boolean[] remopts = new boolean[40];

	/**
	 * If a socket already exists, returns false without opening another.
	 */
	public synchronized boolean connect(String server, int port) {
		boolean res = false;
		if (isConnected) {
			return true;
		}
		if (socket == null) {
			// Clears negotiation state left over from an earlier session.
			for (int i = 0; i < locopts.length; i++) {
				locopts[i] = remopts[i] = false;
			}
			try {
				InetAddress addr = InetAddress.getByName(server);
				socket = new Socket(addr, port);
				// The read timeout makes in.read throw SocketTimeoutException every few seconds,
				// so run wakes up and rechecks end.
				socket.setSoTimeout(timeout);
				in = new BufferedInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				thread = new Thread(this, "Telnet-Queue " + server);
				thread.setDaemon(true);
				thread.start();
				res = true;
			} catch (UnknownHostException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Reads one byte at a time: 255 (IAC) starts a command and any other byte is text; end of
	 * stream or an I/O error stops the loop and disconnects.
	 */
	public void run() {
		while (!end) {
			try {
				int b = in.read();
				if (b < 0) {
					break;
				} else {
					if (b == 255) {
						processCmd();
					} else {
						processData((char) b);
					}
				}
			} catch (java.net.SocketTimeoutException e) {
				continue;
			} catch (IOException e) {
				break;
			}
		}
		disconnect();
	}

	/**
	 * WILL, WONT, DO and DONT (251 to 254) carry one option byte, SB (250) opens a subnegotiation,
	 * and a second 255 is an escaped literal 255; other commands are ignored and leave isTelnet
	 * unchanged.
	 */
	private void processCmd() throws IOException {
		int cmd = in.read();
		switch (cmd) {
		case 251:
		case 252:
		case 253:
		case 254:
			int opt = in.read();
			processOpt(cmd, opt);
			break;
		case 250:
			opt = in.read();
			processSub(opt);
			break;
		case 255:
			processData((char) cmd);
			break;
		default:
			return;
		}
		// First offers WILL for options 32, 24, 31 and 12 and asks DO for 1 and 3; sendOpt skips
		// any request that is already agreed.
		if (!isTelnet) {
			isTelnet = true;
			sendOpt(251, 32, false);
			sendOpt(251, 24, false);
			sendOpt(251, 31, false);
			sendOpt(251, 12, false);
			sendOpt(253, 1, false);
			sendOpt(253, 3, false);
		}
		return;
	}

	/**
	 * Once the buffer passes 102400 characters it is dropped before the next append, so earlier
	 * output is lost.
	 */
	private synchronized void processData(char c) throws IOException {
		if (getData().length() > 102400) {
			clearData();
		}
		addData(c);
	}

	private synchronized void addData(char c) {
		sb.append(c);
	}

	private synchronized StringBuffer getData() {
		return sb;
	}

	private synchronized void clearData() {
		try {
			sb = new StringBuffer();
		} catch (StringIndexOutOfBoundsException ex) {
			System.out.println("-->" + sb.toString() + "<--\t" + sb.length() + "\t" + ex.getMessage());
		}
	}

	/**
	 * The returned text is the whole buffer, which still includes output from before cmd unless an
	 * earlier call cleared it.
	 */
	public String sendAndGet(String cmd, String end, boolean clear) {
		return sendAndGet(cmd, end, clear, timeout);
	}

	public String sendAndGet(String cmd, String end, boolean clear, long timeout) {
		return sendAndGet(cmd, end, null, clear, timeout);
	}

	public String sendAndGet(String cmd, String end, String page, boolean clear, long timeout) {
		if (cmd == null) {
			return null;
		}
		send(cmd);
		if (end != null) {
			// Passes clear as false so the text survives until it is read below.
			wait(end, page, false, timeout);
		} else {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		String res = getData().toString();
		if (clear) {
			clearData();
		}
		return res;
	}

	public String getData(boolean clear) {
		return getData(clear, 0);
	}

	/**
	 * Timeouts under 50 ms mean no wait, so getData(clear) returns at once.
	 */
	public String getData(boolean clear, long timeout) {
		if (timeout >= 50) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		String res = getData().toString();
		if (clear) {
			clearData();
		}
		return res;
	}

	public boolean wait(String str, boolean clear) {
		return wait(str, clear, timeout);
	}

	public boolean wait(String str, boolean clear, long timeout) {
		return wait(str, null, clear, timeout);
	}

	/**
	 * Polls every 100 ms until str appears or the timeout passes; for example, a timeout of 2000
	 * gives about 20 polls. On each poll that finds page in the buffer, a space is sent to move
	 * the pager on. The buffer is cleared afterwards only if clear is true, whether or not str was
	 * found.
	 */
	public boolean wait(String str, String page, boolean clear, long timeout) {
		if (str == null) {
			return false;
		}
		boolean res = false;
		long start = System.currentTimeMillis();
		int idx = index(getData().toString(), str);
		int idx2 = -1;
		if (page != null) {
			idx2 = index(getData().toString(), page);
			if (idx2 >= 0) {
				send(" \n");
			}
		}
		while (idx < 0 && System.currentTimeMillis() - start < timeout) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				break;
			}
			if (page != null) {
				idx2 = index(getData().toString(), page);
				if (idx2 >= 0) {
					send(" ");
				}
			}
			idx = index(getData().toString(), str);
		}
		if (idx >= 0) {
			res = true;
		}
		if (clear) {
			clearData();
		}
		return res;
	}

	/**
	 * Lowercases both strings, so "Password:" matches "password:".
	 */
	private int index(String all, String key) {
		int res = -1;
		if (all == null || key == null) {
			return res;
		}
		all = all.toLowerCase();
		key = key.toLowerCase();
		res = all.indexOf(key);
		return res;
	}

	/**
	 * Unlike wait, this check is case-sensitive and does not wait.
	 */
	public boolean include(String str) {
		if (str == null) {
			return false;
		}
		if (getData().indexOf(str) >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the low byte of the char is written.
	 */
	public void send(char ch) {
		if (out != null) {
			try {
				out.write((byte) ch);
				out.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Appends CR LF and encodes with the platform default charset; does nothing while out is null,
	 * that is before connect or after disconnect.
	 */
	public void send(String str) {
		if (out != null) {
			try {
				out.write(str.getBytes());
				out.write(13);
				out.write(10);
				out.flush();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * DO or WILL for an option we do not support is refused with a forced WONT or DONT; otherwise
	 * each request gets the matching reply. For example, DO 31 for a supported option gets WILL 31
	 * in reply, then the window size.
	 */
	private synchronized void processOpt(int cmd, int opt) throws IOException {
		if (cmd == 253 && !isImpLocOpt(opt)) {
			sendOpt(252, opt, true);
		} else if (cmd == 251 && !isImpRemOpt(opt)) {
			sendOpt(254, opt, true);
		} else if (cmd == 254) {
			sendOpt(252, opt, false);
		} else if (cmd == 252) {
			sendOpt(254, opt, false);
		} else if (cmd == 253) {
			sendOpt(251, opt, false);
			if (opt == 31) {
				sendNaws(width, height);
			} else if (opt == 24) {
				emuNum = -1;
			} else if (opt == 12) {
				sendNaohtd();
			}
		} else if (cmd == 251) {
			sendOpt(253, opt, false);
		}
	}

	/**
	 * The byte after the option code must be 1 (SEND) to get a reply; the rest of the
	 * subnegotiation is read to IAC SE before answering.
	 */
	private void processSub(int opt) throws IOException {
		int b;
		switch (opt) {
		case 24:
			b = in.read();
			skipSub();
			if (b != 1) {
				return;
			}
			emuNum++;
			sendTtype();
			break;
		case 32:
			b = in.read();
			skipSub();
			if (b != 1) {
				return;
			}
			sendTspeed();
			break;
		default:
			skipSub();
		}
	}

	/**
	 * Discards bytes up to IAC SE (255 240); a 255 followed by any other byte is discarded too.
	 */
	private void skipSub() throws IOException {
		int b;
		while (!end) {
			b = in.read();
			if (b != 255) {
				continue;
			}
			b = in.read();
			if (b == 240) {
				break;
			}
		}
	}

	/**
	 * Builds IAC SB 24 IS, then the name, then IAC SE: 4 + 5 + 2 = 11 bytes, which is the name
	 * length + 6. As signed bytes, -1, -6 and -16 are 255, 250 and 240.
	 */
	private synchronized void sendTtype() throws IOException {
		String s = "VT220";
		char[] c = s.toCharArray();
		byte[] reply = new byte[c.length + 6];
		int i = 0;
		reply[i++] = -1;
		reply[i++] = -6;
		reply[i++] = 24;
		reply[i++] = 0;
		for (int j = 0; j < c.length; j++) {
			reply[i++] = (byte) c[j];
		}
		reply[i++] = -1;
		reply[i++] = -16;
		send(reply);
	}

	private synchronized void sendTspeed() throws IOException {
		// Sent only after we agreed to the option; 17 of the 20 bytes are used, and only i bytes
		// are written.
		if (locopts[32]) {
			byte[] reply = new byte[20];
			int i = 0;
			reply[i++] = -1;
			reply[i++] = -6;
			reply[i++] = 32;
			reply[i++] = 0;
			reply[i++] = '5';
			reply[i++] = '2';
			reply[i++] = '0';
			reply[i++] = '0';
			reply[i++] = '0';
			reply[i++] = ',';
			reply[i++] = '5';
			reply[i++] = '2';
			reply[i++] = '0';
			reply[i++] = '0';
			reply[i++] = '0';
			reply[i++] = -1;
			reply[i++] = -16;
			send(reply, 0, i);
		}
	}

	private synchronized void sendNaohtd() throws IOException {
		if (locopts[12]) {
			byte[] reply = new byte[14];
			int i = 0;
			reply[i++] = -1;
			reply[i++] = -6;
			reply[i++] = 12;
			reply[i++] = 0;
			reply[i++] = 0;
			reply[i++] = -1;
			reply[i++] = -16;
			send(reply, 0, i);
		}
	}

	/**
	 * Width and height each go as two bytes, high byte first, so a width of 80 becomes 0 and 80;
	 * doubled 0xFF bytes make at most 13 bytes, which fits the 14-byte array.
	 */
	private synchronized void sendNaws(int width, int height) throws IOException {
		if (locopts[31]) {
			byte[] reply = new byte[14];
			int i = 0;
			reply[i++] = -1;
			reply[i++] = -6;
			reply[i++] = 31;
			i = put_byte(reply, i, (byte) ((width >> 8) & 0xff));
			i = put_byte(reply, i, (byte) (width & 0xff));
			i = put_byte(reply, i, (byte) ((height >> 8) & 0xff));
			i = put_byte(reply, i, (byte) (height & 0xff));
			reply[i++] = -1;
			reply[i++] = -16;
			send(reply, 0, i);
		}
	}

	// A data byte equal to IAC (0xFF) has to be sent twice
	private int put_byte(byte[] b, int pos, byte val) {
		// Returns the next free position, moved on by two when the byte was doubled.
		b[pos++] = val;
		if (val == -1) {
			b[pos++] = val;
		}
		return pos;
	}

	public void send(byte[] b, int off, int len) throws IOException {
		if (out != null) {
			out.write(b, off, len);
			out.flush();
		}
	}

	public void send(byte[] b) throws IOException {
		if (out != null) {
			out.write(b);
			out.flush();
		}
	}

	/**
	 * Without force, a request is sent only if it changes state: DO or WILL when not yet agreed,
	 * DONT or WONT when a supported option is on. The flags below are updated even when nothing
	 * was sent.
	 */
	private synchronized void sendOpt(int cmd, int opt, boolean force) throws IOException {
		if (force || (isImpRemOpt(opt) && cmd == 254 && remopts[opt]) || (cmd == 253 && !remopts[opt])
				|| (isImpLocOpt(opt) && cmd == 252 && locopts[opt]) || (cmd == 251 && !locopts[opt])) {

			byte[] reply = new byte[3];
			reply[0] = -1;
			reply[1] = (byte) cmd;
			reply[2] = (byte) opt;
			send(reply);
		}
		if (cmd == 251) {
			if (isImpLocOpt(opt)) {
				locopts[opt] = true;
			}
		} else if (cmd == 252) {
			if (isImpLocOpt(opt)) {
				locopts[opt] = false;
			}
		} else if (cmd == 253) {
			if (isImpRemOpt(opt)) {
				remopts[opt] = true;
			}
		} else if (cmd == 254) {
			if (isImpRemOpt(opt)) {
				remopts[opt] = false;
			}
		}
	}

	private boolean isImpRemOpt(int opt) {
		if (isOpt(opt) && OPT.impremopts[opt]) {
			return true;
		}
		return false;
	}

	private boolean isImpLocOpt(int opt) {
		if (isOpt(opt) && OPT.implocopts[opt]) {
			return true;
		}
		return false;
	}

	/**
	 * The range matches the 40-entry flag arrays.
	 */
	private boolean isOpt(int opt) {
		if (opt <= 39 && opt >= 0) {
			return true;
		}
		return false;
	}

	public synchronized void disconnect() {
		end = true;
		if (thread != null) {
			thread.interrupt();
		}
		// Each field is set to null before it is closed, so later sends skip writing; if closing
		// the input throws, the loop repeats and closes the output.
		while (in != null || out != null) {
			try {
				if (in != null) {
					InputStream i = in;
					in = null;
					i.close();
				}
				if (out != null) {
					OutputStream o = out;
					out = null;
					o.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				// Clearing socket lets a later connect open a fresh connection.
				socket = null;
			}
		}
	}

	public static void main(String[] args) {
		Telnet tu = new Telnet();
		// The host comes from the first argument when one is given.
		boolean res = tu.login(args.length > 0 ? args[0] : "203.0.113.10", "demo-user", "<PASSWORD>");
		if (res) {
			String data = tu.sendAndGet("df -k", "%", false, 30000);
			System.out.println(data);
		}
		tu.disconnect();
	}

	public boolean login(String ip, String user, String pwsd) {
		return login(ip, 23, user, pwsd);
	}

	/**
	 * Waits 2 s for the banner and clears it, then answers either a user prompt and then the
	 * password, or a password prompt alone; any other banner returns false.
	 */
	public boolean login(String ip, int port, String user, String pwsd) {
		boolean res = connect(ip, port);
		if (!res) {
			disconnect();
			return false;
		}
		String header = getData(true, 2000);
		if (header == null) {
			return false;
		} else {
			header = header.toLowerCase();
			if (header.indexOf("login:") >= 0 || header.indexOf("username:") >= 0) {
				// Waits up to 2 s for the password prompt, but the password is sent either way.
				header = sendAndGet(user, "assword:", true, 2000);
				send(pwsd);
			} else if (header.indexOf("assword:") >= 0) {
				send(pwsd);
			} else {
				return false;
			}
		}
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		// a refused login asks again
		String reply = getData(false).trim().toLowerCase();
		// After a 1 s pause, success depends only on the output not ending in another login or
		// password prompt.
		return !reply.endsWith("login:") && !reply.endsWith("username:") && !reply.endsWith("assword:");
	}
}
