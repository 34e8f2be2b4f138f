package com.elrivan.Desktop.GUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * File > Import, Save and Open of a workspace (.mbw), and the file filters of its choosers. Needs a
 * display (xvfb-run in CI).
 */
public class WorkspaceTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void importedProgramIsSavedWithTheWorkspaceAndOpensAgain() throws Exception
	{
		File dir = folder.getRoot();
		File program = new File(dir, "prog.mb2");
		FileWriter writer = new FileWriter(program);
		writer.write("MIDlet-Name: OldGame\nMIDlet-Version: 1.0.0\nResource: level.map\nResource: C:\\games\\tiles.til\nGameFlag\nPRINT \"imported\"\n");
		writer.close();
		// The IDE's frame, never shown: the workspace opens its editors on its desktop.
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance();
		MainFrame.currentDirectory = dir;

		// The editor that Import opens is added to the desktop on the event thread, as in the IDE.
		Workspace workspace = new Workspace();
		boolean[] imported = new boolean[1];
		SwingUtilities.invokeAndWait(() -> imported[0] = workspace.Import(program.getPath()));
		assertTrue(imported[0]);
		// A resource given with its drive is taken as it is.
		assertArrayEquals(new String[] { new File("C:\\games\\tiles.til").getAbsolutePath() }, workspace.GetTileFilenames());
		workspace.phoneWidth = 176;
		String mbw = new File(dir, "game.mbw").getPath();
		// The editor holds the converted program, which the save writes to its file.
		workspace.Save(mbw, true);
		assertEquals("SUB MAIN\nPRINT \"imported\"\nENDSUB", new String(Files.readAllBytes(program.toPath())));

		Workspace opened = new Workspace();
		assertTrue(opened.Load(mbw));
		assertEquals("OldGame", opened.projectName);
		assertEquals("1.0.0", opened.projectVersion);
		assertTrue(opened.GameFlag);
		assertEquals(176, opened.phoneWidth);
		assertArrayEquals(new String[] { new File(dir, "level.map").getAbsolutePath() }, opened.GetMapFilenames());
		assertNotNull(opened.Compile(false, true));

		// A source that cannot be read stops the compile instead of reaching the parser.
		assertTrue(program.delete());
		assertNull(opened.Compile(false, true));
	}

	@Test
	public void saveAddsTheExtensionInAFolderWithADot() throws Exception
	{
		File dir = folder.newFolder("my.proj");
		new Workspace().Save(new File(dir, "game").getPath(), true);
		assertTrue(new File(dir, "game.mbw").exists());
	}

	/** The message the desktop shows in its modal layer, waited for up to 5 s. */
	static JOptionPane ShownMessage() throws InterruptedException
	{
		JOptionPane pane = null;
		for (long end = System.currentTimeMillis() + 5000; pane == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			JInternalFrame[] dialogs = MainFrame.desktopPane.getAllFramesInLayer(JLayeredPane.MODAL_LAYER);
			if (dialogs.length > 0)
				pane = (JOptionPane) dialogs[0].getContentPane().getComponent(0);
		}
		assertNotNull("no message", pane);
		return pane;
	}

	@Test(timeout = 20000)
	public void saveThatFailsSaysSo() throws Exception
	{
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		constructor.newInstance();
		String mbw = new File(folder.getRoot(), "missing/game.mbw").getPath();
		// Saved on the event thread, as the File menu does; the message holds it until OK.
		SwingUtilities.invokeLater(() -> new Workspace().Save(mbw, false));
		JOptionPane pane = ShownMessage();
		assertEquals("Error saving workspace file", pane.getMessage());
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		assertFalse(new File(mbw).exists());
	}

	@Test
	public void fileFilterTakesItsExtensionInAnyCaseAndDirectories()
	{
		CustomFileFilter filter = MainFrame.mbwFileFilter;
		assertTrue(filter.accept(folder.getRoot()));
		assertTrue(filter.accept(new File("GAME.MBW")));
		assertFalse(filter.accept(new File("game.mb2")));
		assertFalse(filter.accept(new File("mbw")));
	}
}
