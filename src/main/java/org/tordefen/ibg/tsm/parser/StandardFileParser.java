package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.reader.IReader;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.datavalues.DataValue;
import org.tordefen.ibg.odm.tables.importing.Agent;
import org.tordefen.ibg.odm.tables.importing.AgentTask;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.loggers.LoggerFileType;
import org.tordefen.ibg.odm.tables.loggers.LoggerVariable;
import org.tordefen.ibg.odm.tables.management.FileImportLog;
import org.tordefen.ibg.odm.tables.sensors.SensorComponent;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.tsm.Messages;
import org.tordefen.ibg.tsm.functions.IFunction;

/**
 * Imports one logger file: the settings come from the LoggerFileType of its loggers, the rows from the reader
 * through preProcess, processLine and postProcess, and each LoggerVariable column becomes one record of the logger's
 * data table, converted by the function of its sensor component; the agents add derived values.
 */
public class StandardFileParser {

	/**
	 * $1, $2 and so on are filled by Messages.getMessage with the following arguments, in order.
	 */
	private static final String[] malformedLineMsg = {
		"DE%Zeile $1 übersprungen: $2",
		"EN%Line $1 skipped: $2"
	};
	private static final String[] noNumberMsg = {
		"DE%Wert $1 in Spalte $2 ist keine Zahl",
		"EN%Value $1 in column $2 is not a number"
	};
	private static final String[] unknownSiteMsg = {
		"DE%Unbekannter Standort $1",
		"EN%Unknown site $1"
	};
	private static final String[] finishedMsg = {
		"DE%Datei $1: $2 Zeilen, $3 Werte gespeichert, $4 übersprungen",
		"EN%File $1: $2 rows, $3 values stored, $4 skipped"
	};

	protected org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(getClass());
	protected Session session;
	protected Boolean replace;
	protected Integer logVerboseLevel;
	protected TaskExecutionContext executor;

	/** a data line begins with one of these characters */
	protected String testString = "0123456789";
	protected String separator;
	protected int fromDateTimeColumnNumber;
	protected int toDateTimeColumnNumber;
	protected int siteCodeColumnNumber;
	protected int objectIdColumnNumber;
	protected DateTimeFormatter dateTimeFormatter;
	protected String dateTimeOffsetString;

	protected Logger currentLoggerConfig;
	protected Site currentSite;
	protected List<LoggerVariable> loggerVariables;
	protected Class<?> dataTableClass;
	protected IReader reader;
	protected FileImportLog fileImportLog;

	protected int fileDataRows;
	protected int insertedData;
	protected int skippedData;
	protected DateTime firstDatasetDate;
	protected DateTime lastDatasetDate;

	private Map<String, Site> sites = new HashMap<String, Site>();
	private Map<String, IFunction> functions = new HashMap<String, IFunction>();
	private Map<Long, DataValue> previousValues = new HashMap<Long, DataValue>();
	private List<Agent> agents = null;

	/**
	 * @param session database session
	 * @param logDir folder of the log files
	 * @param replace true: values already stored are updated
	 * @param logVerboseLevel level of log verboseness
	 * @param logLevel log level of the parser
	 * @param executor task executor, null on the command line
	 * @throws Exception
	 */
	public StandardFileParser(Session session, File logDir, Boolean replace, Integer logVerboseLevel, Level logLevel,
			TaskExecutionContext executor) throws Exception {
		this.session = session;
		this.replace = replace == null ? Boolean.FALSE : replace;
		this.logVerboseLevel = logVerboseLevel;
		this.executor = executor;
		if (logLevel != null)
			this.logger.setLevel(logLevel);
	}

