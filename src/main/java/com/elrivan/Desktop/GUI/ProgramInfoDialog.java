/*
 * Collects a program's name, description, version, vendor, icon and two yes/no options through a
 * SpringLayout form shown as an internal confirm dialog. Callers seed the stored values with the
 * setters, call doDialog, and read the getters back only when it returns true. The form is built
 * once in the constructor and reused on every call. doDialog copies the stored values into the
 * widgets, then keeps showing the form until the input passes every check or the user cancels, and
 * only then commits all seven values together.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

// This class prompts the user for MOBILE basic program information
class ProgramInfoDialog {
    /**
     * One panel serves every doDialog call, so text typed into it stays in place when a rejected
     * attempt shows the form again.
     */
    private JPanel panel;
    private JLabel nameLabel, descriptionLabel, versionLabel, vendorLabel,
            iconLabel, networkLabel, gameLabel;
    private JTextField nameField, descriptionField, versionField, vendorField,
            iconField;
    private JCheckBox networkCheckbox, gameCheckbox;
    /**
     * Committed values, separate from the widgets' text: they change only through the setters or
     * an accepted dialog, and stay null until one of those sets them.
     */
    private String name, description, version, vendor, icon;
    private boolean networkFlag;
    private boolean gameFlag;
    private SpringLayout layout;

    ProgramInfoDialog() {
        panel = new JPanel();
        layout = new SpringLayout();
        panel.setLayout(layout);

        nameLabel = new JLabel("Name:");
        nameField = new JTextField();
        // Keeps the text field's natural height but forces a width of 400; this one Dimension is
        // passed to all five text fields so they share a size.
        Dimension sz = nameField.getPreferredSize();
        sz.width = 400;
        nameField.setPreferredSize(sz);
        panel.add(nameLabel);
        panel.add(nameField);
        descriptionLabel = new JLabel("Description:");
        descriptionField = new JTextField();
        descriptionField.setPreferredSize(sz);
        panel.add(descriptionLabel);
        panel.add(descriptionField);
        versionLabel = new JLabel("Version:");
        versionField = new JTextField();
        versionField.setPreferredSize(sz);
        panel.add(versionLabel);
        panel.add(versionField);
        vendorLabel = new JLabel("Vendor:");
        vendorField = new JTextField();
        vendorField.setPreferredSize(sz);
        panel.add(vendorLabel);
        panel.add(vendorField);

        iconLabel = new JLabel("Icon:");
        iconField = new JTextField();
        iconField.setPreferredSize(sz);
        panel.add(iconLabel);
        panel.add(iconField);

        networkLabel = new JLabel("Internet Enabled:");
        networkCheckbox = new JCheckBox("(If supported by Mobile Network)");
        panel.add(networkLabel);
        panel.add(networkCheckbox);

        gameLabel = new JLabel("Install as Game:");
        gameCheckbox = new JCheckBox("(Nokia Only)");
        panel.add(gameLabel);
        panel.add(gameCheckbox);

        // Every label's east edge is pinned to networkLabel's east edge and every field starts 5
        // px east of it; networkLabel is the only label pinned on its west side, so it sets where
        // the label column ends.
        layout.putConstraint(SpringLayout.EAST, nameLabel, 0,
                SpringLayout.EAST, networkLabel);
        // Each row puts its label and field 5 px below the previous row's field, starting 5 px
        // below the panel's top; moving a row means rewiring the NORTH constraints of the row
        // under it.
        layout.putConstraint(SpringLayout.NORTH, nameLabel, 5,
                SpringLayout.NORTH, panel);
        layout.putConstraint(SpringLayout.WEST, nameField, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, nameField, 5,
                SpringLayout.NORTH, panel);

        layout.putConstraint(SpringLayout.EAST, descriptionLabel, 0,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, descriptionLabel, 5,
                SpringLayout.SOUTH, nameField);
        layout.putConstraint(SpringLayout.WEST, descriptionField, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, descriptionField, 5,
                SpringLayout.SOUTH, nameField);

        layout.putConstraint(SpringLayout.EAST, versionLabel, 0,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, versionLabel, 5,
                SpringLayout.SOUTH, descriptionField);
        layout.putConstraint(SpringLayout.WEST, versionField, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, versionField, 5,
                SpringLayout.SOUTH, descriptionField);

        layout.putConstraint(SpringLayout.EAST, vendorLabel, 0,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, vendorLabel, 5,
                SpringLayout.SOUTH, versionField);
        layout.putConstraint(SpringLayout.WEST, vendorField, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, vendorField, 5,
                SpringLayout.SOUTH, versionField);

        layout.putConstraint(SpringLayout.EAST, iconLabel, 0,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, iconLabel, 5,
                SpringLayout.SOUTH, vendorField);
        layout.putConstraint(SpringLayout.WEST, iconField, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, iconField, 5,
                SpringLayout.SOUTH, vendorField);

        layout.putConstraint(SpringLayout.WEST, networkLabel, 0,
                SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, networkLabel, 5,
                SpringLayout.SOUTH, iconField);
        layout.putConstraint(SpringLayout.WEST, networkCheckbox, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, networkCheckbox, 5,
                SpringLayout.SOUTH, iconField);

        layout.putConstraint(SpringLayout.EAST, gameLabel, 0,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, gameLabel, 5,
                SpringLayout.SOUTH, networkCheckbox);
        layout.putConstraint(SpringLayout.WEST, gameCheckbox, 5,
                SpringLayout.EAST, networkLabel);
        layout.putConstraint(SpringLayout.NORTH, gameCheckbox, 5,
                SpringLayout.SOUTH, networkCheckbox);

        // Misc constraints
        layout.putConstraint(SpringLayout.EAST, panel, 5,
                SpringLayout.EAST, nameField);
        // Tying the panel's bottom to the last row gives it a real preferred height, which
        // JOptionPane needs in order to size the dialog around the form.
        layout.putConstraint(SpringLayout.SOUTH, panel, 5,
                SpringLayout.SOUTH, gameCheckbox);

        // Nothing is committed yet, so the getters return null and false until a setter runs or a
        // dialog is accepted.
        name = null;
        description = null;
        version = null;
        vendor = null;
        icon = null;
        networkFlag = false;
        gameFlag = false;
    }

    void setName(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    void setDescription(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    void setVersion(String version) {
        this.version = version;
    }

    String getVersion() {
        return version;
    }

    void setVendor(String vendor) {
        this.vendor = vendor;
    }

    String getVendor() {
        return vendor;
    }

    void setIcon(String icon) {
        this.icon = icon;
    }

    String getIcon() {
        return icon;
    }

    void setNetworkFlag(boolean networkFlag) {
        this.networkFlag = networkFlag;
    }

    boolean getNetworkFlag() {
        return networkFlag;
    }

    void setGameFlag(boolean gameFlag) {
        this.gameFlag = gameFlag;
    }

    boolean getGameFlag() {
        return gameFlag;
    }

    /**
     * Returns true only when OK was pressed and all checks passed; Cancel or closing the dialog
     * returns false and leaves every stored value unchanged.
     */
    boolean doDialog(Component parent) {
        boolean okFlag = false;
        // Reloads the committed values on each call, so edits from a cancelled earlier attempt are
        // discarded.
        nameField.setText(name);
        descriptionField.setText(description);
        versionField.setText(version);
        vendorField.setText(vendor);
        iconField.setText(icon);
        networkCheckbox.setSelected(networkFlag);
        gameCheckbox.setSelected(gameFlag);

        int res = JOptionPane.CANCEL_OPTION;

        // show dialog with OK/Cancel button and respond to OK
        while ((res = JOptionPane.showInternalConfirmDialog(parent,
                panel, "Program information", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE)) == JOptionPane.OK_OPTION) {
            // validate input
            String name = nameField.getText();

            // Each failed check shows an error and uses continue to show the same form again with
            // the user's text kept; the checks run in field order and stop at the first failure.
            if (name.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Program Name cannot be blank", "MIDlet Name Error",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }

            boolean validName = true;
            // Any whitespace character rejects the name, e.g. "My App" fails at index 2, and break
            // keeps it to a single error message.
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);

                if (Character.isWhitespace(ch)) {
                    JOptionPane.showInternalMessageDialog(parent,
                            "Invalid Program Name - spaces not valid",
                            "MIDlet Name Error", JOptionPane.ERROR_MESSAGE);
                    validName = false;
                    break;
                }
            }

            if (!validName) {
                continue;
            }

            String description = descriptionField.getText();

            if (description.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Program Description cannot be blank",
                        "MIDlet Desription Error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            String version = versionField.getText();

            // The version must pass ValidVersionNumber, e.g. "1.0.2" is accepted while "1.10" or
            // an empty field is rejected.
            if (!this.ValidVersionNumber(version)) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Program Version must be in x.y.z where x,y and z are single digits", "MIDlet Version Number Error",
                        JOptionPane.ERROR_MESSAGE);
                continue;
            }

            String vendor = vendorField.getText();

            if (vendor.length() == 0) {
                JOptionPane.showInternalMessageDialog(parent,
                        "Program Vendor cannot be blank",
                        "MIDlet Vendor Error", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            String icon = iconField.getText();

            if (icon.length() != 0) {
            }

            // The checkboxes need no checking; the values read above are assigned to the fields
            // together only after every check has passed, so a rejected attempt never partly
            // overwrites the committed state.
            boolean networkFlag = networkCheckbox.isSelected();
            boolean gameFlag = gameCheckbox.isSelected();

            // update instance variables
            this.name = name;
            this.description = description;
            this.version = version;
            this.vendor = vendor;
            this.icon = icon;
            this.networkFlag = networkFlag;
            this.gameFlag = gameFlag;

            // This is the only place okFlag becomes true, and break leaves the loop without
            // showing the form again.
            okFlag = true;
            break;
        }

        return okFlag;
    }

    // Validate the program version number: single digits separated by periods (e.g. x.y.z)
    private boolean ValidVersionNumber(String versionNumber) {
        boolean valid = true;
        // Valid strings alternate digit and period and start and end with a digit, so their length
        // must be odd: "1.2.3" has length 5, while "1.2." has length 4 and fails here.
        int len = versionNumber.length();

        // check for odd length
        if ((len & 1) == 1) {
            // Even indices must hold digits and odd indices periods; for "1a2" index 1 holds 'a',
            // so the loop stops there and returns false.
            for (int i = 0; i < len; i++) {
                char ch = versionNumber.charAt(i);

                // if i is even it must be a digit 0-9
                if ((i & 1) == 0) {
                    // Character.isDigit accepts any Unicode decimal digit, not just '0' to '9',
                    // and "7" alone (length 1) is accepted.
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
            // Even lengths, the empty string included, are rejected without scanning.
            valid = false;
        }

        return valid;
    }
}
