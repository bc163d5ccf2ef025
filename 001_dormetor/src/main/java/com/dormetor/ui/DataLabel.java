/*
 * Holds a named data payload with thumbnail bytes and makes the thumbnail image lazily.
 */
package com.dormetor.ui;

import java.awt.Image;

public class DataLabel
{
	public static class DataModel
	{
		private String name;
		private byte[] data;
		private byte[] thumb;
		private Image thumbImage;
		
		public DataModel(String name, byte[] data, byte[] thumb)
		{
			this.name = name;
			this.data = data;
			this.thumb = thumb;
		}
		
		public Image getThumbImage()
		{
			// The image is built on the first request and reused while it stays non-null.
			if (thumbImage == null)
				createThumbImage();
			
			return thumbImage;
		}
		
		private void createThumbImage()
		{
			
		}
	}
}
