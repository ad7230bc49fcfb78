package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.preprocessing.LocalPreprocessor;
import org.hibernate.Session;

/**
 * Processes logger files on a local system, using a local preprocessor.
 * 
 */
public class LocalFileParser extends FileProcessor {

	/**
	 * Creates a parser from the given configuration file.
	 * 
	 * @param hibernate_cfg_file
	 *            the configuration file for hibernate.
	 */
	public LocalFileParser(String hibernate_cfg_file) throws Exception {
		super(hibernate_cfg_file);
	}
	
	public LocalFileParser(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule, session);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.tordefen.ibg.tsm.processing.FileProcessor#preprocessFile(org.tordefen.ibg.commons.LockedFile)
	 */
	protected boolean preprocessFile(LockedFile file) throws Exception {
		LocalPreprocessor p = new LocalPreprocessor();
		return p.process(file);
	}

	/**
	 * Main method for program startup. Options: -c configuration file,
	 * -h help.
	 */
	public static void main(String args[]) {
		try {
			Getopt options = new Getopt("FileParser", args, "hc: ");
			options.setOpterr(false);

			int c;

			while ((c = options.getopt()) != -1) {
				switch (c) {
				case 'h':
					printUsage();
					break;
				case 'c':
					String configurationFile = options.getOptarg();
					new LocalFileParser(configurationFile);
					System.out.println("Logger file parsing finished");
					System.exit(0);
					break;
				default:
					System.out.println("Unknown program option '" + (char) c
							+ "'");
					printUsage();
					break;
				}
			}
			System.exit(0);
		} catch (Exception e) {
			System.out.println("Error: " + e);
			e.printStackTrace();
		}
	}
}
