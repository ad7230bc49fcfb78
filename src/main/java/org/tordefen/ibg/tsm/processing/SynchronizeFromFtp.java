/*
 * Mirrors a directory tree from an FTP server into a local output directory. It creates missing
 * folders and downloads files that are missing locally or whose remote time is more than ten
 * minutes newer. From the command line, main parses the options and the first constructor
 * validates them and calls execute(null). As a scheduled thread, the second constructor is used
 * and execute reads the same settings from thread properties through initParserAsThread. In both
 * cases validateInputParameters fills the connection fields before execute opens the shared
 * FTPClient. walk then recurses through the server tree and hands each entry to synchronize, which
 * downloads through copyFile and reconnects after a set number of downloads.
 */
package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.MDC;
import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.joda.time.DateTime;

/******************************************************************
 *    Synchronizes files from a remote ftp server into a local directory
 ******************************************************************/
public class SynchronizeFromFtp extends SuperProcessor
{
// ***************	Members	**************************************

    
    private FTPClient 		client			= null;

    /**
     * Host name only. validateInputParameters moves any ":port" suffix into ftpPort, which execute
     * passes to setDefaultPort because connect(host) uses the client's default port.
     */
    private String ftpServer = null;
    /**
     * Stays 21 unless the address carried a port.
     */
    private int ftpPort = 21;
    private String password = null;
    /**
     * Start of the remote walk; a null or empty setting leaves this "/".
     */
    private String serverRoot = "/";
    private String user = null;
    /**
     * Counts created directories and started downloads since the last connect; synchronize resets
     * it to 0 when it reconnects.
     */
    private int downloadCount = 0;
    /**
     * Passed unchanged to Thread.sleep after every copyFile attempt; unparsable input becomes 0,
     * which means no pause.
     */
    private int wait = 0;
    /**
     * synchronize reconnects once downloadCount is greater than this. An int can never exceed
     * Integer.MAX_VALUE, so the default never reconnects. With 100, the reconnect happens when the
     * count reaches 101.
     */
    private int reconnectCount = Integer.MAX_VALUE;
    
// *******************	Methods	**************************************

    /**************************************************
    * Print additional help information to console.
    *
    **************************************************/

    protected static void printUsage()
    {
        // Only prints text. The -h case in main goes on parsing and the synchronization still runs
        // afterwards.
        String txt="\n";
		txt += "  usage: java JARCLASSNAME org.tordefen.ibg.dataimport.processing.SynchronizeFromFtp OPTION\n";
		txt += "\n";
		txt += "  Synchronizes data from remote ftp service\n";
		txt += "  \n";
		txt += "  OPTIONS \n";
		txt += "  -h                                      print this help \n";
		txt += "  -a, --config=ADDRESS                    address of ftp server\n";
		txt += "  -c, --reconnect=Count                   number of downloads before auto reconnet\n";
		txt += "  -d, --dest=DESTINATIONDIRECTORY         destinarion root at local machine\n";
		txt += "  -l, --log=LOGDIRECTORY                  directory for writing logfiles\n";
		txt += "  -p, --pass=PASSWORD                     password\n";
		txt += "  -r, --root=ROOTDIRECTORY                root directory at ftp server\n";
		txt += "  -u, --user=USER                         user name\n";
		txt += "  -w, --wait=WAIT                         waiting seconds between downloads\n";

        System.out.print(txt);
    }

//	*********************** Messages **********************************

	private static final String[] generalErrorMsg					= new String[]{ "DE%Fehler beim Sychronisieren der Daten", 											"EN%Error synchronizing data" };

	/**
	 * Each array holds one text per language, marked by a DE% or EN% prefix. The calls below pass
	 * one extra argument per $n mark, for example server and user for the two marks of the
	 * connection messages.
	 */
	private static final String[] sychronizerInitializedMsg0		= new String[]{ "DE%FTP-synchronisierung initialisiert", 											"EN%FTP synchronization initialized" };

	private static final String[] startSychronizingMsg0				= new String[]{ "DE%Beginne mit dem Sychronisieren der Daten", 										"EN%Start synchronizing data" };

	private static final String[] finishedSychronizingMsg0			= new String[]{ "DE%Sychronisieren der Daten beendet", 												"EN%Finished synchronizing data" };

	private static final String[] ftpserverconnectionErrorMsg2		= new String[]{ "DE%Fehler beim Versuch, eine Verbindung mit dem FTP-Server $1 für den Nutzer $2 aufzubauen", "EN%Error connecting to ftp server $1 for user $2" };

