/*
 * Lets the user type ring tone text in an editable pane and, through the Check Syntax action,
 * passes that text to ParserTab and shows the returned hex string in a read-only pane. If the
 * parser returns null, the output is cleared and an error dialog is shown instead. A document
 * listener on the input pane sets modifiedFlag on every edit. Load and Save use a file made of a
 * magic int followed by the text, and both clear the flag on success.
 */
package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.NokiaRingToneParser.ParserTab;
import com.elrivan.Desktop.VM.PlugIn;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * The <code>NokiaRingToneEditor</code> class implements a simple ring tone
 * editor as a JInternalFrame used in the main workspace.
 */

class NokiaRingToneEditor extends WorkspaceFrame
        implements ActionListener, InternalFrameListener,
        DocumentListener {

    private JMenuBar menuBar;
    private JMenu actionMenu;
    /**
     * Kept as a field so actionPerformed can match the event source to it by identity.
     */
    private JMenuItem checkMenuItem;

    private JPanel nokiaRingTonePanel;
    private JTextPane nokiaInputTextPane;
    private JTextPane nokiaOutputTextPane;
    private JButton nokiaParserButton;

    private String currentOttFilename = null;
    /**
     * True after any edit of the input text. Cleared at construction and after a successful Load
     * or Save.
     */
    private boolean modifiedFlag = false;


    NokiaRingToneEditor() {
        super("Nokia Ring Tone Editor");

        menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        // Set up Action menu
        actionMenu = new JMenu("Action");
        actionMenu.setMnemonic(KeyEvent.VK_A);
        menuBar.add(actionMenu);

        checkMenuItem = new JMenuItem("Check Syntax");
        checkMenuItem.setMnemonic(KeyEvent.VK_C);
        // The Ctrl+C accelerator fires the same actionPerformed path as clicking the menu item.
        checkMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        checkMenuItem.addActionListener(this);
        actionMenu.add(checkMenuItem);


        nokiaRingTonePanel = new JPanel();
        // One column with as many rows as components. The two labels and two scroll panes added
        // below each get an equal share of the height.
        nokiaRingTonePanel.setLayout(new GridLayout(0, 1));

        // Use a monospace font so that columns are lined up for listings
        Font font = new Font("Monospaced", Font.PLAIN, 12);

        nokiaInputTextPane = new JTextPane();
        nokiaInputTextPane.setFont(font);
        nokiaInputTextPane.setEditable(true);
        // Every insert, remove or attribute change in the input document reaches the
        // DocumentListener methods below.
        nokiaInputTextPane.getDocument().addDocumentListener(this);

        nokiaOutputTextPane = new JTextPane();
        nokiaOutputTextPane.setFont(font);
        // Read-only. Its text is only set by actionPerformed.
        nokiaOutputTextPane.setEditable(false);


        nokiaRingTonePanel.add(new JLabel("Input"));
        JScrollPane sp1 = new JScrollPane(nokiaInputTextPane);
        sp1.setPreferredSize(new Dimension(400, 50));
        nokiaRingTonePanel.add(sp1);

        nokiaRingTonePanel.add(new JLabel("Output"));
        JScrollPane sp2 = new JScrollPane(nokiaOutputTextPane);
        sp2.setPreferredSize(new Dimension(400, 50));
        nokiaRingTonePanel.add(sp2);


        getContentPane().add(nokiaRingTonePanel);

        // Registers this frame for its own events so that internalFrameClosing can dispose it.
        addInternalFrameListener(this);
        OttModified(false);

        pack();
    }

    /**
     * Sole place where modifiedFlag is written.
     */
    void OttModified(boolean modified) {
        modifiedFlag = modified;
    }


    //------------------------------------------------------------------
    // ActionListener methods
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        if (source == checkMenuItem) {
            String melody = nokiaInputTextPane.getText();
            // A new parser is built from the current text on every check. No parser state carries
            // over between checks.
            ParserTab parser = new ParserTab(melody);
            String hexString = parser.Parse();
            // A null result means the parser rejected the text.
            if (hexString != null) {
                nokiaOutputTextPane.setText(hexString);
            } else {
                nokiaOutputTextPane.setText("");
                // Shown as an internal dialog within the workspace rather than as a separate
                // window.
                JOptionPane.showInternalMessageDialog(this,
                        "Error in Music Data - Please check and retry", "Music Data Error",
                        JOptionPane.ERROR_MESSAGE);

            }

        }

    }

    //------------------------------------------------------------------
    // InternalFrameListener methods
    public void internalFrameActivated(InternalFrameEvent e) {
    }

    public void internalFrameClosed(InternalFrameEvent e) {
    }

    public void internalFrameClosing(InternalFrameEvent e) {
        // Disposes as soon as closing starts. modifiedFlag is not consulted here.
        dispose();
    }

    public void internalFrameDeactivated(InternalFrameEvent e) {
    }

    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    public void internalFrameIconified(InternalFrameEvent e) {
    }

    public void internalFrameOpened(InternalFrameEvent e) {
    }

    //------------------------------------------------------------------
    // DocumentListener methods
    public void insertUpdate(DocumentEvent e) {
        // An insertion marks the text as modified.
        OttModified(true);
    }

    public void removeUpdate(DocumentEvent e) {
        // A removal marks the text as modified.
        OttModified(true);
    }

    public void changedUpdate(DocumentEvent e) {
        // An attribute change also counts as modified.
        OttModified(true);
    }

    //------------------------------------------------------------------
    // File-Related Methods
    //------------------------------------------------------------------

    /**
     * Returns true if the ring tone text has been modified
     */
    boolean isModified() {
        return modifiedFlag;
    }

    /**
     * Load the specified .ott file into the editor.
     */
    boolean Load(String filename) {
        boolean status = false;

        // try-with-resources closes the file stream on every path, including a failed read.
        try (FileInputStream fin = new FileInputStream(filename)) {
            DataInputStream din = new DataInputStream(fin);

            // Check for magic number ("OTT\0")
            int magic = din.readInt();
            // On a different magic, the pane and the flag are left untouched and false is
            // returned.
            if (magic == PlugIn.OTT_MAGIC) {
                // Read source text
                nokiaInputTextPane.setText(din.readUTF());
                // setText fired the document listener; the text is as loaded.
                OttModified(false);
                status = true;
            }
        } catch (IOException e) {
            // Missing files, files that end early and malformed UTF data all end up here. Because
            // readUTF runs before setText, the pane still holds its previous text.
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Save to specified .ott file.  The filename extension of .ott
     * will be added if not already present.
     * Returns true on success.
     */
    boolean Save(String filename) {

        boolean status = false;

        // Only this local copy of the name changes. The caller's string is unaffected.
        filename = Tools.AutoFileExtension(filename, ".ott");

        try (FileOutputStream fout = new FileOutputStream(filename)) {
            DataOutputStream dout = new DataOutputStream(fout);

            // Field order must mirror Load: a 4-byte big-endian magic, then writeUTF's 2-byte
            // length followed by the modified UTF-8 bytes.
            dout.writeInt(PlugIn.OTT_MAGIC);
            // writeUTF throws if the encoded text exceeds 65535 bytes. In that case the file holds
            // only the magic and the flag stays set.
            dout.writeUTF(nokiaInputTextPane.getText());
            // Reached only when both writes succeeded.
            OttModified(false);

            status = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }
}
