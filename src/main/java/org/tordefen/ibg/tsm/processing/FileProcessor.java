package org.tordefen.ibg.tsm.processing;

import org.hibernate.Session;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;

/**
 * The file import under its older name: a FileParser.
 */
public class FileProcessor extends FileParser {

	/**
	 * Reads the configuration file and imports the files of its input folder.
	 * @param configurationFile Java properties, as FileParser reads them
	 * @throws Exception
	 */
	public FileProcessor(String configurationFile) throws Exception {
		// Imports the folder at once, as FileParser does.
		super(configurationFile);
	}

	/**
	 * Constructor if thread is instantiated from Terminal instance
	 * @param threadSchedule
	 * @param session
	 * @throws Exception
	 */
	public FileProcessor(ThreadSchedule threadSchedule, Session session) throws Exception {
		// This session is replaced by a new one when the thread is initialized.
		super(threadSchedule, session);
	}
}
