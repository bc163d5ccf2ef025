/*
 * Writes the search form of one model class as UTF-8 XML. doGet checks the cclass parameter
 * against the session model, loads the templates from search-templates.xml into the shared
 * SearchFactory, and writes the template of that class.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.view.search.SearchFactory;
import com.dormetor.kit.view.search.SearchTemplate;
import com.dormetor.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CSearchFormServlet
    extends CServlet
{
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        try
        {
            String cclassId = request.getParameter("cclass");
            if (cclassId == null)
            {
                writeError(response, "cclass parameter not found");
                return;
            }

            CClass cclass = getSession().getModel().getCClass(cclassId);
            if (cclass == null)
            {
                writeError(response, "CClass with id '" + cclassId + "' not found");
                return;
            }

            // The template file is parsed and added on every request, before the lookup below, so
            // the factory holds the templates even on the first call.
            SearchFactory.getInstance().addTemplates(SearchTemplate.parse("search-templates.xml"));

            response.setCharacterEncoding("UTF-8");
            PrintWriter writer = new PrintWriter(
                new OutputStreamWriter(response.getOutputStream() ,"utf8"));
            XmlWriter xml = new XmlWriter(writer, null);
            // getSearchTemplate picks the template of the class, and write serializes it through
            // the XmlWriter into the UTF-8 writer, which is then flushed and closed.
            SearchFactory.getInstance().write(SearchFactory.getInstance().getSearchTemplate
                (cclass), xml);
            writer.flush();
            writer.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Bytes already sent cannot be taken back; unsent ones are dropped so that the error
            // is the only body.
            if (!response.isCommitted())
            {
                response.resetBuffer();
                writeError(response, e.getMessage());
            }
        }
    }
}
