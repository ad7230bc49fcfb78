package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.Task;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.hibernate.Session;
import org.joda.time.DateTime;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadPropertyName;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.Messages;

/**
 * Base of all processors: a cron4j task that runs from the command line (execute(null)) or as a thread scheduled by
 * the Terminal, with its settings in the thread properties of its schedule. It keeps the output and logging folders,
 * the log level and the per-run log file.
 */
public abstract class SuperParser extends Task {

	private static final String[] invalidDirectoryMsg = {
		"DE%Verzeichnis $1 für $2 existiert nicht",
		"EN%Directory $1 for $2 does not exist"
	};
	private static final String[] noConfigurationMsg = {
		"DE%Konfigurationsdatei $1 kann nicht gelesen werden",
		"EN%Cannot read configuration file $1"
	};
	private static final String[] initializeErrorMsg = {
		"DE%Prozess kann nicht initialisiert werden: $1",
		"EN%Cannot initialize the process: $1"
	};

	/** logger of the processor; the per-run log file is attached to the loggers of this program */
	protected Logger logger = Logger.getLogger(getClass());

	/**
	 * The executor is set only for scheduled runs; closeSession depends on it.
	 */
	private TaskExecutionContext executor = null;
	private ThreadSchedule threadSchedule = null;
	private Session session = null;
	private File outputDirectory = null;
	private File loggingDirectory = null;
	private Level logLevel = Level.INFO;
	private Integer logVerboseLevel = 0;
	/**
	 * Appenders by log file, so removeAppender can find the one that getNewFileAppender made.
	 */
	private Hashtable<File, Appender> appenders = new Hashtable<File, Appender>();

	public SuperParser() {
	}

	/**
	 * Constructor of a processor scheduled as thread
	 * @param threadSchedule the schedule, whose thread properties hold the settings
	 */
	public SuperParser(ThreadSchedule threadSchedule) {
		this.threadSchedule = threadSchedule;
	}

	/**
	 * Validates the settings every processor has.
	 * @param outputDir folder of the files written; null when the processor writes none
	 * @param loggingDir folder of the per-run log files; null for none
	 * @param logLevel log4j level name
	 * @param logVerboseLevel level of log verboseness
	 * @throws Exception if a folder is given that does not exist
	 */
	protected void validateSuperParameters(String outputDir, String loggingDir, String logLevel, Integer logVerboseLevel) throws Exception {
		this.outputDirectory = getDirectory(outputDir, "output");
		this.loggingDirectory = getDirectory(loggingDir, "logging");
		// An unknown or null level name falls back to INFO.
		this.logLevel = Level.toLevel(logLevel, Level.INFO);
		this.logger.setLevel(this.logLevel);
		this.logVerboseLevel = logVerboseLevel;
	}

	/**
	 * A null path means no folder. A path that is missing or not a directory throws.
	 */
	private File getDirectory(String path, String purpose) throws Exception {
		if (path == null)
			return null;
		File directory = new File(path);
		if (!directory.isDirectory())
			throw new Exception(Messages.getMessage(invalidDirectoryMsg, path, purpose));
		return directory;
	}

	/**
	 * Reads the thread properties of the schedule and applies the common ones (output folder, logging folder, log
	 * level). Subclasses read their own from the returned list.
	 * @return the thread properties of the schedule
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected List<ThreadProperty> initParserAsThread() throws Exception {
		// A session set earlier through setSession is used instead of a new one.
		if (this.session == null)
			this.session = SessionManager.getNewSession();
		// Needs the schedule, so only the constructor that takes a ThreadSchedule can run as a
		// thread.
		List<ThreadProperty> properties = this.session.createQuery("FROM ThreadProperty WHERE thread.id=:id")
				.setParameter("id", this.threadSchedule.getId()).list();
		return initParameters(properties);
	}

	/**
	 * Applies the common settings of the given properties: codes containing "outputfolder", "loggingfolder" and
	 * "loglevel".
	 * @param properties settings, from the thread properties or a configuration file
	 * @return the properties
	 * @throws Exception if a folder does not exist
	 */
	protected List<ThreadProperty> initParameters(List<ThreadProperty> properties) throws Exception {
		String outputDir = getPropertyValue(properties, "outputfolder", null);
		// Without its own property, the logging folder is the output folder. The verboseness level
		// stays as it is.
		validateSuperParameters(outputDir, getPropertyValue(properties, "loggingfolder", outputDir),
				getPropertyValue(properties, "loglevel", "INFO"), this.logVerboseLevel);
		return properties;
	}

	/**
	 * @param properties settings
	 * @param code part of the property code, in lower case
	 * @param defaultValue value if no property code contains the given one
	 * @return the value of the first property whose code contains the given one
	 */
	protected static String getPropertyValue(List<ThreadProperty> properties, String code, String defaultValue) {
		for (ThreadProperty property : properties) {
			if (property.getPropertyName().getCode().toLowerCase().contains(code))
				return property.getPropertyValue();
		}
		return defaultValue;
	}