	private static final String[] ftpserverconnectionMsg2			= new String[]{ "DE%Verbindung mit dem FTP-Server $1 für den Nutzer $2 aufgebaut", 					"EN%Connected to ftp server $1 for user $2" };

	private static final String[] ftpserverdisconnectionMsg1		= new String[]{ "DE%Verbindung mit dem FTP-Server $1 geschlossen", 									"EN%Connection to ftp server $1 closed" };

	private static final String[] cannotcreatepathErrorMsg1			= new String[]{ "DE%Kann Verzeichnis $1 nicht erstellen", 											"EN%Cannot create path $1" };

	private static final String[] synchronizeDirMsg1				= new String[]{ "DE%Synchronisiere Verzeichnis $1.", 												"EN%Synchronizing directory $1" };

	private static final String[] incompatibleTypeErrorMsg2			= new String[]{ "DE%Quelle $1 und Ziel $2 haben nicht den gleichen Typ", 							"EN%Source $1 and destination $2 are not of the same type" };

	private static final String[] createFileMsg1					= new String[]{ "DE%Kopiere neue Datei $1 in lokalen Ordner", 										"EN%Copy new File $1 to local folder" };

	private static final String[] downloadErrorMsg1					= new String[]{ "DE%Fehler beim Herunterladen der Datei $1", 										"EN%Error downloading file $1" };

	private static final String[] copyNewerFileMsg3					= new String[]{ "DE%Überschreibe neuere Datei $1 in lokalem Ordner", 								"EN%Replace newer file $1 in local folder" };

	private static final String[] reconnetMsg						= new String[]{ "DE%Stelle Verbingung zum ftp-Server wieder her", 									"EN%Reconnecting to ftp server" };

	private static final String[] notificationErrorMsg0				= new String[]{ "DE%Synchronisierung des UMS FTP-Servers wurde mit Fehlern beendet", 				"EN%Synchronization of UMS FTP-server finished with errors" };

	private static final String[] notificationWarningsMsg0			= new String[]{ "DE%Synchronisierung des UMS FTP-Servers wurde mit Warnungen beendet", 				"EN%Synchronization of UMS FTP-server finished with warnings" };

	private static final String[] notificationSuccessfullyMsg0		= new String[]{ "DE%Synchronisierung des UMS FTP-Servers wurde erfolgreich beendet", 				"EN%Synchronization of UMS FTP-server finished successfully" };


	/**************************************************
	* main
	*
	**************************************************/

	public static void main(String args[])
	{
		try
		{
		    // Read options
		    Getopt options = new Getopt("SynchronizeFromFtp", args, "a:c:d:l:p:r:u:w:h");
		    // Turns off Getopt's own error printing, so an unknown option is reported only by the
		    // default branch below.
		    options.setOpterr(false);
		    String pathOutput = null;
		    String pathLog = null;
            String ftpServer = null;
            String password = null;
            // Same default as the field, so leaving out -r starts the walk at the server root.
            String serverRoot = "/";
            String user = null;
            // Kept as text here; validateInputParameters parses -c and -w later and falls back to
            // defaults on bad numbers.
            String reconnect = null;
            String wait = null;

		    int ch = -1;
		    // getopt returns -1 after the last option. Each letter followed by a colon in the
		    // option string takes a value, which is read with getOptarg.
		    while ((ch = options.getopt()) != -1)
			{
		        switch (ch)
				{
		        // -h does not end the program: after the usage is printed, parsing and the
		        // synchronization continue.
		        case 'h':
		        	printUsage();
		        	break;
		        case 'd':
		            pathOutput = options.getOptarg();
		            break;
		        case 'l':
		            pathLog = options.getOptarg();
		            break;
		        case 'a':
		            ftpServer = options.getOptarg();
		            break;
  		        case 'p':
		            password = options.getOptarg();
		            break;
  		        case 'r':
		            serverRoot = options.getOptarg();
		            break;
  		        case 'u':
		            user = options.getOptarg();
		            break;
  		        case 'c':
		            reconnect = options.getOptarg();
		            break;
  		        case 'w':
		            wait = options.getOptarg();
		            break;
				// An unknown option prints a message and the usage, but the run still goes ahead
				// with the options collected so far.
				default:
		            System.out.println("Unknown program option '" + (char)ch + "'");
		        	printUsage();
		        }
		    }

		    //now do some work
		    new SynchronizeFromFtp(ftpServer, pathOutput, pathLog, password, serverRoot, user, wait, reconnect);
		    // Reached only when the constructor returned normally; the constructor runs the whole
		    // synchronization.
		    System.out.println("Sychronizing data from ftp server " + ftpServer + " finished");
		    // Exit code 0 is set only here. On an exception main prints the error and returns
		    // without calling System.exit.
		    System.exit(0);
		}
		catch (Exception e)
		{
		    System.out.println("Error: " + e);
		    e.printStackTrace();
		}
	}

