package com.selmevia.publisher.common.http;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

/**
 * Streams the request body instead of buffering it in memory, for file uploads.
 */
public class PublisherUploaderClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory {

	public PublisherUploaderClientHttpRequestFactory() {
		super();
		setBufferRequestBody(false);
	}

}
