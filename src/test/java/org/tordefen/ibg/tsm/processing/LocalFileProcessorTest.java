/*
 * Imports one file for each parser in org.tordefen.ibg.tsm.parsing through LocalFileProcessor,
 * whose constructor runs the import. It reuses the seed data and the static helpers of
 * LocalFileParserTest. Its codes start with O, so they never match the loggers of that test. The
 * loggers use +01:00, so each expected time is one hour earlier in UTC.
 */
package org.tordefen.ibg.tsm.processing;

import static org.junit.Assert.assertEquals;
import static org.tordefen.ibg.tsm.processing.LocalFileParserTest.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tordefen.ibg.odm.DatabaseTestCase;

/**
 * Imports one logger file per tsm.parsing parser through LocalFileProcessor as its main does.
 */
public class LocalFileProcessorTest extends DatabaseTestCase {

	/**
	 * Full class names contain a dot, so logger stores them as given instead of adding its own
	 * package prefix.
	 */
	private static final String PARSING = "org.tordefen.ibg.tsm.parsing.";

	@BeforeClass
	public static void seedConfiguration() {
		// Runs the shared seed first; RU_A_985 takes its id from the sequence and is inserted only
		// when no site has that code.
		LocalFileParserTest.seedConfiguration();
		execute("INSERT INTO observationreferences.sites (objectid, code, latlondatumid, metadataid) SELECT nextval('importandpublish.odmtables_sequence'), 'RU_A_985', 1, 1"
				+ " WHERE NOT EXISTS (SELECT 1 FROM observationreferences.sites WHERE code='RU_A_985')");
	}

	@Test
	public void importsAFileThroughEachOlderParser() throws Exception {
		File folder = Files.createTempDirectory("processor").toFile();
		variable(logger("OCOMB", PARSING + "Combilog", ";", 1, 0, 0, "dd.MM.yyyy HH:mm", 1, "2000-01-01"), "2", 1, 1, null);
		write(folder, "OCOMB" + RUN + ".dat", "Datum;Wert", GERMAN + " 01:00;12,5");
		// rounded to the full minute; minute 5 and a time before 2000 are skipped
		variable(logger("OECO", PARSING + "Ecotech10Min", ";", 1, 0, 0, "yyyy-MM-dd HH:mm:ss", 1, "1990-01-01"), "2", 1, 1, null);
		// 02:00:10 is expected as 01:00Z and 02:09:50 as 01:10Z; the 02:05 row and the 1999 row
		// must be left out, so the log counts 2 rows.
		write(folder, "OECO" + RUN + ".dat", ISO + " 02:00:10;1.5", ISO + " 02:05:00;2.0", ISO + " 02:09:50;3.0", "1999-12-31 23:50:00;4.0");
		// SoilNet joins date and time and repairs the site code
		variable(logger("OSN", PARSING + "SoilNet", "\\s+", 1, 3, 0, "yyyy-MM-dd HH:mm:ss", 1, "2000-01-01"), "4", 1, 1, null);
		write(folder, "OSN" + RUN + ".dat", ISO + " 03:00:00 RO_SR_001 0.25");
		// LUAFiles replaces the station number by its site code
		variable(logger("OLUA", PARSING + "LUAFiles", ";", 4, 2, 0, "dd.MM.yyyy HH:mm", 1, "2000-01-01"), "5", 1, 1, null);
		// The station number in column 2 is expected to be stored under site RU_A_985.
		write(folder, "OLUA" + RUN + ".asc", "Parameters found in file:", "1;2823900000200;Station A;" + GERMAN + " 04:00;123");
		// The ZZ pattern reads the +01:00 offset from the text itself, so 05:00:00.10+01:00 is
		// stored at 04:00:00.10Z.
		long ec = logger("OEC", PARSING + "EddyRawData", ",", 1, 0, 0, "yyyy-MM-dd'T'HH:mm:ss.SSZZ", 100, "2000-01-01");
		variable(ec, "2", 1, 1, "windspeedx");
		variable(ec, "3", 2, 1, "windspeedy");
		// With factor 100 for named columns, 1.75 and 2.25 are expected as 175 and 225.
		write(folder, "OEC" + RUN + ".dat", ISO + "T05:00:00.10+01:00,1.5,2.5", ISO + "T05:00:00.20+01:00,1.75,2.25");
		variable(logger("OSMP", PARSING + "ExcelSampledataFileParser", ";", 1, 0, 2, "yyyy-MM-dd HH:mm", 101, "2000-01-01"), "3", 1, 1, null);
		write(folder, "OSMP" + RUN + ".csv", "Date;Sample;Nitrate", ISO + " 06:00;S" + RUN + "-2;7.2");

		new LocalFileProcessor(configuration(folder, false));

		assertEquals(12.5, value("OCOMB" + RUN + ".dat", 1, ISO + " 00:00Z"), 0);
		assertEquals("1.5 3", column("SELECT string_agg(CAST(d.datavalue AS text), ' ' ORDER BY timestampto) FROM terenodata.terenodata d JOIN importandpublish.fileimportlog f"
				+ " ON d.importid=f.objectid WHERE f.filename='OECO" + RUN + ".dat' AND d.timestampto IN ('" + ISO + " 01:00Z', '" + ISO + " 01:10Z')"));
		assertEquals("2", column("SELECT filedatarows FROM importandpublish.fileimportlog WHERE filename='OECO" + RUN + ".dat'"));
		assertEquals("RO_S_001 0.25", column("SELECT s.code||' '||d.datavalue FROM terenodata.terenodata d JOIN observationreferences.sites s ON d.siteid=s.objectid"
				+ " JOIN importandpublish.fileimportlog f ON d.importid=f.objectid WHERE f.filename='OSN" + RUN + ".dat'"));
		assertEquals("RU_A_985 123", column("SELECT s.code||' '||d.datavalue FROM terenodata.terenodata d JOIN observationreferences.sites s ON d.siteid=s.objectid"
				+ " JOIN importandpublish.fileimportlog f ON d.importid=f.objectid WHERE f.filename='OLUA" + RUN + ".asc'"));
		assertEquals("150 250;175 225", column("SELECT string_agg(windspeedx||' '||windspeedy, ';' ORDER BY timestamp) FROM ecrawdata.roec001rawdata"
				+ " WHERE timestamp BETWEEN '" + ISO + " 04:00:00+00' AND '" + ISO + " 04:00:01+00'"));
		assertEquals("2 2 OK", column("SELECT filedatarows||' '||importeddatasets||' '||status FROM importandpublish.fileimportlog WHERE filename='OEC" + RUN + ".dat'"));
		assertEquals("S" + RUN + "-2 7.2", column("SELECT s.code||' '||d.datavalue FROM terenodata.sampledata d JOIN observationreferences.samples s ON d.sampleid=s.objectid"
				+ " JOIN importandpublish.fileimportlog f ON d.importid=f.objectid WHERE f.filename='OSMP" + RUN + ".csv'"));
		// Every file in the folder had a matching logger, so the folder must be empty after the
		// import.
		assertEquals(0, folder.list().length);
	}
}
