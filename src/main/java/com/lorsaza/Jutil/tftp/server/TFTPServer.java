/*
 * Serves TFTP reads and writes. start binds the server socket, builds a daemon thread pool and
 * runs listen, which takes only the opcode and file name of each request and queues transfer on
 * the pool. transfer opens a new socket and registers it in transfers so stop can close it. It
 * then runs send for RRQ or receive for WRQ against the VirtualFileSystem. Both step block by
 * block through exchange, and the EventListener hears the outcome afterwards. A file the VFS can't
 * open is answered with TFTP error code 1.
 */
package com.lorsaza.Jutil.tftp.server;

import com.lorsaza.Jutil.tftp.common.VirtualFile;
import com.lorsaza.Jutil.tftp.common.VirtualFileSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TFTP server (RFC 1350). Read and write requests arrive on the server port; each transfer then
 * runs on a UDP port of its own, at most poolSize at once. Modes "octet" and "netascii" both pass
 * the bytes unchanged.
 */
public class TFTPServer {
	private static final int RRQ = 1, WRQ = 2, DATA = 3, ACK = 4, ERROR = 5;
	private static final int BLOCK_SIZE = 512, TIMEOUT = 1000, RETRIES = 5;

	private VirtualFileSystem vfs;
	private EventListener listener;
	private int poolSize = 1;
	private int port = 69;
	private DatagramSocket socket;
	private ExecutorService pool;
	/**
	 * Sockets of transfers under way. The set is concurrent because pool threads add and remove
	 * entries while stop iterates it.
	 */
	private Set<DatagramSocket> transfers = ConcurrentHashMap.newKeySet();

