/*
 * Carries out the numbered system calls a VM program makes for drawing, keys, menus, dialogs,
 * forms, file and HTTP channels, gels, sprites, tile maps, dates and sound. For each call it pops
 * the arguments off the VM's separate int, long and object stacks and pushes any result back.
 * SystemCall is the single entry point: it switches on the call number, works on the shared
 * PhoneFrame's canvas, desktop and menu, and returns false for a number it does not handle.
 * Channels 0 to 9 keep their state in five parallel arrays. HTTP output is buffered in memory and
 * sent by FlushHttpConnection on the first read or on close. Forms must be built in order:
 * FORM_BEGIN, then items and COMMANDs, then FORM_END shows the dialog, and only after that can the
 * FORM_GET calls read the answers.
 */
package com.elrivan.Desktop.GUI;

import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;
import com.elrivan.Desktop.VM.VMError;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerDateModel;

/**
 *  This class is the 'callback' portion of the GUI system calls.
 */

//------------------------------------------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------------------------------------------

public class GUIPlugIn implements ActionListener, PlugIn {
	/**
	 * One Calendar shared by every instance and reused by the date-part calls; each of them resets
	 * its time before reading a field, so no earlier value carries over between calls.
	 */
	private static Calendar calendar = Calendar.getInstance();
	/**
	 * Source for RND; nextInt covers the full 32-bit range, so negative results are normal.
	 */
	private static Random random = new Random();
	private static Runtime runtime = Runtime.getRuntime();

	/**
	 * Keys stored by SETPROPERTY. GETPROPERTY looks here only when the JVM has no system property
	 * of that name, so a system property with the same key hides a local value.
	 */
	private Hashtable localProperties = new Hashtable();

	/**
	 * Number of I/O channels: valid channel numbers run from 0 to 9, and each of the five arrays
	 * below is indexed by channel number.
	 */
	private static final int MAXFILES = 10;

	/**
	 * Set only for plain file channels; NOTE and POINT require it to be non-null.
	 */
	private RandomAccessFile[] randomAccessFile;
	private URLConnection[]    httpConnection;
	/**
	 * Collects everything written to an HTTP channel opened for OUTPUT, until the first flush
	 * sends it as the request body.
	 */
	private ByteArrayOutputStream[] byteArrayOutputStream;

	/**
	 * Every read and write goes through these two arrays, and a channel counts as open when either
	 * slot is non-null. A file channel points both slots at the same RandomAccessFile.
	 */
	private DataInput[]        dataInput;
	private DataOutput[]       dataOutput;

	/**
	 * Supplies the canvas (off-screen drawing, keys, gels, sprites, maps), the desktop that hosts
	 * the internal dialogs, and the menu that softkeys are added to.
	 */
	private PhoneFrame phoneFrame;
	/**
	 * Created by the first PRINT and reused by every later one.
	 */
	private MessageFrame messageFrame = null;
	/**
	 * Menu items keyed by label; this stops a label being added twice and lets MENU_REMOVE find
	 * the item to take off the menu.
	 */
	private Hashtable softkeys = new Hashtable();

	/**
	 * Every channel starts closed, with all five slots null, so CheckChannel treats them all as
	 * free.
	 */
	public GUIPlugIn(PhoneFrame phoneFrame) {
		this.phoneFrame = phoneFrame;

		this.randomAccessFile = new RandomAccessFile[MAXFILES];
		this.httpConnection   = new URLConnection[MAXFILES];
		this.byteArrayOutputStream = new ByteArrayOutputStream[MAXFILES];
		this.dataInput        = new DataInput[MAXFILES];
		this.dataOutput       = new DataOutput[MAXFILES];

		for (int i = 0; i < MAXFILES; i++) {
			this.randomAccessFile[i] = null;
			this.httpConnection[i]   = null;
			this.byteArrayOutputStream[i] = null;
			this.dataInput[i]        = null;
			this.dataOutput[i]       = null;
		}
	}

	/**
	 * Checks a channel number and its state before use. With open true the channel must already be
	 * open; with open false it must be closed. Example: channel 3 with dataInput set and open
	 * false raises CHANNEL_ALREADY_OPEN, while 10 or -1 raises INVALID_CHANNEL whatever the flag
	 * says.
	 */
	void CheckChannel(int arg, boolean open) {
		if (arg >= 0 && arg < MAXFILES) {
			if (dataInput[arg] != null || dataOutput[arg] != null) {
				if (!open)
					throw new VMError(VMError.CHANNEL_ALREADY_OPEN);
			} else {
				if (open)
					throw new VMError(VMError.CHANNEL_NOT_OPEN);
			}
		} else
			throw new VMError(VMError.INVALID_CHANNEL);
	}

	/**
	 * Turns an HTTP output channel into an input channel: the buffered bytes are sent as the
	 * request body and the response becomes the data to read. It does nothing for an out-of-range
	 * channel, a non-HTTP channel, or one that has already been flushed, because the buffer is
	 * then null.
	 */
	void FlushHttpConnection(int arg) {
		if (arg >= 0 && arg < MAXFILES) {
			if (httpConnection[arg] != null && byteArrayOutputStream[arg] != null) {
				try {
					// The length has to be set before connect(), because request headers cannot be
					// changed once connected. Example: one PUTBYTE and one PUTINT buffer 1 + 4 = 5
					// bytes, so the header sent is 5.
					httpConnection[arg].setRequestProperty("Content-Length",String.valueOf(byteArrayOutputStream[arg].size()));
					httpConnection[arg].connect();
					OutputStream httpOutputStream = httpConnection[arg].getOutputStream();
					byteArrayOutputStream[arg].writeTo(httpOutputStream);
					// Closing the output stream ends the request body, so the response can then be
					// read.
					httpOutputStream.close();
					InputStream httpInputStream = httpConnection[arg].getInputStream();
					// From here the channel is read-only: the response is its input and its output
					// slot is cleared.
					dataInput[arg] = new DataInputStream(httpInputStream);
					dataOutput[arg] = null;
				} catch (IOException e) {
					// Any failure while sending or reading the response is printed and reported to
					// the program as IO_ERROR.
					e.printStackTrace();
					throw new VMError(VMError.IO_ERROR);
				}
				//
				// Can only flush once -- caller must reopen file
				//
				byteArrayOutputStream[arg] = null;
			}
		}
	}

	//
	// Remembers the menu item last selected by the user; it is read back
	// (and cleared) by system call 91.
	//

	private JMenuItem softkey = null;

