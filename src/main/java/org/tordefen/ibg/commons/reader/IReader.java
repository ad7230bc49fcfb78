package org.tordefen.ibg.commons.reader;

import java.io.IOException;

/**
 * Reads a data file row by row, each row split into its fields.
 */
public interface IReader {

	/**
	 * @return the fields of the next row (none for an empty row), or null at the end of the file
	 * @throws Exception if the file cannot be read
	 */
	String[] getNextRow() throws Exception;

	/**
	 * Closes the file.
	 * @throws IOException if the file cannot be closed
	 */
	void close() throws IOException;

	/**
	 * Closes the file after a failure, without reporting further errors.
	 */
	void closeOnError();
}
