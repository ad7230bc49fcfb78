package org.tordefen.ibg.tsm.preprocessing;

import org.tordefen.ibg.commons.LockedFile;

/**
 * Preprocessor where all preprocessing functionality is done locally.
 * 
 */

public class LocalPreprocessor extends Preprocessor {
	
	/**
	 * Processes the given file locally.
	 * 
	 * @param fileToProcess parameters of the file that is to be processed
	 * @return whether the processing has been successful.
	 */
	@Override
	public boolean process(LockedFile fileToProcess) throws Exception{
		// Any exception from the base processing is printed and reported as false, so this method
		// never throws it.
		try{
		if(!super.process(fileToProcess)){
			return false;
		}
		}
		catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
