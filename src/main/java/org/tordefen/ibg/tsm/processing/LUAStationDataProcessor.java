package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.commons.writer.ASCIIWriter;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.joda.time.DateTime;

/**
 * Downloads station data from LUA and writes them into an ASCII file. The
 * download file contains all station metadata and requires association of the
 * internal station codes with the used station codes in the data file.
 *
 **/
public class LUAStationDataProcessor extends SuperProcessor {

	/** association file */
	private File associationFile = null;

	/** url of the page to download */
	private URL fileUrl = null;

	/** array of string messages */
	private final static String[] startDownloadMsg0 = {
			"DE%Beginne mit dem Herunterladen und Verarbeiten der LUA-Stationsdaten.",
			"EN%Start downloading and processing LUA station data." };

	/** array of string messages */
	private final static String[] initializeErrorMsg0 = { "DE%Kann LUA Prozessor nicht initialisieren.",
			"EN%Cannot initialize LUA data downloader." };

	/** array of string messages */
	private final static String[] invalidUrlErrorMsg1 = { "DE%Ungültige oder leere Datei-URL $1.",
			"EN%Invalid or empty file url $1." };

	/** array of string messages */
	private final static String[] missingAssocFile1 = { "DE%Benötigte Assoziationsdatei $1 existiert nicht.",
			"EN%Required accociation file $1 does not exist" };

	/** array of string messages */
	private final static String[] accessAssocFileErrorMsg1 = {
			"DE%Kann nicht auf benötigte Assoziationsdatei $1 zugereifen.",
			"EN%Cannot access required association file $1." };

	/** array of string messages */
	private final static String[] formatAssocFileErrorMsg1 = {
			"DE%Benötigte Assoziationsdatei hat nicht das richtige Format: $1",
			"EN%Invalid format in association file: $1." };

	/** array of string messages */
	private final static String[] errorMsg0 = { "DE%Fehler bei der Verarbeitung der LUA-Stationsdaten.",
			"EN%Error processing LUA station data." };

	/** array of string messages */
	private final static String[] notificationErrorMsg0 = {
			"DE%Verarbeitung der LUA-Stationsdaten wurde mit Fehlern beendet.",
			"EN%Processing LUA station data finished with errors." };

	/** array of string messages */
	private final static String[] notificationWarningsMsg0 = {
			"DE%Verarbeitung der LUA-Stationsdaten wurde mit Warnungen beendet.",
			"EN%Processing LUA station data finished with warnings." };

	/** array of string messages */
	private final static String[] notificationSuccessfullyMsg0 = {
			"DE%Verarbeitung der LUA-Stationsdaten wurde erfolgreich beendet.",
			"EN%Processing LUA station data finished successfully." };

	/**
	 * Prints the usage string.
	 **/
	private static void printUsage() {
		String usage = "\n";
		usage += "  usage: java JARCLASSNAME org.tordefen.ibg.dataimport.processing.LUAStationDataDownloader OPTION\n";
		usage += "\n";
		usage += "  LUA runoff station data downloader\n";
		usage += "  downloads data from LUA runoff station web page and write data to file.\n";
		usage += "  For bug-reports and review send an email to support@tsm.example\n";
		usage += "  \n";
		usage += "  OPTIONS \n";
		usage += "  -h                                      print this help \n";
		usage += "  -a, --file=ASSOCFILE                    name (full path) of the association file containing the relation between the\n";
		usage += "                                          site code in the database and the name in original file\n";
		usage += "  -o, --dir=OUTPUTFOLDER                  name of the output folder where the data will be written into\n";
		usage += "  -u, --url=URL\t                        url of the Web page containing the data\n";

		System.out.print(usage);
	}

