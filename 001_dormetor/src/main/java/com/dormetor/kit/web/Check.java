package com.dormetor.kit.web;

import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Check a transaction of a single unit. The transaction to check is written in the body
 *  of the http call. Errors are written in the answer, otherwise status 200 is returned.
 */
public class Check extends CServlet
{
	public Check()
	{
	}

	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		try
		{
			CSession session = getSession();

			// read transaction in body of http request
			StringBuffer body = readBody( request );

			System.out.println( "received transaction :"  );
			System.out.println( body  );
			CTransaction transaction = CUtilities.parseTransaction( session, body.toString()  );

			if( transaction.getSize() == 0 )
			{
				writeError( response, "Rien \u00e0 v\u00e9rifier" );
			}
			else if( transaction.getSize() > 1 )
			{
				writeError( response, "cannot check more than 1 unit" );
			}
			else
			{
				CErrorContext error = new CErrorContext();
				transaction.check( error );

				// write result
				if( error.hasError() )
				{
					writeError( response, error );
				}
				else
				{
					response.setStatus( HttpServletResponse.SC_OK );
				}
			}
		}
		catch( Throwable e )
		{
			e.printStackTrace();
			writeError( response, e.getMessage()  );
		}
	}
}
