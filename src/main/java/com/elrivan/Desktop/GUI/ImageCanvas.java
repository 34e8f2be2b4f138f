/*
 * Lets the user edit an image in place, pixel by pixel. The canvas writes into the very
 * BufferedImage its caller passed in, not a copy, so edits land in the caller's image and the
 * listener is told of each one. zoomFactor links painting, preferred size and mouse mapping: all
 * three multiply or divide by it. A scroll pane around the canvas sees a new size after a zoom or
 * image change because revalidate is called.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Shows the image scaled by zoomFactor over a yellow and red grid, so transparent pixels stand out.
 * The left button paints pixels in the Color Chooser's colour and tells the listener that the
 * image changed. The middle or right button opens the zoom menu.
 */
class ImageCanvas extends JComponent implements MouseListener, MouseMotionListener, ActionListener
{
	private BufferedImage bufferedImage;
	private ProjectModifiedListener listener;
	/**
	 * Each menu step doubles or halves it, but only inside 1 to 64, so starting at 1 it stays a
	 * power of two.
	 */
	private int zoomFactor = 1;
	private JPopupMenu popupMenu;
	private JMenuItem zoomInMenuItem, zoomOutMenuItem;

	ImageCanvas(BufferedImage bufferedImage, ProjectModifiedListener listener)
	{
		this.bufferedImage = bufferedImage;
		this.listener = listener;
		popupMenu = new JPopupMenu();
		zoomInMenuItem = new JMenuItem("Zoom In");
		zoomInMenuItem.addActionListener(this);
		popupMenu.add(zoomInMenuItem);
		zoomOutMenuItem = new JMenuItem("Zoom Out");
		zoomOutMenuItem.addActionListener(this);
		popupMenu.add(zoomOutMenuItem);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	void setBufferedImage(BufferedImage bufferedImage)
	{
		this.bufferedImage = bufferedImage;
		// revalidate lets an enclosing scroll pane pick up the new preferred size before the
		// repaint.
		revalidate();
		repaint();
	}

	void SetZoom(int zoom)
	{
		zoomFactor = zoom;
		revalidate();
		repaint();
	}

	/**
	 * The zoomed image, e.g. a 16x16 image at zoom 8 gives 128x128.
	 */
	public Dimension getPreferredSize()
	{
		if (bufferedImage == null)
		{
			return new Dimension(0, 0);
		}
		return new Dimension(bufferedImage.getWidth() * zoomFactor, bufferedImage.getHeight() * zoomFactor);
	}

	public void paint(Graphics g)
	{
		if (bufferedImage == null)
		{
			return;
		}
		int width = bufferedImage.getWidth() * zoomFactor;
		int height = bufferedImage.getHeight() * zoomFactor;
		g.setColor(Color.YELLOW);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.RED);
		// The grid spacing is 4 screen pixels at any zoom. The image is drawn after it, so the
		// grid shows through transparent pixels only.
		for (int x = 0; x < width; x += 4)
		{
			g.drawLine(x, 0, x, height);
		}
		for (int y = 0; y < height; y += 4)
		{
			g.drawLine(0, y, width, y);
		}
		g.drawImage(bufferedImage, 0, 0, width, height, this);
	}

	void DrawPixel(MouseEvent e)
	{
		// Negative drag positions are rejected before the division, which rounds toward zero.
		if (bufferedImage == null || e.getX() < 0 || e.getY() < 0)
		{
			return;
		}
		// Screen to image pixel, e.g. at zoom 8 a press at x=37 gives 37/8 = column 4.
		int x = e.getX() / zoomFactor;
		int y = e.getY() / zoomFactor;
		// Drags can run past the right or bottom edge, so the upper bounds are checked here.
		if (x < bufferedImage.getWidth() && y < bufferedImage.getHeight())
		{
			bufferedImage.setRGB(x, y, MainFrame.colorChooser.GetARGB());
			listener.ProjectModified(true);
			repaint();
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// At 32 zoom in gives 64; at 64 it does nothing. Zoom out likewise stops at 1.
		if (source == zoomInMenuItem && zoomFactor < 64)
		{
			SetZoom(zoomFactor << 1);
		}
		else if (source == zoomOutMenuItem && zoomFactor > 1)
		{
			SetZoom(zoomFactor >> 1);
		}
	}

	public void mousePressed(MouseEvent event)
	{
		int button = event.getButton();
		if (button == MouseEvent.BUTTON1)
		{
			DrawPixel(event);
		}
		else if (button == MouseEvent.BUTTON2 || button == MouseEvent.BUTTON3)
		{
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	public void mouseDragged(MouseEvent event)
	{
		// The modifier mask is checked so that only a drag with the left button held paints.
		if ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
		{
			DrawPixel(event);
		}
	}

	public void mouseReleased(MouseEvent event)
	{
	}

	public void mouseClicked(MouseEvent event)
	{
	}

	public void mouseEntered(MouseEvent event)
	{
	}

	public void mouseExited(MouseEvent event)
	{
	}

	public void mouseMoved(MouseEvent event)
	{
	}
}
