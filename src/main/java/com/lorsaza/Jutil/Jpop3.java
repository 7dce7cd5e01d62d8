/*
 * Receives mail from a POP3 server over a plain socket on port 110 and collects each message's
 * main header fields into recvMails. After setPop3Host and setUser, recvin logs in with USER and
 * PASS, reads the message count from STAT, and retrieves every message with RETR. It can delete
 * each message with DELE and ends the session with QUIT. Every command and reply passing through
 * the helper methods is echoed to standard output by log.
 */
package com.lorsaza.Jutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Vector;

public class Jpop3
{
    private String 		username	= "";
    private String 		password	= "";
    private String 		pop3Host	= "";
    /**
     * Filled by recvin and never cleared, so mails from repeated calls accumulate;
     * isContainSubject searches this list.
     */
    public Vector<mail_t>	recvMails = new Vector<mail_t>();
    /**
     * When true, each message is deleted on the server right after it has been read.
     */
    private boolean		delete		= true;   // 删除邮件服务器上的邮件
    private boolean		secure		= false;
    
    public 			Jpop3()	{ }

    public void setPop3Host( String pop3Host ) throws Exception
    { this.pop3Host = pop3Host.trim(); }
    
    public void setUser( String username, String password ) throws Exception
    { this.username = username.trim(); this.password = password.trim(); }
    
    private void log( String log )
    {
    	System.out.println( log );
    }
    
    public void setDelete( boolean delete )
    {
    	this.delete = delete;
    }
    
    //------------------------------------------------
    // 测试函数
    //------------------------------------------------
  public static void main( String[] argv ){
	  
	  // Test driver: sets host and user, turns deletion off so the mailbox is left intact, and
	  // runs one receive.
	  Jpop3 jpop3 = new Jpop3();
    try{
      jpop3.setPop3Host("pop.ym.163.com");
      jpop3.setUser("user@mail.example","PASSWORD");
      jpop3.setDelete( false );
      jpop3.recvin();
    }catch( Exception e ){
      e.printStackTrace();
    }  
  }