	/**************************************************
	* SynchronizeFromFtp
	*
	* Constructor running the synchronization from
	* command line
	**************************************************/

	@SuppressWarnings("static-access")
	public SynchronizeFromFtp(String ftpServer, String destination, String logDir, String password, String serverRoot, String user, String wait, String reconnect) throws Exception
	{
		// Command-line mode starts from a fresh Logging named after the class instead of a
		// ThreadSchedule.
		super(new Logging("SynchronizeFromFtp"));

		try
		{
			// add additional thread id information to log file (setup in log4j.xml)
			MDC.put("thread", "SychronizeFromFTP");

			// Initialize message texts for specified language
			LanguageHandler.getInstance();

			// Fixed for command-line runs: log level ALL and verbosity 1 go to the superclass
			// check together with the destination directory.
			String loglevelInput = "ALL";

			Integer verboseLevel = 1;

			validateSuperParameters(destination, loglevelInput, verboseLevel);

			// Must come before execute, which reads the connection fields this sets.
			validateInputParameters(ftpServer, password, serverRoot, user, wait, reconnect);

			// A null executor marks command-line mode. execute then skips the executor setup and
			// initParserAsThread, so the options validated above are the ones used.
			execute(null);

			logging.info(LanguageHandler.getString(this.finishedSychronizingMsg0));
		}
		catch (Exception e)
		{
			logging.error(LanguageHandler.getString(this.generalErrorMsg));
			e.printStackTrace();
			// Rethrown so main reports the error and skips its success message and System.exit(0).
			throw e;
		}
	}

	/**
	 * This constructor will be used during runtime.
	 *
	 * @param threadSchedule schedule this thread runs for
	 * @param stateSession database session (not used)
	 */
	public SynchronizeFromFtp(ThreadSchedule threadSchedule, Session stateSession) throws Exception
	{
		// Only the schedule is stored here; connection settings are read later, when execute calls
		// initParserAsThread.
		super(threadSchedule);

		// add additional thread id information to log file (setup in log4j.xml)
		MDC.put("thread", "SychronizeFromFTP");
	}

	@Override
	protected List<ThreadProperty> initParserAsThread() throws Exception
	{
		// The superclass supplies this schedule's thread properties; the loop below picks the FTP
		// settings out of them.
		List<ThreadProperty> threadProperties = super.initParserAsThread();

		// A setting that is not found stays null, and validateInputParameters then keeps the field
		// default, e.g. serverRoot "/", wait 0 and no reconnect.
		String ftpServer = null;
        String password = null;
        String serverRoot = null;
        String user = null;
        String reconnect = null;
        String wait = null;
	
		// Assign parameters
		for (ThreadProperty property : threadProperties)
		{
			// Codes are matched lower-cased by substring and the first matching branch wins. A
			// code containing both "password" and "user" therefore sets only the password, and a
			// later property with a matching code overwrites an earlier one.
			if (property.getPropertyName().getCode().toLowerCase().contains("ftpserver-address"))
			{
				ftpServer = property.getPropertyValue();
			}
			else if (property.getPropertyName().getCode().toLowerCase().contains("password"))
			{
				password = property.getPropertyValue();
			}
			else if (property.getPropertyName().getCode().toLowerCase().contains("inputfolder"))
			{
				serverRoot = property.getPropertyValue();
			}
			else if (property.getPropertyName().getCode().toLowerCase().contains("user"))
			{
				user = property.getPropertyValue();
			}
			else if (property.getPropertyName().getCode().toLowerCase().contains("wait"))
			{
				wait = property.getPropertyValue();
			}
			else if (property.getPropertyName().getCode().toLowerCase().contains("reconnect"))
			{
				reconnect = property.getPropertyValue();
			}
		}

		// The same validation as on the command line, so both paths give the same field values for
		// the same input.
		validateInputParameters(ftpServer, password, serverRoot, user, wait, reconnect);

		logging.debug(LanguageHandler.getString(this.sychronizerInitializedMsg0));

		return threadProperties;
	}

