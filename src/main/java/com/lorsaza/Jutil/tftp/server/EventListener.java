package com.lorsaza.Jutil.tftp.server;

import java.net.InetAddress;

/**
 * Told by TFTPServer after each transfer, with the client and whether the transfer completed.
 */
public interface EventListener {
	void onAfterDownload(InetAddress addr, int port, String fileName, boolean status);

	void onAfterUpload(InetAddress addr, int port, String fileName, boolean status);
}
