package org.tordefen.ibg.tsm.processing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.threads.ThreadProperty;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.tordefen.ibg.tsm.Messages;
import org.tordefen.ibg.tsm.parser.StandardFileParser;
import org.tordefen.ibg.tsm.parser.SuperParser;

/**
 * Imports the logger files of an input folder into the database: each file is locked, preprocessed, matched to the
 * Logger rows whose code begins its name, parsed by the parser class of their LoggerFileType and removed once
 * imported.
 */
public class FileParser extends SuperParser {

	private static final String[] invalidInputFolderMsg = {
		"DE%Eingabeverzeichnis $1 existiert nicht",
		"EN%Input folder $1 does not exist"
	};
	private static final String[] startMsg = {
		"DE%Importiere die Dateien aus $1",
		"EN%Importing the files of $1"
	};
	private static final String[] lockedMsg = {
		"DE%Datei $1 ist gesperrt und wird übersprungen",
		"EN%File $1 is locked and skipped"
	};
	private static final String[] preprocessedMsg = {
		"DE%Datei $1 vorprozessiert",
		"EN%File $1 preprocessed"
	};
	private static final String[] noLoggerMsg = {
		"DE%Kein Logger für Datei $1 gefunden, die Datei bleibt liegen",
		"EN%No logger found for file $1, the file is left in place"
	};
	private static final String[] importedMsg = {
		"DE%Datei $1 importiert und gelöscht",
		"EN%File $1 imported and deleted"
	};
	private static final String[] importErrorMsg = {
		"DE%Fehler beim Import der Datei $1: $2",
		"EN%Problems importing file $1: $2"
	};

	private File inputDirectory = null;
	private Boolean replace = false;

	public FileParser() {
	}

	/**
	 * Reads the configuration file and imports the files of its input folder.
	 * @param configurationFile Java properties: hibernateconfiguration, inputfolder, replace, outputfolder,
	 *            loggingfolder, loglevel
	 * @throws Exception
	 */
	public FileParser(String configurationFile) throws Exception {
		List<ThreadProperty> properties = readConfigurationFile(configurationFile);
		// SessionManager is built with the Hibernate configuration before the first session is
		// taken from it.
		SessionManager.getInstance(getPropertyValue(properties, "hibernateconfiguration", "/hibernate.cfg.xml"));
		setSession(SessionManager.getNewSession());
		// Common settings are applied before the input folder is checked; a missing folder prints
		// the usage and ends the constructor with an exception.
		initInputParameters(initParameters(properties));
		// The command-line constructor imports at once; with no executor there is no stop check.
		execute(null);
	}

