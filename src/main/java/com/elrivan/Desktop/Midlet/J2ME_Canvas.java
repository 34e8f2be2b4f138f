/*
 * Connects this canvas to the shared engine in Midlet.engine. The constructor gives the engine a
 * screen-sized image, its graphics and its font, key events go to the engine's key state, and
 * paint draws straight onto g when the platform double-buffers or otherwise through a private
 * offscreen image.
 */
package com.elrivan.Desktop.Midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class J2ME_Canvas extends Canvas {
	
private Image offscreenImage;
private Graphics offscreenGraphics;

J2ME_Canvas() {
	Midlet.engine.background = Image.createImage(getWidth(), getHeight());
	Midlet.engine.graphics = Midlet.engine.background.getGraphics();
	Midlet.engine.font = Midlet.engine.graphics.getFont();

	if (!isDoubleBuffered()) {
		offscreenImage = Image.createImage(getWidth(), getHeight());
		offscreenGraphics = offscreenImage.getGraphics();
	} else {
		offscreenImage = null;
		offscreenGraphics = null;
	}
}

protected void keyPressed(int code) {
	Midlet.engine.setKeyState(code, getGameAction(code));
}

protected void keyReleased(int code) {
	// Releasing any key clears the engine's key state, whatever the code.
	Midlet.engine.clearKeyState();
}

protected void paint(Graphics g) {
	if (isDoubleBuffered()) {
		Midlet.engine.paint(g);
	} else {
		Midlet.engine.paint(offscreenGraphics);
		g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}

}
