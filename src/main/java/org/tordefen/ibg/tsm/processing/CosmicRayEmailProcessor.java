/*
 * Turns e-mails from cosmic-ray stations into CSV files. For each message, parseMail saves the
 * attachments to the output directory and reads session fields from the message text: the sequence
 * numbers, session status, location, CEP radius and session time. It then decodes each binary
 * attachment into fixed-size records, choosing the layout from the byte count stated in the text.
 * It writes one CSV row per record to a file beside the attachment and deletes the attachment.
 * main runs one full pass for each -c option, building the processor from that configuration file.
 */
package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.Message;

import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class CosmicRayEmailProcessor extends EMailProcessor{

    /**
     * Builds the help text line by line and prints it to standard output.
     */
    private static void printUsage(){
		String usage = "\n";
		usage += "  usage: java JARCLASSNAME org.tordefen.ibg.dataimport.processing.CosmicRayEMailParser OPTION\n";
		usage += "\n";
		usage += "  E-Mail Parser\n";
		usage += "  Parses E-Mails from a Cosmic Ray stations from a given IMAP account to files.\n";
		usage += "  For bug-reports and review send an email to maintainer@tsm.example\n";
		usage += "  \n";
		usage += "  OPTIONS \n";
		usage += "  -h                                      print this help \n";
		usage += "  -c, --config=FILE                       name of configuration file\n";
		System.out.print(usage);
	}


    /**
     * Options are handled in the order given, so "-c a.conf -c b.conf" runs two full passes. If no
     * option is given, nothing is processed and the program still exits with status 0.
     */
    public static void main(String[] args) {
		
		try {
			// In "c:h", -c takes an argument and -h does not. With opterr off, getopt prints
			// nothing itself and returns '?' for an unknown option, which the default branch then
			// reports.
			Getopt options = new Getopt("CosmicRayEMailParser", args, "c:h");
			options.setOpterr(false);
			int c;
			while((c=options.getopt())!= -1) {
				switch(c) {
				    case 'c':
				    	String configurationFile = options.getOptarg();
				    	CosmicRayEmailProcessor parseCosmicRayEmails = new CosmicRayEmailProcessor(configurationFile);
				    	parseCosmicRayEmails.execute(null);
				    	System.out.println("Parsing Cosmic Ray EMails finished");
				    break;
					case 'h':
						printUsage();
					break;
					default:
						System.out.println("Unknown program option '"+(char)c+"'");
						printUsage();
				}   
			}
			// This is reached only if every pass succeeds. After an exception the stack trace is
			// printed and main returns without calling exit.
			System.exit(0);
			
		}catch(Exception e) {
			System.out.println("Error: "+e);
			e.printStackTrace();
		}
	}
    
    /**
     * Builds the processor from a thread schedule and a Hibernate session instead of a
     * configuration file.
     */
    public CosmicRayEmailProcessor(ThreadSchedule threadSchedule,Session session) throws Exception{
		super(threadSchedule,session);
	}
    
    /**
     * Used by main; takes the path given with -c.
     */
    public CosmicRayEmailProcessor(String configFile)throws Exception{
    	super(configFile);
    }

    /**
     * Each message array holds one entry per language, marked by a "DE%" or "EN%" prefix. $1 marks
     * where the argument passed to LanguageHandler.getString is placed.
     */
    private static final String[] skipWrongLengthWarnMsg1 = {	"DE%Überspringe E-Mail Anhang mit Länge $1 bytes.",
    																				"EN%Skipping attachment with length $1 bytes."};

    private static final String[] fileWrittenMsg0 = {"DE%Ausgabedatei $1 geschrieben.",
    																"EN%Output file $1 written."};
    private static final String[] fileDeletedMsg1 = {"DE%Datei $1 wird gelöscht.",
    																"EN%File $1 will be deleted."};
    private static final String[] fileWriteError0 = {"DE%Kann Daten nicht in Datei speichern.",
                                                                                            "EN%Cannot write data to file."};
    private static final String[] generalErrorMsg0 = {	"DE%Fehler bei der Verarbeitung der Cosmic-Ray E-Mails",
                                                                                             "EN%Error parsing Cosmic-Ray E-Mails."};
        
  /**
   * The whole message text is parsed again for each attachment, so every attachment of one message
   * gets the same session fields. Text-parsing errors occur outside the try block and propagate to
   * the caller. Errors while decoding or writing are logged instead.
   */
  protected void parseMail(Message message) throws Exception{
    		String messageText = eMailReceiver.getMessageText(message);
    		List<LockedFile> attachmentFiles = eMailReceiver.saveAttachments(message,this.getOutputDirectory());
    		// A null list means there is nothing to process; an empty list simply skips the loop.
    		if(attachmentFiles == null)return;
    		Iterator fileIterator = attachmentFiles.iterator();
    		while(fileIterator.hasNext()){
    			LockedFile fileAttachment = (LockedFile) fileIterator.next();
    			fileAttachment.lockFile();
    	// Extract all data for writing to new ASCII file
     			String momsn = "null";
     			String mtmsn = "null";
     			String timestampString = "null";
     			String date = "null";
     			int nBytes = 0;
     			String lat = "null";
     			String lon = "null";
     			String cepradius = "null";
     			String status = "null";

     			BufferedWriter outBuf = null;

     			// Collapses pairs of spaces, removes carriage returns and folds doubled newlines,
     			// so split(" ") finds each field at a fixed token position. For example, "Jan  15"
     			// becomes "Jan 15".
     			String[] lines = messageText.replace("  "," ").replace("\r","").replace("\n\n","\n").split("\n");
     			// The size line is found by its "(bytes):" label, and the number after ": " is
     			// parsed. A non-numeric value throws NumberFormatException out of parseMail.
     			for (String line : lines) {
                    if (line.toLowerCase().contains("(bytes):")) {
                            String[] sp = line.split(": ");
                            nBytes = Integer.parseInt(sp[1].trim());
                    }
     			}
     			// The else-if order decides which key wins when a line contains more than one. For
     			// example, a line with both "momsn" and "location" is read only as momsn.
     			for (String line : lines) {
                    if (line.toLowerCase().contains("momsn")) {
                            String[] sp = line.split(": ");
                            momsn = sp[1].trim();
                    } else if (line.toLowerCase().contains("mtmsn")) {
                            String[] sp = line.split(": ");
                            mtmsn = sp[1].trim();
                    } else if (line.toLowerCase().contains("session status")) {
                            String[] sp = line.split(": ");
                            // Keeps only the text before " - ", so "OK - text" yields the status
                            // "OK".
                            String[] sp1 = sp[1].split(" - ");
                            status = sp1[0].trim();
                    } else if (line.toLowerCase().contains("radius")) {
                            // This line uses " = " rather than ": " as its separator.
                            String[] sp = line.split(" = ");
                            cepradius = sp[1].trim();
                    } else if (line.toLowerCase().contains("location")) {
                            String[] sp = line.split(": ");
                            // Takes the third and sixth space-separated tokens after ": " as lat
                            // and lon, so the line's word layout must not change.
                            String[] sp1 = sp[1].split(" ");
                            lat = sp1[2];
                            lon = sp1[5];
                    } else if (line.toLowerCase().contains("time of")) {
                            String[] sp = line.split(": ");
                            // The tokens are expected as weekday, month, day, time, year. For
                            // example, "Mon Jan 15 12:34:56 2018" gives date "2018-01-15" and
                            // timestamp "2018-01-15T12:34:56Z".
                            String[] sp1 = sp[1].split(" ");
                            date = null;
                            // matches with a plain word succeeds only on an exact match, so
                            // "January" falls through to the unknown-month exception.
                            if (sp1[1].matches("Jan")) {
                                    date = sp1[4] + "-01-" + sp1[2];
                            } else if (sp1[1].matches("Feb")) {
                                    date = sp1[4] + "-02-" + sp1[2];
                            } else if (sp1[1].matches("Mar")) {
                                    date = sp1[4] + "-03-" + sp1[2];
                            } else if (sp1[1].matches("Apr")) {
                                    date = sp1[4] + "-04-" + sp1[2];
                            } else if (sp1[1].matches("May")) {
                                    date = sp1[4] + "-05-" + sp1[2];
                            } else if (sp1[1].matches("Jun")) {
                                    date = sp1[4] + "-06-" + sp1[2];
                            } else if (sp1[1].matches("Jul")) {
                                    date = sp1[4] + "-07-" + sp1[2];
                            } else if (sp1[1].matches("Aug")) {
                                    date = sp1[4] + "-08-" + sp1[2];
                            } else if (sp1[1].matches("Sep")) {
                                    date = sp1[4] + "-09-" + sp1[2];
                            } else if (sp1[1].matches("Oct")) {
                                    date = sp1[4] + "-10-" + sp1[2];
                            } else if (sp1[1].matches("Nov")) {
                                    date = sp1[4] + "-11-" + sp1[2];
                            } else if (sp1[1].matches("Dec")) {
                                    date = sp1[4] + "-12-" + sp1[2];
                            } else {
                                    throw new Exception("Unknown Month " + sp1[1] + " in Date.");
                            }
                            // Constructing a DateTime is used only to check the string. A parse
                            // failure is rethrown with the offending text.
                            try {
                                timestampString = date + "T" + sp1[3] + "Z";
                                new DateTime(timestampString);
                            } catch (Exception e) {
                                    throw new Exception("Cannot convert string " + timestampString + " to datetime.");
                            }
                    }
     			}
     			// Check if attachment has right format:
     			if (nBytes == 0 || nBytes > 200) {
     				logging.info(LanguageHandler.getString(skipWrongLengthWarnMsg1,nBytes));
     				fileAttachment.delete(); // we don't need this file
     				return;
     			}

     	    	FileInputStream fAttachment = null;
     	    	List<RowData> rows = new ArrayList<RowData>();
     	    	LockedFile fout = null;
     	    	
     	    	try{
     	    		fAttachment  = new FileInputStream(fileAttachment);

     			/*
     			 *
     			 * Decode the records according to nBytes
     			 *
     			 */
     				if ((nBytes % 8) == 0 && nBytes < 100) {
     					byte buffer[] = new byte[8];

     					// Each read fills up to one record, and the loop ends at end of file.
     					while (fAttachment.read(buffer) != -1) {
     						RowData rowData = new RowData();
     						// Byte 3 packs the time of day: the top five bits go to the hour field
     						// and the low three bits times 8 to the minute field. For example,
     						// 0x5B gives 88/8 = 11 and 3*8 = 24, so "T11:24:00Z". The values are
     						// not zero-padded.
     						short mm = (short) ((buffer[3] & 0xff) & 0xf8);
     						mm = (short) (mm / 8);
     						short ss = (short) ((buffer[3] & 0x7) * 8);
    						String stamp = date + "T" + mm + ":" + ss + ":00Z";
    						rowData.timestamp = new DateTime(stamp);
     						// Pressure is a little-endian 16-bit value scaled by 0.1. For example,
     						// byte1 = 39 and byte0 = 16 give 0.1 * (9984 + 16) = 1000.0.
     						rowData.pressure = new Float(0.1 * (256 * unsignedByteToInt(buffer[1])+ unsignedByteToInt(buffer[0]))).toString();
     						// Temperature keeps the byte's sign, so 0xF6 is written as -10.
     						rowData.temperature = new Short(buffer[2]).toString();
     						rowData.humidity = new Integer((short) buffer[4] & 0xff).toString();
     						rowData.voltage = new Float(0.1f *  unsignedByteToInt(buffer[5])).toString();
     						rowData.epithermal = new Integer( 256 * unsignedByteToInt(buffer[7]) + unsignedByteToInt(buffer[6])).toString();
     						String bytes = new String("");
     						for (byte b: buffer)
     							bytes += (short) b + " ";
     						rowData.bytes = bytes; 
     						rows.add(rowData);
     					}
     				}
     				else if ((nBytes % 10) == 0 && nBytes < 100) {
     					byte buffer[] = new byte[10];

     					while (fAttachment.read(buffer) != -1) {
     						RowData rowData = new RowData();
     						short mm = (short) ((buffer[3] & 0xff) & 0xf8);
     						mm = (short) (mm / 8);
     						short ss = (short) ((buffer[3] & 0x7) * 8);
    						String stamp = date + "T" + mm + ":" + ss + ":00Z";
    						rowData.timestamp = new DateTime(stamp);
     						rowData.pressure = new Float(0.1 * (256 * unsignedByteToInt(buffer[1])+ unsignedByteToInt(buffer[0]))).toString();
     						rowData.temperature = new Short(buffer[2]).toString();
     						rowData.humidity = new Integer((short) buffer[4] & 0xff).toString();
     						rowData.voltage = new Float(0.1f *  unsignedByteToInt(buffer[5])).toString();
     						rowData.epithermal = new Integer( 256 * unsignedByteToInt(buffer[7]) + unsignedByteToInt(buffer[6])).toString();
     						// The 10-byte layout adds a little-endian count in bytes 8 and 9.
     						rowData.slow = new Integer( 256 * unsignedByteToInt(buffer[9]) + unsignedByteToInt(buffer[8])).toString();
     						String bytes = new String("");
     						for (byte b: buffer)
     							bytes += (short) b + " ";
     						rowData.bytes = bytes; 
     						rows.add(rowData);
     					}
     				}
     				else if ((nBytes % 13) == 0 && nBytes < 100) {
     					byte buffer[] = new byte[13];

     					while (fAttachment.read(buffer) != -1) {
     						RowData rowData = new RowData();
    						// This layout has no time byte, so every record gets the session
    						// timestamp. If the text had no time line, that is the string "null",
    						// which DateTime is then asked to parse.
    						rowData.timestamp = new DateTime(timestampString);
     						rowData.pressure = new Float(0.1 * (256 * unsignedByteToInt(buffer[1])+ unsignedByteToInt(buffer[0]))).toString();
     						rowData.temperature = new Short(buffer[2]).toString();
     						rowData.humidity = new Integer((short) buffer[3] & 0xff).toString();
     						rowData.voltage = new Float(0.1f *  unsignedByteToInt(buffer[4])).toString();
     						rowData.epithermal = new Integer( 256 * unsignedByteToInt(buffer[6]) + unsignedByteToInt(buffer[5])).toString();
     						rowData.slow = new Integer( 256 * unsignedByteToInt(buffer[8]) + unsignedByteToInt(buffer[7])).toString();
     						rowData.elapsed1 = new Integer( 256 * unsignedByteToInt(buffer[10]) + unsignedByteToInt(buffer[9])).toString();
     						rowData.elapsed2 = new Integer( 256 * unsignedByteToInt(buffer[12]) + unsignedByteToInt(buffer[11])).toString();
     						String bytes = new String("");
     						for (byte b: buffer)
     							bytes += (short) b + " ";
     						rowData.bytes = bytes; 
     						rows.add(rowData);
     					}
     				}
     				else {
     					// unsupported record length
     					logging.warn(LanguageHandler.getString(skipWrongLengthWarnMsg1, nBytes));
     					fileAttachment.delete(); // we don't need this file
     					return;
     				}
     					// The output goes beside the attachment, with ".sbd" in the path replaced
     					// by ".asc".
     					fout = new LockedFile(fileAttachment.getAbsolutePath().replace(".sbd", ".asc"));
     					try{
     		    			outBuf = new BufferedWriter(new FileWriter(fout));
     		    			//Write the Header
     		    			outBuf.write("momsn, timestamp, timestampsession, status, mtmsn, lon, lat, cepradius, pressure, temperature, humidity, voltage, epicount, slow/elapsed, elapsed1, elapsed2, bytes"+System.getProperty("line.separator"));
     		    			// Session fields are repeated on every row. Fields a layout does not
     		    			// fill keep their "null" default.
     		    			for(RowData row : rows){
     		    				//write the value in a CSV file format
     		    	    		outBuf.write(momsn +"," +
     		    	    				row.timestamp.toString() +"," +       
     		    	    				timestampString + "," +
     		    	    				status +"," +
     		    	    				mtmsn +"," +
     		    	                       lon + "," +
     		    	                       lat + "," +
     		    	                       cepradius + "," +
     		    	                       row.pressure+ "," +
     		    	                       row.temperature + ","+
     		    	                       row.humidity + ","+
     		    	                       row.voltage + ","+
     		    	                       row.epithermal + ","+
     		    	                       row.slow + ","+
     		    	                       row.elapsed1 + ","+
     		    	                       row.elapsed2 + ","+
     		    	                       row.bytes +
     		    	    				System.getProperty("line.separator"));
     		
     		    			}
     		    			// This is logged while the data may still be in outBuf's buffer; the
     		    			// file is complete only once the finally block closes the writer.
     		    			logging.info(LanguageHandler.getString(fileWrittenMsg0, fout));
     		        			// delete the original file
     		    			fileAttachment.delete();
     		    			logging.debug(LanguageHandler.getString(fileDeletedMsg1,fileAttachment.getName()));
     		    		}catch(Exception e){
     		    			e.printStackTrace();
     						// This exception is caught by the outer catch, which only logs it, so
     						// write errors do not leave parseMail.
     						throw new Exception(LanguageHandler.getString(fileWriteError0));
     					}
     			}
     			catch(Exception e){
     				e.printStackTrace();
     				logging.error(LanguageHandler.getString(generalErrorMsg0));
     			}finally{
     	    		// The streams are closed in order inside one try. A null stream throws there,
     	    		// so the remaining closes are skipped and the exception is swallowed.
     	    		try{
     	    			fAttachment.close();
     	    			outBuf.close();
     	    			fout.close();
     	    		}catch(Exception e){}
     	    	}
    		}
    		
    }
  
    /**
     * Masks the sign extension away, giving a value from 0 to 255. For example, (byte) 0xF0, which
     * is -16, becomes 240.
     */
    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
  
  /**
   * Holds one decoded record as ready-to-print strings, plus its timestamp.
   */
  public static class RowData {

      DateTime timestamp;
      /**
       * The literal "null" defaults make unset columns print as null in the CSV. timestamp has no
       * default, but each decoding branch sets it.
       */
      String pressure	= "null";
      String temperature= "null";
      String humidity	= "null";
      String voltage		= "null";
      String epithermal	= "null";
      String slow			= "null";
      String elapsed1	= "null";
      String elapsed2	= "null";
      String bytes		= "null";
      
      public RowData(){
      }

      /**
       * Sets every field at once, in the same order as the CSV columns after the session fields.
       */
      public RowData(DateTime timestamp
            , String pressure
            , String temperature
            , String humidity
            , String voltage
            , String epithermal
            , String slow
            , String elapsed1
            , String elapsed2
            , String bytes) {

          this.timestamp = timestamp;
          this.pressure = pressure;
          this.temperature = temperature;
          this.humidity = humidity;
          this.voltage = voltage;
          this.epithermal = epithermal;
          this.slow = slow;
          this.elapsed1 = elapsed1;
          this.elapsed2 = elapsed2;
          this.bytes = bytes;
      }
      
  }

}
