/*
 * Holds the parts of one mail message as strings and prints the Received, Date, From, To and
 * Subject fields, each in quotes, to stdout.
 */
package com.lorsaza.Jutil;

class mail_t
{
	String Received = "";
	String Date = "";
	String From = "";
	String To = "";
	String Subject = "";
	String Text = "";
	String Html = "";
	String all = "";
	public void echo()
	{
		String line = "";
		line += "Received===" + "'"+Received+"'" +"\n";
		line += "Date===" + "'"+Date+"'" +"\n";
		line += "From===" + "'"+From+"'" +"\n";
		line += "To===" + "'"+To+"'" +"\n";
		line += "Subject===" + "'"+Subject+"'" +"\n";
		System.out.println(line);
	}
}
