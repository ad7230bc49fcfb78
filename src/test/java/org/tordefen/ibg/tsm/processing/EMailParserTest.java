/*
 * Runs the e-mail programs against a GreenMail IMAP server that is started once per class on a
 * free port. Each test first calls account, which creates a new mailbox and sets the shared static
 * user. deliver and configuration both read that user, so account must come first. The test then
 * delivers mails, writes a properties file that points at the server, the user and an output
 * folder, and runs a program through execute or main. The cosmic-ray programs are expected to
 * write one .asc file per usable attachment. The downloads program writes database rows, which are
 * read back with the helpers imported from LocalFileParserTest.
 */
package org.tordefen.ibg.tsm.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tordefen.ibg.tsm.processing.LocalFileParserTest.*;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tordefen.ibg.odm.DatabaseTestCase;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.cv.Variable;
import org.tordefen.ibg.odm.tables.publishing.Downloads;
import org.tordefen.ibg.odm.tables.sites.Site;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Reads mails that a local IMAP server (GreenMail) holds through the e-mail programs, as their mains do.
 */
public class EMailParserTest extends DatabaseTestCase {

	/**
	 * Mail text template; each test replaces $1 with a message size. The sizes 13, 16 and 10 are
	 * expected to give .asc files, while 300 and 7 give none.
	 */
	private static final String IRIDIUM = "MOMSN: 1234\nMTMSN: 0\nTime of Session (UTC): Fri Jan  5 12:34:56 2024\nSession Status: 00 - Transfer OK\n"
			+ "Message Size (bytes): $1\n\nUnit Location: Lat = 50.62 Long = 6.30\nCEPradius = 3\n";
	/** one 13-byte record: pressure 1000.0, temperature 21, humidity 80, voltage 12.5, counts 1000, 100, 3600, 3600 */
	private static final byte[] RECORD13 = { 16, 39, 21, 80, 125, -24, 3, 100, 0, 16, 14, 16, 14 };
	/** one 10-byte record with the time 10:24 in byte 3 */
	private static final byte[] RECORD10 = { 16, 39, 21, 83, 80, 125, -24, 3, 100, 0 };
	/**
	 * Fields that the expected rows for both record sizes share after the record time.
	 */
	private static final String HEAD = ",2024-01-5T12:34:56Z,00,0,6.30,50.62,3,1000.0,21,80,12.5,1000,";
	/**
	 * Expected second line of the .asc file for RECORD13. The DateTime text is printed in the
	 * default zone, and every attachment byte is followed by a space.
	 */
	private static final String ROW13 = "1234," + new DateTime("2024-01-05T12:34:56Z") + HEAD + "100,3600,3600,16 39 21 80 125 -24 3 100 0 16 14 16 14 ";

	/**
	 * Shared by all tests; the server is started in startServer and stopped in stopServer, so no
	 * test may stop it.
	 */
	private static GreenMail server;
	private static GreenMailUser user;

