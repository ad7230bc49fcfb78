/*
 * Checks LocalFileParser, whose constructor imports every known file from the input folder named
 * in a properties file. Each test inserts a file type and logger per file kind with logger and
 * variable, and writes the files with write. It then builds the parser and reads the stored rows
 * back with value and column. Codes end in RUN and the data lie on DAY, so repeated runs against
 * the same database do not collide. The static helpers are also used by EMailParserTest and
 * LocalFileProcessorTest.
 */
package org.tordefen.ibg.tsm.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.junit.BeforeClass;
import org.junit.Test;
import org.joda.time.LocalDate;
import org.tordefen.ibg.odm.DatabaseTestCase;
import org.tordefen.ibg.odm.SessionManager;

/**
 * Imports logger files of each kind through LocalFileParser as its main does.
 */
public class LocalFileParserTest extends DatabaseTestCase {

	/**
	 * Package that logger prepends to parser names that contain no dot.
	 */
	private static final String PARSER = "org.tordefen.ibg.tsm.parser.";
	/**
	 * At most eight digits; it ends every logger code and file name of this run.
	 */
	static final long RUN = System.nanoTime() % 100000000L;
	/** day of the data of this run, so that runs on the same database do not meet */
	static final LocalDate DAY = new LocalDate(2011, 1, 1).plusDays((int) (RUN % 3650));
	/**
	 * For that example, ISO is "2014-10-27" and GERMAN is "27.10.2014".
	 */
	static final String ISO = DAY.toString("yyyy-MM-dd"), GERMAN = DAY.toString("dd.MM.yyyy");

	@BeforeClass
	public static void seedConfiguration() {
		// The fixed ids 100 and 101 use ON CONFLICT DO NOTHING, and the agenttaskagents link uses
		// NOT EXISTS. This lets repeated runs, and the second call from LocalFileProcessorTest,
		// pass without errors. Agent 100 reads variable 2 and writes variable 3 with processing
		// status 2, which the "80 82" check reads.
		execute("INSERT INTO importandpublish.functions (objectid, code) VALUES (100, 'DischargeThomson') ON CONFLICT DO NOTHING;"
				+ "INSERT INTO importandpublish.sensorcomponents (objectid, code, functionid, methodid, sensorid, sensortypeid) VALUES (100, 'Thomson', 100, 1, 1, 1) ON CONFLICT DO NOTHING;"
				+ "INSERT INTO observationreferences.sites (objectid, code, latlondatumid, metadataid) VALUES (100, 'RO_S_001', 1, 1), (101, 'RU_A_901', 1, 1) ON CONFLICT DO NOTHING;"
				+ "INSERT INTO observationreferences.datatableclasses (objectid, code) VALUES (100, 'ROEC001RawData'), (101, 'SampleData') ON CONFLICT DO NOTHING;"
				+ "INSERT INTO importandpublish.agents (objectid, code, inputrocessingstatusid, inputvariable0id, outputvariableid, outputprocessingstatusid, sensorcomponentid, sourceid)"
				+ " VALUES (100, 'HumidityCopy', 1, 2, 3, 2, 1, 1) ON CONFLICT DO NOTHING;"
				+ "INSERT INTO importandpublish.agenttasks (objectid, code, enabled) VALUES (100, 'Copies', true) ON CONFLICT DO NOTHING;"
				+ "INSERT INTO importandpublish.agenttaskagents (agenttaskid, agentidid) SELECT 100, 100 WHERE NOT EXISTS (SELECT 1 FROM importandpublish.agenttaskagents WHERE agenttaskid=100);");
	}

