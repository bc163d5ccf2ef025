/*
 * Performs one HTTP or HTTPS request at a time and keeps the response body, status code and
 * content encoding of the latest request in instance fields, which getStatus, getContent and
 * getContentAsString read afterwards. Giving the constructor a PKCS#12 file installs a
 * client-certificate socket factory as the JVM-wide default for every later HttpsURLConnection,
 * not only for this instance. Every fetch overload ends in fetch(URL, InputStream).
 */
package com.dormetor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class URLFetcher {
	/**
	 * HTTP status values for callers to compare with getStatus().
	 */
	public final static int SERVER_ERROR = 500; 
	public final static int REQUEST_OK = 200; 
	private static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Raw response bytes as received, still compressed when the server applied gzip or deflate;
	 * decoding happens in getContentAsString.
	 */
	private byte[] content;
	private int status;
	private String encoding;
	

	public URLFetcher() throws Exception {
		this( null, null );
	}
	
	/**
	 * When pkcs12 is given, password must be non-null, because it opens both the key store and its
	 * private keys. The trust-manager argument is null, so the default trust managers decide which
	 * servers are accepted.
	 */
	public URLFetcher( File pkcs12, String password ) throws Exception {
		if( pkcs12 != null ) {
		    KeyStore keystore = KeyStore.getInstance("PKCS12");
	        FileInputStream is = new FileInputStream( pkcs12 );
	        try {
	        	keystore.load( is, password.toCharArray() );
	        } finally {
	        	is.close();
	        }
        
	        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
	        keyManagerFactory.init(keystore, password.toCharArray());
        
	        SSLContext context = SSLContext.getInstance("TLS");
	        context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
        
	        SSLSocketFactory factory = context.getSocketFactory();
        
	        // A static setter: it affects all HTTPS connections opened later in this JVM.
	        HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
	}

	public void fetch( String url ) throws Exception {
		fetch( new URL( url ) );
	}

	public void fetch( URL url ) throws Exception {
		fetch( url, (InputStream) null );
	}
	
	/**
	 * The body is sent as UTF-8 bytes; a null or empty body means nothing is written.
	 */
	public void fetch( URL url, String body ) throws Exception {
	 	ByteArrayInputStream is = null;
	 	if( body != null && body.length() > 0 ) 
	 		is = new ByteArrayInputStream( body.getBytes("utf8") );
	 	fetch( url, is );
	}

	public void fetch( URL url, InputStream body ) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Advertising gzip and deflate means the stored content may arrive compressed; encoding
		// records which, if any.
		conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		conn.setDoInput( true );
		conn.setDoOutput( true );
		conn.connect();
		if( body != null ) {
			// Asking for the output stream turns HttpURLConnection's default GET into a POST;
			// without a body the request stays a GET.
			OutputStream os = conn.getOutputStream();
			Utilities.copyStream( body, os );
			os.close();
		}
		encoding = conn.getContentEncoding();
		System.out.println("encoding="+encoding);
		status = conn.getResponseCode();
		try {
			// getInputStream throws for error statuses such as 404 or 500, so the catch reads the
			// error stream instead and rethrows only when there is none.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utilities.copyStream( is, os );
			is.close();
			os.close();
			content = os.toByteArray();
		} catch( Exception e ) { // error
			InputStream is = conn.getErrorStream();
			if( is == null ) throw e;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			Utilities.copyStream( is, os );
			is.close();
			os.close();
			content = os.toByteArray();
 		}
	}

	public int getStatus() {
		return status;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	/**
	 * gzip and deflate are unpacked; any other encoding is decoded as UTF-8 as received.
	 */
	public String getContentAsString() throws Exception {
		// Matching is exact and case-sensitive, so a header value such as "GZIP" falls through to
		// plain UTF-8 decoding of the raw bytes.
		if( encoding != null && ( encoding.equals("gzip") || encoding.equals("deflate") ) ) {
			 InputStream is = new ByteArrayInputStream( content );
			 is = encoding.equals("gzip") ? new GZIPInputStream( is ) : new InflaterInputStream( is );
			 ByteArrayOutputStream os = new ByteArrayOutputStream();
			 Utilities.copyStream( is, os );
			 is.close();
			 os.close();
			 return new String( os.toByteArray(), "utf8" );
		}
		return new String( content, "utf8" );
	}

	/**
	 * Manual check that performs three requests with a client key store and discards the
	 * responses.
	 */
	public static void main( String args[] ) {
		try {
			URLFetcher f = new URLFetcher( new File("/Users/devuser/dev/iphone/EBoss/Resources/iboss.pkcs12"), "<KEYSTORE_PASSWORD>" );
			f.fetch( "http://203.0.113.10:8080/iboss/query?cclass=User&id=3" );
			f.fetch( "http://www.google.fr" );
			f.fetch( "https://203.0.113.20:8443/iboss/query?cclass=User&id=12" );
		} catch( Exception e ) {
			e.printStackTrace();
		}		
	}
}
