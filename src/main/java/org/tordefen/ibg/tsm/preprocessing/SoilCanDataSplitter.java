package org.tordefen.ibg.tsm.preprocessing;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.writer.ASCIIWriter;
import org.tordefen.ibg.tsm.Messages;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Preprocessor plugin for splitting up a SoilCan data file into several
 * single text files.
 */
public class SoilCanDataSplitter implements IPreprocessor {

	/**
	 * Set from the "Job:" line of a section header with underscores removed. It is kept on the
	 * instance, so a later section or file without its own "Job:" line reuses the previous value
	 * in its file names.
	 */
	private String jobName = null;

	// Date format of the time stamps in the data file
	private DateTimeFormatter dateTimeFormatter = DateTimeFormat
			.forPattern("YYYY/MM/dd HH:mm:ssZ");

	private String[] errorCreateWritersMsg = {
			"DE%Probleme beim Erstellen der Teildateien",
			"EN%Problems creating splitted files" };

	private String[] errorProcessingMsg = {
			"DE%Fehler beim Aufteilen der SoilCan Waagedatendatei $1",
			"EN%Problems splitting soilCan scale data file $1" };

	private String[] unrecognizedColumnNameMsg = {
			"DE%Kann Spaltenname $1 keinem Lysimeter zuordnen",
			"EN%Cannot assign column name $1 to a lysimeter" };

	/**
	 * Splits a SoilCan data file: an ASCII dump of the binary file (.dbd) is written out section by section as
	 * text files {@code <job>-<section>[-<station>]_<name>.txt}; any other file, such as the .dad output of the
	 * DBD converter, is split by lysimeter (see {@link #processLysimeterSections(LockedFile)}).
	 * {@inheritDoc}
	 */
	@Override
	public boolean process(LockedFile file) throws Exception {
		
		// Without a "." lastIndexOf gives -1, so the extension becomes the whole name.
		String fileName = file.getName();
		String extension = fileName.substring(fileName.lastIndexOf(".")+1);
		Logger logger = Logger.getRootLogger();
		
		// The check is case-sensitive: ".DBD" and all other files, such as .dad, go to the
		// lysimeter split.
		if (!extension.matches("dbd")) return processLysimeterSections(file);
		logger.info("Splitting SoilCan data file "+file.getName());
		
		ASCIIReader reader = new ASCIIReader(file, ",");
		String parent = file.getParent()+System.getProperty("file.separator");
		String originalFileName = null;	
		
		try {
			String[] l = null;
			
			// Each section handler reads up to the next "DTDT" line and returns it, so one pass
			// can chain from section 1 to 2 to 3. A null return means end of file and stops the
			// loop.
			while ((l = reader.getNextRow()) != null) {
				if (l == null || l.length == 0) continue;
				
				// This line has to come before the first section, because the output names of
				// every section are built from it.
				if (l[0].contains("File name:"))
					originalFileName = l[0].replace("File name:", "").trim();

				if (l[0].contains("DTDT #1 start"))
					l = this.processSectionType1(1, reader, parent, originalFileName);
				if (l == null) break;

				if (l[0].contains("DTDT #2 start"))
					l = this.processSectionType2(2, reader, parent, originalFileName);
				if (l == null) break;
				
				if (l[0].contains("DTDT #3 start"))
					l = this.processSectionType2(3, reader, parent, originalFileName);	
			}

			// The input is deleted only after every section is written. On failure it is only
			// closed and stays in place.
			file.delete();
			reader.close();
			logger.info("SoilCan log file "+fileName+" splitted successfully and deleted");
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			reader.closeOnError();
			file.close();
			throw new Exception("Problems splitting SoilCan log file "+file.getName());
		}
		
	}


