package com.lorsaza.Jutil;

public class Base64
{
	public static String encode(String text)
	{
		return java.util.Base64.getEncoder().encodeToString(text.getBytes());
	}
	/**
	 * The Base64 text of the first len bytes of b.
	 */
	public static String encode(byte[] b,int len)
	{
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(b,len));
	}
}
