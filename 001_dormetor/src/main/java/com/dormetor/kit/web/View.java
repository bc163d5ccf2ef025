/*
 * Writes an HTML page with a form holding one table row per field of the requested class. Each row
 * has the field name in one cell and an input element from createInput in the next. Output goes
 * through XmlWriter onto a UTF-8 writer wrapping the response stream, starting with the doctype.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Writes an html form listing the fields of the requested cclass.
 */
public class View extends CServlet
{
	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = new PrintWriter( new OutputStreamWriter( response.getOutputStream(), "UTF-8") );
		

		CClass cclass = CClass.get( request.getParameter( "cclass" ) );

		XmlWriter xml = new XmlWriter( out, "<!doctype html>" );

		xml.open( "html" );
		xml.open( "body" );
		xml.open( "form" );		
		xml.open( "table" );

		List<CField> fields = cclass.getAllFields();
		for( CField field : fields )
		{
			xml.open( "tr" );
			xml.add( "td", field.getName() );
			
			xml.open( "td" );
			createInput( xml, field );
			xml.close( "td" );
			
			xml.close( "tr" );
		}
		xml.close( "table" );
		xml.close( "form" );
		xml.close( "body" );
		xml.close( "html" );

		// The PrintWriter buffers, so it must be flushed for the page to reach the response.
		out.flush();
		out.close();
	}

	/**
	 * Writes an empty input element with no attributes taken from the field.
	 */
	private void createInput( XmlWriter xml, CField field )
	{
		xml.open( "input" );
		xml.close( "input" );
	}
}
