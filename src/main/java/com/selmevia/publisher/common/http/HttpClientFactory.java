/*
 * Contract for factories that produce PublisherHttpClient subtypes, either over a new Apache
 * HttpClient 4 client or over a given one. Converters and timeout are configured beforehand and
 * apply to later instances.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.springframework.http.converter.HttpMessageConverter;

public interface HttpClientFactory<T extends PublisherHttpClient> {

	public T newInstance();

	public T newInstance(HttpClient hc);


	public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters);

	public void setConnectionManagerTimeout(long connManagerTimeout) ;
	
}
