/*
 * Tests build the IDE's frame through its private no-argument constructor, and each new frame
 * reads ElriVan.xml from the working directory into the static styles, flags and currentDirectory
 * on MainFrame. That file also holds the user's own settings, so the before-hook moves any
 * existing copy into the temporary folder and the after-hook deletes what the test wrote and moves
 * the copy back. WriteConfig builds the file from key and value pairs with EasyXML so that a start
 * sees chosen settings. The private SaveConfig is reached by reflection to write settings as at
 * exit, and static state such as workspace is cleared in finally blocks.
 */
package com.elrivan.Desktop.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.text.StyleConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IDE's start: settings in ElriVan.xml (in the working directory), the licence check, the
 * Simulation menu and Help. Needs a display (xvfb-run in CI); the frame is never shown.
 */
public class MainFrameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A relative path, so it resolves against the working directory, the same file the frame reads
	 * at start and SaveConfig writes.
	 */
	private static final File CONFIG = new File("ElriVan.xml");
	/**
	 * Stays null when there was no settings file to move, and then restoreConfig only deletes.
	 */
	private File kept;

	@Before
	public void keepConfig()
	{
		kept = new File(folder.getRoot(), "kept.xml");
		// renameTo returns false when ElriVan.xml does not exist, and then there is nothing to
		// restore.
		if (!CONFIG.renameTo(kept))
			kept = null;
	}

	@After
	public void restoreConfig()
	{
		// Removes whatever the test or SaveConfig wrote; deleting a file that does not exist just
		// returns false.
		CONFIG.delete();
		if (kept != null)
			kept.renameTo(CONFIG);
	}

	/**
	 * Each call builds a new frame, and that is what reads the settings file again, as a restart
	 * of the IDE would.
	 */
	private static MainFrame Start() throws Exception
	{
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * The array alternates key and value: { "username", "Test User", "password", "..." } becomes
	 * two attributes of the ElriVan element. An odd length throws on its last key.
	 */
	private static void WriteConfig(String[] keysAndValues) throws Exception
	{
		EasyXML easyXML = new EasyXML();
		for (int i = 0; i < keysAndValues.length; i += 2)
			easyXML.addAttribute("ElriVan", keysAndValues[i], keysAndValues[i + 1]);
		FileOutputStream out = new FileOutputStream(CONFIG);
		easyXML.saveTo(out);
		out.close();
	}

	@Test
	public void settingsSavedAtExitAreReadAtTheNextStart() throws Exception
	{
		// With the settings file moved away, this start shows the built-in values: highlighting on
		// and red keywords.
		MainFrame first = Start();
		assertTrue(MainFrame.SyntaxHighlightingEnabled());
		assertEquals(Color.red, StyleConstants.getForeground(MainFrame.keywordStyle));

		// Preferences > Syntax Highlighting > Enabled, a colour, and the directory of a file chooser
		((JMenu) first.getJMenuBar().getMenu(2).getItem(0)).getItem(0).setSelected(false);
		StyleConstants.setForeground(MainFrame.stringConstantStyle, new Color(0x00cc33));
		MainFrame.currentDirectory = folder.getRoot();
		// SaveConfig is private and runs at exit; called by reflection here, it writes ElriVan.xml
		// at once.
		Method saveConfig = MainFrame.class.getDeclaredMethod("SaveConfig");
		saveConfig.setAccessible(true);
		saveConfig.invoke(first);

		EasyXML saved = new EasyXML();
		FileInputStream in = new FileInputStream(CONFIG);
		saved.loadFrom(in);
		in.close();
		// new Color(0x00cc33) comes back as "0x0000cc33": eight hex digits with no alpha byte in
		// them.
		assertEquals("0x0000cc33", saved.getAttribute("ElriVan", "stringConstantColor", null));

		// Cleared so that the assertion below shows the directory came back from the file and not
		// from the earlier assignment.
		MainFrame.currentDirectory = null;
		Start();
		assertFalse(MainFrame.SyntaxHighlightingEnabled());
		assertEquals(new Color(0x00cc33), StyleConstants.getForeground(MainFrame.stringConstantStyle));
		assertEquals(folder.getRoot(), MainFrame.currentDirectory);
	}

	@Test
	public void coloursMissingFromTheFileKeepTheBuiltInOnes() throws Exception
	{
		// A file with an empty username and no colour keys, so every style must keep its built-in
		// colour.
		WriteConfig(new String[] { "username", "" });
		Start();
		assertEquals(Color.black, StyleConstants.getForeground(MainFrame.defaultStyle));
		assertEquals(Color.red, StyleConstants.getForeground(MainFrame.keywordStyle));
		assertEquals(Color.blue, StyleConstants.getForeground(MainFrame.commentStyle));
	}

	@Test
	public void madeUpKeyLeavesTheTrialVersion() throws Exception
	{
		// A key in the right shape that was never issued: the registration flag stays false and
		// the title keeps the trial wording.
		WriteConfig(new String[] { "username", "Test User", "password", "ABCDE-12345-FGHIJ" });
		MainFrame frame = Start();
		assertFalse(MainFrame.registeredFlag);
		assertEquals("*** Invalid Key ***", MainFrame.registerMessage);
		assertTrue(frame.getTitle().endsWith("Trial Version"));
	}

	@Test
	public void simulationPhoneSetsTheWorkspaceScreen() throws Exception
	{
		MainFrame frame = Start();
		// The phone size is written into the current workspace, so one must be set; the finally
		// block clears the static again for the other tests.
		MainFrame.workspace = new Workspace();
		try
		{
			// The menu item's text and the action command are both "T610", and the assertions
			// expect a 128 by 160 screen.
			frame.actionPerformed(new ActionEvent(new JMenuItem("T610"), ActionEvent.ACTION_PERFORMED, "T610"));
			assertEquals(128, MainFrame.workspace.phoneWidth);
			assertEquals(160, MainFrame.workspace.phoneHeight);
		}
		finally
		{
			MainFrame.workspace = null;
		}
	}

	@Test
	public void helpShowsItsPages() throws Exception
	{
		// Built on the main frame's static desktop pane; its first component is a scroll pane
		// around the page view.
		HelpFrame help = new HelpFrame(MainFrame.desktopPane, null);
		JEditorPane page = (JEditorPane) ((JScrollPane) help.getContentPane().getComponent(0)).getViewport().getView();
		// The HTML page loads in the background.
		for (int i = 0; i < 50 && !page.getText().contains("SUB MAIN"); i++)
			Thread.sleep(100);
		// Checked again after the wait, so a page that never loads within the five seconds fails
		// the test.
		assertTrue(page.getText().contains("SUB MAIN"));
	}
}
