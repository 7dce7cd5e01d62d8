/*
 * Runs a pool of thread_num worker threads that share one queue. Each worker removes the head and
 * passes it to eat; a false result or an exception counts as lost, and doctorCure is then called
 * with that object. If createKey is overridden, allKeys counts how many queued or in-progress
 * objects share each key, so containsKey and getKeyNum can detect duplicates. Counters for added,
 * eaten and lost objects feed getStatus.
 */
package com.lorsaza.Jutil;

import java.util.Hashtable;
import java.util.Vector;

public abstract class EatAppleMuti {
	static final int LOVE_OLD=1;
	static final int LOVE_NEW=2;		
	private int thread_num=5;
	private int thread_running_num=0;
	private int max_size=100000;	
	private int eat_gap=1;
	private int my_love=LOVE_NEW;
	private long eated_count=0;	
	private long added_count=0;	
	private long losted_count=0;	
	/**
	 * Maps each key to an Int count; the entry is removed when its count drops to 0.
	 */
	private Hashtable allKeys=new Hashtable();
	public abstract boolean eat(Object obj)throws Exception;
	public boolean doctorCure(Object obj) {return true;}	
	/**
	 * With the default null key, addObjKey and removeKey do nothing, so key tracking is off.
	 */
	public String  createKey(Object obj) {return null;}
	public final synchronized boolean containsKey(String Key){
		return allKeys.containsKey(Key);
	}
	public final synchronized int getKeyNum(String Key){
		if(!allKeys.containsKey(Key)){
			return 0;
		}else{
			return ((Int)allKeys.get(Key)).intValue();
		}		
	}
	
	public class Int{
		int num=0;	
		public Int(int n){
			num=n;
		}
		public void add(int n){
			num+=n;
		}
		public int intValue(){
			return num;
		}
	}
	/**
	 * Not synchronized itself; it is only called from addApple, which holds the lock. Adding the
	 * same key twice gives a count of 2.
	 */
	private final boolean addObjKey(String Key){
		if(Key==null){
			return false;
		}          
		if(!allKeys.containsKey(Key)){
			Int key_num=new Int(1);
			allKeys.put(Key,key_num);
		}else{
			Int key_num =(Int)allKeys.get(Key);
			key_num.add(1);
		}
		return true;
	}
	
	private final synchronized boolean removeKey(String Key){
		if(Key==null){
			return false;
		}
		if(!allKeys.containsKey(Key)){
			return false;
		}
	    Int key_num=(Int)allKeys.get(Key);				
		key_num.add(-1);
		if(key_num.intValue()<=0){
			allKeys.remove(Key);
		}				
		return true;
	}