	@Test
	public void importsEachKindOfLoggerFile() throws Exception {
		File folder = Files.createTempDirectory("import").toFile();
		// The ECO logger starts on 1999-01-01. The test expects the import log to count 2 rows and
		// 6 datasets from 11:00Z to 11:10Z. So the 1999 row, the 12:05 row and the row with month
		// 13 are not counted.
		long eco = logger("ECO", "Ecotech10Min", ";", 1, 0, 0, "yyyy-MM-dd HH:mm:ss", 1, "1999-01-01");
		variable(eco, "2", 1, 100, null);
		variable(eco, "3", 2, 1, null);
		write(folder, "ECO" + RUN + "_a.dat", "Timestamp;Level;RelativeHumidity", "1999-12-31 23:50:00;1.0;79", ISO + " 12:00:00;1.0;80",
				ISO + " 12:05:00;2.0;81", ISO + " 12:10:00;4.0;82", "2011-13-45 12:20:00;1.0;83");
		// A German date and a decimal comma: 12,5 at 13:00 local time (+01:00) must be stored as
		// 12.5 at 12:00Z.
		variable(logger("COMB", "Combilog", ";", 1, 0, 0, "dd.MM.yyyy HH:mm", 1, "2000-01-01"), "2", 1, 1, null);
		write(folder, "COMB" + RUN + ".dat", "Datum;Wert", GERMAN + " 13:00;12,5");
		// The separator is a regular expression for any run of whitespace. Site code RO_SR_001 in
		// column 3 is expected to be stored under the seeded site RO_S_001.
		variable(logger("SN", "SoilNet", "\\s+", 1, 3, 0, "yyyy-MM-dd HH:mm:ss", 1, "2000-01-01"), "4", 1, 1, null);
		write(folder, "SN" + RUN + ".dat", "Date Time Site Moisture", ISO + " 14:00:00 RO_SR_001 0.25");
		// The time is in column 4 and the site code in column 2; the "Parameters found in file:"
		// line precedes the data.
		variable(logger("LUA", "LUAFiles", ";", 4, 2, 0, "dd.MM.yyyy HH:mm", 1, "2000-01-01"), "5", 1, 1, null);
		write(folder, "LUA" + RUN + ".asc", "Parameters found in file:", "1;RU_A_901;Station A;" + GERMAN + " 15:00;123");
		// Data table class 100 sends values to ecrawdata.roec001rawdata, in the columns named by
		// the variable rows. Named columns get import factor 100, so 1.5 is expected as 150 at
		// 15:00:00.10Z.
		long ec = logger("EC", "EddyRawData", ",", 1, 0, 0, "yyyy-MM-dd HH:mm:ss.SS", 100, "2000-01-01");
		variable(ec, "2", 1, 1, "windspeedx");
		variable(ec, "3", 2, 1, "windspeedy");
		write(folder, "EC" + RUN + ".dat", ISO + " 16:00:00.10,1.5,2.5", ISO + " 16:00:00.20,1.6,2.6");
		// Column 2 holds the sample code, and class 101 sends the value to terenodata.sampledata.
		variable(logger("SMP", "ExcelSampledataFileParser", ";", 1, 0, 2, "yyyy-MM-dd HH:mm", 101, "2000-01-01"), "3", 1, 1, null);
		write(folder, "SMP" + RUN + ".csv", "Date;Sample;Nitrate", ISO + " 17:00;S" + RUN + "-1;7.2");
		// The meteoFZJ-<RUN>.txt file is expected to appear in the import log as
		// MeteoFZJ_<RUN>.asc, with 18:00 local time stored as 17:00Z.
		variable(logger("MeteoFZJ_", "StandardFileParser", ";", 1, 0, 0, "yyyy-MM-dd'T'HH:mm:ss.SSSZZ", 1, "2000-01-01"), "2", 1, 1, null);
		write(folder, "meteoFZJ-" + RUN + ".txt", "Jahr Monat Tag Stunde Minute Temperatur", DAY.toString("yyyy MM dd") + " 18 00 5.5");
		// No logger code matches this name, so it must be the only file left in the folder after
		// the run.
		write(folder, "UNKNOWN" + RUN + ".dat", ISO + " 12:00;1");

		// Building the parser runs the whole import; no further call is needed.
		new LocalFileParser(configuration(folder, false));

		assertEquals(0.0146, value("ECO" + RUN + "_a.dat", 1, ISO + " 11:00Z"), 1e-9);
		assertEquals(0.0146 * 32, value("ECO" + RUN + "_a.dat", 1, ISO + " 11:10Z"), 1e-9);
		assertEquals("80 82", column("SELECT string_agg(CAST(datavalue AS text), ' ' ORDER BY timestampto) FROM terenodata.terenodata d JOIN importandpublish.fileimportlog f ON d.importid=f.objectid"
				+ " WHERE f.filename='ECO" + RUN + "_a.dat' AND d.variableid=3 AND d.processingstatusid=2"));
		assertEquals("2 6 " + ISO + " 11:00:00+00 " + ISO + " 11:10:00+00 OK", column("SELECT filedatarows||' '||importeddatasets||' '||firstdatasettimestamp||' '||lastdatasettimestamp||' '||status"
				+ " FROM importandpublish.fileimportlog WHERE filename='ECO" + RUN + "_a.dat'"));
		assertEquals(12.5, value("COMB" + RUN + ".dat", 1, ISO + " 12:00Z"), 0);
		assertEquals("RO_S_001 0.25", column("SELECT s.code||' '||d.datavalue FROM terenodata.terenodata d JOIN observationreferences.sites s ON d.siteid=s.objectid"
				+ " JOIN importandpublish.fileimportlog f ON d.importid=f.objectid WHERE f.filename='SN" + RUN + ".dat'"));
		assertEquals("RU_A_901 123", column("SELECT s.code||' '||d.datavalue FROM terenodata.terenodata d JOIN observationreferences.sites s ON d.siteid=s.objectid"
				+ " JOIN importandpublish.fileimportlog f ON d.importid=f.objectid WHERE f.filename='LUA" + RUN + ".asc'"));
		assertEquals("150 250", column("SELECT windspeedx||' '||windspeedy FROM ecrawdata.roec001rawdata WHERE timestamp='" + ISO + " 15:00:00.10+00'"));
		assertEquals("S" + RUN + "-1 7.2", column("SELECT s.code||' '||d.datavalue FROM terenodata.sampledata d JOIN observationreferences.samples s ON d.sampleid=s.objectid"
				+ " JOIN importandpublish.fileimportlog f ON d.importid=f.objectid WHERE f.filename='SMP" + RUN + ".csv'"));
		assertEquals(5.5, value("MeteoFZJ_" + RUN + ".asc", 1, ISO + " 17:00Z"), 0);
		String[] left = folder.list();
		assertEquals("UNKNOWN" + RUN + ".dat", String.join(",", left));
	}

