package org.tordefen.ibg.tsm.preprocessing;

import java.util.ArrayList;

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
 * Splits sensor data file from soil can system by lysimeter, sets correct date format, replaces
 * characters etc. ...
 * 
 * 
 */
public class SoilCanSensorDataSplitter implements IPreprocessor {

  private String[] errorFindingSiteMsg = {
          "DE%Kann aus dem Dateinamen ($1) keinen g\u00fcltigen Lysimerstandort ermitteln",
      "EN%Cannot create valid lysimeter location from filename $1" };

  private String[] startProcessingMsg = {
          "DE%Teile Datei $1 mit SoilCan Sensordaten auf", "EN%Splitting SoilCan sensor data file $1" };

  private String[] finishedProcessingMsg = {
          "DE%SoilCan Sensordatendatei $1 erfolgreich aufgeteilt und gel\u00f6scht",
      "EN%SoilCan sensor data file $1 splitted successfully and deleted" };

  private String[] errorCreateWritersMsg = {
          "DE%Probleme beim Erstellen der Teildateien", "EN%Problems creating splitted files" };

  private String[] unrecognizedColumnNameMsg = {
          "DE%Kann Spaltenname $1 keinem Lysimeter zuordnen",
      "EN%Cannot assign column name $1 to a lysimeter" };

