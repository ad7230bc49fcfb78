package org.tordefen.ibg.tsm.preprocessing;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.writer.ASCIIWriter;
import org.tordefen.ibg.tsm.Messages;

/**
 * Splits a .zrx file into one .asc file per "## Exported ZRXP Block for" header. Each file starts
 * with that header row.
 */
public class ZEXPSplitter implements IPreprocessor {

	// Status messages and errors
	private static String[] processingMsg = { "DE%Teile ZEXP-DAtei $1",
			"EN%Splitting ZEXP file $1" };

	private static String[] emptyLineMsg = {
			"DE%Leere oder als Kommentar erkannte Zeile $1",
			"EN%Empty or unrecognized line $1" };

	private static String[] finishedMsg = {
			"DE%SNSVRO Datei $1 erfolgreich geteilt. Datei wird gelöscht",
			"EN%SNSVRO file $1 splitted successfully and deleted" };

	private static String[] errorExitMsg = {
			"DE%Fehler bei der Verarbeitung der SNSVRO Datei $1",
			"EN%Problems splitting SNSVRO file $1" };

	/** {@inheritDoc} */
	@Override
	public boolean process(LockedFile file) throws Exception {

		// Only process files with .zrx extension
		String fileName = file.getName();
		// The extension is compared case-insensitively. Other files return false and are left
		// untouched.
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1)
				.toLowerCase();
		if (!extension.matches("zrx")) {
			return false;
		}

		Logger logger = Logger.getRootLogger();
		logger.info(Messages.getMessage(processingMsg, fileName));

		// For example, "Data.FZJEXP.B1000000.zrx" gives "B1". Only the lower-case "zrx" is removed
		// here.
		String commonFilenamePart = file.getName()
				.replace("Data.FZJEXP.", "").replace("zrx", "")
				.replace("000000.", "");
		// Get root of output directory
		String parent = file.getParent()
				+ System.getProperty("file.separator");
		// Create the buffered ASCII reader
		ASCIIReader reader = new ASCIIReader(file, "\t");
		ASCIIWriter writer = null;

		try {
			// Parse the file and process the different sections
			String[] row = null;
			while ((row = reader.getNextRow()) != null) {
				if ((row != null) && (row.length != 0)) {

					if (row[0].contains("## Exported ZRXP Block for")) {

						// Name the outPut file based on the part given in the
						// section header
						String newFileName = parent
								+ row[0].replace("## Exported ZRXP Block for ",
										"").replaceAll("\\W", "").replaceAll("_", "")
								+ "_" + commonFilenamePart + ".asc";

						// The previous block's file is closed before the next one is opened.
						if (writer != null) {
							writer.close();
						}
						writer = new ASCIIWriter(newFileName);

						// Write the row contents into the newly generated file
						writer.putRow(row);
					} else {
						// The file has to start with a block header, because a data row before the
						// first one has no writer and aborts the split.
						writer.putRow(row);
					}

				} else {
					logger.debug(Messages.getMessage(emptyLineMsg, ""));
				}
			}

			// Delete original file
			file.delete();
			logger.info(Messages.getMessage(finishedMsg, fileName));

		} catch (Exception e) {
			e.printStackTrace();
			file.close();
			throw new Exception(
					Messages.getMessage(errorExitMsg, fileName));
		} finally {
			reader.close();
			if (writer != null) {
				writer.close();
			}
		}

		return true;
	}
}