	/**
	 * Imports the file and writes its FileImportLog.
	 * @param file the locked logger file
	 * @param loggerList the Logger rows (time ranges) of the file
	 * @throws Exception
	 */
	public void parse(LockedFile file, List<Logger> loggerList) throws Exception {
		// The column settings must be set before the reader and processFile use them.
		generalParserInitialization(loggerList);
		this.fileImportLog = new FileImportLog();
		this.fileImportLog.setFilename(file.getName());
		this.fileImportLog.setLogger(loggerList.get(0));
		this.fileImportLog.setmodified(new Date());
		// The import log is stored before any row is read so that each DataValue can refer to it.
		this.fileImportLog.createId(this.session);
		SessionManager.persistRecord(this.fileImportLog, this.session, false);
		// Starts at the current time so that any earlier row replaces it; it is written only once
		// a row set lastDatasetDate.
		this.firstDatasetDate = new DateTime();
		this.reader = new ASCIIReader(file, this.separator);
		String status = "ERROR";
		try {
			processFile(loggerList);
			this.reader.close();
			status = "OK";
		} catch (Exception e) {
			this.reader.closeOnError();
			throw e;
		} finally {
			this.fileImportLog.setFiledatarows(this.fileDataRows);
			this.fileImportLog.setImporteddatasets(this.insertedData);
			if (this.lastDatasetDate != null) {
				this.fileImportLog.setFirstdatasettimestamp(this.firstDatasetDate.toDate());
				this.fileImportLog.setLastdatasettimestamp(this.lastDatasetDate.toDate());
			}
			this.fileImportLog.setStatus(status);
			Transaction tx = this.session.beginTransaction();
			this.session.update(this.fileImportLog);
			tx.commit();
			logger.info(Messages.getMessage(finishedMsg, file.getName(), this.fileDataRows, this.insertedData, this.skippedData));
		}
	}

	/**
	 * Takes the separator, the date-time columns and format and the site-code column from the LoggerFileType and the
	 * time zone from the logger.
	 * @param loggerList the Logger rows of the file
	 * @throws Exception
	 */
	protected void generalParserInitialization(List<Logger> loggerList) throws Exception {
		LoggerFileType fileType = loggerList.get(0).getLoggerFileType();
		this.separator = fileType.getSeparator();
		this.fromDateTimeColumnNumber = columnNumber(fileType.getFromdatetimecolumnnumber());
		this.toDateTimeColumnNumber = columnNumber(fileType.getTodatetimecolumnnumber());
		this.siteCodeColumnNumber = columnNumber(fileType.getSitecodecolumnnumber());
		this.objectIdColumnNumber = columnNumber(fileType.getObjectidcolumnnumber());
		this.dateTimeOffsetString = loggerList.get(0).getTimeZone();
		// "Z" stands for UTC; any other value goes to DateTimeZone.forID, which throws on an
		// unknown ID.
		DateTimeZone zone = "Z".equals(this.dateTimeOffsetString) ? DateTimeZone.UTC : DateTimeZone.forID(this.dateTimeOffsetString);
		this.dateTimeFormatter = DateTimeFormat.forPattern(fileType.getDatetimeformat()).withZone(zone);
	}

	/**
	 * A column that is not set becomes 0, which the callers read as "no such column"; set columns
	 * are 1-based.
	 */
	private static int columnNumber(Integer number) {
		return number == null ? 0 : number;
	}

	/**
	 * Sets the logger configuration in use, its site, logger variables and data table class.
	 * @param loggerList the Logger rows of the file
	 * @throws Exception
	 */
	protected void specificParserInitialization(List<Logger> loggerList) throws Exception {
		setLoggerConfig(loggerList.get(0));
	}

	@SuppressWarnings("unchecked")
	private void setLoggerConfig(Logger loggerConfig) throws Exception {
		this.currentLoggerConfig = loggerConfig;
		this.currentSite = loggerConfig.getSite();
		// Ordered by id, so the columns of a row are always handled in the same order.
		this.loggerVariables = this.session.createQuery("FROM LoggerVariable WHERE logger.id=:id ORDER BY id")
				.setParameter("id", loggerConfig.getId()).list();
		// The data table class is looked up by its code, so the code must match a class name in
		// the datavalues package.
		this.dataTableClass = Class.forName("org.tordefen.ibg.odm.tables.datavalues." + loggerConfig.getDataTableClass().getCode());
	}

	/**
	 * Reads all rows and stores their values.
	 * @param loggerList the Logger rows of the file
	 * @throws Exception
	 */
	protected void processFile(List<Logger> loggerList) throws Exception {
		specificParserInitialization(loggerList);
		processRows(loggerList);
	}

