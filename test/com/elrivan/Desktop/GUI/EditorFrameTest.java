package com.elrivan.Desktop.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The BASIC editor (.mb2): colouring by the Scanner's token types with MainFrame's styles, the
 * Edit menu, error highlighting and plain-text files. Needs a display (xvfb-run in CI).
 */
public class EditorFrameTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MainFrame mainFrame;

	private static final String SOURCE = "REM note\nSUB MAIN\n  a% = 10\n  b# = 5#\n  r = 1.5\n  s$ = \"x\"\n  DATA 1,2\nENDSUB\n";

	@BeforeClass
	public static void start() throws Exception
	{
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		mainFrame = constructor.newInstance();
		// A colour of its own for each style, so each token's style can be told apart.
		SimpleAttributeSet[] styles = { MainFrame.defaultStyle, MainFrame.keywordStyle, MainFrame.commentStyle,
				MainFrame.dataStyle, MainFrame.integerConstantStyle, MainFrame.longConstantStyle,
				MainFrame.realConstantStyle, MainFrame.stringConstantStyle, MainFrame.integerIdentifierStyle,
				MainFrame.longIdentifierStyle, MainFrame.stringIdentifierStyle };
		for (int i = 0; i < styles.length; i++)
			StyleConstants.setForeground(styles[i], new Color(i * 20, 0, 0));
	}

	private static JTextPane Pane(EditorFrame editor)
	{
		return (JTextPane) ((JScrollPane) editor.getContentPane().getComponent(0)).getViewport().getView();
	}

	private static void AssertStyle(StyledDocument doc, String token, SimpleAttributeSet style) throws Exception
	{
		int offset = doc.getText(0, doc.getLength()).indexOf(token);
		assertEquals(token, StyleConstants.getForeground(style), StyleConstants.getForeground(doc.getCharacterElement(offset).getAttributes()));
	}

	/**
	 * Sets the text on the event thread and waits for the recolouring that the edit queues there.
	 */
	private static void SetText(EditorFrame editor, String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> editor.SetText(text));
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void tokensAreColouredByTheirType() throws Exception
	{
		EditorFrame editor = new EditorFrame();
		SetText(editor, SOURCE);
		StyledDocument doc = Pane(editor).getStyledDocument();
		AssertStyle(doc, "REM", MainFrame.commentStyle);
		AssertStyle(doc, "note", MainFrame.commentStyle);
		AssertStyle(doc, "SUB", MainFrame.keywordStyle);
		AssertStyle(doc, "a%", MainFrame.integerIdentifierStyle);
		AssertStyle(doc, "10", MainFrame.integerConstantStyle);
		AssertStyle(doc, "b#", MainFrame.longIdentifierStyle);
		AssertStyle(doc, "5#", MainFrame.longConstantStyle);
		AssertStyle(doc, "1.5", MainFrame.realConstantStyle);
		AssertStyle(doc, "s$", MainFrame.stringIdentifierStyle);
		AssertStyle(doc, "\"x\"", MainFrame.stringConstantStyle);
		AssertStyle(doc, "DATA", MainFrame.dataStyle);
		AssertStyle(doc, "=", MainFrame.defaultStyle);

		JCheckBoxMenuItem enabled = (JCheckBoxMenuItem) ((JMenu) mainFrame.getJMenuBar().getMenu(2).getItem(0)).getItem(0);
		enabled.setSelected(false);
		try
		{
			SetText(editor, SOURCE);
			AssertStyle(doc, "SUB", MainFrame.defaultStyle);
		}
		finally
		{
			enabled.setSelected(true);
		}
	}

	@Test
	public void editMenuHighlightAndFileKeepTheText() throws Exception
	{
		EditorFrame editor = new EditorFrame();
		JTextPane pane = Pane(editor);
		editor.SetText("SUB MAIN\nENDSUB\n");
		editor.SelectAll();
		editor.Copy();
		pane.setCaretPosition(pane.getDocument().getLength());
		editor.Paste();
		assertEquals("SUB MAIN\nENDSUB\nSUB MAIN\nENDSUB\n", editor.GetSourceCode());

		// An error at offset 20 marks its whole line, and the next highlight clears it. As when an
		// error opens its file, the text is set and highlighted in one event: the recolouring
		// that setting the text leaves behind runs later and keeps the highlight.
		StyledDocument doc = pane.getStyledDocument();
		SwingUtilities.invokeAndWait(() -> {
			editor.SetText(editor.GetSourceCode());
			editor.HighlightLine(20);
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(Color.pink, doc.getCharacterElement(17).getAttributes().getAttribute(StyleConstants.Background));
		editor.HighlightEOL(11, true);
		assertNull(doc.getCharacterElement(17).getAttributes().getAttribute(StyleConstants.Background));
		assertEquals(Color.pink, doc.getCharacterElement(12).getAttributes().getAttribute(StyleConstants.Background));
		// A line typed above drops the highlight: neither its text nor what now stands at its
		// offsets is pink.
		SwingUtilities.invokeAndWait(() -> {
			pane.setCaretPosition(0);
			pane.replaceSelection("REM\n");
		});
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(doc.getCharacterElement(12).getAttributes().getAttribute(StyleConstants.Background));
		assertNull(doc.getCharacterElement(16).getAttributes().getAttribute(StyleConstants.Background));
		doc.remove(0, 4);

		editor.SelectAll();
		editor.Cut();
		assertEquals("", editor.GetSourceCode());
		editor.Paste();
		assertTrue(editor.isModified());

		File file = new File(folder.getRoot(), "main.mb2");
		editor.Save(file.getPath());
		assertFalse(editor.isModified());
		assertEquals("SUB MAIN\nENDSUB\nSUB MAIN\nENDSUB\n", new String(Files.readAllBytes(file.toPath())));
		EditorFrame opened = new EditorFrame();
		assertTrue(opened.Load(file.getPath()));
		assertFalse(opened.isModified());
		assertEquals(editor.GetSourceCode(), opened.GetSourceCode());
	}
}
