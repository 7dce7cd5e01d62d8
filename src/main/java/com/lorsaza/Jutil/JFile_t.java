/*
 * Thin C-style wrapper over a FileInputStream; open must be called before read, fgetb, feof or
 * close.
 */
package com.lorsaza.Jutil;

import java.io.FileInputStream;
import java.io.InputStream;

class JFile_t
{
    InputStream inStream;
    
    public JFile_t()
    {
    	
    }
    
    public void open(String filename) throws Exception
    {
        inStream = new FileInputStream(filename);
    }
    
    public int read(byte[] buffer) throws Exception
    {
        return inStream.read(buffer);
    }
    
    public byte fgetb() throws Exception
    {
    	byte[] b = new byte[1];
        inStream.read( b );
        // At end of stream the array is left untouched, so this returns 0, the same as a real zero
        // byte; check feof first.
        return b[0];
    }
    
    public boolean feof() throws Exception
    {
        if( inStream.available()==0 )
        	return true;
        else
        	return false;
    }
    
    public void close()
    {
    	try
    	{ inStream.close(); }
    	catch( Exception e )
    	{ }
    }
 }