	/**
	 * The row loop of processFile, after the logger configuration is set.
	 * @param loggerList the Logger rows of the file
	 * @throws Exception
	 */
	protected void processRows(List<Logger> loggerList) throws Exception {
		String[] row;
		// Counts every row read, skipped ones included, so the warning gives the row's position in
		// the file.
		int line = 0;
		while ((row = this.reader.getNextRow()) != null) {
			line++;
			String[] lineData;
			DateTime dateTime;
			try {
				lineData = processLine(row);
				if (lineData == null || lineData.length == 0)
					continue;
				// processLine has already replaced this field with an ISO string, which DateTime
				// parses.
				dateTime = new DateTime(lineData[this.toDateTimeColumnNumber - 1]);
			} catch (Exception e) {
				logger.warn(Messages.getMessage(malformedLineMsg, line, e.getMessage()));
				continue;
			}
			this.fileDataRows++;
			if (dateTime.isBefore(this.firstDatasetDate))
				this.firstDatasetDate = dateTime;
			if (this.lastDatasetDate == null || dateTime.isAfter(this.lastDatasetDate))
				this.lastDatasetDate = dateTime;
			// Must come before storeValues so that the row uses the variables and site of the
			// logger valid at its time.
			selectLoggerConfig(loggerList, dateTime);
			storeValues(lineData, dateTime);
		}
	}

	/**
	 * A Logger is valid from its start time inclusive to its end time exclusive; a null end is
	 * open. If none is valid, the current one stays; if several are, the last one in the list is
	 * used.
	 */
	private void selectLoggerConfig(List<Logger> loggerList, DateTime dateTime) throws Exception {
		for (Logger l : loggerList) {
			boolean valid = !dateTime.isBefore(new DateTime(l.getTimestampfrom()))
					&& (l.getTimestampto() == null || dateTime.isBefore(new DateTime(l.getTimestampto())));
			if (valid && l != this.currentLoggerConfig)
				setLoggerConfig(l);
		}
	}

	/**
	 * Prepares a row: null skips it. The base skips empty rows and rows whose first character is not in test.
	 * @param lineData fields of the row
	 * @param test accepted first characters of a data row
	 * @return the fields, or null
	 * @throws Exception
	 */
	protected String[] preProcess(String[] lineData, String test) throws Exception {
		// Returns the same array; the trim is used only for the test.
		if (lineData == null || lineData.length == 0)
			return null;
		String first = lineData[0].trim();
		if (first.length() == 0 || !test.contains(first.substring(0, 1)))
			return null;
		return lineData;
	}

	/**
	 * Last step of a row, after its date-time columns were turned into ISO strings: null drops the row.
	 * @param lineData fields of the row
	 * @return the fields, or null
	 * @throws Exception
	 */
	public String[] postProcess(String[] lineData) throws Exception {
		return lineData;
	}

	/**
	 * preProcess, then the date-time columns to ISO strings, then postProcess.
	 * @param rawRow fields as read
	 * @return the fields, or null if the row is skipped
	 * @throws Exception if a date-time does not match the format
	 */
	protected String[] processLine(String[] rawRow) throws Exception {
		String[] lineData = preProcess(rawRow, this.testString);
		if (lineData == null)
			return null;
		// The end-time column must be set. A field that does not match the format throws, so
		// processRows skips the row. toString writes ISO with the zone's offset.
		lineData[this.toDateTimeColumnNumber - 1] = this.dateTimeFormatter.parseDateTime(lineData[this.toDateTimeColumnNumber - 1].trim()).toString();
		if (this.fromDateTimeColumnNumber > 0)
			lineData[this.fromDateTimeColumnNumber - 1] = this.dateTimeFormatter.parseDateTime(lineData[this.fromDateTimeColumnNumber - 1].trim()).toString();
		return postProcess(lineData);
	}

