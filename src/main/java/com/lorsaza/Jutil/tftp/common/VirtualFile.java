package com.lorsaza.Jutil.tftp.common;

/**
 * The name of a file as a TFTP client asked for it.
 */
public class VirtualFile {
	private String fileName;

	public VirtualFile(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
