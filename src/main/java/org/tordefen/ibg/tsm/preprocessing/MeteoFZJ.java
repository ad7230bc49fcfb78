/*
 * Rewrites a FZJ weather-tower file into a semicolon-separated ASCII file with one ISO 8601 time
 * stamp per row. Each input line holds year, month, day, hour and minute, followed by values. The
 * output name is derived first, then rows are parsed, converted and written one by one. The source
 * is deleted only once every row is written, and the file, reader and writer are closed in the
 * finally block whatever the outcome.
 */
package org.tordefen.ibg.tsm.preprocessing;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.writer.ASCIIWriter;
import org.tordefen.ibg.tsm.Messages;
import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class MeteoFZJ implements IPreprocessor{
	private static String[] processingMsg = new String[]{"DE%Verarbeite FZJ Wetterturm-Datei $1",
														 "EN%Processung FZJ-weather tower file $1"};
	private static String[] emptyLineMsg = new String[]{"DE%Leere oder als Kommentar erkannte Zeile $1", 
														"EN%Empty or unrecognized line $1"};
	private String[] errorCreateWritersMsg = new String[]{"DE%Probleme beim Erstellen der prozessierten Datei",
														  "EN%Problems creating processed file"};
	private static String[] finishedMsg = new String[]{"DE%Datei $1 geteilt. Datei wird gelöscht", 
													   "EN%File $1 splitted and deleted"};
	private static String[] errorExitMsg = new String[]{"DE%Fehler bei der Verarbeitung der Datei $1",
														"EN%Problems processing file $1"};

	@Override
	public boolean process(LockedFile file) throws Exception {
		String fileName = null;
		String newFile = null;
		Logger logger = org.apache.log4j.Logger.getRootLogger();
		try{
			// Only names starting with meteoFZJ- in exactly this case are claimed.
			if(!file.getName().startsWith("meteoFZJ-")){
				return false;
			}
			logger.info(Messages.getMessage(processingMsg, file.getName()));
			fileName = file.getName();
			String extension = null;
			String parent = file.getParent() + System.getProperty("file.separator");
			// Example: meteoFZJ-tower.dat becomes MeteoFZJ_tower.asc in the same directory. For a
			// name without a dot, lastIndexOf returns -1, so substring throws and .asc is appended
			// instead.
			newFile = parent + file.getName().replace("meteoFZJ-", "MeteoFZJ_");
			try{
				extension = fileName.substring(fileName.lastIndexOf(".")).toLowerCase();
				newFile = newFile.replace(extension, ".asc");
			}catch(Exception e){
				newFile = newFile + ".asc";
			}
		}catch(Exception e){
			return false;
		}
		DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ssZ");
		ASCIIReader reader = null;
		reader = new ASCIIReader(file , ";");
		ASCIIWriter writer = null;
		try{
			writer = new ASCIIWriter(newFile);
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception(Messages.getMessage(this.errorCreateWritersMsg));
		}
		
		try{
			String testString = "0123456789";
			String[] l = null;
			while((l = reader.getNextRow()) != null){
				// Rows whose first character is not a digit, such as headers, are logged at debug
				// level and skipped.
				if(l == null || !(testString.contains(l[0].substring(0,1)))){
					logger.debug(Messages.getMessage(emptyLineMsg, l[0].toString()));
					continue;
				}
				// The reader splits on semicolons, so the whole space-separated line sits in l[0].
				// Two passes turn runs of up to four spaces into one before the spaces become
				// separators.
				l = l[0].replace("  ", " ").replace("  ", " ").replace(" ", ";").split(";");
				String dateTimeString = l[0] + "-" + l[1] + "-" + l[2] + " " + l[3] + ":" + l[4] + ":" + "00" + "+01:00";
				DateTime d = null;
				try{
					d = new DateTime(dateTimeFormatter.parseDateTime(dateTimeString));
				}catch(IllegalFieldValueException  e){
					// hour 24 is mapped to 0:00 of the following day
					if(dateTimeString.contains(" 24:0:00+01:00")){
						dateTimeString = dateTimeString.replace(" 24:0:00+01:00", " 0:0:00+01:00");
						d = new DateTime(dateTimeFormatter.parseDateTime(dateTimeString));
						d = d.plusDays(1);
					}else{
						throw e;
					}
				}
				dateTimeString = ISODateTimeFormat.dateTime().print(d);
				String s = "";
				s = dateTimeString;
				// Fields 0 to 4 hold the date and time, so the values start at field 5.
				for(int i=5; i<l.length; i++){
					s = s + ";" + this.processString(l, i);
				}
				writer.putRow(s);
			}
			file.delete();
			logger.info(Messages.getMessage(finishedMsg, fileName));
			return true;
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception(Messages.getMessage(errorExitMsg, fileName));
		}finally{
			file.close();
			reader.close();
			writer.close();
		}
	}
	
	/**
	 * Returns the field at col, or NaN when it is null, empty or beyond the end of the array.
	 */
	private String processString(String[] string, int col) {
	    try {
	        if (string[col] != null && !string[col].isEmpty()) {
	            return string[col];
	        }
	    }catch(Exception e){
	    	// ignore errors
	    }
	    return "NaN";
	}
}
