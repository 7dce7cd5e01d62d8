/*
 * Maps file names sent by TFTP clients onto files under one root directory and opens them for
 * reading or writing. Both stream methods pass the name through expand, so downloads and uploads
 * get the same ".." check and are resolved against the same root.
 */
package com.lorsaza.Jutil.tftp;

import com.lorsaza.Jutil.tftp.common.VirtualFile;
import com.lorsaza.Jutil.tftp.common.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class FileSystem implements VirtualFileSystem{
	
	private Logger log = Logger.getLogger(FileSystem.class.getName()); 
	private File home;
	
	/**
	 * Root directory that client file names are resolved against.
	 * @param path
	 */
	public FileSystem(String path){
		home = new File(path);
	}
	public File expand(String path) 
	  throws FileNotFoundException {
	   // prevent tricks with .. in client file requests
	   if (path.indexOf("..") > -1) {
	    throw new FileNotFoundException
	     ("No tricks with .. allowed");
	   }
	   return new File(home, path);
	  }

	public InputStream getInputStream(VirtualFile vFile)
			throws FileNotFoundException {
		  File file = expand(vFile.getFileName());
		   return new FileInputStream(file);
	}

	public OutputStream getOutputStream(VirtualFile vFile)
			throws FileNotFoundException {
		   File file = expand(vFile.getFileName());
		   // FileOutputStream creates the file or truncates an existing one, and a missing parent
		   // directory surfaces as FileNotFoundException.
		   return new FileOutputStream(file);
	}

}
