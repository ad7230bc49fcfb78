package org.tordefen.ibg.tsm.preprocessing;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.Shell;
import org.tordefen.ibg.commons.singletons.LanguageHandler;

public class G2DConverter implements IPreprocessor{
	/** command */
	private static String converter = "usp_exp2";
	private static String[] processingMsg = new String[]{"DE%Wandle Binärdatei $1 in ASCII-Format um.",
														 "EN%Convert binary file $1 into ASCII"};
	private static String[] finishedMsg2 = new String[]{"DE%Binärdatei $1 in ASCII-Datei $2 konvertiert. Originaldatei wird gelöscht", 
													   "EN%Binary file $1 converted into ASCII file $2. Original file will be deleted."};
	private static String[] errorExitMsg = new String[]{"DE%Fehler bei der Verarbeitung der Binärdatei $1",
														"EN%Problems processing binary file $1"};
	
	public boolean process(LockedFile file) throws Exception {
		Logger logger = org.apache.log4j.Logger.getRootLogger();
		String fileName = file.getName();
		String extension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
		if(!extension.toLowerCase().matches("g2d")){
			return false;
		}
		logger.info(LanguageHandler.getString(processingMsg, file.getName()));
		try{
			String cmd = converter + " " + file.getCanonicalPath() + " " + file.getPath().replace("."+extension, ".asc");
			new Shell(cmd).getMessages().toString();
			file.close();
			file.delete();
			logger.info(LanguageHandler.getString(finishedMsg2, file.getName(), file.getName().replace("."+extension, ".asc") ));
			return true;
		}catch(Exception e){
			e.printStackTrace();
			file.closeOnError();
			logger.error(LanguageHandler.getString(errorExitMsg, fileName));
			return false;
		}
	}
}
