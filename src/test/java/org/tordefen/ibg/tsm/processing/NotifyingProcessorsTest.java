/*
 * Tests the programs that mirror an FTP tree, gather gauge rows for the LUA stations and convert
 * soilCan .dbd files, and the mail that Logging sends at the end of a run. Each test runs a
 * program through its constructor against a local FTP server and a GreenMail SMTP server, then
 * inspects the files it left. Before each test the mail.smtp system properties are set to
 * GreenMail's port, and an appender copies everything logged under org.tordefen.ibg into a
 * StringWriter. This lets a test check both the logged errors and the subjects of the mails
 * received. After each test both are undone and any FTP server that was started is stopped.
 */
package org.tordefen.ibg.tsm.processing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.parser.SuperParser;
import org.tordefen.ibg.tsm.utils.Logging;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * The programs that mirror, download or convert files and mail the log of their run: SynchronizeFromFtp against an
 * Apache FtpServer, the LUA gauge programs on a file: URL, SoilCanDataProcessor with the dump_dbd stand-in; the mails
 * go to GreenMail.
 */
public class NotifyingProcessorsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

	/**
	 * Set only by startFtpServer, so stopServers stops a server only when the test started one.
	 */
	private FtpServer ftpServer = null;
	private StringWriter log = new StringWriter();
	/**
	 * SimpleLayout writes each event as "LEVEL - message", the form the tests search for, e.g.
	 * "ERROR - Error downloading file /refused.dat".
	 */
	private WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

	@Before
	public void pointTheNotifierAtGreenMail() {
		System.setProperty("mail.smtp.host", "localhost");
		// GreenMail runs on a dynamic port, which is known only once the rule has started, so it
		// is set again before each test.
		System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
		Logger.getLogger("org.tordefen.ibg").addAppender(appender);
	}

	@After
	public void stopServers() {
		// Clearing the properties keeps one test's port from leaking into later tests.
		System.clearProperty("mail.smtp.host");
		System.clearProperty("mail.smtp.port");
		// The logger is shared, so without this the appender would keep collecting the lines of
		// later tests.
		Logger.getLogger("org.tordefen.ibg").removeAppender(appender);
		if (ftpServer != null)
			ftpServer.stop();
	}

	/** the subjects of the mails received, one a line */
	private String subjects() throws Exception {
		// Stays empty when no mail arrived, which tests assert for runs that must not mail; two
		// mails give e.g. "ok\nwarn\n".
		String subjects = "";
		for (javax.mail.internet.MimeMessage message : mail.getReceivedMessages())
			subjects += message.getSubject() + "\n";
		return subjects;
	}

	private File write(File dir, String name, String text, long time) throws Exception {
		File file = new File(dir, name);
		// Creates the sub folders a name such as "data/sub/c.dat" needs.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		// Set after writing, because writing moves the time to now; 0 where the test ignores the
		// time.
		file.setLastModified(time);
		return file;
	}

	/** starts an FTP server for user tsm, password secret, on a free port; returns the address */
	private String startFtpServer(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Port 0 lets the system pick a free port, which is read back from the listener once the
		// server has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("tsm");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		factory.getUserManager().save(user);
		// the server refuses to send the files whose name begins with "refused"
		factory.setFtplets(new HashMap<String, Ftplet>(Collections.singletonMap("refuse", new DefaultFtplet() {
			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				// The argument is the requested path, so "/refused.dat" matches while every other
				// file downloads as usual.
				if (!request.getArgument().contains("/refused"))
					return FtpletResult.DEFAULT;
				// The 550 reply makes the client see a failed transfer, and SKIP keeps the server
				// from sending the file.
				session.write(new DefaultFtpReply(550, "refused"));
				return FtpletResult.SKIP;
			}
		})));
		ftpServer = factory.createServer();
		ftpServer.start();
		// The cast is needed because only DefaultFtpServer gives access to the listener and the
		// port it was bound to.
		return "localhost:" + ((DefaultFtpServer) ftpServer).getListener("default").getPort();
	}

	/** a time on the minute, which the FTP listing gives exactly */
	private static long minutesAgo(int minutes) {
		// The integer division drops seconds and milliseconds, so exact lastModified comparisons
		// work against a minute-precision listing. E.g. now 7,250,000 ms gives 120, minus 60 is
		// 60, times 60000 is 3,600,000.
		return (System.currentTimeMillis() / 60000 - minutes) * 60000;
	}

	@Test
	public void synchronizeFromFtpMirrorsTheTreeWithTimeStampsAndReconnectsAfterCountDownloads() throws Exception {
		File home = folder.newFolder("home");
		long time = minutesAgo(60);
		// A mix of "\r\n" and "\n" comes back equal only when no line ending was converted in
		// transfer.
		String binary = "1\r\n2\n";
		write(home, "data/a.dat", binary, time);
		write(home, "data/b.dat", binary, time);
		write(home, "data/sub/c.dat", binary, time);
		// This lies outside the requested root "/data", so it must not appear in the mirror.
		write(home, "other/d.dat", "not mirrored", time);
		File destination = folder.newFolder("mirror");

		// -c 1: the client reconnects during the run and still transfers the bytes unchanged
		String address = startFtpServer(home);
		// The whole run happens inside the constructor; files below /data land under
		// destination/data, keeping the server path.
		new SynchronizeFromFtp(address, destination.getPath(), null, "secret", "/data", "tsm", "0", "1");

		for (String name : new String[] { "a.dat", "b.dat", "sub/c.dat" }) {
			File copy = new File(destination, "data/" + name);
			assertEquals(name, binary, Files.readString(copy.toPath()));
			assertEquals(name, time, copy.lastModified());
		}
		// A single entry "data" shows that other/d.dat was not fetched.
		assertArrayEquals(new String[] { "data" }, destination.list());
		// One mail per run, with the success subject.
		assertEquals("Synchronization of UMS FTP-server finished successfully\n", subjects());
		// a root that holds only files
		File flat = folder.newFolder("flat");
		// The last two arguments are left null, and the copy still keeps the full server path
		// "data/sub" when the root is a deeper folder.
		new SynchronizeFromFtp(address, flat.getPath(), null, "secret", "/data/sub", "tsm", null, null);
		assertEquals(binary, Files.readString(new File(flat, "data/sub/c.dat").toPath()));
	}

	@Test
	public void aFileMoreThanTenMinutesNewerOnTheServerReplacesTheLocalOne() throws Exception {
		File home = folder.newFolder("home");
		long time = minutesAgo(60);
		write(home, "newer.dat", "server", time);
		write(home, "near.dat", "server", time);
		File destination = folder.newFolder("mirror");
		// Eleven minutes older locally is beyond the ten-minute margin, so the server copy must
		// replace it.
		write(destination, "newer.dat", "local", time - 11 * 60000);
		// Nine minutes older is within the margin, so the local copy must stay.
		write(destination, "near.dat", "local", time - 9 * 60000);

		new SynchronizeFromFtp(startFtpServer(home), destination.getPath(), null, "secret", "/", "tsm", null, null);

		assertEquals("server", Files.readString(new File(destination, "newer.dat").toPath()));
		// The replaced file takes the server's time, not the time of the download.
		assertEquals(time, new File(destination, "newer.dat").lastModified());
		assertEquals("local", Files.readString(new File(destination, "near.dat").toPath()));
	}

	@Test
	public void aFailedDownloadIsReportedAndLeavesNoFile() throws Exception {
		File home = folder.newFolder("home");
		write(home, "a.dat", "server", minutesAgo(60));
		write(home, "refused.dat", "server", minutesAgo(60));
		File destination = folder.newFolder("mirror");

		new SynchronizeFromFtp(startFtpServer(home), destination.getPath(), null, "secret", "/", "tsm", null, null);

		// No partial refused.dat is left behind.
		assertArrayEquals(new String[] { "a.dat" }, destination.list());
		assertTrue(log.toString(), log.toString().contains("ERROR - Error downloading file /refused.dat"));
		// A single failed download turns the subject to "with errors" even though the other file
		// was copied.
		assertEquals("Synchronization of UMS FTP-server finished with errors\n", subjects());
	}

	@Test
	public void synchronizeFromFtpWritesNothingOutsideTheDestination() throws Exception {
		File destination = folder.newFolder("mirror");
		FTPFile file = new FTPFile();
		file.setName("evil.dat");
		file.setType(FTPFile.FILE_TYPE);
		try {
			// Calls synchronize directly with a remote path that climbs above the root; the cast
			// selects the constructor overload taking a ThreadSchedule.
			new SynchronizeFromFtp((ThreadSchedule) null, null).synchronize(file, "/../evil.dat", destination);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot create path"));
		}
		// The temporary root still holds only "mirror", so nothing was created beside the
		// destination.
		assertArrayEquals(new String[] { "mirror" }, folder.getRoot().list());
	}

	/** the association file, the gauge page (a file: URL) and the output folder of the LUA programs */
	private String[] luaInputs(String association) throws Exception {
		// Of the three rows, "unknown" matches no association, and the third code is padded with
		// spaces.
		File page = write(folder.getRoot(), "page.txt", "2823900000200;12.05.2014 10:00;123\nunknown;12.05.2014 10:00;7\n"
				+ " 2823900000300 ;12.05.2014 10:00;456\n", 0);
		// A file: URL lets the programs read the page without a web server.
		return new String[] { write(folder.getRoot(), "assoc.csv", association, 0).getPath(), page.toURI().toString(),
				folder.newFolder("out").getPath() };
	}

	/** checks the one file the LUA programs write */
	private void assertLuaFile(String out) throws Exception {
		String[] names = new File(out).list();
		assertEquals(1, names.length);
		// The name changes from run to run, so only its pattern is checked.
		assertTrue(names[0], names[0].matches("LUAPegel_\\d{14}\\.asc"));
		// Each matched row is numbered from 1 and prefixed with the station's name, and the padded
		// code is written unchanged. The unknown row is dropped.
		assertEquals("Parameters found in file:\n1;RU_A_1;2823900000200;12.05.2014 10:00;123\n2;RU_A_2; 2823900000300 ;12.05.2014 10:00;456\n",
				Files.readString(new File(out, names[0]).toPath()));
	}

	@Test
	public void luaStationDataDownloaderWritesTheRowsOfTheAssociatedStations() throws Exception {
		// The blank line between the two associations does not stop the second station from being
		// written.
		String[] in = luaInputs("RU_A_1,2823900000200,x\n\nRU_A_2,2823900000300,x\n");
		new LUAStationDataDownloader(in[0], in[1], in[2], 0);
		assertLuaFile(in[2]);
		assertEquals("Downlaod of LUA staiton data finished successfully.\n", subjects());
	}

	@Test
	public void luaStationDataDownloaderMailsAFailedRunAsFailed() throws Exception {
		// The second line is split by semicolons, so it does not yield three comma fields and the
		// run writes no file.
		String[] in = luaInputs("RU_A_1,2823900000200,x\nRU_A_2;2823900000300\n");
		new LUAStationDataDownloader(in[0], in[1], in[2], 0);
		assertEquals(0, new File(in[2]).list().length);
		assertEquals("Download of LUA station data finished with errors.\n", subjects());
	}

	@Test
	public void luaStationDataProcessorWritesTheRowsOfTheAssociatedStations() throws Exception {
		String[] in = luaInputs("RU_A_1,2823900000200,x\nRU_A_2,2823900000300,x\n");
		new LUAStationDataProcessor(in[0], in[1], in[2], 0);
		assertLuaFile(in[2]);
		assertEquals("Processing LUA station data finished successfully.\n", subjects());
	}

	@Test
	public void anAssociationLineWithoutThreeFieldsIsReportedAndNothingWritten() throws Exception {
		String[] in = luaInputs("RU_A_1,2823900000200,x\nRU_A_2;2823900000300\n");
		new LUAStationDataProcessor(in[0], in[1], in[2], 0);
		assertTrue(log.toString(), log.toString().contains("ERROR - Invalid format in association file: RU_A_2;2823900000300."));
		assertEquals(0, new File(in[2]).list().length);
		// Unlike the downloader, the processor sends no mail after this failure.
		assertEquals("", subjects());
	}

	/** input, output and done folders of SoilCanDataProcessor, with one .dbd file in a sub folder of the input */
	private File[] soilCanFolders() throws Exception {
		File input = folder.newFolder("mirror");
		String channels = "";
		// Twelve channels, for the third section.
		for (int i = 1; i <= 12; i++)
			channels += i + ": t name:C" + i + "\n";
		// The trailing comma leaves the second value empty, which appears as NaN in the converted
		// file.
		String row = "2012/01/02 10:00:00.000,1.5,\n";
		// Three sections follow one another, each with a job, a channel map and one data row.
		write(input, "ro/soilcan_1.dbd", "DTDT #1 start\nJob: ro-test\nChannel map:\n1: w name:\"W_1\"\n2: w name:\"W_2\"\nDATA start:\n" + row
				+ "DTDT #2 start\nJob: ro-test\nChannel map:\n1: t name:F_1\nDATA start:\n" + row
				+ "DTDT #3 start\nJob: ro-test\nChannel map:\n" + channels + "DATA start:\n" + row, 0);
		return new File[] { input, folder.newFolder("out"), folder.newFolder("done") };
	}

	@Test
	public void soilCanDataProcessorConvertsSplitsAndRecordsEachNewFile() throws Exception {
		File[] dirs = soilCanFolders();
		new SoilCanDataProcessor(dirs[0].getPath(), dirs[1].getPath(), dirs[2].getPath(), null, "stubs/bin/dump_dbd");
		// one file of section G, seven of section H, six of section I
		assertEquals(14, dirs[1].list().length);
		// The timestamp 10:00 is expected with the +01:00 offset.
		assertEquals("#Timestamp;W_1;W_2\n" + new DateTime("2012-01-02T10:00:00+01:00") + ";1.5;NaN\n",
				Files.readString(new File(dirs[1], "ROY010G_soilcan1.asc").toPath()));
		String done = Files.readString(new File(dirs[2], "processedSoilCanFiles.lst").toPath());
		// A line of the done list holds the absolute path of the input, a comma, then a time.
		assertTrue(done, done.startsWith(new File(dirs[0], "ro/soilcan_1.dbd").getAbsolutePath() + ","));
		assertEquals("Processing current soilCan raw data files finished successfully\n", subjects());
	}

	@Test
	public void soilCanDataProcessorSkipsTheFilesOfTheDoneList() throws Exception {
		File[] dirs = soilCanFolders();
		// Listing the file as done makes the run skip it and leave the list unchanged.
		String done = new File(dirs[0], "ro/soilcan_1.dbd").getAbsolutePath() + ",2014-05-12T10:00:00.000+02:00\n";
		write(dirs[2], "processedSoilCanFiles.lst", done, 0);
		new SoilCanDataProcessor(dirs[0].getPath(), dirs[1].getPath(), dirs[2].getPath(), null, "stubs/bin/dump_dbd");
		assertEquals(0, dirs[1].list().length);
		assertEquals(done, Files.readString(new File(dirs[2], "processedSoilCanFiles.lst").toPath()));
	}

	@Test
	public void soilCanDataProcessorLeavesAFileTheConverterFailsOnForTheNextRun() throws Exception {
		File[] dirs = soilCanFolders();
		// A shell script that exits with status 1 plays a converter that fails on every file.
		File converter = write(folder.getRoot(), "failing", "#!/bin/sh\nexit 1\n", 0);
		converter.setExecutable(true);
		new SoilCanDataProcessor(dirs[0].getPath(), dirs[1].getPath(), dirs[2].getPath(), null, converter.getPath());
		// The done list is created but stays empty, so the file is tried again on the next run.
		assertEquals("", Files.readString(new File(dirs[2], "processedSoilCanFiles.lst").toPath()));
		assertEquals("Processing current soilCan raw data files finished with warnings\n", subjects());
	}

	@Test
	public void soilCanDataProcessorLogsAnErrorOfItsRun() throws Exception {
		File[] dirs = soilCanFolders();
		// A directory at the path of the done list makes writing that list fail.
		new File(dirs[2], "processedSoilCanFiles.lst").mkdir();
		new SoilCanDataProcessor(dirs[0].getPath(), dirs[1].getPath(), dirs[2].getPath(), null, "stubs/bin/dump_dbd");
		assertTrue(log.toString(), log.toString().contains("ERROR - General processing error"));
	}

	@Test
	public void soilCanDataProcessorEndsInItsMessageWithoutInputFolderOrConverter() throws Exception {
		File[] dirs = soilCanFolders();
		// Each case gives the input folder, the converter path and the expected message.
		String[][] cases = { { null, "stubs/bin/dump_dbd", "Required input directory not set or misspelled." },
			{ dirs[0].getPath(), "stubs/bin/missing", "Required file to convert DBD files to ASCII not set or misspelled." } };
		for (String[] c : cases) {
			try {
				new SoilCanDataProcessor(c[0], dirs[1].getPath(), dirs[2].getPath(), null, c[1]);
				fail(c[2]);
			} catch (Exception e) {
				assertEquals(c[2], e.getMessage());
			}
		}
		// Neither case writes any output.
		assertEquals(0, dirs[1].list().length);
	}

	@Test
	public void sendEMailsChoosesTheSubjectByTheWorstLevelOfTheRun() throws Exception {
		Logging logging = new Logging("test");
		// The empty execute only gives Logging an owner to work with.
		logging.setOwner(new SuperParser() {
			@Override
			public void execute(TaskExecutionContext executor) {
			}
		});
		logging.info("fine");
		// With only info logged the subject is "ok"; a null recipient sends the mail to the
		// default recipient checked below.
		logging.sendEMails(null, "ok", "warn", "error", true);
		logging.warn("careful");
		logging.sendEMails(null, "ok", "warn", "error", true);
		logging.error("broken");
		logging.warn("careful");
		// This third mail reports error although a warn came last, so the subject follows the
		// worst level, not the latest one.
		logging.sendEMails(null, "ok", "warn", "error", true);
		// the next run starts anew
		logging.removeAppender();
		// An explicit recipient replaces the default one.
		logging.sendEMails("someone@localhost", "ok", "warn", "error", true);
		assertEquals("ok\nwarn\nerror\nok\n", subjects());
		assertEquals("someone@localhost", mail.getReceivedMessages()[3].getAllRecipients()[0].toString());
		assertEquals("operator@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}
}