	public TFTPServer(VirtualFileSystem vfs, EventListener listener) {
		this.vfs = vfs;
		this.listener = listener;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Binds the port and serves from a background thread; returns at once.
	 */
	public void start() {
		try {
			socket = new DatagramSocket(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		pool = Executors.newFixedThreadPool(poolSize, r -> {
			Thread t = new Thread(r, "tftp-transfer");
			t.setDaemon(true);
			return t;
		});
		Thread t = new Thread(this::listen, "tftp-server");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Closes the server port and the ports of the transfers under way.
	 */
	public void stop() {
		socket.close();
		for (DatagramSocket s : transfers) {
			s.close();
		}
		pool.shutdownNow();
	}

	private void listen() {
		// One buffer serves every request. The name is copied into a String before the task is
		// queued, so the next packet can overwrite the buffer.
		byte[] buf = new byte[BLOCK_SIZE + 4];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				InetAddress addr = p.getAddress();
				int port = p.getPort();
				int op = number(buf, 0);
				if (op == RRQ || op == WRQ) {
					int end = 2;
					// The name runs from byte 2 to the first zero byte or the end of the packet;
					// the mode string after it is not read.
					while (end < p.getLength() && buf[end] != 0) {
						end++;
					}
					String name = new String(buf, 2, end - 2, StandardCharsets.US_ASCII);
					pool.execute(() -> transfer(op, addr, port, name));
				} else {
					// Anything but RRQ or WRQ on the server port gets error code 4.
					error(socket, addr, port, 4, "Illegal TFTP operation");
				}
			} catch (IOException e) {
				// stop closes the socket, which makes receive throw; that case is not printed.
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void transfer(int op, InetAddress addr, int port, String name) {
		boolean status = false;
		// Each transfer answers from a new ephemeral port, so the client's later packets reach
		// this socket and not the server port.
		try (DatagramSocket s = new DatagramSocket()) {
			transfers.add(s);
			try {
				s.setSoTimeout(TIMEOUT);
				VirtualFile file = new VirtualFile(name);
				status = op == RRQ ? send(s, addr, port, file) : receive(s, addr, port, file);
			} finally {
				transfers.remove(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The listener is called even after a failure or an IOException, with status false.
		if (op == RRQ) {
			listener.onAfterDownload(addr, port, name, status);
		} else {
			listener.onAfterUpload(addr, port, name, status);
		}
	}

	private boolean send(DatagramSocket s, InetAddress addr, int port, VirtualFile file) throws IOException {
		InputStream in;
		try {
			in = vfs.getInputStream(file);
		} catch (FileNotFoundException e) {
			error(s, addr, port, 1, e.getMessage());
			return false;
		}
		try (InputStream data = in) {
			byte[] buf = new byte[BLOCK_SIZE];
			int block = 0;
			int len;
			do {
				// readNBytes fills the block unless the stream ends, and the loop only goes on
				// after a full block. A file whose length is a multiple of 512, empty included,
				// therefore ends with a zero-length block, e.g. 1024 bytes go out as blocks 1, 2
				// and an empty 3.
				len = data.readNBytes(buf, 0, BLOCK_SIZE);
				block++;
				if (exchange(s, packet(DATA, block, buf, len), addr, port, ACK, block) == null) {
					return false;
				}
			} while (len == BLOCK_SIZE);
		}
		return true;
	}

	private boolean receive(DatagramSocket s, InetAddress addr, int port, VirtualFile file) throws IOException {
		OutputStream out;
		try {
			out = vfs.getOutputStream(file);
		} catch (FileNotFoundException e) {
			error(s, addr, port, 1, e.getMessage());
			return false;
		}
		try (OutputStream data = out) {
			int block = 0;
			while (true) {
				// ACK 0 accepts the WRQ. Each later ACK confirms the block before it and is resent
				// until block+1 arrives.
				DatagramPacket p = exchange(s, packet(ACK, block, null, 0), addr, port, DATA, block + 1);
				if (p == null) {
					return false;
				}
				block++;
				int len = p.getLength() - 4;
				data.write(p.getData(), 4, len);
				// A DATA block shorter than 512 bytes is the last. Its ACK is sent once, with no
				// wait for an answer.
				if (len < BLOCK_SIZE) {
					byte[] ack = packet(ACK, block, null, 0);
					s.send(new DatagramPacket(ack, ack.length, addr, port));
					return true;
				}
			}
		}
	}

	/**
	 * Sends a packet until the client answers with the op and block looked for, RETRIES times at
	 * most; null when the client gives an ERROR or no answer.
	 */
	private DatagramPacket exchange(DatagramSocket s, byte[] out, InetAddress addr, int port, int op, int block)
			throws IOException {
		DatagramPacket in = new DatagramPacket(new byte[BLOCK_SIZE + 4], BLOCK_SIZE + 4);
		for (int tries = 0; tries < RETRIES; tries++) {
			s.send(new DatagramPacket(out, out.length, addr, port));
			try {
				while (true) {
					s.receive(in);
					// Packets from another address or port, or too short for opcode and block, are
					// skipped without a resend and without using up a try.
					if (!in.getAddress().equals(addr) || in.getPort() != port || in.getLength() < 4) {
						continue;
					}
					int code = number(in.getData(), 0);
					if (code == ERROR) {
						return null;
					}
					// Block numbers on the wire are 16 bits, so block 65536 is matched as 0.
					if (code == op && number(in.getData(), 2) == (block & 0xFFFF)) {
						return in;
					}
				}
			} catch (SocketTimeoutException e) {
				// On a time-out the same packet goes out again, RETRIES sends in all.
				continue;
			}
		}
		return null;
	}

	private static int number(byte[] b, int off) {
		// Big-endian unsigned 16-bit value, e.g. bytes 0x01 0x02 give 258.
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	private static byte[] packet(int op, int number, byte[] data, int len) {
		// Byte 0 stays zero because opcodes fit in one byte. Only the low 16 bits of number are
		// written, so block 65537 goes out as 1.
		byte[] b = new byte[4 + len];
		b[1] = (byte) op;
		b[2] = (byte) (number >> 8);
		b[3] = (byte) number;
		if (len > 0) {
			System.arraycopy(data, 0, b, 4, len);
		}
		return b;
	}

	private static void error(DatagramSocket s, InetAddress addr, int port, int code, String msg) throws IOException {
		byte[] text = (msg + "\0").getBytes(StandardCharsets.US_ASCII);
		byte[] b = packet(ERROR, code, text, text.length);
		s.send(new DatagramPacket(b, b.length, addr, port));
	}
}