	/**
	 * Starts the LUA station data downloader.
	 *
	 * @param args command line arguments
	 * @throws Exception if something fails
	 **/
	public static void main(String[] args) throws Exception {

		String accocFileInput = null;
		String urlInput = null;
		String outputFolderInput = null;

		try {
			// h and c take no argument, while a, l, o and u take one. With setOpterr(false) Getopt
			// prints no error of its own; anything else reaches the default branch.
			Getopt options = new Getopt("LUAStationDataDownloader", args, "hca:l:o:u:");
			options.setOpterr(false);
			int c;

			while ((c = options.getopt()) != -1) {
				switch (c) {
				case 'h':
					// The help does not end the program; the download still runs with the options
					// given.
					printUsage();
					break;
				case 'a':
					accocFileInput = options.getOptarg();
					break;
				case 'u':
					urlInput = options.getOptarg();
					break;
				case 'o':
					outputFolderInput = options.getOptarg();
					break;
				default:
					System.out.println("Unknown program option '" + (char) c + "'");
					printUsage();
				}
			}

			// download the station data and write them to file
			LanguageHandler.getInstance();
			// Validation failures throw out of this constructor; the catch below prints them, and
			// main returns without calling System.exit.
			new LUAStationDataProcessor(accocFileInput, urlInput, outputFolderInput, Integer.valueOf(0));

			System.exit(0);

		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Constructor.
	 *
	 * @param accocFileInput contains the relation between site id (code) in database and name
	 * in station file
	 * @param urlInput url of the web page to download
	 * @param outputFolderInput folder, where the downloaded and processed data will be stored
	 * @param logVerboseLevel level of log verboseness
	 *
	 * @throws Exception if something fails
	 **/
	public LUAStationDataProcessor(String accocFileInput, String urlInput, String outputFolderInput,
			Integer logVerboseLevel) throws Exception {

		// init logging as normal logging
		super(new Logging("LUAStationDataProcessor"));
		// Command-line runs log at level INFO.
		validateSuperParameters(outputFolderInput, "INFO", logVerboseLevel);
		validateInputParameters(accocFileInput, urlInput);
		// A run without an executor skips the thread settings and the file appender.
		execute(null);
	}

	/**
	 * Constructor.
	 *
	 * @param threadSchedule thread schedule
	 * @param session connection to the database
	 *
	 * @throws Exception if something fails
	 **/
	public LUAStationDataProcessor(ThreadSchedule threadSchedule, Session session) throws Exception {
		// init logging as thread logging
		super(threadSchedule);
	}

	/**
	 * Initializes parser as a thread.
	 *
	 * @return <code>List<ThreadProperty></code> list of thread properties
	 *
	 * @throws Exception if something fails
	 **/
	@Override
	protected List<ThreadProperty> initParserAsThread() throws Exception {

		String associationFileInput = null;
		String urlInput = null;

		// The manager is set up before a session is asked of it. Each thread run takes a new
		// session, which is closed at the end of execute.
		SessionManager.getInstance();
		setSession(SessionManager.getNewSession());

		List<ThreadProperty> threadProperties = super.initParserAsThread();

		for (ThreadProperty property : threadProperties) {
			// Property codes are matched as lower-case substrings. "url" is tried first, so a code
			// holding both words counts as the URL, and a later match overwrites an earlier one.
			if (property.getPropertyName().getCode().toLowerCase().contains("url")) {
				urlInput = property.getPropertyValue();
			} else if (property.getPropertyName().getCode().toLowerCase().contains("associationfile")) {
				associationFileInput = property.getPropertyValue();
			}
		}

		validateInputParameters(associationFileInput, urlInput);

		return threadProperties;
	}

	/**
	 * Validates input parameters.
	 * 
	 * @param associationFileInput
	 *            accoc file as string
	 * @param urlInput
	 *            url string
	 * @throws Exception
	 *             if parameters are invalid
	 */
	private void validateInputParameters(String associationFileInput, String urlInput) throws Exception {
		// validate file url
		try
		{
			// A null or malformed URL throws MalformedURLException, which is logged and passed on.
			fileUrl = new URL(urlInput);
		}
		catch (Exception e)
		{
			logging.error(LanguageHandler.getString(invalidUrlErrorMsg1, urlInput));
			e.printStackTrace();
			throw e;
		}

		try
		{
			// validate association file
			associationFile = new File(associationFileInput);
			// Only existence is checked; a directory passes here and fails when it is read.
			if (!associationFile.exists())
			{
				throw new Exception(LanguageHandler.getString(missingAssocFile1, associationFileInput));
			}
		}
		catch (Exception e)
		{
			logging.error(LanguageHandler.getString(accessAssocFileErrorMsg1, associationFileInput));
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Downloads the station data and writes the rows of associated stations
	 * into an ASCII file.
	 *
	 * @param executor thread task execution context from CRON4J
	 **/
	@Override
	public void execute(TaskExecutionContext executor) {

		// executor is null only in a command-line run.
		if (executor != null) {
			setExecutor(executor);

			// stop thread, if stopping was requested
			if (executor.isStopped()) {
				return;
			}
			// pause, if pause was requested
			executor.pauseIfRequested();
			executor.setCompleteness(0.0);
			getExecutor().setStatusMessage(getThreadSchedule().getCode() + ":-");

			try {
				initParserAsThread();
				// create FileAppeder and set the log level
				logging.createNewFileAppender(executor.getTaskExecutor().getGuid());
				// Applies the configured level once the thread settings have been read.
				logging.setLevel(logging.getLogLevel());
				logging.info(LanguageHandler.getString(startDownloadMsg0));
			} catch (Exception e) {
				logging.error(LanguageHandler.getString(initializeErrorMsg0));
				e.printStackTrace();
				closeSession();
				return;
			}
		}

		InputStream is = null;
		ASCIIWriter writer = null;
		LineNumberReader reader = null;

		try {

			// create association string array
			String line = null;
			Hashtable<String, String> associations = new Hashtable<String, String>();
			FileReader associationReader = new FileReader(associationFile);
			reader = new LineNumberReader(associationReader);

			while ((line = reader.readLine()) != null) {

				// Lines of spaces only are skipped; a tab still counts as content.
				if (line.replace(" ", "").length() == 0) {
					continue;
				}

				// split line into item
				String[] split = line.split(",");
				// Exactly three comma-separated fields, nothing trimmed. split drops trailing
				// empty fields, so "S12,ABC," counts as two fields and is rejected.
				if (split == null || split.length != 3) {
					logging.error(LanguageHandler.getString(formatAssocFileErrorMsg1, line));
					// This return skips the notification mails; the finally block still closes the
					// session and the files.
					return;
				}

				// the second item is the station name as used in the file,
				// the first item the site code
				associations.put(split[1], split[0]);
			}

			// open connection to the page
			is = fileUrl.openStream();

			// create a buffered stream
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));

			DateTime now = new DateTime();
			// The timestamp has second resolution, so two runs within the same second get the same
			// file name.
			LockedFile outputFile = new LockedFile(getOutputDirectory().getPath() + "/LUAPegel_" + now.toString("yyyyMMddHHmmss") + ".asc");
			writer = new ASCIIWriter(outputFile);
			int rowNumber = 1;

			writer.putRow("Parameters found in file:");

			// readLine of DataInputStream turns each byte into one char, so multi-byte characters
			// are not decoded.
			while ((line = dis.readLine()) != null) {
				String[] fields = line.split(";");
				// if station not in assoc file, skip this item
				String station = associations.get(fields[0].trim());
				if (station != null)
				{
					// A running number from 1 and the site code go in front of the line: "ABC
					// ;12.3" with ABC mapped to S12 becomes "1;S12;ABC ;12.3". The header row is
					// not counted.
					writer.putRow(rowNumber++ + ";" + station + ";" + line);
				}
			}

			// send notification e-mails
			logging.sendEMails(null, LanguageHandler.getString(notificationSuccessfullyMsg0),
					LanguageHandler.getString(notificationWarningsMsg0),
					LanguageHandler.getString(notificationErrorMsg0), true);

			// Reached only after the whole page was written and the mails were sent; an exception
			// or an early return leaves completeness at 0.
			if (getExecutor() != null) {
				getExecutor().setCompleteness(1.0);
			}
			logging.info(LanguageHandler.getString(notificationSuccessfullyMsg0));
		} catch (Exception e) {
			// Any failure ends here without notification mails; the stack trace goes to standard
			// error.
			logging.error(LanguageHandler.getString(errorMsg0));
			e.printStackTrace();
		} finally {
			// The session is closed in every case, also in a command-line run.
			closeSession();
			try {

				if (reader != null) {
					reader.close();
				}
				if (is != null) {
					is.close();
				}
				if (writer != null) {
					writer.close();
				}
				// An IOException from closing the streams skips this removal.
				logging.removeAppender();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
