package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;
import com.elrivan.Desktop.VM.VMError;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

// This class is essentially the user interface for a virtual machine. It extends the JInternalFrame class
// so that it can appear within the MainFrame window. It contains an instance of the virtual machine
// and a canvas upon which the GUI is displayed (and via which user input comes)
class PhoneFrame extends JInternalFrame implements Runnable, ActionListener,
        InternalFrameListener {
    /**
     * Shared by every phone window; it is pre-incremented in the constructor, so the first window
     * is titled #1. Nothing here decrements it, so numbers are not reused after a window closes.
     */
    static int openFrameCount = 0;
    private JPanel phoneCanvasPanel, userPanel;
    private CardLayout cardLayout;
    private JPanel cardPanel;
    PhoneCanvas canvas;
    private BorderLayout userLayout;
    private JPanel userButtonPanel;
    private BorderLayout userButtonLayout;
    JDesktopPane desktop;
    private MainFrame mainFrame;
    private Thread thread;
    private VM vm;  //The vm instance
    private boolean stepMode;
    /**
     * Set by internalFrameClosing before stop() is called, so that run() skips the break-mode and
     * highlight updates for a window that is being shut.
     */
    private boolean frameClosing = false;
    private JMenuBar menuBar;
    JMenu menu;

    public PhoneFrame(JDesktopPane desktop, MainFrame mainFrame,
            byte[] classFile, int width, int height) {
        super("Phone Window  #" + (++openFrameCount),
                true, // resizable
                true, // closable
                true, // maximizable
                true);  // iconifiable
        this.desktop = desktop;
        this.mainFrame = mainFrame;
        this.thread = null;
        menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        menu = new JMenu("Menu");
        menuBar.add(menu);
        canvas = new PhoneCanvas(width, height);
        phoneCanvasPanel = new JPanel();
        phoneCanvasPanel.add(canvas);
        userLayout = new BorderLayout();
        userPanel = new JPanel();
        userPanel.setLayout(userLayout);
        userButtonLayout = new BorderLayout();
        userButtonPanel = new JPanel();
        userButtonPanel.setLayout(userButtonLayout);
        cardLayout = new CardLayout();
        cardPanel = new JPanel();
        cardPanel.setLayout(cardLayout);
        // These names are the keys CardLayout switches on; any name passed to cardLayout.show must
        // match them exactly.
        cardPanel.add(phoneCanvasPanel, "PhoneCanvasPanel");
        cardPanel.add(userPanel, "UserPanel");

        getContentPane().add(cardPanel);

        addInternalFrameListener(this);

        // instantiate the virtual machine
        PlugIn[] plugIns = new PlugIn[1];
        try {
            // The plug-in is looked up by name, and its constructor must take exactly this frame's
            // runtime class. getConstructor matches exact parameter types, so a subclass of
            // PhoneFrame would need its own matching constructor.
            Class c = Class.forName("com.elrivan.Desktop.GUI.GUIPlugIn");
            Constructor ctr = c.getConstructor(new Class[] { getClass() });

            plugIns[0] = (PlugIn) ctr.newInstance(new Object[] { this });
            // If any reflective step fails, the catch below reports it and leaves vm null. start()
            // then does nothing for this window.
            vm = new VM(plugIns, classFile);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            JOptionPane.showInternalMessageDialog(
            desktop, "ClassNotFoundException", "PhoneFrame Initialisation", JOptionPane.ERROR_MESSAGE);
            vm = null;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            JOptionPane.showInternalMessageDialog(desktop, "NoSuchMethodException", "PhoneFrame Initialisation", JOptionPane.ERROR_MESSAGE);
            vm = null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            JOptionPane.showInternalMessageDialog(desktop, "InvocationTargetException", "PhoneFrame Initialisation", JOptionPane.ERROR_MESSAGE);
            vm = null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            JOptionPane.showInternalMessageDialog(desktop, "InstantiationException", "PhoneFrame Initialisation", JOptionPane.ERROR_MESSAGE);
            vm = null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            JOptionPane.showInternalMessageDialog(desktop, "IllegalAccessException", "PhoneFrame Initialisation", JOptionPane.ERROR_MESSAGE);
            vm = null;
        }
        // Sizes the frame around the canvas created with the requested width and height.
        pack();
    }

    // start the vm running (only if it was created successfully)
    public void start(boolean stepMode) {
        // A second call while a thread is running is ignored, and stepMode is only recorded when a
        // new thread is launched.
        if (thread == null && vm != null) {
            this.stepMode = stepMode;
            thread = new Thread(this);
            thread.start();
        }
    }

    // stop the vm and wait for its thread to finish
    public void stop() {
        // Asks the VM to stop, then blocks until run() returns. An interrupt while waiting is
        // swallowed, and thread is cleared either way. The VM thread clears the field when it ends,
        // so it is read once.
        Thread thread = this.thread;
        if (thread != null) {
            try {
                if (vm != null) {
                    vm.Stop();
                }
                // A dialog the program shows (INPUT, ALERT, FORM, SELECT) holds the VM thread
                // until it closes, and it closes on this thread, so it is closed before the wait.
                for (JInternalFrame dialog : desktop.getAllFramesInLayer(JLayeredPane.MODAL_LAYER)) {
                    dialog.doDefaultCloseAction();
                }
                thread.join();
            } catch (InterruptedException e) {
            } finally {
                this.thread = null;
            }
        }
    }

    public void actionPerformed(ActionEvent ae) {
    }

    /**
     * Body of the VM thread. On normal termination (classPC -1) it leaves debug mode. Unless the
     * window is closing, it then enters break mode and highlights the current source offset when
     * that offset is not -1.
     */
    public void run() {
        // The menus, dialogs and editor belong to the event dispatch thread, so the updates
        // below are handed to it rather than made from the VM thread.
        try {
            if (vm != null) {
                vm.Execute(stepMode);

                // a classPC of -1 indicates that the program has terminated normally
                if (vm.classPC == -1) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            mainFrame.DebugMode(false);
                        }
                    });
                }
            }

            // condition below handles the case where the phone frame has been
            // shut under the vm
            if (!frameClosing) {
                final int sourceOffset = vm.sourceOffset;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        mainFrame.BreakMode(true);

                        if (sourceOffset != -1) {
                            mainFrame.HighlightEOL(sourceOffset, true);
                        }
                    }
                });
            }
        } catch (final VMError e) {
            System.out.println("PhoneFrame> VMError: " + e.errorNumber);
            e.printStackTrace();
            // Reports the VM error number and source offset, then highlights that offset in the
            // editor.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showInternalMessageDialog(desktop, "Error: " + e.errorNumber + " at offset " + e.sourceOffset, "Error", JOptionPane.ERROR_MESSAGE);
                    mainFrame.HighlightEOL(e.sourceOffset, true);
                }
            });
        } catch (ThreadDeath e) {
            // Rethrown so the thread really terminates instead of being reported as an unknown
            // error below.
            throw e;
        } catch (Throwable t) {
            System.out.println("PhoneFrame> Throwable caught");
            t.printStackTrace();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showInternalMessageDialog(desktop, "Unkown Error", "Error", JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            // Cleared on every exit path so that start() can launch a fresh run after the program
            // ends or fails.
            thread = null;
        }
    }

    // Internal frame listener methods
    public void internalFrameActivated(InternalFrameEvent e) {
    }

    public void internalFrameClosed(InternalFrameEvent e) {
    }

    public void internalFrameClosing(InternalFrameEvent e) {
        // Must be set before stop(), because run() reads it after vm.Execute returns.
        frameClosing = true;
        stop();
        mainFrame.DebugMode(false);
        // Disposed only after stop() has joined the VM thread.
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

}