	/**
	 * Reads a configuration file (Java properties) into the form of thread properties, so that the command line and
	 * the scheduled thread share one code path.
	 * @param configurationFile path of the file
	 * @return one property per key
	 * @throws Exception if the file cannot be read
	 */
	protected static List<ThreadProperty> readConfigurationFile(String configurationFile) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(configurationFile)) {
			settings.load(in);
		} catch (Exception e) {
			throw new Exception(Messages.getMessage(noConfigurationMsg, configurationFile), e);
		}
		List<ThreadProperty> properties = new ArrayList<ThreadProperty>();
		// The order of stringPropertyNames is unspecified, so when several keys contain the same
		// code, the one getPropertyValue picks is not fixed.
		for (String key : settings.stringPropertyNames()) {
			ThreadPropertyName name = new ThreadPropertyName(null, key, null, null);
			// The key becomes the property code and the value is trimmed.
			properties.add(new ThreadProperty(0L, name, settings.getProperty(key).trim(), null, null));
		}
		return properties;
	}

	/**
	 * Creates a log file for this run in the given folder and attaches it to the loggers of this program; it takes
	 * the events of this run's thread only.
	 * @param name first part of the file name
	 * @param dir folder of the log file
	 * @return the log file
	 * @throws IOException
	 */
	public File getNewFileAppender(String name, String dir) throws IOException {
		// The time to the millisecond in the name gives each run its own file.
		File logFile = new File(dir, name + "_" + new DateTime().toString("yyyyMMddHHmmssSSS") + ".log");
		FileAppender appender = new FileAppender(new PatternLayout("%d{ISO8601} %-5p %c{1} - %m%n"), logFile.getPath());
		appender.setThreshold(this.logLevel);
		// The thread name is taken at this call, so the method must run on the run's own thread;
		// events of other threads are denied.
		final String thread = Thread.currentThread().getName();
		appender.addFilter(new Filter() {
			@Override
			public int decide(LoggingEvent event) {
				return thread.equals(event.getThreadName()) ? NEUTRAL : DENY;
			}
		});
		// Attached to the parent logger, so every logger below org.tordefen.ibg writes to the
		// file.
		Logger.getLogger("org.tordefen.ibg").addAppender(appender);
		this.appenders.put(logFile, appender);
		return logFile;
	}

	/**
	 * @param logFile log file of this run, null in command-line mode
	 * @param keepFile false deletes the file after reading it
	 * @return the content of the log file, empty without one
	 * @throws IOException
	 */
	public String getLogFileContent(File logFile, boolean keepFile) throws IOException {
		if (logFile == null || !logFile.exists())
			return "";
		// The file is read as UTF-8. The result of delete is not checked.
		String content = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
		if (!keepFile)
			logFile.delete();
		return content;
	}

	/**
	 * Detaches and closes the appender of the log file
	 * @param logFile log file of this run, null in command-line mode
	 * @throws IOException
	 */
	public void removeAppender(File logFile) throws IOException {
		Appender appender = logFile == null ? null : this.appenders.remove(logFile);
		if (appender != null) {
			// It is detached before it is closed, so no event reaches a closed appender.
			Logger.getLogger("org.tordefen.ibg").removeAppender(appender);
			appender.close();
		}
	}

	/**
	 * Runs the processor: from the command line (executor null) at once; as a scheduled thread after setting its
	 * status and reading its thread properties, with a log file of the run in the logging folder.
	 * @param executor the executor of cron4j, null on the command line
	 */
	@Override
	public void execute(TaskExecutionContext executor) {
		File logFile = null;
		if (executor != null) {
			setExecutor(executor);
			// A stopped task returns before anything else; in cron4j, stop and pause take effect
			// only where the task checks for them.
			if (getExecutor().isStopped()) {
				return;
			}
			getExecutor().pauseIfRequested();
			getExecutor().setCompleteness(0);
			getExecutor().setStatusMessage(getThreadSchedule().getCode() + ":" + "-");
			try {
				initParserAsThread();
				if (getLoggingDirectory() != null)
					logFile = getNewFileAppender(getClass().getSimpleName(), getLoggingDirectory().getAbsolutePath());
			} catch (Exception e) {
				logger.error(Messages.getMessage(initializeErrorMsg, e.getMessage()));
				closeSession();
				return;
			}
		}
		try {
			process(executor);
			// Completeness reaches 1.0 only if process returns normally.
			if (executor != null)
				executor.setCompleteness(1.0);
		} finally {
			closeSession();
			try {
				removeAppender(logFile);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Closes the session a scheduled run opened for itself; the next run opens its own.
	 */
	protected void closeSession() {
		// Only a scheduled run closes its session; on the command line the session belongs to the
		// caller.
		if (this.executor != null && this.session != null) {
			if (this.session.isOpen())
				this.session.close();
			this.session = null;
		}
	}

	/**
	 * The work of one run, once execute has applied the settings.
	 * @param executor the executor of cron4j, null on the command line
	 */
	protected void process(TaskExecutionContext executor) {
	}

	@Override
	public boolean canBePaused() {
		return true;
	}

	@Override
	public boolean canBeStopped() {
		return true;
	}

	@Override
	public boolean supportsStatusTracking() {
		return true;
	}

	@Override
	public boolean supportsCompletenessTracking() {
		return true;
	}

	protected void setExecutor(TaskExecutionContext executor) {
		this.executor = executor;
	}

	protected TaskExecutionContext getExecutor() {
		return this.executor;
	}

	protected ThreadSchedule getThreadSchedule() {
		return this.threadSchedule;
	}

	protected void setSession(Session session) {
		this.session = session;
	}

	protected Session getSession() {
		return this.session;
	}

	protected File getOutputDirectory() {
		return this.outputDirectory;
	}

	/**
	 * @return folder of the log files of the runs, null for none
	 */
	public File getLoggingDirectory() {
		return this.loggingDirectory;
	}

	/**
	 * @return the configured log level
	 */
	public Level getLogLevel() {
		return this.logLevel;
	}

	protected Integer getLogVerboseLevel() {
		return this.logVerboseLevel;
	}
}
