/*
 * Converts each not yet processed DBD file found anywhere below an input directory to ASCII with
 * an external converter program, hands the result to SoilCanDataSplitter, and appends the source
 * path with a timestamp to a done list so later runs skip it. From the command line, main builds
 * the processor and its constructor validates the folders, then calls execute(null) at once. As a
 * scheduled thread, the second constructor only sets the logging context, and execute, given a
 * task context, opens a session and reads folder and converter settings from thread properties
 * through initParserAsThread. Either way validateInputParameters must fill the three file fields
 * before the conversion loop in execute uses them.
 */
package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.preprocessing.SoilCanDataSplitter;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.joda.time.DateTime;

/**
 * Processes SoilCan data from a mirror directory. The binary DBD files are
 * converted to ASCII and split such that the data can then (in a later step)
 * be imported into the DB.
 *
 */
public class SoilCanDataProcessor extends
        SuperProcessor {
    /**
     * Set by validateInputParameters; execute walks this directory and all its subdirectories
     * looking for DBD files.
     */
    private File inputDirectory = null;
    /**
     * Holds the done list named by doneFileName, which getProcessedFileData reads and execute
     * appends to.
     */
    private File doneDirectory= null;
    /**
     * Executable run by convertDBD with the DBD path as its only argument.
     */
    private File converterFile = null;
    /**
     * Each line of this list reads "absolutePath,timestamp"; only the first column is used as a
     * lookup key.
     */
    private String doneFileName="processedSoilCanFiles.lst";

            
    /**
     * Only prints; after -h or an unknown option main keeps parsing and still runs the processor
     * with whatever options were given.
     */
    protected static void printUsage() {
        String usage = "\n";
        usage += "  usage: java JARCLASSNAME org.tordefen.ibg.dataimport.processing.SoilCanDataProcessor\n";
        usage += "\n";
        usage += "  Processes SoilCan data from mirror directory and converts to importable files\n";
        usage += "  \n";
        usage += "  OPTIONS \n";
        usage += "  -h                                      print this help \n";
        usage += "  -c, --converter=CONVERTER               name with full path of the binary to ascii dbd converter\n";
        usage += "  -d, --done=DONEDIRECTORY                directory holding processed file infos\n";
        usage += "  -i, --input=INPUTDIRECTORY              input directory\n";
        usage += "  -l, --log=LOGDIRECTORY                  directory for writing logfiles\n";
        usage += "  -o, --output=DESTINATIONDIRECTORY       output directory\n";
        System.out.print(usage);
    }

    /**
     * Message arrays hold one entry per language, prefixed by a language code and %; they go to
     * LanguageHandler.getString, and $1 and $2 match the extra arguments passed at each call.
     */
    public static final String[] missingInputFolderMsg0 = {
            "DE%Erforderliches Eingabeverzeichnis nicht angegeben oder nicht erstellbar",
            "EN%Required input directory not set or misspelled."
    };

    public static final String[] missingDoneFolderMsg0 = {
            "DE%Erforderliches Verzeichnis für die Datei mit prozessierten Dateien nicht angegeben oder nicht erstellbar",
            "EN%Required file with processed data not set or misspelled."
    };

    public static final String[] missingConverterFileMsg0 = {
            "DE%Erforderliche Angabe für das Konversionsprogramm DBD->ASCII nicht nicht angegeben oder nicht erstellbar",
            "EN%Required file to convert DBD files to ASCII not set or misspelled."
    };

    public static final String[] finishedProcessingMsg0 = {
            "DE%Prozessierung der SoilCan Daten erfolgreich beendet.",
            "EN%Processing soilCan data finished successfully."
    };

    private static final String[] generalErrorMsg = {
        "DE%Allgemeiner Prozessierungsfehler",
        "EN%General processing error"
    };


    private static final String[] processorInitializedMsg0 = {
            "DE%SoilCan Datenprozessor initialisiert",
            "EN%SoilCan data processor initialized"
    };

    private static final String[] processorInitializedErrorMsg0 = {
            "DE%Fehler bei der Initialisierung des SoilCan Datenprozessors",
            "EN%Error initializing soilCan data processor"
    };

    private static final String[] startProcessorMsg0 = {
            "DE%Beginne mit der Prozessierung der SoilCan Daten",
            "EN%Start processing soilCan data"
    };

    private static final String[] newProcessedFileCreatedMsg0 = {
            "DE%Neue Datei zur Speicherung der Prozessierungsinformatinen erstellt.",
            "EN%New file to store processing information created."
    };

    private static String[] convertProcessingMsg = {
        "DE%Wandle Binärdatei $1 in ASCII-Format um.", 
        "EN%Convert binary file $1 into ASCII"
    };

    private static String[] skippedMsg1 = {
        "DE%Verarbeitung von Datei $1 nicht aufgrund eines Fehlers nicht vollständig.",
        "EN%Processing file $1 sikipped due to exception thrown"
    };

    private static String[] convertFinishedMsg2 = {
        "DE%Binärdatei $1 in ASCII-Datei $2 konvertiert. Originaldatei wird gelöscht",
        "EN%Binary file $1 converted into ASCII file $2. Original file will be deleted."
    };

    private static String[] convertErrorExitMsg = {
        "DE%Fehler bei der Verarbeitung der Binärdatei $1", 
        "EN%Problems processing binary file $1"
    };

    /**
     * $1 is the converter name and $2 its exit value; convertDBD throws this inside its own try,
     * so it ends in that catch and the method returns false.
     */
    private static String[] convertExitStatusMsg2 = {
        "DE%Konverter $1 endete mit Status $2",
        "EN%Converter $1 ended with status $2"
    };

    private static final String[] notificationErrorMsg0 = {
            "DE%Prozessierung der aktuellen SoilCan Rohdaten wurde mit Fehlern beendet",
            "EN%Processing current soilCan raw data files finished with errors"
    };

    private static final String[] notificationWarningsMsg0 = {
            "DE%Prozessierung der aktuellen SoilCan Rohdaten wurde mit Warnungen beendet",
            "EN%Processing current soilCan raw data files finished with warnings"
    };

    private static final String[] notificationSuccessfullyMsg0 = {
            "DE%Prozessierung der aktuellen SoilCan Rohdaten wurde erfolgreich beendet",
            "EN%Processing current soilCan raw data files finished successfully"
    };


    /**
     * Main method.
     * For String[] args the parameters have to be set on the command line 
     * while launching the program. The format is
     * -h (prints a help listing) 
     * -l &lt;path to logging directory&gt; 
     * -i &lt;path to input mirror directory&gt; 
     * -d &lt;path to directory holding the list of processed files&gt; 
     * -o &lt;path to output directory&gt; 
     * -c &lt;path to converter binary&gt; 
     * @param args command line arguments
     */
    public static void main(String[] args) {
        try {
            gnu.getopt.Getopt options = new gnu.getopt.Getopt(
                                                "SoilCanDataProcessor", 
                                                args,
                                                "c:d:i:l:o:h");
            // Silences Getopt's own error output, so an unrecognised option reaches the default
            // branch and is reported there instead.
            options.setOpterr(false);
            int c;
            String inputFolder  = null;
            String outputFolder = null;
            String doneFolder   = null;
            String logDir       = null;
            String converter    = null;
            // In "c:d:i:l:o:h" each letter followed by a colon takes an argument; an option that
            // is not given leaves its variable null, and validation rejects that later.
            while ((c = options.getopt()) != -1) {
                switch (c) {
                    case 'h':
                        printUsage();
                        break;
                    case 'l':
                        logDir = options.getOptarg();
                        break;
                    case 'i':
                        inputFolder = options.getOptarg();
                        break;
                    case 'd':
                        doneFolder = options.getOptarg();
                        break;
                    case 'o':
                        outputFolder = options.getOptarg();
                        break;
                    case 'c':
                        converter = options.getOptarg();
                        break;
                    default:
                        System.out.println("Unknown program option '" + (char)c + "'");
                        printUsage();
                }
            }
            // The constructor does all the processing, so when it returns the work is done; an
            // exception skips the exit call and lands in the catch below.
            new SoilCanDataProcessor(inputFolder,
                                     outputFolder,
                                     doneFolder,
                                     logDir,
                                     converter);
            System.out.println("Processing SoilCan data finished");
            System.exit(0);
        } catch(Exception e) {
            System.out.println ("Error: " + e);
            e.printStackTrace();
        }
    }

    public SoilCanDataProcessor(String inputFolder,
			                    String outputFolder,
			                    String donefolder,
			                    String logDir,
			                    String converter) throws Exception { 
    	super(new Logging("SoilCanDataProcessor"));
        try {
        	MDC.put("thread", "SoilCanDataProcessor");
            LanguageHandler.getInstance();
            String  loglevelInput = "ALL";
            Integer lvl           = 1;
            // The log level "ALL" and the value 1 are fixed here rather than read from the command
            // line.
            this.validateSuperParameters(outputFolder, loglevelInput, lvl);
            // Must run before execute, which relies on the three fields this sets.
            this.validateInputParameters(inputFolder, 
			            				 donefolder, 
			            				 converter);
            
            // A null context makes execute skip the stop check, session opening and property
            // loading, and use the parameters validated just above.
            this.execute(null);
            logging.info(LanguageHandler.getString(finishedProcessingMsg0));
        } catch (Exception e) {
            logging.error(LanguageHandler.getString(generalErrorMsg));
            e.printStackTrace();
        	// Rethrown so main does not report success after a failure.
        	throw(e);
        }
    }
    
	/**
	 * @param inputFolder
	 * @param doneFolder
	 * @param converter
	 * @throws Exception 
	 */
	private void validateInputParameters(String inputFolder,
			                             String doneFolder, 
			                             String converter) throws Exception {
		// Checks run in order input, done, converter; the first null result throws with its own
		// message, so later fields are not set.
		inputDirectory = this.processDirectoryInputs(inputFolder);
		if (inputDirectory == null) {
			throw (new Exception(LanguageHandler.getString(missingInputFolderMsg0)));
		}
		doneDirectory = this.processDirectoryInputs(doneFolder);
		if (doneDirectory == null) {
			throw (new Exception(LanguageHandler.getString(missingDoneFolderMsg0)));
		}
		
		converterFile = this.processFileInputs(converter);
		if (converterFile == null) {
			throw (new Exception(LanguageHandler.getString(missingConverterFileMsg0)));
		}		
	}
    
    /**
     * Constructor to run as a scheduled thread. All parameters need to be 
     * set in the DB.
     * @param threadSchedule
     * @param session
     * @throws Exception
     */
    public SoilCanDataProcessor(ThreadSchedule threadSchedule, Session session) throws Exception { 
		// Folder and converter settings are not read here; initParserAsThread loads them when
		// execute runs with a task context.
		super(threadSchedule);
    	MDC.put("thread", "SoilCanDataProcessor");
    }
    
	@Override
    protected List<ThreadProperty> initParserAsThread() throws Exception {
		// Property codes are matched case-insensitively by substring, so "SoilCan_InputFolder"
		// lowercases to "soilcan_inputfolder" and matches "inputfolder"; if several properties
		// match the same key, the last one wins.
		List<ThreadProperty> threadProperties = super.initParserAsThread();
		String inputFolder  = null;
		String donefolder   = null;
		String converter    = null;
		for (ThreadProperty property : threadProperties) {
			if (property.getPropertyName().getCode().toLowerCase().contains("inputfolder")) {
				inputFolder = property.getPropertyValue();
			} else if	(property.getPropertyName().getCode().toLowerCase().contains("donefolder")) {
				donefolder = property.getPropertyValue();
			} else if	(property.getPropertyName().getCode().toLowerCase().contains("binarytoasciiconverter")) {
				converter = property.getPropertyValue();
			}
		}

		// A setting missing from the properties stays null here and makes validation throw, which
		// stops execute before any file is touched.
		this.validateInputParameters(inputFolder,
									 donefolder,
									 converter);
		logging.debug(LanguageHandler.getString(processorInitializedMsg0));
		return(threadProperties);
	} 
    
    /**
     * Main task done by the processor. In this method all not yet processed 
     * DBD files of the input directory are converted, split and recorded as 
     * processed.
     * @param executor
     */
    public void execute(TaskExecutionContext executor) {
    	FileWriter fileWriter = null;
        try {
        	// The scheduler branch returns early if the task was stopped, may block in
        	// pauseIfRequested, then opens a session and loads settings; if setup fails it closes
        	// the session and returns, and the finally block below still runs.
        	if (executor != null) {
        		this.setExecutor(executor);
        		if (executor.isStopped()) {
        			return;
        		} else {
        			executor.pauseIfRequested();
        			executor.setCompleteness(0);
        			try {
						this.setSession(SessionManager.getNewSession());
						this.initParserAsThread();
						logging.setLevel(logging.getLogLevel());
						logging.createNewFileAppender(this.getClass().getSimpleName());
					} catch (Exception e) {
						logging.error(LanguageHandler.getString(processorInitializedErrorMsg0));
						e.printStackTrace();
						this.closeSession();
						return;
					} 
        		}
        	}
            logging.debug(LanguageHandler.getString(startProcessorMsg0));

            // The done list is read before the writer opens it in append mode, so earlier entries
            // are kept and new ones are added at the end.
            HashMap<String, String> map = this.getProcessedFileData();
			fileWriter = new FileWriter(doneDirectory.getAbsolutePath() +"/" + doneFileName, true);
			List<File> files = this.getFileListing(inputDirectory);
			for (File fin : files) {
				// Keeps names ending in .dbd in any case and drops hidden names starting with a
				// dot.
				if (fin.getName().toLowerCase().endsWith(".dbd") && !fin.getName().toLowerCase().startsWith(".")) {
					// The key is the exact absolute path, so the same file reached through a
					// different input path counts as new.
					if (map.get(fin.getAbsolutePath()) == null) {
						// Underscores are removed, then DBD or dbd becomes dad anywhere in the
						// name: "Site_A_2014.DBD" gives "SiteA2014.DBD", then "SiteA2014.dad";
						// output is flat, so equal names from different subdirectories map to the
						// same output path.
						String outpath = getOutputDirectory().getCanonicalPath() + "/" + 
								         fin.getName().replace("_", "").replace("DBD", "dad").replace("dbd", "dad");
						
						boolean converted = this.convertDBD(fin,
						                new File(outpath),
						                converterFile);
						if (!converted) {
							// not recorded as done: the next run converts the file again
							logging.warn(LanguageHandler.getString(skippedMsg1, fin.getName()));
							continue;
						}
						// The done entry is written only after the split returns, so a failed
						// split leaves the file unlisted and it is converted and split again next
						// run.
						SoilCanDataSplitter splitter;
					    try {
							splitter = new SoilCanDataSplitter();
							splitter.process(new LockedFile(outpath));
							DateTime d = new DateTime();
							// DateTime.toString gives an ISO 8601 timestamp; the map update keeps
							// the rest of this run consistent with the file.
							fileWriter.write(fin.getAbsolutePath() + "," + d.toString() + "\n");
							map.put(fin.getAbsolutePath(), fin.getAbsolutePath());
						} catch (Exception e) {
							logging.debug(LanguageHandler.getString(skippedMsg1, fin.getName()));
						} 	
					}
				}
			}
			
            // Reached only when no exception escaped the loop; per-file failures above were only
            // logged.
            this.logging.sendEMails(null, 
            		                LanguageHandler.getString(notificationSuccessfullyMsg0),
					                LanguageHandler.getString(notificationWarningsMsg0),
					                LanguageHandler.getString(notificationErrorMsg0),
						            true);
        } catch (Exception e) {
            logging.error(LanguageHandler.getString(generalErrorMsg));
            e.printStackTrace();
        } finally {
        	// The session is closed on every path, including the command-line one; the appender is
        	// removed only if the writer had been opened.
        	this.closeSession();
        	if (fileWriter != null) {
        		try {
					fileWriter.close();
				    logging.removeAppender();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
    }

	/**
	 * Gets the data from the file listing the already processed files. 
	 * Creates that file if it does not exist.
	 * @return the map with key the absolute pathname of done files and their 
	 * values.
	 * @throws Exception
	 */
	private HashMap<String, String> getProcessedFileData() throws Exception {
        ASCIIReader reader = null;
        HashMap<String, String> map = new HashMap<String, String>();
        String[] line = null;
        LockedFile processedFile = null;
        try {
            // Each row is split on commas, and only the first field is stored as both key and
            // value, so timestamps are ignored and repeated paths collapse into one entry.
            processedFile = new LockedFile(doneDirectory.getAbsolutePath() +"/" +
                                           doneFileName);
            reader = new ASCIIReader(processedFile,
                                     ",");
            while ((line = reader.getNextRow()) != null) {
                map.put(line[0], line[0]);
             }
        } catch (Exception e) {
            // If the list does not exist yet, it is created empty and an empty map is returned;
            // any other read failure is rethrown, so execute converts nothing.
            if (!processedFile.exists()) {
                processedFile.createNewFile();
                logging.info(LanguageHandler.getString(newProcessedFileCreatedMsg0));
            } else {
                e.printStackTrace();
                throw (e);
            }
        } finally {
        	if (reader != null) {
        		reader.close();
        	}
        }
		return(map);
	}

	/**
	 * Method lists all files in the directory and its subdirectories.
	 * @param aStartingDir Directory to walk through
	 * @return List of all files in directory and its subdirectories
	 * @throws FileNotFoundException
	 */
	public List<File> getFileListing(File aStartingDir) throws FileNotFoundException {
		// Only the starting directory is validated; subdirectories are listed without these
		// checks.
		validateDirectory(aStartingDir);
		List<File> result = getFileListingNoSort(aStartingDir);
		// File ordering compares abstract pathnames, so files are processed in path order instead
		// of the unspecified order of listFiles.
		Collections.sort(result);
		return result;
	}

	/**
	 * Recursively lists all files and directories without sorting.
	 * @param aStartingDir directory to walk through
	 * @return List of all files in directory and its subdirectories
	 * @throws FileNotFoundException
	 */
	private List<File> getFileListingNoSort(File aStartingDir) throws FileNotFoundException {
		// Pre-order walk: each entry is added before its contents, and directories appear in the
		// result too, which is why execute filters by name.
		List<File> result = new ArrayList<File>();
		File[] filesAndDirs = aStartingDir.listFiles();
		List<File> filesDirs = Arrays.asList(filesAndDirs);
		for (File file : filesDirs) {
			result.add(file); // always add, even if directory
			// Anything that is not a regular file is treated as a directory and walked into.
			if (!file.isFile()) {
			    List<File> deeperList = getFileListingNoSort(file);
			    result.addAll(deeperList);
			}
		}
		return result;
	}

	/**
	 * check to be sure that the directory exists, is a directory, is readable
	 * @param aDirectory
	 * @throws FileNotFoundException
	 */
	private void validateDirectory (File aDirectory) throws FileNotFoundException {
		// A null or non-directory path raises IllegalArgumentException, while a missing path
		// raises FileNotFoundException.
		if (aDirectory == null) {
		   throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!aDirectory.exists()) {
		   throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		}
		if (!aDirectory.isDirectory()) {
		   throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		}
		if (!aDirectory.canRead()) {
		   throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		}
	}

	public boolean convertDBD(File inputFile, 
							  File outputFile, 
							  File converter) throws Exception {
        List<String> cmd;
        Logger logger = Logger.getRootLogger();
        logger.info(LanguageHandler.getString(convertProcessingMsg, inputFile.getName()));
        try {
            cmd = new ArrayList<String>();
            // The command is the converter path followed by the input path, with no shell
            // involved.
            cmd.add(converter.getCanonicalPath());
            cmd.add(inputFile.getCanonicalPath());
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // the converter writes the ASCII data to stdout
            pb.redirectOutput(outputFile.getCanonicalFile());
            // redirectOutput with a File replaces any earlier content of the output file.
            final Process p = pb.start();
            // Blocks until the converter exits, so the output file is complete before the splitter
            // reads it.
            p.waitFor();
            if (p.exitValue() != 0) {
                throw new Exception(LanguageHandler.getString(convertExitStatusMsg2, converter.getName(), p.exitValue()));
            }
            logger.info(LanguageHandler.getString(convertFinishedMsg2, 
            		                              inputFile.getName(), 
            		                              outputFile.getName()));
            return(true);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(LanguageHandler.getString(convertErrorExitMsg, inputFile.getName()));
            return (false);
        } 
	}

}
