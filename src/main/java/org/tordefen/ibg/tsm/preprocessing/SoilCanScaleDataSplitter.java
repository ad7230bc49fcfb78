/*
 * Splits one tab-separated SoilCan scale file into six semicolon-separated per-lysimeter files in
 * the same directory, then deletes the input. process screens the file name, derives a station
 * code and an output suffix from it, and opens six writers. Each row is read once and fanned out:
 * column 0 goes to every writer, and each writer also gets its own pair of columns. Header rows
 * starting with "Record" are split unchanged, while data rows get an ISO 8601 timestamp and "NaN"
 * for empty or absent cells via processString.
 */
package org.tordefen.ibg.tsm.preprocessing;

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
 * Splits scale data file from soil can system by lysimeter, sets correct date format, replaces
 * characters etc. ...
 * 
 * 
 */
public class SoilCanScaleDataSplitter implements IPreprocessor {

  /**
   * Language-tagged message variants for Messages.getMessage; the messages containing $1 are given
   * the input file name.
   */
  private String[] errorFindingSiteMsg = {
          "DE%Kann aus dem Dateinamen ($1) keinen g\u00fcltigen Lysimerstandort ermitteln",
      "EN%Cannot create valid lysimeter location from filename $1" };

  private String[] startProcessingMsg = {
          "DE%Teile Datei $1 mit SoilCan Waagedaten auf", "EN%Splitting SoilCan scale data file $1" };

  private String[] finishedProcessingMsg = {
          "DE%SoilCan Waagedatendatei $1 erfolgreich aufgeteilt und gel\u00f6scht",
      "EN%SoilCan scale data file $1 splitted successfully and deleted" };

  private String[] errorCreateWritersMsg = {
          "DE%Probleme beim Erstellen der Teildateien", "EN%Problems creating splitted files" };

  private String[] errorProcessingMsg = { "DE%Fehler beim Aufteilen der SoilCan Waagedatendatei $1",
      "EN%Problems splitting soilCan scale data file $1" };

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean process(LockedFile inputFile) throws Exception {
    String inputFileName = inputFile.getName();

    // Check if file should be processed
    String inputFileExtension = inputFileName.substring(inputFileName.lastIndexOf(".") + 1);
    // matches tests the whole extension, so "csv2" is rejected. Every output name written here
    // contains "Y0" (ROY01, SYY01, ...), so this exclusion stops split files in the same directory
    // from being picked up again. Returning false means this preprocessor does not handle the
    // file.
    if (!(inputFileName.contains("G_F") || inputFileName.contains("G_R"))
        || inputFileName.contains("Y0") || !(inputFileExtension.matches("asc") // ASCII
        || inputFileExtension.matches("txt") // ASCII
        || inputFileExtension.matches("csv"))) {
      return false;
    }

    String outputParentDir = inputFile.getParent() + System.getProperty("file.separator");

    // The suffix is what follows the first "G_", with underscores turned into hyphens:
    // "Scheyern_G_F_01.csv" loses "Scheyern_G_" and becomes "F-01.csv".
    String dateString = inputFileName
        .substring(0, inputFileName.indexOf("G_") + 2);
    dateString = inputFileName.replace(dateString, "").replace("_", "-");

    DateTimeFormatter inputFormatter = DateTimeFormat.forPattern("MM/dd/YYYY HH:mm:ssZ");

    Logger logger = Logger.getRootLogger();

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

    // An unlisted site is an error, not a skip, and it is raised before any output file is
    // created.
    if (stationName == null) {
      throw new Exception(Messages.getMessage(errorFindingSiteMsg, inputFileName));
    }

    // log info
    logger.info(Messages.getMessage(startProcessingMsg, inputFile.getName()));

    // processing ...
    // get data file
    ASCIIReader fileReader = new ASCIIReader(inputFile, "\t");

    ASCIIWriter[] fileWriters = new ASCIIWriter[6];

    try {
      for (int i = 0; i < fileWriters.length; i++) {
        // Writer i gets station code, i+1, "G_" and the suffix, e.g. "SYY011G_F-01.csv" for the
        // example above.
        String outputFile = outputParentDir + stationName + (i + 1) + "G_" + dateString;
        fileWriters[i] = new ASCIIWriter(outputFile);
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception(Messages.getMessage(errorCreateWritersMsg));
    }

    try {
      String[] fileData = null;
      while ((fileData = fileReader.getNextRow()) != null) {
        if (fileData == null || fileData.length == 0) {
          continue;
        }
        // header line: split column names by lysimeter
        if (fileData[0].startsWith("Record")) {
          // The header is indexed directly, so it needs at least 13 columns; a shorter one throws,
          // is reported through errorProcessingMsg, and the input is kept.
          fileWriters[0].putRow(fileData[0] + ";" + fileData[1] + ";" + fileData[2]);
          fileWriters[1].putRow(fileData[0] + ";" + fileData[3] + ";" + fileData[4]);
          fileWriters[2].putRow(fileData[0] + ";" + fileData[5] + ";" + fileData[6]);
          fileWriters[3].putRow(fileData[0] + ";" + fileData[7] + ";" + fileData[8]);
          fileWriters[4].putRow(fileData[0] + ";" + fileData[9] + ";" + fileData[10]);
          fileWriters[5].putRow(fileData[0] + ";" + fileData[11] + ";" + fileData[12]);
          continue;
        }

        // "03/15/2014 12:30:00.25" becomes "03/15/2014 12:30:00+01:00"; a value without "." makes
        // indexOf return -1, and substring then throws, failing the whole file.
        String timeString = fileData[0];

        // chop fractional seconds, add time zone
        timeString = timeString.substring(0, timeString.indexOf("."));
        timeString += "+01:00";

        // The +01:00 offset fixes the instant, but the parsed offset is not kept, so the printed
        // ISO string uses the JVM default zone, e.g. "2014-03-15T12:30:00.000+01:00" when that
        // zone is UTC+1.
        DateTime time = new DateTime(inputFormatter.parseDateTime(timeString));

        timeString = ISODateTimeFormat.dateTime()
            .print(time);

        // Unlike the header, a short data row still yields six rows, with "NaN" for missing cells.
        fileWriters[0].putRow(timeString + ";" + processString(fileData, 1) + ";"
            + processString(fileData, 2));
        fileWriters[1].putRow(timeString + ";" + processString(fileData, 3) + ";"
            + processString(fileData, 4));
        fileWriters[2].putRow(timeString + ";" + processString(fileData, 5) + ";"
            + processString(fileData, 6));
        fileWriters[3].putRow(timeString + ";" + processString(fileData, 7) + ";"
            + processString(fileData, 8));
        fileWriters[4].putRow(timeString + ";" + processString(fileData, 9) + ";"
            + processString(fileData, 10));
        fileWriters[5].putRow(timeString + ";" + processString(fileData, 11) + ";"
            + processString(fileData, 12));
      }

      // finally, remove input file
      inputFile.delete();
      logger.info(Messages.getMessage(finishedProcessingMsg, inputFileName));
    } catch (Exception e) {
      e.printStackTrace();
      // The input is deleted only after every row was written, so on failure it stays, while
      // partly written outputs remain.
      throw new Exception(Messages.getMessage(errorProcessingMsg, inputFileName));
    } finally {
      // Every writer is non-null here, because writer creation either completed or threw before
      // this try.
      inputFile.close();
      fileReader.close();
      for (ASCIIWriter writer : fileWriters) {
        writer.close();
      }
    }

    return true;
  }

  /**
   * Returns the cell, or "NaN" when it is null or empty, or when the index is past the row end
   * (the exception is caught).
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
