/*
 * Filters lines after the inherited Ecotech postprocessing. A line is kept only when the minute of
 * its to-timestamp is a multiple of 10, 12 or 15. Any other line is logged as a warning and
 * dropped by returning null.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class Ecotech101215Min extends Ecotech {
	
	// LANGUAGE HANDLING
	private static final String[] skipLineMessage = {
			  "DE%Überspringe Zeile mit Zeitstempel $1"
			, "EN%Skipping data line with timestamp $1"
	};
	private static final String[] postProcessMessage = {
			"DE%Postprozessierung für Ecotech Loggerdaten abgeschlossen"
			,"EN%Post processing of ecotech data finished"
	};
	public Ecotech101215Min(Session session, Logging logging
			, Boolean replace, TaskExecutionContext executor) throws Exception {
		super(session, logging, replace, executor);
	}
	
	@Override
	public String[] postProcess(String[] lineData) throws Exception {
		lineData = super.postProcess(lineData);
		if (lineData == null) return null;
		
		// The column number is one-based, which is why one is subtracted. Joda's DateTime parses
		// the string in ISO format.
		String d = lineData[getToDateTimeColumnNumber() - 1];
		DateTime dateTime = new DateTime(d);
		int minutes = dateTime.getMinuteOfHour();
		// For example, minutes 20, 24 and 45 pass, while minute 7 fails all three tests and the
		// line is skipped. Minute 0 always passes.
		if (
			   (minutes % 10 != 0) // ecotech not run every 10 mins
			&& (minutes % 12 != 0) // ecotech not run every 12 mins
			&& (minutes % 15 != 0) // ecotech not run every 15 mins
		) {
			logging.warn(LanguageHandler.getString(skipLineMessage, d));
			return null;
		}
		else {
			logging.debug(LanguageHandler.getString(postProcessMessage));
		}
		return lineData;
	}

}
