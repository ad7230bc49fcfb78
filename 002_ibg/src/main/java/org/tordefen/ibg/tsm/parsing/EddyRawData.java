package org.tordefen.ibg.tsm.parsing;

import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.util.List;

import org.tordefen.ibg.commons.reader.IReader;
import org.tordefen.ibg.odm.SessionManager;
import org.tordefen.ibg.odm.tables.loggers.Logger;
import org.tordefen.ibg.odm.tables.loggers.LoggerVariable;
import org.tordefen.ibg.odm.tables.sites.Site;
import org.tordefen.ibg.tsm.utils.Logging;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.joda.time.DateTime;

public class EddyRawData extends StandardFileParser {
	
	// number of lines after which the import progress is logged
	private int lineDisplay   = 100000;
	
	private int batchSize = SessionManager.getBatchSize();
	
	private String tableName     = null;
	private Site   currentSite   = null;

	public EddyRawData(Session session, Logging logging,
			Boolean replace, TaskExecutionContext executor)
			throws Exception {
		super(session, logging, replace, executor);
	}
	
	@Override
	protected void generalParserInitialization(List<Logger> loggerList) throws Exception {
		super.generalParserInitialization(loggerList);

		if (this.getExecutor() != null) {
			String[] msg = this.getExecutor().getTaskExecutor().getStatusMessage().split(":");
			String newMsg = msg[0] + ":" + "ecrawdata";
			this.getExecutor().setStatusMessage(newMsg);
		}
		
	}
	
    /** Preprocesses the input line
     * 
     */
    protected String[] preprocessLine(String[] line) throws Exception {
        
        line = this.preProcess(line, getTestString());
        boolean done = true;
        
        // skip processing if first column is empty (e.g. empty line) or does not start with a test character
        if (line == null || line[0].length() == 0 || !getTestString().contains(line[0].substring(0, 1))) return line;
                
        String dateTimeString = line[getToDateTimeColumnNumber() - 1];
        done = false;
        while (!done) {
            try {
                getDateTimeFormatter().parseDateTime(dateTimeString);
                done = true;
            } catch (Exception ex) {
                if (ex.getMessage().contains("offset") && getDateTimeOffsetString().matches("Z")) done = true; 
            	else if (dateTimeString.contains(".00")) {
                    throw new Exception("Problems converting time string " + dateTimeString.toString()); // give up if there is a problem besides the mixing of milliseconds and seconds in date fields
                }
                else {
                    dateTimeString += ".00"; // add zero milliseconds and try again to convert time string
                }
                continue;
            }
            break;
        }

        try {
        	line[getToDateTimeColumnNumber()-1] = dateTimeString;
        }
        catch (Exception ex) {
        	logging.error("Invalid datetime format: " + dateTimeString + ". " + ex.getMessage());
        	throw ex;
        }
        
        return line;
    }
	
	@Override
	protected void specificParserInitialization(List<Logger> loggerList) throws Exception {
		super.specificParserInitialization(loggerList);
		
		String classcode = null;
		org.tordefen.ibg.odm.tables.datavalues.EddyRawData eddyRawDataObject = null;
		try {
			classcode = "org.tordefen.ibg.odm.tables.datavalues." + getCurrentLogger().getDatatableclassname();
			eddyRawDataObject = (org.tordefen.ibg.odm.tables.datavalues.EddyRawData) Class.forName(classcode).newInstance();
	
		    ClassMetadata hibernateMetadata = SessionManager.getMetadata(eddyRawDataObject.getClass());
		    if (hibernateMetadata instanceof AbstractEntityPersister) {
		      AbstractEntityPersister persister = (AbstractEntityPersister) hibernateMetadata;
		      this.tableName = persister.getTableName();
		    }
		}
		catch (Exception e) {
			logging.error("Cannot instantiate the data table class: "+classcode);
			e.printStackTrace();
			throw e;
		}
		
		currentSite = this.getCurrentLogger().getSite();
		if (currentSite == null) throw new Exception("currentSite not set");
	}
	
