/*
 * Test helper that builds a binary viewer request in memory and delivers it without a servlet
 * container. The constructor writes the header, and part and entity append to the request body.
 * post wraps the bytes in one multipart item, passes proxied request and response objects to
 * BaseViewerServletImpl.process, and checks the answer's leading status int. runQueue, task and
 * tasks read the local task queue and turn each task's form-encoded body into a request for
 * QueueHandlerServlet. Proxy methods the handlers do not name get a zero, false or null result
 * from none.
 */
package com.privelor.gae.baseviewer.impl;

import static org.junit.Assert.assertEquals;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.taskqueue.dev.LocalTaskQueue;
import com.google.appengine.api.taskqueue.dev.QueueStateInfo.TaskStateInfo;
import com.google.appengine.tools.development.testing.LocalBlobstoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalMemcacheServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.appengine.tools.development.testing.LocalTaskQueueTestConfig;
import com.privelor.gae.baseviewer.taskqueuehandlers.AbstractHandler;
import com.privelor.gae.tools.servlets.QueueHandlerServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds a binary viewer request as a client does, posts it as one multipart item through
 * BaseViewerServletImpl, and runs queued tasks through QueueHandlerServlet, as the web app does.
 */
class Viewer {
	/**
	 * SessionManager.isLocal returns true for this loopback address.
	 */
	static final String LOCAL = "127.0.0.1";
	/**
	 * The queue state map returns null for an unknown name, so this must be a queue declared in
	 * the queue.xml that helper loads.
	 */
	static final String QUEUE = "onPositiveQueue";

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);
	/**
	 * Collects the headers the servlet sets; a later value for the same name replaces the earlier
	 * one.
	 */
	final Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Key as UTF, part count as int, namespace as UTF: the order in which the request header is
	 * read back. The parts follow through part.
	 */
	Viewer(String key, int parts, String namespace) throws IOException {
		out.writeUTF(key);
		out.writeInt(parts);
		out.writeUTF(namespace);
	}

	/**
	 * The queue.xml path is relative to the working directory, so tests must run from the project
	 * root; zero unapplied jobs makes writes visible to queries at once.
	 */
	static LocalServiceTestHelper helper() {
		return new LocalServiceTestHelper(
				new LocalDatastoreServiceTestConfig().setDefaultHighRepJobPolicyUnappliedJobPercentage(0),
				new LocalMemcacheServiceTestConfig(), new LocalBlobstoreServiceTestConfig(),
				new LocalTaskQueueTestConfig().setQueueXmlPath("src/main/webapp/WEB-INF/queue.xml"));
	}

	Viewer part(int type) throws IOException {
		out.writeInt(type);
		return this;
	}

	Viewer entity(Entity e) throws IOException {
		EntityAccess.writeEntityToStream(e, out);
		return this;
	}

	/**
	 * Posts the request from remoteAddr and returns the answer, its status already read.
	 */
	DataInputStream post(String remoteAddr, int status) throws Exception {
		String boundary = "viewer-boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Field and file name "request" with an octet-stream type make the upload parser see one
		// file item; its raw bytes run from the blank line to the closing boundary, which ends
		// with "--".
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"; "
				+ "filename=\"request\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(bytes.toByteArray());
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		BaseViewerServletImpl.process(null, request(remoteAddr, "multipart/form-data; boundary="
				+ boundary, body.toByteArray(), new HashMap<String, String>()), response(answer, headers));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
		// The first int of the answer is the status; post() expects 200.
		assertEquals(status, in.readInt());
		return in;
	}

	/**
	 * The request as the servlet reads it from this machine, answering to resp.
	 */
	Request request(HttpServletResponse resp) throws IOException {
		// Reads the request bytes directly, with no multipart wrapping, and sends any answer to
		// resp's output stream.
		return new Request(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
				resp.getOutputStream(), request(LOCAL, null, new byte[0], new HashMap<String, String>()), resp);
	}

	DataInputStream post() throws Exception {
		return post(LOCAL, 200);
	}

	/**
	 * Reads a view answer's rows up to its closing code 0.
	 */
	static List<Entity> rows(DataInputStream in) throws IOException {
		List<Entity> rows = new ArrayList<Entity>();
		// Each row is marked by code 1 and the list ends with code 0; a long follows the 0, and it
		// is read and discarded.
		for (int code = in.readInt(); code != 0; code = in.readInt()) {
			assertEquals("row code", 1, code);
			rows.add(EntityAccess.read(in));
		}
		in.readLong();
		return rows;
	}

	/**
	 * Runs every task of the queue, and those they add, through the task dispatch, one at a time.
	 */
	static int runQueue() throws Exception {
		LocalTaskQueue queue = LocalTaskQueueTestConfig.getLocalTaskQueue();
		int run = 0;
		// The queue state is read again on every pass, so tasks added by a handler are also run.
		// Each task is deleted before it is handled so it never runs twice. The result counts the
		// tasks handled.
		for (List<TaskStateInfo> tasks; !(tasks = queue.getQueueStateInfo().get(QUEUE).getTaskInfo())
				.isEmpty(); run++) {
			TaskStateInfo task = tasks.get(0);
			assertEquals(AbstractHandler.URL, task.getUrl());
			queue.deleteTask(QUEUE, task.getTaskName());
			QueueHandlerServlet.handleRequest(task(task));
		}
		return run;
	}

	static HttpServletRequest task(TaskStateInfo task) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		// A body such as "a=1&b=x%20y" gives a mapped to "1" and b mapped to "x y".
		for (String pair : task.getBody().split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return request(LOCAL, "application/x-www-form-urlencoded", new byte[0], params);
	}

	static List<TaskStateInfo> tasks() {
		return LocalTaskQueueTestConfig.getLocalTaskQueue().getQueueStateInfo().get(QUEUE).getTaskInfo();
	}

	static HttpServletRequest request(final String remoteAddr, final String contentType,
			final byte[] body, final Map<String, String> params) {
		// Each parameter becomes a one-element array, the shape getParameterMap has in the servlet
		// API.
		final Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			parameterMap.put(e.getKey(), new String[] { e.getValue() });
		}
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		return fake(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String name = m.getName();
				if (name.equals("getParameter")) {
					return params.get(args[0]);
				} else if (name.equals("getParameterMap")) {
					return parameterMap;
				} else if (name.equals("getRemoteAddr")) {
					return remoteAddr;
				} else if (name.equals("getContentType")) {
					return contentType;
				} else if (name.equals("getContentLength")) {
					return body.length;
				} else if (name.equals("getMethod")) {
					return "POST";
				} else if (name.equals("getInputStream")) {
					// Every call gets a stream over the same bytes, so reads continue where the
					// last one stopped; at the end read returns -1.
					return new ServletInputStream() {
						public int read() {
							return in.read();
						}
					};
				}
				return none(m);
			}
		});
	}

	static HttpServletResponse response(final OutputStream out, final Map<String, String> headers) {
		final ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) throws IOException {
				out.write(b);
			}
		};
		return fake(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("getOutputStream")) {
					return stream;
				} else if (m.getName().endsWith("Header")) {
					headers.put((String) args[0], (String) args[1]);
				}
				return none(m);
			}
		});
	}

	private static <T> T fake(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(Viewer.class.getClassLoader(), new Class<?>[] { type },
				handler));
	}

	/**
	 * Gives false for boolean, 0 for int, 0L for long and null for everything else, void included.
	 */
	private static Object none(Method m) {
		Class<?> type = m.getReturnType();
		if (type == boolean.class) {
			return false;
		}
		return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
	}
}