  //------------------------------------------------
  //   	执行接收
  //------------------------------------------------
  public boolean recvin()
  {
	  Socket s = null;
	  try{
	      // An empty host or user returns false before any connection is made; the password may be
	      // empty.
	      if( pop3Host.equals("") )
	    	  return false;
	      if( username.equals("") )
	    	  return false;
		  
	      log( "Connecting to "+pop3Host+" ...");
	      
	      s = new Socket( pop3Host, 110 );
	      
	      log( "Connected\n"
	        +"Authentication in progress...");
	      
	      BufferedReader  in  = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
	      PrintStream 	out = new PrintStream   ( s.getOutputStream());

	      String line;
	      
	      // The server greeting is read but not checked.
	      line = readFromInputStream( in );

	      printToOutputStream( out, "USER "+username );

	      if( !readFromInputStream(in).startsWith("+OK") ){
	        log( "Wrong user name， disconnecting");
	        s.close();
	        return false;
	      }

	      // Written directly rather than through printToOutputStream, so the log shows asterisks
	      // instead of the password.
	      out.println( "PASS "+password );
	      log( "R: PASS ********" );

	      line = readFromInputStream( in );
	      if( !line.startsWith("+OK") )
	      {
	        log( "Wrong password， disconnecting");
	        s.close();
	        return false;
	      }
	      
	      printToOutputStream( out, "STAT" );

	      line = readFromInputStream( in );
	      if( !line.startsWith("+OK") ){
	        System.out.println( "Error:"+line );
	        s.close();
	        return false;
	      }
	      // For a STAT reply of "+OK 3 4521", the last space is at index 5, so substring(4,5)
	      // gives "3" messages. This assumes exactly two fields after "+OK"; a non-number makes
	      // parseInt throw, and recvin returns false from the catch.
	      int i = line.lastIndexOf(' ');
	      String numberMessages = line.substring(4,i);
	      log( "You have "+numberMessages+" message(s) in your mailbox");

	      int n = Integer.parseInt( numberMessages );
	      for (int msg = 1; msg<=n; msg++) {
	    	mail_t one_mail = new mail_t();
	        log( "Retreaving message "+msg );
	        printToOutputStream( out, "RETR "+msg );
	        line = readFromInputStream( in );
	        if( !line.startsWith("+OK") ){
	          System.out.println("Error: "+line );
	          s.close();
	          return false;
	        }
	        log(line);
	        line="";
	        log( "**************---------------------------" );
	        
	        boolean in_header = true;
	        line = in.readLine();
	        // Reads body lines until the lone "." terminator. A null from a dropped connection
	        // throws here, and recvin returns false. A ".." line, the byte-stuffed form of a
	        // single dot, is only logged.
	        while(line.compareTo(".")!=0){
	          if( line.compareTo("..")==0 )
	            log( "." );
	          else{
	            log( line );
	            
	            // 处理每行数据: only the header, which ends at the first empty line
	            if( line.equals("") )
	              in_header = false;
	            else if( in_header )
	              processLine( one_mail, line );
	            log( "---------------------------**************" );
	          }
	          line = in.readLine();
	        }

	        // Deletion is sent only after the message has been read fully; the reply to DELE is
	        // read but not checked.
	        if( delete ){
		        printToOutputStream( out, "DELE "+msg );
		        readFromInputStream( in );
	        }	        

	        one_mail.echo();
	        recvMails.add( one_mail );
	      }
	      printToOutputStream( out, "QUIT" );
	      line = readFromInputStream( in );
	      s.close();
	      // Reached only after every message was read and QUIT was answered; each failure path
	      // closes the socket and returns false.
	      return true;

	    } catch (IOException e) {
	      e.printStackTrace();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  // s is still null if the Socket constructor threw, and the catch absorbs that case too.
	  try{ s.close(); }catch( Exception e ){}
	  return false;
  }
  
  //-------------------------------------------------------------
  // 处理收到的一行数据
  //-------------------------------------------------------------
  void processLine( mail_t one_mail, String line )
  {
	  // Lines are trimmed and then matched by case-sensitive prefix. A header seen twice, such as
	  // several Received lines, keeps the last value. Message-ID, MIME-Version and Content-Type
	  // are recognized but stored nowhere, and any other line is ignored.
	  line = line.trim();
	  
	  if( line.startsWith("Received:") )
		  one_mail.Received = line.substring(9).trim();
	  else
	  if( line.startsWith("Date:") )
		  one_mail.Date = line.substring(5).trim();
	  else
	  if( line.startsWith("From:") )
		  one_mail.From = line.substring(5).trim();
	  else
	  if( line.startsWith("To:") )
		  one_mail.To = line.substring(3).trim();
	  else
	  if( line.startsWith("Message-ID:") )
		  ;
	  else
	  if( line.startsWith("Subject:") )
		  one_mail.Subject = line.substring(8).trim();
	  else
	  if( line.startsWith("MIME-Version:") )
		  ;
	  else
	  if( line.startsWith("Content-Type:") )
		  ;
  }
  
  void printToOutputStream( PrintStream out, String s ) throws IOException
  {
	  log( "S : "+s );
      out.println( s );
  }
  
  String readFromInputStream( BufferedReader in ) throws IOException
  {
	  // Returns null at end of stream without logging; callers that then call startsWith on it
	  // throw, which recvin catches.
	  String s = in.readLine();
      if( s != null )
    	  log( "R :"+s );
      
      return s;
  }
  
  // 判断是否有标题为 subject 的邮件
  public boolean isContainSubject( String subject )
  {  
      for( int i=0; i<recvMails.size(); i++ )
      {
    	  // Exact, case-sensitive match against each stored Subject.
    	  if( recvMails.get(i).Subject.equals(subject) )
    		  return true;
      }
      return false;
  }
}
