/*
 * Imports eddy raw data files into the table that Hibernate maps for the current logger's data
 * table class. generalParserInitialization marks the task status, and specificParserInitialization
 * finds the table name and the logger's site. doInsert then reads the rows and fixes each
 * timestamp through preprocessLine. It turns the configured logger columns into value tuples and
 * passes them, a batch at a time, to insertData. insertData sends one multi-row INSERT per batch
 * in its own session. On a constraint violation it falls back to row-by-row inserts that skip
 * timestamps already stored.
 */
package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.List;

import org.tordefen.ibg.commons.reader.IReader;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.joda.time.DateTime;

/**
 * parses data from eddy raw data files. 
 */
public class EddyRawData extends StandardFileParser{

	// number of lines after which the import progress is logged
	private int lineDisplay=100000;
	/**
	 * The number of rows sent per multi-row INSERT, taken from SessionManager.
	 */
	private int batchSize;
	/**
	 * Set by specificParserInitialization from the Hibernate persister of the logger's data table
	 * class.
	 */
	private String tableName;
	private Site currentSite;
	
	public EddyRawData(Session session, Logging logging, Boolean replace, TaskExecutionContext executor) throws Exception{
		super(session,logging,replace, executor);
		// getInstance is called and its result discarded before the static SessionManager
		// accessors are used, as at every other SessionManager use here.
		SessionManager.getInstance();				
		batchSize=SessionManager.getBatchSize();
		tableName=null;
		currentSite=null;
	}
	
	/**
	 * work to be done for different parsers at the beginning
	 * @param loggerList
	 * @throws Exception
	 */
	@Override
	protected void generalParserInitialization(List<Logger> loggerList) throws Exception{
		super.generalParserInitialization(loggerList);
		//if executor != null, set status
		if (this.getExecutor()!=null){
			// Only the part before the first colon is kept: "job:parse" becomes "job:ecrawdata". A
			// message without a colon gets ":ecrawdata" appended.
			String[] msg=this.getExecutor().getTaskExecutor().getStatusMessage().split(":");
			String newMsg=msg[0]+":ecrawdata";
			this.getExecutor().setStatusMessage(newMsg);
		}
	}
	
	/** Preprocesses the input line
	 * 
	 */
	protected String[] preprocessLine(String[] line) throws Exception{
		
		// Lines that are null, or whose first cell is empty or does not start with a character of
		// the test string, come back unchanged below.
		line=preProcess(line,this.getTestString());

		// skip processing if first column is empty (e.g. empty line) or does not start with a test character
		if (line==null || line[0].length()==0 || !this.getTestString().contains(line[0].substring(0,1)))
			return line;

			// append fractional seconds once if the formatter does not accept the value as it is
			String dateTimeString=line[this.getToDateTimeColumnNumber()-1];
			// The loop runs at most twice: "2015-06-01 12:00:00" fails, gets ".00" appended and is
			// parsed again. If the string still fails, it now contains ".00" and an exception is
			// thrown.
			boolean done=false;
			while (!done){
				try{
					this.getDateTimeFormatter().parseDateTime(dateTimeString);
					done = true;
				}
				catch (Exception e){
					// A parse error that mentions the offset is accepted as it is when the
					// configured offset string is exactly "Z".
					if (e.getMessage().contains("offset")&&this.getDateTimeOffsetString().matches("Z")){
						done = true;
						continue;
					}
					else if (dateTimeString.contains(

					".00"))
						throw new Exception("Problems converting time string "+dateTimeString.toString());
					dateTimeString+=".00";
				}
			}
			
			try{
				line[this.getToDateTimeColumnNumber()-1]=dateTimeString;
			}
			catch (Exception e){
				this.logging.error("Invalid datetime format: "+dateTimeString+". "+e.getMessage());
				throw e;
			}

		return line;
	}
	
