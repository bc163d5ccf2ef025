/*
 * An empty public class that declares no fields, methods or supertypes.
 */
package com.dormetor.kit.web;

public class CActionServlet
  {
  }
