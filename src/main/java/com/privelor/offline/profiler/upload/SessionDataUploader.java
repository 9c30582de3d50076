/*
 * Uploads one local file as a multipart POST authorized by a ClientLogin token. main first calls
 * login, which posts the account fields and cuts the token out of the answer. It then wraps the
 * file in a single part named "profiler" and sends it to the address from the upload property,
 * with a GoogleLogin Authorization header built from the token. Login and upload errors are
 * printed and not rethrown.
 */
package com.privelor.offline.profiler.upload;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.FilePartSource;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class SessionDataUploader {

	/**
	 * System property naming the address that the call dictionary is uploaded to.
	 */
	public static final String UPLOAD_URL_PROPERTY = "profiler.upload.url";

	/**
	 * Returns the trimmed text after "Auth=", or null when the marker is missing or an HTTP or I/O
	 * error occurs.
	 */
	private static String login() {
		HttpClient client = new HttpClient();
		String uri = System.getProperty(AuthentificationCheck.LOGIN_URL_PROPERTY,
				"https://www.google.com/accounts/ClientLogin");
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
			if (indexOf == -1) {
				return null;
			}
			// Skips the 5 characters of "Auth="; everything after it becomes the token, without the
			// line break that ends the answer, which would break the Authorization header.
			responseBodyAsString = responseBodyAsString
					.substring(indexOf + 5).trim();
			return responseBodyAsString;
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] args) {

		HttpClient client = new HttpClient();
		String uri = "http://localhost:4284/profiler/sessionInit";
		// The second assignment wins: the localhost address is used only when the setting names it.
		uri = System.getProperty(UPLOAD_URL_PROPERTY, "https://profiler.example/profiler/sessionInit");

		try {
			PostMethod method = new PostMethod(uri);

			// Login runs before the file is opened, so a login request is sent even when the
			// upload later fails.
			String login = login();

			// The path is fixed. FilePartSource opens the file here, so a missing file fails at
			// this point with an IOException that the catch below prints.
			PartSource partSource = new FilePartSource(new File("D:/tempCd"));
			HttpMethodParams params = new HttpMethodParams();
			FilePart fp = new FilePart("profiler", partSource);
			// Fresh default params are passed, so the entity uses the library's defaults for its
			// settings.
			MultipartRequestEntity mre = new MultipartRequestEntity(
					new Part[] { fp }, params);
			// The token is concatenated as returned by login, after a leading space and the
			// GoogleLogin scheme.
			method.setRequestHeader("Authorization", " GoogleLogin auth="
					+ login);
			method.setRequestEntity(mre);
			client.executeMethod(method);
			System.out.println(method.getResponseBodyAsString());
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
