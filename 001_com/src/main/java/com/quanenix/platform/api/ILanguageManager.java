/*
 * Reports the current locale and switches to another one.
 */
package com.quanenix.platform.api;

import java.util.Locale;

public interface ILanguageManager {

	Locale getCurrentLocale();

	void changeLocale(Locale locale);
}
