/*
 * Reads a whole text file into a caller-supplied StringBuffer and reports the outcome as an int
 * code instead of throwing.
 */
package com.lorsaza.Jutil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class Jfile
{
    public static int NO_ERROR			= 0;    // 没有错误
    public static int ERROR_OPEN_FILE	= 1;    // 打开文件失败
    public static int ERROR_READ_FILE	= 2;    // 读取文件失败
    public static int ERROR_WRITE_FILE	= 3;    // 写入文件失败
    
    //////////////////////////////////////////////////////////////////////////////
    //
    // 读取文件的所有内容
    //
    // 参数:
    //  all_text :    返回读取到的文件内容
    //  filename:     文件名
    //
    // 返回值:
    //	Jfile.NO_ERROR
    //  Jfile.ERROR_OPEN_FILE
    //  Jfile.ERROR_READ_FILE
    //
    //////////////////////////////////////////////////////////////////////////////
    public static int readAllTextFromFile( StringBuffer all_text, String filename )
    {
        // The file is decoded with the platform default charset, read 4096 chars at a time, and
        // appended to all_text without clearing it first, so any existing content stays. On
        // ERROR_READ_FILE, the text read before the failure stays appended. The reader is closed
        // in finally on both paths.
        int max_size = 4096;
        
        // 打开文件
        BufferedReader br;
		try {
			br 	= new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
		} catch (Exception e) {
            e.printStackTrace();
			return ERROR_OPEN_FILE;
		}
        
		// 读取文件内容
       try
        {
            char[] buf	= new char[max_size];
            int n		= br.read( buf, 0, max_size );
            
            while( n!=-1 )
            {
            	all_text.append( buf, 0, n );
                n		= br.read( buf, 0, max_size );
            } 
        }
        catch( Exception e )
        {
            e.printStackTrace();
            return ERROR_READ_FILE;
        }
        finally
        {
            try { br.close(); } catch( Exception e ) {}
        }
        
        return NO_ERROR;
    }
}
