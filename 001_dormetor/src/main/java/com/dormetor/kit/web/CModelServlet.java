/*
 * Streams the session model, as archived by archiveModel, to the client as a download named
 * model.zip, then flushes and closes the response stream.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CModel;
import com.dormetor.util.Log;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CModelServlet
  extends CServlet
{
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    Log.log("model asked");
    
    // Headers are set before the archive is written, since writing the body commits them.
    response.setContentType("application/octet-stream");
    response.setHeader("Content-Disposition", "attachment;filename=" + "model.zip");
    
    CModel model = getSession().getModel();
    model.archiveModel(response.getOutputStream());
    
    response.getOutputStream().flush();
    response.getOutputStream().close();
  } 
}
