/*
 * Holds a shared dark green colour for AWT drawing.
 */
package com.obvanor.autobrowser;

import java.awt.Color;

public class Colors {
	public static final Color DARKGREEN = new Color(0, 100, 0);
}
