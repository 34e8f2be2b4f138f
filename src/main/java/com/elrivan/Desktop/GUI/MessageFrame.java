package com.elrivan.Desktop.GUI;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The <code>MessageFrame</code> class holds the JInternalFrame for
 * the Output Messages display shown in the main workspace.
 */

class MessageFrame extends JInternalFrame {

    private JTextPane textPane = new JTextPane();

    /**
     * Passed to JInternalFrame, so the user can resize, close, maximise and iconify the frame.
     */
    private static final boolean resizableFrame = true;
    private static final boolean closableFrame = true;
    private static final boolean maximizableFrame = true;
    private static final boolean iconifiableFrame = true;

    MessageFrame() {
        super("Output messages", resizableFrame, closableFrame, maximizableFrame, iconifiableFrame);

        // Use a monospace font so that columns are lined up for listings
        Font font = new Font("Monospaced", Font.PLAIN, 12);
        textPane.setFont(font);
        textPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setPreferredSize(new Dimension(400, 200));

        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        // Center fills the content pane, so the scroll pane grows with the frame.
        c.add("Center", scrollPane);
        pack();
    }

    /**
     * Append requested text to message box
     */
    void appendText(String text) {
        // The whole text is re-set with the new text appended. Nothing is trimmed, so the contents
        // keep growing.
        textPane.setText(textPane.getText() + text);
    }
}
