/*
 * Sends raw content over HTTP, taken either from a resource named by src or from one field of a
 * persistent object found by the cclass, cfield and id parameters. The body type defaults to
 * application/binary and can be set by the type parameter, but a field that is not a CDataField is
 * always sent as text/html holding its formatted value in UTF-8. Content is first turned into an
 * input stream, then copied to the response. When no stream results, as with an empty data field,
 * nothing is written; failures are reported through writeError.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CDataField;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * http data content retrieval
 */
public class Data extends CServlet
{
	public Data()
	{
	}

	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		try
		{
			InputStream is = null;
			String contentType = "application/binary";
			if( request.getParameter( "type" ) != null )
			{
				contentType = request.getParameter( "type" );
				// Content asked for as HTML is shown sandboxed, so it runs no script in this origin.
				if( contentType.toLowerCase().contains( "html" ) )
				{
					response.setHeader( "Content-Security-Policy", "sandbox" );
				}
			}

			if( request.getParameter( "src" ) != null )
			{
				// src names a resource below the class path or the working folder: an absolute
				// path or one that climbs out with ".." is refused.
				Path src = Paths.get( request.getParameter( "src" ) ).normalize();
				// Path.startsWith compares whole name elements, so "a/../../x" normalizes to
				// "../x" and is refused, while "a/../b" becomes "b" and is served.
				if( src.isAbsolute() || src.startsWith( ".." ) )
				{
					super.writeError( response, "invalid src " + src );
					return;
				}
				is = Resources.getInputStream( src.toString() );
			}
			else
			{
				System.out.println( "data cclass=" + request.getParameter( "cclass" ) + " cfield=" + request.getParameter( "cfield" ) + " id=" + request.getParameter( "id" ) );

				CSession session = getSession();

				CClass cclass = CClass.get( request.getParameter( "cclass" ) );
				// Stops here when the service check on this class reports false, before any object
				// is looked up.
				if( !isServiceEnabled( request, response, cclass ) ) return;
				CField field = cclass.getFieldAtPath( request.getParameter( "cfield" ) );

				String id = request.getParameter( "id" );
				CObject object = session.get( cclass, id );

				if( object == null )
				{
					super.writeError( response, "Object of class " + cclass + " with id " + id + " not found" );
					return;
				}
				else if( field instanceof CDataField )
				{
					// A data field's value is read by the cfield path and cast to byte[]; a null
					// value leaves is null.
					byte[] content = (byte[])object.getValueAtPath( request.getParameter( "cfield" ) );
					if( content != null )
					{
						is = new ByteArrayInputStream( content );
					}
				}
				else
				{
					// This branch overrides any type parameter, since formatted values are sent as
					// text.
					contentType = "text/html";
					String content = object.getFormattedValue( field );
					is = new ByteArrayInputStream( content.getBytes( "utf8" ) );				
				}
			}

			// With no stream, no status, type or body is set here.
			if( is != null )
			{
				response.setStatus( HttpServletResponse.SC_OK );
				response.setContentType( contentType );

				try
				{
					Utilities.copyStream( is,  response.getOutputStream() );
					response.getOutputStream().flush();
					response.getOutputStream().close();
				}
				finally
				{
					// The source stream is closed even when copying to the response fails.
					is.close();
				}
			}
		}
		catch( Throwable e )
		{
			// Any Throwable, including a failed lookup or cast, becomes an error wrapped with its
			// message.
			super.writeError( response, "Error retrieving data (" + e.getMessage() + ")" );
		}
	}
}
