package com.selmevia.publisher.common.solr;

import java.util.List;

/**
 * Solr access behind the publisher's login.
 */
public interface SolrServerAdapter {

	public void processException(Exception e);

	public void deleteById(List<String> idList);

}
