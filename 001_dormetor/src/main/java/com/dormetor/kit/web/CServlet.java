/*
 * Base servlet of the package. Every instance shares one static CSession, built on the first
 * successful init from context init parameters: connection settings, an optional session class,
 * the model, the join field and an optional authenticator. POST is handed to doGet. Subclasses use
 * the helpers for the request body, authorization checks, gzip-compressed XML or JSON output, XML
 * error responses and file downloads.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CAuthenticator;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CModel;
import com.dormetor.kit.model.CSession;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CServlet
        extends HttpServlet
{
    /**
     * Shared by every subclass and every request; it stays null until staticInit succeeds, so
     * getSession returns null before that.
     */
    private static CSession session;
    /**
     * Set from the join init parameter at startup; CContentServlet reassigns it on each search
     * request.
     */
    protected static String joinField;

    /**
     * Synchronized, with the null check, so only the first servlet to initialise builds the
     * session. A failure drops the half-built session and fails init(), so a later init builds
     * it again.
     */
    private static synchronized void staticInit(ServletContext context) throws ServletException
    {
        if (session == null)
        {
            Log.setLevel(Log.TRACE);

            try
            {
                System.out.println("CServlet.init");

                String host = context.getInitParameter("host");
                String port = context.getInitParameter("port");
                String database = context.getInitParameter("database");
                String user = context.getInitParameter("user");
                String password = context.getInitParameter("password");
                String model = context.getInitParameter("model");
                String sessionClass = context.getInitParameter("session");
                joinField = context.getInitParameter("join");

                System.out.println("host=" + host + " port=" + port + " database=" + database + " user=" + user);
                System.out.println("join field=" + joinField);

                Resources.addResourceFile("calm");
                if (sessionClass != null)
                {
                    // A custom session class needs a constructor taking host, port, database, user
                    // and password as five Strings, in that order.
                    Class clazz = Class.forName(sessionClass);
                    Constructor cons = clazz.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
                    session = (CSession) cons.newInstance(host, port, database, user, password);
                    Log.trace("use custom session " + sessionClass);
                }
                else
                {
                    session = new CSession(host, port, database, user, password);
                }

                // A model ending in xml is parsed from the resources; anything else is taken as a
                // class name and built with its no-argument constructor. A missing model parameter
                // throws here and fails init.
                if (model.endsWith("xml"))
                {
                    session.setModel(CModel.parse(Resources.getInputStream(model)));
                }
                else
                {
                    session.setModel((CModel) (Class.forName(model).newInstance()));
                }
                session.createShema();
                session.setNotificationEnabled(true);

                String authenticator = context.getInitParameter("authenticator");
                // With no authenticator, isServiceEnabled grants every request.
                if (authenticator != null)
                {
                    Log.trace("install authenticator " + authenticator);
                    session.setAuthenticator((CAuthenticator) Class.forName(authenticator).newInstance());
                }
                else
                {
                    Log.trace("no authenticator defined, full access !!");
                }
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
                session = null;
                throw new ServletException("cannot build the session", e1);
            }
        }
    }

    /**
     * Returns true when no authenticator is installed. Otherwise it asks the authenticator,
     * passing the calling servlet's class, the class, all request parameters and whether the
     * connection is secure. On refusal it writes the error response itself, so callers only need
     * to return.
     */
    public boolean isServiceEnabled(HttpServletRequest request, HttpServletResponse
            response, CClass cclass) throws IOException
    {
        CAuthenticator auth = getSession().getAuthenticator();
        boolean enabled = true;
        if (auth != null)
        {
            if (request.isSecure()) System.out.println("secure");

            Map params = request.getParameterMap();

            enabled = auth.isServiceEnabled(getClass(), cclass, params, request.isSecure());

            // The sid and user session attributes are only printed and play no part in the
            // decision.
            String sid = (String) request.getSession().getAttribute("sid");
            System.out.println("sid=" + sid);
            System.out.println("user=" + request.getSession().getAttribute("user"));
        }

        if (!enabled)
        {
            writeError(response, "disabled service " + getClass().getSimpleName() + " for cclass " + cclass.getId());
        }
        return enabled;
    }

    public void init()
            throws ServletException
    {
        staticInit(getServletContext());
    }

    /**
     * POST and GET behave alike, so parameters and bodies work with either method.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws
            IOException, ServletException
    {
        doGet(request, response);
    }

    /**
     * Reads the whole body into memory in 1 KB chunks and decodes it as UTF-8 once at the end, so
     * a multi-byte character split across two chunks still decodes whole. An empty body gives an
     * empty buffer. The request stream is consumed and closed.
     */
    protected StringBuffer readBody(HttpServletRequest request)
            throws IOException
    {
        StringBuffer body = new StringBuffer();
        InputStream input = request.getInputStream();
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        int len = 0;
        while ((len = input.read(buffer)) > -1)
        {
            bytes.write(buffer, 0, len);
        }
        body.append(bytes.toString("UTF-8"));
        input.close();
        Log.trace("BODY=" + body + ", len=" + body.length());

        return body;
    }

    protected static CSession getSession()
    {
        return session;
    }

    protected PrintWriter prepareOutput(HttpServletResponse response)
            throws IOException
    {
        return prepareOutput(response, false);
    }

    /**
     * Sets the content type and charset, with no-cache added for JSON, and marks the body as
     * gzip-encoded. It then sets extra headers given as key, value pairs: ("X-A", "1", "X-B", "2")
     * sets two headers, and an odd count throws on the last key. The caller must close the
     * returned writer, since closing the GZIP stream writes its trailer.
     */
    protected PrintWriter prepareOutput(HttpServletResponse response, boolean json, String... headerKeyValues)
            throws IOException
    {
        if (json)
        {
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Cache-Control", "no-cache");
        }
        else
        {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
        }
        response.setHeader("Content-Encoding", "gzip");

        // extra headers are given as alternating key/value pairs
        for (int i = 0; i < headerKeyValues.length; i += 2)
        {
            response.setHeader(headerKeyValues[i], headerKeyValues[i + 1]);
        }

        GZIPOutputStream zos = new GZIPOutputStream(response.getOutputStream());
        PrintWriter out = new PrintWriter(new OutputStreamWriter(zos,
                "UTF-8"));
        return out;
    }

    protected void writeError(HttpServletResponse response, String msg)
            throws IOException
    {
        // A null message is logged with a fresh Exception so the log shows where it came from, and
        // it is sent as server error.
        Log.log(new StringBuilder().append("writeError : ").append(msg).toString(), msg == null ? new Exception() : null);
        // The status is set before prepareOutput opens the body, while the response is still
        // uncommitted.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        PrintWriter writer = prepareOutput(response);

        CErrorContext error = new CErrorContext();
        error.addError(msg != null ? msg : "server error");
        XmlWriter xml = new XmlWriter(writer);
        error.writeXml(xml);

        xml.close();
    }

    /**
     * Sends a caller-built error context with the same status and gzip XML format as
     * writeError(String).
     */
    protected void writeError(HttpServletResponse response, CErrorContext error)
            throws IOException
    {
        PrintWriter out = prepareOutput(response);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        XmlWriter xml = new XmlWriter(out);
        error.writeXml(xml);
        out.flush();
        out.close();
    }

    protected void writeFile(HttpServletResponse response, File file)
            throws IOException
    {
        // Downloads default to binary/octet-stream.
        writeFile(response, file, "binary/octet-stream");
    }

    /**
     * Copies the file to the response stream and closes the file even when copying fails; the
     * response stream is left open.
     */
    protected void writeFile(HttpServletResponse response, File file,
                             String contentType) throws IOException
    {
        response.setContentType(contentType);
        FileInputStream is = new FileInputStream(file);
        try
        {
            Utilities.copyStream(is, response.getOutputStream());
        }
        finally
        {
            is.close();
        }
    }
}
