package com.lorsaza.Jutil;

class t_t extends  EatAppleMuti
{
	public t_t()
	{
		// Sixty worker threads.
		this.setThreadNum(60);
	}
	/**
	 * Returns true for every address; reachability is only printed.
	 */
	public boolean eat(Object obj) 
	{
		String ip=(String)obj;
		String x=Sys.getProcResp("ping "+ip);
		// a very short ping output is taken as unreachable
		if(x.length()<32)
			System.out.println("++++++++++++++++error="+ip);
		else
			System.out.println("=="+ip);
		
		return true;
	}
}
