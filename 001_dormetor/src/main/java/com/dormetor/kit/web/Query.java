/*
 * Answers object queries for the class named by cclass, writing results as XML, or JSON when
 * json=true. With an id, one object is fetched and written; otherwise an optional XML filter from
 * the body is wrapped in a CJoinFilter when it reaches beyond the class, the query runs with an
 * optional order, a full-text match may narrow the set, and offset/limit paging is applied. The
 * count passed to prepareOutput is taken before paging, so it is the total number of matches.
 * depth sets how deep objects are written, and data=true includes data content.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFullTextFilter;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.util.JSonWriter;
import com.dormetor.util.Log;
import com.dormetor.util.XmlWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Retrieval of one or more persistent objects of a given cclass.
 */
public class Query extends CServlet
{
	@Override
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
	{
		long start = System.currentTimeMillis();

		CSession session = getSession();
		try
		{	
			// read filter stored in body
			StringBuffer body = readBody( request );

			String cclassId = request.getParameter( "cclass" );
			String id = request.getParameter( "id" );
			int offset = 0;
			// -1 means no paging; "limit" is read after "size", so it wins when both are given.
			int limit = -1;
			if( request.getParameter( "offset" ) != null )
			{
				offset = Integer.parseInt( request.getParameter( "offset" )  );
			}

			if( request.getParameter( "size" ) != null )
			{
				limit = Integer.parseInt( request.getParameter( "size" )  );
			}
			
			if( request.getParameter( "limit" ) != null )
			{
				limit = Integer.parseInt( request.getParameter( "limit" )  );
			}

			String order = request.getParameter( "order" );
			String reverse = request.getParameter( "reverse" );
			String match = request.getParameter( "match" );

			// -1 is passed through to CUtilities.write when depth is absent.
			int depth = (request.getParameter( "depth" ) != null ? Integer.parseInt( request.getParameter( "depth" ) ): -1 );
			boolean withData = request.getParameter( "data" ) != null && request.getParameter( "data" ).equalsIgnoreCase( "true" );

			System.out.println( "cclass=" + cclassId + " id=" + id + " joinField=" + joinField + " data=" + withData  );

			boolean isJSon = request.getParameter( "json" ) != null && request.getParameter( "json" ).equalsIgnoreCase( "true" );

			// parse filter from read xml
			CFilter filter = null;
			if( body.length() > 0 )	
			{
				System.out.println( "FILTER:\n"+body  );
				filter = CFilter.readXml( body.toString()  );
			}

			// build cobject selection and return result as string
			CClass cclass = CClass.get( cclassId );
			if( cclass == null )
			{
				writeError( response, "unknown cclass, waiting for cclass param" );
				return;
			}

			if( !isServiceEnabled( request, response, cclass ) )
			{
				return;
			}

			if( id != null )
			{
				// An id such as "12-3" is looked up as "12|3".
				id = id.replace( "-", "|" );

				// return only a single object
				Log.log( "id (" + id + ") is set, write recurse" );
				CObject obj = session.get( cclass, id );
				// The count is "0" or "1" depending on whether the object exists.
				PrintWriter out = prepareOutput( response, isJSon, "count", ( obj == null ? "0" : "1" ) );

				XmlWriter writer = isJSon ? new JSonWriter( out ) :  new XmlWriter( out );
				if( obj != null )
				{
					CUtilities.write( obj, writer, depth );
				}

				writer.close();
			}
			else
			{
				// query required cclass instances

				if( filter != null && !filter.isOnlyOn(  cclass ) )
				{
					// With join conditions, the wrapper gets a null join field and copies the
					// conditions; otherwise the join field comes from the filter or, failing that,
					// from joinField.
					if( filter.getJoinConditions() != null )
					{
						// this filter should be managed by the join filter
						CJoinFilter jf = new CJoinFilter( cclass, null, filter );
						jf.setJoinConditions( filter.getJoinConditions() );
						filter = jf;
					}
					else
					{
						String join = filter.getJoinField();
						if( join == null )
						{
							join = joinField;
						}

						filter = new CJoinFilter( cclass, join, filter );
					}
				}

				CQuery query = new CQuery( cclass, filter );
				if( order != null )
				{
					// Boolean.parseBoolean gives false for anything but "true", so the order stays
					// ascending unless reverse=true.
					boolean rev = ( reverse != null ? Boolean.parseBoolean( reverse ) : false );
					query.setOrderField( cclass.getField( order ), rev );
				}

				CObjectSet set = session.query( query );
				Log.trace( "found " + set.size() + " matching request" );

				if( match != null ) 
				{
					// The full-text match is combined with the query filter and applied to the set
					// after the query has run.
					CFilter f = new CFilter( new CFullTextFilter( match ) );
					if( filter != null )	
					{
						f.add( filter );
					}
					set.setFilter( f );
				}
				List<CObject> objs = set.toList();

				// Counted before paging, so clients get the total match count.
				int count = objs.size();
				PrintWriter out = prepareOutput( response, isJSon, "count", String.valueOf( count ) );

				XmlWriter writer = null;
				if( isJSon )
				{
					writer = new JSonWriter( out );
				}
				else
				{
					writer = new XmlWriter( out );
				}

				if( limit != -1 )
				{
					// With 10 objects, offset 8 and limit 5, endOffset is 10 and 2 objects are
					// sent; with offset 15, both bounds become 10 and the list is empty.
					int endOffset = Math.min( objs.size(), offset + limit );
					objs = objs.subList( Math.min( offset, endOffset ), endOffset );
				}
				
				CUtilities.write( objs, cclass, writer, depth, withData );

				writer.close();
			}

			System.out.println( "write done" );
		}
		catch( Exception e )
		{
			// Bytes already sent cannot be taken back; unsent ones are dropped so that the error is
			// the only body.
			if( !response.isCommitted() )
			{
				response.resetBuffer();
				writeError( response, e.getMessage()  );
			}
			e.printStackTrace();
		}
		// Timing is logged whether or not an error occurred.
		Log.trace( "query done in " + ( System.currentTimeMillis() - start ) / 1000.0 + "s" );
	}
}
