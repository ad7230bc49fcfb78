/*
 * Parses data files with StandardFileParser, but first turns every comma in each field of a line
 * into a period before the inherited preprocessing runs.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;

public class Combilog extends StandardFileParser {
	
	public Combilog(Session session, Logging logging
			, Boolean replace, TaskExecutionContext executor) throws Exception {
		super(session, logging, replace, executor);
	}
	
	@Override
	protected String[] preProcess(String[] lineData, String test)
			throws Exception {
		if (lineData == null) return null;
		
		for (int row = 0; row < lineData.length; row++) {
			// Fields are changed in place, so a value such as 3,75 becomes 3.75.
			lineData[row] = lineData[row].replace(",", ".");
		}
		return super.preProcess(lineData, test);
	}

}
