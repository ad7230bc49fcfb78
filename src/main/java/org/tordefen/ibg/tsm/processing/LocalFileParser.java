package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.preprocessing.LocalPreprocessor;
import org.hibernate.Session;

/**
 * Class that processes a single file available on the local
 * computer.
 * Processes logger files on a local system, using a local preprocessor.
 * 
 */

public class LocalFileParser extends FileParser {

	// Methods =========================================================================================================
	
	public LocalFileParser(){
	}
	
	/**
	 * constructor
	 * Creates a parser from the given configuration file.
	 * 
	 * @param configurationFile
	 * @throws Exception
	 */
	public LocalFileParser(String configurationFile) throws Exception {
		super(configurationFile);
	}
	
	/**
	 * Constructor if thread is instantiated from Terminal instance
	 * @param threadSchedule
	 * @throws Exception
	 */
	public LocalFileParser(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule,session);
	}	
	
	/**
	 * Preprocesses the file content using the local preprocessor.
	 * 
	 * @see org.tordefen.ibg.tsm.processing.FileParser#preprocessFile(org.tordefen.ibg.commons.LockedFile)
	 */
	protected boolean preprocessFile(LockedFile inputFile) throws Exception {
		
		// do preprocessing
		LocalPreprocessor preprocessor = new LocalPreprocessor();
		// A new preprocessor is made for every file; its result is returned as the preprocessing
		// result.
		return preprocessor.process(inputFile);
		 
	}

	
	/**
	 * main method which is called from the command line
	 * Main method for program startup. Options: -c configuration file,
	 * -h help.
	 */
	public static void main(String[] args){
		
		try {
			// Only -c takes an argument and -h prints the usage; other options print a message and
			// the usage.
			Getopt options = new Getopt("FileParser", args, "hc: ");
			options.setOpterr(false);

			int k;
			while ((k = options.getopt()) != -1) {
				switch (k) {
				case 'c':
					String configurationFile = options.getOptarg();
					// The constructor runs the whole parse, so the program exits after the first
					// -c and ignores any later options.
					new LocalFileParser(configurationFile);
					System.out.println("Logger file parsing finished");
					System.exit(0);
					break;
				case 'h':
					printUsage();
					break;
				default:
					System.out.println("Unknown program option '" + (char) k	+ "'");
					printUsage();
				}
			}
			// Reached when no -c was given; the exit status is 0 even after -h or unknown options.
			System.exit(0);
		} catch (Exception e) {
			// No System.exit call on failure; the error and stack trace are only printed.
			System.out.println("Error: " + e);
			e.printStackTrace();
		}

	}
	


}