	@BeforeClass
	public static void startServer() {
		// A dynamic port avoids clashes with ports already in use; configuration reads the port
		// back through getImap().getPort().
		server = new GreenMail(ServerSetupTest.IMAP.dynamicPort());
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void writesAnAscFileForEachStationMailOnce() throws Exception {
		File folder = account("cosmic");
		deliver(IRIDIUM.replace("$1", "13"), "300234_000001.sbd", RECORD13);
		new CosmicRayEmailParser(configuration(folder)).execute(null);
		assertEquals(ROW13, Files.readAllLines(new File(folder, "300234_000001.asc").toPath()).get(1));
		new File(folder, "300234_000001.asc").delete();
		// The .asc file was deleted, so a second run that wrote it again would fail the
		// empty-folder check; a mail must be handled only once, and its .sbd attachment must not
		// stay behind.
		new CosmicRayEmailParser(configuration(folder)).execute(null);
		assertEquals(0, folder.list().length);
	}

	@Test
	public void decodesEachRecordSizeAndDeletesAttachmentsOfOtherSizes() throws Exception {
		File folder = account("sizes");
		// Builds a 16-byte attachment from the first 8 bytes of RECORD10 plus 8 further bytes,
		// giving two 8-byte records.
		byte[] eight = Arrays.copyOf(Arrays.copyOf(RECORD10, 8), 16);
		System.arraycopy(new byte[] { 16, 39, 21, 56, 80, 125, -24, 3 }, 0, eight, 8, 8);
		deliver(IRIDIUM.replace("$1", "16"), "eight.sbd", eight);
		deliver(IRIDIUM.replace("$1", "10"), "ten.sbd", RECORD10);
		deliver(IRIDIUM.replace("$1", "300"), "large.sbd", RECORD10);
		deliver(IRIDIUM.replace("$1", "7"), "seven.sbd", RECORD10);
		new CosmicRayEmailParser(configuration(folder)).execute(null);
		// For these sizes the row time comes from the record rather than from the session time
		// 12:34:56, so the expected prefix uses 10:24.
		String head = "1234," + new DateTime("2024-01-05T10:24:00Z") + HEAD;
		// the 8-byte records have no slow count; the second one is at 07:00
		List<String> rows = Files.readAllLines(new File(folder, "eight.asc").toPath());
		// Counts that a shorter record does not carry are written as null.
		assertEquals(head + "null,null,null,16 39 21 83 80 125 -24 3 ", rows.get(1));
		assertEquals("1234," + new DateTime("2024-01-05T07:00:00Z") + HEAD + "null,null,null,16 39 21 56 80 125 -24 3 ", rows.get(2));
		assertEquals(head + "100,null,null,16 39 21 83 80 125 -24 3 100 0 ", Files.readAllLines(new File(folder, "ten.asc").toPath()).get(1));
		String[] left = folder.list();
		// The listing order is unspecified, so it is sorted. Only the two .asc files may remain:
		// the .sbd attachments are gone, and sizes 300 and 7 produce nothing.
		Arrays.sort(left);
		assertEquals("eight.asc,ten.asc", String.join(",", left));
	}

	@Test
	public void anAttachmentWhoseFileCannotBeWrittenIsKeptAndLoggedAsAnError() throws Exception {
		File folder = account("blocked");
		// A directory named blocked.asc takes the output's name, so the file cannot be written.
		new File(folder, "blocked.asc").mkdir();
		deliver(IRIDIUM.replace("$1", "13"), "blocked.sbd", RECORD13);
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		// Captures log text from the org.tordefen.ibg logger tree. SimpleLayout prints "LEVEL -
		// message", which the check matches. The appender is removed right after the run, so it
		// records only this run.
		Logger.getLogger("org.tordefen.ibg").addAppender(appender);
		new CosmicRayEmailParser(configuration(folder)).execute(null);
		Logger.getLogger("org.tordefen.ibg").removeAppender(appender);
		assertTrue(log.toString(), log.toString().contains("ERROR - Problems processing the e-mail"));
		// After the failure the attachment must still be in the folder.
		assertTrue(new File(folder, "blocked.sbd").exists());
	}

	@Test
	public void mainsTakeTheConfigurationFileAfterASpace() throws Exception {
		for (Class<?> program : new Class<?>[] { CosmicRayEmailParser.class, CosmicRayEmailProcessor.class }) {
			File folder = account("spaced" + program.getSimpleName());
			deliver(IRIDIUM.replace("$1", "13"), "spaced.sbd", RECORD13);
			// Runs each main in a child JVM with the same classpath. The arguments "-c" and the
			// path are passed as separate tokens, and waitFor blocks until the program exits. The
			// --add-opens flag lets the child reach into java.lang by reflection.
			new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
					program.getName(), "-c", configuration(folder)).inheritIO().start().waitFor();
			// The folder must hold exactly the one .asc file and no attachment.
			assertEquals("spaced.asc", String.join(",", folder.list()));
		}
	}

	@Test
	public void olderNameWritesTheSameFile() throws Exception {
		File folder = account("older");
		deliver(IRIDIUM.replace("$1", "13"), "older.sbd", RECORD13);
		// CosmicRayEmailProcessor must produce the same file name and second row as
		// CosmicRayEmailParser.
		new CosmicRayEmailProcessor(configuration(folder)).execute(null);
		assertEquals("older.asc", String.join(",", folder.list()));
		assertEquals(ROW13, Files.readAllLines(new File(folder, "older.asc").toPath()).get(1));
	}

	@Test
	public void writesADownloadRowForEachSiteAndVariableInTheDataDirectory() throws Exception {
		// The site id comes from the shared sequence, so each run gets a new site code DL_B_<id>.
		long site = nextId();
		// Inserts a site, a datadirectory row for variable 1, and three values on 2012-01-01,
		// 2012-01-02 and 2013-01-01. The mail's range runs from 2012-01-01 to 2012-12-31, so only
		// the first two fall inside it and the expected count is 2.
		execute("INSERT INTO observationreferences.sites (objectid, code, latlondatumid, metadataid) VALUES (" + site + ", 'DL_B_" + site + "', 1, 1);"
				+ "INSERT INTO importandpublish.datadirectory (objectid, datatableclassid, siteid, variableid, processingstatusid, sensorinstanceid) VALUES (" + nextId() + ", 1, " + site + ", 1, 1, 1);"
				+ "INSERT INTO terenodata.terenodata (objectid, datavalue, modified, timestampto, modifiedsourceid, processingstatusid, qualifierid, sensorcomponentid, sensorinstanceid, siteid, variableid)"
				+ " SELECT nextval('importandpublish.odmtables_sequence'), 1, now(), t, 1, 1, 1, 1, 1, " + site + ", 1 FROM unnest(ARRAY[timestamptz '2012-01-01', '2012-01-02', '2013-01-01']) t");
		// The mailbox is needed only for the mail; configuration(null) writes no outputfolder
		// line.
		account("downloads");
		deliver("The user jdoe with the e-mail address jdoe@localhost has downloaded data:\nbegin: 2012-01-01T00:00:00Z\nend: 2012-12-31T00:00:00Z\n"
				+ "purpose: research\ninstitution: IBG\noffering: Meteo\nprocedure: ['DL_SE_" + site + "','XX']\nphenomenons: ['AirTemperature','RelativeHumidity']\n", null, null);
		new DownloadsEmailProcessor(configuration(null)).execute(null);
		// The expected text carries the user fields from the mail, the count 2, and the code of
		// the variable in the datadirectory row.
		assertEquals("jdoe jdoe@localhost IBG research Meteo 2 AirTemperature", column("SELECT d.username||' '||d.email||' '||d.institution||' '||d.purpose||' '||d.offering||' '||d.numberofdata||' '||v.code"
				+ " FROM importandpublish.downloads d JOIN cv.variables v ON d.variableid=v.objectid WHERE d.siteid=" + site));
	}

