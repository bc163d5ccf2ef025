/*
 * Renders the objects of one model class as HTML or PDF through a template. doGet checks the
 * request parameters, resolves the template id and gathers objects in one of four ways: a new
 * blank object, one object by id, a search built from request fields and the join field, or a
 * query with an XML filter taken from the body. It then optionally pages the objects and hands
 * them to an HTML or PDF writer. Any exception becomes an error response.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.kit.template.CClassTemplate;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.CTemplateParser;
import com.dormetor.kit.template.element.PTable;
import com.dormetor.kit.template.html.CHtmlWriter;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.kit.view.search.SearchFactory;
import com.dormetor.kit.view.search.SearchTemplate;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CContentServlet
  extends Query
{
  /**
   * Template ids that skip the file lookup: getTemplate builds a one-table list template or a
   * class template for them.
   */
  public static final String DEFAULT_LIST_TEMPLATE = "__LIST";
  public static final String DEFAULT_OBJECT_TEMPLATE = "__OBJECT";
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
	long start = System.currentTimeMillis();
	try
	{
		// The body is read first; it is only used as the XML filter of a plain query, and an empty
		// body means no filter.
		StringBuffer filterStr = readBody(request);
		
		String templateId = request.getParameter("template");
		if (templateId == null)
		{
		  writeError(response, "no template given");
		  return;
		}
		
		if ((!templateId.equals(DEFAULT_LIST_TEMPLATE)) && (!templateId.equals(DEFAULT_OBJECT_TEMPLATE)))
		{
		  // A custom id becomes a relative path, and normalizing rejects ids that climb out: ../x
		  // turns into templates/../x.xml, which normalizes to x.xml and no longer starts with the
		  // templates element.
		  templateId = "templates/" + templateId + ".xml";
		  if (!Paths.get(templateId).normalize().startsWith("templates"))
		  {
			  writeError(response, "template " + templateId + " not found");
			  return;
		  }
		  // The template must exist as a resource even when getTemplate later reads a file from
		  // the model directory instead.
		  if (Resources.getInputStream(templateId) == null)
			{
			  writeError(response, "template " + templateId + " not found");
			  return;
			} 
		}
		
		boolean isPdf = (request.getParameter("type") != null) && (request.getParameter("type").equalsIgnoreCase("pdf"));
		
		// Minus one marks an absent value, and paging happens only when both are given; a
		// non-numeric value throws NumberFormatException, which the outer catch turns into an
		// error response.
		int offset = -1;
		int size = -1;
		if (request.getParameter("offset") != null) offset = Integer.parseInt(request.getParameter("offset"));
		if (request.getParameter("size") != null) size = Integer.parseInt(request.getParameter("size"));
		
		String cclassId = request.getParameter("cclass");
		if (cclassId == null)
		{
		  writeError(response, "no cclass given");
		  return;
		}
		
		boolean editable = true;
		if (request.getParameter("editable") != null) editable = Boolean.parseBoolean(request.getParameter("editable"));
		
		boolean create = false;
		if (request.getParameter("create") != null) create = Boolean.parseBoolean(request.getParameter("create"));
		
		String id = request.getParameter("id");
		
		boolean search = false;
		if (request.getParameter("search") != null) search = Boolean.parseBoolean(request.getParameter("search"));
		
		CClass cclass = getSession().getModel().getCClass(cclassId);
		if (cclass == null)
		{
		  writeError(response, "cclass with id " + cclassId + " not found");
		  return;
		}
		
		if (!isServiceEnabled(request, response, cclass)) return;
		
		CObjectSet objects = null;
		if (create)
		{
		  objects = new CSimpleObjectSet(new CObject(cclass));
		}
		else 
		{
		  if (id != null)
		  {
			System.out.println("cclass="+cclass+", id="+id);
			CObject object = getSession().get(cclass, id);
			
		    if (object == null)
		    {
		      writeError(response, "object with id " + id + " not found");
		      return;
		    } 
		    objects = new CSimpleObjectSet(object);
		  }
		  else
		  {
		    if (search)
		    {
		      CFilter filter = getFilter(cclass, request);
		      // Overwrites the static join field shared by every CServlet subclass with the same
		      // init parameter staticInit reads, then wraps the field filter in a join filter on
		      // it.
		      joinField = getServletContext().getInitParameter("join");
		      filter = new CJoinFilter(cclass, joinField, filter);
		      
		      objects = getSession().query(cclass, filter);
		    }
		    else
		    {
			  CFilter filter = null;
			  if (filterStr.length() > 0) filter = CFilter.readXml(filterStr.toString());
			  
		      objects = getSession().query(cclass, filter);
		    }
		  }
		}
		
		System.out.println("found " + objects.size() + " object(s) matching request");
		
		List<CObject> objs = objects.toList();
		int count = objs.size();
		
		response.setContentType(isPdf ? "application/pdf" : "text/html");
		response.setCharacterEncoding("UTF-8");
		
		response.setHeader("count", String.valueOf(count));
		if (isPdf)
		{
		  // Keeps the text after the last slash without .xml, so templates/invoice.xml gives
		  // invoice.pdf, and __LIST, having no slash, gives __LIST.pdf.
		  String filename = templateId.substring(templateId.lastIndexOf("/") + 1).replace(".xml", "") + ".pdf";
		  response.setHeader("Content-Disposition", "attachment ; filename=" + filename);
		}
		// With no matches nothing is written after the headers, so the body stays empty.
		if (count > 0)
		{
		  if ((offset != -1) && (size != -1))
		  {
			// Clamps the end to the list size: 25 objects with offset 20 and size 10 give
			// subList(20, 25); an offset past the end, or a negative one, throws and ends in the
			// error response.
			int endOffset = Math.min(objs.size(), offset + size);
		    objs = objs.subList(offset, endOffset);
		  } 
		  
		  CWriter writer = null;
		  if (isPdf)
		  {
		    writer = new CPdfWriter("pouf", response.getOutputStream(), CWriter.CTemplateOrientation.PORTRAIT);
		  }
		  else
		  {
		    PrintWriter w = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "utf-8"));
		    writer = new CHtmlWriter(w, false);
		    
		    ((CHtmlWriter)writer).setServices(getServletContext().getInitParameter("services"));
		    ((CHtmlWriter)writer).setEditable(editable);
		  }
		  
	      CTemplate template = getTemplate(cclass, templateId);
	      
	      // The helper passes any non-null object it is given to the HTML writer through
	      // setObject; with the PDF writer the instanceof test makes it do nothing.
	      CTemplateListener helper = new CTemplateAdapter()
	      {
	        public void prepareObject(CWriter writer, CObject object)
	        {
	          if ((object != null) && ((writer instanceof CHtmlWriter))) ((CHtmlWriter)writer).setObject(object);
	        }
	      };
	      template.addHelper(helper);
	      
	      writer.writeTemplate(template, null, objs);
	      writer.close();
		}
		
		Log.trace("content done in "+(System.currentTimeMillis()-start)/1000d+"s");
	}
	catch (Exception e)
	{
	  // Every failure above, parsing errors included, is reported here as one error response.
	  // Bytes already sent cannot be taken back; unsent ones are dropped so that the error is the
	  // only body.
	  if (!response.isCommitted())
	  {
	    response.resetBuffer();
	    super.writeError(response, "Error during Content retrieval : " + e.getMessage());
	  }
	  e.printStackTrace();
	} 
  }
  
  /**
   * Built-in ids get fresh in-memory templates. Other ids are looked up as files under /var/ plus
   * the model id, so templates/a.xml in model m becomes /var/m/templates/a.xml. A missing or
   * unreadable file falls back to parsing the relative id, which the log line describes as using
   * the resources.
   */
  public static CTemplate getTemplate(CClass cclass, String templateId) throws Exception
  {
    if (templateId.equals(DEFAULT_LIST_TEMPLATE))
    {
      CTemplate template = new CTemplate();
      PTable table = new PTable();
      template.add(table);
      return template;
    } 
    if (templateId.equals(DEFAULT_OBJECT_TEMPLATE)) return new CClassTemplate(cclass);
    
    CTemplateParser parser = new CTemplateParser();
    File base = new File("/var/" + getSession().getModel().getId());
    File f = new File("/var/" + getSession().getModel().getId() + "/" + templateId);
    // Canonical paths resolve .. and links, and requiring the base plus a separator rejects
    // escapes such as ../../etc as well as siblings such as /var/m2 for base /var/m.
    if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
    {
      throw new IOException("template " + templateId + " not found");
    }
    if ((!f.exists()) || (!f.canRead()))
    {
      Log.trace("no custom template at "+f.getAbsolutePath()+", use resources");
      return parser.parse(templateId);
    }
    
    Log.trace("use template found at "+f.getAbsolutePath());
    return parser.parse(f.getAbsolutePath());
  }
  
  protected CFilter getFilter(CClass cclass, HttpServletRequest request)
  {
    SearchTemplate template = SearchFactory.getInstance().getSearchTemplate(cclass);
    List<String> fields = template.getFields();
    
    HashMap<String, String> map = new HashMap<>();
    for (String field : fields)
    {
      String val = request.getParameter(field);
      // Null and whitespace-only values are dropped; kept values are stored untrimmed, keyed by
      // field name.
      if ((val != null) && (val.trim().length() > 0))
      {
        map.put(field, val);
      }
    } 
    return template.createFilter(map, null);
  } 
}