	protected int doInsert(IReader reader, List<Logger> loggerList) throws Exception {
		String[] line = null;
		String[] lastLine = null;
		try {
			Double[] importFactors = new Double[getLoggerVariables().size()];
			
			String insertString = "INSERT INTO " + tableName + " (\"timestamp\"";
			for (int row = 0; row < this.getLoggerVariables().size(); row++) {
			    	if (this.getLoggerVariables().get(row).getImportfactor() != null) {
						importFactors[row] = this.getLoggerVariables().get(row).getImportfactor();
					}
					else {
						importFactors[row] = 1.0;
					}
					if (this.getLoggerVariables().get(row).getLoggerfilecolumnnumber() == null || this.getLoggerVariables().get(row).getLoggerfilecolumnname() == null) continue;
				insertString += "," + this.getLoggerVariables().get(row).getLoggerfilecolumnname();
			}
			insertString += ") VALUES ";
			String valuesString = null;
			int counter = 0;
			int lineCounter = 0;
			
	    	while ((line = reader.getNextRow()) != null) {
	    		line = this.preprocessLine(line);
	    		
	    		// skip if emtpy line or error when preprocessing
	    		if (line == null || line.length == 0 || line[0].length() == 0) continue;
	    		
	    		// initialize on the first run
	    		if (this.getLoggerVariables() == null) specificParserInitialization(loggerList);

	    		lineCounter ++;
	    		
	    		String dateTimeString = line[this.getToDateTimeColumnNumber()-1];
	    		// is the current timestamp is before the start date then set current start date to timestamp
	    		DateTime dateTime = new DateTime(dateTimeString);
	    		if (dateTime.isBefore(this.getFirstDatasetDate())) this.setFirstDatasetDate(dateTime);
	    		this.setLastDatasetDate(dateTime);
	    			
	    		String firstTryValues = "('" + dateTimeString + "'";

	    		for (int row = 0; row < this.getLoggerVariables().size(); row++) {
	    			if (this.getLoggerVariables().get(row).getLoggerfilecolumnnumber() == null || this.getLoggerVariables().get(row).getLoggerfilecolumnname() == null) continue;

	    			Integer columnNumber = null;
	    			try {
	    				columnNumber = Integer.parseInt(this.getLoggerVariables().get(row).getLoggerfilecolumnnumber());
	    			}
	    			catch (Exception ex) {
	    				throw new Exception("Cannot parse " + this.getLoggerVariables().get(row).getLoggerfilecolumnnumber() + " to integer");
	    			}
	    			Integer i = Integer.MIN_VALUE;
	    			try {
	    				i = (int)(importFactors[row] * Float.valueOf(line[columnNumber-1]));
	    				if (i==Integer.MIN_VALUE || i==Integer.MIN_VALUE) firstTryValues += ",null"; 
	    				else firstTryValues += "," + String.valueOf(i);
	    			}
	    			catch (Exception ex) {
	    				logging.debug("Cannot convert " + line[columnNumber-1] + " to number");
	    				firstTryValues += ",null"; 
	    			}
	    		}
	    		firstTryValues += ")";
	    			
	    		if (valuesString != null) valuesString += "," + firstTryValues; 
	    		else valuesString = firstTryValues;
	    			
	    		counter ++;
	    		lineCounter ++;
	    			
	    		if (counter >= batchSize) {
	    			this.insertData(insertString, valuesString);
	    			if (lineCounter >= lineDisplay) {
	    				logging.info(this.getInsertedData() + " lines inserted, " + this.getSkippedData() + " skipped");
	    				lineCounter = 0;
	    			}
	    			valuesString  = null;
	    			counter = 0;
	    		} 
	    		
	    		lastLine = line;
	    	}
	    		
	    	this.insertData(insertString, valuesString);
			logging.info("EddyRawData import finished.");
			
			return lineCounter;
    	}
		catch (Exception ex) {
			logging.error("Problems parsing data. Last imported timestamp: " + (lastLine != null ? lastLine[this.getToDateTimeColumnNumber()-1] : "none"));
			ex.printStackTrace();
			
			throw ex;
		}
    }
	
	public void insertData(String insertString, String valuesString) throws Exception {
	    	Transaction tx = null;
		
	    	if (valuesString == null) return;
		
	    	Session currentSession = SessionManager.getNewSession();
		
    	try {
    		tx = currentSession.beginTransaction();
    			String sql = insertString + valuesString;
    			this.setInsertedData(this.getInsertedData() + currentSession.createSQLQuery(sql).executeUpdate());
    		tx.commit();
    		
    		logging.debug(this.getInsertedData() + " lines committed");
    	}
    	catch (ConstraintViolationException cvviolation) {
    		tx.rollback();
    		logging.debug("Found data with identical timestamps. Starting rowwise insert.");
    		
    		String[] splitted = valuesString.split("[)]+[,]");
    		String rowValues = null;
    		for (int row = 0; row < splitted.length; row++) {
    			try {
    				tx.begin();
    				rowValues = splitted[row];
    				if(row < (splitted.length-1)) rowValues+=")"; // add closing parenthesis for each row
    				String query = "from " + this.getDataTableClass().getSimpleName() + " where timestamp=" + rowValues.split(",")[0].substring(1);
    				
    				if (currentSession.createQuery(query).iterate().hasNext()) {
    					this.setSkippedData(this.getSkippedData() + 1);
    				}
    				else {
    					this.setInsertedData(this.getInsertedData() + currentSession.createSQLQuery(insertString + rowValues).executeUpdate());
    				}

    				tx.commit();
    				
    			}
    			catch (ConstraintViolationException vcviolation) {
    				tx.rollback();
    				this.setSkippedData(this.getSkippedData() + 1);
    			} 
    		}
    	}
    	catch (Exception ex) {
    		logging.error("Cannot insert data into database");
    		ex.printStackTrace();
    		throw ex;
    	}
		finally {
			if (currentSession.isOpen()) currentSession.close();
		}
    }
}
