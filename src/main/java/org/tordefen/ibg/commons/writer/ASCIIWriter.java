package org.tordefen.ibg.commons.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a text file row by row; a file of the same name is replaced.
 */
public class ASCIIWriter {

	/** separator between the fields of a row given as an array */
	private static final String SEPARATOR = ";";

	private BufferedWriter writer;

	/**
	 * Creates the file.
	 * @param file the file to write
	 * @throws IOException if the file cannot be created
	 */
	public ASCIIWriter(File file) throws IOException {
		// FileWriter empties a file that exists and writes with the platform's default charset.
		this.writer = new BufferedWriter(new FileWriter(file));
	}

	/**
	 * Creates the file.
	 * @param path path of the file to write
	 * @throws IOException if the file cannot be created
	 */
	public ASCIIWriter(String path) throws IOException {
		this(new File(path));
	}

	/**
	 * Writes a line.
	 * @param line the text of the line, without line end
	 * @throws IOException if the line cannot be written
	 */
	public void putRow(String line) throws IOException {
		writer.write(line);
		// Writes the platform's line end: "\r\n" on Windows, "\n" elsewhere.
		writer.newLine();
	}

	/**
	 * Writes the fields as one line, separated by ";".
	 * @param fields the fields of the line
	 * @throws IOException if the line cannot be written
	 */
	public void putRow(String[] fields) throws IOException {
		// Fields are joined without quoting, so a field holding ";" reads back as two fields; a
		// null field is written as "null".
		putRow(String.join(SEPARATOR, fields));
	}

	/**
	 * Closes the file.
	 * @throws IOException if the file cannot be closed
	 */
	public void close() throws IOException {
		writer.close();
	}
}
