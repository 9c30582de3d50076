package com.privelor.gae.baseviewer.impl;

import com.privelor.gae.tools.servlets.QueueHandlerServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseViewerWorkerServletImpl {

	private static final long serialVersionUID = 1L;

	/**
	 * Hands the queued task on to the task dispatch of QueueHandlerServlet; writes nothing and
	 * leaves the response untouched.
	 */
	public static void process(HttpServlet serv,HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException 
	{
		QueueHandlerServlet.handleRequest(req);
	}
}
