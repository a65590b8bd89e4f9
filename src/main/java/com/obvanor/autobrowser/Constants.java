/*
 * Holds the program's version string as a mutable static field.
 */
package com.obvanor.autobrowser;

public class Constants {
	public static String VERSION = "0.0.2";
}
