package com.lorsaza.Jutil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Sys
{
	/**
	 * The current time in a SimpleDateFormat pattern, with English day and month names; an empty
	 * pattern gives "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getTimeString(String pattern)
	{
		if(pattern==null||pattern.equals(""))pattern="yyyy-MM-dd HH:mm:ss";
		return new SimpleDateFormat(pattern,Locale.ENGLISH).format(new Date());
	}
	/**
	 * Runs the command and returns what it printed; "" when it can't be run.
	 */
	public static String getProcResp(String cmd)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try{
			Process proc=Runtime.getRuntime().exec(cmd);
			InputStream in=proc.getInputStream();
			in.transferTo(out);
			proc.waitFor();
		}catch(Exception e){
			e.printStackTrace();
		}
		return out.toString();
	}
}