	private void validateInputParameters(String ftpServer, String password, String serverRoot, String user, String wait, String reconnect) throws Exception
	{
		// User and password are stored as given, even when null; only the address, root, wait and
		// reconnect values get defaults or parsing.
		this.ftpServer = ftpServer;
        this.password = password;
        this.user = user;
        // an address host:port names the port of the server
        if (ftpServer != null && ftpServer.contains(":"))
        {
        	// Splits at the last colon: "host:2121" gives ftpServer "host" and ftpPort 2121. An
        	// empty or non-numeric port makes Integer.valueOf throw, and the exception leaves this
        	// method.
        	this.ftpServer = ftpServer.substring(0, ftpServer.lastIndexOf(':'));
        	this.ftpPort = Integer.valueOf(ftpServer.substring(ftpServer.lastIndexOf(':') + 1));
        }
        if (serverRoot != null && serverRoot.length() > 0)
        {
        	this.serverRoot = serverRoot;
        }

        // A missing or empty value keeps the current field (0 on a new instance); only a value
        // that cannot be parsed resets it to 0.
        if (wait != null && wait.length() > 0)
        {
        	try
        	{
        		this.wait = Integer.valueOf(wait);
        	}
        	catch (Exception e)
        	{
        		this.wait = 0;
        	}
        }
        // An unparsable value falls back to Integer.MAX_VALUE, which disables reconnecting.
        if (reconnect != null && reconnect.length() > 0)
        {
        	try
        	{
        		this.reconnectCount = Integer.valueOf(reconnect);
        	}
        	catch (Exception e)
        	{
        		this.reconnectCount = Integer.MAX_VALUE;
        	}
        }
        
	}

	/**************************************************
	 * Synchronizing the ftp server content
	 *
	 * @see org.tordefen.ibg.tsm.processing.SuperThread#execute(it.sauronsoftware.cron4j.TaskExecutionContext)
	 **************************************************/

	@Override
	public void execute(TaskExecutionContext executor)
	{
		try
		{
			// this is not the case of the command line version (through the main
			// method)
			if (executor != null)
			{
				// identifies that we currently are running as threads using the
				// database
				this.setExecutor(executor);
				// A stop request before any work returns before connecting, so client is still
				// null when the finally block runs.
				if (getExecutor().isStopped())
					return;
				// Blocks here for as long as the scheduler asks for a pause.
				getExecutor().pauseIfRequested();
	
				this.getExecutor().setCompleteness(0.0);
	
				// references current execution using the database ids
				getExecutor().setStatusMessage(this.getThreadSchedule().getCode() + ":-");
	
				// Status text and log context both carry the schedule code, so the output of
				// concurrent runs can be told apart.
				MDC.put("thread", this.getThreadSchedule().getCode() + ":-");
	
				try
				{
					// Reads and validates the FTP settings; this has to happen before the
					// connection below uses them.
					initParserAsThread();
					
					// Each run logs to its own appender keyed by the task executor's GUID;
					// removeAppender in the finally block detaches it.
					logging.createNewFileAppender(executor.getTaskExecutor().getGuid());
					logging.setLevel(logging.getLogLevel());
				}
				catch (Exception e)
				{
					// Setup failed, so the run ends here; the outer finally block still runs as
					// well.
					logging.error(LanguageHandler.getString(this.generalErrorMsg));
					e.printStackTrace();
					closeSession();
					return;
				}
			}
	
			logging.info(LanguageHandler.getString(this.sychronizerInitializedMsg0));

	        // A new client for each run; walk, synchronize and copyFile all use this field.
	        client = new FTPClient();
	        // Needed because connect(ftpServer) is given only the host and uses the default port.
	        client.setDefaultPort(ftpPort);
		    try 
		    {
		        client.connect(ftpServer);

		        client.login(user, password);
		        client.enterLocalPassiveMode();
	            client.setFileType(FTPClient.BINARY_FILE_TYPE);
	            // 1024*1024 gives a buffer of 1,048,576 bytes.
	            client.setBufferSize(1024*1024);
	        
		        // Only the reply to the last command sent, setFileType, is checked; the boolean
		        // result of login is not looked at.
		        if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
		        {
		        	throw new FTPConnectionClosedException(LanguageHandler.getString(this.ftpserverconnectionErrorMsg2, ftpServer, user));
		        }
		        logging.info(LanguageHandler.getString(this.ftpserverconnectionMsg2, ftpServer, user));
		    }
		    catch (Exception e)
		    {
		    	// A connection error ends the run without sending mail; the return still passes
		    	// through the outer finally block.
		    	logging.error(LanguageHandler.getString(this.ftpserverconnectionErrorMsg2, ftpServer, user));
		    	e.printStackTrace();
		    	return;
		    }

			logging.info(LanguageHandler.getString(this.startSychronizingMsg0));

			// Any exception from walk skips the mail and the completeness update below.
			walk( this.serverRoot );

			// Reached only when walk finished without an exception; all three notification texts
			// are handed to Logging for the mail.
			logging.sendEMails(null, LanguageHandler.getString(this.notificationSuccessfullyMsg0), LanguageHandler.getString(this.notificationWarningsMsg0), LanguageHandler.getString(this.notificationErrorMsg0), true);

			// The executor is null in command-line mode.
			if (getExecutor() != null)
				getExecutor().setCompleteness(1.0);
		}
		catch (Exception e){
			logging.error(LanguageHandler.getString(this.generalErrorMsg));
			e.printStackTrace();
			return;			
		}
		finally{
			// Runs on every way out of execute, including the early returns above.
			closeSession();
			try
			{
				// client is not created yet if execution stopped before connecting
				if (client != null)
				{
		        	client.disconnect();
				}
				// Logged even when no client was ever created.
				logging.debug(LanguageHandler.getString(this.ftpserverdisconnectionMsg1, this.ftpServer));
		        logging.removeAppender();
		    } 
		    catch (IOException e) 
		    {
		        e.printStackTrace();
		    }
		}
	}

