/*
 * Wraps an FtpClient_t control connection to provide file upload, download, name listing and
 * directory change. login must come first: it drops any previous client, connects, logs in and
 * selects binary mode. Each transfer opens a data connection through the client with an FTP
 * command, calls getResponseString before moving data, copies in chunks of 1024, and then closes
 * the streams and the socket. The transfer mode, binary or ASCII, is held by the client, and
 * upload and download pick their path from it on each call.
 */
package com.lorsaza.Jutil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

public class Jftp {
	/**
	 * Null until login and again after close; every method except login and close dereferences it
	 * without a check.
	 */
	private FtpClient_t ftpClient = null;
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
    // 服务器登录, 失败时抛出 IOException
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void login(String h,String u,String p) throws IOException
    {
        // Uses the standard FTP control port 21.
        login( h, 21, u, p );
    }
    
    public void login(String h,int port,String u,String p) throws IOException
    {
    	// Any earlier connection is closed and discarded before the new one opens, so one Jftp
    	// holds at most one session.
    	close();
        
        this.ftpClient = new FtpClient_t( h, port );
        ftpClient.login( u, p );
        // Sessions start in binary mode; call setAscii afterwards for text transfers.
        ftpClient.binary();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 设置 "二进制" 方式
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void setBinary() throws IOException
    {
    	ftpClient.binary();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 设置 "文本" 方式
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void setAscii() throws IOException
    {
    	ftpClient.ascii();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 上传文件
    // 参数:
    //    localFile  : 本地文件名
    //    newname    : 服务器上的文件名
    //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public long upload(String localFile,String newname) throws IOException
    {
        // Binary mode copies bytes unchanged, while ASCII mode goes through readers and writers
        // using the platform default charset. The returned count is in bytes for binary and in
        // chars for ASCII.
        if( ftpClient.isBinary() ) {
            return uploadBinary( localFile, newname );
        }
        else {
            return uploadAscii( localFile, newname );
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 下载文件
    // 参数:
    //    localFile  : 本地文件名   
    //    serverFile : 服务器上的文件名
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public long download(String localFile,String serverFile) throws IOException
    {
        if(ftpClient.isBinary()) {
            return downloadBinary( localFile, serverFile );
        } 
        else {
            return downloadAscii( localFile, serverFile );
        }
        
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 获取目录下所有的文件名
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public Vector<String> nlist() throws IOException
    {
    	Vector<String> files = new Vector<String>();
    	
        Socket 			data_socket;
        BufferedReader	t;

        // NLST output is read as text lines, so the mode is switched to ASCII here and set back to
        // binary at the end only if it was binary before.
        boolean last_is_binaryMode = ftpClient.isBinary();
        ftpClient.ascii();
        ftpClient.getResponseString();
        
        data_socket			= ftpClient.openDataConnection("NLST");
        t 					= new BufferedReader( new InputStreamReader(data_socket.getInputStream()) );

        // Called once the data connection is open and before any data is read, the same order the
        // transfer methods use.
        ftpClient.getResponseString();
        
        String stringBuffer;
        while( (stringBuffer = t.readLine()) != null) {
            // Each line is one name, trimmed of surrounding whitespace; the loop ends when the
            // server closes the data connection.
            files.add( stringBuffer.trim() );
        }

        t.close();
        closeSocket(data_socket);
        
        // 恢复设置
        if( last_is_binaryMode )
        	ftpClient.binary();
        
        return files;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 改变工作目录
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void cd(String remoteDir) throws IOException { ftpClient.cd( remoteDir ); }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 退出服务器
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void close()
    {
        try
        {
            if( ftpClient != null )
            	ftpClient.closeServer();
        } 
        catch(Exception ignoreE) { }
        // Set to null even if closeServer fails, so a later login starts fresh and other calls
        // fail until then.
        ftpClient = null;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 以二进制方式上传文件
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private long uploadBinary(String localFile,String newname) throws IOException
    {
        long filesize	= 0;
        // Forces binary on the client, so the mode stays binary after this call.
        ftpClient.binary();
        
        Socket data_socket			= ftpClient.openDataConnection("STOR "+newname);
        BufferedOutputStream bufPut = new BufferedOutputStream( data_socket.getOutputStream() );
        
        ftpClient.getResponseString();
        
        BufferedInputStream bufIn	= new BufferedInputStream( new FileInputStream(localFile) );
        int j;
        byte[] b = new byte[1024];
        // filesize counts bytes read from the local file; for example, a 2500-byte file is sent as
        // 1024, 1024 and 452 and returns 2500.
        while( (j=bufIn.read(b)) != -1 ) {
            bufPut.write(b, 0, j);
            filesize	+= j;
        }
        bufIn.close();
        bufPut.flush();
        // Closing the stream and then the data socket ends the transfer; in FTP stream mode the
        // server takes the closed data connection as end of file.
        bufPut.close();
        closeSocket(data_socket);
        return filesize;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 以二进制方式下载文件
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private long downloadBinary(String localFile,String serverFile) throws IOException
    {
        long filesize = 0;
        ftpClient.binary();
        Socket data_socket = null;
        try {
            data_socket	= ftpClient.openDataConnection("RETR "+serverFile);
        }
        catch (FileNotFoundException fileException) {
            fileException.printStackTrace();
            // The stack trace is printed and the same exception rethrown, so the caller still sees
            // the missing-file failure.
            throw fileException;
        }
        BufferedInputStream bufDown = new BufferedInputStream(data_socket.getInputStream());
        ftpClient.getResponseString();
        
        // The local file is created or overwritten only after the data connection is open.
        BufferedOutputStream bufOut	= new BufferedOutputStream( new FileOutputStream(localFile) );
        byte[] b	= new byte[ 1024 ];
        int j;
        while( (j=bufDown.read(b)) != -1) {
            bufOut.write(b, 0, j);
            filesize+=j;
        }
        bufDown.close();
        bufOut.flush();
        bufOut.close();
        closeSocket(data_socket);
        return filesize;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 以文本方式上传文件
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private long uploadAscii(String localFile,String newname) throws IOException
    {
        long filesize			= 0;
        ftpClient.ascii();
        
        Socket data_socket		= ftpClient.openDataConnection("STOR "+newname);
        // Chars are encoded with the platform default charset on the way out, and filesize counts
        // chars, so multibyte text returns less than the number of bytes sent.
        BufferedWriter bufPut	= new BufferedWriter( new OutputStreamWriter( data_socket.getOutputStream() ),4096 );
        
        ftpClient.getResponseString();
        
        FileReader	fIn			= new FileReader( localFile );
        BufferedReader bufIn	= new BufferedReader( fIn );
        
        int j;
        char[] b = new char[1024];
        while( (j=bufIn.read(b)) != -1) {
            bufPut.write(b, 0, j);
            filesize+=j;
        }
        bufIn.close();
        bufPut.flush();
        bufPut.close();
        closeSocket(data_socket);
        return filesize;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 以文本方式下载文件
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private long downloadAscii(String localFile,String serverFile) throws IOException
    {
        long filesize = 0;
        ftpClient.ascii();
        Socket data_socket = null;
        try {
            data_socket = ftpClient.openDataConnection("RETR "+serverFile);
        }
        catch(FileNotFoundException fileException)
        {
            fileException.printStackTrace();
            throw fileException;
        }
        
        BufferedReader bufDown = new BufferedReader(new InputStreamReader(data_socket.getInputStream()));
        ftpClient.getResponseString();
        // FileWriter replaces any existing local file.
        FileWriter fOut	= new FileWriter( localFile );
        BufferedWriter bufOut = new BufferedWriter( fOut );
        int	j;
        char b[] = new char[1024];
        while((j=bufDown.read(b)) != -1) {
            bufOut.write(b, 0, j);
            filesize+=j;
        }

        bufDown.close();
        bufOut.flush();
        bufOut.close();
        closeSocket(data_socket);
        return filesize;
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 以文本方式在原有文件后附加上传
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void appendAscii(String localFile,String serverFile) throws IOException
    {
        // Unlike the other transfers, this gets its writer from the client's appendAscii rather
        // than from a data socket. It returns nothing and catches every exception, only printing
        // it, so failures never reach the caller.
        ftpClient.ascii();
        BufferedWriter bufAppe;

        try {
            bufAppe	= ftpClient.appendAscii(serverFile);
            ftpClient.getResponseString();
            FileReader fIn = new FileReader(localFile);
            BufferedReader bufIn = new BufferedReader(fIn);
            
            int k;
            char b[] = new char[1024];
            while((k=bufIn.read(b)) != -1){
                bufAppe.write(b, 0, k);
            }
            bufIn.close();
            bufAppe.flush();
            bufAppe.close();
        }
        catch(Exception appendErr) {
            System.out.println(appendErr.toString());
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 关闭连接
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void closeSocket(Socket s)
    {
        try
        {
            // Null is accepted and ignored, and close errors are swallowed, so this cleanup never
            // throws.
            if(s != null)
            	s.close();
        }
        catch(Exception e) { }
    } 
}
