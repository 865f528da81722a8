/*
 * Builds the exception message from a native error code: codes 1 and 2 get fixed texts, and any
 * other value gives "Error " followed by the number.
 */
package com.braririx.droidviewer.nativecode;

/**
 * Thrown by the Bonjour natives with an error code of the native side, which also reports codes
 * in the reply methods.
 */
public class BonjourException extends Exception {
	public BonjourException(int code)
	{
		super(messageForCode(code));
	}

	/**
	 * The codes are those of the native mDNS side (MDNS_ERR_* in mdns_standin.h).
	 */
	public static String messageForCode(int code)
	{
		switch(code)
		{
			case 1:
				return "Bad parameter";
			case 2:
				return "Out of memory";
			default:
				return "Error " + code;
		}
	}
}
