/*
 * Spring request factory backed by Apache HttpClient 4. It adds only the two constructors: one
 * lets the parent build its own client, the other reuses the client it is given.
 */
package com.selmevia.publisher.common.http;

import org.apache.http.client.HttpClient;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class PublisherClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

	public PublisherClientHttpRequestFactory() {
		super();
	}
	public PublisherClientHttpRequestFactory(HttpClient httpClient) {
		super(httpClient);
	}
	
	
}
