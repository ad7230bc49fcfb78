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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Level;
import org.tordefen.ibg.commons.LanguageSelector;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.writer.ASCIIWriter;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.Messages;
import org.tordefen.ibg.tsm.notifier.EMailNotifier;
import org.tordefen.ibg.tsm.parser.SuperParser;
import org.hibernate.Session;
import org.joda.time.DateTime;

/**
 * Downloads the river runoff data from the LUA web page, cut's them and
 * writes the data to an ASCIIfile.
 * The station in the LUA file are named by a code whereas 
 * the stations in the database are named differently. Therefore
 * a file with the association has to be delivered.
 * 
 */

public class LUAStationDataDownloader extends SuperParser {


	// validated input parameter
	private File associationFile = null;		// association between original station name and database station name
	/**
	 * File of the appender made for a thread run; its content is mailed and the appender removed
	 * at the end. It stays null in a command-line run.
	 */
	private File logFile = null;
	private URL fileUrl = null;

	// Log messages
	private static final String []startDownloadMsg0 = {
		"DE%Beginne mit dem Herunterladen und Verarbveiten der LUA-Stationsdaten.",
		"EN%Start downloading and processing LUA station data."
	};
	
	private static final String []downloadFinishedOkMsg0 = {
		"DE%Herunterladen der LUA-Stationsdaten erfolgreich beendet.",
		"EN%Downlaod of LUA staiton data finished successfully."
	};
	
	private static final String []downloadFinishedErrorMsg0 = {
		"DE%Herunterladen der LUA-Stationsdaten mit Fehlern beendet.",
		"EN%Download of LUA station data finished with errors."
	};
	
	
	private static final String []initializeErrorMsg0 = {
		"DE%KAnn LUA Prozessor nicht initialisieren.",
		"EN%Cannot initialize LUA data downloader."
	};
	
	/**
	 * Prints the usage of this program to the standard output
	 */
	private static void printUsage(){
	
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
		usage += "  -u, --url=URL	                        url of the Web page containing the data\n";
		
		System.out.print(usage);
		
	} 
	
	
	
	/**
	 * main method which is called from the command line
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// initialize parameters
		String accocFileInput = null; 
		String urlInput = null;
		String outputFolderInput = null;

		try {
			// h and c take no argument, while a, l, o and u take one. With setOpterr(false) Getopt
			// prints no error of its own; anything else it returns reaches the default branch.
			Getopt options = new Getopt("LUAStationDataDownloader", args, "hca:l:o:u:");
			options.setOpterr(false);

			int k;
			while ((k = options.getopt()) != -1) {
				switch (k) {
				case 'h':
					// The help does not end the program; the download still runs with the options
					// given.
					printUsage();
					break;
				case 'a':
					accocFileInput = options.getOptarg();
					break;
				case 'o':
					outputFolderInput = options.getOptarg();
					break;
				case 'u':
					urlInput = options.getOptarg();
					break;
				default:
					System.out.println("Unknown program option '" + (char) k	+ "'");
					printUsage();
				}
			}
			// initialize internationalization
			LanguageSelector.getInstance();
			// parse file
			new LUAStationDataDownloader(accocFileInput, urlInput, outputFolderInput, 0);
			// finished
			System.exit(0);
		} catch (Exception e) {
			// A validation failure in the constructor lands here; main then returns without
			// calling System.exit.
			System.out.println("Error: " + e);
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Constructor used from commandline
	 * @throws Exception 
	 */
	public LUAStationDataDownloader(String accocFileInput, String urlInput,  String outputFolderInput, Integer logVerboseLevel ) throws Exception {
		
		// validate (also during runtime editable) parameters
		this.validateSuperParameters(outputFolderInput, outputFolderInput, "INFO", logVerboseLevel);
		// The URL is checked before the association file; either failure ends the constructor with
		// an exception before any download.
		this.validateInputParameters(accocFileInput, urlInput);
		// start parsing
		this.execute(null);
	}

