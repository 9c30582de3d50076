/*
 * Sends one ClientLogin form POST with fixed account fields to the address from the login property
 * or its default. It prints the whole answer and, when the answer holds "Auth=", the text after
 * that marker; HTTP and I/O errors are printed and swallowed.
 */
package com.privelor.offline.profiler.upload;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;

public class AuthentificationCheck {

	/**
	 * System property naming the ClientLogin address that both programs log in at.
	 */
	public static final String LOGIN_URL_PROPERTY = "profiler.login.url";

	public static void main(String[] args) {
		login();
	}

	private static void login() {
		HttpClient client = new HttpClient();
		// The system property lets a run point at another login address; without it the public
		// ClientLogin address is used.
		String uri = System.getProperty(LOGIN_URL_PROPERTY, "https://www.google.com/accounts/ClientLogin");
		try {
			PostMethod method = new PostMethod(uri);

			method.setParameter("accountType", "HOSTED_OR_GOOGLE");
			method.setParameter("Email", "user@example.com");
			method.setParameter("Passwd", "PASSWORD_PLACEHOLDER");
			method.setParameter("source", "OnPositive-GAETools-1.0");
			method.setParameter("service", "xapi");
			client.executeMethod(method);
			String responseBodyAsString = method.getResponseBodyAsString();
			int indexOf = responseBodyAsString.indexOf("Auth=");
			System.out.println(responseBodyAsString);
			if (indexOf != -1) {
				// indexOf + 5 skips the five characters of "Auth=", and everything from there to
				// the end of the body is printed.
				responseBodyAsString = responseBodyAsString
						.substring(indexOf + 5);
				System.out.println(responseBodyAsString);
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
