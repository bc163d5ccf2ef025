package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.impl.CSqLiteDataProvider;
import com.dormetor.kit.model.impl.CSqlDataProvider;
import com.dormetor.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Synchronizes the server database with a pushed sqlite database and sends back
 * the resulting database as sqlite.
 */
public class Sync extends CServlet
{
	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		try
		{
			// 1. retrieve the pushed database
			//  - if empty, this is only an update
			// 2. write the database into a new file
			
			// download full database
			File newDb = File.createTempFile( "upload", ".db" );
			FileOutputStream os = new FileOutputStream( newDb );
			try
			{
				Utilities.copyStream( request.getInputStream(), os );  
			}
			finally
			{
				os.close();
			}
			
			boolean updateOnly = newDb.length() == 0;
			CSqlDataProvider sqlProvider = (CSqlDataProvider)getSession().getDataProvider();
			getSession().clearCache();
			
			// update base status by uploaded data
			if( !updateOnly )
			{
				CSqLiteDataProvider sqliteProvider = new CSqLiteDataProvider( newDb.getPath() );
				for( CClass cclass : getSession().getModel().getAllClasses() )
				{
					if( cclass.isStorable() )	
					{
						// The upload is read first, so a missing or unreadable table stops the sync
						// before the server's table is dropped.
						sqliteProvider.query( new CQuery( cclass, null ) );
						sqlProvider.dropTable( cclass );
						CUtilities.duplicate( cclass, sqliteProvider, sqlProvider, true, null );
					}
				}
				
			}
			
			newDb.delete();

			// write updated database final content
			getSession().clearCache();

			// write in sqlite
			String dbFile = File.createTempFile( "new", ".db" ).getPath();
			CSqLiteDataProvider sqliteProvider = new CSqLiteDataProvider( dbFile );
			for( CClass cclass : getSession().getModel().getAllClasses() )
			{
				if( cclass.isStorable() )	
				{
					CUtilities.duplicate( cclass, sqlProvider, sqliteProvider, true, null );
				}
			}

			// push to client
			response.setStatus( HttpServletResponse.SC_OK );
			response.setContentType( "application/binary" );

			FileInputStream is = new FileInputStream( dbFile );
			try
			{
				Utilities.copyStream( is,  response.getOutputStream() );
			}
			finally
			{
				is.close();
				new File( dbFile  ).delete();
			}
		}
		catch( Throwable e )
		{
			super.writeError( response, "Error retrieving data (" + e.getMessage() + ")" );
		}
	}
}
