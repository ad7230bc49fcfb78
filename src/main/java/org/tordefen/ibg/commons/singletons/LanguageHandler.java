package org.tordefen.ibg.commons.singletons;

import org.tordefen.ibg.commons.LanguageSelector;

/**
 * Older name of the message lookup, kept for the classes that still call it by that name: it hands on to
 * {@link LanguageSelector}.
 */
public class LanguageHandler {

	private static LanguageHandler instance = null;

	/**
	 * Initializes the message texts for the configured language.
	 * @return the one instance
	 */
	public static synchronized LanguageHandler getInstance() {
		// Reads the language setting first, so both classes use the one selector.
		LanguageSelector.getInstance();
		if (instance == null)
			instance = new LanguageHandler();
		return instance;
	}

	/**
	 * @param messages texts as "XX%text", one per language
	 * @param arguments replace $1, $2, ... in the text
	 * @return the text of the configured language
	 */
	public static String getString(String[] messages, Object... arguments) {
		// Static, so it works without getInstance() being called.
		return LanguageSelector.getInstance().getLanguageString(messages, arguments);
	}
}
