/*
 * Adds no behaviour of its own: it passes every constructor argument to the sample data parser and
 * inherits all of its parsing.
 */
package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;

import org.apache.log4j.Level;
import org.hibernate.Session;

public class ExcelSampledataFileParser extends SampleDataFileParser 
{
	
	public ExcelSampledataFileParser(Session session, File logDir, Boolean replace,
			Integer logVerboseLevel, Level logLevel, TaskExecutionContext executor) throws Exception {
		super(session,logDir,replace,logVerboseLevel,logLevel,executor);
	}
	


}
