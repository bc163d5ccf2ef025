/*
 * Holds raw image bytes and an optional size; the one-argument constructor leaves width and height
 * at -1, and the array is kept as given.
 */
package com.dormetor.kit.template.style;

/**
 * some raw data for images
 */
public class CImage
{
	private int width,height;
	private byte[] content;
	
	public CImage(byte[] content) {
		this(content,-1,-1);
	}
	
	public CImage(byte[] content,int width,int height)
	{
		this.content=content;
		this.width=width;
		this.height=height;
	}
	
	public byte[] getBytes() {
		return content;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
}