	/**
	 * Stores one record per LoggerVariable column of the row, converted by its function, and the agents' results.
	 * @param lineData fields of the row
	 * @param dateTime time of the row
	 * @throws Exception
	 */
	protected void storeValues(String[] lineData, DateTime dateTime) throws Exception {
		// A row with an unknown site code is dropped whole and counted neither as stored nor as
		// skipped.
		Site site = getSite(lineData);
		if (site == null)
			return;
		List<DataValue> rowValues = new ArrayList<DataValue>();
		for (LoggerVariable variable : this.loggerVariables) {
			// A variable without a file column gives no value from the file.
			if (variable.getLoggerfilecolumnnumber() == null)
				continue;
			// The column number is stored as text and is 1-based.
			int column = Integer.parseInt(variable.getLoggerfilecolumnnumber().trim());
			Double value;
			// A non-numeric or missing field skips this variable only, not the row.
			try {
				value = Double.valueOf(lineData[column - 1].trim());
			} catch (Exception e) {
				logger.debug(Messages.getMessage(noNumberMsg, column <= lineData.length ? lineData[column - 1] : null, column));
				continue;
			}
			DataValue dataValue = (DataValue) this.dataTableClass.newInstance();
			dataValue.setSite(site);
			dataValue.setTimestampto(dateTime.toDate());
			if (this.fromDateTimeColumnNumber > 0)
				dataValue.setTimestampfrom(new DateTime(lineData[this.fromDateTimeColumnNumber - 1]).toDate());
			dataValue.setVariable(variable.getVariable());
			dataValue.setProcessingStatus(variable.getProcessingStatus());
			dataValue.setSensorInstance(variable.getSensorInstance());
			dataValue.setSensorComponent(variable.getSensorComponent());
			dataValue.setQualifierGroup(variable.getQualifierGroup());
			// Example: a field of 12.5 with an import factor of 0.1 stores 1.25.
			dataValue.setDatavalue(variable.getImportfactor() == null ? value : value * variable.getImportfactor());
			// Called before convert, so the function gets the complete record.
			completeDataValue(dataValue, lineData, variable);
			// The previous value is the last converted value of this variable, so it carries over
			// from row to row.
			DataValue converted = convert(variable.getSensorComponent(), new Object[] { dataValue }, this.previousValues.get(variable.getId()), null);
			// A null from the function drops this value and leaves the previous value as it was.
			if (converted == null)
				continue;
			this.previousValues.put(variable.getId(), converted);
			rowValues.add(converted);
		}
		// The row's values are stored before the agents run, so that the agents' inputs have their
		// ids.
		for (DataValue dataValue : rowValues)
			persist(dataValue);
		for (Agent agent : getAgents()) {
			List<DataValue> inputs = new ArrayList<DataValue>();
			for (DataValue dataValue : rowValues) {
				// An agent without an input processing status takes all values of the row.
				if (agent.getInputProcessingStatus() == null || agent.getInputProcessingStatus().getId().equals(dataValue.getProcessingStatus().getId()))
					inputs.add(dataValue);
			}
			inputs = agent.getAgentInputData(new ArrayList<DataValue>(inputs));
			// The agent needs exactly one input per variable name; otherwise it gives nothing for
			// this row.
			if (inputs.isEmpty() || inputs.size() != agent.getVariableNames().size())
				continue;
			DataValue result = convert(agent.getSensorComponent(), inputs.toArray(), null, agent.getVariableNames());
			if (result == null)
				continue;
			// The result gets a new id in persist instead of the id of an input; derivedfrom keeps
			// the id of the first input.
			result.setId(null);
			result.setDerivedfrom(Long.toString(inputs.get(0).getId()));
			result.setVariable(agent.getOutputvariable());
			result.setProcessingStatus(agent.getOutputProcessingStatus());
			result.setSensorComponent(agent.getSensorComponent());
			if (agent.getSensorInstance() != null)
				result.setSensorInstance(agent.getSensorInstance());
			persist(result);
		}
	}

