/*
 * Keeps only Ecotech rows whose rounded minute of the hour is a multiple of 10. The parent method
 * first drops pre-2000 rows and rounds the timestamp to the minute. A failing row is logged as a
 * warning and returned as null.
 */
package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;

import org.apache.log4j.Level;
import org.tordefen.ibg.tsm.Messages;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class Ecotech10Min extends Ecotech {
	private static final String[] skipLineMessage = new String[] {"DE%Überspringe Zeile mit Zeitstempel $1","EN%Skipping data line with timestamp $1"}; 
	private static final String[] postProcessMessage = new String[] {"DE%Postprozessierung für Ecotech Loggerdaten abgeschlossen","EN%Post processing of ecotech data finished"}; 

	public Ecotech10Min(Session session, File logDir, Boolean replace,
			Integer logVerboseLevel, Level logLevel, TaskExecutionContext executor) throws Exception {
		super(session,logDir,replace,logVerboseLevel,logLevel,executor);
	}

	public String[] postProcess(String[] lineData) throws Exception {
		lineData = super.postProcess(lineData);
		if (lineData == null)
			return null;
		String d = lineData[getToDateTimeColumnNumber()-1];
		DateTime dateTime = new DateTime(d);
		int minutes = dateTime.getMinuteOfHour();
		// Example: 12:09:45 is rounded by the parent to 12:10:00 and kept, while 12:24:00 is
		// dropped.
		if (minutes % 10 != 0) {
			logger.warn(Messages.getMessage(skipLineMessage,d));
			return null;
		} 
		logger.debug(Messages.getMessage(postProcessMessage));
		return lineData;
	}
}