	/**
	 * Constructor if thread is instantiated from Terminal instance
	 * @param threadSchedule
	 * @param session
	 * @throws Exception
	 */
	public FileParser(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule);
		setSession(session);
	}

	/**
	 * Reads the settings of the thread with a new session, since the thread runs apart from the one that made it.
	 */
	@Override
	protected List<ThreadProperty> initParserAsThread() throws Exception {
		// This session replaces the one given to the constructor, and it is taken before the
		// thread settings are read.
		setSession(SessionManager.getNewSession());
		return initInputParameters(super.initParserAsThread());
	}

	/**
	 * Applies the settings of the file import: "inputfolder" and "replace".
	 * @param properties settings
	 * @return the properties
	 * @throws Exception if the input folder does not exist
	 */
	protected List<ThreadProperty> initInputParameters(List<ThreadProperty> properties) throws Exception {
		String inputFolder = getPropertyValue(properties, "inputfolder", null);
		if (inputFolder == null || !new File(inputFolder).isDirectory()) {
			printUsage();
			throw new Exception(Messages.getMessage(invalidInputFolderMsg, inputFolder));
		}
		this.inputDirectory = new File(inputFolder);
		// Any value other than "true", in any letter case, gives false.
		this.replace = Boolean.valueOf(getPropertyValue(properties, "replace", "false"));
		return properties;
	}

	/**
	 * Preprocesses a file before it is parsed.
	 * @param inputFile locked file
	 * @return true if the file was converted or split (and deleted), so that it is not parsed
	 * @throws Exception
	 */
	protected boolean preprocessFile(LockedFile inputFile) throws Exception {
		// Does nothing here; file types that need converting or splitting override it.
		return false;
	}

	@Override
	protected void process(TaskExecutionContext executor) {
		logger.info(Messages.getMessage(startMsg, this.inputDirectory));
		// preprocessed files leave new files in the folder: read it again until nothing new is there
		Set<String> seen = new HashSet<String>();
		boolean again = true;
		while (again) {
			again = false;
			File[] files = this.inputDirectory.listFiles();
			// Files are imported in the order of their path names.
			Arrays.sort(files);
			for (File file : files) {
				if (!file.isFile() || !seen.add(file.getName()))
					continue;
				// break ends only this pass; a further pass, if any, stops at its first new file.
				if (executor != null && executor.isStopped())
					break;
				// Stays true for the pass once any file was preprocessed, so the folder is read
				// once more.
				again |= importFile(new LockedFile(file.getPath()));
			}
		}
	}

	/**
	 * Locks, preprocesses, parses and removes one file.
	 * @param file the file
	 * @return true if the file was preprocessed into new files
	 */
	private boolean importFile(LockedFile file) {
		try {
			try {
				// An IOException means the file is locked elsewhere; it is skipped and left in
				// place.
				file.lockFile();
			} catch (IOException e) {
				logger.warn(Messages.getMessage(lockedMsg, file.getName()));
				return false;
			}
			if (preprocessFile(file)) {
				logger.info(Messages.getMessage(preprocessedMsg, file.getName()));
				return true;
			}
			List<Logger> loggers = getLoggers(file.getName());
			if (loggers.isEmpty()) {
				logger.warn(Messages.getMessage(noLoggerMsg, file.getName()));
				file.close();
				return false;
			}
			// The parser class is that of the first Logger row, the earliest by timestampfrom; all
			// the matching rows are handed to it.
			createParser(loggers.get(0).getLoggerFileType().getClasscode()).parse(file, loggers);
			// The file is deleted only after parse returned; on any exception closeOnError
			// releases the lock and the file stays for a later run.
			file.delete();
			file.close();
			logger.info(Messages.getMessage(importedMsg, file.getName()));
		} catch (Exception e) {
			logger.error(Messages.getMessage(importErrorMsg, file.getName(), e), e);
			file.closeOnError();
		}
		return false;
	}

	/**
	 * @param fileName name of a logger file
	 * @return the Logger rows (time ranges) with the longest code that begins the file name
	 */
	@SuppressWarnings("unchecked")
	protected List<Logger> getLoggers(String fileName) {
		List<Logger> loggers = new ArrayList<Logger>();
		// Rows come in timestampfrom order, so the rows of one code keep that order in the result.
		for (Logger l : (List<Logger>) getSession().createQuery("FROM Logger ORDER BY timestampfrom").list()) {
			if (!fileName.startsWith(l.getCode()))
				continue;
			// A longer matching code drops the shorter matches found so far; a shorter one after a
			// longer never gets in, since the codes then differ. Example: with codes "AB" and
			// "ABC", file "ABC_01.dat" gets only the rows of "ABC".
			if (!loggers.isEmpty() && loggers.get(0).getCode().length() < l.getCode().length())
				loggers.clear();
			if (loggers.isEmpty() || loggers.get(0).getCode().equals(l.getCode()))
				loggers.add(l);
		}
		return loggers;
	}

	/**
	 * Builds the parser named by a LoggerFileType with the constructor its class has, its parameters taken by type
	 * from this processor's session, logging folder, replace flag, verbose level, log level, executor and logger.
	 * @param classcode fully qualified name of the parser class
	 * @return the parser
	 * @throws Exception
	 */
	protected StandardFileParser createParser(String classcode) throws Exception {
		// Only the first public constructor listed by getConstructors is used; Java gives that
		// list no fixed order.
		Constructor<?> constructor = Class.forName(classcode).getConstructors()[0];
		Object[] candidates = { getSession(), getLoggingDirectory(), this.replace, getLogVerboseLevel(), getLogLevel(), getExecutor(), logger };
		Class<?>[] types = constructor.getParameterTypes();
		Object[] arguments = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			for (Object candidate : candidates) {
				// Each parameter takes the first candidate of its type in the order above; a null
				// candidate never matches, and a parameter that no candidate fits, or one of
				// primitive type, stays null.
				if (arguments[i] == null && types[i].isInstance(candidate))
					arguments[i] = candidate;
			}
		}
		// Throws ClassCastException if the class is not a StandardFileParser.
		return (StandardFileParser) constructor.newInstance(arguments);
	}

	/**
	 * Prints the usage of the file import programs
	 */
	protected static void printUsage() {
		System.out.println("Usage: java <class> -c <configuration file>");
		System.out.println("Imports the logger files of a folder into the database.");
		System.out.println("  -c FILE  configuration file (Java properties):");
		System.out.println("           inputfolder=<folder of the logger files> (required)");
		System.out.println("           hibernateconfiguration=<Hibernate cfg, default /hibernate.cfg.xml>");
		System.out.println("           replace=<true: stored values are updated>, loglevel=<log4j level>,");
		System.out.println("           outputfolder=<folder>, loggingfolder=<folder of the log files>");
		System.out.println("  -h       this help");
	}
}
