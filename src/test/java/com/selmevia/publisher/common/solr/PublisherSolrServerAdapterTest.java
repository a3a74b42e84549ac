/*
 * Runs the Solr adapter against one host shared by every test of the class. Each test therefore
 * uses its own id prefix and category, so its results do not depend on which tests ran before.
 * Every test builds a fresh adapter with the account and login URL, adds documents, commits, and
 * checks results through the ids helper, which keeps result order. Beyond plain adding, the tests
 * cover filtering, sorting, paging, shards, fetching by id, and both kinds of delete. They also
 * cover a session renewed after the adapter is wrongly marked as logged in, and failures rethrown
 * as RuntimeException.
 */
package com.selmevia.publisher.common.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.PublisherHost;

public class PublisherSolrServerAdapterTest {

	static PublisherHost host;

	@BeforeClass
	public static void start() throws Exception {
		host = new PublisherHost("alice", "secret", 0, 0);
		host.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	static PublisherSolrServerAdapter adapter() throws Exception {
		PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
		adapter.setCommonsHttpSolrServer(new CommonsHttpSolrServer("http://localhost:" + host.getPort() + "/solr"));
		adapter.setLoginUrl("http://localhost:" + host.getPort() + "/las/login.htm");
		adapter.setUsername("alice");
		adapter.setPassword("secret");
		return adapter;
	}

	static SolrInputDocument doc(String id, String title, String category) {
		SolrInputDocument doc = new SolrInputDocument();
		doc.addField("id", id);
		doc.addField("title", title);
		doc.addField("category", category);
		return doc;
	}

	static List<Object> ids(List<SolrDocument> docs) {
		List<Object> ids = new ArrayList<>();
		for (SolrDocument d : docs) {
			ids.add(d.getFieldValue("id"));
		}
		return ids;
	}

	@Test
	public void addedDocumentsAreFoundAfterCommit() throws Exception {
		PublisherSolrServerAdapter adapter = adapter();
		adapter.add(doc("i1", "one", "index"));
		adapter.batchAdd(Arrays.asList(doc("i2", "two", "index"), doc("i3", "three", "index")));
		adapter.commit();
		assertEquals(Arrays.asList("i1", "i2", "i3"),
				ids(adapter.query("category:index", null, Collections.singletonList("id"), false, 0, 10)));
	}

	@Test
	public void queryFiltersSortsPagesAndUsesShards() throws Exception {
		PublisherSolrServerAdapter adapter = adapter();
		adapter.batchAdd(Arrays.asList(doc("s1", "red apple", "fruit"), doc("s2", "green apple", "fruit"),
				doc("s3", "red apple", "fruit"), doc("s4", "red apple", "other")));
		adapter.commit();
		// Only s1 and s3 are red fruit. With the id lists given and true, they come back
		// descending as s3 then s1, and each document holds only the id field.
		List<SolrDocument> docs = adapter.query("title:red", "category:fruit", Collections.singletonList("id"),
				Collections.singletonList("id"), true, 0, 10);
		assertEquals(Arrays.asList("s3", "s1"), ids(docs));
		assertEquals(Collections.singleton("id"), docs.get(0).getFieldNames());
		// title:apple within fruit matches s1, s2 and s3. Ascending on id, start 2 with 10 rows
		// leaves only s3.
		assertEquals(Arrays.asList("s3"), ids(adapter.query("title:apple", "category:fruit", null,
				Collections.singletonList("id"), false, 2, 10)));

		// The shard port needs no session, so a distributed query over it counts the same three
		// fruit documents.
		adapter.setShards("localhost:" + host.getShardPort() + "/solr");
		assertEquals(3, adapter.query(new SolrQuery("category:fruit")).getResults().getNumFound());
		// Port 1 is unreachable. The query with the trailing false still counts 3, while the plain
		// SolrQuery call, which goes to the shards, fails with a RuntimeException.
		adapter.setShards("localhost:1/solr");
		assertEquals(3, adapter.query("category:fruit", null, null, null, false, 0, 10, false).getNumFound());
		try {
			adapter.query(new SolrQuery("category:fruit"));
			fail("the shard is not reachable");
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void fetchByIdsKeepsOrderWindowAndSkipsMisses() throws Exception {
		PublisherSolrServerAdapter adapter = adapter();
		adapter.batchAdd(Arrays.asList(doc("f1", "a", "fetch"), doc("f~2", "b", "fetch"), doc("f3", "c", "fetch")));
		adapter.commit();
		// Results follow the order of the given ids and skip the one with no document. f~2 checks
		// an id that holds the query operator ~, and the window 1, 2 leaves only f~2.
		String[] ids = { "f3", "missing", "f~2", "f1" };
		assertEquals(Arrays.asList("f3", "f~2", "f1"), ids(adapter.query(ids, 0, 10)));
		assertEquals(Arrays.asList("f~2"), ids(adapter.query(ids, 1, 2)));
	}

	@Test
	public void deletesByIdAndByQuery() throws Exception {
		PublisherSolrServerAdapter adapter = adapter();
		adapter.batchAdd(Arrays.asList(doc("d1", "a", "delete"), doc("d2", "b", "delete"), doc("d3", "c", "delete")));
		adapter.commit();
		// A null entry beside d1 does not stop d1 being deleted. After the query delete of d2 and
		// the commit, only d3 is left.
		adapter.deleteById(new ArrayList<>(Arrays.asList("d1", null)));
		adapter.deleteByQuery("id:d2");
		adapter.commit();
		assertEquals(Arrays.asList("d3"), ids(adapter.query("category:delete", null, null, false, 0, 10)));
	}

	@Test
	public void sessionIsRenewedAndFailuresAreRethrown() throws Exception {
		PublisherSolrServerAdapter expired = adapter();
		// Marked as logged in without any login, the adapter has its first request refused with
		// 401. The query still answers with 0 hits and no exception, so a new login and retry took
		// place.
		expired.setAuthenticated(true);
		assertEquals(0, expired.query(new SolrQuery("id:none")).getResults().getNumFound());

		PublisherSolrServerAdapter wrong = adapter();
		// With a wrong password the login is refused and commit throws. The finally block restores
		// the password for the next check.
		wrong.setPassword("wrong");
		try {
			wrong.commit();
			fail("the login was refused");
		} catch (RuntimeException e) {
		} finally {
			wrong.setPassword("secret");
		}
		try {
			// An exception that does not come from Solr is rethrown wrapped in a RuntimeException,
			// with the original as its cause.
			wrong.processException(new IllegalStateException());
			fail("only Solr exceptions are handled");
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

}
