package org.tordefen.ibg.tsm.preprocessing;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.writer.ASCIIWriter;

public class SoilCanDataSplitter implements IPreprocessor {

	private static String jobName = null;

	@Override
	public boolean process(LockedFile file) throws Exception {
		
		String fileName = file.getName();
		String extension = fileName.substring(fileName.lastIndexOf(".")+1);
		Logger logger = Logger.getRootLogger();
		
		if (!extension.matches("dbd")) return false;
		logger.info("Splitting SoilCan data file "+file.getName());
		
		ASCIIReader reader = new ASCIIReader(file, ",");
		String parent = file.getParent()+System.getProperty("file.separator");
		String originalFileName = null;	
		
		try {
			String[] l = null;
			
			while ((l = reader.getNextRow()) != null) {
				if (l == null || l.length == 0) continue;
				
				if (l[0].contains("File name:"))
					originalFileName = l[0].replace("File name:", "").trim();

				if (l[0].contains("DTDT #1 start"))
					l = this.processSectionType1(1, reader, parent, originalFileName);

				if (l[0].contains("DTDT #2 start"))
					l = this.processSectionType2(2, reader, parent, originalFileName);
				
				if (l[0].contains("DTDT #3 start"))
					l = this.processSectionType2(3, reader, parent, originalFileName);	
			}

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


	protected String[] processSectionType1(
			int    sectionNumber, 
			ASCIIReader reader, 
			String parent, 
			String originalFileName) throws Exception {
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


	protected String[] processSectionType2(
			int    sectionNumber, 
			ASCIIReader reader, 
			String parent, 
			String originalFileName) throws Exception {
		Hashtable<String, ASCIIWriter> writers = new Hashtable<String, ASCIIWriter>(); 
		String[] currentLine = null;
		String headerBuf = new String("");
		Logger logger = Logger.getRootLogger();

		try {
			while ((currentLine = reader.getNextRow()) != null) {
				if (currentLine == null || currentLine.length == 0) continue;
				
				if (currentLine[0].contains("Channel map:")) {
					Hashtable<String, ArrayList<String>> channelMap = new Hashtable<String, ArrayList<String>>();
					
					while ((currentLine = reader.getNextRow()) != null) {
						if (currentLine == null || currentLine.length == 0) continue;
						
						if (currentLine[0].contains("DATA start:")) {
							// one output file per station
							Enumeration<String> e = channelMap.keys();							
							while (e.hasMoreElements()) {
								String s = e.nextElement();
								String fileName = parent  + jobName + "-"+Integer.toString(sectionNumber) + "-" + s + "_" +
										originalFileName.replace("_", "-").replace(".DBD", ".txt").replace(".dbd", ".txt");
								writers.put(s, new ASCIIWriter(fileName));
								writers.get(s).putRow(headerBuf);
								int currentChannel = 0;
								
								for(String channel : channelMap.get(s)) {
									int index = channel.indexOf(":");
									String c = new String(Integer.toString(currentChannel++)
											+ channel.substring(index, channel.length())).replace("  ", " ");
									writers.get(s).putRow("# "+ c );
								}
								writers.get(s).putRow("\n# "+currentLine[0]);
							}

							while ((currentLine = reader.getNextRow()) != null) {
								if (currentLine == null || currentLine.length == 0) 
									continue;
								else if (currentLine[0].contains("DTDT ")) 
									return currentLine;
								
								e = channelMap.keys();							
								while (e.hasMoreElements()) {
									String s = e.nextElement();
									ArrayList<String> channelList = channelMap.get(s);
									String outputString[] = new String[channelList.size() + 1];
									outputString[0] = currentLine[0];
									int currentColumn = 1;
									
									for (String channel : channelList) {
										Integer channelNumber = getColumnListColumnNumber(channel) + 1;
										String val = currentLine[channelNumber.intValue()];
										outputString[currentColumn ++] = val;
									}
									writers.get(s).putRow(outputString);
								}
							}
							
							continue;
						}
						else {
							String stationName = getColumnListStationName(currentLine[0]);
							ArrayList<String> columnList = channelMap.get(stationName);
							if (columnList == null) {
								columnList = new ArrayList<String>();
								channelMap.put(stationName, columnList);
							}
							columnList.add(currentLine[0].trim());
						}
					}
				}
				else {
					headerBuf += "#"+currentLine[0]+"\n";
					if (currentLine[0].contains("Job:"))
						jobName = currentLine[0].replace("Job:", "").replace("_", "").trim();
				}
			}
		}
		catch (Exception e) {
			logger.error("Problems parsing Section 1");
			e.printStackTrace();
			throw e;
		}
		finally {
			Enumeration<String> e = writers.keys();
			while (e.hasMoreElements())
				writers.get(e.nextElement()).close();
		}
		
		return currentLine;
	}
	
	protected static Integer getColumnListColumnNumber(String line) throws Exception {
		String[] columnList = line.replace("  ", " ").split(" ");
		if (columnList == null || columnList.length == 0)
			throw new Exception("Line \""+line+ "\" is empty or cannot be splitted into parts");
		
		try {
			String s = columnList[0].replace(":", "");
			return Integer.parseInt(s);
		}
		catch (Exception e) {
			throw new Exception("line[0] must contain an integer, but real value "+columnList[0]+" doesn't");
		}
		
	}

	protected static String getColumnListStationName(String line) throws Exception {
		String[] columnList = line.replace("  ", " ").split(" ");
		if (columnList == null || columnList.length < 2)
			throw new Exception("line \""+line+ "\" is empty or cannot be splitted into parts with leght op at least 2 sections");
		
		if (columnList[2].contains("name:")) {
			String[] s = columnList[2].replace("name:", "").trim().split("_");
			String stationName = s[0]+s[1];
			return stationName;

		} else
			throw new Exception("columnList[2] must contain key \"name\", but real value "+columnList[2]+" doesn't");
		
	}

		
}
