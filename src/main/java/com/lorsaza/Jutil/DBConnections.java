/*
 * Keeps one lazily opened JDBC connection per registered name and runs SQL over it. The static
 * tables filled by add hold the driver class, URL, user, password and properties for each name.
 * getInstance builds and caches one instance per name, and the constructor copies the settings at
 * that moment, so add must run for a name before its first getInstance. Each query method opens
 * the connection on demand through getConnection and runs the SQL on a fresh Statement. It then
 * records success or the exception message in last_error, and after a failure drops the connection
 * if the driver reports it closed, so the next call reconnects.
 */
package com.lorsaza.Jutil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DBConnections{
	public String DriverName;
	public String url;
	public String user;
	public String password;
	/**
	 * Set to empty after each successful call, to the exception message after a failure, and to
	 * "no connect" when no connection could be opened.
	 */
	public String last_error = "";
	public Properties property = null;
	/**
	 * Shared by every query method of this instance; null means not opened yet or dropped after
	 * close or a failure.
	 */
	public Connection conn = null;	    
	public final boolean writeEnable = true;
	private String name="-1";
	public static int ins_i=0;
	/**
	 * Holds instances in creation order; getRandomIns cycles through this list by index.
	 */
	public static Vector<DBConnections> all_ins=new Vector<DBConnections>();  
	public static Hashtable instances=new Hashtable();  
	/**
	 * These per-name tables are written by add and read only once, by the constructor.
	 */
	public static Hashtable DriverNames=new Hashtable();
	public static Hashtable urls=new Hashtable();   
	public static Hashtable users=new Hashtable();  
	public static Hashtable passwords=new Hashtable(); 
	public static Hashtable properties=new Hashtable();
	/**
	 * Copies the settings registered for name; a name never passed to add leaves these fields
	 * null.
	 */
	private DBConnections(String name){	
		this.name=name;		
		this.DriverName = (String)DriverNames.get(name);
		this.url = (String)urls.get(name);
		this.user = (String)users.get(name);
		this.password = (String)passwords.get(name);
		
		this.property = (Properties)properties.get(name);
	}   
	/**
	 * Calling add again for a name replaces its table entries, but an instance already created
	 * keeps the values it copied.
	 */
	public static void add(String Name,String DriverName,String url,String user,String password,Properties property){
		DriverNames.put(Name, DriverName);
		urls.put(Name, url);
		users.put(Name, user);
		passwords.put(Name, password);
		 // An empty Properties is stored so getConnection can always put user and password into
		 // it.
		 if(property==null) property=new Properties();
		properties.put(Name, property);
	}
	/**
	 * Synchronized so two threads asking for the same new name cannot create two instances for it.
	 */
	public static synchronized DBConnections getInstance(String name){		
		DBConnections connect = null;
		if (instances.containsKey(name+"")) {
			connect = (DBConnections) instances.get(name+"");     
		} else {
			connect = new DBConnections(name);
			all_ins.add(connect);
			instances.put(name+"", connect);
		}
		return connect;
	}
	  // hands out the created instances in turn
	  public static synchronized DBConnections getRandomIns(){	 
		  // The index is advanced before reading, so with 3 instances successive calls return
		  // indexes 1, 2, 0, 1 and so on; with one instance it resets to 0 each time, and with
		  // none get(0) throws.
		  ins_i++;
		  if(ins_i>=all_ins.size()) ins_i=0;
		  return all_ins.get(ins_i);		 
	  }

	private void setLastError(String error) {
		this.last_error = error;
	}

	private void clearLastError() {
		this.last_error = "";
	}

	public String getLastError() {
		return this.last_error;
	} 
	/**
	 * Opens the connection only when conn is null: it loads the driver class by name, instantiates
	 * it reflectively and connects through it directly rather than through DriverManager. On
	 * failure it returns null, with the message in last_error.
	 */
	public synchronized Connection getConnection() {			
		if(conn==null){
		      try {
		    	  System.out.println("dbinfo: connect__"+url);
		        Driver driver = (Driver) Class.forName(this.DriverName).newInstance();
		          // This Properties object is the same one held in the static properties table for
		          // this name, so the credentials are written there as well.
		          property.put("user",this.user); 
		         property.put("password",this.password);
		    	       conn = driver.connect(url,property);
		    	       clearLastError();
		     }catch(Exception e){
		    	this.setLastError(e.getMessage());
		    	conn = null;
		    	 e.printStackTrace();	     
		     } 	   
		}	   
	    return conn;		
	}
	/**
	 * Locks the same monitor as the synchronized query methods, so a close waits for a running
	 * query to finish.
	 */
	public void close(){
		synchronized(this){
		  _close();
		}
	}
	// drops a connection that the server has closed, so the next call reconnects
	private void  _check_close(){
		 if(conn!=null){						
			try{
			    if(this.conn.isClosed()){
			    	conn=null;
			    	// Callers of this method are all synchronized, so the two-second pause also
			    	// blocks every other caller of this instance.
			    	Thread.sleep(2000);
			    }
			}catch(Exception e){
		    	this.setLastError(e.getMessage());
		    	conn = null;
		    	 e.printStackTrace();	  
			}				
		 }		  
	}
	/**
	 * conn is cleared even when close throws, so the next getConnection opens a fresh connection.
	 */
	private void  _close(){
		 if(conn!=null){			
			try{
				conn.close();
				conn=null;
				
			}catch(Exception e){
				conn=null;
				 e.printStackTrace();	  
			}				
		 }		  
	}	 	
	/**
	 * Runs the SQL with executeUpdate and returns the driver's update count, or -1 when there is
	 * no connection or anything throws.
	 */
	public  synchronized  int executequery(String sql){
		int rs =-1;
		try {	
		   conn = getConnection();
		   if (conn == null) {				
				this.setLastError("no connect");
				return -1;
		    }else{			
		    	Statement psmt = conn.createStatement();				
		    	 try{
		    	 rs=psmt.executeUpdate(sql);				
		    	 }finally{
				 // Closing in finally releases the Statement even when executeUpdate throws.
				 psmt.close();		
		    	 }
				 psmt=null;			
				clearLastError();
				return rs;
		
          }
		} catch (Exception e) {
		  this.setLastError(e.getMessage());
		  System.out.println(sql);
		  e.printStackTrace();
		  // Only a connection that the driver reports closed is dropped; one that is still open is
		  // reused by the next call.
		  _check_close();
		}
		return -1;
	}   	       
	/**
	 * Reads only the first row into a map of column name to string value. It returns an empty
	 * Hashtable when there are no rows, and null when there is no connection or anything throws.
	 */
	public synchronized  Hashtable query(String sql,int mode){	
		Hashtable result = new Hashtable();
		Statement psmt = null;
		ResultSet rs = null;
		try {		
		   conn = getConnection();
		   if (conn == null) {					
				this.setLastError("no connect");
				return null;
		    }else{				
				 psmt = conn.createStatement();				
				 rs = psmt.executeQuery(sql);				 
				 ResultSetMetaData rsmt = rs.getMetaData();				 
				 if(rs.next()){
					 for(int i=1;i<=rsmt.getColumnCount();i++){
						// Appending "" turns an SQL NULL into the string "null"; a repeated column
						// name keeps the later column's value.
						result.put(rsmt.getColumnName(i),rs.getString(i)+"");
					 }						
				 }	
				 clearLastError();
           }
		} catch (Exception e) {
		  this.setLastError(e.getMessage());
		  System.out.println(sql);
		  e.printStackTrace();
		  _check_close();
		  return null;
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(psmt!=null)
					psmt.close();
				rs = null;
				psmt=null;
			}catch(SQLException ex){
				System.out.println(sql);
			   ex.printStackTrace();         
					
			}
		}
		return result;
	}	   	    
	/**
	 * Returns every row as a Hashtable built as in the single-row query. It gives an empty Vector
	 * for no rows, and null when there is no connection or anything throws.
	 */
	public  synchronized  Vector query(String sql){	
		Vector vec = new Vector();
		Statement psmt = null;
		ResultSet rs = null;
		try {		
		   conn = getConnection();
		   if (conn == null) {					
				this.setLastError("no connect");
				return null;
		    }else{				
				 psmt = conn.createStatement();				
				 rs = psmt.executeQuery(sql);				 
				 ResultSetMetaData rsmt = rs.getMetaData();				
				 while(rs.next()){
					 Hashtable ht = new Hashtable();
					 for(int i=1;i<=rsmt.getColumnCount();i++){
						ht.put(rsmt.getColumnName(i),rs.getString(i)+"");
					 }						
					 vec.add(ht);
				 }	
				 clearLastError();
				 return vec;
           }
		} catch (Exception e) {
		  this.setLastError(e.getMessage());
		  System.out.println(sql);
		  e.printStackTrace();
		  _check_close();
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(psmt!=null)
					psmt.close();
				rs = null;
				psmt=null;
			}catch(SQLException ex){
			}
		}
		// Reached only after an exception, because a successful run returns inside the try.
		return null;
	}	
	
	/**
	 * Collects the first column of each row as a long; JDBC getLong yields 0 for an SQL NULL.
	 */
	public  synchronized  Vector<Long> queryListLong(String sql){	
		Vector<Long> vec = new Vector<Long>();
		Statement psmt = null;
		ResultSet rs = null;
		try {		
		   conn = getConnection();
		   if (conn == null) {					
				this.setLastError("no connect");
				return null;
		    }else{				
				 psmt = conn.createStatement();				
				 rs = psmt.executeQuery(sql);				 
				 while(rs.next()){					
					 vec.add(rs.getLong(1));
				 }	
				 clearLastError();
				 return vec;
           }
		} catch (Exception e) {
		  this.setLastError(e.getMessage());
		  System.out.println(sql);
		  e.printStackTrace();
		  _check_close();
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(psmt!=null)
					psmt.close();
				rs = null;
				psmt=null;
			}catch(SQLException ex){
			}
		}
		return null;
	}	
	
	/**
	 * Collects the first column of each row; unlike query, an SQL NULL is added as a null element,
	 * not as "null".
	 */
	public  synchronized  Vector<String> queryListString(String sql){	
		Vector<String> vec = new Vector<String>();
		Statement psmt = null;
		ResultSet rs = null;
		try {		
		   conn = getConnection();
		   if (conn == null) {					
				this.setLastError("no connect");
				return null;
		    }else{				
				 psmt = conn.createStatement();				
				 rs = psmt.executeQuery(sql);				 
				 while(rs.next()){					
					 vec.add(rs.getString(1));
				 }	
				 clearLastError();
				 return vec;
           }
		} catch (Exception e) {
		  this.setLastError(e.getMessage());
		  System.out.println(sql);
		  e.printStackTrace();
		  _check_close();
		}finally{
			try{
				if(rs!=null)
					rs.close();
				if(psmt!=null)
					psmt.close();
				rs = null;
				psmt=null;
			}catch(SQLException ex){
			}
		}
		return null;
	}	
}