	/**
	 * get table name for the data rows and the site of the current logger. 
	 */
	@Override
	protected void specificParserInitialization(List<Logger> loggerList) throws Exception{
		super.specificParserInitialization(loggerList);
		String classcode=null;
		org.tordefen.ibg.odm.tables.datavalues.EddyRawData eddyRawDataObject=null;
		try{
			classcode="org.tordefen.ibg.odm.tables.datavalues."+this.getCurrentLogger().getDataTableClass().getCode();
			// The class name is the datavalues package plus the logger's table class code. A class
			// that is missing or not an EddyRawData subtype ends in the logged error and rethrow
			// below.
			eddyRawDataObject=(org.tordefen.ibg.odm.tables.datavalues.EddyRawData)Class.forName(classcode).newInstance();
			
			SessionManager.getInstance();
			
			ClassMetadata hibernateMetadata=SessionManager.getMetadata(eddyRawDataObject.getClass());
			
			// When the metadata is not an AbstractEntityPersister, tableName keeps its earlier
			// value.
			if (hibernateMetadata instanceof AbstractEntityPersister) {
				AbstractEntityPersister persister=(AbstractEntityPersister)hibernateMetadata;				
				tableName=persister.getTableName();
			}
		}
		catch (Exception e){
			this.logging.error("Cannot instantiate the data table class: "+classcode);
			e.printStackTrace();
			throw e;
		}
		
		// A logger without a site stops the initialization with an exception.
		currentSite=this.getCurrentLogger().getSite();
		if (currentSite==null)
			throw new Exception("currentSite not set");
	}
	
	protected int doInsert(IReader reader, List<Logger> loggerList) throws Exception{
		String[] line=null;
		String[] lastLine=null;
		try{
			// Each variable gets a factor, so a variable without an import factor is scaled by
			// 1.0.
			Double[] importFactors=new Double[this.getLoggerVariables().size()];
			
			String insertString="INSERT INTO "+this.tableName+" (\"timestamp\"";
			for (int row=0;row<this.getLoggerVariables().size();row++){
				if (this.getLoggerVariables().get(row).getImportfactor()!=null)
					importFactors[row]=this.getLoggerVariables().get(row).getImportfactor();
				else
					importFactors[row]=1.0;
				
				// Only variables with both a column number and a column name become columns. The
				// same test at the value loop keeps the column list and the value tuples aligned.
				if (this.getLoggerVariables().get(row).getLoggerfilecolumnnumber()!=null && this.getLoggerVariables().get(row).getLoggerfilecolumnname()!=null){
					insertString+=","+this.getLoggerVariables().get(row).getLoggerfilecolumnname();	
				}
			}
			
			// For example, with variables u and v the statement head reads INSERT INTO t
			// ("timestamp",u,v) VALUES.
			insertString+=") VALUES ";
			
			String values=null;
			
			int counter = 0;
			int lineCounter = 0;
			while ((line = reader.getNextRow()) != null) {
				line=this.preprocessLine(line);
				// skip if emtpy line or error when preprocessing
				if (line==null || line.length==0||line[0].length()==0)
					continue;
				// initialize on the first run
				if (this.getLoggerVariables()==null)
					this.specificParserInitialization(loggerList);
				
				this.fileDataRows++;
		
				// track the first and last timestamp of the dataset
				String dateTimeString=line[this.getToDateTimeColumnNumber()-1];
				// The first dataset date only moves earlier, while the last dataset date is set
				// from each row in file order.
				DateTime dateTime=new DateTime(dateTimeString);
				// is the current timestamp is before the start date then set current start date to timestamp
				if (dateTime.isBefore(this.getFirstDatasetDate()))
					this.setFirstDatasetDate(dateTime);
				this.setLastDatasetDate(dateTime);
			
				// add timestamp and values
				String firstTryValues="('"+dateTimeString+"'";
				for (int row=0;row<this.getLoggerVariables().size();row++){
					if (this.getLoggerVariables().get(row).getLoggerfilecolumnnumber()!=null && this.getLoggerVariables().get(row).getLoggerfilecolumnname()!=null){
						Integer column=null;
						try{							
							// Column numbers are stored as text and count from 1.
							column=Integer.parseInt(this.getLoggerVariables().get(row).getLoggerfilecolumnnumber());
						}
						catch (Exception e){
							throw new Exception("Cannot parse "+this.getLoggerVariables().get(row).getLoggerfilecolumnnumber()+" to integer");
						}
						
						Integer value=Integer.MIN_VALUE;
						try{
							// Values are scaled and then truncated to int: a factor of 100 and the
							// cell "1.234" give 123.
							value=(int)(importFactors[row]*Float.valueOf(line[column-1]).floatValue());
							// Integer.MIN_VALUE, which the cast yields for results at or below
							// that bound, is written as SQL null.
							if (value.intValue()==Integer.MIN_VALUE || value.intValue()==Integer.MIN_VALUE)
								firstTryValues+=",null";
							else
								firstTryValues+=","+value;
						}
						catch (Exception e){
							// A cell that cannot be parsed or scaled is stored as null, and the
							// row is kept.
							logging.debug("Cannot convert "+line[column-1]+" to number");
							firstTryValues+=",null";
						}
					}
				}
				firstTryValues+=")";
				
				// Tuples are joined with commas to form the VALUES list of one multi-row
				// statement.
				if (values!=null)
					values+=","+firstTryValues;
				else
					values=firstTryValues;
				
				counter ++;
				lineCounter ++;
				// When batchSize rows have gathered, the batch is sent and the buffer is cleared.
				if (counter>=batchSize){					
					insertData(insertString,values);
					// Progress is checked only when a batch is sent, so it is logged at the first
					// batch boundary after lineDisplay rows.
					if (lineCounter>=lineDisplay){
						logging.info(this.getInsertedData()+" lines inserted, "+this.getSkippedData()+" skipped");
						lineCounter = 0;
					}
					values=null;
					counter = 0;
				}
				lastLine=line;
			}
			//insert the rest of the rows
			insertData(insertString,values);
			logging.info("EddyRawData import finished.");
			return lineCounter;
		}
		catch (Exception e){
			logging.error("Problems parsing data. Last imported timestamp: "+(lastLine!=null ? lastLine[this.getToDateTimeColumnNumber()-1] : null));
			e.printStackTrace();
			throw e;
		}
	}
	
