/*
 * Routes each HTTP POST to BaseViewerWorkerServletImpl.process with this servlet, request and
 * response; other methods get HttpServlet's defaults.
 */
package com.privelor.gae.tools.servlets;

import com.privelor.gae.baseviewer.impl.BaseViewerWorkerServletImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseViewerWorkerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Any ServletException or IOException from process propagates unchanged to the servlet
		// container.
		BaseViewerWorkerServletImpl.process(this, req, resp);
	}

}
