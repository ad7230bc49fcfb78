/*
 * Imports raw logger rows in bulk with hand-built SQL instead of one entity per value. preProcess
 * normalises each row's timestamp string. processFile then turns each row into a VALUES tuple of
 * integers, one per mapped logger variable, and flushes every batchSize tuples through insertData.
 * When a bulk insert hits a constraint violation, insertData falls back to inserting row by row
 * and skips timestamps already stored. Progress is kept in the inherited insertedData and
 * skippedData counters and in the first and last dataset dates.
 */
package org.tordefen.ibg.tsm.parser;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.util.List;

import org.apache.log4j.Level;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.loggers.LoggerVariable;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.joda.time.DateTime;

public class EddyRawData extends StandardFileParser 
{

	/**
	 * Progress is logged at the first batch flush after this many rows have been read since the
	 * last log.
	 */
	protected int lineDisplay = 100000;
	/**
	 * Number of rows collected into one multi-row INSERT; it is read once, when the parser is
	 * constructed.
	 */
	protected int batchSize = SessionManager.getInstance().getBatchSize();

	public EddyRawData(Session session, File logDir, Boolean replace,
			Integer logVerboseLevel, Level logLevel, TaskExecutionContext executor) throws Exception
	{
		
		super(session,logDir,replace,logVerboseLevel,logLevel,executor);
	}
	
	// Here, adaptions of toDateTimeColumnNumber etc, can be made if something depends on the loggerConfiguration itself
	protected void generalParserInitialization(List<Logger> loggerList) throws Exception
	{
		super.generalParserInitialization(loggerList);
		if (executor != null) {
			// Keeps the status text up to the first colon and replaces the rest with ecrawdata; a
			// message without a colon is kept whole before the suffix.
			String msg[] = executor.getTaskExecutor().getStatusMessage().split(":");	
			String newMsg = msg[0] + ":ecrawdata";
			executor.setStatusMessage(newMsg);
		}
	}
	
	protected  String[] preProcess(String[] lineData,String test) throws Exception 
	{
		lineData = super.preProcess(lineData, test);
		if (lineData == null || lineData[0].length()==0)
			return lineData; // We skip empty lines and lines that don't start with an accepted char
		if (!super.testString.contains(lineData[0].substring(0,1)))
			return lineData;
		
		String dateTimeString = lineData[toDateTimeColumnNumber-1];
		boolean done = false;
		// Tries the formatter and, if it fails, appends .00 once and tries again, so 2015-06-01
		// 12:00:00 becomes 2015-06-01 12:00:00.00 for a format that expects fractional seconds; a
		// second failure throws. An error mentioning an offset is accepted as it stands when the
		// configured offset string is Z.
		while (!done) 
		{
			try 
			{
				dateTimeFormatter.parseDateTime(dateTimeString);
				done=true;
			} catch(Exception e) 
			{
				if (e.getMessage().contains("offset") && dateTimeOffsetString.matches("Z")) {done=true;}
				else {
					if (dateTimeString.contains(".00"))
						throw new Exception("Problems converting time string " + dateTimeString.toString());
					dateTimeString = dateTimeString + ".00"; 
				}
			}
		}
		try 
		{
			lineData[toDateTimeColumnNumber-1] = dateTimeString;
		} catch(Exception e) 
		{
			logger.error("Invalid datetime format: " + dateTimeString + ". " + e.getMessage());
			throw e;
		}
		return lineData;
	}
		
