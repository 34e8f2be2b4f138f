package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas (a Nokia phone has the real one): a Canvas that
 * covers the whole screen, made here with MIDP 2.0 full-screen mode. Only for running Nokia
 * builds in an emulator; never packed into a MIDlet.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
