/*
 * Runs a single consumer thread that passes queued objects, one at a time, to the subclass's eat.
 * Producers call addApple, which appends to the queue and wakes the thread if it is waiting. run
 * peeks at the head, calls eat, and removes the head only after eat returns. When eat throws,
 * tooth_status turns false and _doctorCure calls doctorCure every try_cure_gap ms until it returns
 * true, while the same object is retried. A pause flag stops eating, and clearing it wakes the
 * thread if it is waiting.
 */
package com.lorsaza.Jutil;

import java.util.Properties;
import java.util.Vector;

public abstract class EatApple extends Thread{
	static final int LOVE_OLD=1;
	static final int LOVE_NEW=2;	
	private Properties prop=new Properties();
	private boolean isPause=false;
    private boolean isWait=true;
	private int max_size=1000;	
	private int try_cure_gap=1000;
	private int eat_gap=1;
	private int my_love=LOVE_NEW;
	private boolean tooth_status=true;
	private int eated_count=0;	
	/**
	 * The counter is compared before it is incremented, so with the default 5 an object is dropped
	 * on its seventh consecutive failure.
	 */
	private int one_apple_err_max=5;
   
	Vector apples=new Vector();
	public abstract boolean eat(Object seedcase)throws Exception ;
	public abstract boolean doctorCure();
	
	public final boolean toothStatus(){
		return tooth_status;
	}
	// retries doctorCure until it reports recovery
	private boolean _doctorCure(){
		try{
		while(!tooth_status){
		   tooth_status=doctorCure();
		   Sleep(try_cure_gap);
		}
		return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * A null argument is ignored and returns true; false means the queue was already over
	 * capacity. Because the check uses >, the queue can reach max_size+1 items: LOVE_NEW trims to
	 * max_size and then appends.
	 */
	public final synchronized boolean addApple(Object seedcase){
		boolean status=true;
		if(seedcase==null){
			return true;
		}
        switch(my_love){
			case LOVE_OLD:
				 if(apples.size()>max_size){
					 status=false;
				 }else{
					 apples.add(seedcase);
				 }
				 break;
			case LOVE_NEW:
				default:
					if(apples.size()>max_size){
						 while(apples.size()>max_size){
							apples.remove(0);
						 }
						status=false;
					}
					apples.add(seedcase);
		 }
		// isWait starts true. Notify does nothing while paused; resuming notifies.
		if(isWait()){
			Notify();
		}
		return status;
	}
	/**
	 * Peeks without removing, so the object being eaten still counts in getAppleCount until
	 * removeSeedcase. When the queue is empty it waits, and wait releases the lock so addApple can
	 * run.
	 */
	private synchronized Object getApple(){
		Object seedcase=null;
		if(apples.size()>0){
             seedcase=apples.elementAt(0);
		}else{
			Wait();
			if(apples.size()>0){
	             seedcase=apples.elementAt(0);
			}else{
				System.out.println("xixihaha getApple \u4e0d\u53ef\u80fd\u554a");
			}
		}		
		return seedcase;
	}
	private synchronized void removeSeedcase(){
		
		try{
		 if(apples.size()>0){
			apples.remove(0);
		 }else{
			System.out.println("xixihaha removeSeedcase \u4e0d\u53ef\u80fd\u554a");
		 }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	  /**
	   * isEated decides whether a new object is fetched; while it stays false, the same object is
	   * retried on the next pass.
	   */
	  public final void run() {
		  Object apple=null;
		  boolean isEated=true;
		  int one_apple_err=0;
	   while (true) {
		   if(isEated){
			  apple=getApple();
			  isEated=false;
			  one_apple_err=0;
		   }
		// The pause check comes after fetching, so an object already taken stays held while
		// paused.
		if(isPause()){
			 Sleep(200);
			 continue;
		}
		if(toothStatus()){
		  try{		  
			 eat(apple);
			 removeSeedcase();
			 isEated=true;
			 eated_count++;
		  }catch(Exception e){
			tooth_status=false;
			e.printStackTrace();
			isEated=false;
			// give up on an apple that keeps failing
			if(one_apple_err++>one_apple_err_max){
				removeSeedcase();
				isEated=true;
			}
			_doctorCure();
		  }
		}else{
			// Reached only when doctorCure threw inside _doctorCure, leaving tooth_status false;
			// the held object is then removed without being eaten, and curing is tried again.
			try{
				removeSeedcase();
				isEated=true;
				 _doctorCure();
			 }catch(Exception e){
				 e.printStackTrace();
			 }
		}
		// Default gap is 1 ms; a gap of 0 skips sleeping.
		Sleep(eat_gap);
	  }
	}
	
	public final void setEatGap(int gap){
		if(gap>=0){
		  eat_gap=gap;
		}
	}
	public final void setMaxSize(int max){
		if(max>=1){
			max_size=max;
	    }
	}
	
	// LOVE_OLD drops new apples when full, LOVE_NEW drops the oldest ones
	public final void setMyLove(int love){
		if(love==LOVE_NEW){
			my_love=LOVE_NEW;
		}else if(love==LOVE_OLD){
			my_love=LOVE_OLD;
		}
	}
	public final void setTryCureGap(int gap){
		if(gap>=1){
			try_cure_gap=gap;
		}
	}
	
	public final void setOneAppleErrMax(int max){
		if(max>=1){
			one_apple_err_max=max;
		}
	}
	
	
	public final int getEatedCount(){
		return eated_count;
	}
	public final int getAppleCount(){
		return apples.size();
	}
	private synchronized void Wait(){
		try{
		   // isWait stays true until a Notify clears it, so every addApple until then calls
		   // Notify.
		   isWait=true;
		   wait();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private synchronized void Notify(){
		if(isPause()){
			return;
		}
		try{
		   isWait=false;
		   notify();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	 private void Sleep(int m){
		 if(m<=0)
			 return;
		    try{
		        Thread.sleep(m);
		    }catch(Exception e){
			e.printStackTrace();
		    }
		}
	private synchronized boolean isWait(){
		return isWait;
	}
	 private synchronized boolean isPause(){
			return isPause;
	 }
	public final void setPause(boolean p){
		pause(p);
	}
	 private synchronized void pause(boolean p){
		   isPause=p;		
		   if(!p && isWait && apples.size()>0){
			   Notify();
		   }
	}
	public final String getProperty(String key){
		return prop.getProperty(key);
	}
	public final Object setProperty(String key,String value){
		return prop.setProperty(key,value);
	}

}