	protected void processFile(List<Logger> loggerList) throws Exception {
		String[] l,lastLineData = null;
		specificParserInitialization(loggerList);
		currentSite = currentLoggerConfig.getSite();

		if (currentSite == null) throw new Exception("currentSite not set");
		
		String classcode = null;
		String tableName = null;
		org.tordefen.ibg.odm.tables.datavalues.EddyRawData eddyRawDataObject = null;
		try 
		{
			// The entity class name is built from the configured data table class code inside the
			// datavalues package; the instance is used only to look up the mapped table name from
			// Hibernate metadata.
			classcode = "org.tordefen.ibg.odm.tables.datavalues." + currentLoggerConfig.getDataTableClass().getCode();
			eddyRawDataObject = (org.tordefen.ibg.odm.tables.datavalues.EddyRawData)Class.forName(classcode).newInstance();
			ClassMetadata hibernateMetadata = SessionManager.getInstance().getMetadata(eddyRawDataObject.getClass());
			if (hibernateMetadata instanceof AbstractEntityPersister){
				AbstractEntityPersister persister = (AbstractEntityPersister)hibernateMetadata;
				tableName = persister.getTableName();
			}
		} catch(Exception e) 
		{
			logger.error("Cannot instantiate the data table class: " + classcode);
			e.printStackTrace();	
			throw e;
		}
		
		try { 
			// Each logger variable gets an import factor, defaulting to 1.0 when unset. Only
			// variables with both a file column number and a column name enter the column list, in
			// list order. The value loop applies the same test in the same order, which keeps
			// columns and values aligned.
			Double[] importFactors = new Double[loggerVariables.size()];
			String insertString = "INSERT INTO "+tableName+" (\"timestamp\"";
			for (int row=0;row<loggerVariables.size();row++) 
			{
				if (loggerVariables.get(row).getImportfactor() != null)
					importFactors[row] = loggerVariables.get(row).getImportfactor(); 
				else importFactors[row] = 1.0d;
				if (loggerVariables.get(row).getLoggerfilecolumnnumber() != null && loggerVariables.get(row).getLoggerfilecolumnname() != null) {
					insertString += ","+loggerVariables.get(row).getLoggerfilecolumnname();
				}
			}
			insertString+= ") VALUES ";
		
			String valuesString = null;
			int counter=0;
			int lineCounter=0;
			while((l = reader.getNextRow()) != null) {
				String[] lineData = processLine(l);
				if (lineData != null && lineData.length!=0) {
					fileDataRows++;
					// firstDatasetDate is lowered to the earliest timestamp seen, while
					// lastDatasetDate follows file order and ends at the last row read.
					String dateTimeString = lineData[toDateTimeColumnNumber-1];
				
					DateTime dateTime = new DateTime(dateTimeString);
					if (dateTime.isBefore(firstDatasetDate)) {
						firstDatasetDate = dateTime;
					}
					lastDatasetDate = dateTime;
				
					// One tuple holds the quoted timestamp, then one value per mapped variable
					// read from its 1-based file column.
					String firstTryValues = "('" + dateTimeString + "'";
					for (int row = 0;row<loggerVariables.size();row++) 
					{
						if (loggerVariables.get(row).getLoggerfilecolumnnumber() != null && loggerVariables.get(row).getLoggerfilecolumnname() != null) 
						{// here we try first to insert a table row all together
							Integer columnNumber = null;
							try 
							{
								columnNumber = Integer.parseInt(loggerVariables.get(row).getLoggerfilecolumnnumber());
							} catch(Exception e) {
								throw new Exception("Cannot parse " + loggerVariables.get(row).getLoggerfilecolumnnumber() + " to integer");
							}
							Integer i = Integer.MIN_VALUE;
							try 
							{ 
								// The value is the factor times the parsed number, truncated
								// toward zero by the int cast: factor 100 and 1.234 give 123. Text
								// that fails to parse becomes null, and so does a result equal to
								// Integer.MIN_VALUE.
								i = (int)(importFactors[row] * Float.valueOf(lineData[columnNumber-1]));
								if (i == Integer.MIN_VALUE || i == Integer.MIN_VALUE)
									firstTryValues += ",null";
								else
									firstTryValues += ","+i;
							} catch (Exception e) 
							{
								logger.debug("Cannot convert " +lineData[columnNumber-1] +" to number");
								firstTryValues += ",null";
							}
						}
					}
					firstTryValues += ")";
					if (valuesString != null)
						valuesString = valuesString + "," + firstTryValues;
					else 
						valuesString = firstTryValues;
					counter++;
					lineCounter++;
				
					// Once the buffer holds batchSize tuples it is sent and reset; whatever
					// remains is sent after the loop.
					if (counter >= batchSize) 
					{
						insertData(insertString,valuesString);
						if (lineCounter>=lineDisplay) 
						{
							logger.info(insertedData + " lines inserted, " + skippedData + " skipped");
							lineCounter=0;
						}
						valuesString = null;
						counter=0;
					}
					// Kept so the error log can name the timestamp of the last row accepted.
					lastLineData = l;
				}
			}
			// Sends the final partial batch; insertData returns at once when nothing is buffered.
			insertData(insertString,valuesString); 
			logger.info("EddyRawData import finished.");
					
		} catch(Exception e) 
		{
			logger.error("Problems parsing data. Last imported timestamp: " + (lastLineData != null ? lastLineData[toDateTimeColumnNumber-1] : null));
			e.printStackTrace();
			reader.closeOnError();
			throw e;
		}
	}

	

	/**
	 * Runs one batch in a new session of its own, closed in the finally block, and adds the
	 * affected row count to insertedData.
	 */
	public void insertData(String insertString, String valuesString) throws Exception 
	{
		Transaction tx = null;
		if (valuesString == null)
			return;
		Session currentSession = SessionManager.getInstance().getNewSession();
		
		try 
		{
			tx = currentSession.beginTransaction();
			String sql = insertString + valuesString;
			insertedData += currentSession.createSQLQuery(sql).executeUpdate();
			tx.commit();
			logger.debug(insertedData + " lines committed");
			
		} catch (ConstraintViolationException e) {tx.rollback();
			// After rolling back, the batch is split at each ")," and the closing parenthesis is
			// restored on every tuple but the last, which keeps its own.
			logger.debug("Found data with identical timestamps. Starting rowwise insert.");
			//Unfortunately, the whole transaction is lost, so we try to insert individual records
			String splitted[] = valuesString.split("[)]+[,]");
			String str=null;
			for (int row=0;row<splitted.length;row++) 
			{
				try 
				{
					tx.begin();
					str = splitted[row];
					if (row < splitted.length-1) str+= ")"; 
					// The timestamp literal is the text before the first comma minus the opening
					// parenthesis: ('2015-06-01T12:00:00',123) gives '2015-06-01T12:00:00', quotes
					// included. A tuple whose timestamp already exists is counted as skipped
					// instead of inserted.
					String s = "from "+dataTableClass.getSimpleName()+" where timestamp=" + str.split(",")[0].substring(1);
					if (!currentSession.createQuery(s).iterate().hasNext())
						insertedData += currentSession.createSQLQuery(insertString + str).executeUpdate();
					else 
						skippedData +=1;
					tx.commit();
				} catch (ConstraintViolationException ee) 
				{
					// A tuple that still violates a constraint is rolled back alone and counted as
					// skipped, and the loop carries on with the next one.
					tx.rollback();
					skippedData +=1;					
				}
			}
		} catch (Exception e)
		{
			// Any other failure is logged and rethrown.
			logger.error("Cannot insert data into database");
			e.printStackTrace();
			throw e;
		} finally {if (currentSession.isOpen()) currentSession.close();}
	
	}
	
}
