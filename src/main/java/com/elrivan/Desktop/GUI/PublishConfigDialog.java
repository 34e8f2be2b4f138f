/*
 * Prompts for a username and password in a two-column form shown as an internal option dialog with
 * OK, Cancel and a register button. Callers seed the stored values with the setters, call
 * doDialog, and read the getters back when it returns true; the values change only when OK is
 * pressed with both fields filled in.
 */
package com.elrivan.Desktop.GUI;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// This class displays a dialog box for the user to enter their midlet hosting account information
class PublishConfigDialog {
    /**
     * Committed credentials, null until a setter runs or a dialog is accepted.
     */
    private String username = null;
    private String password = null;
    private JPanel panel = new JPanel();
    private JTextField usernameField;
    private JTextField passwordField;

    PublishConfigDialog() {
        // Zero rows with two columns lets the grid grow one row per label and field pair.
        panel.setLayout(new GridLayout(0, 2));

        usernameField = new JTextField(16);
        passwordField = new JPasswordField(16);
        panel.add(new JLabel("Username"));
        panel.add(usernameField);
        panel.add(new JLabel("Password"));
        panel.add(passwordField);
    }

    void setUsername(String username) {
        this.username = username;
    }

    String getUsername() {
        return username;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }

    boolean doDialog(Component parent) {
        Object[] options = {
            "OK", "Cancel", "Register for Midlet Hosting"
        };

        boolean okFlag = false;
        // Each call reloads the committed values, so input from a cancelled attempt is dropped.
        usernameField.setText(username);
        passwordField.setText(password);

        int res = JOptionPane.CANCEL_OPTION;

        // show dialog with OK/Cancel/Register buttons; closing it shows it again
        while (true) {
            // The result is the index of the pressed button in options (0 OK, 1 Cancel, 2
            // register), or -1 when the dialog is closed.
            res = JOptionPane.showInternalOptionDialog(parent,
                    panel, "Publish Configuration (www.publishhost.example)",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                    options, options[0]);
            // process result
            switch (res) {
                default: // try again
                {
                }
                continue;
                // NO_OPTION equals 1, the index of Cancel, so Cancel returns false and keeps the
                // stored values.
                case JOptionPane.NO_OPTION:
                    break;
                case JOptionPane.OK_OPTION: {
                    // validate input
                    String username = usernameField.getText();

                    if (username.length() == 0) {
                        JOptionPane.showInternalMessageDialog(parent,
                                "Username cannot be blank",
                                "Publish Configuration", JOptionPane.ERROR_MESSAGE);
                        // Inside the switch, continue applies to the while loop, so a blank field
                        // shows the form again with the typed text kept.
                        continue;
                    }

                    String password = passwordField.getText();

                    if (password.length() == 0) {
                        JOptionPane.showInternalMessageDialog(parent,
                                "Password cannot be blank",
                                "Publish Configuration", JOptionPane.ERROR_MESSAGE);
                        continue;
                    }

                    // update username/password fields
                    this.username = username;
                    this.password = password;
                    okFlag = true;
                }
                break;
                // Runs a Windows command that opens the registration page with its default
                // handler; the dialog then returns false without storing input, and a failure to
                // start the command is ignored.
                case 2: // register button
                {
                    try {
                        MainFrame.runtime.exec("rundll32 url.dll,FileProtocolHandler \"http://www.publishhost.example/Admin/Register.html\"");
                    } catch (IOException ioe) {
                    }
                }
                break;
            }// case
            // Every case that does not continue ends here, so each path leaves the loop after a
            // single switch.
            break; // while loop
        }

        return okFlag;
    }
}