	/**
	 * Collects the lines before "DATA start:" as "#" header lines and writes the section to parent
	 * + job + "-1_" + name. For example, job "J_7" and file "a_b.DBD" give "J7-1_a-b.txt". Returns
	 * the next "DTDT" line, or null at end of file.
	 */
	protected String[] processSectionType1(
			int    sectionNumber, 
			ASCIIReader reader, 
			String parent, 
			String originalFileName) throws Exception {
		// A row whose first character is a digit is a data row.
		String testString = "0123456789";
		String headerBuf = new String("");
		ASCIIWriter writer = null;
		Logger logger = Logger.getRootLogger();
		String[] currentLine = null;

		try {
			while ((currentLine = reader.getNextRow()) != null) {
				if (currentLine == null || currentLine.length == 0) continue;
				
				if (!currentLine[0].contains("DATA start:")) {
					headerBuf += "#"+currentLine[0]+"\n";
					if (currentLine[0].contains("Job:"))
						jobName = currentLine[0].replace("Job:", "").replace("_", "").trim();
					continue;
				}

				String fileName = parent  + jobName + "-"+Integer.toString(sectionNumber) + "_" + 
						originalFileName.replace("_", "-").replace(".DBD", ".txt").replace(".dbd", ".txt");
				writer = new ASCIIWriter(fileName);

				writer.putRow(headerBuf);
				writer.putRow("#"+currentLine[0]);

				// data rows start with a digit, the next section starts with "DTDT"
				while ((currentLine = reader.getNextRow()) != null) {
					// Data rows are copied as they are. A "DTDT" line ends the section and goes
					// back to the caller. Any other line is kept as a "#" comment.
					if (currentLine == null || currentLine.length == 0) 
						continue;
					else if (testString.contains(currentLine[0].substring(0, 1))) 
						writer.putRow(currentLine);
					else if (currentLine[0].contains("DTDT"))
						return currentLine;
					else
						writer.putRow("#"+currentLine[0]);
				}

			}

		}
		catch (Exception e) {
			logger.error("Problems parsing Section 1");
			e.printStackTrace();
			throw e;
		}
		finally {
			writer.close();
		}
	
		return currentLine;
	}

	/**
	 * Splits a SoilCan data file by lysimeter: section 1 into {@code <station>0G_<name>.asc}, section 2 into
	 * {@code <station>0..6H_} and section 3 into {@code <station>1..6I_} files, with ISO 8601 time stamps.
	 * @param file the SoilCan data file
	 * @return true when the file is split and deleted
	 * @throws Exception if the file cannot be split
	 */
	protected boolean processLysimeterSections(LockedFile file) throws Exception {

		Logger logger = Logger.getRootLogger();
		logger.info("Splitting SoilCan data file " + file.getName());

		// Initiate ASCII reader
		ASCIIReader reader = new ASCIIReader(file, ",");

		// Get file name and parent directory for output
		String parent = file.getParent()
				+ System.getProperty("file.separator");
		// Station (WUY01, etc.) and section will be added during processing
		String fileBody = file.getName().replace("_", "").replace("DAD", "asc")
				.replace("dad", "asc");

		try {

			// Read until next actual data line or open matrix section encountered
			String[] row = null;
			// Sections are chained the same way as in process(). Section 3 reads to the end of the
			// file, so it must be the last section.
			while ((row = reader.getNextRow()) != null) {
				if ((row != null) && (row.length != 0)) {

					// process section
					if (row[0].contains("DTDT #1 start")) {
						row = processSection_G(reader, parent, fileBody);
						if (row == null) break;
					}
					if (row[0].contains("DTDT #2 start")) {
						row = processSection_H(reader, parent, fileBody);
						if (row == null) break;
					}
					if (row[0].contains("DTDT #3 start")) {
						row = processSection_I(reader, parent, fileBody);
					}

				}
			}

			// Delete original SoilCan data file
			file.delete();

			// Close reader
			reader.close();

			logger.info("SoilCan dbd file " + file.getName()
					+ " splitted successfully and deleted");

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			reader.closeOnError();
			file.close();
			throw new Exception("Problems splitting SoilCan log file "
					+ file.getName());
		}

	}

