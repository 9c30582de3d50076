package com.privelor.auth;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides who may use the viewer: requests from this machine, or requests carrying the access key
 * that the application is configured with (system property ACCESS_KEY_PROPERTY, set in
 * appengine-web.xml).
 */
public class SessionManager {

	public static final String ACCESS_KEY_PROPERTY = "com.privelor.auth.accessKey";

	public static boolean isLocal(HttpServletRequest req) {
		String remoteAddr = req.getRemoteAddr();
		// A missing address counts as not local.
		if (remoteAddr == null) {
			return false;
		}
		try {
			// A literal IP is parsed without a lookup, and both the IPv4 and IPv6 loopback
			// addresses count.
			return InetAddress.getByName(remoteAddr).isLoopbackAddress();
		} catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * An empty or missing key is never accepted, even when no access key is configured.
	 */
	public static boolean isAcceptableKey(String key) {
		// With the property unset the default is empty, and the length check then rejects every
		// key.
		String accessKey = System.getProperty(ACCESS_KEY_PROPERTY, "");
		return key != null && key.length() > 0 && key.equals(accessKey);
	}
}
