package org.tordefen.ibg.tsm.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tordefen.ibg.tsm.parser.SuperParser;

/**
 * Logging object of the processors and parsers of the older names. Its messages go to a log4j logger below
 * "org.tordefen.ibg", so that they reach the appenders of the newer classes; the log file of a run is made and
 * removed by the SuperParser that owns it.
 */
public class Logging {

	private Logger logger;
	private SuperParser owner = null;
	/** log file of this run, null without one */
	private File logFile = null;

	/**
	 * @param name name of the logging object, below the logger "org.tordefen.ibg"
	 */
	public Logging(String name) {
		this.logger = Logger.getLogger("org.tordefen.ibg." + name);
	}

	/**
	 * @param owner the processor whose logging folder, log level and log files this logging object uses
	 */
	public void setOwner(SuperParser owner) {
		this.owner = owner;
	}

	/**
	 * @param message message of level INFO
	 */
	public void info(Object message) {
		this.logger.info(message);
	}

	/**
	 * @param message message of level DEBUG
	 */
	public void debug(Object message) {
		this.logger.debug(message);
	}

	/**
	 * @param message message of level WARN
	 */
	public void warn(Object message) {
		this.logger.warn(message);
	}

	/**
	 * @param message message of level ERROR
	 */
	public void error(Object message) {
		this.logger.error(message);
	}

	/**
	 * @param level level of the messages written from now on
	 */
	public void setLevel(Level level) {
		this.logger.setLevel(level);
	}

	/**
	 * @return the log level configured for the owning processor, else the level of the logger
	 */
	public Level getLogLevel() {
		return this.owner == null ? this.logger.getEffectiveLevel() : this.owner.getLogLevel();
	}

	/**
	 * Creates the log file of this run in the logging folder of the owning processor; none without that folder.
	 * @param name first part of the file name
	 * @throws Exception
	 */
	public void createNewFileAppender(String name) throws Exception {
		if (this.owner.getLoggingDirectory() != null)
			this.logFile = this.owner.getNewFileAppender(name, this.owner.getLoggingDirectory().getAbsolutePath());
	}

	/**
	 * Detaches and closes the appender of this run's log file; nothing without one.
	 * @throws IOException
	 */
	public void removeAppender() throws IOException {
		if (this.logFile != null)
			this.owner.removeAppender(this.logFile);
		this.logFile = null;
	}
}
