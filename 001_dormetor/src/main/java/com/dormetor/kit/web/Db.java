/*
 * Sends the model's database archive as a download, or, when info=true, its last-modified time as
 * both a Last-Update header and a keys/key XML element. The archive is located on the first call
 * and kept in dbFile for later requests. A readable /var/<model>/<model>.db.zip is preferred;
 * otherwise WEB-INF/<model>.db.zip is resolved under the web application.
 */
package com.dormetor.kit.web;

import com.dormetor.util.Log;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * database file download, or its last update date when info=true
 */
public class Db extends CServlet
{
	/** the db file to retrieve */
	private File dbFile = null;
	
	public Db( )
	{
	}

	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		// Only "true" in any letter case turns info mode on; any other value or no value downloads
		// the file.
		boolean isInfo = request.getParameter( "info" ) != null && request.getParameter( "info" ).equalsIgnoreCase( "true" );
		
		Log.trace( "Db called, info=" + isInfo );
		
		// retrieve db file
		if( dbFile == null  )
		{
			String modelName = getSession().getModel().getId();

			// For a model id "shop" this is /var/shop/shop.db.zip.
			File varFile = new File( "/var/" + modelName + "/" + modelName + ".db.zip" );
			Log.log( "varFile=" + varFile );
			if( varFile.exists() && varFile.canRead() )
			{
				Log.log( "use file in /var" );
				dbFile = varFile;
			}
			else
			{
				Log.log( "use file into classpath" );
				String realPath = this.getServletContext().getRealPath( "WEB-INF/" + modelName + ".db.zip" );
				dbFile =  new File( realPath );
			}

			Log.log( "modelName=" + modelName + ", home=" + System.getProperty( "user.dir" ) + " realPath=" + dbFile );
		}
		
		// Existence is checked on every request, including when dbFile was kept from an earlier
		// call.
		if( !dbFile.exists() )
		{
			writeError( response, "Db file not found" );
			return;
		}

		if( isInfo )
		{
			Date lastUpdate = new Date( dbFile.lastModified() );
			// The header and the XML body carry the same "yyyy-MM-dd HH:mm:ss" text.
			response.addHeader( "Last-Update", Utilities.format( lastUpdate, "yyyy-MM-dd HH:mm:ss" )  );

			PrintWriter writer = this.prepareOutput( response );
			XmlWriter xw = new XmlWriter( writer );
			xw.open( "keys" );
			xw.addEmpty( "key", "last-update", Utilities.format( lastUpdate, "yyyy-MM-dd HH:mm:ss" )  );
			xw.close( "keys"  );
			xw.close();
		}
		else
		{
			response.setContentType( "application/octet-stream" );
			response.setHeader("Content-Disposition","attachment;filename=db.zip");

			// The file length is cast to int for the Content-Length header.
			response.setContentLength( (int)dbFile.length() );
			FileInputStream is = new FileInputStream( dbFile );
			try
			{
				Utilities.copyStream( is, response.getOutputStream() );
			}
			finally
			{
				is.close();
			}

			response.getOutputStream().flush();
			response.getOutputStream().close();
		}
	}
}
