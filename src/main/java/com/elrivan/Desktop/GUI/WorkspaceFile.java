package com.elrivan.Desktop.GUI;

import java.io.File;

/**
 * One file of the workspace, kept as the user object of its tree node. It remembers the window
 * geometry saved in the .mbw file, the open editor frame if any, and the range of the global
 * source offsets that the last compile gave it.
 */
class WorkspaceFile
{
	int x, y, w, h;
	int debugStartOffset, debugEndOffset;

	private File file;
	private WorkspaceFrame frame = null;

	WorkspaceFile(String filename)
	{
		this(new File(filename));
	}

	WorkspaceFile(File file)
	{
		this.file = file;
	}

	/**
	 * The name without its directory, extension included, e.g. "main.mb2".
	 */
	String getFilename()
	{
		return file.getName();
	}

	String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	File getFile()
	{
		return file;
	}

	WorkspaceFrame getFrame()
	{
		return frame;
	}

	void setFrame(WorkspaceFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * The label the tree shows for this file.
	 */
	public String toString()
	{
		return getFilename();
	}
}
