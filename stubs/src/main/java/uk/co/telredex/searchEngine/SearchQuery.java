// Part of the stand-in for the host program's search queries: what IonAccountingQuery and
// DatabankSearchQuery share, the search engine and the databank searched.
package uk.co.telredex.searchEngine;

import uk.co.telredex.utils.remote.JobQuery;

abstract class SearchQuery implements JobQuery {
	private final String _searchEngineType;
	private final String _searchDatabaseIdentifier;

	SearchQuery(String searchEngineType, String searchDatabaseIdentifier) {
		_searchEngineType = searchEngineType;
		_searchDatabaseIdentifier = searchDatabaseIdentifier;
	}

	public String getSearchEngineType() {
		return _searchEngineType;
	}

	public String getSearchDatabaseIdentifier() {
		return _searchDatabaseIdentifier;
	}
}
