/*
 * Starts the app by building and showing the main window on the AWT event dispatch thread.
 */
package com.obvanor.autobrowser;

import com.obvanor.autobrowser.gui.MainWindow;

import java.awt.EventQueue;

public class Main {
	public static void main(String[] args) {
		EventQueue.invokeLater(() -> new MainWindow().setVisible(true));
	}
}
