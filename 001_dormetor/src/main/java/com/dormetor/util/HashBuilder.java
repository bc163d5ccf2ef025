/*
 * Computes the MD5 digest of a string or byte array and returns it as 32 lowercase hex characters.
 * Null or empty input is rejected with IllegalArgumentException.
 */
package com.dormetor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashBuilder {

	public static String hash(String str) {
		if (str == null || str.length() == 0)
			throw new IllegalArgumentException("cannot hash null or empty string");
		// The bytes come from the platform default charset, so non-ASCII text can hash differently
		// on different systems.
		return hash(str.getBytes());
	}
	
	public static String hash(byte[] bytes) { 
		if (bytes == null || bytes.length == 0)
			throw new IllegalArgumentException("cannot hash null or empty bytes");
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder hashString = new StringBuilder();
			for (int i = 0; i < hash.length; ++i) {
				// Bytes are signed, so -1 widens to ffffffff and keeping the last two characters
				// gives ff. A value like 5 gives the single character 5, which is padded to 05.
				String hex = Integer.toHexString(hash[i]);
				if (hex.length() == 1) {
					hashString.append('0');
					hashString.append(hex.charAt(hex.length() - 1));
				} 
				else {
					hashString.append(hex.substring(hex.length() - 2));
				}
			}
			return hashString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new NullPointerException("no md5 encoder found");
		}
	}

	
	public static void main(String[] args) {
		System.out.println("hash toto="+hash("toto"));
		System.out.println("hash toto="+hash("jane.doe@mail.example"));
		System.out.println("hash toto="+hash("jane.doe@mail.example"));
		System.out.println("hash toto="+hash("Coucou tout le monde"));
		System.out.println("hash 00000000000examplesalt="+hash("00000000000examplesalt"));
	}
}
