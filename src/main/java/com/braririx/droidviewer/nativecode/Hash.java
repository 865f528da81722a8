/*
 * Computes message digests of strings with the standard MessageDigest algorithms and formats them
 * as uppercase hex; a native CRC function is exposed too.
 */
package com.braririx.droidviewer.nativecode;

import com.braririx.droidviewer.util.TextUtils;

import java.security.MessageDigest;

public final class Hash {
	public static native int crc(int crc, String data);
	static{System.loadLibrary("cfnative");}
	
	/**
	 * 
	 * @param algorithm MD5, SHA1, SHA256, SHA384, SHA512
	 * @param data
	 * @return hex digest, or null for an unknown algorithm
	 */
	public static String hexDigest(String algorithm, String data)
	{
		byte[] digest = digest(algorithm, data);
		
		if(digest == null)
		{
			return null;
		}
		
		int len = digest.length;
		StringBuilder builder = new StringBuilder(len);
		char[] digits = TextUtils.HEX_DIGITS_UPPER;
		for(int i = 0; i < len; ++i)
		{
			// Shifting then masking with 0x0F drops the sign extension: byte 0xAB (-85) gives high
			// digit A and low digit B.
			int position1 = (digest[i] >> 4) & 0x0F;
			int position2 = digest[i] & 0x0F;
			builder.append(digits[position1]);
			builder.append(digits[position2]);
		}
		return builder.toString();
	}
	
	public static byte[] digest(String algorithm, String data)
	{
		byte[] bytes;
		{
			byte[] ascii = null;
			boolean asciiOnly = true;

			int len = data.length();
			ascii = new byte[len];

			for(int i = 0; i < len; ++i)
			{
				char c = data.charAt(i);
				// Chars up to 255 become one byte each; any char above 255 switches the whole
				// string to UTF-8 bytes.
				if(c > 255)
				{
					asciiOnly = false;
					break;
				}
				ascii[i] = (byte) c;
			}
			
			bytes = (asciiOnly) ? ascii : data.getBytes(TextUtils.UTF8_CHARSET);
		}
		
		try
		{
			MessageDigest digestAlgorithm;
			// Names must match exactly; any other name, or a provider failure, gives null.
			if(algorithm.equals("MD5"))
			{
				digestAlgorithm = MessageDigest.getInstance("MD5");
			}
			else if(algorithm.equals("SHA1"))
			{
				digestAlgorithm = MessageDigest.getInstance("SHA-1");
			}
			else if(algorithm.equals("SHA256"))
			{
				digestAlgorithm = MessageDigest.getInstance("SHA-256");
			}
			else if(algorithm.equals("SHA384"))
			{
				digestAlgorithm = MessageDigest.getInstance("SHA-384");
			}
			else if(algorithm.equals("SHA512"))
			{
				digestAlgorithm = MessageDigest.getInstance("SHA-512");
			}
			else
			{
				return null;
			}
			return digestAlgorithm.digest(bytes);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
