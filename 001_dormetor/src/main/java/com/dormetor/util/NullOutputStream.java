/*
 * Output stream that discards every byte written to it.
 */
package com.dormetor.util;

import java.io.IOException;
import java.io.OutputStream;

public class NullOutputStream extends OutputStream
{
  public void write(int b) throws IOException
  {
  }
}
