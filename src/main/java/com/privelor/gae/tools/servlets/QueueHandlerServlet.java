/*
 * Receives task requests over GET or POST and passes each one to a handler chosen by the numeric
 * "type" request parameter. Both HTTP methods go through the same static dispatch. That dispatch
 * builds a new handler object for each request and calls its handle method with the whole request.
 * No response body or status is written here.
 */
package com.privelor.gae.tools.servlets;

import com.privelor.gae.baseviewer.taskqueuehandlers.AbstractHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.CopyEntityTaskHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.IndexedUnindexedTaskHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.InitProcessTaskHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.RemoveAllTaskHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.RemovePropTaskHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.RenamePropertyTaskHandler;
import com.privelor.gae.baseviewer.taskqueuehandlers.SetPropertyValueTaskHandler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class QueueHandlerServlet extends HttpServlet {

	private static String typeParamName = "type";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		handleRequest(req);
	}

	public static void handleRequest(HttpServletRequest req) {
		String t = req.getParameter(typeParamName);
		// A request with no type parameter is ignored. A non-numeric value makes parseInt throw
		// NumberFormatException, which is not caught here.
		if(t == null) return;
		int i = Integer.parseInt(t);

		AbstractHandler handler = null;

			// The case values are constants on AbstractHandler. A type that matches none of them
			// leaves handler null, and nothing happens.
			switch (i) {
			case AbstractHandler.REMOVE_ALL :{ handler = new RemoveAllTaskHandler(); handler.handle(req); }
			break;
			case AbstractHandler.REMOVE_PROP :{ handler = new RemovePropTaskHandler(); handler.handle(req); }
			break;
			case AbstractHandler.RENAME_PROP :{ handler = new RenamePropertyTaskHandler(); handler.handle(req); }
			break;
			case AbstractHandler.INIT :{ handler = new InitProcessTaskHandler(); handler.handle(req); }
			break;
			case AbstractHandler.COPY_ENT :{ handler = new CopyEntityTaskHandler(); handler.handle(req); }
			break;
			case AbstractHandler.INDEXATION :{ handler = new IndexedUnindexedTaskHandler(); handler.handle(req); }
			break;
			case AbstractHandler.SET_PROP_VALUE :{ handler = new SetPropertyValueTaskHandler(); handler.handle(req); }
			break;
			}
	}

	/**
	 * Same path as doGet, so a task is dispatched the same way whichever HTTP method delivers it.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException { 
		handleRequest(req);
	}
}
