/*
 * Logs in to a form-based login page over Apache HttpClient 4. It posts username, password and
 * autoLogin=true as a UTF-8 url-encoded form and reports whether the server answered 200 or 302.
 * PublisherHttpClient creates one per login call over its held client, so the session state from
 * the login lives in that client. Errors never propagate: they are logged and the result is false.
 */
package com.selmevia.publisher.common.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PublisherLogin {

	/**
	 * Must be set before login. If it is null, execute throws inside the try block, and that is
	 * caught and returned as false.
	 */
	protected HttpClient httpClient = null;

	protected String loginUrl = "http://localhost:8180/las/login.htm";

	protected Log logger = LogFactory.getLog(this.getClass());

	public PublisherLogin() {
	}

	public PublisherLogin(String url, HttpClient client) {
		this.loginUrl = url;
		this.httpClient = client;

	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient client) {
		this.httpClient = client;
	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String url) {
		this.loginUrl = url;
	}

	public boolean login(String username, String password) {

		boolean isAuthenticated = false;

		HttpPost post = new HttpPost(this.loginUrl);

		post.addHeader("Accept", "*/*;");

		List<NameValuePair> nvps = new ArrayList<>();
		nvps.add(new BasicNameValuePair("username", username));
		nvps.add(new BasicNameValuePair("password", password));
		nvps.add(new BasicNameValuePair("autoLogin", "true"));

		// UTF-8 fixes how non-ASCII credentials are encoded; for example, é is sent as %C3%A9.
		post.setEntity(new UrlEncodedFormEntity(nvps, Consts.UTF_8));

		BufferedReader br = null;
		logger.info("login(..): username = " + username);

		try {
			HttpResponse response = httpClient.execute(post);
			HttpEntity entity = response.getEntity();
			// The status is taken from the status line, so the success check does not depend on
			// the entity, which is only read in the debug and error branches.
			int returnCode = response.getStatusLine().getStatusCode();

			if (returnCode == HttpStatus.SC_OK || returnCode == HttpStatus.SC_MOVED_TEMPORARILY) {

				// The body is read only at debug level. At other levels it stays unread until
				// releaseConnection in the finally block.
				if (logger.isDebugEnabled()) {
					String temp = "";
					br = new BufferedReader(new InputStreamReader(entity.getContent()));

					String readLine;

					while (((readLine = br.readLine()) != null)) {
						temp = temp + readLine;
					}
					logger.debug("received = " + temp);
				}

				// A 302 is accepted without checking where it redirects, so a redirect back to the
				// login page also counts as authenticated.
				isAuthenticated = true;
				logger.info("login(..): username = " + username + ", authenticated = " + isAuthenticated);

			} else {

				// Only 501 and 401 are logged and have their bodies consumed by
				// EntityUtils.toString. Other failure codes, for example 403 or 500, return false
				// with no log line.
				if (returnCode == HttpStatus.SC_NOT_IMPLEMENTED) {
					logger.error("The Post method is not implemented by this URI");
					EntityUtils.toString(entity);
				} else if (returnCode == HttpStatus.SC_UNAUTHORIZED) {
					logger.error("The login to Publisher/Solr failed. username = " + username);
					EntityUtils.toString(entity);
				}
			}
		} catch (Exception e) {
			logger.error("login(..): Check the URL = " + this.loginUrl + ", error message = " + e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on every path, including when the body was never read. The debug reader is
			// closed after the request is released.
			post.releaseConnection();
			if (br != null) {
				try {
					br.close();
				} catch (Exception fe) {
					fe.printStackTrace();
				}
			}

		}

		return isAuthenticated;

	}

}
