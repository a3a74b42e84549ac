/*
 * Wraps a CommonsHttpSolrServer for add, batch add, commit, query and delete. It logs in lazily
 * through CommonsPublisherLogin on the server's own Commons HttpClient, so the login runs on the
 * client that the Solr calls use. Each operation runs up to retry attempts. On an exception,
 * processException either logs in again when the error looks like an expired session, or logs it;
 * a non-Solr exception ends the loop at once. If no attempt succeeds, the last exception is
 * rethrown wrapped in RuntimeException. The server must be set before any operation.
 */
package com.selmevia.publisher.common.solr;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.selmevia.publisher.common.http.CommonsPublisherLogin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;

public class PublisherSolrServerAdapter implements SolrServerAdapter {

	protected Log logger = LogFactory.getLog(this.getClass());

	protected CommonsHttpSolrServer commonsHttpSolrServer = null;

	/**
	 * Set by getCommonsHttpSolrServer when a login succeeds. While it is false, every call to that
	 * getter tries to log in again. The re-login in processException does not update it.
	 */
	protected boolean isAuthenticated = false;

	protected String loginUrl = "http://localhost:8180/las/login.htm";

	/**
	 * Total attempts per operation, not extra retries: 2 means one try and one retry. With 0 or
	 * less no attempt runs; add, commit, batchAdd, deleteByQuery and query(SolrQuery) then return
	 * null without throwing.
	 */
	protected int retry = 2;

	/**
	 * Default commit-within window, so added documents are committed by Solr within about a second
	 * without an explicit commit call.
	 */
	protected final static int COMMIT_WITHIN_MILLISECONDS = 1000;

	protected CommonsPublisherLogin publisherLogin = null;

	/**
	 * Sent verbatim as the shards parameter on queries that use shards, when this value is not
	 * blank.
	 */
	protected String shards = null;

	/**
	 * Static, so shared by every adapter in the JVM: the last setUsername or setPassword call wins
	 * for all of them. login() reads both at call time.
	 */
	private static String username = null;
	private static String password = null;

	private int commitWithinMilli = COMMIT_WITHIN_MILLISECONDS;

	/**
	 * If no login has succeeded yet, it tries one before returning the server. The server is
	 * returned even when that login fails, so the caller goes ahead without a session.
	 */
	public CommonsHttpSolrServer getCommonsHttpSolrServer() {

		if (!isAuthenticated) {
			isAuthenticated = login();
		}

		return commonsHttpSolrServer;
	}

