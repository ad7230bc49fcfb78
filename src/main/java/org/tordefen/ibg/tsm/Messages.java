package org.tordefen.ibg.tsm;

import org.tordefen.ibg.commons.LanguageSelector;

/**
 * Log and error texts of the tsm classes in the configured language.
 */
public class Messages {

	/**
	 * @param messages texts as "XX%text", one per language
	 * @param arguments replace $1, $2, ... in the text
	 * @return the text of the configured language
	 */
	public static String getMessage(String[] messages, Object... arguments) {
		// All tsm texts go through the one shared LanguageSelector, so they all follow the same
		// configured language.
		return LanguageSelector.getInstance().getLanguageString(messages, arguments);
	}
}