	/**************************************************
	 * Recursively synchronizes all entries below the given
	 * server path.
	 *
	 * @param path path at the ftp server
	 * @throws Exception 
	 **************************************************/

	public void walk(String path) throws Exception
	{

	    // get a list of the files in the client
	    FTPFile[] files = client.listFiles(path);
	    
	    // A null listing ends this branch without an error.
	    if (files == null) 
	    {
	    	return;
	    }
	    for (FTPFile file : files)
	    {
	    	logging.debug("Processing " + file.getName());
	        // Each entry is synchronized before the walk descends into it, so a remote directory
	        // exists locally before its files arrive. With root "/" and entry "data" the path is
	        // "//data", which synchronize shortens to "/data".
	        synchronize(file, path + "/" + file.getName(), this.getOutputDirectory());
	        if (file.getType() == FTPFile.DIRECTORY_TYPE)
	        {
	            // Depth-first: a whole subtree is finished before the next sibling entry.
	            walk(path + "/" + file.getName());
	        }
	    }
	}
	
	/**************************************************
	 * Creates missing directories and copies new or
	 * newer files to the local destination.
	 *
	 * @param source remote entry
	 * @param path path of the entry at the ftp server
	 * @param destinationRoot local root directory
	 * @throws Exception
	 *   
	 **************************************************/
		