	public void setCommonsHttpSolrServer(CommonsHttpSolrServer server) {
		this.commonsHttpSolrServer = server;
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	public void setAuthenticated(boolean b) {
		this.isAuthenticated = b;
	}

	public PublisherSolrServerAdapter() {

	}

	public void init() {

	}

	public boolean login() {
		return login(username, password);
	}
	/**
	 * Uses the Solr server's own HttpClient, so the session that the login gets applies to Solr
	 * requests. A null server throws NullPointerException here. Reached from an operation's retry
	 * loop, that is not a Solr exception, so processException rethrows it at once.
	 */
	public boolean login(String username, String password) {

		HttpClient client = this.commonsHttpSolrServer.getHttpClient();
		CommonsPublisherLogin login = new CommonsPublisherLogin(this.loginUrl, client);
		return login.login(username, password);

	}

	/**
	 * Only SolrException and SolrServerException let the caller's loop go on to another attempt.
	 * Anything else is printed and rethrown wrapped, which ends the loop. The Solr status is read
	 * from the cause when the cause is a SolrException, or from e itself only when e has no cause.
	 * For example, a SolrServerException wrapping a SolrException with code 401 triggers a
	 * re-login.
	 */
	@Override
	public void processException(Exception e) {

		if (e instanceof SolrException || e instanceof SolrServerException) {

			String msg = e.getMessage();
			Throwable t = e.getCause();
			SolrException se = null;
			String solrMsg = null;

			if (t != null && t instanceof SolrException) {
				se = (SolrException) t;
				solrMsg = se.getMessage();
			} else if (t == null && e instanceof SolrException) {
				se = (SolrException) e;
				solrMsg = se.getMessage();
			}

			// The session counts as expired when either message contains "Moved Temporarily", when
			// the status is 302 or 401, or when the Solr message contains "Unauthorized". In that
			// case login() runs before the next attempt. Other Solr errors are only logged, and
			// the loop still tries again.
			if ((msg != null && msg.contains("Moved Temporarily"))
					|| (se != null && (se.code() == HttpStatus.SC_MOVED_TEMPORARILY || se.code() == HttpStatus.SC_UNAUTHORIZED))
					|| (solrMsg != null && (solrMsg.contains("Moved Temporarily") || solrMsg
							.contains("Unauthorized")))) {
				logger.info("Auth session expired. need to re-login.");
				login();
			} else {
				logger.error("Solr Exception ", e);
			}
		} else {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public UpdateResponse add(SolrInputDocument sdoc) {

		UpdateResponse response = null;
		Exception exception = null;

		int num = 0;
		// The check num++ < retry with retry = 2 runs attempts for num 1 and 2. A successful
		// attempt breaks out early.
		while (num++ < retry) {

			try {
				SolrServer server = getCommonsHttpSolrServer();

				UpdateRequest up = new UpdateRequest();

				up.add(sdoc);
				logger.debug("setCommitWithin(..): " + this.commitWithinMilli);
				// With commit-within, Solr commits this add by itself, so no separate commit call
				// is needed.
				up.setCommitWithin(this.commitWithinMilli);
				response = up.process(server);

				logger.warn("add(..): response status = " + response.getStatus());
				break;

			} catch (Exception e) {
				exception = e;
				processException(e);
			}
		}

		// The exception is wrapped only when no attempt succeeded. A success after an earlier
		// failure returns normally and drops the stored exception.
		if (response == null && exception != null) {
			throw new RuntimeException(exception);
		}
		return response;

	}

	public UpdateResponse commit() {

		UpdateResponse response = null;
		Exception exception = null;

		int num = 0;
		while (num++ < retry) {
			try {
				// Commits all pending updates now instead of waiting for the commit-within window.
				// It uses the same retry and re-login handling as add.
				response = getCommonsHttpSolrServer().commit();
				logger.warn("commit(): committed. response status = " + response.getStatus());
				break;

			} catch (Exception e) {
				exception = e;
				processException(e);
			}
		}

		if (response == null && exception != null) {
			throw new RuntimeException(exception);
		}
		return response;
	}

	/**
	 * Shorthand for a query with no filter query and with shards enabled.
	 */
	public SolrDocumentList query(final String queryStr,
			final List<String> responseFields,
			final List<String> sortFields, boolean reverse, int offset,
			int maximumNumberOfDocuments) {

		return query(queryStr, null, responseFields, sortFields,
				reverse, offset, maximumNumberOfDocuments);

	}

	public SolrDocumentList query(final String queryStr, final String filterQuery,
			final List<String> responseFields,
			final List<String> sortFields, boolean reverse, int offset,
			int maximumNumberOfDocuments) {

		return query(queryStr, filterQuery, responseFields,
				sortFields, reverse, offset, maximumNumberOfDocuments, true);

	}

	/**
	 * Builds a SolrQuery from the parts: an optional filter; the returned fields, where null
	 * leaves the fields to Solr; start and rows for paging; and one sort clause per field, all in
	 * the direction set by reverse. For example, sortFields [date, title] with reverse true gives
	 * date desc, title desc. Retries are left to query(SolrQuery, boolean).
	 */
	public SolrDocumentList query(final String queryStr, final String filterQuery,
			final List<String> responseFields,
			final List<String> sortFields, boolean reverse, int offset,
			int maximumNumberOfDocuments, boolean useShards) {

		SolrDocumentList sdList = null;

		QueryResponse response = null;
		Exception exception = null;

		SolrQuery query = new SolrQuery();

		if (filterQuery != null) {
			query.addFilterQuery(filterQuery);
		}

		if (responseFields != null) {
			for (String responseFieldName : responseFields) {
				query.addField(responseFieldName);
			}
		}

		query.setQuery(queryStr);
		query.setStart(offset);
		query.setRows(maximumNumberOfDocuments);

		if (sortFields != null) {
			for (String f : sortFields) {
				if (reverse) {
					query.addSortField(f, SolrQuery.ORDER.desc);
				} else {
					query.addSortField(f, SolrQuery.ORDER.asc);
				}
			}
		}

		response = query(query, useShards);

		logger.debug("query response =  " + response);

		// query(SolrQuery, boolean) returns null only when no attempt ran, that is when retry is 0
		// or less. This line turns that case into a RuntimeException.
		if (response == null) {
			throw new RuntimeException(exception);
		}

		sdList = response.getResults();
		if (logger.isDebugEnabled()) {
			long numFound = sdList.getNumFound();
			logger.debug("found the number of documents: " + numFound);
		}

		return sdList;
	}

	public QueryResponse query(SolrQuery query) {
		return query(query, true);
	}
	/**
	 * Changes the passed query by setting shards on it, so a SolrQuery reused later keeps that
	 * parameter. POST sends the parameters in the request body instead of the URL.
	 */
	public QueryResponse query(SolrQuery query, boolean useShards) {

		logger.debug("query(): query = " + query.toString());
		QueryResponse response = null;
		Exception exception = null;

		// Shards are added only when they are requested and configured. A blank string, for
		// example "  ", counts as not configured.
		if (useShards && StringUtils.isNotBlank(this.shards)) {
			query.set("shards", this.shards);
		}

		int num = 0;
		while (num++ < retry) {
			try {
				if (num > 1) {
					logger.warn("query(..): Retry #" + (num - 1));
				}
				logger.debug("query(..): sends a query to solr and waiting: query =  " + query);
				response = getCommonsHttpSolrServer().query(query, SolrRequest.METHOD.POST);
				logger.debug("query(..): solrj response = " + response);
				break;

			} catch (Exception e) {
				logger.error("query(): " + query, e);
				exception = e;
				processException(e);
			}
		}

		if (response == null && exception != null) {

			logger.error("query(..): message = " + exception.getMessage() + " query: " + (query != null ? query
					: ": Check the URL and the server: " + this.commonsHttpSolrServer.getBaseURL()));
			throw new RuntimeException(exception);
		}
		return response;
	}

	/**
	 * Fetches documents by id, one request per id, over the window docIds[offset, offset + max),
	 * clipped to the array length. For example, 10 ids with offset 8 and max 5 gives indexes 8 and
	 * 9. Offset must not be negative. Ids with no match are skipped, so the list can be shorter
	 * than the window.
	 */
	public List<SolrDocument> query(String[] docIds, int offset,
			int maximumNumberOfDocuments) {

		List<SolrDocument> solrDocs = new ArrayList<>();

		if (docIds != null && docIds.length > 0) {
			int i = offset;

			int end = offset + maximumNumberOfDocuments;
			if (end > docIds.length) {
				end = docIds.length;
			}

			for (; i < end; i++) {
				SolrQuery query = new SolrQuery();
				String id = docIds[i];
				// Escapes ~ so the query parser does not read it as fuzzy or proximity syntax; for
				// example, a~1 becomes a\~1. Other special query characters pass through
				// unchanged.
				id = id.replaceAll("\\~", "\\\\~");
				query.setQuery("id:" + id);
				// Each lookup goes through query(SolrQuery), so shards apply and a failure after
				// all retries throws instead of skipping the id.
				QueryResponse rsp = query(query);
				if (rsp != null) {
					SolrDocumentList docs = rsp.getResults();
					if (docs.size() > 0) {
						SolrDocument d = docs.get(0);
						if (d != null) {
							solrDocs.add(d);
						}
					}
				}
			}

		}

		return solrDocs;
	}

	@Override
	public void deleteById(List<String> idList) {

		UpdateResponse response = null;
		Exception exception = null;

		int num = 0;

		// Removes null ids from the caller's list in place, before any attempt is made.
		Iterables.removeIf(idList, Predicates.isNull());

		while (num++ < retry) {
			try {
				response = getCommonsHttpSolrServer().deleteById(idList);
				logger.warn("deleteById(..): response status = " + response.getStatus());
				break;

			} catch (Exception e) {
				logger.error("deleteById(): Failed to delete", e);
				exception = e;
				processException(e);
			}
		}

		if (response == null && exception != null) {
			throw new RuntimeException(exception);
		}

	}

	/**
	 * Sends all documents in one UpdateRequest with one commit-within value, so a failed attempt
	 * retries the whole batch.
	 */
	public UpdateResponse batchAdd(List<SolrInputDocument> sdocs) {

		UpdateResponse response = null;
		Exception exception = null;

		int num = 0;
		while (num++ < retry) {

			try {
				SolrServer server = getCommonsHttpSolrServer();

				UpdateRequest up = new UpdateRequest();
				up.add(sdocs);

				logger.warn("setCommitWithin(..): " + this.commitWithinMilli);
				up.setCommitWithin(this.commitWithinMilli);

				response = up.process(server);

				logger.debug("batchAdd(..): response status = " + response.getStatus());
				break;

			} catch (Exception e) {
				exception = e;
				processException(e);
			}
		}

		if (response == null && exception != null) {
			throw new RuntimeException(exception);
		}
		return response;

	}

	/**
	 * Unlike add and batchAdd, this sets no commit-within on the delete.
	 */
	public UpdateResponse deleteByQuery(String queryStr) {

		logger.debug("deleteByQuery(): queryStr = " + queryStr);
		UpdateResponse response = null;
		Exception exception = null;

		int num = 0;
		while (num++ < retry) {
			try {
				if (num > 1) {
					logger.warn("deleteByQuery(..): Retry #" + (num - 1));
				}
				logger.debug("deleteByQuery(..): sends a query to solr and waiting: query =  " + queryStr);
				response = getCommonsHttpSolrServer().deleteByQuery(queryStr);
				logger.debug("deleteByQuery(..): solrj response = " + response);
				break;
			} catch (Exception e) {
				exception = e;
				processException(e);
			}
		}

		if (response == null && exception != null) {
			// Logs the server's base URL to help locate a wrong address before the exception is
			// rethrown wrapped.
			logger.error("deleteByQuery(..): message = " + exception.getMessage() + ": Check the URL and the server: " + this.commonsHttpSolrServer
					.getBaseURL());
			throw new RuntimeException(exception);
		}
		return response;

	}

	public String getLoginUrl() {
		return loginUrl;
	}

	public void setLoginUrl(String url) {
		this.loginUrl = url;
	}

	
	public void setUsername(String u) {
		username = u;
	}

	public void setPassword(String p) {
		password = p;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int i) {
		this.retry = i;
	}

	public void setShards(String shards) {
		this.shards = shards;
	}

	/**
	 * Read each time add or batchAdd builds a request, so it affects only later calls.
	 */
	public void setCommitWithinMilli(int commitWithinMilli) {
		this.commitWithinMilli = commitWithinMilli;
	}

}