	Vector apples=new Vector();	
	public final boolean _doctorCure(Object obj){
		boolean status=false;
		try{
			status=doctorCure(obj);
			return status;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	public final boolean _eat(Object obj){
		boolean status=false;
		try{		
		  status=eat(obj);		
		  return status;	  
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * added_count counts every non-null call, including rejected ones. When the queue is over
	 * capacity, LOVE_OLD rejects the new object and LOVE_NEW drops the oldest ones along with
	 * their keys; either way the dropped objects count as lost. As in EatApple, the queue can
	 * reach max_size+1 items.
	 */
	public final synchronized boolean addApple(Object obj){
		boolean status=true;
		if(obj==null){
			return true;
		}		
		added_count++;
        switch(my_love){
			case LOVE_OLD:
				 if(apples.size()>max_size){
					 status=false;
					 losted_count++;				
				 }else{
					 apples.add(obj);
					 addObjKey(this.createKey(obj));			
				 }
				 break;
			case LOVE_NEW:
				default:
					if(apples.size()>max_size){	
						 while(apples.size()>max_size){
							removeKey(createKey(apples.remove(0)));
							losted_count++;	
						 }
						status=false;
					}
					apples.add(obj);
					addObjKey(this.createKey(obj));			
		 }		
		return status;
	}
	/**
	 * Removes the head at once, so getAppleCount excludes objects being eaten; getAllEatingApples
	 * reports those.
	 */
	private synchronized Object getAndRemoveApple(){
		Object obj=null;
		if(apples.size()>0){
             obj=apples.elementAt(0);
             apples.remove(0);             
		}		
		return obj;
	}
	private synchronized void add_eated_count(){
		eated_count++;
	}
	private synchronized void add_losted_count(){
		losted_count++;
	}
	/**
	 * thread_num must be set before this runs, and this must run before getAllEatingApples, which
	 * reads mans.
	 */
	public final void start(){
		mans=new OneMan[thread_num];
		for(int i=0;i<thread_num;i++){
			mans[i]=new OneMan(this);
			mans[i].id=i;
			mans[i].start();
		}
	}
	
	/**
	 * Reads each worker's current object without locking, so an object finishing at that moment
	 * may be missed.
	 */
	public final Vector getAllEatingApples(){
		Vector vec=new Vector();
		for (int i=0;i<mans.length;i++){
			if(mans[i].apple!=null)
				vec.add(mans[i].apple);
		}
		return vec;
	}
	OneMan mans[];
	/**
	 * Polls every 500 ms while the queue is empty instead of waiting for a notify.
	 */
	public class OneMan extends Thread{
		  EatAppleMuti eatAppleMuti=null;
		  public OneMan(EatAppleMuti eatAppleMuti){			 
			  this.eatAppleMuti=eatAppleMuti;
		  }
		  public Object apple=null;
		  public int id=-1;
		  public long start_eat_time=0;
		  public void run() {
			while (true){
			  apple=eatAppleMuti.getAndRemoveApple();			  
			  if(apple==null){
				  Sleep(500);
			 }else{
				 thread_running_num++;
				 start_eat_time=System.currentTimeMillis();
				 // _eat returns false when eat throws, so an exception counts as lost, just like a
				 // false result.
				 if(eatAppleMuti._eat(apple)){					
				     add_eated_count();					
			     }else{			    	
			    	 add_losted_count();
				     eatAppleMuti._doctorCure(apple);			
			     }
					
				 // The key is released after success or loss alike, so getKeyNum counts queued
				 // plus in-progress objects.
				 removeKey(createKey(apple));
				 apple=null;
				 start_eat_time=0;			   
				 Sleep(eat_gap);
				 thread_running_num--;
			}
		  }
		}
		private  void Sleep(int m){
			if(m<=0)
				 return;		  
		    try{
		        Thread.sleep(m);
		    }catch(Exception e){
			  e.printStackTrace();
		    }
		}
	}	
	public final void setEatGap(int gap){
		if(gap>=0){
		  eat_gap=gap;
		}
	}
	/**
	 * Has no range check: 0 starts no workers, and a negative value makes start throw when it
	 * creates the array.
	 */
	public final void setThreadNum(int num){
			thread_num=num; 	
	}

	public final void setMaxSize(int max){
		if(max>=1){
			max_size=max;
	    }
	}
	

	public final void setMyLove(int love){
		if(love==LOVE_NEW){
			my_love=LOVE_NEW;
		}else if(love==LOVE_OLD){
			my_love=LOVE_OLD;
		}
	}
    public final long getEatedCount(){
		return eated_count;
	}
    public final long  getLostedCount(){
		return losted_count;
	}
	public final long getAddedCount(){
		return added_count;
	}
	public final int getAppleCount(){
		return apples.size();
	}	
	public final boolean isEmpty(){
		if(apples.size()==0 )
			return true;
		else 
			return false;
	}	
	/**
	 * Example output:
	 * "thread_num=5;eated_count=10;losted_count=0;added_count=12;current_count=2;".
	 */
	public final String getStatus(){
		String status="";
		status+="thread_num="+this.thread_num+";";
		status+="eated_count="+this.getEatedCount()+";";
		status+="losted_count="+this.getLostedCount()+";";
		status+="added_count="+this.getAddedCount()+";";
		status+="current_count="+this.getAppleCount()+";";
		return status;
	}	
	private static void Sleep(int m){
		 if(m<=0)
			 return;
		    try{
		        Thread.sleep(m);
		    }catch(Exception e){
			e.printStackTrace();
		    }
		}
}
