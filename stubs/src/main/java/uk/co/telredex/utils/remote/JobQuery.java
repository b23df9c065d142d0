// Stand-in for the host program's JobQuery interface: the type of a workflow's queries.
package uk.co.telredex.utils.remote;

public interface JobQuery {
}
