/*
 * Converts a binary file with extension 000 into an ASCII file with extension .asc beside it, then
 * closes and deletes the original. It passes the converter name usp_exp, the input's canonical
 * path and the output path to Shell. Unclaimed files and failed conversions both return false; on
 * failure the original is kept and released through closeOnError.
 */
package org.tordefen.ibg.tsm.preprocessing;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.Shell;
import org.tordefen.ibg.tsm.Messages;

public class NullNullNullConverter implements IPreprocessor {

	/**
	 * Protected rather than private, unlike the message arrays, so subclasses and the package can
	 * see the converter name.
	 */
	protected static String converter = "usp_exp"; 
	private static String[] processingMsg = {
		"DE%Wandle Binärdatei $1 in ASCII-Format um.",
	    "EN%Convert binary file $1 into ASCII"
	};
	private static String[] finishedMsg2 = {
		"DE%Binärdatei $1 in ASCII-Datei $2 konvertiert. Originaldatei wird gelöscht",
	    "EN%Binary file $1 converted into ASCII file $2. Original file will be deleted."
	};
	private static String[] errorExitMsg = {
		"DE%Fehler bei der Verarbeitung der Binärdatei $1",
	    "EN%Problems processing binary file $1"
	};
	
	@Override
	public boolean process(LockedFile file) throws Exception {
		
		String fileName = file.getName();
		String extension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
		Logger logger = Logger.getRootLogger();
		
		if (!extension.matches("000")) return false;
		
		logger.info(Messages.getMessage(processingMsg, fileName));
		
		try {
			Shell shell = new Shell(converter, file.getCanonicalPath(), file.getPath().replace("."+extension, ".asc"));
			shell.getMessages().toString();
			
			file.close();
			file.delete();
			logger.info(Messages.getMessage(finishedMsg2, file.getName(), 
					file.getName().replace("."+extension, ".asc")));
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();			
			file.closeOnError();
			logger.error(Messages.getMessage(errorExitMsg, fileName));
			return false;
		}

		
	}

}
