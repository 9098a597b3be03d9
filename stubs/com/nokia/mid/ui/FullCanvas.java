package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API: a Canvas in full-screen mode, so the host sends the soft
 * keys as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {
	
	public FullCanvas() {
		setFullScreenMode(true);
	}
}
