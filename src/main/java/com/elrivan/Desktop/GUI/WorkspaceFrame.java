package com.elrivan.Desktop.GUI;

import javax.swing.JInternalFrame;

/**
 * Base of every editor window that the Workspace opens for one of its files. The Workspace loads
 * and saves the file through it and links it both ways with its WorkspaceFile. Editors that hold
 * text override the Edit menu actions; the others leave them doing nothing.
 */
public abstract class WorkspaceFrame extends JInternalFrame
{
	private WorkspaceFile workspaceFile = null;

	WorkspaceFrame(String title)
	{
		super(title, true, true, true, true);
	}

	abstract boolean Load(String filename);

	abstract boolean Save(String filename);

	abstract boolean isModified();

	void setWorkspaceFile(WorkspaceFile workspaceFile)
	{
		this.workspaceFile = workspaceFile;
	}

	WorkspaceFile getWorkspaceFile()
	{
		return workspaceFile;
	}

	void Cut()
	{
	}

	void Copy()
	{
	}

	void Paste()
	{
	}

	void SelectAll()
	{
	}
}
