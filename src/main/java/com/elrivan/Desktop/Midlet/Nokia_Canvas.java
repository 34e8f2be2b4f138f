/*
 * Full-screen canvas that gives the engine an off-screen background image, its graphics and its
 * default font, then sends key events and painting to the engine. Painting draws straight to the
 * screen when the platform double-buffers, and otherwise goes through a private back buffer of the
 * canvas's size.
 */
package com.elrivan.Desktop.Midlet;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Custom canvas that handles paint/key events.
 */
public class Nokia_Canvas extends FullCanvas
{
  private Image        backBuffer;
  private Graphics     backGraphics;

  //-----------------------------------------------------------------------------
  Nokia_Canvas()
  {
    // The engine's background and graphics must exist before anything draws, so they are created
    // here at the canvas's size.
    Midlet.engine.background     = Image.createImage(getWidth(), getHeight());
    Midlet.engine.graphics = Midlet.engine.background.getGraphics();
    Midlet.engine.font = Midlet.engine.graphics.getFont();

    // A back buffer is kept only when the platform lacks double buffering, so each frame reaches
    // the screen in one drawImage.
    if (!isDoubleBuffered())
    {
      backBuffer = Image.createImage(getWidth(), getHeight());
      backGraphics = backBuffer.getGraphics();
    }
    else
    {
      backBuffer = null;
      backGraphics = null;
    }
  }
  //-----------------------------------------------------------------------------
  protected void keyPressed(int keyCode)
  {
    Midlet.engine.setKeyState(keyCode, getGameAction(keyCode));
  }
  //-----------------------------------------------------------------------------
  protected void keyReleased(int keyCode)
  {
    // Any key release clears the whole key state, whichever key was released.
    Midlet.engine.clearKeyState();
  }
  //-----------------------------------------------------------------------------
  protected void paint(Graphics g)
  {
  	if (isDoubleBuffered())
	    Midlet.engine.paint(g);
  	else
  	{
  	   Midlet.engine.paint(backGraphics);
  	   g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  	}
  }

}