	/**
	 * Constructor if thread is instantiated from Terminal
	 * @param threadSchedule
	 * @throws Exception
	 */
	public LUAStationDataDownloader(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule);
	}
	
	/**
	 * Initializes the parser in case of a thread by
	 * - validating the parameters included in the ThreadProperty Table
	 * - get a new database session, since the thread
	 *   executor does not include a session and is executed
	 *   in an other thread.  
	 */
	@Override
	protected List<ThreadProperty> initParserAsThread() throws Exception {
		
		String associationFileInput = null; 
		String urlInput = null;
		// The session given to the constructor is not kept; each thread run takes a new one, which
		// is closed at the end of execute.
		this.setSession(SessionManager.getInstance().getNewSession());

		// get thread properties as list
		
		List<ThreadProperty> threadProperties  = super.initParserAsThread();
		for (ThreadProperty threadProperty : threadProperties ){
			// Property codes are matched as lower-case substrings. "url" is tried first, so a code
			// holding both words counts as the URL, and a later match overwrites an earlier one.
			if (threadProperty.getPropertyName().getCode().toLowerCase().contains("url")){
				urlInput = threadProperty.getPropertyValue();
			}  else if (threadProperty.getPropertyName().getCode().toLowerCase().contains("associationfile")){
				associationFileInput = threadProperty.getPropertyValue();
			}
		}
		// validate input parameters
		this.validateInputParameters(associationFileInput, urlInput);
		return threadProperties;

	}
	
	
	/**
	 * Validate input parameters from the command line or the thread properties
	 * @param associationFileInput
	 * @param urlInput
	 * @throws Exception
	 */
	private void validateInputParameters(String associationFileInput,  String urlInput) throws Exception {

		// validations

		// url
		try {
			// A null or malformed URL throws MalformedURLException, which is logged and passed on.
			this.fileUrl = new URL(urlInput);
		} catch (Exception e){
			this.logger.error("Invalid or empty file url " + urlInput + ". Cannot create url.");
			e.printStackTrace();
			throw e;
		}

		try {
			this.associationFile = new File(associationFileInput);
			// Only existence is checked; a directory passes here and fails when it is read.
			if (! this.associationFile.exists()){
				throw new Exception("Required association file " + associationFileInput + " does not exist.");
			}
		} catch (Exception e){
			this.logger.error("Cannot access required association file " + associationFileInput);
			e.printStackTrace();
			throw e;
		}
	
	}
	
	
	public void execute(TaskExecutionContext executor) {

		// executor is null only in a command-line run: there is no stop check, no thread settings
		// and no log file appender.
		if (executor != null){
			setExecutor(executor);
			// check if thread is called from cron4j and not as commandline
			if (this.getExecutor().isStopped()) {
				// A run stopped before it starts returns without opening anything.
				return;
			}
			this.getExecutor().pauseIfRequested();
			this.getExecutor().setCompleteness(0);
			this.getExecutor().setStatusMessage(this.getThreadSchedule().getCode() + ":" + "-");

			try {
				// initializes parser as thread with parameters from thread
				// property and get a new db session.
				// This does not work when initializing the parser in the
				// constructor from the commandline.
				this.initParserAsThread();
				// The settings are read first, since the logging folder comes from them.
				this.logFile = this.getNewFileAppender(this.getClass().getSimpleName(), this.getLoggingDirectory().getAbsolutePath());
				this.logger.info(Messages.getMessage(this.startDownloadMsg0));
			} catch (Exception e) {
				this.logger.error(Messages.getMessage(this.initializeErrorMsg0));
				e.printStackTrace();
				this.closeSession();
				return;
			}
		}		

		InputStream is  = null;
		ASCIIWriter writer = null;
		LineNumberReader reader = null;
		boolean finishedOk = false;

		try {
			String line = null;
			Hashtable<String, String> associations = new Hashtable<String, String>();
			FileReader associationReader = new FileReader(this.associationFile);
			reader = new LineNumberReader(associationReader);
			
			while((line = reader.readLine()) != null){
				// skip empty line
				if (line.replace(" ", "").length() == 0){
					continue;
				}
				// Each line must have exactly three comma-separated fields. The second, untrimmed,
				// maps to the first, and the third is not used. split drops trailing empty fields,
				// so "S12,ABC," counts as two fields and is rejected.
				String[] split = line.split(",");
				if (split != null && split.length == 3){
					associations.put(split[1],split[0]);
				} else {
					// The return still runs the finally block, which sends the error notification
					// since finishedOk is false.
					this.logger.error("Invalid format in association file: " + line);
					// close atomatically in finally part
					return;
				}
			}

			
			is = fileUrl.openStream();  // throws an IOException
			// readLine of DataInputStream turns each byte into one char, so multi-byte characters
			// are not decoded.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(is));				
			// output file
			DateTime m = new DateTime();		
			// The timestamp has second resolution, so two runs within the same second get the same
			// file name.
			LockedFile outputFile = new LockedFile(getOutputDirectory().getPath() + "/" + "LUAPegel" + "_" + 
					m.toString("yyyyMMddHHmmss") + ".asc" );
			writer = new ASCIIWriter(outputFile);
			// write header row
			writer.putRow("Parameters found in file:");
			// line to write into the output file to have the station name in file
			String []stringToAppend = {";", ""};
			
			// keep only the rows of stations listed in the association file
			int rowNumber = 1; 
			// Only lines whose first ";" field, trimmed, is a station name of the association file
			// are written. Each gets a running number from 1 and the site code in front: "ABC
			// ;12.3" with ABC mapped to S12 becomes "1;S12;ABC ;12.3". The header row is not
			// counted.
			while((line = dis.readLine()) != null){
				String splitter = ";";
				String[] fields = line.split(splitter);
				String station = associations.get(fields[0].trim());
				if (station != null) {
					stringToAppend[1] = String.valueOf(rowNumber++) + splitter + station;
					writer.putRow(stringToAppend[1] + splitter + line);
				}

			}
			// Set only once the whole page was copied; every earlier return or exception leaves it
			// false.
			finishedOk = true;
			
		} catch (MalformedURLException mue){
			// These failures go to standard output and their stack traces to standard error, not
			// to the logger.
			System.out.println("Ouch - a MalformedURLException happened.");
			mue.printStackTrace();
			return;
		} catch (IOException ioe){
			System.out.println("Oops- an IOException happened.");
			ioe.printStackTrace();
			return;
		} catch (Exception e){
			System.out.println("Oops- an Exception happened.");
			e.printStackTrace();
			return;
		} finally{
		    // The session is closed in every case, also after an early return.
		    this.closeSession();
		    try{
		    	if (reader != null) {
		    		reader.close();
		    	}
		    	if (is != null) {
		    		is.close();
		    	}
		    	if (writer != null) {
		    		writer.close();
		    	}
			    try {
			    	String logContent = this.getLogFileContent(this.logFile, true);
			    	String shortMessage = Messages.getMessage(this.downloadFinishedOkMsg0);
			    	if (!finishedOk) shortMessage = Messages.getMessage(this.downloadFinishedErrorMsg0);
		    		// Sent in every case, also after an early return; only the short message tells
		    		// success from failure.
		    		EMailNotifier.getInstance().postEMail(null, null, shortMessage, logContent, Level.INFO, true);
		    	} catch (Exception e){
		    		this.logger.error("Problems sending EMail notifications");
		    		e.printStackTrace();
		    	}

		    	// An IOException from closing the streams skips the notification and this removal.
		    	this.removeAppender(this.logFile);
		    } catch (IOException ioe2){
		    }
		}
		
	}


}
