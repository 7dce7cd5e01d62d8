package com.lorsaza.Jutil.telnet.proto;

/**
 * The telnet options (0 to 39) that Telnet handles itself: locally NAOHTD (12), TTYPE (24),
 * NAWS (31) and TSPEED (32); from the remote side ECHO (1) and SGA (3).
 */
public class OPT {
	public static boolean[] implocopts = new boolean[40];
	public static boolean[] impremopts = new boolean[40];
	static {
		implocopts[12] = implocopts[24] = implocopts[31] = implocopts[32] = true;
		impremopts[1] = impremopts[3] = true;
	}
}
