// Stand-in for the host program's WorkflowHandler: reads a WORKFLOW element, its QUERY elements and,
// when asked to, its RESULT.
package uk.co.telredex.utils.resultHelpers;

import java.util.Stack;

import org.xml.sax.Attributes;

import uk.co.telredex.searchEngine.DatabankSearchQuery;
import uk.co.telredex.searchEngine.IonAccountingQuery;
import uk.co.telredex.utils.ElementHandler;
import uk.co.telredex.utils.XMLHandler;

public class WorkflowHandler implements ElementHandler {
	private final boolean _readResult;
	private Workflow _workflow;

	public WorkflowHandler(boolean readResult) {
		_readResult = readResult;
	}

	public Workflow getWorkflow() {
		return _workflow;
	}

	public void processStartOfElement(String name, Attributes attrs, XMLHandler.ElementDesc parent,
			XMLHandler.ElementDesc desc, Stack stack) throws Exception {
		if (name.equalsIgnoreCase("WORKFLOW")) {
			_workflow = new Workflow();
			_workflow.id = attrs.getValue("ID");
			_workflow.name = attrs.getValue("NAME");
			_workflow.queryType = Integer.parseInt(attrs.getValue("QUERY_TYPE"));
		} else if (name.equalsIgnoreCase("QUERY")) {
			String type = attrs.getValue("TYPE");
			String engine = attrs.getValue("SEARCH_ENGINE_TYPE");
			String databank = attrs.getValue("SEARCH_DATABASE_IDENTIFIER");
			if (type.equalsIgnoreCase("ION_ACCOUNTING"))
				_workflow.queries.put(attrs.getValue("ID"), new IonAccountingQuery(engine, databank));
			else if (type.equalsIgnoreCase("DATABANK_SEARCH"))
				_workflow.queries.put(attrs.getValue("ID"), new DatabankSearchQuery(engine, databank));
		} else if (name.equalsIgnoreCase("RESULT") && _readResult) {
			Result.Reader reader = new Result.Reader();
			desc.handler = reader;
			_workflow.result = reader.result;
		}
	}

	public void processCharacters(char[] chars, int start, int length, XMLHandler.ElementDesc desc,
			Stack stack) throws Exception {
	}

	public void processEndOfElement(String name, XMLHandler.ElementDesc parent,
			XMLHandler.ElementDesc desc, Stack stack) throws Exception {
	}
}
