/*
 * Reads and switches the UI locale through the osgi.nl key in config.ini and recognises only US
 * English and simplified Chinese. A change is written to the file and the workbench is then
 * restarted.
 */
package com.quanenix.platform.ui.internal;

import com.quanenix.platform.api.ILanguageManager;

import java.util.Locale;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * <pre>
 * 语言支持管理，目前支持当前语言查找和语言切换.
 * </pre>
 * 
 */
public class LanguageManager implements ILanguageManager {

	/**
	 * 获取当前的语言设置.
	 * 
	 * @return 当前语言设置.
	 */
	public Locale getCurrentLocale() {
		String locale = IniUtils.getIniConfiguration(IniUtils.NL_KEY);
		if (locale.length() == 0) {
			locale = Locale.getDefault().toString();
		}

		// Example: a stored "zh_CN" matches SIMPLIFIED_CHINESE, while any other value, such as
		// "fr_FR", falls back to the JVM default locale.
		if (locale.equals(Locale.US.toString())) {
			return Locale.US;
		}
		if (locale.equals(Locale.SIMPLIFIED_CHINESE.toString())) {
			return Locale.SIMPLIFIED_CHINESE;
		}
		return Locale.getDefault();
	}

	/**
	 * 改变当前语言设置.
	 * 
	 * @param locale
	 *            Locale语言.
	 */

	public void changeLocale(Locale locale) {
		IniUtils.updateIniConfiguration(IniUtils.NL_KEY, locale.toString());

		final IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.restart();
	}
}
