/*
 * Fetches or creates the HTTP session on each request, prints and then replaces the toto
 * attribute, and prints whether the session is new.
 */
package com.dormetor.kit.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CAuthServlet
  extends CServlet 
{

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		HttpSession session = request.getSession();
		
		// Prints null on a session's first request and paf on later ones within the same session.
		System.out.println("att toto="+session.getAttribute("toto"));
		session.setAttribute("toto", "paf");
		
		System.out.println("new session="+session.isNew());
	}
}
