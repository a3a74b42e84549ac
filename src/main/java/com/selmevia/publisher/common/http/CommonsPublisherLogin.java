/*
 * Logs in to a form-based login page through a Commons HttpClient 3 client supplied by the caller,
 * using either the constructor or the setter. It posts the username, a password and
 * autoLogin=true, and reports success as a boolean; it never throws. The request runs on the
 * caller's client, so any cookies the server sets are held by that client and can serve its later
 * requests. PublisherSolrServerAdapter creates one of these for each login attempt, passing it the
 * Solr server's own client.
 */
package com.selmevia.publisher.common.http;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsPublisherLogin {

	protected HttpClient httpClient = null;

	protected String loginUrl = "http://localhost:8180/las/login.htm";

	protected Log logger = LogFactory.getLog(this.getClass());

	public CommonsPublisherLogin() {
	}

	public CommonsPublisherLogin(String url, HttpClient client) {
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
	
	/**
	 * Status 200 and status 302 both count as authenticated, so a redirect after the post is
	 * success. Any other status gives false. So does any exception, including a null client or an
	 * unreachable URL, because the catch below takes every Exception.
	 */
	public boolean login(String username, String password) {

		boolean isAuthenticated = false;

		PostMethod method = new PostMethod(this.loginUrl);

		method.addRequestHeader("Accept", "*/*;");

		method.addParameter("username", username);
		method.addParameter("password", password);
		method.addParameter("autoLogin", "true");

		BufferedReader br = null;
		logger.info("login(..): username = " + username);

		try {
			int returnCode = httpClient.executeMethod(method);
			if (returnCode == HttpStatus.SC_OK || returnCode == HttpStatus.SC_MOVED_TEMPORARILY) {

				// The body is read only when debug logging is on. At other levels the stream stays
				// unread and is left to releaseConnection in the finally block.
				if (logger.isDebugEnabled()) {
					String temp = "";
					br = new BufferedReader(new InputStreamReader(
							method.getResponseBodyAsStream()));

					String readLine;

					while (((readLine = br.readLine()) != null)) {
						temp = temp + readLine;
					}
					logger.debug("received = " + temp);
				}

				isAuthenticated = true;
				logger.info("login(..): username = " + username + ", authenticated = "
						+ isAuthenticated);

			} else {

				// Only 501 and 401 get their own log line and have their bodies read and
				// discarded. Other failure codes, for example 403 or 500, return false with
				// nothing logged.
				if (returnCode == HttpStatus.SC_NOT_IMPLEMENTED) {
					logger.error("The Post method is not implemented by this URI");
					method.getResponseBodyAsString();
				} else if (returnCode == HttpStatus.SC_UNAUTHORIZED) {
					logger.error("The login to Publisher/Solr failed. username = " + username);
					method.getResponseBodyAsString();
				}
			}
		} catch (Exception e) {
			logger.error("login(..): Check the URL = " + this.loginUrl + ", error message = " + e.getMessage());
			e.printStackTrace();
		} finally {
			// This runs on every path, success, failure or exception, so the request's connection
			// is always released. The debug reader, if one was opened, is closed after that.
			method.releaseConnection();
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
