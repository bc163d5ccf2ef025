/*
 * Serves two HTML pages kept as resources and read once into static fields. mode=frame returns the
 * frame page with $ID replaced by a random id from createRandomPassword(5). mode=upload requires
 * an id, escapes it into the upload page's $ID and fills $UNIQID with upload$ followed by
 * createRandomPassword(20). Any other mode gets an error response.
 */
package com.dormetor.kit.web;

import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class CUploadServlet
    extends CServlet 
{
    /**
     * Shared by all instances and filled together under the class lock on the first request.
     */
    private static String frameHtml,uploadHtml;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
    {
        synchronized (CUploadServlet.class)
        {
            if (frameHtml==null)
            {
                frameHtml = Utilities.readReaderAsString(Resources.getInputStream("web/frame.html"));
                uploadHtml = Utilities.readReaderAsString(Resources.getInputStream("web/upload.html"));
            }
        }
        
        String mode = request.getParameter("mode");
        if ("frame".equals(mode))
        {
            String id = Utilities.createRandomPassword(5);

            String frame = frameHtml.replace("$ID", id);
            response.setContentType("text/html;charset=UTF-8");

            response.getWriter().write(frame);
            response.getWriter().close();
        }
        else if ("upload".equals(mode))
        {
            // The multipart check is only printed; the page is produced regardless.
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            System.out.println("multipart="+isMultipart);

            String id = request.getParameter("id");
            if (id==null || id.length()==0)
            {
                super.writeError(response, "upload mode : id not set");
                return;
            }

            // the id comes from the request, escape it before placing it in the page
            String safeId = id.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&#39;");
            String upload = uploadHtml.replace("$ID", safeId);                
            // A fresh id is made for each upload page, separate from the id the client sent.
            String uniqId = createUniqId();
            upload = upload.replace("$UNIQID", uniqId);

            response.setContentType("text/html;charset=UTF-8");

            response.getWriter().write(upload);
            response.getWriter().close();
        }
        else
        {
            super.writeError(response, "invalid mode att, frame|upload expected");
        }

    }

    private String createUniqId()
    {
        // The upload$ prefix is fixed; only the random part from createRandomPassword changes
        // between calls.
        return "upload$"+Utilities.createRandomPassword(20);
    }

}
