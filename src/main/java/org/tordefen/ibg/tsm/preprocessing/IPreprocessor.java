package org.tordefen.ibg.tsm.preprocessing;

import org.tordefen.ibg.commons.LockedFile;

/**
 * Converts or splits a data file before it is parsed.
 */
public interface IPreprocessor {

	/**
	 * Converts or splits the file if it is of the kind this preprocessor handles: the results are written beside
	 * it and the file is deleted. A file of another kind is left alone.
	 * @param file the locked file
	 * @return true if the file was converted or split, false if it is not of this kind or could not be converted
	 * @throws Exception if splitting a file of this kind fails
	 */
	boolean process(LockedFile file) throws Exception;
}
