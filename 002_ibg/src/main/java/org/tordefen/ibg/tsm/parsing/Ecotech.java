package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class Ecotech extends StandardFileParser  {
	
	private static final int halfSecondsRange = 20;
	
	// LANGUAGE HANDLING
	private static final String[] postProcessMessage = {
			"DE%Postprozessierung für Ecotech Loggerdaten abgeschlossen"
			,"EN%Post processing of ecotech data finished"
	};
	
	public Ecotech(Session session, Logging logging
			, Boolean replace, TaskExecutionContext executor) throws Exception {
		super(session, logging, replace, executor);
	}
	
	public String[] postProcess(String[] lineData) throws Exception {
		DateTime dateTime = new DateTime(lineData[getToDateTimeColumnNumber()-1]);
		int seconds = dateTime.getSecondOfMinute();
		if (seconds >= 60 - halfSecondsRange) {
			dateTime = dateTime.plusSeconds(halfSecondsRange);
			seconds = dateTime.getSecondOfMinute();
		}
		if (seconds >= 0) {
			dateTime = dateTime.minusSeconds(seconds);
			lineData[getToDateTimeColumnNumber() - 1] = dateTime.toString();
		}
		logging.debug(LanguageHandler.getString(postProcessMessage));
	
		return lineData;
	}

}
