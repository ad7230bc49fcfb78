/*
 * Rewrites one tab-separated SoilCan system data file into a single semicolon-separated file in
 * the same directory under a station-based name, then deletes the input. process screens the file
 * name, derives a station code and a suffix from it, opens the writer, and copies each row. Header
 * rows starting with "Record" are joined unchanged, while data rows get an ISO 8601 timestamp and
 * "NaN" for empty cells via processString.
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
 * Processes system data file from soil can system: replaces characters,sets correct date format,
 * changes name etc. ...
 * 
 * 
 */
public class SoilCanSystemDataSplitter implements IPreprocessor {

  private String[] errorFindingSiteMsg = {
          "DE%Kann aus dem Dateinamen ($1) keinen g\u00fcltigen Lysimerstandort ermitteln",
      "EN%Cannot create valid lysimeter location from filename $1" };

  private String[] startProcessingMsg = {
          "DE%Prozessiere Datei $1 mit SoilCan Systemdaten auf",
      "EN%Processing SoilCan system data file $1" };

  private String[] finishedProcessingMsg = {
          "DE%SoilCan Systemdatendatei $1 erfolgreich prozessiert und gel\u00f6scht",
      "EN%SoilCan system data file $1 proecessed successfully and deleted" };

  private String[] errorCreateWritersMsg = {
          "DE%Probleme beim Erstellen der prozessierten Datei",
      "EN%Problems creating processed file" };

  private String[] errorProcessingMsg = { "DE%Fehler beim Prozessieren der SoilCan Systemdatendatei $1",
      "EN%Problems processing soilCan system data file $1" };

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean process(LockedFile inputFile) throws Exception {
    String inputFileName = inputFile.getName();

    // Check if file should be processed
    String inputFileExtension = inputFileName.substring(inputFileName.lastIndexOf(".") + 1);
    // Only names containing "I_" with extension asc, txt or csv are taken. Every output name
    // contains "LY0" (ROLY010I, SYLY010I, ...), so excluding "LY0" keeps written files from being
    // processed again.
    if (!inputFileName.contains("I_") || inputFileName.contains("LY0") || !(inputFileExtension.matches("asc") // ASCII
        || inputFileExtension.matches("txt") // ASCII
        || inputFileExtension.matches("csv"))) {
      return false;
    }

    String outputParentDir = inputFile.getParent() + System.getProperty("file.separator");

    // The suffix follows the first "I_", with underscores turned into hyphens: "Scheyern_I_01.csv"
    // becomes "01.csv", giving output "SYLY010I_01.csv".
    String dateString = inputFileName
        .substring(0, inputFileName.indexOf("I_") + 2);
    dateString = inputFileName.replace(dateString, "").replace("_", "-");

    DateTimeFormatter inputFormatter = DateTimeFormat.forPattern("MM/dd/YYYY HH:mm:ssZ");

    Logger logger = Logger.getRootLogger();

    String stationName = null;

    // determine station name from file name
    if (inputFileName.startsWith("Rollesbroich")) {
      stationName = "ROLY010I";
    } else if (inputFileName.startsWith("Scheyern")) {
      stationName = "SYLY010I";
    } else if (inputFileName.startsWith("Selhausen1")) {
      stationName = "SELY010I";
    } else if (inputFileName.startsWith("Selhausen2")) {
      stationName = "SELY020I";
    } else if (inputFileName.startsWith("Selhausen3")) {
      stationName = "SELY030I";
    } else if (inputFileName.startsWith("Selhausen4")) {
      stationName = "SELY040I";
    } else if (inputFileName.contains("stebach")) {
      stationName = "WULY010I";
    }

    // An unlisted site fails before the output file is opened.
    if (stationName == null) {
      throw new Exception(Messages.getMessage(errorFindingSiteMsg, inputFileName));
    }

    // log info
    logger.info(Messages.getMessage(startProcessingMsg, inputFile.getName()));

    // processing ...
    // get data file
    ASCIIReader fileReader = new ASCIIReader(inputFile, "\t");

    ASCIIWriter fileWriter = null;

    try {
      String outputFile = outputParentDir + stationName + "_" + dateString;
      fileWriter = new ASCIIWriter(outputFile);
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
        // if header line copy directly to output
        if (fileData[0].startsWith("Record")) {
          // The header keeps all of its columns, whatever their count.
          String commentLine = fileData[0];
          for (int i = 1; i < fileData.length; i++) {
            commentLine = commentLine + ";" + fileData[i];
          }
          fileWriter.putRow(commentLine);
          continue;
        }

        // "03/15/2014 12:30:00.25" becomes "03/15/2014 12:30:00+01:00"; a value without "." throws
        // in substring and fails the whole file.
        String timeString = fileData[0];

        // chop fractional seconds, add time zone
        timeString = timeString.substring(0, timeString.indexOf("."));
        timeString += "+01:00";

        // The offset fixes the instant; the printed ISO string uses the JVM default zone, since
        // the parsed offset is not kept.
        DateTime time = new DateTime(inputFormatter.parseDateTime(timeString));

        timeString = ISODateTimeFormat.dateTime()
            .print(time);

        String dataLine = timeString;
        // Each row keeps its own column count, so rows need not match the header; i stays in
        // range, so processString only replaces null or empty cells.
        for (int i = 1; i < fileData.length; i++) {
          dataLine = dataLine + ";" + processString(fileData, i);
        }

        fileWriter.putRow(dataLine);
      }

      // finally, remove input file
      inputFile.delete();
      logger.info(Messages.getMessage(finishedProcessingMsg, inputFileName));
    } catch (Exception e) {
      e.printStackTrace();
      // On any failure the input is kept, and the partly written output remains.
      throw new Exception(Messages.getMessage(errorProcessingMsg, inputFileName));
    } finally {
      // Runs on success and failure; fileWriter is non-null because a creation error threw before
      // this try.
      inputFile.close();
      fileReader.close();
      fileWriter.close();
    }

    return true;
  }

  /**
   * Returns the cell, or "NaN" when it is null, empty or out of range.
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