	/**
	 * Registered on each item that MENU_ADD creates. It records only the most recent selection, so
	 * a newer one overwrites a selection that MENUITEM has not yet collected.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		if (object instanceof JMenuItem)
			softkey = (JMenuItem) object;
	}

	/**
	 * Arguments are popped in reverse of the order the program pushed them, and each value type
	 * lives on its own stack. Pop order therefore matters only within one stack: MAPLOADTILE, for
	 * example, pops its string before its int. Results go onto the stack of their type. Any number
	 * not listed falls to default, returns false and leaves the stacks untouched.
	 */
	@Override
	public boolean SystemCall(VM vm, int arg) {
		int o,l,i,x,y,w,h,r,g,b,cmd,channel,value,t,n;
		String mode;
		long duration;
		String filename,s,m,p;
		// All cases share these locals, so they get a value here up front; that keeps every case
		// valid under Java's definite-assignment rules.
		o = l = i = x = y = w = h = r = g = b = cmd = channel = t = n = 0;
		mode = "";
		s = m = p = "";
		boolean handled = true;
		switch (arg) {
		case BYE:
			break;

		case PRINT:
			m = (String) vm.oStack[--vm.oSP]; // message
			// The first PRINT opens the message window on the desktop. setSelected can veto the
			// focus change; that failure is ignored because the text is appended either way.
			if (messageFrame == null) {
				messageFrame = new MessageFrame();
				messageFrame.setVisible(true);
				phoneFrame.desktop.add(messageFrame);
				try {
					messageFrame.setSelected(true);
				} catch (Exception e) {
				}
			}
			if (messageFrame != null) {
				messageFrame.appendText(m + "\n");
			} else {
				System.out.println(m);
			}
			break;

		case SLEEP:
			// The argument is in milliseconds. Zero or a negative value yields the thread instead
			// of sleeping, and an interrupt ends the sleep early without any error.
			i = vm.iStack[--vm.iSP];
			if (i > 0)
				try { Thread.sleep(i); } catch (InterruptedException e) {}
			else
				Thread.yield();
			break;

		case TIME:
			// Milliseconds since the epoch, pushed onto the long stack.
			vm.lStack[vm.lSP++] = System.currentTimeMillis();
			break;

		case RND:
			vm.iStack[vm.iSP++] = random.nextInt();
			break;

		case FRE:
			// The long from freeMemory is cast to int, so only its low 32 bits reach the program.
			vm.iStack[vm.iSP++] = (int) runtime.freeMemory();
			break;

		//
		// Obtain a system property or a locally set property
		//
		case GETPROPERTY:
			// Two strings are popped, and the one pushed first is the key that is looked up. If
			// neither the system nor the local table has that key, "" is pushed rather than null.
			m = (String) vm.oStack[--vm.oSP]; p = (String) vm.oStack[--vm.oSP];
			s = System.getProperty(p);
			if (s == null)
				s = (String) localProperties.get(p);
			vm.oStack[vm.oSP++] = (s != null) ? s : "";
			break;

		case SETPROPERTY:
			// The key is pushed first and the value last; a later SETPROPERTY with the same key
			// replaces the earlier value.
			m = (String) vm.oStack[--vm.oSP]; p = (String) vm.oStack[--vm.oSP]; // value, key
			localProperties.put(p, m);
			break;

		//
		// Drawing Functions
		//
		case CLS:
			// All drawing calls work on the canvas's off-screen graphics and show nothing until
			// REPAINT. CLS paints the whole canvas white and then resets the current colour to
			// black, so a SETCOLOR made before CLS is lost.
			phoneFrame.canvas.backgroundGc.setColor(Color.white);
			phoneFrame.canvas.backgroundGc.fillRect(0, 0, phoneFrame.canvas.getWidth(), phoneFrame.canvas.getHeight());
			phoneFrame.canvas.backgroundGc.setColor(Color.black);
			break;

		case SETCOLOR:
			// The program pushes red, green and blue in that order. java.awt.Color throws
			// IllegalArgumentException for any component outside 0 to 255.
			b = vm.iStack[--vm.iSP]; g = vm.iStack[--vm.iSP]; r = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.setColor(new Color(r, g, b));
			break;

		case PLOT:
			y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			// A line from a point to itself sets a single pixel.
			phoneFrame.canvas.backgroundGc.drawLine(x, y, x, y);
			break;

		case DRAWLINE:
			// The program pushes x1, y1, x2, y2; they come off as y, x, h, w, so the line runs
			// from (w, h) to (x, y).
			y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP]; h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.drawLine(w, h, x, y);
			break;

		case REPAINT:
			// Asks Swing to repaint the visible part of the canvas, which is how off-screen
			// drawing becomes visible.
			phoneFrame.canvas.repaint(phoneFrame.canvas.getVisibleRect());
			break;

		case FILLRECT:
			h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.fillRect(x,y,w,h);
			break;

		case DRAWRECT:
			h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.drawRect(x,y,w,h);
			break;

		case FILLROUNDRECT:
			// The last two arguments are the corner arc width and height, handed to fillRoundRect
			// as l and o.
			o = vm.iStack[--vm.iSP]; l = vm.iStack[--vm.iSP]; h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.fillRoundRect(x,y,w,h,l,o);
			break;

		case DRAWROUNDRECT:
			o = vm.iStack[--vm.iSP]; l = vm.iStack[--vm.iSP]; h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.drawRoundRect(x,y,w,h,l,o);
			break;

		case FILLARC:
			// The last two arguments are the start angle and the arc extent in degrees, as
			// Graphics.fillArc expects.
			o = vm.iStack[--vm.iSP]; l = vm.iStack[--vm.iSP]; h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.fillArc(x,y,w,h,l,o);
			break;

		case DRAWARC:
			o = vm.iStack[--vm.iSP]; l = vm.iStack[--vm.iSP]; h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.backgroundGc.drawArc(x,y,w,h,l,o);
			break;

		case DRAWSTRING:
			// The y argument is taken as the top of the text. Adding the font's maximum ascent
			// moves it to the baseline that drawString uses: y 10 with ascent 12 draws on baseline
			// 22.
			y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP]; s = (String) vm.oStack[--vm.oSP];
			FontMetrics fontMetrics = phoneFrame.canvas.backgroundGc.getFontMetrics();
			h = fontMetrics.getMaxAscent();
			phoneFrame.canvas.backgroundGc.drawString(s, x, y+h);
			break;

		case BLIT:
			t = vm.iStack[--vm.iSP]; l = vm.iStack[--vm.iSP]; h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.Blit(x, y, w, h, l, t); // from left top, to dest left top
			break;

