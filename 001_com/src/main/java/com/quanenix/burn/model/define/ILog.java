package com.quanenix.burn.model.define;

/**
 * Output of a job: plain text, errors, warnings and information.
 */
public interface ILog {

	void print(String msg);

	void println(String msg);

	void error(String err);

	void errorln(String err);

	void warn(String warning);

	void warnln(String warning);

	void info(String info);

	void infoln(String info);
}
