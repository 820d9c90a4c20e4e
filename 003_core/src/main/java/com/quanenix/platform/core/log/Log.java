package com.quanenix.platform.core.log;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One entry of the platform log: the tool that wrote it, its level, time and message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Log {

	private String toolName;
	private String level;
	private Date date;
	private String message;

	public Log() {
	}

	public Log(String toolName, String level, Date date, String message) {
		this.toolName = toolName;
		this.level = level;
		this.date = date;
		this.message = message;
	}

	public String getToolName() {
		return toolName;
	}

	public String getLevel() {
		return level;
	}

	public Date getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}
}
