// Stand-in for the host program's IonAccountingQuery: an ion-accounting search of one databank.
package uk.co.telredex.searchEngine;

public class IonAccountingQuery extends SearchQuery {
	public IonAccountingQuery(String searchEngineType, String searchDatabaseIdentifier) {
		super(searchEngineType, searchDatabaseIdentifier);
	}
}
