/*
 * Template-method base for HttpClientFactory. The no-argument newInstance builds a pooled
 * HttpClient 4 client, with connect and socket timeouts taken from connectionManagerTimeout. Both
 * newInstance paths pass the client to the subclass's createClient and then attach this factory's
 * message converters. The timeout and converters are read on each call, so the setters affect only
 * instances created afterwards.
 */
package com.selmevia.publisher.common.http;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;

public abstract class PublisherHttpClientFactory<T extends PublisherHttpClient> implements HttpClientFactory<T> {

	
	protected ClientHttpRequestFactory requestFactory = null;

	protected List<HttpMessageConverter<?>> messageConverters = null;

	/**
	 * In milliseconds; the default of 240000 is four minutes. It is used as both the connect and
	 * the socket timeout. It must fit in an int, because the cast below keeps only the low 32
	 * bits.
	 */
	protected long connectionManagerTimeout = 240000;

	public PublisherHttpClientFactory() {

	}

	
	public T newInstance() {

		// Each call makes its own connection pool, so instances created this way share no
		// connections.
		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
		RequestConfig config = RequestConfig.custom().setConnectTimeout((int) this.connectionManagerTimeout)
				.setSocketTimeout((int) this.connectionManagerTimeout).build();
		CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(config)
				.setConnectionManager(connectionManager).build();
		return newInstance(httpClient);
	}

	public T newInstance(HttpClient hc) {

		// createClient must return a non-null client, or the next line throws. The converters set
		// here replace any that the subclass set in createClient.
		T lhc = createClient(hc);
		lhc.setMessageConverters(messageConverters);
		return lhc;
	}

	public abstract T createClient(HttpClient hc);

	public List<HttpMessageConverter<?>> getMessageConverters() {
		return this.messageConverters;
	}

	public void setMessageConverters(List<HttpMessageConverter<?>> mc) {
		this.messageConverters = mc;
	}


	public void setConnectionManagerTimeout(long t) {
		this.connectionManagerTimeout = t;
	}

}
