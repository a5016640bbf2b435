package ncsa.tools.trebuchet.core;

import ncsa.tools.common.data.resource.RelativeUriPath;
import ncsa.tools.common.exceptions.ParseException;
import ncsa.tools.trebuchet.core.data.ListEntry;

/**
 * Interface for a list parser
 * 
 * 
 * $Id$
 */

public interface IListParser {
	/**
	 * parse
	 * 
	 * @param path
	 * @param input
	 * @param excludeHidden
	 * @param includeNavigators - true if "." is kept
	 * @return
	 * @throws ParseException
	 */
	public ListEntry parse(RelativeUriPath path, Object input, boolean excludeHidden, boolean includeNavigators)
			throws ParseException;
}
