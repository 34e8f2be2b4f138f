package com.elrivan.Desktop.GUI;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for one extension. Directories always pass so the user can move through
 * them. The extension is given without its dot, e.g. "mb2".
 */
public class CustomFileFilter extends FileFilter
{
	private String extension;
	private String description;

	public CustomFileFilter(String extension, String description)
	{
		this.extension = extension;
		this.description = description;
	}

	public String getExtension()
	{
		return extension;
	}

	/**
	 * The match ignores case, so "GAME.MBW" passes the "mbw" filter.
	 */
	public boolean accept(File f)
	{
		if (f.isDirectory())
		{
			return true;
		}
		return f.getName().toLowerCase().endsWith("." + extension.toLowerCase());
	}

	public String getDescription()
	{
		return description;
	}
}
