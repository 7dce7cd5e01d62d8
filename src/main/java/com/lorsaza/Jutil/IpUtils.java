/*
 * Checks whether a string is a dotted IPv4 address with four decimal parts of 0 to 255.
 */
package com.lorsaza.Jutil;

public class IpUtils {

	
	// 检测字符串是否为IP格式
	public static boolean isIpFormat(String str)
	{
		try
		{
			// A null str lands in the outer catch and returns false; "1..3.4" fails on its empty
			// part.
			String[] pos = str.split("\\.");
			
			if( pos.length != 4 )
				return false;
			
			for( int i=0; i<4; i++ )
			{
				if( (pos[i].length() > 3) || (pos[i].length() == 0) )
					return false;
				
				try
				{
					int one_i = Integer.parseInt( pos[i] );
					
					if( one_i<0 || one_i>255 )
						return false;
				}
				catch( Exception e )
				{
					return false;
				}
			}
			return true;
		}
		catch(Exception ignoreE)
		{
			ignoreE.printStackTrace();
		}
		
		return false;
	}
}