	/**
	 * Determine the column names from the header of a matrix section, which
	 * starts after a "Channel" line and ends with a "DATA" line.
	 * 
	 * @param reader
	 *            the ASCIIReader
	 * @return array of Strings containing the column names
	 * @throws Exception
	 *             if a parse error occurs
	 */
	private String[] getHeaders(ASCIIReader reader) throws Exception {
		String[] currentLine = null;
		ArrayList<String> list = new ArrayList<String>();
		while ((currentLine = reader.getNextRow()) != null) {
			if ((currentLine != null) && (currentLine.length != 0)) {
				// Every line between the "Channel" line and the "DATA" line names one column, in
				// data column order.
				if (currentLine[0].startsWith("Channel")) {
					while ((currentLine = reader.getNextRow()) != null) {
						if ((currentLine != null) && (currentLine.length != 0)) {
							if (!currentLine[0].startsWith("DATA")) {
								// Only pairs of spaces are collapsed, so a run of three or more
								// leaves empty tokens and shifts the index. Token 2 holds the
								// name, e.g. `name:"T_1_a"` becomes `T_1_a`.
								String[] parts = currentLine[0].replace("  ",
										" ").split(" ");
								list.add(parts[2].replace("name:", "").replace(
										"\"", ""));
							} else {
								return list.toArray(new String[list.size()]);
							}
						}
					}
				}
			}
		}
		// Null when no "DATA" line follows. Callers then fail on the first header access.
		return null;
	}

	/**
	 * Determine the lysimeter station from the "Job" line of a section.
	 * 
	 * @param reader
	 *            the ASCIIReader
	 * @return the station name, or null if none is found before the channel
	 *         map
	 * @throws Exception
	 *             if a read error occurs
	 */
	private String getStation(ASCIIReader reader) throws Exception {

		String[] currentLine = null;
		while ((currentLine = reader.getNextRow()) != null) {
			if ((currentLine != null) && (currentLine.length != 0)) {

				// The station code is the Job value up to its first "-", lower-cased, so "WU-…"
				// gives "WUY01". A value without "-" throws, and an unlisted code returns null,
				// which shows up as "null" in the output file names.
				if (currentLine[0].contains("Job")) {
					String jobInfo = currentLine[0].replace("Job:", "").trim();
					String stationCode = jobInfo.substring(0,
							jobInfo.indexOf("-")).toLowerCase();

					String station = null;
					if (stationCode.matches("ro")) {
						station = "ROY01";
					} else if (stationCode.matches("wu")) {
						station = "WUY01";
					} else if (stationCode.matches("sy")) {
						station = "SYY01";
					} else if (stationCode.matches("se1")) {
						station = "SEY01";
					} else if (stationCode.matches("se2")) {
						station = "SEY02";
					} else if (stationCode.matches("se3")) {
						station = "SEY03";
					} else if (stationCode.matches("se4")) {
						station = "SEY04";
					}

					return station;
				} else if (currentLine[0].contains("Channel map")) {
					return null;
				}

			}
		}

		return null;
	}

	/**
	 * Writes section 1 to the single file <station>0G_<fileBody>. A "DTDT" or "AHDR" line ends the
	 * section and is returned to the caller.
	 */
	protected String[] processSection_G(ASCIIReader reader, String parent,
			String fileBody) throws Exception {

		// Initiate ASCII output streams
		ASCIIWriter writer = null;
		try {
			// output file name
			String newFileName = parent + getStation(reader) + "0G_" + fileBody;

			// Check if output file exists and delete it
			File file = new File(newFileName);
			// An output file left by an earlier run is replaced, not appended to.
			if (file.exists()) {
				file.delete();
			}

			// Create ascii writers
			writer = new ASCIIWriter(newFileName);

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(Messages.getMessage(errorCreateWritersMsg));
		}

		try {

			// Get headers of section
			String[] headers = getHeaders(reader);

			// Write header line
			String h = "#Timestamp;" + headers[0];
			for (int i = 1; i < headers.length; i++) {
				h += ";" + headers[i];
			}
			writer.putRow(h);

			// Read until next matrix section or end of file is encountered
			String[] row = null;
			while ((row = reader.getNextRow()) != null) {
				if ((row != null) && (row.length != 0)) {

					if ((row[0].contains("DTDT")) || (row[0].startsWith("AHDR"))) {
						return row;
					} else {

						// Manipulate time stamp to meet requirements of ISO 8601
						String dateTimeString = row[0].substring(0,
								row[0].indexOf("."))
								+ "+01:00";
						DateTime dateTime = new DateTime(dateTimeFormatter
								.parseDateTime(dateTimeString));

						dateTimeString = ISODateTimeFormat.dateTime().print(
								dateTime);

						String rowText = dateTimeString;

						// Field 0 is the time stamp, so header i pairs with row field i + 1 from
						// here on.
						for (int i = 1; i < row.length; i++) {
							rowText += ";" + processString(row, i);
						}
						writer.putRow(rowText);
					}

				}
			}
			return row;

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(Messages.getMessage(errorProcessingMsg,
					reader.getFile().getName()));
		} finally {
			writer.close();
		}

	}

