package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.hibernate.Session;
import org.tordefen.ibg.tsm.utils.Logging;

/**
 * The import of sample analyses under its older name: the parser of tsm.parser with the older constructor and a
 * Logging object.
 */
public class SampleDataFileParser extends org.tordefen.ibg.tsm.parser.SampleDataFileParser {

	/** logging object of the parser */
	protected Logging logging;

	/**
	 * @param session database session
	 * @param logging logging object; null gives the parser one of its class name
	 * @param replace true: values already stored are updated
	 * @param executor task executor, null on the command line
	 * @throws Exception
	 */
	public SampleDataFileParser(Session session, Logging logging, Boolean replace, TaskExecutionContext executor) throws Exception {
		// The newer parser gets null for its other three arguments. The Logging object is kept
		// only in this class's field.
		super(session, null, replace, null, null, executor);
		this.logging = logging == null ? new Logging(getClass().getSimpleName()) : logging;
	}
}