	public void synchronize(FTPFile source, String path, File destinationRoot) throws Exception
	{
		// String.replace swaps every "//" for "/" in a single pass.
		path = path.replace("//", "/");
		File dest = new File(new String(destinationRoot.getPath()+ "/" + path).replace("//", "/"));
		File base = new File(new String(destinationRoot.getPath() + "/").replace("//", "/"));
		// Rejects any entry whose canonical path leaves the output root, for instance a name that
		// resolves through "..".
		if (!isWithin(base, dest))
		{
			throw new IOException(LanguageHandler.getString(this.cannotcreatepathErrorMsg1, dest));
		}
		
	    if( source.isDirectory() )
	    {
	    	logging.debug(LanguageHandler.getString(this.synchronizeDirMsg1, dest.getName()));
	        if( !dest.exists() )
	        { 
			    if(!dest.mkdirs())
			    {
			    	throw new IOException(LanguageHandler.getString(this.cannotcreatepathErrorMsg1, dest));
			    }
	            // Only a newly created directory gets the remote time; existing directories keep
	            // their own.
	            dest.setLastModified( source.getTimestamp().getTimeInMillis() );
				// Created directories also count toward the reconnect limit.
				System.out.println(this.downloadCount++);
		    }
	        else if(!dest.isDirectory())
	        {
	    		// A local file where the server has a directory stops the whole walk with this
	    		// exception.
	    		throw new IOException(LanguageHandler.getString(this.incompatibleTypeErrorMsg2, (path + "/" + source), dest.getCanonicalPath()));
	        }
	    }
	    else if( source.isFile() )
	    {
	        if( !dest.exists() )
	        {
	        	// A missing file is downloaded. The counter rises before the copy, so a failed
	        	// download counts too.
	        	logging.info(LanguageHandler.getString(this.createFileMsg1, path) + " Count: " + this.downloadCount++);
		        copyFile(path, source.getTimestamp(), dest);
	        }
	        else if(dest.isDirectory())
	        {
	    		// A local directory with a remote file's name also stops the walk.
	    		throw new IOException(LanguageHandler.getString(this.incompatibleTypeErrorMsg2, (path + "/" + source), dest.getCanonicalPath()));
	        }
	        
		    // Also reached right after a new download. copyFile has then set the local time to the
		    // remote one, so the check below normally finds nothing newer.
		    try{
			    DateTime d1 = new DateTime(source.getTimestamp().getTimeInMillis());
			    DateTime d2 = new DateTime(dest.lastModified());
			    // Copies only when the remote time is more than 10 minutes later than the local
			    // one. Remote 12:15 against local 12:00 copies, since 12:15 is after 12:10; remote
			    // 12:08 is skipped.
			    if( d1.isAfter(d2.plusMinutes(10)) )
			    {
					logging.info(LanguageHandler.getString(this.copyNewerFileMsg3, source.getName()) + " Count: " + this.downloadCount++);
					copyFile(path, source.getTimestamp(), dest);
			    }
	        }
	        catch (Exception e)
	        {
	        	//timestamp of dest will be set anyways ...
	        	logging.debug("Copy anyways ...");
		        // Any failure while comparing times, such as a missing remote timestamp, deletes
		        // the local file and downloads it again.
		        dest.delete();
				copyFile(path, source.getTimestamp(), dest);
	        }
	    }   
	    if (this.downloadCount > this.reconnectCount)
	    {
	    	this.downloadCount = 0;
	    	logging.info(LanguageHandler.getString(this.reconnetMsg));
			// Repeats the connect and login steps from execute; the default port set there stays
			// on the client.
			client.disconnect();
	        client.connect(ftpServer);
	        client.login(user, password);
	        client.setKeepAlive(true);
	        // a new connection starts in active mode with ASCII transfers
	        client.enterLocalPassiveMode();
	        client.setFileType(FTPClient.BINARY_FILE_TYPE);
        }
	}
	
	/**************************************************
	 * Checks whether the given file lies below the given
	 * base directory.
	 **************************************************/

	private static boolean isWithin(File base, File target) throws IOException
	{
		// Canonical paths resolve ".", ".." and symbolic links before the comparison.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The added separator keeps a sibling with a longer name from matching: base /out and
		// target /outside fail, since "/outside" does not start with "/out/".
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		// The second test accepts the base directory itself, whose canonical path has no trailing
		// separator.
		return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
	}

	/**************************************************
	 * Downloads a remote file and applies its timestamp.
	 * A failed download is logged and leaves no file.
	 *
	 * @param source path of the file at the ftp server
	 * @param timestamp remote modification time
	 * @param dest local file
	 * @throws Exception
	 *   
	 **************************************************/
	
	private void copyFile(String source, Calendar timestamp, File dest) throws Exception
	{
		OutputStream output = null;
	    try 
	    {
	        // Creates any missing parent directories, so the file can be written even if its
	        // folder was not created earlier.
	        dest.getParentFile().mkdirs();
	        // Opening the stream creates the file or truncates an existing one, so a replaced file
	        // starts out empty.
	        output = new FileOutputStream(dest);
	        client.retrieveFile(source, output);
	        // retrieveFile's boolean result is not used; the reply code decides success.
	        if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
	        {
	        	throw new IOException(client.getReplyString());
	        }
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	        logging.error(LanguageHandler.getString(this.downloadErrorMsg1, source));
	        // no partial file with the remote time: the next run downloads it again
	        dest.delete();
	        // Clearing timestamp tells the finally block not to stamp the deleted file.
	        timestamp = null;
	        return;
	    }
	    finally 
	    {
	        if (output != null)
	        {
	        	output.close();
	        }
	        // The time is set only after the stream is closed. This remote time is what the
	        // 10-minute comparison in synchronize sees on the next run.
	        if (timestamp != null)
	        {
	        	dest.setLastModified(timestamp.getTimeInMillis());
	        }
	        // The pause follows every attempt, successful or failed, because it sits in the
	        // finally block.
	        Thread.sleep(this.wait);
	    }	
	}
}
