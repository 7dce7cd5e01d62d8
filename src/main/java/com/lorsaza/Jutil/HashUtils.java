/*
 * Static helpers that read typed values from Hashtables with String values, and convert such
 * tables to and from a flat "key=value;" text. Getters without a default cast the value and parse
 * it, so a missing key or non-numeric text throws. Getters with a default return it only when the
 * key is absent; a present but unparseable value still throws.
 */
package com.lorsaza.Jutil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class HashUtils {
	
	/**
	 * Returns true when the key is absent or maps to null.
	 */
	public static boolean  isNullValue(Hashtable hash,String key){
		if(hash.containsKey(key)&&hash.get(key)!=null)
		{
			return false;
		}
		return true;
	}
	
	public static float  getFloat(Hashtable hash,String key){			
		   return Float.parseFloat((String)hash.get(key))  ;		
	}
	public static float  getFloat(Hashtable hash,String key,float default_value){			
		if(hash.containsKey(key))
		   return Float.parseFloat((String)hash.get(key))  ;
		else{
			return default_value;
		}
	}
	public static double  getDouble(Hashtable hash,String key){			
		   return Double.parseDouble((String)hash.get(key))  ;		
	}
	public static double  getDouble(Hashtable hash,String key,double default_value){			
		if(hash.containsKey(key))
		   return Double.parseDouble((String)hash.get(key))  ;
		else{
			return default_value;
		}
	}
	
	public static int  getInt(Hashtable hash,String key){			
		   return Integer.parseInt((String)hash.get(key))  ;		
	}
	public static int  getInt(Hashtable hash,String key,int default_value){			
		if(hash.containsKey(key))
		   return Integer.parseInt((String)hash.get(key));
		else{
			return default_value;
		}
	}
	public static long  getLong(Hashtable hash,String key,long default_value){			
		if(hash.containsKey(key))
		   return Long.parseLong((String)hash.get(key));
		else{
			return default_value;
		}
	}
	
	public static long  getLong(Hashtable hash,String key){			
		   return Long.parseLong((String)hash.get(key));	
	}
	public static String  getString(Hashtable hash,String key){			
	   return (String)hash.get(key);	
    }
	public static String  getString(Hashtable hash,String key,String default_value){			
		if(hash.containsKey(key))
		   return (String)hash.get(key);
		else{
			 return default_value;
		}
	}	
 /**
  * Pairs come out in the table's iteration order, not insertion order, and every pair is followed
  * by gap, the last one included. Values are cast to String, so any other value type throws.
  */
 public static String toSimpleString(Hashtable  hash,String gap,String equal){	           		
			StringBuffer retb=new StringBuffer();
		    Set set=hash.keySet();
		    Iterator it=set.iterator();
		    while(it.hasNext()){
		    	  String key=(String)it.next();
		    	  retb.append(key);
		    	  retb.append(equal);
		    	  retb.append((String)hash.get(key));
		    	  retb.append(gap);
		    }		  	    	    
		    return retb.toString();
     }	 
public static String toSimpleString(Hashtable hash,String gap){
	  return  toSimpleString(hash,gap,"=");  
}
 public static String toSimpleString(Hashtable hash){
   return 	toSimpleString(hash,";");
  }
 
 // gap is used as a regular expression by split
 public static Hashtable fromSimpleString(String info,String gap,String equal){
	 Hashtable hash=new Hashtable();
     // Blank segments and segments without equal are skipped. The key is the text before the first
     // equal, so "a=b=c" gives key a and value "b=c"; a later duplicate key overwrites an earlier
     // one.
     String [] info_items = info.split(gap);
     for(int i=0;i<info_items.length;i++){
    	 if(!info_items[i].trim().equals("")){
    		 int pos=info_items[i].indexOf(equal);
    		 if(pos!=-1){
    			String key =info_items[i].substring(0, pos);
    			String value =info_items[i].substring(pos+equal.length());    			
    			hash.put(key, value);
    		 }
    	 }  
     }
	 
	 return hash;
 } 
 public static Hashtable fromSimpleString(String info,String gap){
	  return  fromSimpleString(info,gap,"=");
 }
 public static Hashtable fromSimpleString(String info){
   return fromSimpleString(info,";");
  }  
 
 public static void main(String argv[]){
	 // Splitting on ";" yields empty pieces, which are skipped, so only a1 and b are parsed; they
	 // print back as pairs that each end in ";".
	 Hashtable ha =HashUtils.fromSimpleString(";;a1=222;b=323;;;");
	 String   ret= HashUtils.toSimpleString(ha);	
	 System.out.println(ret);
 }
}