		//
		// Screen information of importance
		//
		case STRINGWIDTH:
			s = (String) vm.oStack[--vm.oSP];
			// StringWidth measures in the canvas's current font and gives -1 when no font metrics
			// are available.
			vm.iStack[vm.iSP++] = StringWidth(s);
			break;

		case STRINGHEIGHT:
			s = (String) vm.oStack[--vm.oSP];
			vm.iStack[vm.iSP++] = StringHeight(s);
			break;

		case SCREENWIDTH:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.getWidth();
			break;

		case SCREENHEIGHT:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.getHeight();
			break;

		case ISCOLOR:
			// Color is always reported, and NUMCOLORS always reports the fixed count 0x1000000.
			vm.iStack[vm.iSP++] = 1;
			break;

		case NUMCOLORS:
			vm.iStack[vm.iSP++] = 0x1000000;
			break;

		//
		// Handle Keys
		//

		case INKEY:
			// Pushes the canvas's current key value; reading it does not clear it here.
			vm.iStack[vm.iSP++] = phoneFrame.canvas.inkey;
			break;

		//
		// Game action bits
		//
		case FIRE:
			// Each game key is one bit of gameActionBits: UP 0x1, DOWN 0x2, LEFT 0x4, RIGHT 0x8,
			// FIRE 0x10, GAME_A to GAME_D 0x20 to 0x100. The masked bit itself is pushed, not 1: a
			// pressed FIRE gives 16, so programs must test for non-zero.
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x10;
			break;

		case UP:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x1;
			break;

		case DOWN:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x2;
			break;

		case LEFT:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x4;
			break;

		case RIGHT:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x8;
			break;

		case GAME_A:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x20;
			break;

		case GAME_B:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x40;
			break;

		case GAME_C:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x80;
			break;

		case GAME_D:
			vm.iStack[vm.iSP++] = phoneFrame.canvas.gameActionBits & 0x100;
			break;

		case MENU_ADD:
			// The type and priority are popped but not used. A label already in softkeys raises
			// DUPLICATE_MENUITEM, so each label maps to exactly one item.
			value = vm.iStack[--vm.iSP]; cmd = vm.iStack[--vm.iSP]; s = (String) vm.oStack[--vm.oSP]; // priority, type, label
			JMenuItem jmenuItem = (JMenuItem) softkeys.get(s);
			if (jmenuItem == null) {
				jmenuItem = new JMenuItem(s);
				// Registering this object is what lets a selection reach actionPerformed and, from
				// there, MENUITEM.
				jmenuItem.addActionListener(this);
				phoneFrame.menu.add(jmenuItem);
				softkeys.put(s, jmenuItem);
			} else
				throw new VMError(VMError.DUPLICATE_MENUITEM);
			break;

		case MENU_REMOVE:
			// The label must match one added by MENU_ADD exactly; otherwise INVALID_MENUITEM is
			// raised.
			s = (String) vm.oStack[--vm.oSP];
			jmenuItem = (JMenuItem) softkeys.get(s);
			if (jmenuItem != null) {
				phoneFrame.menu.remove(jmenuItem);
				softkeys.remove(s);
			} else
				throw new VMError(VMError.INVALID_MENUITEM);
			break;

		case MENUITEM:
			// Read-and-clear: a second call with no new selection in between returns "".
			s = "";
			if (softkey != null) {
				s = softkey.getLabel();
				softkey = null;
			}
			vm.oStack[vm.oSP++] = s;
			break;

		case SELECT:
			// The string popped first is the comma-separated item list and the one popped second
			// is the title. The dialog is modal and the first item starts selected. The pushed
			// result is the selected index when the dialog closes, or -1 if no row is selected.
			p = (String) vm.oStack[--vm.oSP]; m = (String) vm.oStack[--vm.oSP];
			String sa[] = splitString(p);
			JList list = new JList(sa);
			list.setSelectedIndex(0);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JOptionPane.showInternalMessageDialog(phoneFrame.desktop, list, m, JOptionPane.PLAIN_MESSAGE);
			vm.iStack[vm.iSP++] = list.getSelectedIndex();
			break;

		//
		// String Operations
		//
		case LEFTSTR:
			l = vm.iStack[--vm.iSP]; s = (String) vm.oStack[--vm.oSP];
			// Takes the first l characters; an l outside 0 to the string's length makes substring
			// throw StringIndexOutOfBoundsException.
			vm.oStack[vm.oSP++] = s.substring(0, l);
			break;

		case MIDSTR:
			// The start position is 1-based and is converted to 0-based. Example: "HELLO", 2, 3
			// gives o = 1 and substring(1, 4) = "ELL". Only the start is checked, and o + l past
			// the end makes substring throw.
			l = vm.iStack[--vm.iSP]; o = vm.iStack[--vm.iSP] - 1; s = (String) vm.oStack[--vm.oSP];
			if (o >= 0 && o < s.length())
				vm.oStack[vm.oSP++] = s.substring(o, o + l);
			else
				throw new VMError(VMError.INVALID_STRING_INDEX);
			break;

		case RIGHTSTR:
			l = vm.iStack[--vm.iSP]; s = (String) vm.oStack[--vm.oSP];
			// Takes the last l characters: "HELLO" with 2 gives substring(3) = "LO".
			vm.oStack[vm.oSP++] = s.substring(s.length() - l);
			break;

		case CHRSTR:
			char[] character = new char[1];
			i = vm.iStack[--vm.iSP];
			// The cast keeps the low 16 bits of the int as a single UTF-16 code unit.
			character[0] = (char) i;
			vm.oStack[vm.oSP++] = new String(character);
			break;

		case LEN:
			s = (String) vm.oStack[--vm.oSP];
			vm.iStack[vm.iSP++] = s.length();
			break;

		case ASC:
			s = (String) vm.oStack[--vm.oSP];
			// Pushes the code of the first character; an empty string makes charAt throw.
			vm.iStack[vm.iSP++] = s.charAt(0);
			break;

