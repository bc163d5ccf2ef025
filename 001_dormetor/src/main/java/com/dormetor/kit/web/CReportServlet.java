/*
 * Produces a report file for an optional target object and sends it as binary. Subclasses map
 * report ids to helpers through getDocHelper. doGet reads the body as the configuration, resolves
 * the optional target and builds or parses the configuration object. It then lets the helper check
 * it, calls edit and streams the resulting file.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.misc.report.CReportHelper;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CReportServlet
  extends CServlet
{
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    // Read first, the body holds the serialized configuration; it is parsed only when the helper
    // has a configuration class.
    StringBuffer body = readBody(request);
    
    String cclassId = request.getParameter("cclass");
    String objectId = request.getParameter("id");
    String reportId = request.getParameter("reportId");
    
    System.out.println("cclass=" + cclassId + ", id=" + objectId + ", reportId=" + reportId);
    
    if (reportId == null)
    {
      writeError(response, "reportId shoud be set");
      return;
    } 
    
    CReportHelper report = getDocHelper(reportId);
    if (report == null)
    {
      writeError(response, "unknown report " + reportId);
      return;
    }
    
    CClass configClass = report.getConfigClass();
    
    CObject target = null;
    // A target is fetched only when both cclass and id are given; otherwise edit receives a null
    // object list.
    if ((cclassId != null) && (objectId != null))
    {
      // Resolves the class through CClass.get, not through the session model. The authenticator
      // must allow the class before the object is read.
      CClass cclass = CClass.get(cclassId);
      if (!isServiceEnabled(request, response, cclass)) return;
      target = getSession().get(cclass, objectId);
      System.out.println("target=" + target);
      
      if (target == null)
      {
        writeError(response, "Objet de type " + cclassId + " : " + objectId + " introuvable");
        return;
      } 
    } 
    
    CObject config = null;
    if (configClass != null)
    {
      // An empty body yields a blank configuration object, while a non-empty one that fails to
      // parse yields an error.
      if (body.length() > 0)
      {
        try
        {
          config = CUtilities.parseCustomObject(configClass, body.toString());
        }
        catch (Exception e)
        {
          writeError(response, "Erreur lors de la lecture des paramètres");
          e.printStackTrace();
          return;
        } 
      }
      else
      {
        config = new CObject(configClass);
      } 
    }
    
    // config is still null when the helper has no configuration class; a non-null result is sent
    // back as the error body.
    CErrorContext error = report.checkConfig(config, null);
    if (error != null)
    {
      writeError(response, error);
      return;
    } 
    
    List<CObject> objects = target == null ? null : Collections.singletonList(target);
    
    File file = report.edit(config, objects, new ProgressHandler(-1));
    writeFile(response, file);
  } 
  
  protected abstract CReportHelper getDocHelper(String reportId);
}
