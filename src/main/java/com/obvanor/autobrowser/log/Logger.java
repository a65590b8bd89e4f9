/*
 * Records messages of three kinds: each call prints the text to standard error, queues a
 * timestamped item, then drains the queue and hands the batch to every registered listener on the
 * AWT event thread.
 */
package com.obvanor.autobrowser.log;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Logger {

	private final LinkedList<LoggerItem> items = new LinkedList<>();
	private final List<LoggerListener> listeners = new ArrayList<>();

	public void addListener(LoggerListener listener) {
		synchronized (listeners) {
			// Duplicates, judged by equals, are ignored, so a listener is never notified twice per
			// batch.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void log(String message) {
		System.err.println(message);
		LoggerItem item = LoggerItem.normal(message);
		synchronized (items) {
			items.add(item);
		}
		fireLog();
	}

	public void fail(String message) {
		System.err.println(message);
		LoggerItem item = LoggerItem.error(message);
		synchronized (items) {
			items.add(item);
		}
		fireLog();
	}

	
	public void succeed(String message) {
		System.err.println(message);
		LoggerItem item = LoggerItem.success(message);
		synchronized (items) {
			items.add(item);
		}
		fireLog();
	}
	
	private void fireLog() {
		List<LoggerItem> todo = new ArrayList<>();
		synchronized (items) {
			todo.addAll(items);
			items.clear();
		}
		// Another thread's drain may already have taken the items, leaving nothing to send.
		if (todo.isEmpty()) {
			return;
		}
		synchronized (listeners) {
			for (LoggerListener listener : listeners) {
				EventQueue.invokeLater(() -> listener.loggerItems(todo));
			}
		}
	}
}
