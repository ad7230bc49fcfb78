package org.tordefen.ibg.commons;

import java.io.InputStream;
import java.util.Properties;

/**
 * Selects the texts of the configured language from message arrays of the form {"DE%text", "EN%text"}.
 * The language is the key "language" of /backend.properties on the class path; EN when none is set.
 */
public class LanguageSelector {

	/** the settings file on the class path */
	public static final String SETTINGS = "/backend.properties";

	private static LanguageSelector instance = null;

	private String language = "EN";

	private LanguageSelector() {
		Properties settings = getSettings();
		// Trimmed and upper-cased, so " de" selects the DE texts.
		this.language = settings.getProperty("language", "EN").trim().toUpperCase();
	}

	/**
	 * @return the one instance, which reads the language setting on first use
	 */
	public static synchronized LanguageSelector getInstance() {
		if (instance == null)
			instance = new LanguageSelector();
		return instance;
	}

	/**
	 * Reads the settings file of the class path; empty settings when there is none.
	 * @return the settings
	 */
	public static Properties getSettings() {
		Properties settings = new Properties();
		try (InputStream in = LanguageSelector.class.getResourceAsStream(SETTINGS)) {
			if (in != null)
				settings.load(in);
		} catch (Exception e) {
			// no settings: the defaults apply
		}
		return settings;
	}

	/**
	 * @param messages texts as "XX%text", one per language
	 * @param arguments replace $1, $2, ... in the text
	 * @return the text of the configured language (else the English one, else the first) with its arguments
	 */
	public String getLanguageString(String[] messages, Object... arguments) {
		String text = null;
		// The configured language is searched before EN. Text is set only once, so the first match
		// wins, and EN serves only when the language has no text.
		for (String lang : new String[] { language, "EN" }) {
			for (String message : messages) {
				if (text == null && message.startsWith(lang + "%"))
					text = message.substring(lang.length() + 1);
			}
		}
		if (text == null)
			text = messages.length == 0 ? "" : messages[0].substring(messages[0].indexOf('%') + 1);
		// Counts down so that $10 is replaced before $1 could take its first two characters.
		for (int i = arguments.length; i > 0; i--)
			text = text.replace("$" + i, String.valueOf(arguments[i - 1]));
		return text;
	}

	public String getLanguage() {
		return language;
	}
}
