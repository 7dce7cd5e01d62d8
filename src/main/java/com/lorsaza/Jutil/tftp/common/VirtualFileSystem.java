package com.lorsaza.Jutil.tftp.common;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the TFTP server reads the files it sends and writes the files it receives.
 */
public interface VirtualFileSystem {
	InputStream getInputStream(VirtualFile vFile) throws FileNotFoundException;

	OutputStream getOutputStream(VirtualFile vFile) throws FileNotFoundException;
}
