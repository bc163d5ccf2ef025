/*
 * Starts an embedded Jetty server that exposes a model file as HTTP services over a database. The
 * constructor splits a user:password@host[:port]/base string, registers the database settings and
 * model as context init parameters, maps the service servlets by class name, and starts the
 * server.
 */
package com.dormetor.kit.util;

import com.dormetor.util.Log;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class CServer {

	public CServer(String model, String url) throws Exception
	{
		// The url must contain a ':' before an '@' and a '/' after it, or substring throws; the
		// login ends at the first ':' and the password at the first '@'.
		String login = url.substring(0, url.indexOf(":"));
		String password = url.substring(url.indexOf(":")+1, url.indexOf("@"));
		String host = url.substring(url.indexOf("@")+1,url.lastIndexOf("/"));
		String base = url.substring(url.lastIndexOf("/")+1, url.length());
		// Port defaults to 8081; for "u:p@dbhost:9090/base" the host becomes "dbhost" and the port
		// "9090".
		String port = "8081";
		if (host.contains(":")) {
			port = host.substring(host.indexOf(":")+1, host.length());
			host = host.substring(0, host.indexOf(":"));
		}
		Log.setLevel(Log.TRACE);
		System.out.println("login="+login+" password=*** host="+host+" port="+port+" base="+base);
		// The parsed port is the one Jetty listens on.
		Server server = new Server(Integer.valueOf(port));
		ServletContextHandler context = new ServletContextHandler(server, "/",
				ServletContextHandler.SESSIONS);
		context.setAttribute("host", "127.0.0.1");
		context.setInitParameter("host", host);
		// The database port passed to the servlets is fixed at 3306, whatever port the url gives.
		context.setInitParameter("port", "3306");
		context.setInitParameter("database", base);
		context.setInitParameter("user", login);
		context.setInitParameter("password", password);
		context.setInitParameter("model", model);
		context.addServlet("com.dormetor.kit.web.CModelServlet", "/model");
		context.addServlet("com.dormetor.kit.web.Query", "/query");
		context.addServlet("com.dormetor.kit.web.Check", "/check");
		context.addServlet("com.dormetor.kit.web.Submit", "/submit");
		context.addServlet("com.dormetor.kit.web.Data", "/data");
		context.addServlet("com.dormetor.kit.web.CContentServlet", "/content");
		context.addServlet("com.dormetor.kit.web.CSearchFormServlet", "/search-form");
		server.setHandler(context);
		server.start();
	}
	
	public static void main(String[] args) throws Exception
	{
		// Any argument count other than two prints usage and exits with status 0.
		if (args.length != 2) {
			System.out.println("CServer : run a model as services on a given base");
			System.out.println("  usage : CServer <model-file> <url>");
			System.out.println("  url : user:password@server[:port]/base");
			System.exit(0);
		}
		new CServer(args[0], args[1]);
	}
}
