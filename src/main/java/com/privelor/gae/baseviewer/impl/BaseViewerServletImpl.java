package com.privelor.gae.baseviewer.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class BaseViewerServletImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the first multipart item is read, fully into memory, and treated as the binary request.
	 * Exceptions, including an empty upload, are printed and answered with status 500 while the
	 * response is not yet committed.
	 */
	public static void process(HttpServlet serv,HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException{
        MemoryFileItemFactory memoryFileItemFactory = new MemoryFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload( memoryFileItemFactory );
        
        try
        {
        	List<FileItem> items = upload.parseRequest( req );
			FileItem fileItem = items.get(0);
			byte[] body = fileItem.get();
			Request request=new Request(new DataInputStream(new ByteArrayInputStream(body)),resp.getOutputStream(),req,resp);
			boolean needCloseStreams=request.run();
			if (needCloseStreams){
				resp.getOutputStream().flush();
				resp.getOutputStream().close();
				
			}                
		}
        catch(Exception e)
        {
        	e.printStackTrace();
        	if (!resp.isCommitted()) {
        		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	}

        }
	}
}
