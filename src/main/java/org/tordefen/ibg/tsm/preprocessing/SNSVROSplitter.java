/*
 * Splits a space-separated SNSVRO file into one file per site, the site taken from each row's
 * third column. All rows are first held in a map keyed by site. Each site's rows are then written
 * to its own file with that column removed, and the source is deleted only after every site file
 * is written. Because the map is a HashMap, the order in which site files are written is not
 * fixed.
 */
package org.tordefen.ibg.tsm.preprocessing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.writer.ASCIIWriter;
import org.tordefen.ibg.tsm.Messages;

public class SNSVROSplitter implements IPreprocessor {

	private static String[] processingMsg = {
		"DE%Teile SNSVRO-DAtei $1",
	    "EN%Splitting SNSVRO file $1"
	};
	private static String[] emptyLineMsg = {
    	"DE%Leere oder als Kommentar erkannte Zeile $1",
        "EN%Empty or unrecognized line $1"
    };
	private static String[] finishedMsg = {
		"DE%SNSVRO Datei $1 erfolgreich geteilt. Datei wird gelöscht",
		"EN%SNSVRO file $1 splitted successfully and deleted"
	};
	private static String[] errorExitMsg = {
		"DE%Fehler bei der Verarbeitung der SNSVRO Datei $1",
		"EN%Problems splitting SNSVRO file $1"
	};
	

	@Override
	public boolean process(LockedFile file) throws Exception {
		String fileName = file.getName();
		// Claims any name containing snsvro_ in any letter case.
		if (!fileName.toLowerCase().contains("snsvro_")) return false;
		
		Logger logger = Logger.getRootLogger();
		logger.info(Messages.getMessage(processingMsg, file.getName()));
		
		// Output names are the site plus the input name with SNSVRO removed case-sensitively:
		// SNSVRO_x.dat with site A_1 gives A1_x.dat.
		String commonFilenamePart = file.getName().replace("SNSVRO", "");
		String parent = file.getParent()+System.getProperty("file.separator");
				
		ASCIIReader reader = new ASCIIReader(file, " ");
		HashMap<String, List<String[]>> map = new HashMap<String, List<String[]>>();
		ASCIIWriter writer = null;
		
		try {
			String[] l = null;
			
			while ((l = reader.getNextRow()) != null ) { 
				// Rows with fewer than three fields carry no site and are logged and skipped. The
				// length check in the message keeps l[0] from being read on an empty row.
				if (l == null || !(l.length != 0 && l.length >= 3)) {
					logger.debug(Messages.getMessage(emptyLineMsg, l.length != 0 ? l[0].toString() : "") );
					continue;
				}

				// rows are grouped by the site given in the third column
				String site = l[2].replace("_", "");
				List<String[]> list = map.get(site);
				if (list == null) {
					list = new ArrayList<String[]>();
					map.put(site, list);
				}

				list.add(l);
			}
			
			reader.close();
			
			Iterator<String> iterator = map.keySet().iterator();
			
			while (iterator.hasNext()) {
				String site = iterator.next();
				List<String[]> list = map.get(site);
				if (list == null || list.size() == 0) continue;
				
				String newFile = parent + site + commonFilenamePart;
				writer = new ASCIIWriter(newFile);
				
				for (String[] s : list) {
					String line = "";
					for (int col = 0; col < s.length; col++) {
						// Column 2 is the site, already carried in the file name. Every kept field
						// is followed by a space, so each written line ends with one.
						if (col == 2) continue;
						line += s[col] + " ";
					}
					writer.putRow(line);
				}
				writer.close();
			}
		
			file.delete();
			logger.info(Messages.getMessage(finishedMsg, fileName));
			return true;
		}
		catch (Exception e) {
			// Site files written before the failure remain, and the source file is not deleted.
			e.printStackTrace();
			file.close();
			throw new Exception(Messages.getMessage(errorExitMsg, fileName));
		}

	}

}
