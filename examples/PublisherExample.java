/*
 * Logs in with a client built by the generic factory, reads a raw Solr select through that
 * client's RestTemplate, then drives the Solr adapter through one round of add, commit, query,
 * delete and commit. The adapter is not handed the client; it gets the login URL and account
 * itself. Queries only see the added documents after the first commit, and the final count is read
 * after the second commit so that the deletes show.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.springframework.http.converter.StringHttpMessageConverter;

import com.selmevia.publisher.common.http.PublisherHttpClient;
import com.selmevia.publisher.common.http.PublisherHttpClientFactory;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

/**
 * Logs in to a running publisher host (-Dpublisher.url, http://localhost:8180 by default), reads
 * Solr through a RestTemplate, then adds, finds and deletes documents through the Solr adapter.
 * Arguments: USERNAME PASSWORD [TITLE ...].
 */
public class PublisherExample {

	static class ExampleClient extends PublisherHttpClient {
		ExampleClient(HttpClient hc) {
			super(hc);
		}
	}

	/**
	 * Supplies the concrete client type that the generic factory builds from an HttpClient.
	 */
	static class ExampleClientFactory extends PublisherHttpClientFactory<ExampleClient> {
		public ExampleClient createClient(HttpClient hc) {
			return new ExampleClient(hc);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: PublisherExample USERNAME PASSWORD [TITLE ...]");
			System.exit(2);
		}
		String base = System.getProperty("publisher.url", "http://localhost:8180");
		String loginUrl = base + "/las/login.htm";

		ExampleClientFactory factory = new ExampleClientFactory();
		// A single String converter is enough for the getForObject call below, which reads the
		// select answer as text.
		factory.setMessageConverters(Collections.singletonList(new StringHttpMessageConverter()));
		ExampleClient client = factory.newInstance();
		// A refused account makes login return false rather than throw, and the run then ends with
		// status 1. Missing arguments end it with status 2 instead.
		if (!client.login(loginUrl, args[0], args[1])) {
			System.out.println("login failed: " + loginUrl + ", username = " + args[0]);
			System.exit(1);
		}
		// The template comes from the logged-in client, so the select carries that client's
		// session.
		System.out.println("select: " + client.createRestTemplate().getForObject(base + "/solr/select?q=*:*&wt=json",
				String.class));

		PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
		adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer(base + "/solr"));
		adapter.setLoginUrl(loginUrl);
		adapter.setUsername(args[0]);
		adapter.setPassword(args[1]);

		// Arguments after the account become titles, and with only two arguments the two default
		// titles are used. For example, args u p gives ids example-0 and example-1, while u p A B
		// C gives example-0 to example-2.
		List<String> titles = args.length > 2 ? Arrays.asList(args).subList(2, args.length)
				: Arrays.asList("first example", "second example");
		String[] ids = new String[titles.size()];
		List<SolrInputDocument> docs = new ArrayList<>();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = "example-" + i;
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField("id", ids[i]);
			doc.addField("title", titles.get(i));
			doc.addField("category", "example");
			docs.add(doc);
		}
		adapter.batchAdd(docs);
		// Without this commit the queries below would not find the batch.
		adapter.commit();
		System.out.println("query: " + adapter.query("category:example", null, null, false, 0, 10));
		// Fetches the same documents by id, and the window 0 to ids.length covers every id.
		System.out.println("by ids: " + adapter.query(ids, 0, ids.length));
		adapter.deleteById(new ArrayList<>(Arrays.asList(ids)));
		adapter.commit();
		System.out.println("count after delete: "
				+ adapter.query("category:example", null, null, false, 0, 10).getNumFound());
	}

}
