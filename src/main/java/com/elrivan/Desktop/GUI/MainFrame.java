/*
 * Builds the main window of a Mobile BASIC IDE and routes menu commands to the single open
 * Workspace, the PhoneFrame simulator and the MIDlet packager. The constructor creates the menus,
 * syntax styles and phone-size panel, then loads the XML settings and checks the stored
 * registration, in that order because each step reads what the one before set up. actionPerformed
 * dispatches clicks by source, while menuSelected enables items just before a menu opens, mostly
 * by testing the static workspace for null. Building a MIDlet compiles the workspace, filters
 * classes from a template JAR, adds Modules.dat, Autorun.bas and resources, then writes a JAD that
 * records the JAR's size. Settings go back to disk through SaveConfig on exit, window close and
 * key entry.
 */
package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.CodeGen.LinkerException;
import com.elrivan.Desktop.NokiaRingToneParser.ParserTab;
import com.elrivan.Desktop.VM.PlugIn;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.CRC32;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JDesktopPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.NumberFormatter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Acts as its own listener for menus, sliders, formatted fields, the window and internal frames,
 * so every handler tells its sources apart by comparing identity against the fields below.
 */
public class MainFrame extends JFrame implements ActionListener,
		ChangeListener, PropertyChangeListener, WindowListener, MenuListener,
		InternalFrameListener {
	private static final int MBC_MAGIC = 0x4d424300; // MBC\0

	/**
	 * Target selector passed to MakeMIDlet, MakeMIDletJAR and MakeMIDletJAD; SHARP_J2ME takes the
	 * default branches in the JAR filter, so it gets the same classes as STANDARD_J2ME and differs
	 * only in its file suffix and one JAD line.
	 */
	private static final int STANDARD_J2ME = 0;
	private static final int NOKIA_J2ME = 1;
	private static final int SHARP_J2ME = 2;

	private static final String BUY_NOW = "http://www.midlet-builder.example/";
	/**
	 * Null when java.awt.Desktop is unsupported; Register then drops its Buy Now button and BuyNow
	 * shows a message instead of opening a browser.
	 */
	private static Desktop desktop;
	/**
	 * Static so other frames and the static SetInitialPosition helpers can place internal frames
	 * and dialogs on the same desktop.
	 */
	public static JDesktopPane desktopPane;
	/**
	 * Set only in main; the look-and-feel handler in actionPerformed refreshes and repacks the
	 * window through it.
	 */
	private static MainFrame mainFrame;

	private Random random = new Random();
	static Runtime runtime = Runtime.getRuntime();
	static String version = "Mobile BASIC 2.3";
	/**
	 * Release day counted in whole days since the Unix epoch; CheckRegistered compares a positive
	 * key limit against it, and the About box multiplies it back out to milliseconds to show a
	 * calendar date.
	 */
	private static final int buildDate = 15286;

	private int sessionDate; // Start of this session

	private JMenuBar menuBar;

	private JMenu fileMenu;
	private JMenuItem newWorkspaceMenuItem;
	private JMenuItem openWorkspaceMenuItem;
	private JMenuItem saveWorkspaceMenuItem;
	private JMenuItem saveAsWorkspaceMenuItem;
	private JMenuItem closeWorkspaceMenuItem;
	private JMenuItem importMenuItem;
	private JMenuItem exitMenuItem;

	private JMenu editMenu;
	private JMenuItem cutMenuItem;
	private JMenuItem copyMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem selectAllMenuItem;

	private JMenu helpMenu;
	private JMenuItem helpMenuItem;
	private JMenuItem registerMenuItem;
	private JMenuItem aboutMenuItem;

	/**
	 * Loaded by LoadConfig, replaced by EnterKey and checked by CheckRegistered; an empty string
	 * and null are both treated as missing.
	 */
	static String username = "";
	static String registrationCode = "";
	/**
	 * Signed day value from the key: positive means a limit on build days, negative means a limit
	 * on today's date, and the About box also reads its sign.
	 */
	static int expiryDate;
	public static boolean registeredFlag;

	private static final int UNREGISTERED_EDITION = -1;
	private static final int PERSONAL_EDITION = 0;
	private static final int BUSINESS_EDITION = 1;
	private static final int GAMECREATORS_EDITION = 2;
	/**
	 * Edition index from the key; CheckRegistered accepts only 0 to GAMECREATORS_EDITION and uses
	 * it to pick the window title.
	 */
	private static int iEdition = UNREGISTERED_EDITION;
	static String aboutMessage = null;
	/**
	 * Set by each failing branch of CheckRegistered and shown by windowOpened and EnterKey as the
	 * reason registration did not succeed.
	 */
	static String registerMessage = null;

	private JMenu preferencesMenu;
	private JMenu syntaxHighlightMenu;
	/**
	 * Static so SyntaxHighlightingEnabled can be read without an instance; its state is saved and
	 * loaded as the syntaxHighlightEnabled attribute.
	 */
	private static JCheckBoxMenuItem syntaxHighlightEnabledMenuItem;
	/**
	 * syntaxHighlightMenuItem[i] edits styleArray[i]; both hold 11 entries in the same order,
	 * Default through String Identifier, and the colour handler relies on that pairing.
	 */
	private JMenuItem[] syntaxHighlightMenuItem;

	private JMenu lookAndFeelMenu;
	private ButtonGroup lookAndFeelButtonGroup;
	private JRadioButtonMenuItem[] lookAndFeelMenuItem;
	/**
	 * Installed look-and-feels, index-aligned with lookAndFeelMenuItem so a clicked item, a saved
	 * class name and a selected radio item all map to the same slot.
	 */
	private UIManager.LookAndFeelInfo[] lookAndFeelInfo;

	private JMenu projectMenu;
	private JMenuItem optionsMenuItem;
	private JMenu simulationMenu;
	private JMenuItem customMenuItem;

	private JMenu buildMenu;
	private JMenuItem runMenuItem;
	private JMenu buildMidletSubmenu;
	private JMenuItem makeMidletMenuItem;
	private JMenuItem makeNokiaMidletMenuItem;
	private JMenuItem makeSharpMidletMenuItem;
	private JCheckBoxMenuItem enableDebugMenuItem;
	private JMenuItem firstErrorMenuItem;
	private JMenuItem nextErrorMenuItem;
	private JMenuItem prevErrorMenuItem;
	private JMenuItem lastErrorMenuItem;
	private JMenuItem sourceOffsetMenuItem;

	private JMenu debugMenu;
	private JMenuItem breakMenuItem;
	private JMenuItem stepMenuItem;
	private JMenuItem continueMenuItem;
	private JMenuItem stopDebuggingMenuItem;

	private JMenu toolsMenu;
	private JMenuItem colorChooserMenuItem;

	/**
	 * Last directory used by any chooser; MIDlet files are written here, MakeMIDlet refuses to
	 * build while it is null, and it persists through the config file.
	 */
	public static File currentDirectory = null;

	/**
	 * Shared attribute sets read by the editors; the constructor gives them starting colours and
	 * LoadConfig then sets each foreground from the config or its defaults.
	 */
	private static SimpleAttributeSet[] styleArray;
	public static SimpleAttributeSet defaultStyle;
	public static SimpleAttributeSet keywordStyle;
	public static SimpleAttributeSet commentStyle;
	public static SimpleAttributeSet dataStyle;

	public static SimpleAttributeSet integerConstantStyle;
	public static SimpleAttributeSet longConstantStyle;
	public static SimpleAttributeSet realConstantStyle;
	public static SimpleAttributeSet stringConstantStyle;

	public static SimpleAttributeSet integerIdentifierStyle;
	public static SimpleAttributeSet longIdentifierStyle;
	public static SimpleAttributeSet stringIdentifierStyle;

	/**
	 * Sets a background rather than a foreground and is not part of styleArray, so it can't be
	 * edited from the menu and is not saved.
	 */
	public static SimpleAttributeSet highlightLineStyle;

	/**
	 * Screen size captured at construction; getPreferredSize returns it, so pack in main sizes the
	 * frame to the whole screen.
	 */
	private Dimension preferredSize;

	/**
	 * Each filter pairs an extension with its chooser label; the New Workspace handler reads
	 * getExtension to append the extension to a typed name.
	 */
	public static CustomFileFilter mbwFileFilter = new CustomFileFilter("mbw",
			"Just Mobile BASIC Workspace (*.mbw)");
	public static CustomFileFilter mb2FileFilter = new CustomFileFilter("mb2",
			"Just Mobile BASIC Programs (*.mb2)");
	public static CustomFileFilter ottFileFilter = new CustomFileFilter("ott",
			"Just Nokia OTT Files (*.ott)");
	public static CustomFileFilter mapFileFilter = new CustomFileFilter("map",
			"Just MAP Files (*.map)");
	public static CustomFileFilter tilFileFilter = new CustomFileFilter("til",
			"Just Tile Files (*.til)");
	public static CustomFileFilter pngFileFilter = new CustomFileFilter("png",
			"Just PNG Files (*.png)");

	/**
	 * Static so the static SetStatusBar can update it without a MainFrame reference.
	 */
	private static JLabel statusBar = new JLabel("OK");

	/**
	 * Body of the Custom simulation dialog; each text field and its slider are kept equal by
	 * propertyChange and stateChanged.
	 */
	private JPanel phoneSizePanel;
	private JSlider phoneWidthSlider;
	private JSlider phoneHeightSlider;
	private JFormattedTextField phoneWidthTextField;
	private JFormattedTextField phoneHeightTextField;

	public static ColorChooser colorChooser;

	/**
	 * At most one workspace is open at a time; null means none, and most enabling in menuSelected
	 * comes from this test.
	 */
	static Workspace workspace = null;
	static HelpFrame helpFrame = null;
	static PhoneFrame phoneFrame = null;
	/**
	 * Null until a workspace is opened from or saved to a file; SaveOrSaveAs_Workspace asks for a
	 * name while it is null.
	 */
	static String workspaceFilename = null;

	/**
	 * lowerTime is drawn from 0 to 1739 in the constructor and upperTime is set 60 above it; a
	 * draw giving 100 sets the pair to 100 and 160.
	 */
	static int lowerTime;
	static int upperTime;

	/**
	 * Last value accepted by the Source Offset dialog, shown again as its starting text the next
	 * time.
	 */
	private int sourceOffset = 0;

	/**
	 * Private, and main is its only caller, so a single frame exists for the whole run.
	 */
	private MainFrame() {
		// Desktop support decides whether Register offers Buy Now and whether BuyNow can open a
		// browser.
		if (Desktop.isDesktopSupported()) {
			desktop = Desktop.getDesktop();
		} else {
			desktop = null;
		}

		desktopPane = new JDesktopPane();
		// Outline drag mode moves only a frame's outline during a drag and repaints the frame once
		// at the drop point.
		desktopPane.setDragMode(JDesktopPane.OUTLINE_DRAG_MODE);

		// Full screen size becomes the preferred size reported by getPreferredSize.
		preferredSize = Toolkit.getDefaultToolkit().getScreenSize();

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(BorderLayout.CENTER, desktopPane);
		c.add(BorderLayout.SOUTH, statusBar);

		// Configure the MenuBar used for the overall application
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		// CreatePreferencesMenu must run before the styleArray assignments below because it
		// allocates that array, and all Create calls must precede LoadConfig and CheckRegistered,
		// which touch the checkbox, look-and-feel items and registerMenuItem.
		CreateFileMenu();
		CreateEditMenu();
		CreatePreferencesMenu();
		CreateProjectMenu();
		CreateBuildMenu();
		CreateDebugMenu();
		CreateToolsMenu();
		CreateHelpMenu();

		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(preferencesMenu);
		menuBar.add(projectMenu);
		menuBar.add(buildMenu);
		menuBar.add(debugMenu);
		menuBar.add(toolsMenu);
		// Horizontal glue takes the spare width, pushing the Help menu to the right end of the
		// bar.
		menuBar.add(Box.createHorizontalGlue());
		menuBar.add(helpMenu);

		// Starting colours match LoadConfig's defaults, so they stay in effect when no config file
		// exists and LoadConfig sets nothing.
		defaultStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(defaultStyle, Color.black);

		keywordStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(keywordStyle, Color.red);

		commentStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(commentStyle, Color.blue);

		dataStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(dataStyle, Color.black);

		integerConstantStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(integerConstantStyle, Color.black);

		longConstantStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(longConstantStyle, Color.black);

		realConstantStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(realConstantStyle, Color.black);

		stringConstantStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(stringConstantStyle, Color.black);

		integerIdentifierStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(integerIdentifierStyle, Color.black);

		longIdentifierStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(longIdentifierStyle, Color.black);

		stringIdentifierStyle = new SimpleAttributeSet();
		StyleConstants.setForeground(stringIdentifierStyle, Color.black);

		highlightLineStyle = new SimpleAttributeSet();
		StyleConstants.setBackground(highlightLineStyle, Color.pink);

		// Index order here must match syntaxHighlightMenuItem, since actionPerformed edits
		// styleArray[i] for the item at position i.
		styleArray[0] = defaultStyle;
		styleArray[1] = keywordStyle;
		styleArray[2] = commentStyle;
		styleArray[3] = dataStyle;

		styleArray[4] = integerConstantStyle;
		styleArray[5] = longConstantStyle;
		styleArray[6] = realConstantStyle;
		styleArray[7] = stringConstantStyle;

		styleArray[8] = integerIdentifierStyle;
		styleArray[9] = longIdentifierStyle;
		styleArray[10] = stringIdentifierStyle;

		// Days since 1 January 1970
		sessionDate = (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));

		// Must follow menu and style creation, as it sets the checkbox, the style colours and the
		// look-and-feel radio items, and it must precede CheckRegistered, which needs the loaded
		// username and code.
		LoadConfig();

		// Sets registeredFlag, registerMessage and the window title; windowOpened later reads the
		// message it left.
		CheckRegistered();

		colorChooser = new ColorChooser();

		phoneSizePanel = new JPanel();
		phoneSizePanel.setLayout(new GridLayout(0, 1));

		int minValue = 1;
		int maxValue = 1000;

		NumberFormatter formatter;
		// One formatter is shared by both fields, limiting committed values to 1 through 1000 to
		// match the sliders' range.
		formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		formatter.setMinimum(new Integer(minValue));
		formatter.setMaximum(new Integer(maxValue));
		phoneWidthTextField = new JFormattedTextField(formatter);
		phoneWidthTextField.setValue(new Integer(0));
		phoneWidthTextField.setColumns(4);
		// Listening for the value property lets a committed entry move the matching slider in
		// propertyChange.
		phoneWidthTextField.addPropertyChangeListener(this);

		phoneHeightTextField = new JFormattedTextField(formatter);
		phoneHeightTextField.setValue(new Integer(0));
		phoneHeightTextField.setColumns(4);
		phoneHeightTextField.addPropertyChangeListener(this);

		// Range 1 to 1000 matches the formatter; the initial 5 is replaced by setValue further
		// down.
		phoneWidthSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue,
				5);
		phoneWidthSlider.setMajorTickSpacing(200);
		phoneWidthSlider.setMinorTickSpacing(25);

		// createStandardLabels(200, 200) labels 200, 400, 600, 800 and 1000, starting at 200
		// rather than the minimum 1.
		Hashtable hash = phoneWidthSlider.createStandardLabels(200, 200);
		phoneWidthSlider.setLabelTable(hash);
		phoneWidthSlider.setPaintTicks(true);
		phoneWidthSlider.setPaintLabels(true);
		phoneWidthSlider.setValue(0);

		phoneWidthSlider.addChangeListener(this);

		phoneHeightSlider = new JSlider(JSlider.HORIZONTAL, minValue, maxValue,
				5);
		phoneHeightSlider.setMajorTickSpacing(200);
		phoneHeightSlider.setMinorTickSpacing(25);

		hash = phoneHeightSlider.createStandardLabels(200, 200);
		phoneHeightSlider.setLabelTable(hash);
		phoneHeightSlider.setPaintTicks(true);
		phoneHeightSlider.setPaintLabels(true);
		phoneHeightSlider.setValue(0);

		phoneHeightSlider.addChangeListener(this);

		JPanel phoneWidthLabelAndTextField = new JPanel();
		phoneWidthLabelAndTextField.add(new JLabel("Width"));
		phoneWidthLabelAndTextField.add(phoneWidthTextField);

		JPanel phoneHeightLabelAndTextField = new JPanel();
		phoneHeightLabelAndTextField.add(new JLabel("Height"));
		phoneHeightLabelAndTextField.add(phoneHeightTextField);

		phoneSizePanel.add(phoneWidthLabelAndTextField);
		phoneSizePanel.add(phoneWidthSlider);

		phoneSizePanel.add(phoneHeightLabelAndTextField);
		phoneSizePanel.add(phoneHeightSlider);

		// Masking off the sign bit makes the value non-negative before the modulo, so lowerTime
		// falls in 0 to 1739; a negative nextInt would otherwise give a negative remainder.
		lowerTime = (random.nextInt() & 0x7fffffff) % 1740;
		upperTime = lowerTime + 60;
	}

	/**
	 * Only New, Open, Import and Exit start enabled; menuSelected recomputes every item here each
	 * time the menu opens.
	 */
	void CreateFileMenu() {
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.addMenuListener(this);

		newWorkspaceMenuItem = new JMenuItem("New Workspace");
		newWorkspaceMenuItem.setMnemonic(KeyEvent.VK_L);
		newWorkspaceMenuItem.getAccessibleContext().setAccessibleDescription(
				"Load Mobile BASIC Source File");
		newWorkspaceMenuItem.setEnabled(true);
		newWorkspaceMenuItem.addActionListener(this);
		fileMenu.add(newWorkspaceMenuItem);

		openWorkspaceMenuItem = new JMenuItem("Open Workspace");
		openWorkspaceMenuItem.setMnemonic(KeyEvent.VK_L);
		openWorkspaceMenuItem.getAccessibleContext().setAccessibleDescription(
				"Load Mobile BASIC Source File");
		openWorkspaceMenuItem.setEnabled(true);
		openWorkspaceMenuItem.addActionListener(this);
		fileMenu.add(openWorkspaceMenuItem);

		saveWorkspaceMenuItem = new JMenuItem("Save Workspace");
		saveWorkspaceMenuItem.setMnemonic(KeyEvent.VK_L);
		saveWorkspaceMenuItem.getAccessibleContext().setAccessibleDescription(
				"Load Mobile BASIC Source File");
		saveWorkspaceMenuItem.setEnabled(false);
		saveWorkspaceMenuItem.addActionListener(this);
		fileMenu.add(saveWorkspaceMenuItem);

		saveAsWorkspaceMenuItem = new JMenuItem("Save As Workspace");
		saveAsWorkspaceMenuItem.setMnemonic(KeyEvent.VK_L);
		saveAsWorkspaceMenuItem.getAccessibleContext().setAccessibleDescription(
				"Load Mobile BASIC Source File");
		saveAsWorkspaceMenuItem.setEnabled(false);
		saveAsWorkspaceMenuItem.addActionListener(this);
		fileMenu.add(saveAsWorkspaceMenuItem);

		closeWorkspaceMenuItem = new JMenuItem("Close Workspace");
		closeWorkspaceMenuItem.setMnemonic(KeyEvent.VK_L);
		closeWorkspaceMenuItem.getAccessibleContext().setAccessibleDescription(
				"Load Mobile BASIC Source File");
		closeWorkspaceMenuItem.setEnabled(false);
		closeWorkspaceMenuItem.addActionListener(this);
		fileMenu.add(closeWorkspaceMenuItem);

		fileMenu.addSeparator();

		JMenu submenu = new JMenu("Import");
		fileMenu.add(submenu);

		importMenuItem = new JMenuItem("Mobile BASIC 2.0 Program");
		importMenuItem.setEnabled(true);
		importMenuItem.addActionListener(this);
		submenu.add(importMenuItem);

		fileMenu.addSeparator();

		exitMenuItem = new JMenuItem("Exit");
		exitMenuItem.setMnemonic(KeyEvent.VK_X);
		exitMenuItem.getAccessibleContext().setAccessibleDescription(
				"Exit Program");
		exitMenuItem.addActionListener(this);
		fileMenu.add(exitMenuItem);
	}

	/**
	 * Each item forwards to workspace.activeFrame; menuSelected enables them only while that frame
	 * is an EditorFrame, and with no accelerators the menu is the only way to reach them.
	 */
	void CreateEditMenu() {
		editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_F);
		editMenu.addMenuListener(this);

		cutMenuItem = new JMenuItem("Cut");
		cutMenuItem.setMnemonic(KeyEvent.VK_T);
		cutMenuItem.addActionListener(this);
		editMenu.add(cutMenuItem);

		copyMenuItem = new JMenuItem("Copy");
		copyMenuItem.setMnemonic(KeyEvent.VK_C);
		copyMenuItem.addActionListener(this);
		editMenu.add(copyMenuItem);

		pasteMenuItem = new JMenuItem("Paste");
		pasteMenuItem.setMnemonic(KeyEvent.VK_P);
		pasteMenuItem.addActionListener(this);
		editMenu.add(pasteMenuItem);

		selectAllMenuItem = new JMenuItem("Select All");
		selectAllMenuItem.setMnemonic(KeyEvent.VK_S);
		selectAllMenuItem.addActionListener(this);
		editMenu.add(selectAllMenuItem);
	}

	/**
	 * Also allocates styleArray, so it must run before the constructor fills that array with the
	 * style objects.
	 */
	void CreatePreferencesMenu() {
		preferencesMenu = new JMenu("Preferences");
		preferencesMenu.setMnemonic(KeyEvent.VK_P);
		preferencesMenu.addMenuListener(this);

		JMenu syntaxHighlightMenu = new JMenu("Syntax Highlighting");
		syntaxHighlightMenu.setMnemonic(KeyEvent.VK_S);
		preferencesMenu.add(syntaxHighlightMenu);

		syntaxHighlightMenuItem = new JMenuItem[11];
		styleArray = new SimpleAttributeSet[11];

		// Starts checked; LoadConfig then applies the saved state, which is unchecked for any
		// stored value other than "true".
		syntaxHighlightEnabledMenuItem = new JCheckBoxMenuItem("Enabled", true);
		syntaxHighlightMenu.add(syntaxHighlightEnabledMenuItem);

		syntaxHighlightMenu.addSeparator();

		syntaxHighlightMenuItem[0] = new JMenuItem("Default");
		syntaxHighlightMenuItem[1] = new JMenuItem(
				"Keywords");
		syntaxHighlightMenuItem[2] = new JMenuItem(
				"Comments");
		syntaxHighlightMenuItem[3] = new JMenuItem("Data");

		syntaxHighlightMenuItem[4] = new JMenuItem(
				"Integer Constant");
		syntaxHighlightMenuItem[5] = new JMenuItem(
				"Long Constant");
		syntaxHighlightMenuItem[6] = new JMenuItem(
				"Real Constant");
		syntaxHighlightMenuItem[7] = new JMenuItem(
				"String Constant");

		syntaxHighlightMenuItem[8] = new JMenuItem(
				"Integer Identifier");
		syntaxHighlightMenuItem[9] = new JMenuItem(
				"Long Identifier");
		syntaxHighlightMenuItem[10] = new JMenuItem(
				"String Identifier");

		// Each item's position is the styleArray slot it edits in actionPerformed.
		for (int i = 0; i < syntaxHighlightMenuItem.length; i++) {
			syntaxHighlightMenuItem[i].addActionListener(this);
			syntaxHighlightMenu.add(syntaxHighlightMenuItem[i]);
		}

		preferencesMenu.add(syntaxHighlightMenu);

		// When the installed list is null no Look & Feel menu is built and lookAndFeelMenuItem
		// stays null; SaveConfig and setLookAndFeel check for that.
		lookAndFeelInfo = UIManager.getInstalledLookAndFeels();

		if (lookAndFeelInfo != null) {
			lookAndFeelMenu = new JMenu("Look & Feel");
			lookAndFeelMenu.setMnemonic(KeyEvent.VK_L);
			preferencesMenu.add(lookAndFeelMenu);

			lookAndFeelButtonGroup = new ButtonGroup();

			lookAndFeelMenuItem = new JRadioButtonMenuItem[lookAndFeelInfo.length];

			for (int i = 0; i < lookAndFeelInfo.length; i++) {
				String name = lookAndFeelInfo[i].getName();

				// Items share one ButtonGroup, so selecting one clears the rest; setLookAndFeel
				// marks the item whose class was applied.
				lookAndFeelMenuItem[i] = new JRadioButtonMenuItem(name);
				lookAndFeelButtonGroup.add(lookAndFeelMenuItem[i]);

				lookAndFeelMenuItem[i].addActionListener(this);
				lookAndFeelMenu.add(lookAndFeelMenuItem[i]);
			}
		}
	}

	/**
	 * Each phone model is a plain item whose label text actionPerformed compares with fixed
	 * strings to pick a preset screen size, so labels here and strings there must stay identical.
	 */
	void CreateProjectMenu() {
		projectMenu = new JMenu("Project");
		projectMenu.setMnemonic(KeyEvent.VK_P);
		projectMenu.addMenuListener(this);

		optionsMenuItem = new JMenuItem("Program Information");
		optionsMenuItem.setMnemonic(KeyEvent.VK_O);
		optionsMenuItem.addActionListener(this);
		projectMenu.add(optionsMenuItem);

		simulationMenu = new JMenu("Simulation");
		simulationMenu.setMnemonic(KeyEvent.VK_S);

		JMenu submenu2 = new JMenu("Nokia");

		JMenuItem menuItem = new JMenuItem("3100");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3105");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3200");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3300");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3410");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3510i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3520");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3530");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3560");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3570");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3585");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3585i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3586i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3590");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3595");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3600");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("3650");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("5100");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6100");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6200");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6220");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6225");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6310i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6600");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6610");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6650");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("6800");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("7210");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("7250");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("7250i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("7600");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("7650");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("8910i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("9210");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("9210i");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("9290");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("N-Gage");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		simulationMenu.add(submenu2);

		submenu2 = new JMenu("Sony-Ericsson");

		menuItem = new JMenuItem("T610");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		menuItem = new JMenuItem("P800");
		menuItem.addActionListener(this);
		submenu2.add(menuItem);

		simulationMenu.add(submenu2);

		// Opens the width and height dialog built from phoneSizePanel instead of a preset.
		customMenuItem = new JMenuItem("Custom");
		customMenuItem.addActionListener(this);
		simulationMenu.add(customMenuItem);

		projectMenu.add(simulationMenu);
	}

	/**
	 * DebugMode hides this whole menu while a program runs in the simulator and shows the Debug
	 * menu in its place.
	 */
	void CreateBuildMenu() {
		buildMenu = new JMenu("Build");
		buildMenu.setMnemonic(KeyEvent.VK_B);
		buildMenu.addMenuListener(this);

		runMenuItem = new JMenuItem("Run");
		runMenuItem.setMnemonic(KeyEvent.VK_R);
		runMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
				ActionEvent.CTRL_MASK));
		runMenuItem.addActionListener(this);
		buildMenu.add(runMenuItem);

		buildMidletSubmenu = new JMenu("Build MIDlet");
		buildMenu.add(buildMidletSubmenu);

		makeMidletMenuItem = new JMenuItem("Standard J2ME");
		makeMidletMenuItem.setMnemonic(KeyEvent.VK_M);
		makeMidletMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M,
				ActionEvent.CTRL_MASK));
		makeMidletMenuItem.addActionListener(this);
		buildMidletSubmenu.add(makeMidletMenuItem);

		makeNokiaMidletMenuItem = new JMenuItem("Nokia J2ME");
		makeNokiaMidletMenuItem.setMnemonic(KeyEvent.VK_N);
		// Ctrl+N belongs to Next Error, so the Nokia and Sharp builds have no shortcut.
		makeNokiaMidletMenuItem.addActionListener(this);
		buildMidletSubmenu.add(makeNokiaMidletMenuItem);

		makeSharpMidletMenuItem = new JMenuItem("Sharp J2ME");
		makeSharpMidletMenuItem.setMnemonic(KeyEvent.VK_N);
		makeSharpMidletMenuItem.addActionListener(this);
		buildMidletSubmenu.add(makeSharpMidletMenuItem);

		// Its state is passed to workspace.Compile when building a MIDlet JAR, while Run always
		// compiles with true.
		enableDebugMenuItem = new JCheckBoxMenuItem("Debug Code", false);
		enableDebugMenuItem.setMnemonic(KeyEvent.VK_D);
		enableDebugMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_D, ActionEvent.CTRL_MASK));
		enableDebugMenuItem.addActionListener(this);
		buildMidletSubmenu.add(enableDebugMenuItem);

		buildMenu.addSeparator();

		// Error navigation starts disabled; EnableErrorMenuItems sets all four from
		// workspace.nerrors and workspace.ierror.
		firstErrorMenuItem = new JMenuItem("First Error");
		firstErrorMenuItem.setMnemonic(KeyEvent.VK_F);
		firstErrorMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F,
				ActionEvent.CTRL_MASK));
		firstErrorMenuItem.setEnabled(false);
		firstErrorMenuItem.addActionListener(this);
		buildMenu.add(firstErrorMenuItem);

		nextErrorMenuItem = new JMenuItem("Next Error");
		nextErrorMenuItem.setMnemonic(KeyEvent.VK_N);
		nextErrorMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
				ActionEvent.CTRL_MASK));
		nextErrorMenuItem.setEnabled(false);
		nextErrorMenuItem.addActionListener(this);
		buildMenu.add(nextErrorMenuItem);

		prevErrorMenuItem = new JMenuItem("Previous Error");
		prevErrorMenuItem.setMnemonic(KeyEvent.VK_P);
		prevErrorMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,
				ActionEvent.CTRL_MASK));
		prevErrorMenuItem.setEnabled(false);
		prevErrorMenuItem.addActionListener(this);
		buildMenu.add(prevErrorMenuItem);

		lastErrorMenuItem = new JMenuItem("Last Error");
		lastErrorMenuItem.setMnemonic(KeyEvent.VK_L);
		lastErrorMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L,
				ActionEvent.CTRL_MASK));
		lastErrorMenuItem.setEnabled(false);
		lastErrorMenuItem.addActionListener(this);
		buildMenu.add(lastErrorMenuItem);

		buildMenu.addSeparator();

		// Lets the user type a source offset, which is then passed to workspace.HighlightEOL.
		sourceOffsetMenuItem = new JMenuItem("Source Offset");
		sourceOffsetMenuItem.setMnemonic(KeyEvent.VK_S);
		sourceOffsetMenuItem.addActionListener(this);
		buildMenu.add(sourceOffsetMenuItem);
	}

	/**
	 * Shown only in debug mode; DebugMode swaps it with the Build menu and BreakMode sets which of
	 * its items are enabled.
	 */
	void CreateDebugMenu() {
		debugMenu = new JMenu("Debug");
		debugMenu.setMnemonic(KeyEvent.VK_D);
		debugMenu.addMenuListener(this);

		breakMenuItem = new JMenuItem("Break");
		breakMenuItem.setMnemonic(KeyEvent.VK_B);
		breakMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B,
				ActionEvent.CTRL_MASK));
		breakMenuItem.addActionListener(this);
		debugMenu.add(breakMenuItem);

		stepMenuItem = new JMenuItem("Step");
		stepMenuItem.setMnemonic(KeyEvent.VK_S);
		stepMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		stepMenuItem.addActionListener(this);
		debugMenu.add(stepMenuItem);

		continueMenuItem = new JMenuItem("Continue");
		continueMenuItem.setMnemonic(KeyEvent.VK_C);
		continueMenuItem.setAccelerator(KeyStroke
				.getKeyStroke(KeyEvent.VK_F5, 0));
		continueMenuItem.addActionListener(this);
		debugMenu.add(continueMenuItem);

		stopDebuggingMenuItem = new JMenuItem("Stop Debugging");
		stopDebuggingMenuItem.setMnemonic(KeyEvent.VK_X);
		stopDebuggingMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_F5, ActionEvent.SHIFT_MASK));
		stopDebuggingMenuItem.addActionListener(this);
		debugMenu.add(stopDebuggingMenuItem);

		// Initially hide the debug menu
		debugMenu.setVisible(false);
	}

	void CreateToolsMenu() {
		toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		toolsMenu.addMenuListener(this);

		colorChooserMenuItem = new JMenuItem("Color Chooser");
		colorChooserMenuItem.setMnemonic(KeyEvent.VK_C);
		colorChooserMenuItem.setAccelerator(KeyStroke.getKeyStroke(
				KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		colorChooserMenuItem.addActionListener(this);
		toolsMenu.add(colorChooserMenuItem);
	}

	/**
	 * registerMenuItem's visibility is set again by CheckRegistered after every registration
	 * check.
	 */
	void CreateHelpMenu() {
		helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.addMenuListener(this);

		helpMenuItem = new JMenuItem("Help");
		helpMenuItem.setMnemonic(KeyEvent.VK_H);
		helpMenuItem.addActionListener(this);
		helpMenu.add(helpMenuItem);

		helpMenu.addSeparator();

		registerMenuItem = new JMenuItem("Register");
		registerMenuItem.setMnemonic(KeyEvent.VK_R);
		registerMenuItem.addActionListener(this);
		helpMenu.add(registerMenuItem);

		helpMenu.addSeparator();

		aboutMenuItem = new JMenuItem("About");
		aboutMenuItem.setMnemonic(KeyEvent.VK_A);
		aboutMenuItem.addActionListener(this);
		helpMenu.add(aboutMenuItem);
	}

	/**
	 * Reads the checkbox state live, so callers see the current choice rather than the value
	 * loaded at startup.
	 */
	static boolean SyntaxHighlightingEnabled() {
		return syntaxHighlightEnabledMenuItem.getState();
	}

	/**
	 * Static so other classes can post a message without holding a MainFrame reference.
	 */
	static void SetStatusBar(String msg) {
		statusBar.setText(msg);
	}

	/**
	 * Validates the stored username and code through KeyDecoder, which fills a two-element array
	 * with a signed day limit and an edition index, then sets registeredFlag, registerMessage and
	 * the title. A positive limit must be at least buildDate; a negative limit -d passes while
	 * today's day number is at most d; zero never passes.
	 */
	private void CheckRegistered() {
		// Integer division by milliseconds per day gives today's whole day count since the epoch,
		// the same unit as the key's limit.
		int todaysDate = (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));

		aboutMessage = null;

		// Null or empty credentials fail early with a message and no decoding.
		if (username==null||username.length() <= 0) {
			registerMessage = "Missing username";
			registeredFlag = false;
		} else {
			if (registrationCode==null||registrationCode.length() <= 0) {
				registerMessage = "Missing registration code";
				registeredFlag = false;
			} else {
				boolean keyValid = false;
				short[] infoArray = new short[2];

				// A false return rejects the key with the invalid-key message and leaves
				// expiryDate and iEdition untouched.
				if (KeyDecoder.getInfoArray(username, registrationCode,
						infoArray)) {
					expiryDate = infoArray[0];
					iEdition = infoArray[1];

					// Only editions 0, 1 and 2 are accepted; -1 or anything above 2 is refused for
					// this product.
					if (iEdition < 0 || iEdition > GAMECREATORS_EDITION) {
						keyValid = false;
						registerMessage = "Registration code is not valid for "
								+ "this product";
						registeredFlag = false;
					} else {
						keyValid = true;

						expiryDate = infoArray[0];

						// With buildDate 15286, a limit of 15300 passes, while 15000 fails with a
						// message naming the calendar date of day 15000.
						if (expiryDate > 0) {
							if (expiryDate >= buildDate) {
								registeredFlag = true;
							} else {
								// expiryDate is widened to long before multiplying, so the
								// millisecond product can't overflow int.
								Date date = new Date(
										(long) expiryDate * 24 * 60 * 60 * 1000);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								int ccyy = cal.get(Calendar.YEAR);
								// Calendar.MONTH counts from 0, so 1 is added for display.
								int month = cal.get(Calendar.MONTH) + 1;
								int day = cal.get(Calendar.DATE);
								registerMessage = String
										.format("Registration code not valid for Mobile BASIC released after %d/%d/%4d",
												day, month, ccyy);

								registeredFlag = false;
							}
						} else {
							// A limit of -16000 passes while todaysDate is 16000 or less; from day
							// 16001 the expired message shows the date of day 16000.
							if (expiryDate < 0) {
								if (todaysDate <= -expiryDate) {
									registeredFlag = true;
								} else {
									Date date = new Date(
											(long) (-expiryDate) * 24 * 60 * 60 * 1000);
									Calendar cal = Calendar.getInstance();
									cal.setTime(date);
									int ccyy = cal.get(Calendar.YEAR);
									int month = cal.get(Calendar.MONTH) + 1;
									int day = cal.get(Calendar.DATE);
									registerMessage = String
											.format("Registration code expired on %d/%d/%4d",
													day, month, ccyy);

									registeredFlag = false;
								}
							} else {
								// A zero limit falls here and is always treated as expired.
								registerMessage = "Registration code has expired";
								registeredFlag = false;
							}
						}
					}
				} else {
					registerMessage = "*** Invalid Key ***";
					registeredFlag = false;
				}
			}
		}

		// The title names the edition only when registered; otherwise it reads as the trial
		// version.
		if (registeredFlag) {
			switch (iEdition) {
			case UNREGISTERED_EDITION:
				setTitle(version + " (Unregistered Edition)");
				break;
			case PERSONAL_EDITION:
				setTitle(version + " (Personal Edition)");
				break;
			case BUSINESS_EDITION:
				setTitle(version + " (Business Edition)");
				break;
			case GAMECREATORS_EDITION:
				setTitle(version + " (GameCreators Edition)");
				break;
			default:
				setTitle(version + " (Unknown Edition)");
				break;
			}

			registerMenuItem.setVisible(false);
			registerMenuItem.setVisible(true);
		} else {
			// registerMenuItem stays visible, so an unregistered user can always reach Register
			// from the Help menu.
			setTitle(version + " - Trial Version");

			// Show 'register' menu
			registerMenuItem.setVisible(true);
		}
	}

	/**
	 * Swaps the Build and Debug menus, so only one of them shows at a time; Run turns debug mode
	 * on.
	 */
	public void DebugMode(boolean debugMode) {
		buildMenu.setVisible(!debugMode);
		debugMenu.setVisible(debugMode);
	}

	/**
	 * Delegates to the open workspace, so a workspace must be open when this is called.
	 */
	public void HighlightEOL(int startOffset, boolean makeVisible) {
		workspace.HighlightEOL(startOffset, makeVisible);
	}

	/**
	 * In break mode Break is disabled and Step and Continue are enabled; outside it the reverse
	 * holds.
	 */
	public void BreakMode(boolean breakMode) {
		breakMenuItem.setEnabled(!breakMode);
		stepMenuItem.setEnabled(breakMode);
		continueMenuItem.setEnabled(breakMode);
	}

	/**
	 * Enables Save, Save As and Close so changes made by presets and dialogs can be saved at once,
	 * before menuSelected next runs.
	 */
	void ProjectModified(boolean modifiedFlag) {
		saveWorkspaceMenuItem.setEnabled(true);
		saveAsWorkspaceMenuItem.setEnabled(true);
		closeWorkspaceMenuItem.setEnabled(true);
	}

	/**
	 * Only committed value changes reach the slider; typing alone doesn't fire this. Together with
	 * stateChanged it keeps a field and its slider equal without looping, because a JSlider fires
	 * no change when set to the value it already holds.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if ("value".equals(e.getPropertyName())) {
			JFormattedTextField textField = (JFormattedTextField) e.getSource();
			if (textField != null) {
				Number value = (Number) e.getNewValue();
				if (value != null) {
					if (textField == phoneWidthTextField) {
						if (phoneWidthSlider != null) {
							phoneWidthSlider.setValue(value.intValue());
						}
					} else if (textField == phoneHeightTextField) {
						if (phoneHeightSlider != null) {
							phoneHeightSlider.setValue(value.intValue());
						}
					}
				}
			}
		}
	}

	/**
	 * While the knob is dragged only the text is set, which commits nothing and fires no value
	 * event back; on release setValue commits the number, propertyChange sets the slider to that
	 * same value and the exchange stops. Dragging width to 240 shows "240" as text and commits
	 * Integer 240 on release.
	 */
	public void stateChanged(ChangeEvent e) {
		JSlider slider = (JSlider) e.getSource();

		if (slider != null) {
			int sliderValue = slider.getValue();

			if (slider == phoneWidthSlider) {
				if (phoneWidthTextField != null) {
					if (slider.getValueIsAdjusting()) {
						phoneWidthTextField.setText(String.valueOf(sliderValue));
					} else {
						phoneWidthTextField.setValue(new Integer(sliderValue));
					}
				}
			} else if (slider == phoneHeightSlider) {
				if (phoneHeightTextField != null) {
					if (slider.getValueIsAdjusting()) {
						phoneHeightTextField
								.setText(String.valueOf(sliderValue));
					} else {
						phoneHeightTextField
								.setValue(new Integer(sliderValue));
					}
				}
			}
		}
	}

	/**
	 * Phone-model items are matched first by label text and return early; the rest are matched by
	 * identity, and the colour and look-and-feel items, which have no field each, are found by
	 * scanning their arrays.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source instanceof JMenuItem) {
			JMenuItem menuItem = (JMenuItem) source;
			String text = menuItem.getText();

			// Each group sets pixel size, width and height on the workspace; the 9210 group, T610
			// and P800 leave phonePixelSize as it was. A workspace must exist, which menuSelected
			// ensures by disabling the Simulation menu when none is open.
			if ("3410".equals(text) || "3590".equals(text)
					|| "6310i".equals(text)) {
				workspace.phonePixelSize = 1;
				workspace.phoneWidth = 96;
				workspace.phoneHeight = 65;

				ProjectModified(true);
				// Returning here skips EnableErrorMenuItems, which a screen preset can't affect.
				return;
			} else if ("3570".equals(text) || "3585".equals(text)
					|| "3585i".equals(text)) {
				workspace.phonePixelSize = 2;
				workspace.phoneWidth = 96;
				workspace.phoneHeight = 65;

				ProjectModified(true);
				return;
			} else if ("3510i".equals(text) || "3520".equals(text)
					|| "3530".equals(text) || "3560".equals(text)
					|| "3586i".equals(text) || "3595".equals(text)
					|| "8910i".equals(text)) {
				workspace.phonePixelSize = 12;
				workspace.phoneWidth = 96;
				workspace.phoneHeight = 65;

				ProjectModified(true);
				return;
			} else if ("3100".equals(text) || "3105".equals(text)
					|| "3200".equals(text) || "3300".equals(text)
					|| "5100".equals(text) || "6100".equals(text)
					|| "6200".equals(text) || "6220".equals(text)
					|| "6225".equals(text) || "6610".equals(text)
					|| "6650".equals(text) || "6800".equals(text)
					|| "7210".equals(text) || "7250".equals(text)
					|| "7250i".equals(text)) {
				workspace.phonePixelSize = 12;
				workspace.phoneWidth = 128;
				workspace.phoneHeight = 128;

				ProjectModified(true);
				return;
			} else if ("9210".equals(text) || "9210i".equals(text)
					|| "9290".equals(text)) {
				workspace.phoneWidth = 640;
				workspace.phoneHeight = 200;

				ProjectModified(true);
				return;
			} else if ("3600".equals(text) || "3650".equals(text)
					|| "7650".equals(text) || "N-Gage".equals(text)) {
				workspace.phonePixelSize = 12;
				workspace.phoneWidth = 176;
				workspace.phoneHeight = 208;

				ProjectModified(true);
				return;
			} else if ("6600".equals(text)) {
				workspace.phonePixelSize = 16;
				workspace.phoneWidth = 176;
				workspace.phoneHeight = 208;

				ProjectModified(true);
				return;
			} else if ("7600".equals(text)) {

				workspace.phonePixelSize = 16;
				workspace.phoneWidth = 128;
				workspace.phoneHeight = 160;

				ProjectModified(true);
				return;
			} else if ("T610".equals(text)) {
				workspace.phoneWidth = 128;
				workspace.phoneHeight = 160;

				ProjectModified(true);
				return;
			} else if ("P800".equals(text)) {
				workspace.phoneWidth = 208;
				workspace.phoneHeight = 320;

				ProjectModified(true);
				return;
			}
		}

		// Yes saves with close, No skips saving, and Cancel or closing the dialog returns without
		// exiting; SaveConfig runs before System.exit so settings persist either way.
		if (source == exitMenuItem) {
			if (workspace != null) {
				int res = JOptionPane.showInternalConfirmDialog(desktopPane,
						"Save changes?", "Exiting Mobile BASIC",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE);

				switch (res) {
				case JOptionPane.YES_OPTION:
					SaveOrSaveAs_Workspace(false, true);
					break;

				case JOptionPane.NO_OPTION:
					break;

				case JOptionPane.CANCEL_OPTION:
				case JOptionPane.CLOSED_OPTION:
				default:
					// User cancelled this operation
					return;
				}

				SaveConfig();

				workspace.dispose();
				workspace = null;

				System.exit(0);
			} else {
				SaveConfig();
				System.exit(0);
			}
		} else if (source == newWorkspaceMenuItem) {
			// The new workspace is saved at once under the chosen name, so it exists on disk
			// before its frame appears; nothing happens when the chosen filter isn't a
			// CustomFileFilter, such as the accept-all filter.
			JFileChooser chooser = new JFileChooser();

			if (currentDirectory != null) {
				chooser.setCurrentDirectory(currentDirectory);
			}

			chooser.setMultiSelectionEnabled(false);

			chooser.addChoosableFileFilter(mbwFileFilter);
			chooser.setFileFilter(mbwFileFilter);
			chooser.setDialogTitle("Create Workspace File");

			int returnVal = chooser.showDialog(desktopPane, "Create Workspace");

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				currentDirectory = chooser.getCurrentDirectory();

				FileFilter filter = chooser.getFileFilter();

				File file = chooser.getSelectedFile();

				if (filter != null && filter instanceof CustomFileFilter) {
					CustomFileFilter customFileFilter = (CustomFileFilter) filter;

					String fname = file.getAbsolutePath();
					// The extension passed is a dot plus the filter's own, ".mbw" for the
					// workspace filter.
					workspaceFilename = Tools.AutoFileExtension(fname,
							"." + customFileFilter.getExtension());

					workspace = new Workspace();

					if (workspace != null) {
						// workspaceFilename is already set, so this takes the direct Save path
						// with no chooser.
						SaveOrSaveAs_Workspace(false, false);

						workspace.addInternalFrameListener(this);

						// Set the initial bounds
						SetInitialPosition(workspace, 0, 0, 200, 400);

						workspace.setVisible(true);
						desktopPane.add(workspace);

						// setSelected can throw PropertyVetoException; it is ignored and the frame
						// simply stays unselected.
						try {
							workspace.setSelected(true);
						} catch (Exception e1) {
						}

						saveWorkspaceMenuItem.setEnabled(true);
						saveAsWorkspaceMenuItem.setEnabled(true);
						closeWorkspaceMenuItem.setEnabled(true);
					}
				}
			}
		} else if (source == openWorkspaceMenuItem) {
			JFileChooser chooser = new JFileChooser();

			if (currentDirectory != null) {
				chooser.setCurrentDirectory(currentDirectory);
			}

			chooser.addChoosableFileFilter(mbwFileFilter);
			chooser.setFileFilter(mbwFileFilter);

			int returnVal = chooser.showOpenDialog(desktopPane);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				currentDirectory = chooser.getCurrentDirectory();

				// Filename and workspace are assigned before loading; on failure both are reset to
				// null so the menus act as if nothing were open.
				workspaceFilename = file.getAbsolutePath();

				workspace = new Workspace();

				if (workspace.Load(workspaceFilename)) {
					try {
						workspace.addInternalFrameListener(this);

						// Set the initial bounds
						SetInitialPosition(workspace, 0, 0, 200, 400);

						workspace.setVisible(true);
						desktopPane.add(workspace);

						workspace.setSelected(true);
					} catch (Exception e1) {
					}
				} else {
					JOptionPane.showInternalMessageDialog(desktopPane,
							"Unable to load Workspace", "Invalid Workspace File",
							JOptionPane.ERROR_MESSAGE);

					workspace = null;
					workspaceFilename = null;
				}
			}
		} else if (source == saveWorkspaceMenuItem) {
			if (workspace != null) {
				SaveOrSaveAs_Workspace(false, false);
			}
		} else if (source == saveAsWorkspaceMenuItem) {
			if (workspace != null) {
				SaveOrSaveAs_Workspace(true, false);
			}
		} else if (source == closeWorkspaceMenuItem) {
			if (workspace != null) {
				SaveOrSaveAs_Workspace(false, true);
			}

			workspace.dispose();
			workspace = null;
		} else if (source == importMenuItem) {
			JFileChooser chooser = new JFileChooser();

			if (currentDirectory != null) {
				chooser.setCurrentDirectory(currentDirectory);
			}

			chooser.addChoosableFileFilter(mb2FileFilter);
			chooser.setFileFilter(mb2FileFilter);

			int returnVal = chooser.showOpenDialog(desktopPane);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				currentDirectory = chooser.getCurrentDirectory();

				String mb2Filename = file.getAbsolutePath();

				// workspaceFilename is cleared so the first Save of the imported program asks for
				// a workspace file name.
				workspaceFilename = null;
				workspace = new Workspace();

				if (workspace.Import(mb2Filename)) {
					try {
						workspace.addInternalFrameListener(this);

						// Set the initial bounds
						SetInitialPosition(workspace, 0, 0, 200, 400);

						workspace.setVisible(true);
						desktopPane.add(workspace);

						workspace.setSelected(true);
					} catch (Exception e1) {
					}
				} else {
					JOptionPane.showInternalMessageDialog(desktopPane,
							"Unable to import file", "Import Error",
							JOptionPane.ERROR_MESSAGE);

					workspace = null;
				}
			}
		} else if (source == cutMenuItem) {
			workspace.activeFrame.Cut();
		} else if (source == copyMenuItem) {
			workspace.activeFrame.Copy();
		} else if (source == pasteMenuItem) {
			workspace.activeFrame.Paste();
		} else if (source == selectAllMenuItem) {
			workspace.activeFrame.SelectAll();
		} else if (source == optionsMenuItem) {
			ProjectOptionsDialog();
		} else if (source == customMenuItem) {
			// Fields and sliders are loaded from the workspace before showing; on OK the slider
			// values are stored, since propertyChange moves each slider whenever its field commits
			// a value.
			phoneWidthTextField.setValue(new Integer(workspace.phoneWidth));
			phoneWidthSlider.setValue(workspace.phoneWidth);

			phoneHeightTextField.setValue(new Integer(workspace.phoneHeight));
			phoneHeightSlider.setValue(workspace.phoneHeight);

			int res = JOptionPane.showInternalConfirmDialog(desktopPane,
					phoneSizePanel, "Custom Phone Size",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			if (res == JOptionPane.OK_OPTION) {
				try {
					workspace.phoneWidth = phoneWidthSlider.getValue();
					workspace.phoneHeight = phoneHeightSlider.getValue();

					ProjectModified(true);
				} catch (java.lang.NumberFormatException e1) {
				}
			}
		} else if (source == runMenuItem) {
			Run();
		} else if (source == makeMidletMenuItem) {
			MakeMIDlet(STANDARD_J2ME);
		} else if (source == makeNokiaMidletMenuItem) {
			MakeMIDlet(NOKIA_J2ME);
		} else if (source == makeSharpMidletMenuItem) {
			MakeMIDlet(SHARP_J2ME);
		} else if (source == firstErrorMenuItem) {
			workspace.FirstError();
		} else if (source == nextErrorMenuItem) {
			workspace.NextError();
		} else if (source == prevErrorMenuItem) {
			workspace.PrevError();
		} else if (source == lastErrorMenuItem) {
			workspace.LastError();
		} else if (source == sourceOffsetMenuItem) {
			JPanel panel = new JPanel();

			panel.setLayout(new GridLayout(0, 2));

			JTextField sourceOffsetField = new JTextField();
			sourceOffsetField.setText(Integer.toString(sourceOffset));

			panel.add(new JLabel("Source Offset"));
			panel.add(sourceOffsetField);

			int res = JOptionPane.OK_OPTION;

			// Repeats until the text parses or the dialog is dismissed; "abc" shows an error and
			// reopens it, while "120" sets sourceOffset to 120 and breaks with res still
			// OK_OPTION.
			while ((res = JOptionPane.showInternalConfirmDialog(desktopPane,
					panel, "Move to Offset", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE)) == JOptionPane.OK_OPTION) {
				String sourceOffsetString = sourceOffsetField.getText();

				try {
					sourceOffset = Integer.parseInt(sourceOffsetString);
					break;
				} catch (java.lang.NumberFormatException numberFormatException) {
					JOptionPane.showInternalMessageDialog(desktopPane,
							"Invalid Source Offset", "Invalid Source Offset",
							JOptionPane.ERROR_MESSAGE);
				}
			}

			// Only a parsed value gets here, because every other way out of the loop leaves res
			// different from OK_OPTION.
			if (res == JOptionPane.OK_OPTION) {
				workspace.HighlightEOL(sourceOffset, true);
			}
		} else if (source == breakMenuItem) {
			// Break stops the simulator and enters break mode; Step and Continue restart it, true
			// meaning a single step, and leave break mode. Each does nothing when no PhoneFrame
			// has been created.
			if (phoneFrame != null) {
				phoneFrame.stop();
				BreakMode(true);
			}
		} else if (source == stepMenuItem) {
			if (phoneFrame != null) {
				phoneFrame.start(true);
				BreakMode(false);
			}
		} else if (source == continueMenuItem) {
			if (phoneFrame != null) {
				phoneFrame.start(false);
				BreakMode(false);
			}
		} else if (source == stopDebuggingMenuItem) {
			if (phoneFrame != null) {
				// doDefaultCloseAction runs the frame's normal close handling, as if its close
				// button were pressed.
				phoneFrame.doDefaultCloseAction();
			}
		} else if (source == colorChooserMenuItem) {
			// The shared chooser is added to the desktop only the first time; later clicks just
			// show and select it again.
			if (colorChooser.getParent() == null) {
				SetInitialPosition(colorChooser);
				desktopPane.add(colorChooser);
			}

			try {
				colorChooser.setVisible(true);
				colorChooser.setSelected(true);
			} catch (Exception e1) {
			}
		} else if (source == helpMenuItem) {
			// The help frame is created once, sized 600 by 400 and placed; later clicks only make
			// it visible again.
			if (helpFrame == null) {
				helpFrame = new HelpFrame(desktopPane, this);
				helpFrame.setSize(600, 400);

				SetInitialPosition(helpFrame);

				desktopPane.add(helpFrame);
			}

			helpFrame.setVisible(true);
		} else if (source == registerMenuItem) {
			Register();
		} else if (source == aboutMenuItem) {
			JPanel panel = new JPanel();

			panel.setLayout(new GridLayout(0, 1));

			// buildDate is in days, so it is widened to long and multiplied out to milliseconds
			// before building the Date.
			Date date = new Date((long) buildDate * 24 * 60 * 60 * 1000);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int ccyy = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);

			panel.add(new JLabel(
					version + " (Build " + Integer.toString(buildDate) + ")"));
			panel.add(new JLabel("Copyright (c) 2003-2011 Alex Morgan"));
			panel.add(new JLabel(String.format(
					"Release Date: %d/%d/%4d", day, month, ccyy)));
			panel.add(new JLabel(BUY_NOW));
			panel.add(new JLabel(""));
			panel.add(new JLabel("This product includes code licensed from"));
			panel.add(new JLabel("RSA Security, Inc."));
			panel.add(new JLabel(
					"Some portions licensed from IBM are available"));
			panel.add(new JLabel("at http://oss.software.ibm.com/icu4j/"));

			panel.add(new JLabel(""));

			if (registeredFlag) {
				panel.add(new JLabel("Registered to: " + username));

				if (expiryDate > 0) {
					panel.add(new JLabel("Registration Type: Registered"));
				} else {
					panel.add(new JLabel("Registration Type: Time Limited"));
					// (-expiryDate + 1) days less one millisecond is the last moment of day
					// -expiryDate; a limit of -10 gives 11 days of milliseconds minus 1, the end
					// of day 10.
					panel.add(new JLabel("Registration Expires: "
							+ new Date((-expiryDate + 1) * 24L * 60 * 60
									* 1000 - 1)));
				}

				if (aboutMessage != null) {
					panel.add(new JLabel("Note: " + aboutMessage));
				}
			} else {
				panel.add(new JLabel("Registration Type: Trial Version"));
			}

			JOptionPane.showInternalMessageDialog(desktopPane, panel, "About",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			// found is always false at this point, so the colour scan always runs and the
			// look-and-feel scan runs only when no colour item matched.
			boolean found = false;

			if (!found) {
				for (int i = 0; i < syntaxHighlightMenuItem.length; i++) {
					if (source == syntaxHighlightMenuItem[i]) {
						Color color = StyleConstants
								.getForeground(styleArray[i]);
						// A cancelled colour dialog returns null and leaves the style as it was.
						color = JColorChooser.showDialog(this,
								syntaxHighlightMenuItem[i].getText(), color);
						if (color != null) {
							StyleConstants.setForeground(styleArray[i], color);
						}

						found = true;
					}
				}
			}

			if (!found) {
				for (int i = 0; i < lookAndFeelMenuItem.length; i++) {
					if (source == lookAndFeelMenuItem[i]) {
						// Found!
						try {
							// A failure to apply is ignored and the current look stays; the radio
							// item still shows the new selection.
							UIManager.setLookAndFeel(lookAndFeelInfo[i]
									.getClassName());
							SwingUtilities.updateComponentTreeUI(mainFrame);
							mainFrame.pack();
						} catch (Exception e1) {
						}

						found = true;
					}
				}
			}
		}

		// The error items' accelerators act on their enabled state, so it follows every action
		// (a compile, a move between errors, closing the workspace), not only opening the menu.
		EnableErrorMenuItems();
	}

	/**
	 * ierror is the index of the current error among nerrors. First and Previous need ierror above
	 * 0; Next and Last need it below nerrors - 1. With 3 errors at index 0 only Next and Last are
	 * on, at index 2 only First and Previous; no workspace or no errors disables all four.
	 */
	private void EnableErrorMenuItems() {
		firstErrorMenuItem.setEnabled((workspace != null
				&& workspace.nerrors > 0 && workspace.ierror > 0));
		lastErrorMenuItem
				.setEnabled((workspace != null
						&& workspace.nerrors > 0 && workspace.ierror < (workspace.nerrors - 1)));
		nextErrorMenuItem
				.setEnabled((workspace != null
						&& workspace.nerrors > 0 && workspace.ierror < (workspace.nerrors - 1)));
		prevErrorMenuItem.setEnabled((workspace != null
				&& workspace.nerrors > 0 && workspace.ierror > 0));
	}

	/**
	 * Copies the project fields into a ProgramInfoDialog and writes all of them back only when
	 * doDialog returns true; the result tells MakeMIDlet whether the user confirmed or cancelled.
	 */
	boolean ProjectOptionsDialog() {
		boolean modifiedFlag = false;

		ProgramInfoDialog dialog = new ProgramInfoDialog();

		dialog.setName(workspace.projectName);
		dialog.setDescription(workspace.projectDescription);
		dialog.setVersion(workspace.projectVersion);
		dialog.setVendor(workspace.projectVendor);

		dialog.setIcon(workspace.projectIcon);

		dialog.setNetworkFlag(workspace.NetworkIOModuleFlag);
		dialog.setGameFlag(workspace.GameFlag);

		if (dialog.doDialog(desktopPane)) {
			workspace.projectName = dialog.getName();
			workspace.projectDescription = dialog.getDescription();
			workspace.projectVersion = dialog.getVersion();
			workspace.projectVendor = dialog.getVendor();

			workspace.projectIcon = dialog.getIcon();

			workspace.NetworkIOModuleFlag = dialog.getNetworkFlag();
			workspace.GameFlag = dialog.getGameFlag();

			ProjectModified(true);
			modifiedFlag = true;
		}

		return modifiedFlag;
	}

	/**
	 * Returns false only when "Register Now!" (option index 1) is chosen, after opening the
	 * purchase page; OK, closing the dialog or any other result lets the build continue. The
	 * argument is the noun used in the message, such as "MIDlets".
	 */
	boolean NagDialog(String s) {
		Object[] options = { "OK", "Register Now!" };
		boolean buildFlag = true;

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(0, 1));

		panel.add(new JLabel(
				s + " made using the unregistered version of"));
		panel.add(new JLabel("Mobile BASIC automatically expire after an hour."));

		StringBuffer sb = new StringBuffer();

		sb.append(s
				+ " made using the unregistered version of Mobile BASIC have a 30 second "
				+ "startup delay and a Watermark. Please purchase a license if you find "
				+ "Mobile BASIC useful.");

		JTextPane editorPane = new JTextPane();
		editorPane.setText(sb.toString());
		editorPane.setCaretPosition(0);
		editorPane.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(editorPane);
		Dimension size = scrollPane.getPreferredSize();
		// A fixed 200 by 150 preferred size keeps the wrapped text inside a small scrolling box.
		size.width = 200;
		size.height = 150;
		scrollPane.setPreferredSize(size);

		int res = JOptionPane.showInternalOptionDialog(desktopPane,
				scrollPane, "Unregistered Software",
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
				null, options, options[0]);

		switch (res) {
		case 1: // Register
			BuyNow();
			buildFlag = false;
			break;
		case JOptionPane.CLOSED_OPTION:
		case 0: // OK
		default:
			break;
		}

		return buildFlag;
	}

	/**
	 * Compiles with both flags true and, on success, opens a PhoneFrame with the code and the
	 * workspace's screen size, switches to the Debug menu and starts running outside break mode. A
	 * null result from Compile does nothing here; a LinkerException is shown as a Link Error.
	 */
	void Run() {
		try {
			byte[] code;

			if ((code = workspace.Compile(true, true)) != null) {

				phoneFrame = new PhoneFrame(desktopPane, this, code,
						workspace.phoneWidth, workspace.phoneHeight);
				SetInitialPosition(phoneFrame);
				phoneFrame.setVisible(true);
				desktopPane.add(phoneFrame);

				try {
					phoneFrame.setSelected(true);
				} catch (Exception e) {
				}

				DebugMode(true);
				BreakMode(false);

				phoneFrame.start(false);
			}
		} catch (LinkerException e) {
			JOptionPane.showInternalMessageDialog(desktopPane, e.getMessage(),
					"Link Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Three gates run in order and each can stop the build: the nag dialog when unregistered, a
	 * known output directory, and non-empty name, description, version and vendor, where
	 * cancelling the options dialog aborts. The JAR is built first because the JAD records its
	 * byte length.
	 */
	void MakeMIDlet(int j2meVersion) {
		boolean buildFlag = true;
		boolean nokiaFlag = false;

		if (!registeredFlag) {
			buildFlag = NagDialog("MIDlets");
		}

		if (buildFlag) {
			if (currentDirectory == null) {
				JPanel panel = new JPanel();

				panel.setLayout(new GridLayout(0, 1));

				panel.add(new JLabel(
						"Output directory could not be determined"));
				panel.add(new JLabel(
						"Please save your source file and retry"));

				JOptionPane.showInternalMessageDialog(desktopPane, panel,
						"Unknown Directory", JOptionPane.ERROR_MESSAGE);

				buildFlag = false;
			}
		}

		if (buildFlag) {

			if ((workspace != null)
					&& ((workspace.projectName.length() == 0)
							|| (workspace.projectDescription.length() == 0)
							|| (workspace.projectVersion.length() == 0) || (workspace.projectVendor
							.length() == 0))) {
				JOptionPane
						.showInternalMessageDialog(
								desktopPane,
								"Please complete project configuration information",
								"Configuration Required",
								JOptionPane.ERROR_MESSAGE);

				if (!ProjectOptionsDialog()) {
					// User cancelled the operation
					buildFlag = false;
				}
			}
		}

		if (buildFlag) {
			byte[] jarByteArray;
			byte[] jadByteArray;
			// Project "Demo" with NOKIA_J2ME gives Demo-Nokia.jar and Demo-Nokia.jad; jarURL holds
			// only the file name, so the JAD points at a JAR in its own folder.
			String baseFilename = workspace.projectName;

			switch (j2meVersion) {
			case STANDARD_J2ME:
				baseFilename += "-J2ME";
				break;
			case NOKIA_J2ME:
				baseFilename += "-Nokia";
				nokiaFlag = true;
				break;
			case SHARP_J2ME:
				baseFilename += "-Sharp";
				break;
			default:
				baseFilename += "-Unknown";
				break;
			}

			String jarURL = baseFilename + ".jar";
			// currentDirectory's string form is joined to the file name with the host's separator
			// character.
			String jarFilename = currentDirectory + Character.toString(File.separatorChar)
					+ baseFilename + ".jar";

			String jadFilename = currentDirectory + Character.toString(File.separatorChar)
					+ baseFilename + ".jad";

			// A null from either builder skips writing; the builders show their own error dialogs
			// for the failures they catch.
			if ((jarByteArray = MakeMIDletJAR(j2meVersion)) != null) {
				if ((jadByteArray = MakeMIDletJAD(j2meVersion, jarURL,
						jarByteArray)) != null) {
					try {
						FileOutputStream fout;

						fout = new FileOutputStream(jarFilename);
						fout.write(jarByteArray);
						fout.close();

						fout = new FileOutputStream(jadFilename);
						fout.write(jadByteArray);
						fout.close();

						JPanel panel = new JPanel();

						panel.setLayout(new GridLayout(0, 1));

						panel.add(new JLabel(
								"The following files have been created and are"));
						panel.add(new JLabel(
								"ready for copying to your Mobile Phone:-"));
						panel.add(new JLabel(""));
						panel.add(new JLabel(jadFilename));
						panel.add(new JLabel(jarFilename));

						JOptionPane.showInternalMessageDialog(desktopPane,
								panel, "MIDlet Created",
								JOptionPane.INFORMATION_MESSAGE);
					} catch (Throwable t) {
						JOptionPane.showInternalMessageDialog(desktopPane,
								"Error caught", "Alert",
								JOptionPane.ERROR_MESSAGE);

						Class c = t.getClass();
						System.out.println("Throwable: " + c.getName());
						t.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Builds the JAR in memory from the /Midlet.jar template on the classpath: its manifest is
	 * merged with MIDlet attributes, template classes are filtered by target and required modules,
	 * then Modules.dat, Autorun.bas and each resource are added. Returns null when compiling
	 * yields null, the template is missing, or an error is caught.
	 */
	private byte[] MakeMIDletJAR(int j2meVersion) {
		byte[] jarByteArray = null;

		try {
			// The first argument comes from the Debug Code checkbox, whereas Run always passes
			// true for both.
			byte[] autorunByteArray = workspace.Compile(enableDebugMenuItem
					.getState(), false);

			if (autorunByteArray != null) {
				InputStream inputStream = getClass().getResourceAsStream(
						"/Midlet.jar");

				if (inputStream != null) {
					try {
						/*
						 * An input stream for reading the contents of the JAR
						 * file.
						 */
						JarInputStream jin = new JarInputStream(inputStream);
						Manifest manifest = jin.getManifest();

						/*
						 * Get our standard manifest attributes.
						 */
						StringBuffer sb = new StringBuffer();
						sb.append("MIDlet-Name: ");
						sb.append(workspace.projectName);
						sb.append("\n");

						String iconFilename = "";

						if (workspace.projectIcon != null
								&& workspace.projectIcon.length() > 0) {
							// A leading slash makes the icon path absolute inside the JAR; with no
							// icon the field stays empty, giving "Name,,class" in MIDlet-1.
							iconFilename = "/" + workspace.projectIcon;
						}

						/*
						 * Fill out the extra attributes based upon project
						 * information.
						 */
						sb.append("MIDlet-1: ");
						sb.append(workspace.projectName);
						sb
								.append(","
										+ iconFilename
										+ ",com.elrivan.Desktop.Midlet.Midlet\n");

						/*
						 * Add the remaining interesting manifest attributes.
						 */
						sb.append("MIDlet-Description: ");
						sb.append(workspace.projectDescription);
						sb.append("\n");

						sb.append("MIDlet-Version: ");
						sb.append(workspace.projectVersion);
						sb.append("\n");

						sb.append("MIDlet-Vendor: ");
						sb.append(workspace.projectVendor);
						sb.append("\n");

						String manifestInfo = sb.toString();

						// Manifest.read merges these lines into the template's manifest, so the
						// template's own attributes are kept unless one of the same name is given
						// here.
						byte[] byteArray = manifestInfo.getBytes();
						ByteArrayInputStream manifestStream = new ByteArrayInputStream(
								byteArray);

						/*
						 * Now read the manifest from our hand-crafted stream.
						 */
						manifest.read(manifestStream);

						/*
						 * Create an output stream into which we will put the
						 * generated JAR file.
						 */
						ByteArrayOutputStream bout = new ByteArrayOutputStream();

						// Passing the manifest makes JarOutputStream write it as the first entry;
						// JarInputStream consumes the template's manifest itself, so the loop
						// below doesn't copy a second one.
						JarOutputStream jarout = new JarOutputStream(bout,
								manifest);

						/*
						 * Class names of the plug-in modules copied into the
						 * JAR.
						 */
						Vector moduleList = new Vector();

						JarEntry entry;
						/*
						 * Read the contents of the source file.
						 */
						while ((entry = jin.getNextJarEntry()) != null) {
							// Entries are copied unless a branch below clears the flag. Test order
							// matters: endsWith("IOPlugIn.class") also matches
							// NetworkIOPlugIn.class, which the earlier branch must catch. Module
							// names are added in the order their classes appear in the template.
							boolean copyFlag = true;

							// Exactly one canvas class is kept, Nokia_Canvas for NOKIA_J2ME and
							// J2ME_Canvas for every other target, matching the class name written
							// first into Modules.dat.
							if (entry.getName().endsWith("J2ME_Canvas.class")) {
								switch (j2meVersion) {
								case NOKIA_J2ME:
									copyFlag = false;
									break;

								case STANDARD_J2ME:
								default:
									copyFlag = true;
									break;
								}
							} else if (entry.getName().endsWith(
									"Nokia_Canvas.class")) {
								switch (j2meVersion) {
								case NOKIA_J2ME:
									copyFlag = true;
									break;

								case STANDARD_J2ME:
								default:
									copyFlag = false;
									break;
								}
							} else if (entry.getName().endsWith(
									"CorePlugIn.class")) {
								// CorePlugIn is copied and listed only when the parser reports the
								// core module is needed.
								copyFlag = workspace.parser
										.CoreModuleRequired();

								if (copyFlag) {
									moduleList
											.addElement("com.elrivan.Desktop.Midlet.CorePlugIn");
								}
							} else if (entry.getName().endsWith(
									"NetworkIOPlugIn.class")) {
								copyFlag = workspace.NetworkModuleRequired();

								if (copyFlag) {
									moduleList
											.addElement("com.elrivan.Desktop.Midlet.NetworkIOPlugIn");
								}
							} else if (entry.getName().endsWith(
									"IOPlugIn.class")) {
								// IOPlugIn is copied when file or network I/O is needed but listed
								// only without network I/O; a program using networking gets
								// NetworkIOPlugIn listed and IOPlugIn copied yet unlisted.
								copyFlag = (workspace.IOModuleRequired() || workspace
										.NetworkModuleRequired());

								if (copyFlag && !workspace.NetworkModuleRequired()) {
									moduleList
											.addElement("com.elrivan.Desktop.Midlet.IOPlugIn");
								}
							} else if (entry.getName().endsWith(
									"RandomAccessFile.class")) {
								// Copied under the same condition as IOPlugIn and never listed as
								// a module.
								copyFlag = (workspace.IOModuleRequired() || workspace
										.NetworkModuleRequired());
							} else if (entry.getName().endsWith(
									"FormsPlugIn.class")) {
								copyFlag = workspace.FormsModuleRequired();

								if (copyFlag) {
									moduleList
											.addElement("com.elrivan.Desktop.Midlet.FormsPlugIn");
								}
							} else if (entry.getName().endsWith(
									"Nokia_Sound.class")) {
								// With sound required, NOKIA_J2ME keeps and lists Nokia_Sound and
								// every other target keeps and lists J2ME_Sound; without sound
								// both are dropped.
								if (workspace.SoundModuleRequired()) {
									switch (j2meVersion) {
									case NOKIA_J2ME:
										moduleList
												.addElement("com.elrivan.Desktop.Midlet.Nokia_Sound");
										copyFlag = true;
										break;

									case STANDARD_J2ME:
									default:
										copyFlag = false;
										break;
									}
								} else {
									copyFlag = false;
								}
							} else if (entry.getName().endsWith(
									"J2ME_Sound.class")) {
								if (workspace.SoundModuleRequired()) {
									switch (j2meVersion) {
									case NOKIA_J2ME:
										copyFlag = false;
										break;

									case STANDARD_J2ME:
									default:
										moduleList
												.addElement("com.elrivan.Desktop.Midlet.J2ME_Sound");

										copyFlag = true;
										break;
									}
								} else {
									copyFlag = false;
								}
							}

							if (copyFlag) {
								int len;

								byteArray = new byte[2048];
								// The copy keeps the name and metadata, but its compressed size is
								// reset to -1 because deflating again can give a different size,
								// and a mismatch would make closeEntry throw.
								JarEntry outEntry = new JarEntry(entry);

								outEntry.setCompressedSize(-1);
								jarout.putNextEntry(outEntry);

								// After getNextJarEntry, read returns only the current entry's
								// bytes and -1 at its end, so this loop copies one entry.
								while ((len = jin.read(byteArray, 0,
										byteArray.length)) != -1) {
									jarout.write(byteArray, 0, len);
								}

								jarout.closeEntry();
							}
						}

						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						DataOutputStream dout = new DataOutputStream(
								outputStream);

						// Modules.dat holds the canvas class name in modified UTF-8, an int count,
						// then each module name; NOKIA_J2ME with only the core module gives the
						// Nokia_Canvas name, 1, then the CorePlugIn name.
						switch (j2meVersion) {
						case NOKIA_J2ME:
							dout
									.writeUTF("com.elrivan.Desktop.Midlet.Nokia_Canvas");
							break;

						case STANDARD_J2ME:
						default:
							dout
									.writeUTF("com.elrivan.Desktop.Midlet.J2ME_Canvas");
							break;
						}

						dout.writeInt(moduleList.size());
						Enumeration enumeration = moduleList.elements();

						while (enumeration.hasMoreElements()) {
							dout.writeUTF((String) enumeration.nextElement());
						}

						byte[] modulesByteArray = outputStream.toByteArray();
						int n = modulesByteArray.length;

						CRC32 crc;

						// STORED entries need size, compressed size and CRC set before
						// putNextEntry; ZipOutputStream rejects a STORED entry without them and
						// checks the bytes against them when the entry is closed.
						crc = new CRC32();
						crc.update(modulesByteArray);
						entry = new JarEntry("Modules.dat");
						entry.setMethod(JarEntry.STORED);
						entry.setSize(n);
						entry.setCompressedSize(n);
						entry.setCrc(crc.getValue());

						jarout.putNextEntry(entry);
						jarout.write(modulesByteArray, 0, n);
						jarout.closeEntry();

						/*
						 * Now copy the autorun file contribution to the output
						 * JAR. No compression 
						 */
						n = autorunByteArray.length;

						crc = new CRC32();
						crc.update(autorunByteArray);
						entry = new JarEntry("Autorun.bas");
						entry.setMethod(JarEntry.STORED);
						entry.setSize(n);
						entry.setCompressedSize(n);
						entry.setCrc(crc.getValue());

						jarout.putNextEntry(entry);
						jarout.write(autorunByteArray, 0, n);
						jarout.closeEntry();

						// Each resource goes to the JAR root under the text after its last
						// separator; a path ending in sounds/beep.wav on a system using '/'
						// becomes beep.wav.
						Vector resources = workspace.GetResources();

						enumeration = resources.elements();

						while (enumeration.hasMoreElements()) {
							String filename = (String) enumeration
									.nextElement();

							try {
								inputStream = new FileInputStream(filename);

								// For a freshly opened FileInputStream, available() serves as the
								// file length for the whole-file reads below.
								int len = inputStream.available();

								// WAV data gets a two-byte big-endian length in front; 1000 bytes
								// gives 0x03 then 0xE8, followed by the data, for 1002 in all.
								if (filename.endsWith(".wav")) {
									byteArray = new byte[len + 2];

									byteArray[0] = (byte) ((len >> 8) & 0xFF);
									byteArray[1] = (byte) (len & 0xFF);

									inputStream.read(byteArray, 2, len);
									len = len + 2;
								} else if (filename.endsWith(".ott")) {
									try {
										DataInputStream din = new DataInputStream(
												inputStream);

										int magic = din.readInt(); // File Header

										if (magic == PlugIn.OTT_MAGIC) { // OTT\0

											// Now try to parse the ring
											// tone data
											String ottString = din.readUTF();

											ParserTab parser = new ParserTab(
													ottString);

											String ottData = parser.Parse();

											if (ottData != null) {
												len = ottData.length() / 2;

												byteArray = new byte[len + 2];

												byteArray[0] = (byte) ((len >> 8) & 0xFF);
												byteArray[1] = (byte) (len & 0xFF);

												try {
													for (int i = 0; i < ottData
															.length(); i += 2) {
														int ival = Integer
																.parseInt(
																		ottData
																				.substring(
																						i,
																						i + 2),
																		16);

														byteArray[2 + (i / 2)] = (byte) (ival & 0xFF);
													}
												} catch (java.lang.NumberFormatException numberFormatException) {
													numberFormatException
															.printStackTrace();
												}

												len += 2;
											} else {
												JOptionPane
														.showInternalMessageDialog(
																desktopPane,
																"Error in ring tone data",
																"Alert",
																JOptionPane.ERROR_MESSAGE);
												// The file is left out of the JAR.
												continue;
											}
										} else {
											// doesn't contain ring tone data
											JOptionPane
													.showInternalMessageDialog(
															desktopPane,
															filename
																	+ " doesn't contain Nokia OTT Ring Tone Data",
															"Alert",
															JOptionPane.ERROR_MESSAGE);
											// The file is left out of the JAR.
											continue;
										}
									} catch (IOException e) {
										e.printStackTrace();
										// Each continue leaves this file out of the JAR; the
										// finally block still closes its input stream.
										continue;
									}
								} else {
									// Any other resource is stored as raw bytes with no length
									// prefix.
									byteArray = new byte[len];
									inputStream.read(byteArray);
								}

								crc = new CRC32();
								crc.update(byteArray);

								int slash = filename
										.lastIndexOf(File.separatorChar);
								String resourceName = filename
										.substring(slash + 1);
								entry = new JarEntry(resourceName);
								entry.setMethod(JarEntry.STORED);
								entry.setSize(len);
								// For a STORED entry with a known size, ZipOutputStream takes the
								// compressed size to be that size when it is -1.
								entry.setCompressedSize(-1);
								entry.setCrc(crc.getValue());

								jarout.putNextEntry(entry);
								jarout.write(byteArray, 0, len);
								jarout.closeEntry();
							} catch (IOException e) {
								// An I/O error on one resource is printed and the loop goes on to
								// the next one.
								e.printStackTrace();
							} finally {
								inputStream.close();
							}

						}

						// Closing writes the ZIP central directory, so bout holds a complete
						// archive only after this line.
						jarout.close();
						jarByteArray = bout.toByteArray();
					} catch (IOException e) {
						JOptionPane.showInternalMessageDialog(desktopPane,
								"Error caught", "Alert",
								JOptionPane.ERROR_MESSAGE);

						Class c = e.getClass();
						System.out.println("IOException: " + c.getName());
						e.printStackTrace();
					} catch (Throwable t) {
						JOptionPane.showInternalMessageDialog(desktopPane,
								"Error caught", "Alert",
								JOptionPane.ERROR_MESSAGE);

						Class c = t.getClass();
						System.out.println("Throwable: " + c.getName());
						t.printStackTrace();
					}
				} else {
					// Without the template on the classpath no JAR can be built and null is
					// returned.
					JOptionPane.showInternalMessageDialog(desktopPane,
							"Midlet.jar is missing", "Alert",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		} catch (LinkerException e) {
			JOptionPane.showInternalMessageDialog(desktopPane, e.getMessage(),
					"Link Error", JOptionPane.ERROR_MESSAGE);
		}

		return jarByteArray;
	}

	/**
	 * Writes name, version, vendor, the JAR's URL and exact size, the optional lines, profile and
	 * configuration, and MIDlet-1 in the same "name,icon,class" form as the manifest. Project
	 * "Demo" with icon "i.png" gives "MIDlet-1: Demo,/i.png,com.elrivan.Desktop.Midlet.Midlet".
	 */
	private byte[] MakeMIDletJAD(int j2meVersion, String jarURL,
			byte[] jarByteArray) {
		byte[] jadByteArray = null;

		try {
			int len = jarByteArray.length;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintStream jadout = new PrintStream(bout);

			jadout.println("MIDlet-Name: " + workspace.projectName);
			jadout.println("MIDlet-Version: " + workspace.projectVersion);
			jadout.println("MIDlet-Vendor: " + workspace.projectVendor);
			jadout.println("MIDlet-Jar-URL: " + jarURL);
			// Must equal the length of the JAR written beside it, which is why MakeMIDlet builds
			// the JAR first and passes its bytes in.
			jadout.println("MIDlet-Jar-Size: " + len);

			if (j2meVersion == SHARP_J2ME) {
				// 51200 is 50 times 1024 bytes, declared only for the SHARP_J2ME target.
				jadout.println("MIDlet-Data-Size: 51200");
			}

			String iconFilename = "";

			if (workspace.projectIcon != null
					&& workspace.projectIcon.length() > 0) {
				jadout.println("MIDlet-Icon: /" + workspace.projectIcon);
				iconFilename = "/" + workspace.projectIcon;
			}

			jadout.println("MicroEdition-Profile: MIDP-1.0");
			jadout.println("MicroEdition-Configuration: CLDC-1.0");

			// The game category line is written whenever GameFlag is set, whatever the target.
			if (workspace.GameFlag) {
				jadout.println("Nokia-MIDlet-Category: Game");
			}

			jadout.println("MIDlet-1: " + workspace.projectName + ","
					+ iconFilename + "," + "com.elrivan.Desktop.Midlet.Midlet");

			jadByteArray = bout.toByteArray();
		} catch (Throwable t) {
			JOptionPane.showInternalMessageDialog(desktopPane, "Error caught",
					"Alert", JOptionPane.ERROR_MESSAGE);
			Class c = t.getClass();
			System.out.println("Throwable: " + c.getName());
			t.printStackTrace();
		}

		return jadByteArray;
	}

	/**
	 * Shows a random non-negative number and returns true only if Confirm, option 0 and so equal
	 * to YES_OPTION, is pressed with that exact number typed; an unparsable entry or any other
	 * button returns false.
	 */
	private boolean ConfirmationDialog() {
		Object[] options = { "Confirm", "Cancel" };

		boolean okFlag = false;
		// Masking the sign bit keeps the displayed code non-negative, so a typed minus sign can
		// never match.
		int confirmationCode = random.nextInt() & 0x7fffffff;

		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(0, 2));

		panel.add(new JLabel("Confirmation Code"));
		panel.add(new JLabel(Integer.toString(confirmationCode)));

		panel.add(new JLabel("Enter Code"));
		JTextField textField = new JTextField();
		panel.add(textField);

		int res = JOptionPane.showInternalOptionDialog(desktopPane, panel,
				"Confirmation Dialog", JOptionPane.DEFAULT_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);

		switch (res) {
		case JOptionPane.YES_OPTION:
			try {
				okFlag = (Integer.parseInt(textField.getText()) == confirmationCode);
			} catch (NumberFormatException e) {
				okFlag = false;
			}
			break;
		case JOptionPane.NO_OPTION:
		case JOptionPane.CLOSED_OPTION:
		default:
			okFlag = false;
			break;
		}

		return okFlag;
	}

	/**
	 * Cascade position for the next frame, advanced 20 pixels per placement and wrapped to 0 on
	 * each axis when a frame would pass the desktop edge.
	 */
	private static int lastX = 0;
	private static int lastY = 0;

	/**
	 * Used both as the section name for every XML attribute and as the base name of the config
	 * file.
	 */
	private static final String SECTION = "ElriVan";
	private static final String USERNAME = "username";
	/**
	 * Key under which the registration code is stored in the config file.
	 */
	private static final String PASSWORD = "password";
	private static final String CURRENT_DIRECTORY = "currentDirectory";
	private static final String LOOK_AND_FEEL = "lookAndFeel";
	private static final String SYNTAX_HIGHLIGHT_ENABLED = "syntaxHighlightEnabled";
	private static final String DEFAULT_COLOR = "defaultColor";
	private static final String KEYWORD_COLOR = "keywordColor";
	private static final String COMMENT_COLOR = "commentColor";
	private static final String DATA_COLOR = "dataColor";
	private static final String INTEGER_CONSTANT_COLOR = "integerConstantColor";
	private static final String LONG_CONSTANT_COLOR = "longConstantColor";
	private static final String REAL_CONSTANT_COLOR = "realConstantColor";
	private static final String STRING_CONSTANT_COLOR = "stringConstantColor";
	private static final String INTEGER_IDENTIFIER_COLOR = "integerIdentifierColor";
	private static final String LONG_IDENTIFIER_COLOR = "longIdentifierColor";
	private static final String STRING_IDENTIFIER_COLOR = "stringIdentifierColor";
	/**
	 * Keeps the low 24 RGB bits when saving colours, dropping the alpha byte that getRGB returns.
	 */
	private static final int COLOR_MASK = 0x00ffffff;

	/**
	 * Uses the requested bounds only when w and h are positive and the rectangle overlaps the
	 * desktop; otherwise it cascades. On an 800 by 600 desktop (0,0,200,400) is applied as given,
	 * while (900,0,200,400) lies outside and cascades; before the desktop has a size nothing
	 * intersects, so the cascade is used.
	 */
	public static void SetInitialPosition(JInternalFrame internalFrame, int x,
			int y, int w, int h) {
		// Find out where to position this frame on the default desktop
		if (w > 0 && h > 0) {
			Dimension desktopSize = desktopPane.getSize();
			Rectangle desktopRect = new Rectangle(desktopSize);
			Rectangle frameRect = new Rectangle(x, y, w, h);

			if (frameRect.intersects(desktopRect)) {
				internalFrame.setLocation(x, y);
				internalFrame.setSize(w, h);
			} else {
				// Use the default initial position instead
				SetInitialPosition(internalFrame);
			}
		} else {
			// Use the default initial position instead
			SetInitialPosition(internalFrame);
		}
	}

	/**
	 * Moves only frames not yet visible, so callers position before setVisible. Each axis wraps on
	 * its own: desktop width 800, frame width 300 and lastX 520 give 820 > 800, so x becomes 0 and
	 * lastX then 20.
	 */
	public static void SetInitialPosition(JInternalFrame internalFrame) {
		// Find out where to position this frame on the default desktop
		if (!internalFrame.isVisible()) {
			Dimension desktopSize = desktopPane.getSize();
			Dimension frameSize = internalFrame.getSize();

			if ((lastX + frameSize.width) > desktopSize.width) {
				lastX = 0;
			}

			if ((lastY + frameSize.height) > desktopSize.height) {
				lastY = 0;
			}

			internalFrame.setLocation(lastX, lastY);
			lastX += 20;
			lastY += 20;
		}
	}

	/**
	 * Blanks both credentials and persists the blank values immediately through SaveConfig.
	 */
	void InvalidateRegistration() {
		username = "";
		registrationCode = "";

		SaveConfig();
	}

	/**
	 * The buttons depend on whether a browser can be launched, so the result indexes shift: with a
	 * Desktop 0 is Buy Now and 1 Enter Key, without one 0 is Enter Key. Any other result, a closed
	 * dialog included, continues the trial.
	 */
	void Register() {
		StringBuffer sb = new StringBuffer();
		sb
				.append("LICENSE\n\n"
						+ "Mobile BASIC is commercial software made available on a trial basis. The trial "
						+ "version is fully functional however the MIDlets created have a 30 second "
						+ "startup delay and a small watermark.\n\n");
		sb
				.append("If you find Mobile BASIC useful then please obtain a licence and "
						+ "registration code from " + BUY_NOW);

		JTextPane editorPane = new JTextPane();
		editorPane.setText(sb.toString());
		editorPane.setCaretPosition(0);
		editorPane.setEditable(false);

		JScrollPane scrollPane = new JScrollPane(editorPane);
		Dimension size = scrollPane.getPreferredSize();
		size.width = 400;
		size.height = 250;
		scrollPane.setPreferredSize(size);

		String title = version + " ";

		if (registeredFlag) {
			title += "Registered Version";
		} else {
			title += "Trial Version";
		}

		if (desktop != null) {
			Object[] options = { "Buy Now!", "Enter Key", "Continue Trial" };

			int res = JOptionPane.showInternalOptionDialog(desktopPane,
					scrollPane, title, JOptionPane.DEFAULT_OPTION,
					JOptionPane.DEFAULT_OPTION, null, options, options[0]);

			switch (res) {
			case 0: // Buy Now!
				BuyNow();
				break;
			case 1: // Enter Key
				EnterKey();
				break;
			case 2: // Continue Trial
			default:
				break;
			}
		} else {
			Object[] options = { "Enter Key", "Continue Trial" };

			int res = JOptionPane.showInternalOptionDialog(desktopPane,
					scrollPane, title, JOptionPane.DEFAULT_OPTION,
					JOptionPane.DEFAULT_OPTION, null, options, options[0]);

			switch (res) {
			case 0: // Enter Key
				EnterKey();
				break;
			case 1: // Continue Trial
			default:
				break;
			}
		}
	}

	/**
	 * Opens the purchase page in the system browser; when Desktop is unsupported or browse throws,
	 * a message gives the address instead.
	 */
	static void BuyNow() {
		boolean done = false;

		if (desktop != null) {
			try {
				desktop.browse(new URI(BUY_NOW));
				done = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (!done) {
			JOptionPane.showInternalMessageDialog(desktopPane, "Please visit "
					+ BUY_NOW + " to purchase your registration key",
					"Unable to access computers internet browser",
					JOptionPane.DEFAULT_OPTION);
		}
	}

	/**
	 * Trims both inputs and saves them before validating, so even rejected values persist to the
	 * next session, then re-runs CheckRegistered and reports success or the recorded reason.
	 */
	void EnterKey() {
		JPanel centerPanel = new JPanel();

		centerPanel.setLayout(new GridLayout(0, 2));

		JTextField usernameField = new JTextField();
		JTextField registrationCodeField = new JTextField(24);

		usernameField.setText(username);
		registrationCodeField.setText(registrationCode);

		centerPanel.add(new JLabel("Username"));
		centerPanel.add(usernameField);
		centerPanel.add(new JLabel("Registration code"));
		centerPanel.add(registrationCodeField);

		int res = JOptionPane.showInternalConfirmDialog(desktopPane,
				centerPanel, "Registration details",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		if (res == JOptionPane.OK_OPTION) {
			username = usernameField.getText().trim();
			registrationCode = registrationCodeField.getText().trim();

			SaveConfig();

			CheckRegistered();

			if (registeredFlag) {
				JOptionPane.showInternalMessageDialog(desktopPane,
						"Thank you for registering", "Registration successful",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JTextPane editorPane = new JTextPane();
				editorPane.setText(registerMessage);
				editorPane.setCaretPosition(0);
				editorPane.setEditable(false);

				JScrollPane scrollPane = new JScrollPane(editorPane);
				Dimension size = scrollPane.getPreferredSize();
				size.width = 110;
				size.height = 135;
				scrollPane.setPreferredSize(size);

				JOptionPane.showInternalMessageDialog(desktopPane, scrollPane,
						"Registration failed", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Returns the screen size captured in the constructor, which pack uses to size the frame.
	 */
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Reached after windowClosing disposes the frame, and ends the JVM.
	 */
	public void windowClosed(WindowEvent e) {
		System.exit(0);
	}

	/**
	 * Offers only Yes or No; No calls workspace.Close without saving. Either way the config is
	 * saved, and dispose then leads to windowClosed, which exits.
	 */
	public void windowClosing(WindowEvent e) {
		if (workspace != null) {
			int res = JOptionPane.showInternalConfirmDialog(desktopPane,
					"Save changes?", "Exiting Mobile BASIC",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			switch (res) {
			case JOptionPane.YES_OPTION:
				SaveOrSaveAs_Workspace(false, true);

				workspace.dispose();
				workspace = null;
				break;

			default:
				workspace.Close();

				workspace.dispose();
				workspace = null;
				break;
			}
		}

		SaveConfig();

		dispose();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Shows the last failure reason only when some credential was stored, since at startup
	 * registerMessage is set only by a failing check; an unregistered user then also gets the
	 * Register dialog.
	 */
	public void windowOpened(WindowEvent e) {
		if (((username!=null&&username.length() > 0)
				|| (registrationCode!=null&&registrationCode.length() > 0))
				&& registerMessage != null) {
			JTextPane editorPane = new JTextPane();
			editorPane.setText(registerMessage);
			editorPane.setCaretPosition(0);
			editorPane.setEditable(false);

			JScrollPane scrollPane = new JScrollPane(editorPane);
			Dimension size = scrollPane.getPreferredSize();
			size.width = 110;
			size.height = 135;
			scrollPane.setPreferredSize(size);

			String title = version + " ";

			if (registeredFlag) {
				title += "Registered Version";
			} else {
				title += "Trial Version";
			}

			JOptionPane.showInternalConfirmDialog(desktopPane, scrollPane,
					title, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
		}

		if (!registeredFlag) {
			Register();
		}
	}

	/**
	 * Applies the named class only if it is among the installed look-and-feels, refreshes this
	 * frame and marks the matching radio item. A null name or any failure to apply returns false,
	 * letting LoadConfig try the next choice.
	 */
	private boolean setLookAndFeel(String lookAndFeel) {
		boolean successFlag = false;

		if (lookAndFeel != null && lookAndFeelInfo != null
				&& lookAndFeelInfo.length > 0) {
			for (int i = 0; i < lookAndFeelInfo.length; i++) {
				String className = lookAndFeelInfo[i].getClassName();

				if (className.equals(lookAndFeel)) {
					// Found it!
					try {
						UIManager.setLookAndFeel(lookAndFeel);
						SwingUtilities.updateComponentTreeUI(this);
						pack();
					} catch (UnsupportedLookAndFeelException e) {
						// Failed!
						continue;
					} catch (IllegalAccessException e) {
						continue;
					} catch (InstantiationException e) {
						continue;
					} catch (ClassNotFoundException e) {
						continue;
					}

					lookAndFeelMenuItem[i].setSelected(true);

					successFlag = true;
					break;
				}
			}
		}

		return successFlag;
	}

	/*
	 * Load previous defaults from last session
	 */
	private void LoadConfig() {
		// Each attribute has a default used when it is absent. If the file doesn't exist, every
		// setting keeps its constructor value and lookAndFeel stays null, so the fallback chain
		// below picks the look.
		FileInputStream fin = null;
		String lookAndFeel = null;
		
		EasyXML easyXML = new EasyXML();

		try {
			// The config file is ElriVan.xml in the working directory.
			fin = new FileInputStream(SECTION+ ".xml");
			easyXML.loadFrom(fin);
			fin.close();
			
            String syntaxHighlightEnabled = easyXML.getAttribute(SECTION, SYNTAX_HIGHLIGHT_ENABLED,"true");
            // Any stored value other than a case-insensitive "true" unchecks syntax highlighting.
            syntaxHighlightEnabledMenuItem.setSelected((syntaxHighlightEnabled != null && "true"
				.equalsIgnoreCase(syntaxHighlightEnabled)));

            String defaultColorString = easyXML.getAttribute(SECTION, DEFAULT_COLOR, "0x00000000");
            // Colours are stored as hex such as 0x00ff0000; Color(int) ignores the top byte, so
            // every loaded colour is opaque.
            StyleConstants.setForeground(defaultStyle, new Color(NumericStrings
			    .parseInt(defaultColorString)));

            String keywordColorString = easyXML.getAttribute(SECTION, KEYWORD_COLOR, "0x00ff0000");
			StyleConstants.setForeground(keywordStyle, new Color(NumericStrings
					.parseInt(keywordColorString)));

            String commentColorString = easyXML.getAttribute(SECTION, COMMENT_COLOR, "0x000000ff");
			StyleConstants.setForeground(commentStyle, new Color(NumericStrings
					.parseInt(commentColorString)));

            String dataColorString = easyXML.getAttribute(SECTION, DATA_COLOR, "0x00000000");
			StyleConstants.setForeground(dataStyle, new Color(NumericStrings
					.parseInt(dataColorString)));

            String integerConstantColorString = easyXML.getAttribute(SECTION, INTEGER_CONSTANT_COLOR, "0x00000000");
			StyleConstants.setForeground(integerConstantStyle, new Color(
					NumericStrings.parseInt(integerConstantColorString)));

            String longConstantColorString = easyXML.getAttribute(SECTION, LONG_CONSTANT_COLOR, "0x00000000");
			StyleConstants.setForeground(longConstantStyle, new Color(
					NumericStrings.parseInt(longConstantColorString)));

            String realConstantColorString = easyXML.getAttribute(SECTION, REAL_CONSTANT_COLOR, "0x00000000");
			StyleConstants.setForeground(realConstantStyle, new Color(
					NumericStrings.parseInt(realConstantColorString)));

            String stringConstantColorString = easyXML.getAttribute(SECTION, STRING_CONSTANT_COLOR, "0x00000000");
			StyleConstants.setForeground(stringConstantStyle, new Color(
					NumericStrings.parseInt(stringConstantColorString)));

            String integerIdentifierColorString = easyXML.getAttribute(SECTION, INTEGER_IDENTIFIER_COLOR, "0x00000000");
			StyleConstants.setForeground(integerIdentifierStyle, new Color(
					NumericStrings.parseInt(integerIdentifierColorString)));

            String longIdentifierColorString = easyXML.getAttribute(SECTION, LONG_IDENTIFIER_COLOR, "0x00000000");
			StyleConstants.setForeground(longIdentifierStyle, new Color(
					NumericStrings.parseInt(longIdentifierColorString)));

            String stringIdentifierColorString = easyXML.getAttribute(SECTION, STRING_IDENTIFIER_COLOR, "0x00000000");
			StyleConstants.setForeground(stringIdentifierStyle, new Color(
					NumericStrings.parseInt(stringIdentifierColorString)));

            // An empty value means no directory was saved, leaving currentDirectory null until a
            // chooser sets it.
            String s = easyXML.getAttribute(SECTION, CURRENT_DIRECTORY, "");
			if (s.length()>0) {
				currentDirectory = new File(s);
			} else {
				currentDirectory = null;
			}

            // Empty defaults make CheckRegistered report a missing username or code rather than
            // try to decode.
            username = easyXML.getAttribute(SECTION,USERNAME,"");
            registrationCode = easyXML.getAttribute(SECTION,PASSWORD,"");

			lookAndFeel = easyXML.getAttribute(SECTION,LOOK_AND_FEEL,"");
		} catch (FileNotFoundException e) {
			// Non-existing file
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					"Error loading configuration file", "Alert",
					JOptionPane.ERROR_MESSAGE);

			e.printStackTrace();
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this,
					"Error loading configuration file", "Alert",
					JOptionPane.ERROR_MESSAGE);

			t.printStackTrace();
		}

		// Saved class first, then the cross-platform look, then the system look; short-circuiting
		// stops at the first that applies.
		if (!setLookAndFeel(lookAndFeel)
				&& !setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName())) {
			setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
	}

	/**
	 * Builds a fresh XML document from the current state and overwrites the whole file, so any
	 * attribute not added here is lost. Colours are written as 0x plus eight hex digits of the RGB
	 * masked to 24 bits; pure red, getRGB 0xffff0000, is saved as 0x00ff0000.
	 */
	private void SaveConfig() {
		FileOutputStream fout = null;

		EasyXML easyXML = new EasyXML();

        easyXML.addAttribute(SECTION,SYNTAX_HIGHLIGHT_ENABLED,Boolean.toString(syntaxHighlightEnabledMenuItem.getState()));
        easyXML.addAttribute(SECTION,DEFAULT_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(defaultStyle)
				.getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,KEYWORD_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(keywordStyle)
				.getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,COMMENT_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(commentStyle)
				.getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,DATA_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(dataStyle)
				.getRGB()
				& COLOR_MASK)}));

        easyXML.addAttribute(SECTION,INTEGER_CONSTANT_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(integerConstantStyle)
				.getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,LONG_CONSTANT_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(longConstantStyle)
				.getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,REAL_CONSTANT_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(realConstantStyle)
				.getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,STRING_CONSTANT_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants.getForeground(stringConstantStyle)
				.getRGB()
				& COLOR_MASK)}));

        easyXML.addAttribute(SECTION,INTEGER_IDENTIFIER_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants
				.getForeground(integerIdentifierStyle).getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,LONG_IDENTIFIER_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants
				.getForeground(longIdentifierStyle).getRGB()
				& COLOR_MASK)}));
        easyXML.addAttribute(SECTION,STRING_IDENTIFIER_COLOR,String.format("0x%08x", new Object[]{
        		new Integer(StyleConstants
				.getForeground(stringIdentifierStyle).getRGB()
				& COLOR_MASK)}));

		// A null directory writes no attribute, which LoadConfig reads back as null through its
		// empty default.
		if (currentDirectory != null) {
			easyXML.addAttribute(SECTION,CURRENT_DIRECTORY,currentDirectory.toString());
		}

		if (username!=null) {
			easyXML.addAttribute(SECTION,USERNAME,username);
		}

		if (registrationCode!=null) {
			easyXML.addAttribute(SECTION,PASSWORD,registrationCode);
		}

		// Saves the class of the selected radio item, whose index matches lookAndFeelInfo.
		if (lookAndFeelMenuItem != null) {
			for (int i = 0; i < lookAndFeelMenuItem.length; i++) {
				if (lookAndFeelMenuItem[i].isSelected()) {
					// Found it!
					String className = lookAndFeelInfo[i].getClassName();

					easyXML.addAttribute(SECTION,LOOK_AND_FEEL,className);
					break;
				}
			}
		}

		// A write error is reported in a dialog on the desktop and the session continues.
		try {
			fout = new FileOutputStream(SECTION + ".xml");
			easyXML.saveTo(fout);
			fout.close();
		} catch (FileNotFoundException e) {
			JOptionPane.showInternalMessageDialog(desktopPane,
					"Error saving configuration file", "Alert",
					JOptionPane.ERROR_MESSAGE);

			e.printStackTrace();
		} catch (IOException e) {
			JOptionPane.showInternalMessageDialog(desktopPane,
					"Error saving configuration file", "Alert",
					JOptionPane.ERROR_MESSAGE);

			e.printStackTrace();
		}
	}

	public void menuCanceled(MenuEvent e) {
	}

	public void menuDeselected(MenuEvent e) {
	}

	/**
	 * Recomputes enabled states just before a menu opens, from whether a workspace is open and,
	 * for Edit, whether its active frame is an EditorFrame. New, Open and Import are offered only
	 * with no workspace, since the field holds one at a time.
	 */
	public void menuSelected(MenuEvent e) {
		Object source = e.getSource();

		if (source == fileMenu) {
			newWorkspaceMenuItem.setEnabled((workspace == null));
			openWorkspaceMenuItem.setEnabled((workspace == null));

			saveWorkspaceMenuItem.setEnabled((workspace != null));
			saveAsWorkspaceMenuItem.setEnabled((workspace != null));
			closeWorkspaceMenuItem.setEnabled((workspace != null));

			importMenuItem.setEnabled((workspace == null));

			exitMenuItem.setEnabled(true);
		} else if (source == editMenu) {
			cutMenuItem.setEnabled(workspace != null
					&& workspace.activeFrame != null
					&& workspace.activeFrame instanceof EditorFrame);
			copyMenuItem.setEnabled(workspace != null
					&& workspace.activeFrame != null
					&& workspace.activeFrame instanceof EditorFrame);
			pasteMenuItem.setEnabled(workspace != null
					&& workspace.activeFrame != null
					&& workspace.activeFrame instanceof EditorFrame);
			selectAllMenuItem.setEnabled(workspace != null
					&& workspace.activeFrame != null
					&& workspace.activeFrame instanceof EditorFrame);
		} else if (source == preferencesMenu) {
		} else if (source == projectMenu) {
			optionsMenuItem.setEnabled((workspace != null));
			simulationMenu.setEnabled((workspace != null));
			customMenuItem.setEnabled((workspace != null));
		} else if (source == buildMenu) {
			runMenuItem.setEnabled((workspace != null));
			buildMidletSubmenu.setEnabled((workspace != null));
			makeMidletMenuItem.setEnabled((workspace != null));
			makeNokiaMidletMenuItem.setEnabled((workspace != null));
			enableDebugMenuItem.setEnabled((workspace != null));

			// Error navigation is refreshed here too, so the items match the workspace's current
			// error index when the menu opens.
			EnableErrorMenuItems();

			sourceOffsetMenuItem.setEnabled((workspace != null));
		} else if (source == debugMenu) {
		} else if (source == toolsMenu) {
		} else if (source == helpMenu) {
		}
	}

	/**
	 * Saves straight to workspaceFilename unless Save As is asked or no name is known; otherwise a
	 * chooser picks the file and updates currentDirectory and workspaceFilename. closeFlag passes
	 * through to Workspace.Save. If the chooser is cancelled nothing is written and the name stays
	 * unchanged.
	 */
	void SaveOrSaveAs_Workspace(boolean saveAsFlag, boolean closeFlag) {
		if (!saveAsFlag && (workspaceFilename != null)) {
			workspace.Save(workspaceFilename, closeFlag);
		} else {
			JFileChooser chooser = new JFileChooser();

			if (currentDirectory != null) {
				chooser.setCurrentDirectory(currentDirectory);
			}

			chooser.addChoosableFileFilter(mbwFileFilter);
			chooser.setFileFilter(mbwFileFilter);

			int returnVal = chooser.showSaveDialog(desktopPane);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				currentDirectory = chooser.getCurrentDirectory();

				workspaceFilename = file.getAbsolutePath();

				workspace.Save(workspaceFilename, closeFlag);
			}
		}

		return;
	}

	public void internalFrameActivated(InternalFrameEvent e) {
	}

	public void internalFrameClosed(InternalFrameEvent e) {
	}

	/**
	 * Acts only for the workspace frame: Yes saves with close, any other answer calls Close
	 * without saving, and both dispose the frame and clear the field so the menus show no
	 * workspace.
	 */
	public void internalFrameClosing(InternalFrameEvent e) {
		Object source = e.getSource();

		if (workspace != null && source == workspace) {
			int res = JOptionPane.showInternalConfirmDialog(desktopPane,
					"Save changes?", "Close Workspace",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

			switch (res) {
			case JOptionPane.YES_OPTION:
				SaveOrSaveAs_Workspace(false, true);

				workspace.dispose();
				workspace = null;
				break;

			default:
				workspace.Close();

				workspace.dispose();
				workspace = null;
				break;
			}
		}
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	public void internalFrameIconified(InternalFrameEvent e) {
	}

	public void internalFrameOpened(InternalFrameEvent e) {
	}

	/**
	 * The system look is applied first so the frame is built under it; LoadConfig in the
	 * constructor may replace it. The frame then listens to its own window events, and pack uses
	 * the screen-sized getPreferredSize.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		mainFrame = new MainFrame();
		mainFrame.addWindowListener(mainFrame);
		mainFrame.pack();
		mainFrame.setVisible(true);
	}
}
