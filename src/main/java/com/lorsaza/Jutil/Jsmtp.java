/*
 * Sends one e-mail over a plain SMTP conversation. The setters fill in the server, credentials,
 * recipient lists, subject, text and HTML bodies and attachment paths. Then sendout connects
 * through JSocket_t, optionally logs in with AUTH LOGIN, sends MAIL FROM and one RCPT TO per
 * address, and streams a MIME message. That message is a multipart/mixed part holding a
 * multipart/alternative part for the text and HTML bodies, followed by each attachment in base64.
 * The recipient setters append to their lists rather than replace them, so calling them twice
 * keeps the earlier addresses.
 */
package com.lorsaza.Jutil;

import java.util.Vector;

public class Jsmtp{
	private String errMsg="";
	private String setErr(String err){
		return "";
	}
	private JSocket_t JSocket;
	private static int SVRBUF=256;
	private String smtpHost="";
	private int smtpPort=25;
	private String username="";
	private String password="";
	private Vector<String> to=new Vector<String>();
	private Vector<String> cc=new Vector<String>();
	private Vector<String> bcc=new Vector<String>();
	private String from="";
	private boolean needAuth=true;
	private String subject="";
	private String body="";
	private String html="";
	private boolean _is_debug=false;
	private Vector<String> fileAffixs=new Vector<String>();
	private int timeout=90;
	private boolean verbose=false;
	private static String getDate()
	{
		// The pattern carries no time-zone field, so the Date header holds only day, date and
		// clock time.
		return Sys.getTimeString("EEE, dd MMM yy HH:mm:ss");
	}
	public void debug(String str)
	{
		if(this._is_debug==false)return;
		System.out.println(str);
	}
	public void debug(char str[],int len)
	{
		if(this._is_debug==false)return;
		System.out.println(new String(str,0,len));
	}
	public void isDebug(boolean status)
	{
		this._is_debug=status;
	}
	public void setSmtpHost(String smtpHost) throws Exception
	{
		this.smtpHost=smtpHost.trim();
	}
	public void setUser(String username, String password)throws Exception
	{
		this.username=username.trim();
		this.password=password.trim();
	}
	public void setTo(String to)throws Exception
	{
		String []temp=to.split(",");
		for(int i=0;i<temp.length;i++)
			this.to.add(stripCRLF(temp[i].trim()));
	}
	public void addTo(String to)throws Exception
	{
		this.to.add(stripCRLF(to.trim()));
	}
	public void setCc(String cc)throws Exception
	{
		String []temp=cc.split(",");
		for(int i=0;i<temp.length;i++)
			this.cc.add(stripCRLF(temp[i].trim()));
	}
	public void addCc(String cc)throws Exception
	{
		this.cc.add(stripCRLF(cc));
	}
	public void setBcc(String bcc)throws Exception
	{
		String []temp=bcc.split(",");
		for(int i=0;i<temp.length;i++)
			this.bcc.add(stripCRLF(temp[i].trim()));
	}
	public void addBcc(String bcc)throws Exception
	{
		this.bcc.add(stripCRLF(bcc));
	}
	public void setTo(String to, String cc, String bcc)throws Exception
	{
		setTo(to);
		setCc(cc);
		setBcc(bcc);
	}
	public void setFrom(String from)throws Exception
	{
		this.from=stripCRLF(from);
	}
	public void setNeedAuth(boolean needAuth)throws Exception
	{
		this.needAuth=needAuth;
	}
	public void setSubject(String subject)throws Exception
	{
		this.subject=stripCRLF(subject);
	}
	public void setBody(String body)throws Exception
	{
		this.body=body;
	}
	public void setHtml(String html)throws Exception
	{
		this.html=html;
	}
	public void addFileAffix(String fileAffix)throws Exception
	{
		fileAffixs.add(fileAffix);
	}
	/**
	 * A null input comes back as null; otherwise every CR and LF is removed wherever it occurs.
	 */
	private static String stripCRLF(String text)
	{
		if(text==null)return text;
		return text.replace("\r","").replace("\n","");
	}
	private String base64_encode(String text)
    {
    	return Base64.encode(text);
    }
    private String base64_encode(byte[] text,int len)
    {
    	return Base64.encode(text,len);
    }
	/**
	 * Runs the whole SMTP dialogue once. Each step throws an exception carrying the server reply
	 * when that reply does not begin with the expected status code. The catch block closes the
	 * socket and the file before rethrowing.
	 */
	public void sendout() throws Exception
	{
		JFile_t fp=new JFile_t();
		JSocket=new JSocket_t(this);
		String R="\r\n";
		String RR="\r\n\r\n";
		try{
			String new_time=System.currentTimeMillis()+"";
			String boundary_1="----=_NextPart_000_"+new_time;
			String boundary_2="----=_NextPart_001_"+new_time;
			
			JSocket.connect(this.smtpHost, this.smtpPort);
			
			String buf=JSocket.readTimed(SVRBUF,this.timeout);
			// indexOf must be 0, so the code has to open the reply: "220 ready" passes, while a
			// reply with 220 further in fails.
			if(buf.indexOf("220")!=0)throw new Exception("sendout,Jsocket,maybe this is not SMTP server\n"+buf);
			
			buf=new String("HELO ")+this.smtpHost+R;
			JSocket.writeTimed(buf,this.timeout);
			buf=JSocket.readTimed(SVRBUF,this.timeout);
			if(buf.indexOf("250")!=0)throw new Exception(new String("sendout,Jsocket,HELO error\n")+buf);
			
			// In AUTH LOGIN the server sends a 334 prompt before the username and before the
			// password. Both are sent in base64, and 235 means the login was accepted.
			if(this.needAuth==true){
				buf="AUTH LOGIN"+R; 
				JSocket.writeTimed(buf,this.timeout);
				buf=JSocket.readTimed(SVRBUF,this.timeout);
				if(buf.indexOf("334")!=0)throw new Exception(new String("sendout,Jsocket,AUTH LOGIN error\n")+buf);
				
				buf=base64_encode(this.username);
				buf=buf+R; 
				JSocket.writeTimed(buf,this.timeout);
				buf=JSocket.readTimed(SVRBUF,this.timeout);
				if(buf.indexOf("334")!=0)throw new Exception(new String("sendout,Jsocket,AUTH LOGIN error username '")+this.username+"'\n"+buf);
				
				buf=base64_encode(this.password);
				buf=buf+R; 
				JSocket.writeTimed(buf,this.timeout);
				buf=JSocket.readTimed(SVRBUF,this.timeout);
				if(buf.indexOf("235")!=0)throw new Exception(new String("sendout,Jsocket,AUTH LOGIN error password\n")+buf);
			}
			
			buf="MAIL FROM: <"+this.from+">"+R;
			JSocket.writeTimed(buf,this.timeout);
			buf=JSocket.readTimed(SVRBUF,this.timeout);
			if(buf.indexOf("250")!=0)throw new Exception(new String("sendout,Jsocket,MAIL FROM error\n")+buf);
			
			int i=0;
			// To, Cc and Bcc addresses all become RCPT TO commands. Bcc addresses appear only here
			// and never in the headers written below.
			for(i=0;i<to.size();i++){
				buf=new String("RCPT TO: <")+to.get(i)+">"+R;
				JSocket.writeTimed(buf,this.timeout);
				buf=JSocket.readTimed(SVRBUF,this.timeout);
				if(buf.indexOf("250")!=0)throw new Exception(new String("sendout,Jsocket,RCPT to error\n")+buf);
			}
			for(i=0;i<cc.size();i++){
				buf=new String("RCPT TO: <")+cc.get(i)+">"+R;
				JSocket.writeTimed(buf,this.timeout);
				buf=JSocket.readTimed(SVRBUF,this.timeout);
				if(buf.indexOf("250")!=0)throw new Exception(new String("sendout,Jsocket,RCPT cc error\n")+buf);
			}
			for(i=0;i<bcc.size();i++){
				buf=new String("RCPT TO: <")+bcc.get(i)+">"+R;
				JSocket.writeTimed(buf,this.timeout);
				buf=JSocket.readTimed(SVRBUF,this.timeout);
				if(buf.indexOf("250")!=0)throw new Exception(new String("sendout,Jsocket,RCPT bcc error\n")+buf);
			}
			
			buf="DATA"+R;
			JSocket.writeTimed(buf,this.timeout);
			buf=JSocket.readTimed(SVRBUF,this.timeout);
			if(buf.indexOf("354")!=0)throw new Exception(new String("sendout,Jsocket,DATA error\n")+buf);
			
			// Each address is used both as the quoted display name and as the angle-bracket
			// address.
			buf="From: "+"\""+this.from+"\""+" <"+this.from+">"+R;
			if(to.size()>=1){
				buf+="To: ";
				// The loop stops one address short so that the last address ends with CRLF instead
				// of ";". With two addresses the first gets ";" and the second gets CRLF. An empty
				// list skips the whole header.
				for(i=0;i<to.size()-1;i++){
					buf+="\""+to.get(i)+"\""+" <"+to.get(i)+">"+";";
				}
				buf+="\""+to.get(i)+"\""+" <"+to.get(i)+">"+R;
			}
			if(cc.size()>=1){
				buf+="Cc: ";
				for(i=0;i<cc.size()-1;i++){
					buf+="\""+cc.get(i)+"\""+" <"+cc.get(i)+">"+";";
				}
				buf+="\""+cc.get(i)+"\""+" <"+cc.get(i)+">"+R;
			}
			String tmp=getDate();
			buf+=new String("Date: ")+tmp+R;
			buf+=new String("Subject: ")+this.subject+R;
			buf+="X-Mailer: SMailer"+R;
			buf+="X-Priority: 3"+R;
			buf+="MIME-Version: 1.0"+R; 
			// The boundary parameter goes on a continuation line that starts with a tab, which
			// folds it into the same header.
			buf+="Content-type: multipart/mixed;"+R+"	"+"boundary=\"";
			buf+=boundary_1+"\"" +RR;
			buf+="This is a multi-part message in MIME format."+RR;
			JSocket.writeTimed(buf,this.timeout);
			
			// The first part of the outer mixed message is itself a multipart/alternative holding
			// the text and HTML versions.
			buf="--"+boundary_1+R;
			buf+="Content-Type: multipart/alternative; "+R+"	"+"boundary=\"";
			buf+=boundary_2+"\""+RR;
			JSocket.writeTimed(buf,this.timeout);
			
			//body
			if(!this.body.equals("")){
				buf="--"+boundary_2+R;
				buf+="Content-Type: text/plain; "+R+"	charset=gb2312"+R;
				buf+="Content-Transfer-Encoding: 8bit"+RR;
				JSocket.writeTimed(buf,this.timeout);
				
				// Doubles a dot at the start of any line, so a body line of "." is sent as ".."
				// and is not taken as the end of DATA.
				buf=body.replaceAll("(?m)^\\.", "..")+RR;
				// Longer text goes out in 512-character writes: 1300 characters become 0-512,
				// 512-1024 and 1024-1300.
				if(buf.length()>512){
					for(int ii=0;ii<buf.length();ii+=512){
						JSocket.writeTimed(buf.substring(ii,ii+512>buf.length()?buf.length():ii+512),this.timeout);
					}
				}else 
					JSocket.writeTimed(buf,this.timeout);
			}
			//body end
			
			//html
			if(!this.html.equals("")){
				buf="--"+boundary_2+R;
				buf+="Content-Type: text/html; "+R+"	charset=gb2312"+R;
				buf+="Content-Transfer-Encoding: 8bit"+RR;
				JSocket.writeTimed(buf,this.timeout);
				
				buf=html.replaceAll("(?m)^\\.", "..")+RR;
				if(buf.length()>512){
					for(int ii=0;ii<buf.length();ii+=512){
						JSocket.writeTimed(buf.substring(ii,ii+512>buf.length()?buf.length():ii+512),this.timeout);
					}
				}else 
					JSocket.writeTimed(buf,this.timeout);
			}
			//html end
			
			buf="--"+boundary_2+"--"+R;
			// Closes the inner alternative part before any attachment starts. It is sent even when
			// both the body and the HTML are empty.
			JSocket.writeTimed(buf,this.timeout);
			
			for(i=0;i<fileAffixs.size();i++){
				fp=new JFile_t();
				fp.open(fileAffixs.get(i));
				
				String filename="";
				// Scans back to the last '\' or '/' so that "C:\docs\a.txt" gives "a.txt". A path
				// with no separator is used whole once j reaches 0.
				for(int j=fileAffixs.get(i).length()-1;j>=0;j--){
					if(fileAffixs.get(i).charAt(j)=='\\' || fileAffixs.get(i).charAt(j)=='/'){
						filename=fileAffixs.get(i).substring(j+1,fileAffixs.get(i).length());
						break;
					}else if(j==0){
						filename=fileAffixs.get(i);
					}
				}
				
				filename=stripCRLF(filename);
				buf="--"+boundary_1+R;
				buf+="Content-Type: application/octet-stream; "+R+"	name=\"";
				buf+=filename;
				buf+="\""+R;
				buf+="Content-Disposition: attachment; "+R+"	filename=\"";
				buf+=filename;
				buf+="\""+R;
				buf+="Content-Transfer-Encoding: base64"+RR;
				JSocket.writeTimed(buf,this.timeout);
				
				// 57 input bytes encode to exactly 76 base64 characters, so each written line
				// stays within the MIME line-length limit.
				byte []p=new byte[57];
				int num=0;
				
				while(fp.feof()==false){
					num=fp.read(p);
					if(num==-1)break;
					
					buf=base64_encode(p,num);
					JSocket.writeTimed(buf+R,this.timeout);
				}
				fp.close();
			}
			// Closes the outer boundary, then a line holding only "." ends DATA. The 250 reply
			// that follows means the server accepted the message.
			buf=R+"--"+boundary_1+"--"+R+"."+R;
			JSocket.writeTimed(buf,this.timeout);
			buf=JSocket.readTimed(SVRBUF,this.timeout);
			if(buf.indexOf("250")!=0)throw new Exception(new String("sendout,Jsocket,DATA error\n")+buf);
			
			buf="QUIT"+R;
			JSocket.writeTimed(buf,this.timeout);
			buf=JSocket.readTimed(SVRBUF,this.timeout);
			// QUIT must be answered with 221, or the send still counts as failed after the message
			// was accepted.
			if(buf.indexOf("221")!=0)throw new Exception(new String("sendout,Jsocket,DATA error\n")+buf);
			
			JSocket.close();
		}catch(Exception e){
			// Closes the socket and the attachment file on any failure, then passes the same
			// exception on to the caller.
			JSocket.close();
			fp.close();
			throw e;
		}
            		
	}
}
