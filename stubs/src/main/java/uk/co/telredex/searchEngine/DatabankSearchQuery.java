// Stand-in for the host program's DatabankSearchQuery: a search of one databank.
package uk.co.telredex.searchEngine;

public class DatabankSearchQuery extends SearchQuery {
	public DatabankSearchQuery(String searchEngineType, String searchDatabaseIdentifier) {
		super(searchEngineType, searchDatabaseIdentifier);
	}
}
