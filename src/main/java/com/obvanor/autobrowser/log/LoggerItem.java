/*
 * A log entry whose kind and text are set by the three factory methods; the private constructor
 * keeps other code from creating one, and the timestamp records creation time.
 */
package com.obvanor.autobrowser.log;

import java.util.Date;

public class LoggerItem {
	
	public static enum Type{
		NORMAL, SUCCESS, ERROR
	}
	
	private Type type = Type.NORMAL;
	private String message;
	private Date timestamp = new Date();
	
	public static LoggerItem normal(String message) {
		LoggerItem item = new LoggerItem();
		item.message = message;
		return item;
	}
	
	/**
	 * Unlike normal, this and success are package-private.
	 */
	static LoggerItem error(String message) {
		LoggerItem item = new LoggerItem();
		item.type = Type.ERROR;
		item.message = message;
		return item;		
	}
	
	static LoggerItem success(String message) {
		LoggerItem item = new LoggerItem();
		item.type = Type.SUCCESS;
		item.message = message;
		return item;
	}
	
	private LoggerItem() {
		
	}

	public Type getType() {
		return type;
	}
	
	public String getMessage() {
		return message;
	}

	public Date getTimestamp() {
		return timestamp;
	}
}
