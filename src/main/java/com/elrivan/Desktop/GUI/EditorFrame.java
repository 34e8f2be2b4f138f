package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.BASIC.Scanner;
import com.elrivan.Desktop.BASIC.Token;

import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * Editor for one BASIC source file (.mb2), kept as plain text. Each edit recolours the lines it
 * touched by the BASIC Scanner's token types, with MainFrame's styles, while syntax highlighting
 * is enabled. Compile errors and the debugger's position are shown with MainFrame's highlight
 * style until the next highlight or edit.
 */
class EditorFrame extends WorkspaceFrame implements DocumentListener
{
	private JTextPane textPane;
	private StyledDocument document;
	private boolean modifiedFlag = false;
	/**
	 * Span of the last highlight, kept until the next one or an edit.
	 */
	private int highlightStart = 0;
	private int highlightEnd = 0;

	EditorFrame()
	{
		super("BASIC Editor");

		textPane = new JTextPane();
		// Use a monospace font so that columns are lined up for listings
		textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
		document = textPane.getStyledDocument();
		document.addDocumentListener(this);

		JScrollPane scrollPane = new JScrollPane(textPane);
		scrollPane.setPreferredSize(new Dimension(600, 400));
		getContentPane().add(scrollPane);

		// Colours or highlighting changed in Preferences show when the editor is next selected.
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e)
			{
				Colour(0, document.getLength());
			}
		});
		pack();
	}

	boolean isModified()
	{
		return modifiedFlag;
	}

	/**
	 * Replaces the text. The editor counts as modified, since the text is not that of its file.
	 */
	void SetText(String text)
	{
		textPane.setText(text);
		textPane.setCaretPosition(0);
		Colour(0, document.getLength());
	}

	String GetSourceCode()
	{
		return textPane.getText();
	}

	boolean Load(String filename)
	{
		boolean status = false;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(filename));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
			}
			reader.close();
			SetText(sb.toString());
			modifiedFlag = false;
			status = true;
		}
		catch (IOException e)
		{
			// A file made with New does not exist until it is saved.
		}
		setTitle(filename);
		return status;
	}

	boolean Save(String filename)
	{
		boolean status = false;
		try
		{
			filename = Tools.AutoFileExtension(filename, ".mb2");
			FileWriter writer = new FileWriter(filename);
			writer.write(GetSourceCode());
			writer.close();
			modifiedFlag = false;
			status = true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setTitle(filename);
		return status;
	}

	void Cut()
	{
		textPane.cut();
	}

	void Copy()
	{
		textPane.copy();
	}

	void Paste()
	{
		textPane.paste();
	}

	void SelectAll()
	{
		textPane.requestFocusInWindow();
		textPane.selectAll();
	}

	/**
	 * Highlights the whole line that holds the offset, e.g. for a compile error.
	 */
	void HighlightLine(int offset)
	{
		Element line = GetLine(offset);
		Highlight(line.getStartOffset(), line.getEndOffset(), offset, true);
	}

	/**
	 * Highlights from the offset to the end of its line, e.g. the statement the debugger stopped
	 * at.
	 */
	void HighlightEOL(int offset, boolean makeVisible)
	{
		Highlight(offset, GetLine(offset).getEndOffset(), offset, makeVisible);
	}

	private Element GetLine(int offset)
	{
		Element root = document.getDefaultRootElement();
		return root.getElement(root.getElementIndex(Math.min(offset, document.getLength())));
	}

	private void Highlight(int start, int end, int offset, boolean makeVisible)
	{
		int oldStart = highlightStart;
		int oldEnd = highlightEnd;
		int length = document.getLength();
		highlightStart = Math.min(start, length);
		highlightEnd = Math.min(end, length);
		Colour(oldStart, oldEnd);
		Colour(highlightStart, highlightEnd);
		if (makeVisible)
		{
			// Moving the caret scrolls the line into view.
			textPane.setCaretPosition(highlightStart);
			textPane.requestFocusInWindow();
		}
	}

	/**
	 * Restyles the whole lines from start to end and keeps the highlight on top, so that a
	 * recolouring queued by an edit or by loading the file does not wipe it.
	 */
	void Colour(int start, int end)
	{
		ColourTokens(start, end);
		int length = document.getLength();
		int highlightLength = Math.min(highlightEnd, length) - highlightStart;
		if (highlightLength > 0)
		{
			document.setCharacterAttributes(highlightStart, highlightLength, MainFrame.highlightLineStyle, false);
		}
	}

	/**
	 * A token's style comes from its Scanner type;
	 * identifiers are styled by their suffix (% integer, # long, $ string), and those without one,
	 * the keywords and built-ins, get the keyword style.
	 */
	private void ColourTokens(int start, int end)
	{
		int length = document.getLength();
		start = GetLine(start).getStartOffset();
		end = Math.min(GetLine(end).getEndOffset(), length);
		if (start >= end)
		{
			return;
		}
		// The space between tokens takes the default style too.
		document.setCharacterAttributes(start, end - start, MainFrame.defaultStyle, true);
		if (!MainFrame.SyntaxHighlightingEnabled())
		{
			return;
		}
		try
		{
			String text = document.getText(start, end - start);
			Scanner scanner = new Scanner(text);
			Token token = new Token();
			while (scanner.GetToken(token))
			{
				SimpleAttributeSet style;
				switch (token.tokenType)
				{
					case 2:
						switch (text.charAt(token.tokenEnd - 1))
						{
							case '%':
								style = MainFrame.integerIdentifierStyle;
								break;
							case '#':
								style = MainFrame.longIdentifierStyle;
								break;
							case '$':
								style = MainFrame.stringIdentifierStyle;
								break;
							default:
								style = MainFrame.keywordStyle;
								break;
						}
						break;
					case 3:
						style = MainFrame.integerConstantStyle;
						break;
					case 4:
						style = MainFrame.longConstantStyle;
						break;
					case 5:
						style = MainFrame.realConstantStyle;
						break;
					case 6:
						style = MainFrame.stringConstantStyle;
						break;
					case 8:
						style = MainFrame.commentStyle;
						break;
					case 9:
						style = MainFrame.dataStyle;
						break;
					default:
						style = MainFrame.defaultStyle;
						break;
				}
				document.setCharacterAttributes(start + token.tokenStart, token.tokenEnd - token.tokenStart, style, true);
			}
		}
		catch (BadLocationException e)
		{
		}
	}

	//------------------------------------------------------------------
	// DocumentListener methods: the document cannot be restyled while it notifies, so the
	// recolouring runs afterwards. Style changes are not edits.
	public void insertUpdate(DocumentEvent e)
	{
		modifiedFlag = true;
		DropHighlight(e.getLength());
		ColourLater(e.getOffset(), e.getOffset() + e.getLength());
	}

	public void removeUpdate(DocumentEvent e)
	{
		modifiedFlag = true;
		DropHighlight(e.getLength());
		ColourLater(e.getOffset(), e.getOffset());
	}

	/**
	 * An edit drops the highlight, whose offsets it does not move, so that it is not laid again on
	 * other text. Its text, moved by at most the edit's length, gets its colours back.
	 */
	private void DropHighlight(int length)
	{
		if (highlightEnd > highlightStart)
		{
			ColourLater(Math.max(highlightStart - length, 0), highlightEnd + length);
			highlightEnd = highlightStart;
		}
	}

	public void changedUpdate(DocumentEvent e)
	{
	}

	private void ColourLater(final int start, final int end)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				Colour(start, end);
			}
		});
	}
}