	/**
	 * Sets what the row gives beside the value, before the function runs: the file import log and the modifying
	 * source. Subclasses add their own.
	 * @param dataValue record of one column
	 * @param lineData fields of the row
	 * @param variable the column's LoggerVariable
	 * @throws Exception
	 */
	protected void completeDataValue(DataValue dataValue, String[] lineData, LoggerVariable variable) throws Exception {
		dataValue.setFileImportLog(this.fileImportLog);
		dataValue.setModifiedSource(this.currentLoggerConfig.getSource());
		dataValue.setModified(new Date());
		// The id is set here, before the function and the agents use the record.
		dataValue.createId(this.session);
	}

	/**
	 * @param lineData fields of the row
	 * @return the site of the row's site-code column, else the logger's site; null if the code is unknown
	 */
	protected Site getSite(String[] lineData) {
		// Without a site-code column, every row belongs to the site of the current logger.
		if (this.siteCodeColumnNumber <= 0)
			return this.currentSite;
		String code = lineData[this.siteCodeColumnNumber - 1].trim();
		if (!this.sites.containsKey(code)) {
			Site site = (Site) this.session.createQuery("FROM Site WHERE code=:code").setParameter("code", code).uniqueResult();
			if (site == null)
				logger.warn(Messages.getMessage(unknownSiteMsg, code));
			// An unknown code is cached as null, so it is warned about once and later rows with it
			// are dropped.
			this.sites.put(code, site);
		}
		return this.sites.get(code);
	}

	/**
	 * Runs the function of a sensor component: the class tsm.functions.<Function.code>, built with its
	 * (org.apache.log4j.Logger) or no-argument constructor.
	 * @return the converted record in the data table class, or null if the function gave none
	 */
	private DataValue convert(SensorComponent component, Object[] inputs, DataValue previous, List<String> variableNames) throws Exception {
		if (component == null || component.getFunction() == null)
			return (DataValue) inputs[0];
		String code = component.getFunction().getCode();
		IFunction function = this.functions.get(code);
		if (function == null) {
			Class<?> functionClass = Class.forName("org.tordefen.ibg.tsm.functions." + code);
			try {
				// One instance per function code is kept for all rows and agents; the Logger
				// constructor is tried first.
				function = (IFunction) functionClass.getConstructor(org.apache.log4j.Logger.class).newInstance(logger);
			} catch (NoSuchMethodException e) {
				function = (IFunction) functionClass.getConstructor().newInstance();
			}
			this.functions.put(code, function);
		}
		// Set on every agent call, because one cached function may serve agents with different
		// variable names.
		if (variableNames != null) {
			for (Method method : function.getClass().getMethods()) {
				if (method.getName().equals("setVariableNames"))
					method.invoke(function, new ArrayList<String>(variableNames));
			}
		}
		Object result = function.convert(inputs, previous);
		if (!(result instanceof DataValue))
			return null;
		if (this.dataTableClass.isInstance(result))
			return (DataValue) result;
		// A result of another class is copied, so the data table class must have a constructor
		// taking a DataValue.
		Constructor<?> copy = this.dataTableClass.getConstructor(DataValue.class);
		return (DataValue) copy.newInstance(result);
	}

	/**
	 * Stores a record with the replace flag and counts it: rows already stored are updated with replace, else
	 * skipped.
	 */
	private void persist(DataValue dataValue) {
		dataValue.createId(this.session);
		// persistRecord returns 0 when it did not store the record; with replace off, that is an
		// existing row.
		if (SessionManager.persistRecord(dataValue, this.session, this.replace) != 0) {
			this.insertedData++;
		} else {
			// a record that was not stored must not be flushed again with the next one
			this.session.evict(dataValue);
			this.skippedData++;
		}
	}

	@SuppressWarnings("unchecked")
	private List<Agent> getAgents() {
		// Loaded once per parser; only tasks that are enabled contribute agents.
		if (this.agents == null) {
			this.agents = new ArrayList<Agent>();
			for (AgentTask task : (List<AgentTask>) this.session.createQuery("FROM AgentTask WHERE enabled=true").list())
				this.agents.addAll(task.getAgentList());
		}
		return this.agents;
	}

	/**
	 * @return the 1-based column of the end time of a row
	 */
	public int getToDateTimeColumnNumber() {
		return this.toDateTimeColumnNumber;
	}
}