		//
		// file input and output
		//
		case OPEN: // filename, mode, channel
			// Pops channel, mode and filename in that order. The mode is upper-cased first, so
			// "input" and "Input" are also accepted, and the channel must still be closed.
			channel = vm.iStack[--vm.iSP]; mode = ((String) vm.oStack[--vm.oSP]).toUpperCase(); filename = ((String) vm.oStack[--vm.oSP]);
			CheckChannel(channel, false /* closed */);
			boolean readOnly;
			// The modes become RandomAccessFile modes. "r" needs an existing file; "rw" creates a
			// missing file and keeps an existing file's contents.
			if ("INPUT".equals(mode)) {
				mode = "r";
				readOnly = true;
			} else if ("OUTPUT".equals(mode)) {
				mode =  "rw";
				readOnly = false;
			} else
				throw new VMError(VMError.INVALID_OPEN_MODE);
			try {
				if (filename.startsWith("http://")) {
					// Network access works only when the workspace flag is set. Otherwise the user
					// is told how to enable it and the open fails.
					if (MainFrame.workspace.NetworkIOModuleFlag) {
						URL url = new URL(filename);
						httpConnection[channel] = url.openConnection();
						// Caching is off so each open fetches afresh; output is enabled only in
						// OUTPUT mode, when a request body will be sent.
						httpConnection[channel].setUseCaches(false);
						httpConnection[channel].setDoInput(true);
						if (readOnly)
							httpConnection[channel].setDoOutput(false);
						else
							httpConnection[channel].setDoOutput(true);
						httpConnection[channel].setRequestProperty( "User-Agent", "Mobile BASIC Desktop Edition" );
						httpConnection[channel].setRequestProperty( "Content-Language", "en-US");
						httpConnection[channel].setRequestProperty( "Accept", "text/plain");
						httpConnection[channel].setRequestProperty( "Content-Type", "text/plain");
						httpConnection[channel].setRequestProperty( "Connection", "close");

						// In INPUT mode, getInputStream sends the request at once and the response
						// becomes the channel's input. In OUTPUT mode, writes go to a memory
						// buffer until a read or CLOSE flushes it.
						if (readOnly) {
							byteArrayOutputStream[channel] = null;
							dataOutput[channel] = null;
							InputStream httpInputStream = httpConnection[channel].getInputStream();
							dataInput[channel] = new DataInputStream(httpInputStream);
						} else {
							byteArrayOutputStream[channel] = new ByteArrayOutputStream();
							dataOutput[channel] = new DataOutputStream(byteArrayOutputStream[channel]);
							dataInput[channel] = null;
						}
					} else {
						JOptionPane.showInternalMessageDialog(phoneFrame.desktop, "Please select the Internet Checkbox in the Project / Program Information Dialog", "Internet Application?", JOptionPane.INFORMATION_MESSAGE);
						throw new VMError(VMError.UNABLE_TO_OPEN_FILE);
					}
				} else if (filename.startsWith("jar:")) {
					//
					// Find resource file that ends with the given name
					//
					String fname = filename.substring(4);
					Vector v = MainFrame.workspace.GetResources();
					if (v != null) {
						Enumeration e = v.elements();
						while (e.hasMoreElements()) {
							filename = (String) e.nextElement();
							if (filename.endsWith(fname)) {
								FileInputStream fin = new FileInputStream(filename);
								dataInput[channel] = new DataInputStream(fin);
								dataOutput[channel] = null;
								break;
							}
						}
					}
				} else {
					// One RandomAccessFile serves both reads and writes, so both share a single
					// file position.
					randomAccessFile[channel] = new RandomAccessFile(filename, mode);
					dataInput[channel]        = randomAccessFile[channel];
					dataOutput[channel]       = randomAccessFile[channel];
				}
			} catch (IOException e) {
				throw new VMError(VMError.UNABLE_TO_OPEN_FILE);
			}
			break;

		case CLOSE: // channel
			// An HTTP channel with unsent output sends it here before closing. The finally block
			// clears all five slots even when closing fails, so the channel number can always be
			// opened again.
			channel = vm.iStack[--vm.iSP];
			try {
				if (httpConnection[channel] != null)
					FlushHttpConnection(channel);

				if (randomAccessFile[channel] != null)
					randomAccessFile[channel].close();
				// A resource or HTTP channel reads through a stream of its own.
				if (dataInput[channel] instanceof DataInputStream)
					((DataInputStream) dataInput[channel]).close();
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			} finally {
				randomAccessFile[channel] = null;
				httpConnection[channel] = null;
				byteArrayOutputStream[channel] = null;
				dataInput[channel]        = null;
				dataOutput[channel]       = null;
			}
			break;

