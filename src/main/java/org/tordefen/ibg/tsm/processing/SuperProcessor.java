package org.tordefen.ibg.tsm.processing;

import java.io.File;

import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.parser.SuperParser;
import org.tordefen.ibg.tsm.utils.Logging;

/**
 * Base of the processors of the older names: a SuperParser with the Logging object of the processor, which writes
 * the log file of a run through the SuperParser's appender logic.
 */
public abstract class SuperProcessor extends SuperParser {

	/** logging object of the processor */
	protected Logging logging;

	/**
	 * Constructor of a processor run from the command line
	 * @param logging logging object of the processor
	 */
	public SuperProcessor(Logging logging) {
		this.logging = logging;
		// The logging object gets its owner so it can write the run's log file through the
		// parser's appender logic.
		this.logging.setOwner(this);
	}

	/**
	 * Constructor of a processor scheduled as thread; its logging object has the name of its class
	 * @param threadSchedule the schedule, whose thread properties hold the settings
	 */
	public SuperProcessor(ThreadSchedule threadSchedule) {
		super(threadSchedule);
		// Named after the runtime class, so each subclass logs under its own name.
		this.logging = new Logging(getClass().getSimpleName());
		this.logging.setOwner(this);
	}

	/**
	 * Validates the settings every processor has; the output folder is also the logging folder, and the logging
	 * object takes the log level.
	 * @param outputDir folder of the files written; null when the processor writes none
	 * @param logLevel log4j level name
	 * @param verboseLevel level of log verboseness
	 * @throws Exception if the output folder does not exist
	 */
	protected void validateSuperParameters(String outputDir, String logLevel, Integer verboseLevel) throws Exception {
		// The output folder is passed as both the output and the logging folder.
		validateSuperParameters(outputDir, outputDir, logLevel, verboseLevel);
		// Copied after validation, which sets the log level read here.
		this.logging.setLevel(getLogLevel());
	}

	/**
	 * @param path path of a folder
	 * @return the folder, made if it does not exist; null if the path is null or the folder cannot be made
	 */
	protected File processDirectoryInputs(String path) {
		if (path == null)
			return null;
		File directory = new File(path);
		// An existing directory is returned as is; otherwise it is created with its parents. A
		// path naming an existing regular file gives null.
		return directory.isDirectory() || directory.mkdirs() ? directory : null;
	}

	/**
	 * @param path path of a file
	 * @return the file if it exists, else null
	 */
	protected File processFileInputs(String path) {
		// Only an existing regular file is accepted; a directory or missing path gives null.
		return path != null && new File(path).isFile() ? new File(path) : null;
	}
}
