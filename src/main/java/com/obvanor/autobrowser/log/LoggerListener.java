/*
 * Receives each drained batch of log items on the AWT event thread.
 */
package com.obvanor.autobrowser.log;

import java.util.List;

public interface LoggerListener {
	void loggerItems(List<LoggerItem> items);
}
