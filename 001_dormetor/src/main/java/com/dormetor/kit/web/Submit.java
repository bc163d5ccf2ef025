package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.util.XmlWriter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * execute a transaction. transaction is written in the body of the http call. 
 * result is written in the answer as xml.
 */
public class Submit extends CServlet
{
	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		try
		{
			CSession session = getSession();

			// read transaction in body of http request
			StringBuffer body = readBody( request );

			System.out.println( "------------- received transaction :"  );
			System.out.println( body  );
			CTransaction transaction = CUtilities.parseTransaction( session, body.toString()  );
			if( transaction.getSize() == 0 )
			{
				writeError( response, "Empty transaction not allowed" );
				return;
			}
			
			// find cclass which is written
			CClass cclass = transaction.getTransactionUnit( 0 ).getObject().getCClass();
			if( !isServiceEnabled( request, response, cclass ) )
			{
				return;
			}

			// execute transaction
			session.runTransaction( transaction );

			// write result
			PrintWriter out = prepareOutput( response );
			response.setStatus( HttpServletResponse.SC_OK );

			XmlWriter xml = new XmlWriter( out );
			transaction.writeResult( xml );
			xml.close();
			System.out.println( "+++++++++++++ transaction ecrite :"  );
		}
		catch( Throwable e )
		{
			e.printStackTrace();
			// Bytes already sent cannot be taken back; unsent ones are dropped so that the error is
			// the only body.
			if( !response.isCommitted() )
			{
				response.resetBuffer();
				writeError( response, e.getMessage()  );
			}
		}
	}
}
