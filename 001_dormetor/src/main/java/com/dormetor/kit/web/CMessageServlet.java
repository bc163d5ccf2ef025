/*
 * Sends a create, delete or update notification for one object through a MessageManager. doGet
 * checks the cclass, type and id parameters and builds the manager on first use from the host init
 * parameter. It then asks the shared session to build the message and sends it; failures become
 * error responses.
 */
package com.dormetor.kit.web;

import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.message.Message;
import com.dormetor.kit.model.message.MessageListener;
import com.dormetor.kit.model.message.MessageManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CMessageServlet
  extends CServlet
{
  private MessageManager messageManager;
  
  public enum MessageType
  {
    /**
     * The int codes, not the names, are what createMessage receives.
     */
    CREATE(0), DELETE(1), UPDATE(2);
    
    private int type;
    
    private MessageType(int type)
    {
      this.type = type;
    } 
    
    public int getType()
    {
      return this.type;
    } 
  } 
 
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    try
    {
      String cclassId = request.getParameter("cclass");
      if (cclassId == null)
      {
        writeError(response, "no cclass given");
        return;
      } 
      
      String type = request.getParameter("type");
      MessageType mtype = null;
      if (type == null)
      {
        writeError(response, "no type given");
        return;
      } 
      try
      {
        // Upper-casing lets update or Update match UPDATE; an unknown name makes valueOf throw,
        // and the request is refused.
        mtype = MessageType.valueOf(type.toUpperCase());
      }
      catch (Exception e)
      {
        writeError(response, "type " + type + " is not valid");
        return;
      } 
      
      String id = request.getParameter("id");
      if (id == null)
      {
        writeError(response, "no id given");
        return;
      } 
      
      String oldId = request.getParameter("oldId");
      // Without oldId the message carries the same id twice.
      if (oldId == null) oldId = id;
      
      // The lock makes concurrent first requests build a single manager, and its listener ignores
      // incoming messages.
      synchronized (this)
      {
      if (this.messageManager == null)
      {
        String host = getServletContext().getInitParameter("host");
        this.messageManager = new MessageManager(host, null);
        this.messageManager.addMessageListener(new MessageListener()
        {
          public void messageReceived(Message msg) {}
        });
      } 
      }
      CSession session = getSession();
      Message msg = session.createMessage(cclassId, mtype.getType(), oldId, id);
      this.messageManager.sendMessage(msg);
    }
    catch (Exception e)
    {
      super.writeError(response, "Error sending message : " + e.getMessage());
      e.printStackTrace();
    } 
  } 
}
