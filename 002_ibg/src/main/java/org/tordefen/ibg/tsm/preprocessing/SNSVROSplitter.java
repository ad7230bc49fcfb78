package org.tordefen.ibg.tsm.preprocessing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.reader.ASCIIReader;
import org.tordefen.ibg.commons.singletons.LanguageHandler;
import org.tordefen.ibg.commons.writer.ASCIIWriter;

public class SNSVROSplitter implements IPreprocessor{
	private static String[] processingMsg = new String[]{"DE%Teile SNSVRO-DAtei $1","EN%Splitting SNSVRO file $1"};
	private static String[] emptyLineMsg = new String[]{"DE%Leere oder als Kommentar erkannte Zeile $1", 
														"EN%Empty or unrecognized line $1"};
	
	private static String[] finishedMsg = new String[]{"DE%SNSVRO Datei $1 erfolgreich geteilt. Datei wird gelöscht", 
													   "EN%SNSVRO file $1 splitted successfully and deleted"};
	private static String[] errorExitMsg = new String[]{"DE%Fehler bei der Verarbeitung der SNSVRO Datei $1",
														"EN%Problems splitting SNSVRO file $1"};
	
	public boolean process(LockedFile file) throws Exception {
		String fileName = file.getName();
		if(!fileName.toLowerCase().contains("snsvro_")){
			return false;
		}
		
		Logger logger = org.apache.log4j.Logger.getRootLogger();
		logger.info(LanguageHandler.getString(processingMsg, file.getName()));
		
		String commonFilenamePart = file.getName().replace("SNSVRO", "");
		String parent = file.getParent() + System.getProperty("file.separator");
		ASCIIReader reader = new ASCIIReader(file, " ");
		HashMap<String, List<String[]>> map = new HashMap<>();
		ASCIIWriter writer = null;
		try{
			String[] l = null;
			while((l = reader.getNextRow()) != null){
				if(l == null || l.length==0 || l.length < 3 ){
					logger.debug(LanguageHandler.getString(emptyLineMsg, l[0].toString()));
					continue;
				}
				String site = l[2].replace("_", "");
				List<String[]> list = map.get(site);
				if(list == null){
					list = new ArrayList<>();
					map.put(site, list);
				}
				list.add(l);
			}
			reader.close();

			for(String site : map.keySet()){
				List<String[]> list = map.get(site);
				if(list == null || list.size() == 0){
					continue;
				}
				String newFileName = parent + site + commonFilenamePart;
				writer = new ASCIIWriter(newFileName);
				for(String[] s : list){
					String line = "";
					for(int col = 0; col < s.length; col++){
						if(col == 2){ continue; } // skip column 2 with site code
						line = line + s[col] + " ";
					}
					writer.putRow(line);
				}
				writer.close();
			}
			
			file.delete();
			logger.info(LanguageHandler.getString(finishedMsg, fileName));
			return true;
		}catch(Exception e){
			e.printStackTrace();
			file.close();
			throw new Exception(LanguageHandler.getString(errorExitMsg, fileName));
		}
	}	
}
