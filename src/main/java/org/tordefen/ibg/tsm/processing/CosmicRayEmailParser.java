/*
 * Turns e-mails from cosmic ray stations into comma-separated .asc files. main reads a -c
 * configuration path and runs execute(null), and parseMail handles each message. For every saved
 * attachment, parseMail reads session fields (momsn, mtmsn, status, location, CEP radius, session
 * time and payload length) from the message body. It then decodes the binary attachment into
 * fixed-size records, with the record size chosen by that length, and writes all rows with the
 * session fields to a file whose path swaps .sbd for .asc before deleting the attachment. A length
 * of zero, above 200, or matching no record size deletes the attachment without output.
 */
package org.tordefen.ibg.tsm.processing;

import gnu.getopt.Getopt;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;

import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.odm.tables.threads.ThreadSchedule;
import org.hibernate.Session;
import org.joda.time.DateTime;

public class CosmicRayEmailParser extends EMailParser {

	/**
	 * Prints the option summary to standard output; called for -h and for any unrecognized option.
	 */
	private static void printUsage() 
	{
		String usage = "\n";
		usage += "  usage: java JARCLASSNAME org.tordefen.ibg.dataimport.processing.CosmicRayEMailParser OPTION\n";
		usage += "\n";
		usage += "  E-Mail Parser\n";
		usage += "  Parses E-Mails from a Cosmic Ray stations from a given IMAP account to files.\n";
		usage += "  For bug-reports and review send an email to support@tsm.example\n";
		usage += "  \n";
		usage += "  OPTIONS \n";
		usage += "  -h                                      print this help \n"; 
		usage += "  -c, --config=FILE                       name of configuration file\n"; 
		System.out.print(usage);
	}
	
	public static void main(String[] args) 
	{
		
		try 
		{
	         // Option string "c:h" means -c takes an argument and -h does not; setOpterr(false)
	         // silences Getopt's own error output, so the default case reports unknown options
	         // instead.
	         Getopt options = new Getopt("CosmicRayEMailParser", args, "c:h");
	         options.setOpterr(false);
	         int c;
	         while((c = options.getopt()) != -1) 
	         {
	             switch(c) 
	             { 
	                 case 'c':
	                	 String configurationFile = options.getOptarg();
	                	 // Each -c occurrence builds its own parser and runs a complete pass, so
	                	 // repeating -c processes several configurations in turn.
	                	 CosmicRayEmailParser parseCosmicRayEmails = new CosmicRayEmailParser(configurationFile);
	                	 parseCosmicRayEmails.execute(null);
	                	 System.out.println("Parsing Cosmic Ray EMails finished");
	                	 break;
	                 case 'h':
	                	 printUsage();
	                	 break;
	                 default:
	                	 System.out.println("Unknown program option '" + ((char) c) + "'");
	                	 printUsage();
	             }
	         }
	         
	         // Exit status 0 is reached only when no exception escapes; on an exception the stack
	         // trace is printed and main returns normally.
	         System.exit(0);
	         
		}
		catch (Exception e) 
		{
			System.out.println("Error: " + e);
			e.printStackTrace();
		} 

	}
	
	/**
	 * Both constructors hand their arguments to EMailParser unchanged; this class adds no state of
	 * its own.
	 */
	public CosmicRayEmailParser(ThreadSchedule threadSchedule, Session session) throws Exception {
		super(threadSchedule, session);
	}
	
	public CosmicRayEmailParser(String configFile) throws Exception {
		super(configFile);
	}
	