	@Test
	public void countsTheValuesOfTheMailsTimeRangeInAnyTimeZoneOfTheProgram() throws Exception {
		// Reruns the downloads test under a zone east of UTC; the count must stay 2 whatever the
		// default zone is. The finally block restores the zone, so later tests run under the
		// original one.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			writesADownloadRowForEachSiteAndVariableInTheDataDirectory();
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void replacingADownloadUpdatesItsOwnRow() throws Exception {
		// The id from nextId, taken as seconds, gives each run a time not used before.
		Date time = new Date(nextId() * 1000);
		// Variable 1 and Site 1 are loaded in a session that is closed before the record is
		// persisted.
		Session session = SessionManager.getNewSession();
		Downloads download = new Downloads(null, 1L, "jdoe@localhost", "jdoe", "IBG", "research", time, time, time,
				(Variable) session.get(Variable.class, 1L), (Site) session.get(Site.class, 1L), "Meteo");
		session.close();
		// The first persist is expected to insert and return 1; the second, on the same object
		// with a changed count, is expected to update the row and return -1.
		assertEquals(1, SessionManager.persistRecord(download, null, true));
		download.setCount(2L);
		assertEquals(-1, SessionManager.persistRecord(download, null, true));
		// Reads the row back by its id to confirm that the update changed that row and no other.
		assertEquals("2", column("SELECT numberofdata FROM importandpublish.downloads WHERE objectid=" + download.getId()));
	}

	@Test
	public void olderNameWritesTheRunLogThroughItsLoggingObject() throws Exception {
		File folder = account("owner");
		// parseMail is left empty, so only the logging object is exercised.
		EMailProcessor processor = new EMailProcessor(configuration(folder)) {
			@Override
			protected void parseMail(Message message) {
			}
		};
		// Creating and then removing the file appender must leave one file in the output folder
		// whose name starts with "run_".
		processor.logging.createNewFileAppender("run");
		processor.logging.removeAppender();
		assertTrue(folder.list()[0], folder.list()[0].startsWith("run_"));
	}

	/** a new account of the IMAP server; returns a new output folder */
	private static File account(String name) throws Exception {
		// Every test uses a different account name, so a run never reads mails delivered for
		// another test.
		user = server.setUser(name + "@localhost", name, "secret");
		return Files.createTempDirectory(name).toFile();
	}

	/** delivers a mail with the given text and, if a file name is given, one attachment to the current account */
	private static void deliver(String text, String fileName, byte[] attachment) throws Exception {
		// No mail session is needed just to build the message.
		MimeMessage message = new MimeMessage((javax.mail.Session) null);
		message.setSubject("SBD Msg From Unit: 300234010753370");
		message.setSentDate(new DateTime().toDate());
		// Without a file name the mail is plain text; otherwise it is multipart, with the text
		// first and the attachment second.
		if (fileName == null) {
			message.setText(text);
		} else {
			MimeMultipart multipart = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text);
			multipart.addBodyPart(body);
			MimeBodyPart file = new MimeBodyPart();
			file.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment, "application/octet-stream")));
			file.setFileName(fileName);
			multipart.addBodyPart(file);
			message.setContent(multipart);
		}
		// saveChanges fills in the MIME headers before the message is handed to the server.
		message.saveChanges();
		user.deliver(message);
	}

	private static String configuration(File folder) throws Exception {
		File file = File.createTempFile("mail", ".properties");
		// The outputfolder line is left out when folder is null, as for the downloads program.
		Files.write(file.toPath(), ("host=127.0.0.1\nport=" + server.getImap().getPort() + "\nuser=" + user.getLogin() + "\npassword=secret\n" + (folder == null ? "" : "outputfolder=" + folder)).getBytes());
		return file.getPath();
	}
}
