/*
 * Post-processes Ecotech logger rows after the inherited parsing. A row whose date-time column
 * lies before 2000-01-01 is dropped by returning null. Every other timestamp is snapped to a whole
 * minute and written back into the row as a string. The interval subclasses call this method first
 * and then filter on the minute of the hour.
 */
package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;

import org.apache.log4j.Level;
import org.tordefen.ibg.tsm.Messages;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class Ecotech extends StandardFileParser {
	/**
	 * Seconds added before truncating; with 20, any second from 40 to 59 carries the timestamp
	 * into the next minute.
	 */
	private static final int halfSecondsRange = 20;
	private static final String[] skipLineMessage = new String[] {"DE%Überspringe Zeile mit Zeitstempel $1","EN%Skipping data line with timestamp $1"}; 
	private static final String[] postProcessMessage = new String[] {"DE%Postprozessierung für Ecotech Loggerdaten abgeschlossen","EN%Post processing of ecotech data finished"}; 
	
	public Ecotech(Session session, File logDir, Boolean replace,
			Integer logVerboseLevel, Level logLevel, TaskExecutionContext executor) throws Exception {
		super(session,logDir,replace,logVerboseLevel,logLevel,executor);
	}
	
	public String[] postProcess(String[] lineData) throws Exception {
		if (lineData == null)
			return null;
		String d = lineData[getToDateTimeColumnNumber()-1];
		DateTime dateTime = new DateTime(d);
		if (dateTime.isBefore(new DateTime("2000-01-01"))) {
			logger.debug(Messages.getMessage(skipLineMessage,d));
			return null;
		}
		// Round the timestamp to the nearest full minute
		int seconds = dateTime.getSecondOfMinute();
		// Example: 12:04:45 plus 20 seconds is 12:05:05, which truncates to 12:05:00; 12:04:30 is
		// below 40 and truncates to 12:04:00.
		if (seconds >= 60-halfSecondsRange) {
			dateTime = new DateTime(d).plusSeconds(halfSecondsRange);
			seconds = dateTime.getSecondOfMinute();
		} 
		if (seconds >= 0) {
			dateTime = dateTime.minusSeconds(seconds);
			lineData[getToDateTimeColumnNumber()-1] = dateTime.toString();
		}
		logger.debug(Messages.getMessage(postProcessMessage));
		return lineData;
	}	
}