	protected String[] processSection_H(ASCIIReader reader, String parent,
			String fileBody) throws Exception {

		// Initiate ASCII output streams
		ASCIIWriter[] writers = new ASCIIWriter[7];
		try {
			// Get leysimeter station
			String station = getStation(reader);

			for (int i = 0; i < writers.length; i++) {
				// output file name
				String newFileName = parent + station + i + "H_" + fileBody;

				// Check if output file exists and delete it
				File file = new File(newFileName);
				if (file.exists()) {
					file.delete();
				}

				// Create ascii writers
				writers[i] = new ASCIIWriter(newFileName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(Messages.getMessage(errorCreateWritersMsg));
		}

		try {
			try {
				// list of column numbers for every lysimeter
				ArrayList<Integer> l0Data = new ArrayList<Integer>();
				ArrayList<Integer> l1Data = new ArrayList<Integer>();
				ArrayList<Integer> l2Data = new ArrayList<Integer>();
				ArrayList<Integer> l3Data = new ArrayList<Integer>();
				ArrayList<Integer> l4Data = new ArrayList<Integer>();
				ArrayList<Integer> l5Data = new ArrayList<Integer>();
				ArrayList<Integer> l6Data = new ArrayList<Integer>();

				// Get headers of section
				String[] h = getHeaders(reader);

				// Headers for output files
				String h0 = "#Timestamp";
				String h1 = "#Timestamp";
				String h2 = "#Timestamp";
				String h3 = "#Timestamp";
				String h4 = "#Timestamp";
				String h5 = "#Timestamp";
				String h6 = "#Timestamp";

				// Split up the columns per lysimeter
				for (int i = 0; i < h.length; i++) {
					// Common columns
					if (h[i].startsWith("F_") || h[i].startsWith("H_")) {
						l0Data.add(i);
						h0 += ";" + h[i];
						// Columns per leysimeter according to the lysimeter
						// number in the column name
					} else if (h[i].contains("_1_")) {
						l1Data.add(i);
						h1 += ";" + h[i];
					} else if (h[i].contains("_2_")) {
						l2Data.add(i);
						h2 += ";" + h[i];
					} else if (h[i].contains("_3_")) {
						l3Data.add(i);
						h3 += ";" + h[i];
					} else if (h[i].contains("_4_")) {
						l4Data.add(i);
						h4 += ";" + h[i];
					} else if (h[i].contains("_5_")) {
						l5Data.add(i);
						h5 += ";" + h[i];
					} else if (h[i].contains("_6_")) {
						l6Data.add(i);
						h6 += ";" + h[i];
					} else {
						throw new Exception(Messages.getMessage(
								unrecognizedColumnNameMsg, h[i]));
					}
				}

				// Write headers
				writers[0].putRow(h0);
				writers[1].putRow(h1);
				writers[2].putRow(h2);
				writers[3].putRow(h3);
				writers[4].putRow(h4);
				writers[5].putRow(h5);
				writers[6].putRow(h6);

				// Read until next matrix section or end of file is encountered
				String[] row = null;
				while ((row = reader.getNextRow()) != null) {
					if ((row != null) && (row.length != 0)) {

						// Only a "DTDT" line ends this section; unlike section 1, an "AHDR" line
						// is handled as data.
						if (row[0].contains("DTDT")) {
							return row;
						} else {
							// Manipulate time stamp to meet requirements of ISO
							// 8601
							String dateTimeString = row[0].substring(0,
									row[0].indexOf("."))
									+ "+01:00";
							DateTime dateTime = new DateTime(dateTimeFormatter
									.parseDateTime(dateTimeString));

							dateTimeString = ISODateTimeFormat.dateTime()
									.print(dateTime);

							String rowText = dateTimeString;

							// Go through all columns and assign them to
							// their respective lysimeter output files
							for (Integer col : l0Data) {
								// Header index col lives in row field col + 1 because field 0 is
								// the time stamp.
								rowText += ";" + processString(row, col + 1);
							}
							writers[0].putRow(rowText);

							rowText = dateTimeString;
							for (Integer col : l1Data) {
								rowText += ";" + processString(row, col + 1);
							}
							writers[1].putRow(rowText);

							rowText = dateTimeString;
							for (Integer col : l2Data) {
								rowText += ";" + processString(row, col + 1);
							}
							writers[2].putRow(rowText);

							rowText = dateTimeString;
							for (Integer col : l3Data) {
								rowText += ";" + processString(row, col + 1);
							}
							writers[3].putRow(rowText);

							rowText = dateTimeString;
							for (Integer col : l4Data) {
								rowText += ";" + processString(row, col + 1);
							}
							writers[4].putRow(rowText);

							rowText = dateTimeString;
							for (Integer col : l5Data) {
								rowText += ";" + processString(row, col + 1);
							}
							writers[5].putRow(rowText);

							rowText = dateTimeString;
							for (Integer col : l6Data) {
								rowText += ";" + processString(row, col + 1);
							}
							writers[6].putRow(rowText);

						}
					}
				}
				return row;

			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(Messages.getMessage(
						errorProcessingMsg, reader.getFile().getName()));
			}
		} finally {
			for (ASCIIWriter writer : writers) {
				writer.close();
			}
		}

	}

	protected String[] processSection_I(ASCIIReader reader, String parent,
			String fileBody) throws Exception {

		// Initiate ASCII output streams
		ASCIIWriter[] writers = new ASCIIWriter[6];
		try {
			// Get leysimeter station
			String station = getStation(reader);

			for (int i = 0; i < writers.length; i++) {
				// output file name
				String newFileName = parent + station + (i + 1) + "I_"
						+ fileBody;

				// Check if output file exists and delete it
				File file = new File(newFileName);
				if (file.exists()) {
					file.delete();
				}

				// Create ascii writers
				writers[i] = new ASCIIWriter(newFileName);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(Messages.getMessage(errorCreateWritersMsg));
		}

		try {
			try {
				// Get headers of section
				String[] headers = getHeaders(reader);

				// Write headers
				writers[0].putRow("#Timestamp;" + headers[0] + ";"
						+ headers[1]);
				writers[1].putRow("#Timestamp;" + headers[2] + ";"
						+ headers[3]);
				writers[2].putRow("#Timestamp;" + headers[4] + ";"
						+ headers[5]);
				writers[3].putRow("#Timestamp;" + headers[6] + ";"
						+ headers[7]);
				writers[4].putRow("#Timestamp;" + headers[8] + ";"
						+ headers[9]);
				writers[5].putRow("#Timestamp;" + headers[10] + ";"
						+ headers[11]);

				// Read until end of file is encountered
				String[] row = null;
				// There is no end marker, so this reads to the end of the file and always returns
				// null.
				while ((row = reader.getNextRow()) != null) {
					if ((row != null) && (row.length != 0)) {

						// Manipulate time stamp to meet requirements of ISO 8601
						String dateTimeString = row[0].substring(0,
								row[0].indexOf("."))
								+ "+01:00";
						DateTime dateTime = new DateTime(dateTimeFormatter
								.parseDateTime(dateTimeString));

						dateTimeString = ISODateTimeFormat.dateTime().print(
								dateTime);

						// Row fields 2k+1 and 2k+2 go to file k+1, matching the header pairs
						// above.
						writers[0].putRow(dateTimeString + ";"
								+ processString(row, 1) + ";"
								+ processString(row, 2));
						writers[1].putRow(dateTimeString + ";"
								+ processString(row, 3) + ";"
								+ processString(row, 4));
						writers[2].putRow(dateTimeString + ";"
								+ processString(row, 5) + ";"
								+ processString(row, 6));
						writers[3].putRow(dateTimeString + ";"
								+ processString(row, 7) + ";"
								+ processString(row, 8));
						writers[4].putRow(dateTimeString + ";"
								+ processString(row, 9) + ";"
								+ processString(row, 10));
						writers[5].putRow(dateTimeString + ";"
								+ processString(row, 11) + ";"
								+ processString(row, 12));
					}
				}
				return row;

			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(Messages.getMessage(
						errorProcessingMsg, reader.getFile().getName()));
			}
		} finally {
			for (ASCIIWriter writer : writers) {
				writer.close();
			}
		}

	}

	/**
	 * Generic processing routine splitting a section into one text file per
	 * station found in the channel map.
	 * 
	 * @param sectionNumber number of the section, used in the output file name
	 * @param reader the reader from which to read
	 * @param parent parent directory of the archive file
	 * @param originalFileName origin filename excluding path
	 * @return string array containing current line object
	 * @throws Exception if parsing the section fails
	 */
	protected String[] processSectionType2(int sectionNumber,
			ASCIIReader reader, String parent, String originalFileName)
			throws Exception {
		// One writer per station key of the channel map. Every writer opened here is closed in the
		// finally block, even on failure.
		Hashtable<String, ASCIIWriter> writers = new Hashtable<String, ASCIIWriter>();
		String[] currentLine = null;
		// All lines before the "Channel map:" line, including the section start, are repeated at
		// the top of every station file.
		String headerBuf = new String("");
		Logger logger = Logger.getRootLogger();

		try {

			// Read until next actual data line or open matrix section encountered
			while ((currentLine = reader.getNextRow()) != null) {
				if ((currentLine != null) && (currentLine.length != 0)) {

					// Encountered start of a matrix section
					if (currentLine[0].contains("Channel map:")) {

						// Holds lists of meterings' column names in the order as they appear
						// in the channel map
						Hashtable<String, ArrayList<String>> channelMap = new Hashtable<String, ArrayList<String>>();

						// Read until "DATA start:" marker encountered
						while ((currentLine = reader.getNextRow()) != null) {
							if ((currentLine != null)
									&& (currentLine.length != 0)) {

								// start of the actual data, write out the
								// header
								if (currentLine[0].contains("DATA start:")) {
									// Iterate through all taken measurements
									// obtained earlier and write one header
									// each
									Enumeration<String> e = channelMap.keys();
									// Hashtable key order is unspecified. This does not matter
									// because each station writes only to its own file.
									while (e.hasMoreElements()) {
										String key = e.nextElement();

										// Generate output file name from
										// original file name including job
										// number and station name
										String fileName = parent + jobName
												+ "-"
												+ Integer
														.toString(sectionNumber)
												+ "-"
												+ key
												+ "_"
												+ originalFileName
														.replace("_", "-")
														.replace(".DBD", ".txt")
														.replace(".dbd", ".txt");

										// Create a new ASCII writer and write
										// the common header lines
										writers.put(key, new ASCIIWriter(
												fileName));
										writers.get(key).putRow(headerBuf);

										// Write specific section header
										int currentChannel = 0;
										for (String channel : channelMap
												.get(key)) {
											// Channels are renumbered from 0 within each station's
											// file. Only the text from the ":" on is kept, so "7:
											// x" becomes "0: x" for a station's first channel.
											final int index = channel
													.indexOf(":");
											String c = new String(
													Integer.toString(currentChannel++)
															+ channel
																	.substring(
																			index,
																			channel.length()))
													.replace("  ", " ");
											writers.get(key).putRow(
													"# " + c);

										}

										// Append header of the actual data
										writers.get(key).putRow(
												"\n# "
														+ currentLine[0]);
									}

									// Read until next matrix section or end of
									// file is encountered
									while ((currentLine = reader.getNextRow()) != null) {
										if ((currentLine != null)
												&& (currentLine.length != 0)) {
											// Encountered next matrix section,
											// return
											if (currentLine[0]
													.contains("DTDT ")) {
												return currentLine;
											} else {
												// write rows to output streams
												e = channelMap.keys();
												while (e.hasMoreElements()) {
													String key = e
															.nextElement();
													ArrayList<String> channelList = channelMap
															.get(key);

													String[] outputString = new String[channelList
															.size() + 1];
													// Same timestamp and
													// non-data field for all
													// lysimeters
													outputString[0] = currentLine[0];

													int currentColumn = 1;
													for (String channel : channelList) {
														// The channel map number is 0-based over data
														// columns, so channel "4:" reads row field 5.
														Integer channelNumber = getColumnListColumnNumber(channel) + 1;
														String val = currentLine[channelNumber];
														outputString[currentColumn++] = val;
													}

													// write data to respective
													// ASCIIwriter
													writers.get(key).putRow(
															outputString);
												}
											}
										}
									}
								} else {
									// Get the station name
									String stationName = getColumnListStationName(currentLine[0]);

									// Create a new entry in the channel map if
									// necessary
									ArrayList<String> columnList = channelMap
											.get(stationName);
									if (columnList == null) {
										columnList = new ArrayList<String>();
										channelMap.put(stationName, columnList);
									}
									// Enter line into channel map
									columnList.add(currentLine[0].trim());
								}
							}
						}

					} else {
						// Hold common header parts in a buffer, to write out
						// later for every measurement
						headerBuf += "#" + currentLine[0] + "\n";
						// Get the job number
						if (currentLine[0].contains("Job:")) {
							jobName = currentLine[0].replace("Job:", "")
									.replace("_", "").trim();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Problems parsing Section 1");
			e.printStackTrace();
			throw e;
		} finally {
			Enumeration<String> e = writers.keys();
			while (e.hasMoreElements()) {
				writers.get(e.nextElement()).close();
			}
		}
		// Null here means the file ended inside this section.
		return currentLine;
	}

	/**
	 * Determine the number of the column in a column list line
	 * 
	 * @param line the column list line
	 * @return an integer indicating the column
	 * @throws Exception if the line holds no column number
	 */
	protected static Integer getColumnListColumnNumber(String line)
			throws Exception {
		// For example, "12: x name:y" gives 12.
		String[] columnList = line.replace("  ", " ").split(" ");
		if ((columnList != null) && (columnList.length != 0)) {
			try {
				// remove the colon following the column number
				String s = columnList[0].replace(":", "");
				return Integer.parseInt(s);
			} catch (Exception e) {
				throw new Exception("line[0] must contain an integer, but real value "
						+ columnList[0] + " doesn't");
			}
		} else {
			throw new Exception("Line \"" + line
					+ "\" is empty or cannot be splitted into parts");
		}

	}

	/**
	 * Determine the name of the station from a column list line
	 * 
	 * @param line the column list line
	 * @return station name
	 * @throws Exception if the line holds no station name
	 */
	private String getColumnListStationName(String line) throws Exception {
		String[] columnList = line.replace("  ", " ").split(" ");
		if ((columnList != null) && (columnList.length >= 2)) {
			if (columnList[2].contains("name:")) {
				String[] nameParts = columnList[2].replace("name:", "").trim()
						.split("_");

				String stationName = nameParts[0] + nameParts[1];
				return stationName;
			} else {
				throw new Exception(
						"columnList[2] must contain key \"name\", but real value "
								+ columnList[2] + " doesn't");
			}
		} else {
			throw new Exception(
					"line \""
							+ line
							+ "\" is empty or cannot be splitted into parts with leght op at least 2 sections");
		}

	}

	// generate a "NaN" String if element is empty
	private String processString(String[] string, int col) {

		try {
			if ((string[col] == null) || (string[col].isEmpty())) {
				return "NaN";
			} else {
				return string[col];
			}
		} catch (Exception e) {
			return "NaN";
		}
	}

}