	public void insertData(String insertString, String values) throws Exception{
		Transaction tx=null;
		// A null batch is a no-op.
		if (values==null)
			return;
		SessionManager.getInstance();
		// Each batch uses its own new session, which the finally block closes.
		Session currentSession=SessionManager.getNewSession();
		try{
			tx=currentSession.beginTransaction();
			String sql=insertString+values;
			int insert=currentSession.createSQLQuery(sql).executeUpdate();
			this.setInsertedData(this.getInsertedData()+insert);
			tx.commit();
			logging.debug(this.getInsertedData()+" lines committed");
		}
		catch (ConstraintViolationException e){
			// A duplicate in the batch rolls back the whole statement, and every row is then
			// retried on its own.
			tx.rollback();
			
			logging.debug("Found data with identical timestamps. Starting rowwise insert.");
			// Splitting "('t1',1),('t2',2)" on ")," gives "('t1',1" and "('t2',2)". This strips
			// the closing bracket from every piece but the last, so that bracket is added back
			// next.
			String[] splitted=values.split("[)]+[,]");
			String rowValues=null;
			for (int row=0;row<splitted.length;row++){
				try{
					tx.begin();
					rowValues=splitted[row];
					if (row<splitted.length-1)
						rowValues+=")";
					// The first field of the tuple minus its "(" is the quoted timestamp, which is
					// used to look for an existing row of the data table class.
					String query="from "+this.getDataTableClass().getSimpleName()+" where timestamp="+rowValues.split(",")[0].substring(1);
					if (!currentSession.createQuery(query).iterate().hasNext()){
						this.setInsertedData(this.getInsertedData()+currentSession.createSQLQuery(insertString+rowValues).executeUpdate());
					}
					else
						this.setSkippedData(this.getSkippedData()+1);
					// Each row is committed on its own, so a later failure does not undo earlier
					// rows.
					tx.commit();
				}
				
				catch (ConstraintViolationException e2){
					// A row that still violates a constraint is rolled back and counted as
					// skipped.
					tx.rollback();
					this.setSkippedData(this.getSkippedData()+1);
				}
			}
		}
		catch (Exception ex) {
			// Other exceptions raised in the row-by-row pass skip this log, because a sibling
			// catch clause does not catch them. The finally block still closes the session.
			logging.error("Cannot insert data into database");
			ex.printStackTrace();
			throw ex;
		}
		finally{
			if (currentSession.isOpen())
				currentSession.close();
		}
	}

}
