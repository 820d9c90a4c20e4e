/*
 * Root element of the log export: JAXB writes each entry of the logs list as one Log child of
 * Logs.
 */
package com.quanenix.platform.core.log;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The exported log entries: &lt;Logs&gt;&lt;Log&gt;...&lt;/Log&gt;&lt;/Logs&gt;.
 */
@XmlRootElement(name = "Logs")
@XmlAccessorType(XmlAccessType.FIELD)
public class Logs {

	@XmlElement(name = "Log")
	private ArrayList<Log> logs = new ArrayList<Log>();

	/**
	 * Keeps the given list itself; an empty list gives a Logs element with no children.
	 */
	public void setLogs(ArrayList<Log> logs) {
		this.logs = logs;
	}
}
