/*
 * Accepts HTTP POST requests and passes this servlet, the request and the response to
 * BaseViewerServletImpl.process, which writes the reply; other HTTP methods keep HttpServlet's
 * default handling.
 */
package com.privelor.gae.tools.servlets;

import com.privelor.gae.baseviewer.impl.BaseViewerServletImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BaseViewerServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		BaseViewerServletImpl.process(this, req, resp);
	}

}
