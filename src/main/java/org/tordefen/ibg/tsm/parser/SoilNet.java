/*
 * Before the standard preprocessing runs, joins each row's date column with the time column after
 * it into one timestamp field and rewrites the site code, then passes the row on.
 */
package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;

import org.apache.log4j.Level;
import org.hibernate.Session;

public class SoilNet extends StandardFileParser {

	public SoilNet(Session session, File logDir, Boolean replace,
			Integer logVerboseLevel, Level logLevel, TaskExecutionContext executor) throws Exception {
		super(session,logDir,replace,logVerboseLevel,logLevel,executor);
	}
	
	
	
			
	public String[] preProcess(String[] lineData,String test) throws Exception {
		// Join the date column with the following time column
		if(separator.contains("\\s+")) {
			// With a whitespace separator the two parts are joined by one space, otherwise by the
			// separator itself: 2014-05-01 and 12:00 give 2014-05-01 12:00.
			lineData[toDateTimeColumnNumber-1] = lineData[toDateTimeColumnNumber-1] + " " + lineData[toDateTimeColumnNumber];
		} else
			lineData[toDateTimeColumnNumber-1] = lineData[toDateTimeColumnNumber-1] + separator + 
					lineData[toDateTimeColumnNumber];
		// Replace _SR_ by _S_ and _SE_ by _B_ in site ID
		lineData[siteCodeColumnNumber-1] = lineData[siteCodeColumnNumber-1].replace("_SR_", "_S_").replace("_SE_", "_B_");
		return super.preProcess(lineData,test);
	}
	
	
	
	
	
}
