/*
 * Post-processes each Ecotech logger line that the inherited file parser reads. It drops lines
 * dated before 2000, then moves the remaining timestamps to a whole minute and writes them back
 * into the same cell.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class Ecotech extends StandardFileParser  {
	
	private static final int halfSecondsRange=20;
	private static final String[] skipMessages = new String[]{"DE%Überspringe Zeile mit Zeitstempel $1","EN%Skipping data line with timestamp $1"};
	private static final String[] finishedMessages = new String[]{"DE%Postprozessierung für Ecotech Loggerdaten abgeschlossen","EN%Post processing of ecotech data finished"};

	public Ecotech(Session session,Logging logging,Boolean replace, TaskExecutionContext executor) throws Exception{
		super(session,logging,replace, executor);
	}
	
	public String[] postProcess(String[] lineData) throws Exception {
		if (lineData!=null){

			// The timestamp column number is 1-based, hence the -1.
			String dateString=lineData[this.getToDateTimeColumnNumber()-1];
			DateTime dateTime=new DateTime(dateString);
			// The row is replaced by null for any timestamp before 2000-01-01.
			if (dateTime.isBefore(new DateTime("2000-01-01"))){
				logging.debug(LanguageHandler.getString(skipMessages,dateString));
				return null;
			}

			int seconds=dateTime.getSecondOfMinute();

			// round the timestamp to the nearest full minute
			if (seconds>=60-halfSecondsRange){
				// Seconds from 40 upward are pushed into the next minute before they are cut off.
				// For example, 12:00:45 plus 20 s gives 12:01:05, whose 5 s are then removed to
				// give 12:01:00. By contrast, 12:00:39 simply drops to 12:00:00.
				dateTime=new DateTime(dateString).plusSeconds(halfSecondsRange);
				seconds=dateTime.getSecondOfMinute();
			}
			if (seconds>=0){
				dateTime=dateTime.minusSeconds(seconds);
				// The cell now holds DateTime.toString() output, which is ISO-8601 text with a
				// zone offset.
				lineData[this.getToDateTimeColumnNumber()-1]=dateTime.toString();
			}
			logging.debug(LanguageHandler.getString(finishedMessages));
		}
		return lineData;
	}

}
