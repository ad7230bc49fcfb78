/*
 * Starts the scheduler through Terminal.start with the test Hibernate configuration and waits
 * until an import thread has handled one data file, then checks the value that was stored. The
 * rows inserted by hand describe a file type, site, logger, logger column and an import thread
 * with its folder property. All of them share one id taken from the clock.
 */
package org.tordefen.ibg.tsm;

import static org.junit.Assert.assertEquals;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.nio.file.Files;

import org.hibernate.Session;
import org.junit.Test;
import org.tordefen.ibg.odm.DatabaseTestCase;
import org.tordefen.ibg.odm.SessionManager;

/**
 * Runs a LocalFileParser schedule through the Terminal: the thread takes its input folder from its thread properties.
 */
public class TerminalTest extends DatabaseTestCase {

	@Test(timeout = 120000)
	public void scheduledFileImportRunsAtItsTime() throws Exception {
		// One number serves as the id and the code suffix of every inserted row, so the rows refer
		// to each other and the file name starts with the logger's code.
		long run = System.nanoTime() % 100000000L;
		File folder = Files.createTempDirectory("terminal").toFile();
		// The file has a single line: a time in the file type's dd.MM.yyyy HH:mm format, then in
		// column 2, the column the logger variable reads, a value with a decimal comma.
		Files.write(new File(folder, "TERM" + run + ".dat").toPath(), "01.02.2012 03:00;7,5\n".getBytes());
		// The inserts run in dependency order: file type and site before the logger, the logger
		// before its variable, and the thread and property name before the property that joins
		// them.
		execute("INSERT INTO importandpublish.loggerfiletypes (objectid, code, classcode, separator, todatetimecolumnnumber, datetimeformat)"
				+ " VALUES (" + run + ", 'TERM" + run + "', 'org.tordefen.ibg.tsm.parser.Combilog', ';', 1, 'dd.MM.yyyy HH:mm');"
				+ "INSERT INTO observationreferences.sites (objectid, code, latlondatumid, metadataid) VALUES (" + run + ", 'TERM" + run + "', 1, 1);"
				+ "INSERT INTO importandpublish.logger (objectid, code, timeZone, timestampfrom, filetypeid, siteid, sourceid, datatableclassid)"
				+ " VALUES (" + run + ", 'TERM" + run + "', 'Z', '2000-01-01', " + run + ", " + run + ", 1, 1);"
				+ "INSERT INTO importandpublish.loggervariables (objectid, loggerid, loggerfilecolumnnumber, variableid, processingstatusid, qualifiergroupid,"
				+ " sampletypeid, sensorcomponentid, sensorinstanceid) VALUES (" + run + ", " + run + ", '2', 1, 1, 1, 1, 1, 1);"
				+ "INSERT INTO importandpublish.importthreads (objectid, code, processorclass, cronpattern) VALUES (" + run + ", 'TERM" + run
				+ "', 'org.tordefen.ibg.tsm.processing.LocalFileParser', '* * * * *');"
				+ "INSERT INTO importandpublish.importthreadpropertynames (objectid, code) VALUES (" + run + ", 'inputfolder-" + run + "');"
				+ "INSERT INTO importandpublish.importthreadproperties (objectid, propertyvalue, threadid, propertynameid) VALUES (" + run + ", '"
				+ folder + "', " + run + ", " + run + ")");

		// The thread's cron pattern fires every minute, which the two-minute timeout allows for.
		Scheduler scheduler = Terminal.start("/hibernate.cfg.xml");
		try {
			// The test takes an empty folder as the sign that the file was handled, and only the
			// timeout ends the wait if that never happens.
			while (folder.list().length > 0)
				Thread.sleep(500);
		} finally {
			// Stopping in finally keeps the scheduler's threads from running on after a failure.
			scheduler.stop();
		}
		// The 7,5 from the file must come out as the number 7.5.
		assertEquals("7.5", queryValue("SELECT CAST(datavalue AS text) FROM terenodata.terenodata WHERE siteid=" + run).toString());
	}

}
