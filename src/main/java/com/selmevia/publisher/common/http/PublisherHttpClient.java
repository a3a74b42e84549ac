/*
 * Base for publisher clients that hold one Apache HttpClient 4 client. Login goes through
 * PublisherLogin on that held client. Spring RestTemplates are built either over the same client
 * or over a fresh one. Since login runs on the held client, only templates built over that client
 * share the state the login left in it. The converter field is read each time a template is built,
 * so setMessageConverters must come before createRestTemplate to take effect.
 */
package com.selmevia.publisher.common.http;

import com.selmevia.publisher.common.PublisherClient;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public abstract class PublisherHttpClient  implements PublisherClient {


	protected HttpClient httpClient = null;
	
	protected ClientHttpRequestFactory requestFactory = null;

	protected List<HttpMessageConverter<?>> messageConverters = null;
	
	public PublisherHttpClient(HttpClient hc) {
		this.httpClient = hc;
	}
	
	/**
	 * Creates a new PublisherLogin on every call, so no login state is kept here beyond what the
	 * held client itself stores.
	 */
	public boolean login(final String loginUrl, String username, String password) {
		PublisherLogin login = new PublisherLogin(loginUrl, this.httpClient);
		return login.login(username, password);
	}
	
	/**
	 * forFileUpload takes precedence: when true, the uploader factory is used whatever
	 * useOwnHttpClient says. Otherwise the held client is reused only if asked for and non-null;
	 * if not, the parent factory builds its own client. The chosen factory also replaces the one
	 * in the requestFactory field.
	 */
	public RestTemplate createRestTemplate(boolean useOwnHttpClient, boolean forFileUpload) {

		if (forFileUpload) {
			requestFactory = new PublisherUploaderClientHttpRequestFactory();
		} else {
			if (useOwnHttpClient && httpClient != null) {
				requestFactory = new PublisherClientHttpRequestFactory(this.httpClient);
			} else {
				requestFactory = new PublisherClientHttpRequestFactory();
			}
		}
		RestTemplate rt = new RestTemplate();
		rt.setRequestFactory(requestFactory);
		rt.setMessageConverters(this.messageConverters);
		return rt;
	}

	/**
	 * Default template: it reuses the held client when there is one, so its requests run on the
	 * client the login used.
	 */
	public RestTemplate createRestTemplate() {
		return createRestTemplate(true, false);
	}
	
	/**
	 * Passes (false, true): the upload factory, with a client of its own.
	 */
	public RestTemplate createRestTemplateForUpload() {
		return createRestTemplate(false, true);
	}

	
	
	public List<HttpMessageConverter<?>> getMessageConverters() {
		return this.messageConverters;
	}

	public void setMessageConverters(List<HttpMessageConverter<?>> mc) {
		this.messageConverters = mc;
	}

	public HttpClient getHttpClient() {
		return this.httpClient;
	}

}
