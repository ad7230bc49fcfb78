package org.tordefen.ibg.commons;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs a program with its arguments, each passed as it is (no shell in between), and waits for its end. Keeps what
 * the program wrote to its output and error streams.
 */
public class Shell {

	private static String[] exitMsg = {
		"DE%Befehl \"$1\" endete mit Status $2: $3",
		"EN%Command \"$1\" ended with status $2: $3"
	};

	private StringBuilder messages = new StringBuilder();

	/**
	 * Runs the command.
	 * @param command the program, looked up in the PATH, and its arguments
	 * @throws Exception if the command cannot be started or ends with a status other than 0
	 */
	public Shell(String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command);
		// Error output joins the normal output, so one reader drains both; a program blocks once a
		// pipe that nobody reads is full.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line = null;
			// All output is read before waitFor(). Waiting first could wait forever on a program
			// stuck on a full pipe.
			while ((line = output.readLine()) != null)
				messages.append(line).append(System.getProperty("line.separator"));
		}
		int status = process.waitFor();
		if (status != 0)
			throw new Exception(LanguageSelector.getInstance().getLanguageString(exitMsg, String.join(" ", command), status, messages));
	}

	/**
	 * @return what the command wrote to its output and error streams
	 */
	public StringBuilder getMessages() {
		return messages;
	}
}
