/*
 * Preprocessor that turns a binary .dbd file into ASCII by running the external dump_dbd command
 * and sending its stdout to a sibling .asc file. The original is deleted on success. It returns
 * false for other files and on any failure, and true only after conversion.
 */
package org.tordefen.ibg.tsm.preprocessing;

import java.io.File;

import org.apache.log4j.Logger;
import org.tordefen.ibg.commons.LockedFile;
import org.tordefen.ibg.commons.singletons.LanguageHandler;

public class DBDConverter implements IPreprocessor{
	/** command */
	private static String converter = "dump_dbd";
	private static String[] processingMsg = new String[]{"DE%Wandle Binärdatei $1 in ASCII-Format um.",
														 "EN%Convert binary file $1 into ASCII"};
	private static String[] finishedMsg2 = new String[]{"DE%Binärdatei $1 in ASCII-Datei $2 konvertiert. Originaldatei wird geläscht", 
													   "EN%Binary file $1 converted into ASCII file $2. Original file will be deleted."};
	private static String[] errorExitMsg = new String[]{"DE%Fehler bei der Verarbeitung der Binärdatei $1",
														"EN%Problems processing binary file $1"};
	private static String[] exitStatusMsg = new String[]{"DE%Befehl $1 endete mit Status $2",
														 "EN%Command $1 ended with status $2"};
	
	public boolean process(LockedFile file) throws Exception {
		Logger logger = org.apache.log4j.Logger.getRootLogger();
		String fileName = file.getName();
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension. The test is
		// an exact, case-insensitive match, so "x.DBD" passes.
		String extension = fileName.substring(fileName.lastIndexOf(".")+1);
		if(!extension.toLowerCase().matches("dbd")){
			return false;
		}
		logger.info(LanguageHandler.getString(processingMsg, file.getName()));
		// The output path swaps every occurrence of "." plus the extension, in its original case,
		// for ".asc". The converter's stderr goes to this process's stderr.
		try{
			// the converter writes the ASCII data to stdout
			Process p = new ProcessBuilder(converter, file.getCanonicalPath()).redirectError(ProcessBuilder.Redirect.INHERIT)
					.redirectOutput(new File(file.getPath().replace("."+extension, ".asc"))).start();
			// A non-zero exit status is thrown and handled by the catch below. There the source
			// file is kept, closed with closeOnError, and false is returned.
			if (p.waitFor() != 0)
				throw new Exception(LanguageHandler.getString(exitStatusMsg, converter, p.exitValue()));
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
