package com.elrivan.Desktop.GUI;

import java.io.IOException;
import java.net.URL;

import javax.swing.JDesktopPane;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Help > Help: shows the help pages shipped on the classpath, starting at /Help.html, and follows
 * their links. Closing only hides the frame, since MainFrame shows the same one again.
 */
class HelpFrame extends JInternalFrame implements HyperlinkListener
{
	private JEditorPane helpPane;

	HelpFrame(JDesktopPane desktop, MainFrame mainFrame)
	{
		super("Help", true, true, true, true);
		setDefaultCloseOperation(HIDE_ON_CLOSE);

		helpPane = new JEditorPane();
		helpPane.setEditable(false);
		helpPane.addHyperlinkListener(this);
		ShowPage(getClass().getResource("/Help.html"));

		getContentPane().add(new JScrollPane(helpPane));
	}

	private void ShowPage(URL url)
	{
		try
		{
			helpPane.setPage(url);
		}
		catch (IOException e)
		{
			helpPane.setText("Help is not available: " + e.getMessage());
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			ShowPage(e.getURL());
		}
	}
}
