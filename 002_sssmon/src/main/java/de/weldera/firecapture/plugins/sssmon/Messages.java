package de.weldera.firecapture.plugins.sssmon;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * lookup strings for different languages
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.weldera.firecapture.plugins.sssmon.messages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class is first used, so a missing bundle fails class initialization
	 * rather than a single lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = 
		ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
		// class only provides static function. No instantiation intended
	}

	/**
	 * lookup string for language specific texts
	 * 
	 * @param key	the key for the translation
	 * @return	the translated string for the key depending on the language set by the program
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key between exclamation marks, e.g. "title" gives
			// "!title!".
			return '!' + key + '!';
		}
	}
}
