/*
 * Turns decimal commas into decimal points in every field of a raw row, then hands the row to the
 * inherited preprocessing, so a value such as 12,5 reaches it as 12.5.
 */
package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;

import org.apache.log4j.Level;
import org.hibernate.Session;

public class Combilog extends StandardFileParser{

	public Combilog(Session session, File logDir, Boolean replace,
			Integer logVerboseLevel, Level logLevel, TaskExecutionContext executor) throws Exception {
		super(session,logDir,replace,logVerboseLevel,logLevel,executor);
	}

	protected String[] preProcess(String[] lineData,String test) throws Exception { 
		if (lineData == null)
			return null;
		for(int r=0;r<lineData.length;r++) {
			// Fields are changed in place in the caller's array.
			lineData[r] = lineData[r].replace(",", ".");
		}
		return super.preProcess(lineData, test);
	}

}
