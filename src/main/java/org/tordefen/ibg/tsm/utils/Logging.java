package org.tordefen.ibg.tsm.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tordefen.ibg.tsm.notifier.EMailNotifier;
import org.tordefen.ibg.tsm.parser.SuperParser;

/**
 * Logging object of the processors and parsers of the older names. Its messages go to a log4j logger below
 * "org.tordefen.ibg", so that they reach the appenders of the newer classes; the log file of a run is made and
 * removed by the SuperParser that owns it.
 */
public class Logging {

	private Logger logger;
	/**
	 * Null until setOwner is called. createNewFileAppender and sendEMails use the owner without a
	 * null check.
	 */
	private SuperParser owner = null;
	/** log file of this run, null without one */
	private File logFile = null;
	/** worst level logged in this run */
	private Level worstLevel = Level.INFO;

	/**
	 * @param name name of the logging object, below the logger "org.tordefen.ibg"
	 */
	public Logging(String name) {
		// As a child of "org.tordefen.ibg", this logger inherits that logger's appenders under the
		// log4j hierarchy.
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
		// Only raises from INFO, so a warning never lowers a logged ERROR.
		if (this.worstLevel == Level.INFO)
			this.worstLevel = Level.WARN;
	}

	/**
	 * @param message message of level ERROR
	 */
	public void error(Object message) {
		this.logger.error(message);
		this.worstLevel = Level.ERROR;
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
		// Without a logging folder logFile stays null; sendEMails and removeAppender still accept
		// that.
		if (this.owner.getLoggingDirectory() != null)
			this.logFile = this.owner.getNewFileAppender(name, this.owner.getLoggingDirectory().getAbsolutePath());
	}

	/**
	 * Mails the log of this run, with the subject chosen by the worst level logged in the run.
	 * @param recipients addresses separated by commas; null for the recipients of the settings
	 * @param successSubject subject when nothing worse than INFO was logged
	 * @param warningSubject subject when warnings were logged
	 * @param errorSubject subject when errors were logged
	 * @param keepFile false deletes the log file after reading it
	 * @throws Exception if the mail cannot be sent
	 */
	public void sendEMails(String recipients, String successSubject, String warningSubject, String errorSubject, boolean keepFile) throws Exception {
		String subject = this.worstLevel == Level.ERROR ? errorSubject : this.worstLevel == Level.WARN ? warningSubject : successSubject;
		String content = this.owner.getLogFileContent(this.logFile, keepFile);
		EMailNotifier.getInstance().postEMail(recipients, null, subject, content, this.worstLevel, true);
	}

	/**
	 * Detaches and closes the appender of this run's log file; nothing without one. The next run starts a new log.
	 * @throws IOException
	 */
	public void removeAppender() throws IOException {
		if (this.logFile != null)
			this.owner.removeAppender(this.logFile);
		this.logFile = null;
		// Resetting keeps this run's warnings and errors out of the next run's mail subject.
		this.worstLevel = Level.INFO;
	}
}