	/**
	 * The body is parsed again for each attachment, since the same session fields apply to every
	 * attachment of a message. Returns at once when saveAttachments yields null.
	 */
	protected void parseMail(Message message) throws Exception {
		String bodyText = eMailReceiver.getMessageText(message);
		
		List<LockedFile> attachmentFiles = eMailReceiver.saveAttachments(message, getOutputDirectory());
		if (attachmentFiles == null)
			return;
		
		for (LockedFile file : attachmentFiles) {
			file.lockFile();
			
			// Fields default to the literal text "null", which is what appears in the output when
			// the body lacks the matching line.
			String momsn = "null";
			String mtmsn = "null";
			String dateTimeString = "null";
			String date = "null";
			int nBytes = 0;
			String lat = "null";
			String lon = "null";
			String cepradius = "null";
			String status = "null";

			BufferedWriter outBuf = null;
			
			// Normalizes the body before splitting: each pair of spaces becomes one, carriage
			// returns are dropped and double newlines collapse, so label and value are separated
			// by ": " for the splits below.
			String[] rows = bodyText.replace("  ", " ").replace("\r", "").replace("\n\n", "\n").split("\n");

			// Parse text for nBytes
			for (String s : rows) {
				// The byte count is read in its own pass first; a later matching line overrides an
				// earlier one, and a non-numeric value throws NumberFormatException out of
				// parseMail.
				if (s.toLowerCase().contains("(bytes):")) {
					String[] sp = s.split(": ");
					nBytes = Integer.parseInt(sp[1].trim());
				}
			}
			
			// Parse text for 
			// - momsn
			// - mtmsn
			// - date
			// - lat
			// - lon
			// - cepradius
			// - status
			
			for (String s : rows) {
				// set header value
				if (s.toLowerCase().contains("momsn")) {
					// The else-if order decides which field a line feeds when it contains several
					// keywords; matching is case-insensitive through toLowerCase.
					String[] sp = s.split(": ");
					momsn = sp[1].trim();
				}
				else if (s.toLowerCase().contains("mtmsn")) {
					String[] sp = s.split(": ");
					mtmsn = sp[1].trim();
				}
				else if (s.toLowerCase().contains("session status")) {
					String[] sp = s.split(": ");
					String[] sp1 = sp[1].split(" - ");
					status = sp1[0].trim();
				}
				else if (s.toLowerCase().contains("radius")) {
					// Only this field uses " = " as its separator.
					String[] sp = s.split(" = ");
					cepradius = sp[1].trim();
				}
				else if (s.toLowerCase().contains("location")) {
					String[] sp = s.split(": ");
					// The location value is split on single spaces and tokens 2 and 5 are taken as
					// latitude and longitude, so the value needs at least six tokens.
					String[] sp1 = sp[1].split(" ");
					lat = sp1[2];
					lon = sp1[5];
				}
				else if (s.toLowerCase().contains("time of")) {
					String[] sp = s.split(": ");
					// Tokens are expected as weekday, month abbreviation, day, time, year; the
					// month name is mapped to a two-digit number and the date built as
					// year-MM-day.
					String[] sp1 = sp[1].split(" ");
					
					date = null;
					if (sp1[1].matches("Jan")) {
						date = sp1[4] + "-01-" + sp1[2];
					}
					else if (sp1[1].matches("Feb")) {
						date = sp1[4] + "-02-" + sp1[2];
					}
					else if (sp1[1].matches("Mar")) {
						date = sp1[4] + "-03-" + sp1[2];
					}
					else if (sp1[1].matches("Apr")) {
						date = sp1[4] + "-04-" + sp1[2];
					}
					else if (sp1[1].matches("May")) {
						date = sp1[4] + "-05-" + sp1[2];
					}
					else if (sp1[1].matches("Jun")) {
						date = sp1[4] + "-06-" + sp1[2];
					}
					else if (sp1[1].matches("Jul")) {
						date = sp1[4] + "-07-" + sp1[2];
					}
					else if (sp1[1].matches("Aug")) {
						date = sp1[4] + "-08-" + sp1[2];
					}
					else if (sp1[1].matches("Sep")) {
						date = sp1[4] + "-09-" + sp1[2];
					}
					else if (sp1[1].matches("Oct")) {
						date = sp1[4] + "-10-" + sp1[2];
					}
					else if (sp1[1].matches("Nov")) {
						date = sp1[4] + "-11-" + sp1[2];
					}
					else if (sp1[1].matches("Dec")) {
						date = sp1[4] + "-12-" + sp1[2];
					}
					else {
						// An unrecognized month aborts the whole message.
						throw new Exception("Unknown Month " + sp1[1] + " in Date.");
					}

					
					try {
						// Joins date and time with T and a Z suffix; constructing a DateTime
						// parses it as ISO 8601, so a malformed value is reported together with
						// the built string.
						dateTimeString = date + "T" + sp1[3] + "Z";
						// validates the resulting timestamp
						new DateTime( dateTimeString );
					}
					catch (Exception e) {
						throw new Exception("Cannot convert string " + dateTimeString + " to datetime.");
					}

				}
			}
			
			// Zero means no byte-count line was found. The return leaves parseMail, so attachments
			// after this one in the list are not visited.
			if (nBytes == 0 || nBytes > 200) {
				logger.info("Skipping and/or deleting mail attchment with length " + nBytes + ".");
				file.delete();
				return;
			}
			
			FileInputStream in = null;
			List<RowData> byteData = new ArrayList<RowData>();
			LockedFile outFile = null;
			try {

				// Load data
				
				in = new FileInputStream(file);

				
				// 8*N bytes
				
				if (nBytes % 8 == 0 && nBytes < 100) {
					// Record size follows the reported length: 8 is tried before 10 and 13, so a
					// length such as 40, divisible by both 8 and 10, uses the 8-byte layout. Only
					// lengths under 100 are decoded.
					byte[] arr = new byte[8];
	
					// Reads record by record until end of file, so the number of rows follows the
					// file contents rather than nBytes.
					while (in.read(arr) != -1) {
						RowData rowData = new RowData();
	
						// Header Start (expect Header as text)
	
						short hb = arr[3];
						// Byte 3 holds the time of day: its top five bits are the hour and its low
						// three bits count eight-minute steps. For 0x9B (155): 155 & 0xF8 = 152,
						// /8 = 19; 155 & 0x07 = 3, *8 = 24, giving 19:24.
						short h = (short)(hb & 0xFF);
						
						short hour   = (short) (((1*(h & 0xF8)/8) & 0x1F));
						short minute = (short) (((8*(h & 0x07)/1) & 0x3F));
						
						// The date comes from the session time line, so rows of one attachment
						// share the session's date.
						String dt = date + "T" + hour + ":" + minute + ":00Z";
						
						// Pressure below is a little-endian 16-bit value in tenths, e.g. bytes
						// 0x10, 0x27 give 39*256+16 = 10000, i.e. 1000.0; temperature stays
						// signed, humidity and voltage are unsigned, voltage in tenths.
						rowData.timestamp = new DateTime(dt);
						
					    // End Header
	
						// pressure
	
						rowData.pressure = new Float(0.1*(256*unsignedByteToInt(arr[1])+ unsignedByteToInt(arr[0]))).toString();
	
						// temperature
						rowData.temperature = new Short((short) arr[2]).toString();
	
						// humidity
						rowData.humidity = new Integer(((short) arr[4]) & 0xFF).toString();
	
						// voltage
						rowData.voltage = new Float(0.1f*unsignedByteToInt(arr[5])).toString();
	
						// epicount
						rowData.epithermal = new Integer(256*unsignedByteToInt(arr[7])+unsignedByteToInt(arr[6])).toString();
							
						// Keeps the raw record as signed decimal bytes separated by spaces, so
						// 0xFF appears as -1.
						String txtbuf = new String("");
						
						for(byte b : arr)
							txtbuf += (short)b + " ";
						
						rowData.bytes = txtbuf;
						
						byteData.add(rowData);
					}
				}
	
				// 10*N bytes
	
				else if (nBytes % 10 == 0 && nBytes < 100) {
					// Same layout as the 8-byte record plus bytes 8 and 9, a little-endian count
					// stored in slow.
					byte[] arr = new byte[10];
	
					while (in.read(arr) != -1) {
						RowData rowData = new RowData();
	
						// Header Start (expect Header as text)
	
						short hb = arr[3];
						short h = (short)(hb & 0xFF);
						
						short hour   = (short) (((1*(h & 0xF8)/8) & 0x1F));
						short minute = (short) (((8*(h & 0x07)/1) & 0x3F));
						
						String dt = date + "T" + hour + ":" + minute + ":00Z";
						
						rowData.timestamp = new DateTime(dt);
						
					    // End Header
	
						// pressure
	
						rowData.pressure = new Float(0.1*(256*unsignedByteToInt(arr[1])+ unsignedByteToInt(arr[0]))).toString();
	
						// temperature
						rowData.temperature = new Short((short) arr[2]).toString();
	
						// humidity
						rowData.humidity = new Integer(((short) arr[4]) & 0xFF).toString();
	
						// voltage
						rowData.voltage = new Float(0.1f*unsignedByteToInt(arr[5])).toString();
	
						// epicount
						rowData.epithermal = new Integer(256*unsignedByteToInt(arr[7])+unsignedByteToInt(arr[6])).toString();
						
						// slow
						rowData.slow = new Integer(256*unsignedByteToInt(arr[9])+unsignedByteToInt(arr[8])).toString();
							
						String txtbuf = new String("");
						
						for(byte b : arr)
							txtbuf += (short)b + " ";
						
						rowData.bytes = txtbuf;
						
						byteData.add(rowData);
					}
				}
				
				// normal operation
	
				else if (nBytes % 13 == 0 && nBytes < 100) {
					
					byte[] arr = new byte[13];
	
					while (in.read(arr) != -1) {
						RowData rowData = new RowData();
	
						// 13-byte records carry no time byte, so every row takes the session
						// timestamp; humidity onward shift down one byte, and bytes 9 to 12 add
						// two little-endian elapsed counters.
						rowData.timestamp = new DateTime(dateTimeString);

						// pressure
	
						rowData.pressure = new Float(0.1*(256*unsignedByteToInt(arr[1])+ unsignedByteToInt(arr[0]))).toString();
	
						// temperature
						rowData.temperature = new Short((short) arr[2]).toString();
	
						// humidity
						rowData.humidity = new Integer(((short) arr[3]) & 0xFF).toString();
	
						// voltage
						rowData.voltage = new Float(0.1f*unsignedByteToInt(arr[4])).toString();
	
						// epicount
						rowData.epithermal = new Integer(256*unsignedByteToInt(arr[6])+unsignedByteToInt(arr[5])).toString();
						
						// slow
						rowData.slow = new Integer(256*unsignedByteToInt(arr[8])+unsignedByteToInt(arr[7])).toString();
						
						// elapsed1
						rowData.elapsed1 = new Integer(256*unsignedByteToInt(arr[10])+unsignedByteToInt(arr[9])).toString();
						
						// elapsed2
						rowData.elapsed2 = new Integer(256*unsignedByteToInt(arr[12])+unsignedByteToInt(arr[11])).toString();
						
						String txtbuf = new String("");
						
						for(byte b : arr)
							txtbuf += (short)b + " ";
						
						rowData.bytes = txtbuf;
						
						byteData.add(rowData);
					}
				}
				
				else {
					// Lengths from 100 to 200, or below 100 but not a multiple of 8, 10 or 13, end
					// here: the attachment is deleted and parseMail returns.
					logger.info("Attachment with length " + nBytes + " not processed");
					file.delete();
					return;
				}
				
				
				// Write data
				
				outFile = new LockedFile(file.getAbsolutePath().replace(".sbd", ".asc"));
				try {
					outBuf = new BufferedWriter(new FileWriter(outFile));
					// Header and rows have the same 17 comma-separated columns in the same order;
					// lon precedes lat, and 8-byte rows print null for slow, elapsed1 and
					// elapsed2.
					outBuf.write("momsn, timestamp, timestampsession, status, mtmsn, lon, lat, cepradius, pressure, temperature, humidity, voltage, epicount, slow/elapsed, elapsed1, elapsed2, bytes" + System.getProperty("line.separator"));
					for (RowData d : byteData)
					outBuf.write(momsn + "," +
							     d.timestamp.toString() + "," +
							     dateTimeString + "," +
							     status +"," +
							     mtmsn + "," +
							     lon + "," +
							     lat + "," +
							     cepradius + "," +
							     d.pressure + "," +
							     d.temperature + "," +
							     d.humidity + "," +
							     d.voltage + "," +
							     d.epithermal + "," +
							     d.slow + "," +
							     d.elapsed1 + "," +
							     d.elapsed2 + "," +
								 d.bytes +
								 System.getProperty("line.separator"));
				
					logger.info("Output file " + outFile + " written");
					// The source attachment is deleted only after all rows are written.
					file.delete();
					logger.debug("File " + file.getName() + " is or will be deleted.");
				}
				catch (Exception e2) {
					e2.printStackTrace();
					// Write failures surface as a generic exception, which the outer handler
					// prints and rethrows.
					throw new Exception("Cannot write data to file.");
				}
				
			} 
			catch (Exception e1) {
				e1.printStackTrace();
				System.err.println("Error");
				throw e1;
			} 
			finally {
	
				try {
					// Closing errors are ignored; in, outBuf and outFile are closed in that order
					// within one try.
					in.close();
					outBuf.close();
					outFile.close();
				} catch (Exception e) {
				}
			}
			
		}
	}

	// Helper method for getting the byte as an integer value
	public static int unsignedByteToInt(byte b) {
	    // Masks off sign extension, so byte -1 becomes 255.
	    return (int) b & 0xFF;
	}

	/**
	 * One decoded record; fields other than timestamp default to the text "null" so unfilled
	 * columns print that literal.
	 */
	public static class RowData {
		DateTime timestamp;
		String pressure    = "null";
		String temperature = "null";
		String humidity    = "null";
		String voltage     = "null";
		String epithermal  = "null";
		String slow        = "null";
		String elapsed1    = "null";
		String elapsed2    = "null";
		String bytes       = "null";
		
		public RowData() {
			
		}
		
		/**
		 * Field-by-field constructor; parseMail itself uses the no-argument form and assigns
		 * fields directly.
		 */
		public RowData(DateTime timestamp, String pressure, 
				String temperature, String humidity, 
				String voltage, String epithermal, 
				String slow, String elapsed1, 
				String elapsed2, String bytes) {
			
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
