/*
 * Starts one local host for the whole class with the account alice/secret. It checks the login
 * helpers for both HttpClient 4 and commons-httpclient 3, then the RestTemplates built by the
 * client factory. Each login test logs in on a plain client and proves the session stays in that
 * client by getting 200 from /solr. It then expects false for a wrong password and for an
 * unreachable port. The last two tests show which templates carry the session, and that the upload
 * template reaches Solr through the shard port with no login.
 */
package com.selmevia.publisher.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import stub.PublisherHost;

public class PublisherHttpTest {

	static class Client extends PublisherHttpClient {
		Client(HttpClient hc) {
			super(hc);
		}
	}

	static class ClientFactory extends PublisherHttpClientFactory<Client> {
		public Client createClient(HttpClient hc) {
			return new Client(hc);
		}
	}

	static PublisherHost host;
	static String base;
	static String loginUrl;

	@BeforeClass
	public static void start() throws Exception {
		// Ports of 0 let the host pick free ports, so base and loginUrl are built from the port it
		// reports after start.
		host = new PublisherHost("alice", "secret", 0, 0);
		host.start();
		base = "http://localhost:" + host.getPort();
		loginUrl = base + "/las/login.htm";
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void publisherLoginKeepsTheSessionInItsClient() throws Exception {
		HttpClient client = HttpClients.createDefault();
		assertTrue(new PublisherLogin(loginUrl, client).login("alice", "secret"));
		HttpGet get = new HttpGet(base + "/solr/select?q=*:*");
		assertEquals(200, client.execute(get).getStatusLine().getStatusCode());
		// Gives the pooled connection held by this response back before the same client sends
		// again.
		get.releaseConnection();
		assertFalse(new PublisherLogin(loginUrl, client).login("alice", "wrong"));
		// Nothing listens on port 1, and the connection failure shows up as false rather than as
		// an exception.
		assertFalse(new PublisherLogin("http://localhost:1/las/login.htm", client).login("alice", "secret"));
	}

	@Test
	public void commonsLoginKeepsTheSessionInItsClient() throws Exception {
		org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
		assertTrue(new CommonsPublisherLogin(loginUrl, client).login("alice", "secret"));
		org.apache.commons.httpclient.methods.GetMethod get = new org.apache.commons.httpclient.methods.GetMethod(
				base + "/solr/select?q=*:*");
		assertEquals(200, client.executeMethod(get));
		get.releaseConnection();
		assertFalse(new CommonsPublisherLogin(loginUrl, client).login("alice", "wrong"));
		assertFalse(new CommonsPublisherLogin("http://localhost:1/las/login.htm", client).login("alice", "secret"));
	}

	@Test
	public void restTemplateCarriesTheSessionOnlyWithItsOwnClient() {
		ClientFactory factory = new ClientFactory();
		factory.setMessageConverters(Collections.singletonList(new StringHttpMessageConverter()));
		factory.setConnectionManagerTimeout(10000);
		Client client = factory.newInstance();
		assertTrue(client.login(loginUrl, "alice", "secret"));
		String url = base + "/solr/select?q=*:*&wt=json";
		assertTrue(client.createRestTemplate().getForObject(url, String.class).contains("numFound"));
		try {
			// With both flags false the template runs on an HttpClient without the logged-in
			// session. The host then answers 401, which RestTemplate raises as
			// HttpClientErrorException.
			client.createRestTemplate(false, false).getForObject(url, String.class);
			fail("a client of its own has no session");
		} catch (HttpClientErrorException e) {
			assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
		}
	}

	@Test
	public void uploadTemplatePostsAFile() {
		Client client = new ClientFactory().newInstance();
		client.setMessageConverters(Collections.singletonList(new StringHttpMessageConverter()));
		RestTemplate rt = client.createRestTemplateForUpload();
		assertTrue(rt.getRequestFactory() instanceof PublisherUploaderClientHttpRequestFactory);
		// The shard port skips the host's session check, so this client needs no login.
		String solr = "http://localhost:" + host.getShardPort() + "/solr";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.TEXT_XML);
		String file = "<add><doc><field name=\"id\">up1</field><field name=\"title\">uploaded</field></doc></add>";
		// commit=true in the URL commits the upload at once, so the select right after finds
		// exactly one document.
		rt.postForObject(solr + "/update?commit=true", new HttpEntity<>(file, headers), String.class);
		assertTrue(rt.getForObject(solr + "/select?q=id:up1&wt=json", String.class).contains("\"numFound\":1"));
	}

}