		case NOTE: // channel
			// An extra int is popped before the channel and discarded. The pushed file position is
			// cast to int.
			cmd = vm.iStack[--vm.iSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			if (randomAccessFile[channel] == null)
				throw new VMError(VMError.INVALID_CHANNEL_FOR_RANDOM_ACCESS);
			try {
				// Position is only available for file channels; HTTP and resource channels are
				// rejected above with 518. An I/O failure reports position 0.
				i = (int) randomAccessFile[channel].getFilePointer();
			} catch (IOException e) {
				e.printStackTrace();
				i = 0;
			}
			vm.iStack[vm.iSP++] = i;
			break;

		case POINT: // offset, channel
			// Seeks to an absolute byte offset. An IOException, such as one from a negative
			// offset, is only printed and the position stays where it was.
			value = vm.iStack[--vm.iSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			if (randomAccessFile[channel] == null)
				throw new VMError(VMError.INVALID_CHANNEL_FOR_RANDOM_ACCESS);
			try {
				randomAccessFile[channel].seek(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;

		case PUTBYTE: // byte, channel
			// writeByte keeps the low 8 bits of the value: 300 is written as 44.
			value = vm.iStack[--vm.iSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			try {
				dataOutput[channel].writeByte(value);
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case GETBYTE: // byte, channel
			// The int popped before the channel is discarded. On an HTTP channel the flush sends
			// any pending output first; later flushes do nothing. The mask turns the signed byte
			// into 0 to 255, so a byte of -1 reads as 255. End of data raises EOFException, which
			// becomes IO_ERROR.
			cmd = vm.iStack[--vm.iSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			if (httpConnection[channel] != null) {
				FlushHttpConnection(channel);
			}
			try {
				vm.iStack[vm.iSP++] = dataInput[channel].readByte() & 255;
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case PUTINT: // int, channel
			value = vm.iStack[--vm.iSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			try {
				// DataOutput writes the int as 4 bytes with the most significant byte first, the
				// order GETINT reads back.
				dataOutput[channel].writeInt(value);
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case GETINT: // int, channel
			cmd = vm.iStack[--vm.iSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			if (httpConnection[channel] != null) {
				FlushHttpConnection(channel);
			}
			try {
				vm.iStack[vm.iSP++] = dataInput[channel].readInt();
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case PUTLONG: // long, channel
			// The value comes from the long stack and the channel from the int stack; it is
			// written as 8 bytes, most significant first.
			duration = vm.lStack[--vm.lSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			try {
				dataOutput[channel].writeLong(duration);
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case GETLONG: // long, channel
			// The long popped here is discarded and replaced by the value read.
			duration = vm.lStack[--vm.lSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			if (httpConnection[channel] != null) {
				FlushHttpConnection(channel);
			}
			try {
				vm.lStack[vm.lSP++] = dataInput[channel].readLong();
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case PUTSTRING: // String, channel
			s = (String) vm.oStack[--vm.oSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			try {
				// writeUTF writes a 2-byte length followed by modified UTF-8 bytes. A string
				// longer than 65535 encoded bytes throws UTFDataFormatException, which becomes
				// IO_ERROR.
				dataOutput[channel].writeUTF(s);
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		case GETSTRING: // String, channel
			// The string popped here is discarded. readUTF expects exactly the length-prefixed
			// format that PUTSTRING writes.
			s = (String) vm.oStack[--vm.oSP]; channel = vm.iStack[--vm.iSP];
			CheckChannel(channel, true /* open */);
			if (httpConnection[channel] != null) {
				FlushHttpConnection(channel);
			}
			try {
				vm.oStack[vm.oSP++] = dataInput[channel].readUTF();
			} catch (IOException e) {
				throw new VMError(VMError.IO_ERROR);
			}
			break;

		//
		// Universal Forms Handling functions
		//

		case ALERT: // title, alertText, imageName, type, timeout
			// The timeout and image name are popped but not used, and the dialog is modal. Types 0
			// to 4 choose the message style (0 and 4 both plain); any other value raises
			// INVALID_ALERT_TYPE.
			i = vm.iStack[--vm.iSP]; value = vm.iStack[--vm.iSP]; p = (String) vm.oStack[--vm.oSP]; s = (String) vm.oStack[--vm.oSP]; m = (String) vm.oStack[--vm.oSP];
			switch (value) {
			case 0 :
				JOptionPane.showInternalMessageDialog(phoneFrame.desktop, s, m, JOptionPane.PLAIN_MESSAGE);
				break;
			case 1 :
				JOptionPane.showInternalMessageDialog(phoneFrame.desktop, s, m,JOptionPane.INFORMATION_MESSAGE);
				break;
			case 2 :
				JOptionPane.showInternalMessageDialog(phoneFrame.desktop, s, m,JOptionPane.WARNING_MESSAGE);
				break;
			case 3 :
				JOptionPane.showInternalMessageDialog(phoneFrame.desktop, s, m,JOptionPane.ERROR_MESSAGE);
				break;
			case 4 :
				JOptionPane.showInternalMessageDialog(phoneFrame.desktop, s, m,JOptionPane.PLAIN_MESSAGE);
				break;
			default :
				throw new VMError(VMError.INVALID_ALERT_TYPE);
			}
			break;

		// Only one form can be under construction at a time. Starting a new form clears
		// completedForm, so the FORM_GET calls fail until this form reaches FORM_END.
		case FORM_BEGIN: // title, ticker - initialize form system
			if (formPanel != null)
				throw new VMError(VMError.FORM_ALREADY_OPEN);

			formTicker = (String) vm.oStack[--vm.oSP];
			formTitle  = (String) vm.oStack[--vm.oSP];
			//
			completedForm = null;
			formPanel = new JPanel();
			// Two columns with as many rows as needed. Every item adds exactly two components, its
			// label and then its field, so item k's field is component 2k + 1; the FORM_GET calls
			// rely on this.
			formPanel.setLayout(new GridLayout(0,2));
			formOptions = new Vector();
			break;

		case FORM_END:
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			// At least one COMMAND is required, because options[0] becomes the default button.
			if (formOptions.size() == 0)
				throw new VMError(VMError.NO_COMMANDS_ON_FORM);

			Object options[] = formOptions.toArray();
			// Returns the index of the chosen option in formOptions, or -1 when the dialog is closed
			// without a choice; 140 looks the label up again by this index.
			formResult = JOptionPane.showInternalOptionDialog(phoneFrame.desktop, formPanel, formTitle,JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,null,options,options[0]);
			System.out.println("CMD=" + formResult);
			// The finished panel is kept for the FORM_GET calls, and formPanel is cleared so a new
			// FORM_BEGIN is accepted.
			completedForm = formPanel;
			formPanel = null;
			break;

		case COMMAND: // String cmd
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			// The priority is popped but not used. Labels are appended in call order, and
			// duplicates are allowed.
			i = vm.iStack[--vm.iSP]; // priority
			formOptions.addElement((String) vm.oStack[--vm.oSP]);
			break;

		case TEXT_ITEM:
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			o = vm.iStack[--vm.iSP]; // constraint: 0x10000 password flag, low 16 bits type (2: integer)
			value = vm.iStack[--vm.iSP]; // maxSize
			p = (String) vm.oStack[--vm.oSP]; // text
			m = (String) vm.oStack[--vm.oSP]; // label

			JComponent jcomponent;
			// A maxSize above zero gives an editable field; zero or less shows the text as a plain
			// label. The integer field starts at 1000 and uses neither the text nor maxSize.
			if (value > 0) {															// TextField
				if ((o & 0x10000) == 0x10000) // Password field
					jcomponent = new JPasswordField(p, value);
				else if ((o & 0xffff) == 2)
					jcomponent = new JFormattedTextField(new Integer(1000));
				else
					jcomponent = new JTextField(p, value);
			} else 																		// Label
				jcomponent = new JLabel(p);
			// The label goes in the left column and the field in the right, keeping the
			// two-components-per-item layout.
			formPanel.add(new JLabel(m));
			formPanel.add(jcomponent);
			break;

		case IMAGE_ITEM:
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			// The layout value is popped but not used. The image comes from the canvas's gel of
			// that name and is shown on a disabled button; an empty name or a missing image shows
			// the alt text instead.
			s = (String) vm.oStack[--vm.oSP]; // altText
			value = vm.iStack[--vm.iSP]; // layout
			p = (String) vm.oStack[--vm.oSP]; // imageName
			m = (String) vm.oStack[--vm.oSP];
			formPanel.add(new JLabel(m)); // label
			Image image = null;
			if (p.length() > 0)
				image = phoneFrame.canvas.GelImage(p);
			if (image != null) {
				ImageIcon imageIcon  = new ImageIcon(image);
				JButton imageButton = new JButton(imageIcon);
				imageButton.setEnabled(false);
				formPanel.add(imageButton);
			} else {
				formPanel.add(new JLabel(s));
			}
			break;

		case TIME_ITEM:
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			// Modes 1 to 3 choose the display pattern, and any other mode raises
			// INVALID_DATE_TIME_MODE. The start time is a long in milliseconds.
			cmd = vm.iStack[--vm.iSP]; // mode 1: time, 2: date, 3: date and time
			duration = vm.lStack[--vm.lSP]; // time
			m = (String) vm.oStack[--vm.oSP]; // label
			//
			String datePattern = null;
			switch (cmd) {
			case 1 :
				datePattern = "HH:mm:ss.SS";
				break;
			case 2 :
				datePattern = "dd/MM/yyyy";
				break;
			case 3 :
				datePattern = "dd/MM/yyyy HH:mm:ss.SSS";
				break;
			default :
				throw new VMError(VMError.INVALID_DATE_TIME_MODE);
			}

			formPanel.add(new JLabel(m));
			// Null bounds leave the spinner unlimited; Calendar.HOUR makes the arrows step the
			// hour field.
			SpinnerDateModel dateModel = new SpinnerDateModel(new Date(duration), null,null, Calendar.HOUR);
			JSpinner spinner = new JSpinner(dateModel);
			JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(spinner, datePattern);
			spinner.setEditor(dateEditor);
			formPanel.add(spinner);
			break;

		case GAUGE_ITEM:
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			// The maximum must be positive. JSlider throws IllegalArgumentException when the
			// current value is outside 0 to the maximum. A zero interactive flag disables the
			// slider, and only 0 and the maximum get number labels.
			w = vm.iStack[--vm.iSP]; // current
			value = vm.iStack[--vm.iSP]; // maximum
			i = vm.iStack[--vm.iSP]; // interactive
			m = (String) vm.oStack[--vm.oSP]; // label
			if (value <= 0)
				throw new VMError(VMError.INVALID_MAXIMUM_VALUE);
			JSlider slider = new JSlider(0 /* min */, value, w);
			slider.setEnabled(i != 0);
			slider.setMajorTickSpacing(20);
			slider.setMinorTickSpacing(5);
			slider.setPaintTicks(true);
			Hashtable<Integer,JLabel> labelTable = new Hashtable<Integer,JLabel>();
			labelTable.put(new Integer(0),	new JLabel(Integer.toString(0)));
			labelTable.put(new Integer(value),new JLabel(Integer.toString(value)));
			slider.setLabelTable(labelTable);
			slider.setPaintLabels(true);
			formPanel.add(new JLabel(m)); // label
			formPanel.add(slider);
			break;

		case LIST_ITEM:
			if (formPanel == null)
				throw new VMError(VMError.FORM_NOT_OPEN);

			// The items are split on commas by splitString. A flag of 0 gives a drop-down with one
			// choice; any other value gives a list that allows several selected rows.
			value = vm.iStack[--vm.iSP]; // flags. 0: popup, otherwise multiple selection list
			p = (String) vm.oStack[--vm.oSP]; // listItems, comma separated
			String choices[] = splitString(p);
			m = (String) vm.oStack[--vm.oSP]; // label
			JComponent renderer;
			if (value == 0) {
				renderer = new JComboBox(choices);
			} else {
				renderer = new JList(choices);
				((JList) renderer).setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}
			formPanel.add(new JLabel(m));
			formPanel.add(renderer);
			break;

		case FORM_GETINT:
			// The index counts items in the order they were added, and the field is component 2 *
			// index + 1: the third item (index 2) is component 5. A list gives a bitmask of
			// selected rows, so rows 0 and 2 give 1 | 4 = 5; a drop-down gives its selected index
			// (-1 if none); a slider gives its value.
			if (completedForm == null)
				throw new VMError(VMError.FORM_NOT_COMPLETED);

			o = vm.iStack[--vm.iSP]; // index
			renderer = (JComponent) completedForm.getComponent(o * 2 + 1); // return to same component as entered
			if (renderer instanceof JList) {
				int indexes[] = ((JList) renderer).getSelectedIndices();
				value = 0; // bitmask
				// Java shifts an int by the low 5 bits of the count only, so row 32 sets the same
				// bit as row 0.
				for (i = 0; i < indexes.length; i++)
					value |= 1 << indexes[i];
				vm.iStack[vm.iSP++] = value;
			} else if (renderer instanceof JComboBox) {
				value = ((JComboBox) renderer).getSelectedIndex();
				vm.iStack[vm.iSP++] = value;
			} else if (renderer instanceof JSlider) {
				vm.iStack[vm.iSP++] = ((JSlider) renderer).getValue();
			} else
				throw new VMError(VMError.INCORRECT_ITEM);
			break;

		case FORM_GETLONG:
			if (completedForm == null)
				throw new VMError(VMError.FORM_NOT_COMPLETED);

			// Only a TIME_ITEM spinner qualifies; its date is pushed as milliseconds since the
			// epoch.
			o = vm.iStack[--vm.iSP]; // index
			renderer = (JComponent) completedForm.getComponent(o * 2 + 1); // return to same component as entered
			if (renderer instanceof JSpinner) {
				SpinnerDateModel dateModel1 = (SpinnerDateModel) ((JSpinner) renderer).getModel();
				Date date = dateModel1.getDate();
				vm.lStack[vm.lSP++] = date.getTime();
			} else
				throw new VMError(VMError.INCORRECT_ITEM);
			break;

		case FORM_GETSTRING:
			if (completedForm == null)
				throw new VMError(VMError.FORM_NOT_COMPLETED);

			// JFormattedTextField is a JTextField, so an integer item also returns its text.
			// Labels and other components raise INCORRECT_ITEM.
			o = vm.iStack[--vm.iSP]; // index
			renderer = (JComponent) completedForm.getComponent(o * 2 + 1); // return to same component as entered
			if (renderer instanceof JTextField) {
				vm.oStack[vm.oSP++] = ((JTextField) renderer).getText();
			} else if (renderer instanceof JPasswordField) {
				vm.oStack[vm.oSP++] = ((JPasswordField) renderer).getPassword();
			} else
				throw new VMError(VMError.INCORRECT_ITEM);
			break;

		case FORM_GETCOMMAND:
			if (completedForm == null)
				throw new VMError(VMError.FORM_NOT_COMPLETED);
			// formOptions still holds the finished form's labels, because only FORM_BEGIN replaces
			// the vector.
			vm.iSP--; // ignore priority
			// No choice gives "".
			vm.oStack[vm.oSP++] = formResult >= 0 ? (String) formOptions.get(formResult) : "";
			break;

		//
		// Get and Set attention to main window
		//
		case INPUT:
			// Cancelling the dialog yields "" rather than null. The phone frame is then hidden,
			// shown and reselected to bring it back to the front; any failure there is only
			// printed.
			m = (String) vm.oStack[--vm.oSP]; // prompt
			String answer = JOptionPane.showInternalInputDialog(phoneFrame, m, "Input Dialog", JOptionPane.PLAIN_MESSAGE);
			if (answer == null)
				answer = "";
			vm.oStack[vm.oSP++] = answer;
			try {
				phoneFrame.setVisible(false);
				phoneFrame.setSelected(false);
				phoneFrame.setVisible(true);
				phoneFrame.setSelected(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		//
		// Local Gel and Map
		//
		case MAPLOADTILE:
			s = (String) vm.oStack[--vm.oSP]; // gelName
			x = vm.iStack[--vm.iSP]; // tileIndex
			phoneFrame.canvas.MapLoadTile(x, s);
			break;
		case MAPCREATE:
			//
			// nx, ny, tileWidth, tileHeight
			//
			h = vm.iStack[--vm.iSP]; // tileHeight
			// The program pushes nx, ny, tileWidth and tileHeight; they come off in reverse order.
			w = vm.iStack[--vm.iSP]; // tileWidth
			y = vm.iStack[--vm.iSP]; // ny
			x = vm.iStack[--vm.iSP]; // nx
			phoneFrame.canvas.CreateMap(x,y,w,h);
			break;
		case MAPLOAD:
			s = (String) vm.oStack[--vm.oSP]; // tileFile
			m = (String) vm.oStack[--vm.oSP]; // mapFile
			phoneFrame.canvas.MapLoad(m,s);
			break;
		case MAPSETCELL:
			n = vm.iStack[--vm.iSP]; // tile index
			y = vm.iStack[--vm.iSP]; // my
			x = vm.iStack[--vm.iSP]; // mx
			phoneFrame.canvas.MapSetCell(x,y,n);
			break;
		case MAPGETCELL:
			y = vm.iStack[--vm.iSP]; // my
			x = vm.iStack[--vm.iSP]; // mx
			vm.iStack[vm.iSP++] = phoneFrame.canvas.MapGetCell(x, y);
			break;
		case SETVIEWPORT: // x, y, w, h
			h = vm.iStack[--vm.iSP]; // height
			w = vm.iStack[--vm.iSP]; // width
			y = vm.iStack[--vm.iSP]; // viewY
			x = vm.iStack[--vm.iSP]; // viewX
			phoneFrame.canvas.SetViewport(x,y,w,h);
			break;
		case MAPMOVETO:
			y = vm.iStack[--vm.iSP];
			x = vm.iStack[--vm.iSP];
			phoneFrame.canvas.MapMoveTo(x,y);
			break;
		case MAPX:
			x = vm.iStack[--vm.iSP];
			vm.iStack[vm.iSP++] = phoneFrame.canvas.MapX(x);
			break;
		case MAPY:
			y = vm.iStack[--vm.iSP];
			vm.iStack[vm.iSP++] = phoneFrame.canvas.MapY(y);
			break;
		case MAPNX: // Returns number of columns
			vm.iStack[vm.iSP++] = phoneFrame.canvas.nx;
			break;
		case MAPNY: // Returns number of rows
			vm.iStack[vm.iSP++] = phoneFrame.canvas.ny;
			break;
		case MAPWIDTH: // Map width in pixels
			// Width in pixels is columns times tile width: 20 columns of 16-pixel tiles give 320.
			vm.iStack[vm.iSP++] = phoneFrame.canvas.nx * phoneFrame.canvas.tileWidth;
			break;
		case MAPHEIGHT: // Map height in pixels
			vm.iStack[vm.iSP++] = phoneFrame.canvas.ny * phoneFrame.canvas.tileHeight;
			break;

		//
		// Gel Commands
		//
		case GELLOAD:
			// The gel name is pushed first and the resource name last; both are passed to the
			// canvas in push order.
			p = (String) vm.oStack[--vm.oSP]; m = (String) vm.oStack[--vm.oSP]; // resourceName, gelName
			phoneFrame.canvas.GelLoad(m, p);
			break;

		case GELDATA:
			p = (String) vm.oStack[--vm.oSP]; m = (String) vm.oStack[--vm.oSP]; // gelData, gelName
			phoneFrame.canvas.GelData(m, p);
			break;

		case GELGRAB:																					// grab screen area into gel
			// The gel name comes off the object stack and the screen rectangle x, y, w, h off the
			// int stack.
			h = vm.iStack[--vm.iSP]; w = vm.iStack[--vm.iSP]; y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP]; m = (String) vm.oStack[--vm.oSP];
			phoneFrame.canvas.GelGrab(m, x, y, w, h);
			break;

		case GELWIDTH:                            // get GEL width
			m = (String) vm.oStack[--vm.oSP];
			vm.iStack[vm.iSP++] = phoneFrame.canvas.GelWidth(m);
			break;

		case GELHEIGHT:                            // get GEL height
			m = (String) vm.oStack[--vm.oSP];
			vm.iStack[vm.iSP++] = phoneFrame.canvas.GelHeight(m);
			break;

		case DRAWGEL:                         // paint GEL at location
			y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP]; m = (String) vm.oStack[--vm.oSP];
			phoneFrame.canvas.DrawGel(m, x, y);
			break;

		//
		// Sprite Commands
		//
		case SPRITEGEL:										// assign a GEL to a Sprite
			// The string pushed first is passed to SpriteGEL first.
			m = (String) vm.oStack[--vm.oSP]; s = (String) vm.oStack[--vm.oSP];
			phoneFrame.canvas.SpriteGEL(s,m);
			break;

		case SPRITEMOVE:											// move the Sprite to a new Origin
			y = vm.iStack[--vm.iSP]; x = vm.iStack[--vm.iSP]; m = (String) vm.oStack[--vm.oSP];
			phoneFrame.canvas.SpriteMove(m, x, y);
			break;

		case SPRITEPRIORITY:									// set the Sprite's priority
			x = vm.iStack[--vm.iSP]; m = (String) vm.oStack[--vm.oSP];
			phoneFrame.canvas.SpritePriority(m, x);
			break;

		case SPRITEHIT:											// collision test
			// The two names go to SpriteHit in push order, and its int result is pushed.
			s = (String) vm.oStack[--vm.oSP]; m = (String) vm.oStack[--vm.oSP];
			vm.iStack[vm.iSP++] = phoneFrame.canvas.SpriteHit(m, s);
			break;

		//
		// Calendar Functionality
		//
		case YEAR:
			// Each date call reads a millisecond time in the JVM's default time zone.
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			vm.iStack[vm.iSP++] = calendar.get(Calendar.YEAR);
			break;

		case MONTH:
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			// Calendar counts months from 0, so 1 is added: January gives 1 and December 12.
			vm.iStack[vm.iSP++] = calendar.get(Calendar.MONTH) + 1;
			break;

		case DAY:
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			vm.iStack[vm.iSP++] = calendar.get(Calendar.DAY_OF_MONTH);
			break;

		case HOUR:
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			// HOUR_OF_DAY gives the 24-hour clock, 0 to 23.
			vm.iStack[vm.iSP++] = calendar.get(Calendar.HOUR_OF_DAY);
			break;

		case MINUTE:
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			vm.iStack[vm.iSP++] = calendar.get(Calendar.MINUTE);
			break;

		case SECOND:
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			vm.iStack[vm.iSP++] = calendar.get(Calendar.SECOND);
			break;

		case MILLISECOND:
			duration = vm.lStack[--vm.lSP];
			calendar.setTime(new Date(duration));
			vm.iStack[vm.iSP++] = calendar.get(Calendar.MILLISECOND);
			break;

		//
		// Sound
		//
		case PLAY_TONE:
			throw new VMError(VMError.SOUND_TONE_NOT_SUPPORTED);

		case PLAY_NOKIA_OTT:
			throw new VMError(VMError.SOUND_OTT_NOT_SUPPORTED);

		case PLAY_WAV: {
			// Only the bare file name is given. It is compared with the last path component of
			// each workspace sound file, and the first match plays; no match plays nothing and
			// raises no error.
			s = (String) vm.oStack[--vm.oSP]; // sample filename
			String[] filenames = MainFrame.workspace.GetSoundFilenames();
			if (filenames != null) {
				for (i = 0; i < filenames.length; i++) {
					filename = filenames[i];
					o = filename.lastIndexOf(File.separatorChar);
					if (filename.substring(o + 1).equals(s)) {
						try {
							FileInputStream inputStream = new FileInputStream(filename);
							// available() is taken as the file length, and the whole file is read
							// into memory. The stream handed to AudioSystem is a
							// ByteArrayInputStream, which supports mark and reset as
							// getAudioInputStream requires.
							l = inputStream.available();
							if (l > 0) {
								byte[] byteArray = new byte[l];
								inputStream.read(byteArray);
								inputStream.close();
								ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
								AudioInputStream audioStream = AudioSystem.getAudioInputStream(byteArrayInputStream);
								AudioFormat format = audioStream.getFormat();
								DataLine.Info info = new DataLine.Info(Clip.class, format);
								final Clip sample = (Clip) AudioSystem.getLine(info);
								sample.open(audioStream);
								// The line is given back once the sample has played.
								sample.addLineListener(new LineListener() {
									public void update(LineEvent event) {
										if (event.getType() == LineEvent.Type.STOP)
											sample.close();
									}
								});
								// Clip.loop(1) plays to the end, loops back once and returns at
								// once. The STOP event fired when playback ends closes the line.
								sample.loop(1);
							}
						} catch (IllegalArgumentException e) {
							// A format with no matching line makes getLine throw
							// IllegalArgumentException, which becomes SOUND_UNABLE_TO_LOAD_SAMPLE.
							// Other failures, such as an unsupported file type, are only printed.
							throw new VMError(VMError.SOUND_UNABLE_TO_LOAD_SAMPLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
			break;
		}

		case PLAY_AU:
			// The filename is popped before the error, so the object stack is left balanced.
			vm.oSP--;
			throw new VMError(VMError.SOUND_AU_NOT_SUPPORTED);

		case SETLIGHTS:
			// Nothing is changed on the desktop; the call only checks that the level is 0 to 100
			// and the other argument is not negative.
			l = vm.iStack[--vm.iSP]; // level
			i = vm.iStack[--vm.iSP];
			if (l < 0 || l > 100 || i < 0)
				throw new VMError(VMError.INVALID_VALUE);
			break;

		case FLASHLIGHTS:
			i = vm.iStack[--vm.iSP]; // duration
			if (i < 0)
				throw new VMError(VMError.INVALID_VALUE);
			break;

		case VIBRATE:
			// The duration and frequency are only range-checked: duration must not be negative and
			// frequency must be 0 to 100.
			i = vm.iStack[--vm.iSP]; // duration
			l = vm.iStack[--vm.iSP]; // frequency
			if (l < 0 || l > 100 || i < 0)
				throw new VMError(VMError.INVALID_VALUE);
			break;

		default:
			handled = false;
		}
		return handled;
	}

	//
	// Variables for form
	//

	private String formTitle = null;
	/**
	 * Stored by FORM_BEGIN alongside the title.
	 */
	private String formTicker = null;
	private JPanel formPanel = null;
	/**
	 * The last form shown by FORM_END. The FORM_GET calls read it, and FORM_BEGIN clears it.
	 */
	private JPanel completedForm = null;
	/**
	 * Command labels in the order COMMAND added them; formResult indexes into this vector.
	 */
	private Vector formOptions;
	/**
	 * Index of the chosen option, or -1 (JOptionPane.CLOSED_OPTION) when the dialog was closed
	 * without a choice.
	 */
	private int formResult = 0;

	/**
	 * Pixel width of s in the canvas's current font, or -1 when no font metrics are available.
	 */
	int StringWidth(String s) {
		int stringWidth = -1;
		FontMetrics fontMetrics = phoneFrame.canvas.backgroundGc.getFontMetrics();
		if (fontMetrics != null) {
			stringWidth = fontMetrics.stringWidth(s);
		}
		return stringWidth;
	}

	/**
	 * Depends only on the font, not on s: maximum ascent plus maximum descent, so 12 + 3 gives 15.
	 */
	int StringHeight(String s) {
		int stringHeight = -1;
		FontMetrics fontMetrics = phoneFrame.canvas.backgroundGc.getFontMetrics();
		if (fontMetrics != null) {
			stringHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
		}
		return stringHeight;
	}

	/**
	 * Splits on every comma in two passes: the first counts commas to size the array, and the
	 * second cuts the pieces. "a,b,c" has 2 commas and gives 3 strings. No comma gives one
	 * element, "" gives [""], a trailing comma gives an empty last element, and spaces are kept.
	 */
	private String[] splitString(String p) {
		int j,k,count;
		String[] choices = null;
		count = 0;
		k = 0;
		while ((j = p.indexOf(',',k)) != -1) { // count the commas
			k = j + 1;
			count++;
		}
		choices = new String[count + 1];
		count = 0;
		k = 0;
		while ((j = p.indexOf(',',k)) != -1) {
			choices[count] = p.substring(k,j);
			k = j + 1;
			count++;
		}
		choices[count] = p.substring(k);
		return choices;
	}
}
