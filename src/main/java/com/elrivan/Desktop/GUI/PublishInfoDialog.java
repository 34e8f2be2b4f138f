/*
 * Collects a title, keywords, short description and long description for publishing through a
 * SpringLayout form shown as an internal confirm dialog. Callers seed the stored values with the
 * setters, call doDialog, and read the getters back only when it returns true. The form is built
 * once and reused; each doDialog call loads the stored values into it, shows it again after every
 * rejected attempt, and commits all four values together once none is blank.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpringLayout;

class PublishInfoDialog {
    /**
     * Built once and passed to JOptionPane on every call, so text entered stays in place when a
     * rejected attempt shows the form again.
     */
    private JPanel panel;
    private JLabel titleLabel, keywordsLabel, shortDescriptionLabel, longDescriptionLabel;
    private JTextField titleField, keywordsField, shortDescriptionField;
    private JTextPane longDescriptionField;
    private JScrollPane scrollPane;
    /**
     * Committed values, changed only by the setters or an accepted dialog; they stay null until
     * then.
     */
    private String title, keywords, shortDescription, longDescription;

    private SpringLayout layout;

    PublishInfoDialog() {
        panel = new JPanel();
        layout = new SpringLayout();
        panel.setLayout(layout);

        titleLabel = new JLabel("Title");
        keywordsLabel = new JLabel("Keywords");
        shortDescriptionLabel = new JLabel("Short description");
        longDescriptionLabel = new JLabel("Long description");

        titleField = new JTextField();
        keywordsField = new JTextField();
        shortDescriptionField = new JTextField();
        // Keeps the text field's natural height and forces a width of 400, one Dimension shared by
        // the three single-line fields.
        Dimension sz = titleField.getPreferredSize();
        sz.width = 400;
        titleField.setPreferredSize(sz);
        keywordsField.setPreferredSize(sz);
        shortDescriptionField.setPreferredSize(sz);
        longDescriptionField = new JTextPane();

        longDescriptionField.setEditable(true);
        // The multi-line description sits in a scroll pane fixed at 400 by 100, so long text
        // scrolls instead of growing the dialog.
        scrollPane = new JScrollPane(longDescriptionField);

        Dimension size = scrollPane.getPreferredSize();
        size.width = 400;
        size.height = 100;
        scrollPane.setPreferredSize(size);

        panel.add(titleLabel);
        panel.add(titleField);
        panel.add(keywordsLabel);
        panel.add(keywordsField);
        panel.add(shortDescriptionLabel);
        panel.add(shortDescriptionField);
        panel.add(longDescriptionLabel);
        panel.add(scrollPane);

        // Labels right-align to longDescriptionLabel's east edge and fields start 5 px east of it,
        // so that label sets the width of the label column.
        layout.putConstraint(SpringLayout.EAST, titleLabel, 0,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, titleLabel, 5,
                SpringLayout.NORTH, panel);

        layout.putConstraint(SpringLayout.WEST, titleField, 5,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, titleField, 5,
                SpringLayout.NORTH, panel);

        layout.putConstraint(SpringLayout.EAST, keywordsLabel, 0,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, keywordsLabel, 5,
                SpringLayout.SOUTH, titleField);

        layout.putConstraint(SpringLayout.WEST, keywordsField, 5,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, keywordsField, 5,
                SpringLayout.SOUTH, titleField);

        layout.putConstraint(SpringLayout.EAST, shortDescriptionLabel, 0,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, shortDescriptionLabel, 5,
                SpringLayout.SOUTH, keywordsField);

        layout.putConstraint(SpringLayout.WEST, shortDescriptionField, 5,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, shortDescriptionField, 5,
                SpringLayout.SOUTH, keywordsField);

        // longDescriptionLabel is the only label pinned on its west side, 5 px in from the panel's
        // edge, which anchors the whole label column.
        layout.putConstraint(SpringLayout.WEST, longDescriptionLabel, 5,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, longDescriptionLabel, 5,
                SpringLayout.SOUTH, shortDescriptionField);

        layout.putConstraint(SpringLayout.WEST, scrollPane, 5,
                SpringLayout.EAST, longDescriptionLabel);
        layout.putConstraint(SpringLayout.NORTH, scrollPane, 5,
                SpringLayout.SOUTH, shortDescriptionField);

        // Constraints relative to panel
        layout.putConstraint(SpringLayout.EAST, panel, 5,
                SpringLayout.EAST, scrollPane);
        // The panel's east and south edges follow the scroll pane, the widest and lowest
        // component, giving JOptionPane a preferred size that fits the form.
        layout.putConstraint(SpringLayout.SOUTH, panel, 5,
                SpringLayout.SOUTH, scrollPane);

        // Nothing is committed yet, so the getters return null until a setter runs or a dialog is
        // accepted.
        title = null;
        keywords = null;
        shortDescription = null;
        longDescription = null;
    }

    void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    String getKeywords() {
        return keywords;
    }

    void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    String getShortDescription() {
        return shortDescription;
    }

    void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    String getLongDescription() {
        return longDescription;
    }

    /**
     * Returns true only when OK was pressed and all four fields were filled in; Cancel or closing
     * the dialog returns false and leaves the stored values unchanged.
     */
    boolean doDialog(Component parent) {
        boolean okFlag = false;
        titleField.setText(title);
        keywordsField.setText(keywords);
        shortDescriptionField.setText(shortDescription);
        longDescriptionField.setText(longDescription);
        // Moves the caret to the start so the scroll pane shows the beginning of a long
        // description rather than its end.
        longDescriptionField.setCaretPosition(0);

        int res = JOptionPane.CANCEL_OPTION;

        // show dialog with OK/Cancel button and respond to OK
        while ((res = JOptionPane.showInternalConfirmDialog(parent,
                panel, "Publishing Information", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE)) == JOptionPane.OK_OPTION) {
            // validate input
            String title = titleField.getText();

            // Each blank field shows an error and uses continue to show the form again with all
            // typed text kept; checks run top to bottom and stop at the first blank.
            if (title.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Title cannot be blank", "MIDlet Name Error",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }

            String keywords = keywordsField.getText();
            if (keywords.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Keywords cannot be blank",
                        "MIDlet Desription Error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            String shortDescription = shortDescriptionField.getText();
            if (shortDescription.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Short description cannot be blank",
                        "MIDlet Desription Error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            // The long description's full multi-line text is checked only for being empty; line
            // breaks and other characters pass.
            String longDescription = longDescriptionField.getText();
            if (longDescription.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Long description cannot be blank",
                        "MIDlet Desription Error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            // update instance variables
            this.title = title;
            this.keywords = keywords;
            this.shortDescription = shortDescription;
            this.longDescription = longDescription;

            // Reached only after all four checks pass, so the assignments above commit the values
            // as a set; break leaves the loop.
            okFlag = true;
            break;
        }

        // Stays false on Cancel or close, since the loop then ends through its condition instead
        // of the break.
        return okFlag;
    }

    // Validate a version number: single digits separated by periods (e.g. x.y.z)
    private boolean ValidVersionNumber(String versionNumber) {
        boolean valid = true;
        int len = versionNumber.length();

        // check for odd length
        if ((len & 1) == 1) {
            for (int i = 0; i < len; i++) {
                char ch = versionNumber.charAt(i);

                // if i is even it must be a digit 0-9
                if ((i & 1) == 0) {
                    if (!Character.isDigit(ch)) {
                        valid = false;
                        break;
                    }
                } // otherwise it must be a period '.'
                else {
                    if (ch != '.') {
                        valid = false;
                        break;
                    }
                }
            }
        } else {
            valid = false;
        }

        return valid;
    }
}