  private String[] errorProcessingMsg = {
          "DE%Fehler beim Aufteilen der SoilCan Sensordatendatei $1",
      "EN%Problems splitting soilCan sensor data file $1" };

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean process(LockedFile inputFile) throws Exception {

    // Check if file should be processed

    String inputFileName = null;
    String outputParentDir = null;
    String dateString = null;

    DateTimeFormatter inputFormatter = DateTimeFormat.forPattern("MM/dd/YYYY HH:mm:ssZ");

    Logger logger = Logger.getRootLogger();

    // Any exception while reading the name or deriving the date string, such as on an empty name,
    // declines the file with false. Without "H_", indexOf gives -1, so the prefix is just the
    // first character, but the filter below then rejects the name.
    try {
      inputFileName = inputFile.getName();

      outputParentDir = inputFile.getParent() + System.getProperty("file.separator");

      // Example: Scheyern_H_2013_05.txt gives 2013-05.txt, and writer 3 then opens
      // SYY013H_2013-05.txt.
      dateString = inputFileName
          .substring(0, inputFileName.indexOf("H_") + 2);
      dateString = inputFileName.replace(dateString, "").replace("_", "-");

      String inputFileExtension = inputFileName.substring(inputFileName.lastIndexOf(".") + 1);
      // Outputs land in the same directory with names containing Y0 and H_. Excluding Y0 keeps
      // them from being split again.
      if (!inputFileName.contains("H_") || inputFileName.contains("Y0")
          || !(inputFileExtension.matches("asc") // ASCII
          || inputFileExtension.matches("txt") // ASCII
          || inputFileExtension.matches("csv"))) {
        return false;
      }

    } catch (Exception e) {
      return false;
    }

    String stationName = null;

    // determine station name from file name
    if (inputFileName.startsWith("Rollesbroich")) {
      stationName = "ROY01";
    } else if (inputFileName.startsWith("Scheyern")) {
      stationName = "SYY01";
    } else if (inputFileName.startsWith("Selhausen1")) {
      stationName = "SEY01";
    } else if (inputFileName.startsWith("Selhausen2")) {
      stationName = "SEY02";
    } else if (inputFileName.startsWith("Selhausen3")) {
      stationName = "SEY03";
    } else if (inputFileName.startsWith("Selhausen4")) {
      stationName = "SEY04";
    } else if (inputFileName.contains("stebach")) {
      stationName = "WUY01";
    }

    if (stationName == null) {
      throw new Exception(Messages.getMessage(errorFindingSiteMsg, inputFileName));
    }

    // log info
    logger.info(Messages.getMessage(startProcessingMsg, inputFile.getName()));

    // processing ...
    // get data file
    ASCIIReader fileReader = new ASCIIReader(inputFile, "\t");

    // Seven writers numbered 0 to 6. File 0 gets the columns starting with F_ or H_, and files 1
    // to 6 get one lysimeter each.
    ASCIIWriter[] fileWriters = new ASCIIWriter[7];

    try {
      for (int i = 0; i < fileWriters.length; i++) {
        String outputFile = outputParentDir + stationName + i + "H_" + dateString;
        fileWriters[i] = new ASCIIWriter(outputFile);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception(Messages.getMessage(errorCreateWritersMsg));
    }

    // Filled from the header row, each list holds input column indexes in header order. Data rows
    // before the header find them empty and write only the timestamp. A second header row would
    // append its columns again.
    ArrayList<Integer> group0Columns = new ArrayList<Integer>();
    ArrayList<Integer> group1Columns = new ArrayList<Integer>();
    ArrayList<Integer> group2Columns = new ArrayList<Integer>();
    ArrayList<Integer> group3Columns = new ArrayList<Integer>();
    ArrayList<Integer> group4Columns = new ArrayList<Integer>();
    ArrayList<Integer> group5Columns = new ArrayList<Integer>();
    ArrayList<Integer> group6Columns = new ArrayList<Integer>();

    // The input is deleted only after every row is written. Any exception leaves it in place, and
    // the finally block still closes everything. All writers are non-null here, because a creation
    // failure throws before this try.
    try {
      String[] fileData = null;
      while ((fileData = fileReader.getNextRow()) != null) {
        if (fileData == null || fileData.length == 0) {
          continue;
        }
        // header line: assign columns to lysimeters and split column names
        if (fileData[0].startsWith("Record")) {

          for (int i = 1; i < fileData.length; i++) {
            // Order decides the group. An F_ or H_ prefix wins first, then the first of _1_ to _6_
            // that is found. Example: T_2_1_x contains _1_, so it goes to group 1, not 2.
            if (fileData[i].startsWith("F_") || fileData[i].startsWith("H_")) {
              group0Columns.add(i);
            } else if (fileData[i].contains("_1_")) {
              group1Columns.add(i);
            } else if (fileData[i].contains("_2_")) {
              group2Columns.add(i);
            } else if (fileData[i].contains("_3_")) {
              group3Columns.add(i);
            } else if (fileData[i].contains("_4_")) {
              group4Columns.add(i);
            } else if (fileData[i].contains("_5_")) {
              group5Columns.add(i);
            } else if (fileData[i].contains("_6_")) {
              group6Columns.add(i);
            } else {
              // Caught by the outer catch, so it surfaces as errorProcessingMsg; this text appears
              // only in the printed stack trace.
              throw new Exception(Messages.getMessage(unrecognizedColumnNameMsg, fileData[i]));
            }
          }

          // Each output header repeats the "Record" cell and then lists its own group's column
          // names.
          String outputLine = fileData[0];

          for (Integer columnNumber : group0Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[0].putRow(outputLine);

          outputLine = fileData[0];
          for (Integer columnNumber : group1Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[1].putRow(outputLine);

          outputLine = fileData[0];
          for (Integer columnNumber : group2Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[2].putRow(outputLine);

          outputLine = fileData[0];
          for (Integer columnNumber : group3Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[3].putRow(outputLine);

          outputLine = fileData[0];
          for (Integer columnNumber : group4Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[4].putRow(outputLine);

          outputLine = fileData[0];
          for (Integer columnNumber : group5Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[5].putRow(outputLine);

          outputLine = fileData[0];
          for (Integer columnNumber : group6Columns) {
            outputLine += ";" + fileData[columnNumber];
          }
          fileWriters[6].putRow(outputLine);

          continue;
        }

        // Every row not starting with "Record" must begin with a timestamp containing '.';
        // otherwise the file is aborted. The time is read as +01:00 and printed in ISO form in the
        // JVM default zone.
        String timeString = fileData[0];

        // chop fractional seconds, add time zone
        timeString = timeString.substring(0, timeString.indexOf("."));
        timeString += "+01:00";

        DateTime time = new DateTime(inputFormatter.parseDateTime(timeString));

        timeString = ISODateTimeFormat.dateTime()
            .print(time);

        // Cells missing from a short row come out as NaN, so each data row keeps its header's
        // width.
        String outputLine = timeString;
        for (Integer columnNumber : group0Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[0].putRow(outputLine);

        outputLine = timeString;
        for (Integer columnNumber : group1Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[1].putRow(outputLine);

        outputLine = timeString;
        for (Integer columnNumber : group2Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[2].putRow(outputLine);

        outputLine = timeString;
        for (Integer columnNumber : group3Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[3].putRow(outputLine);

        outputLine = timeString;
        for (Integer columnNumber : group4Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[4].putRow(outputLine);

        outputLine = timeString;
        for (Integer columnNumber : group5Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[5].putRow(outputLine);

        outputLine = timeString;
        for (Integer columnNumber : group6Columns) {
          outputLine += ";" + processString(fileData, columnNumber);
        }
        fileWriters[6].putRow(outputLine);
      }

      // finally, remove input file
      inputFile.delete();
      logger.info(Messages.getMessage(finishedProcessingMsg, inputFileName));
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception(Messages.getMessage(errorProcessingMsg, inputFileName));
    } finally {
      inputFile.close();
      fileReader.close();
      for (ASCIIWriter writer : fileWriters) {
        writer.close();
      }
    }

    return true;
  }

  /**
   * Returns "NaN" for a missing, null or empty cell.
   */
  private String processString(String[] array, int i) {
    try {
      if (array[i] == null || array[i].isEmpty()) {
        return "NaN";
      } else {
        return array[i];
      }
    } catch (Exception e) {
      return "NaN";
    }
  }
}
