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
		if(t == null) return;
		int i = Integer.parseInt(t);

		AbstractHandler handler = null;

			switch (i) {
			case 11 :{ handler = new RemoveAllTaskHandler(); handler.handle(req); }
			break;
			case 12 :{ handler = new RemovePropTaskHandler(); handler.handle(req); }
			break;
			case 13 :{ handler = new RenamePropertyTaskHandler(); handler.handle(req); }
			break;
			case 14 :{ handler = new InitProcessTaskHandler(); handler.handle(req); }
			break;
			case 16 :{ handler = new CopyEntityTaskHandler(); handler.handle(req); }
			break;
			case 17 :{ handler = new IndexedUnindexedTaskHandler(); handler.handle(req); }
			break;
			case 18 :{ handler = new SetPropertyValueTaskHandler(); handler.handle(req); }
			break;
			}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException { 
		handleRequest(req);
	}
}
