package com.elrivan.Desktop.GUI;

import java.awt.Color;

import javax.swing.JColorChooser;
import javax.swing.JInternalFrame;

/**
 * Tools > Color Chooser: the paint colour shared by the image and tile editors. The colour keeps
 * its alpha, which the chooser's colour panels set, so editors can paint transparent pixels. Closing
 * only hides the frame, and the menu shows it again.
 */
public class ColorChooser extends JInternalFrame
{
	private JColorChooser chooser;

	public ColorChooser()
	{
		super("Color Chooser", true, true, false, true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		chooser = new JColorChooser(Color.black);
		getContentPane().add(chooser);
		pack();
	}

	public int GetARGB()
	{
		return chooser.getColor().getRGB();
	}

	public void SetARGB(int argb)
	{
		chooser.setColor(new Color(argb, true));
	}
}