	@Test
	public void importAgainWithReplaceUpdatesTheStoredValues() throws Exception {
		File folder = Files.createTempDirectory("replace").toFile();
		variable(logger("REP", "Combilog", ";", 1, 0, 0, "dd.MM.yyyy HH:mm", 1, "2000-01-01"), "2", 1, 1, null);
		write(folder, "REP" + RUN + ".dat", GERMAN + " 19:00;1,5");
		new LocalFileParser(configuration(folder, false));
		write(folder, "REP" + RUN + ".dat", GERMAN + " 19:00;2,5");
		new LocalFileParser(configuration(folder, true));
		assertEquals("2.5", column("SELECT string_agg(CAST(d.datavalue AS text), ' ') FROM terenodata.terenodata d JOIN importandpublish.logger l ON l.siteid=d.siteid"
				+ " WHERE l.code='REP" + RUN + "' AND d.variableid=1 AND d.timestampto='" + ISO + " 18:00Z'"));
	}

	@Test
	public void missingInputFolderEndsTheProgram() throws Exception {
		// The constructor must fail, with a message naming the missing folder.
		try {
			new LocalFileParser(configuration(new File("/nonexistent/folder"), false));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("/nonexistent/folder"));
		}
	}

	/** inserts a LoggerFileType and a Logger with the code prefix + RUN; returns the logger's id */
	static long logger(String prefix, String parser, String separator, int toColumn, int siteColumn, int objectColumn, String format, long dataTableClass, String from) {
		// One id serves both the loggerfiletypes row and the logger row, so filetypeid can point
		// at the same number.
		long id = nextId();
		// Single quotes are doubled for the SQL literal; the same is done for the format, for
		// example 'T' in an ISO pattern.
		String sep = separator.replace("'", "''");
		execute("INSERT INTO importandpublish.loggerfiletypes (objectid, code, classcode, separator, todatetimecolumnnumber, sitecodecolumnnumber, objectidcolumnnumber, datetimeformat)"
				+ " VALUES (" + id + ", '" + prefix + RUN + "', '" + (parser.contains(".") ? parser : PARSER + parser) + "', '" + sep + "', " + toColumn + ", " + siteColumn + ", " + objectColumn + ", '" + format.replace("'", "''") + "');"
				+ "INSERT INTO importandpublish.logger (objectid, code, timeZone, timestampfrom, filetypeid, siteid, sourceid, datatableclassid)"
				+ " VALUES (" + id + ", '" + prefix + RUN + "', '+01:00', '" + from + "', " + id + ", 1, 1, " + dataTableClass + ")");
		return id;
	}

	static void variable(long logger, String column, long variable, long component, String columnName) {
		// With no column name, importfactor is 1; with a name, the name is stored and the factor
		// is 100. The variable row always uses processing status 1 and sensor instance 1.
		execute("INSERT INTO importandpublish.loggervariables (objectid, loggerid, loggerfilecolumnnumber, loggerfilecolumnname, importfactor, variableid, processingstatusid,"
				+ " qualifiergroupid, sampletypeid, sensorcomponentid, sensorinstanceid) VALUES (" + nextId() + ", " + logger + ", '" + column + "', "
				+ (columnName == null ? "null, 1" : "'" + columnName + "', 100") + ", " + variable + ", 1, 1, 1, " + component + ", 1)");
	}

	static String configuration(File folder, boolean replace) throws Exception {
		File file = File.createTempFile("import", ".properties");
		// replace is written as true or false, and no output folder is set.
		Files.write(file.toPath(), ("hibernateconfiguration=/hibernate.cfg.xml\ninputfolder=" + folder + "\nreplace=" + replace + "\n").getBytes());
		return file.getPath();
	}

	static void write(File folder, String name, String... lines) throws Exception {
		// The lines are joined with \n, a trailing newline is added, and the result is written as
		// UTF-8, replacing any earlier file of that name.
		Files.write(new File(folder, name).toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"));
	}

	static double value(String file, long variable, String time) {
		// Finds the value by the file name in the import log, the variable and the exact time. If
		// no row matches, column returns null and parseDouble throws.
		return Double.parseDouble(column("SELECT CAST(d.datavalue AS text) FROM terenodata.terenodata d JOIN importandpublish.fileimportlog f ON d.importid=f.objectid"
				+ " WHERE f.filename='" + file + "' AND d.variableid=" + variable + " AND d.timestampto='" + time + "'"));
	}

	static String column(String sql) {
		Object value = queryValue(sql);
		// Returns null when the query gives no value, instead of failing on toString.
		return value == null ? null : value.toString();
	}

	static long nextId() {
		// Every test id is drawn from the database sequence, so ids never repeat across runs.
		return ((Number) queryValue("SELECT nextval('importandpublish.odmtables_sequence')")).longValue();
	}

}
