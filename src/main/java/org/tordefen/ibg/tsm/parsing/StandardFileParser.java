package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.List;

import org.hibernate.Session;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.tordefen.ibg.commons.reader.IReader;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.loggers.LoggerVariable;
import org.tordefen.ibg.tsm.utils.Logging;

/**
 * The import of one logger file under its older name: the parser of tsm.parser with the older constructor, a
 * Logging object, doInsert as its row loop and the getters and setters the older parsers use.
 */
public class StandardFileParser extends org.tordefen.ibg.tsm.parser.StandardFileParser {

	/** logging object of the parser */
	protected Logging logging;

	/**
	 * @param session database session
	 * @param logging logging object; null gives the parser one of its class name
	 * @param replace true: values already stored are updated
	 * @param executor task executor, null on the command line
	 * @throws Exception
	 */
	public StandardFileParser(Session session, Logging logging, Boolean replace, TaskExecutionContext executor) throws Exception {
		// The newer parser gets null for its other three arguments. The Logging object is kept
		// only in this class's field.
		super(session, null, replace, null, null, executor);
		this.logging = logging == null ? new Logging(getClass().getSimpleName()) : logging;
	}

	/**
	 * Routes the row loop through doInsert, so a subclass that overrides doInsert (as EddyRawData
	 * does) replaces the whole loop.
	 */
	@Override
	protected void processRows(List<Logger> loggerList) throws Exception {
		doInsert(this.reader, loggerList);
	}

	/**
	 * Reads all rows and stores their values (the row loop of the newer parser).
	 * @param reader reader of the file
	 * @param loggerList the Logger rows of the file
	 * @return the number of data rows
	 * @throws Exception
	 */
	protected int doInsert(IReader reader, List<Logger> loggerList) throws Exception {
		// Calls the superclass loop directly. Calling this class's processRows would call doInsert
		// again without end.
		super.processRows(loggerList);
		return this.fileDataRows;
	}

	// settings and counters of the import, as the older parsers reach them

	protected int getSiteCodeColumnNumber() {
		return this.siteCodeColumnNumber;
	}

	protected String getSeparator() {
		return this.separator;
	}

	protected String getTestString() {
		return this.testString;
	}

	protected DateTimeFormatter getDateTimeFormatter() {
		return this.dateTimeFormatter;
	}

	protected String getDateTimeOffsetString() {
		return this.dateTimeOffsetString;
	}

	protected Logger getCurrentLogger() {
		return this.currentLoggerConfig;
	}

	protected List<LoggerVariable> getLoggerVariables() {
		return this.loggerVariables;
	}

	protected DateTime getFirstDatasetDate() {
		return this.firstDatasetDate;
	}

	protected void setFirstDatasetDate(DateTime firstDatasetDate) {
		this.firstDatasetDate = firstDatasetDate;
	}

	protected void setLastDatasetDate(DateTime lastDatasetDate) {
		this.lastDatasetDate = lastDatasetDate;
	}

	protected int getInsertedData() {
		return this.insertedData;
	}

	protected void setInsertedData(int insertedData) {
		this.insertedData = insertedData;
	}

	protected int getSkippedData() {
		return this.skippedData;
	}

	protected void setSkippedData(int skippedData) {
		this.skippedData = skippedData;
	}

	protected Class<?> getDataTableClass() {
		return this.dataTableClass;
	}

	protected TaskExecutionContext getExecutor() {
		return this.executor;
	}
}
