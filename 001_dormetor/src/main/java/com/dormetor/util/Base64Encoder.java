package com.dormetor.util;

import java.util.Base64;

/**
 * Encodes bytes to Base64 text and decodes it back; the text has no line breaks.
 */
public class Base64Encoder
{
	public String encode(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Throws IllegalArgumentException if the text is not valid Base64. The padding may be left out.
	 */
	public byte[] decode(String text)
	{
		return Base64.getDecoder().decode(text);
	}
}
