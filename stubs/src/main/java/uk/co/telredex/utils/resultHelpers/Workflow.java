// Stand-in for the host program's Workflow: a named search workflow, its queries by id and its
// result.
package uk.co.telredex.utils.resultHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import uk.co.telredex.utils.remote.JobQuery;

public class Workflow {
	String name;
	String id;
	int queryType;
	final Map<String, JobQuery> queries = new HashMap<String, JobQuery>();
	Result result;
	private File _xmlFile;

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}

	public int getQueryType() {
		return queryType;
	}

	public JobQuery getQuery(String id) {
		return queries.get(id);
	}

	public Result getWorkflowResult() {
		return result;
	}

	public void setXMLFile(File xmlFile) {
		_xmlFile = xmlFile;
	}
}
