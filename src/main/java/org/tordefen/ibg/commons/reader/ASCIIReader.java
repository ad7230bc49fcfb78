package org.tordefen.ibg.commons.reader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads a text file line by line; each line is split by a separator (a regular expression).
 */
public class ASCIIReader implements IReader {

	private File file;
	private String separator;
	private BufferedReader reader;

	/**
	 * Opens the file.
	 * @param file the text file
	 * @param separator regular expression between the fields of a line, e.g. ";" or "\t"
	 * @throws IOException if the file cannot be opened
	 */
	public ASCIIReader(File file, String separator) throws IOException {
		this.file = file;
		this.separator = separator;
		// FileReader decodes with the platform's default charset.
		this.reader = new BufferedReader(new FileReader(file));
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNextRow() throws IOException {
		String line = reader.readLine();
		if (line == null)
			return null;
		// An empty line gives no fields, where split would give one empty field.
		if (line.isEmpty())
			return new String[0];
		// Limit -1 keeps trailing empty fields: "a;b;;" gives four fields.
		return line.split(separator, -1);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		reader.close();
	}

	/** {@inheritDoc} */
	@Override
	public void closeOnError() {
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the file read
	 */
	public File getFile() {
		return file;
	}
}
