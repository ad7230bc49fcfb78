/*
 * Adds no behaviour of its own. It passes its constructor arguments to SampleDataFileParser and
 * inherits all of its parsing.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;

public class ExcelSampledataFileParser extends SampleDataFileParser {
	
	public ExcelSampledataFileParser(Session session, Logging logging, Boolean replace, TaskExecutionContext executor) throws Exception {
		super(session, logging, replace, executor);
	}

}
