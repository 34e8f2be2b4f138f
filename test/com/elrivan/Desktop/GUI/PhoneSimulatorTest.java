/*
 * Class setup builds one hidden MainFrame and writes shared resources into a class-wide temporary
 * folder: a red 16 by 12 PNG, a three-tile set with tile 0 left as New made it and tiles 1 and 2
 * green and blue, and a 4 by 3 map. Before each test a new desktop, PhoneFrame and GUIPlugIn are
 * made from an empty program. Run then rewrites main.mb2 and test.mbw, loads them as
 * MainFrame.workspace, compiles and executes on a new VM with that plug-in, so PRINT output
 * collects in the phone's text pane and drawing lands on frame.canvas. Printed and Screen read
 * those back. The last tests drive IDE actions on the event thread and poll the editor's caret to
 * check error navigation and stepping.
 */
package com.elrivan.Desktop.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JMenu;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elrivan.Desktop.VM.PlugIn;
import com.elrivan.Desktop.VM.VM;
import com.elrivan.Desktop.VM.VMError;

/**
 * Build > Run's path: a workspace (.mbw with .mb2, .png, .map, .til) compiled by
 * Workspace.Compile and run on VM with GUIPlugIn drawing on the PhoneFrame's PhoneCanvas; then
 * error navigation and the debugger on the IDE's own frames. Needs a display (xvfb-run in CI).
 */
public class PhoneSimulatorTest
{
	/**
	 * One folder for the whole class, so the resources written in files() stay for every test,
	 * while main.mb2 and test.mbw are rewritten by each Run.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The phone's screen size: written into the .mbw, passed to PhoneFrame, and the size that
	 * Screen captures.
	 */
	private static final int W = 120, H = 100;
	private static MainFrame mainFrame;
	private static File dir;

	private Workspace workspace;
	private JDesktopPane desktop;
	private PhoneFrame frame;
	private GUIPlugIn plugIn;

	@BeforeClass
	public static void files() throws Exception
	{
		// The IDE's frame, never shown: its desktop, styles and menus are what the workspace uses.
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		mainFrame = constructor.newInstance();
		dir = folder.getRoot();

		// 16 by 12, so GELWIDTH and GELHEIGHT print "16 12".
		BufferedImage ball = new BufferedImage(16, 12, BufferedImage.TYPE_INT_ARGB);
		Fill(ball, Color.red);
		ImageIO.write(ball, "png", new File(dir, "ball.png"));

		TileModel tiles = new TileModel();
		tiles.New(3, 8, 8);
		BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
		tiles.SetSelectedTile(1);
		// Tile 0 is not painted; tile 1 becomes green and tile 2 blue.
		tiles.Paste(Fill(tile, Color.green));
		tiles.SetSelectedTile(2);
		tiles.Paste(Fill(tile, Color.blue));
		tiles.SaveTiles(new File(dir, "tiles.til").getPath());

		MapModel map = new MapModel(4, 3);
		// Cell i goes to column i % 4, row i / 4, so row 0 is 1 2 1 2, row 1 is 0 1 0 1 and row 2
		// is all 2; for example i = 5 sets (1,1) to 1.
		int[] cells = { 1, 2, 1, 2, 0, 1, 0, 1, 2, 2, 2, 2 };
		for (int i = 0; i < cells.length; i++)
			map.SetTile(i % 4, i / 4, cells[i]);
		map.SaveMap(new File(dir, "level.map").getPath());
	}

	private static BufferedImage Fill(BufferedImage image, Color color)
	{
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		return image;
	}

	@Before
	public void phone() throws Exception
	{
		// An empty program, only to build the frame; each test's Run compiles its own.
		workspace = Workspace("SUB MAIN\nENDSUB\n");
		desktop = new JDesktopPane();
		// The frame takes the compiled code and the phone size; plugIn is then built on this
		// frame, so programs run by Run draw on its canvas.
		frame = new PhoneFrame(desktop, mainFrame, workspace.Compile(true, true), W, H);
		desktop.add(frame);
		plugIn = new GUIPlugIn(frame);
	}

	/**
	 * Writes main.mb2 and a .mbw naming it and the resources, and loads it as the IDE's workspace.
	 */
	private static Workspace Workspace(String source) throws Exception
	{
		FileOutputStream out = new FileOutputStream(new File(dir, "main.mb2"));
		out.write(source.getBytes("UTF-8"));
		out.close();
		File mbw = new File(dir, "test.mbw");
		DataOutputStream data = new DataOutputStream(new FileOutputStream(mbw));
		// The same layout as the .mbw in MakeMIDletTest: header int, five strings, two flags, four
		// strings, width and height, then for each file its name and four ints.
		data.writeInt(0x4d425701);
		for (int i = 0; i < 5; i++)
			data.writeUTF("");
		data.writeBoolean(false);
		data.writeBoolean(false);
		for (int i = 0; i < 4; i++)
			data.writeUTF("");
		data.writeInt(W);
		data.writeInt(H);
		// Listed so that GELLOAD, MAPLOAD and "jar:" opens find the resources by name.
		String[] names = { "main.mb2", "ball.png", "level.map", "tiles.til" };
		for (int i = 0; i < names.length; i++) {
			data.writeUTF(names[i]);
			for (int j = 0; j < 4; j++)
				data.writeInt(0);
		}
		data.close();
		Workspace workspace = new Workspace();
		assertTrue(workspace.Load(mbw.getPath()));
		// Made the IDE's workspace, so editor lookup and error navigation act on it.
		MainFrame.workspace = workspace;
		return workspace;
	}

	/**
	 * Compiles the program as Build > Run does and runs it to its end on this phone.
	 */
	private void Run(String source) throws Exception
	{
		byte[] code = Workspace(source).Compile(true, true);
		// false runs without stopping between statements; Execute(true) in runtimeErrorsAndTraps
		// goes one step per call.
		new VM(new PlugIn[] { plugIn }, code).Execute(false);
	}

	/**
	 * What PRINT wrote to the phone's message window.
	 */
	private String Printed()
	{
		// The text pane on the desktop keeps its text across runs on the same frame, so a test
		// sees every line printed so far; before any PRINT there may be none, and the result is
		// "".
		JTextPane text = Find(JTextPane.class, desktop);
		return text == null ? "" : text.getText();
	}

	/**
	 * Depth-first in component order, returning the first match; a container that matches is
	 * returned before its children are searched.
	 */
	private static <T> T Find(Class<T> type, Container container)
	{
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = Find(type, (Container) c);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private BufferedImage Screen()
	{
		// TYPE_INT_RGB has no alpha, so getRGB returns opaque values that compare equal to
		// Color.getRGB.
		BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		// Paints the canvas straight into the image, without the frame being shown.
		frame.canvas.paint(image.getGraphics());
		return image;
	}

	private static void assertPixel(BufferedImage image, int x, int y, Color color)
	{
		// The message names the pixel, so a failure says which one.
		assertEquals("pixel " + x + "," + y, color.getRGB(), image.getRGB(x, y));
	}

	@Test
	public void graphicsAndText() throws Exception
	{
		Run("SUB MAIN\nCLS\nSETCOLOR 255,0,0\nFILLRECT 0,0,10,10\nSETCOLOR 0,0,255\n"
			+ "DRAWLINE 12,0,12,9\nPLOT 14,5\nDRAWRECT 20,0,9,9\nFILLROUNDRECT 30,0,10,10,4,4\n"
			+ "DRAWROUNDRECT 42,0,10,10,4,4\nFILLARC 54,0,10,10,0,360\nDRAWARC 66,0,10,10,0,180\n"
			+ "BLIT 0,0,10,10,100,0\nSETCOLOR 0,0,0\nDRAWSTRING \"Hello\", 0, 40\nREPAINT\n"
			+ "PRINT STR$(SCREENWIDTH()) + \" \" + STR$(SCREENHEIGHT())\n"
			+ "PRINT STR$(STRINGWIDTH(\"Hello\")) + \" \" + STR$(STRINGHEIGHT(\"Hello\"))\nENDSUB\n");
		// BLIT copies the 10 by 10 red square to x 100, so (105,5) is red; (24,5) lies inside the
		// DRAWRECT outline and stays white; DRAWARC from 0 to 180 is the upper half, so (71,0) is
		// on it and (71,9) is not.
		BufferedImage screen = Screen();
		assertPixel(screen, 5, 5, Color.red);
		assertPixel(screen, 105, 5, Color.red);
		assertPixel(screen, 12, 5, Color.blue);
		assertPixel(screen, 14, 5, Color.blue);
		assertPixel(screen, 20, 5, Color.blue);
		assertPixel(screen, 24, 5, Color.white);
		assertPixel(screen, 35, 5, Color.blue);
		assertPixel(screen, 47, 0, Color.blue);
		assertPixel(screen, 59, 5, Color.blue);
		assertPixel(screen, 71, 9, Color.white);
		assertPixel(screen, 71, 0, Color.blue);
		boolean ink = false;
		for (int x = 0; x < 30; x++)
			for (int y = 40; y < 60; y++)
				ink |= screen.getRGB(x, y) == Color.black.getRGB();
		assertTrue("text drawn below its top", ink);
		// The expected numbers come from the canvas's own font: STRINGHEIGHT is max ascent plus
		// max descent.
		FontMetrics metrics = frame.canvas.backgroundGc.getFontMetrics();
		assertEquals(W + " " + H + "\n" + metrics.stringWidth("Hello") + " "
			+ (metrics.getMaxAscent() + metrics.getMaxDescent()) + "\n", Printed());
	}

	@Test
	public void keysGiveInkeyAndGameActions() throws Exception
	{
		// The five digits are UP DOWN LEFT RIGHT FIRE, the last four numbers GAME_A to GAME_D.
		String program = "SUB MAIN\nPRINT STR$(INKEY()) + \" \" + STR$(UP()) + STR$(DOWN()) + STR$(LEFT())"
			+ " + STR$(RIGHT()) + STR$(FIRE()) + \" \" + STR$(GAME_A()) + STR$(GAME_B()) + STR$(GAME_C())"
			+ " + STR$(GAME_D())\nENDSUB\n";
		PhoneCanvas canvas = frame.canvas;
		canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
		Run(program);
		canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD8, '8'));
		Run(program);
		canvas.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_C, 'c'));
		Run(program);
		canvas.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_C, 'c'));
		Run(program);
		// A held key stays set across runs until released: VK_LEFT gives INKEY 37 and LEFT 4,
		// numpad 8 gives 56 and UP 1, 'c' gives 99 and GAME_C 128, and after its release
		// everything is 0.
		assertEquals("37 00400 0000\n56 10000 0000\n99 00000 001280\n0 00000 0000\n", Printed());
	}

	@Test
	public void gelsAndSprites() throws Exception
	{
		Run("SUB MAIN\nCLS\nGELLOAD \"ball\", \"ball.png\"\nDRAWGEL \"ball\", 0, 0\n"
			+ "SETCOLOR 0,0,255\nFILLRECT 50,50,4,4\nGELGRAB \"blue\", 50,50,4,4\nCLS\n"
			+ "PRINT STR$(GELWIDTH(\"ball\")) + \" \" + STR$(GELHEIGHT(\"ball\")) + \" \" + STR$(GELWIDTH(\"blue\"))\n"
			+ "DRAWGEL \"blue\", 0, 20\nSPRITEGEL \"a\", \"ball\"\nSPRITEGEL \"b\", \"blue\"\n"
			+ "SPRITEMOVE \"a\", 60, 60\nSPRITEMOVE \"b\", 75, 71\nSPRITEPRIORITY \"b\", 1\n"
			+ "PRINT STR$(SPRITEHIT(\"a\", \"b\"))\nSPRITEMOVE \"b\", 76, 60\nPRINT STR$(SPRITEHIT(\"a\", \"b\"))\n"
			+ "SPRITEMOVE \"b\", 75, 71\nENDSUB\n");
		// Ball at (60,60) covers x 60 to 75 and y 60 to 71, so b at (75,71) touches its corner
		// pixel and SPRITEHIT gives 1; at (76,60) b is one pixel past the right edge and gives 0.
		assertEquals("16 12 4\n1\n0\n", Printed());
		BufferedImage screen = Screen();
		// CLS after DRAWGEL "ball" leaves (1,1) white; with b's priority set to 1, the shared
		// corner (75,71) shows blue.
		assertPixel(screen, 1, 21, Color.blue);
		assertPixel(screen, 1, 1, Color.white);
		assertPixel(screen, 60, 60, Color.red);
		assertPixel(screen, 75, 71, Color.blue);
	}

	@Test
	public void mapsFromTheWorkspace() throws Exception
	{
		Run("SUB MAIN\nCLS\nMAPLOAD \"level.map\", \"tiles.til\"\nSETVIEWPORT 0, 0, 28, 24\n"
			+ "MAPMOVETO 4, 0\nMAPSETCELL 0, 0, 0\n"
			+ "PRINT STR$(MAPGETCELL(0, 0)) + STR$(MAPGETCELL(1, 1)) + STR$(MAPGETCELL(3, 2))\n"
			+ "PRINT STR$(MAPNX()) + \" \" + STR$(MAPNY()) + \" \" + STR$(MAPWIDTH()) + \" \" + STR$(MAPHEIGHT())\n"
			+ "PRINT STR$(MAPX(10)) + \" \" + STR$(MAPY(17)) + \" \" + STR$(MAPX(40))\nENDSUB\n");
		// Cells read 0, 1, 2 after MAPSETCELL; 4 by 3 cells of 8 pixels make 32 by 24; MAPX(40) is
		// -1 because the point is past the map's four columns.
		assertEquals("012\n4 3 32 24\n1 2 -1\n", Printed());
		// MAPMOVETO 4, 0 shifts the view 4 pixels, so screen x 4 to 11 shows column 1 (blue in row
		// 0, green in row 1) and x 12 onward column 2 (green); (29,1) lies outside the
		// 28-pixel-wide viewport and stays white.
		BufferedImage screen = Screen();
		assertPixel(screen, 1, 1, Color.white);
		assertPixel(screen, 5, 1, Color.blue);
		assertPixel(screen, 13, 1, Color.green);
		assertPixel(screen, 5, 9, Color.green);
		assertPixel(screen, 1, 17, Color.blue);
		assertPixel(screen, 29, 1, Color.white);
	}

	@Test
	public void dateTimePropertiesFilesSoundAndMenu() throws Exception
	{
		String path = new File(dir, "data.bin").getPath();
		Run("SUB MAIN\nT# = 86400000\n"
			+ "PRINT STR$(YEAR(T#)) + \" \" + STR$(MONTH(T#)) + \" \" + STR$(DAY(T#)) + \" \" + STR$(HOUR(T#))\n"
			+ "SETPROPERTY \"colour\", \"red\"\nGETPROPERTY \"colour\", C$\nGETPROPERTY \"none\", N$\n"
			+ "PRINT C$ + \"/\" + N$\n"
			+ "OPEN #1, \"" + path + "\", \"OUTPUT\"\nPUT #1, 200\nPRINT #1, 1234\nPRINT #1, \"hi\"\nNOTE #1, P%\nCLOSE #1\n"
			+ "OPEN #1, \"" + path + "\", \"INPUT\"\nPOINT #1, 1\nINPUT #1, I%\nINPUT #1, S$\nPOINT #1, 0\nGET #1, B%\nCLOSE #1\n"
			+ "PRINT STR$(P%) + \" \" + STR$(I%) + \" \" + S$ + \" \" + STR$(B%)\n"
			+ "TRAP NOSOUND\nPLAYTONE 440, 100\nNOSOUND:\nPRINT STR$(ERR())\n"
			+ "MENU_ADD \"Go\", 1, 1\nENDSUB\n");
		// The expected date is worked out for the same millisecond in the JVM's default time zone,
		// so the output matches wherever the test runs.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(86400000);
		// After one byte from PUT and the two printed lines, NOTE gives 9; POINT 1 skips that byte
		// to read 1234 and "hi", and POINT 0 reads it back as 200. PLAYTONE ends in its trap,
		// where ERR() gives 1024.
		assertEquals(calendar.get(Calendar.YEAR) + " " + (calendar.get(Calendar.MONTH) + 1) + " "
			+ calendar.get(Calendar.DAY_OF_MONTH) + " " + calendar.get(Calendar.HOUR_OF_DAY) + "\nred/\n"
			+ "9 1234 hi 200\n1024\n", Printed());

		((JMenuItem) frame.menu.getMenuComponent(0)).doClick();
		// The click on "Go", added by the run before, is read once by MENUITEM and then gives "";
		// adding "Go" a second time traps with 1282.
		Run("SUB MAIN\nPRINT \"[\" + MENUITEM() + \"]\"\nPRINT \"[\" + MENUITEM() + \"]\"\nTRAP AGAIN\nMENU_ADD \"Go\", 1, 1\n"
			+ "AGAIN:\nPRINT STR$(ERR())\nENDSUB\n");
		assertTrue(Printed().endsWith("[Go]\n[]\n1282\n"));

		// A file opened from the workspace's resources has no position to ask or set.
		Run("SUB MAIN\nOPEN #2, \"jar:level.map\", \"INPUT\"\nTRAP NOPOS\nNOTE #2, P%\nNOPOS:\nPRINT STR$(ERR())\n"
			+ "TRAP NOSEEK\nPOINT #2, 0\nNOSEEK:\nPRINT STR$(ERR())\nCLOSE #2\nENDSUB\n");
		// Both NOTE and POINT on the "jar:" file trap with 518.
		assertTrue(Printed().endsWith("518\n518\n"));
	}

	/**
	 * Presses OK on the next dialog the program opens, typing the text first when it asks for
	 * one.
	 */
	private void Answer(final String text) throws Exception
	{
		Answer(desktop, text, false);
	}

	/**
	 * With close set, the dialog is closed without pressing a button, as Escape does.
	 */
	private static void Answer(JDesktopPane desktop, final String text, final boolean close) throws Exception
	{
		// Polls every 20 ms for up to five seconds for a visible internal frame on the desktop
		// that holds an option pane.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			JInternalFrame[] frames = desktop.getAllFrames();
			for (int i = 0; i < frames.length; i++) {
				final JOptionPane pane = Find(JOptionPane.class, frames[i].getContentPane());
				if (pane != null && frames[i].isVisible()) {
					final JInternalFrame dialog = frames[i];
					// The field and button are used on the event thread, and invokeAndWait waits
					// until the click has been handled.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							if (close) {
								dialog.doDefaultCloseAction();
								return;
							}
							JTextField field = Find(JTextField.class, pane);
							if (field != null && text != null)
								field.setText(text);
							// The first button found in the pane, in component order.
							Find(JButton.class, pane).doClick();
						}
					});
					// Gives the dialog time to go away before the next call searches again.
					Thread.sleep(100);
					return;
				}
			}
		}
		fail("no dialog");
	}

	@Test(timeout = 20000)
	public void alertInputAndForm() throws Exception
	{
		// Internal dialogs need their desktop on the screen, as the IDE's is.
		JFrame window = new JFrame();
		window.add(desktop);
		window.setSize(400, 300);
		window.setVisible(true);
		final Exception[] failure = new Exception[1];
		// ALERT, INPUT and forms wait for an answer, so the program runs on its own thread while
		// this one answers; failure carries an exception back to the assertion.
		Thread program = new Thread() {
			public void run() {
				try {
					Run("SUB MAIN\nALERT \"Title\", \"Text\", \"\", 1, 0\nINPUT \"Name?\", N$\n"
						+ "FORM_BEGIN \"Form\", \"\"\nTEXT_ITEM \"Text\", \"abc\", 10, 0\nGAUGE_ITEM \"Gauge\", 1, 10, 3\n"
						+ "COMMAND \"OK\", 1\nFORM_END\n"
						+ "PRINT N$ + \" \" + FORM_GETSTRING(0) + \" \" + STR$(FORM_GETINT(1)) + \" \" + FORM_GETCOMMAND(0)\n"
						+ "FORM_BEGIN \"Again\", \"\"\nCOMMAND \"OK\", 1\nFORM_END\nPRINT \"[\" + FORM_GETCOMMAND(0) + \"]\"\n"
						+ "ENDSUB\n");
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		program.start();
		// In the program's order: the alert, the input given "Bob", the first form's OK, and then
		// the second form.
		Answer(null);
		Answer("Bob");
		Answer(null);
		// A form closed without a choice reads back no command.
		Answer(desktop, null, true);
		program.join(5000);
		assertNull(failure[0]);
		window.dispose();
		// "abc" and 3 are the text item's and gauge's starting values, unchanged before OK.
		assertEquals("Bob abc 3 OK\n[]\n", Printed());
	}

	@Test
	public void runtimeErrorsAndTraps() throws Exception
	{
		// B% is set to 0 just before, so the division fails, and sourceOffset points at the start
		// of this line.
		String failing = "A% = 10 / B%\n";
		String source = "SUB MAIN\nB% = 0\n" + failing + "ENDSUB\n";
		try {
			Run(source);
			fail();
		} catch (VMError e) {
			assertEquals(VMError.DIVIDE_BY_ZERO, e.errorNumber);
			assertEquals(source.indexOf(failing), e.sourceOffset);
		}

		// With a trap, ERR() reads the number, also when the handler is stepped through. Each run
		// is compiled anew, as Build > Run does: *INIT lets a compiled program run once per phone.
		source = "SUB MAIN\nTRAP HANDLER\nS$ = MID$(\"ABC\", 9, 1)\nEND\nHANDLER:\nPRINT STR$(ERR())\nENDSUB\n";
		Run(source);
		// Each Execute(true) runs one step, repeated until classPC is -1; both runs print 5,
		// giving "5\n5\n".
		VM vm = new VM(new PlugIn[] { plugIn }, Workspace(source).Compile(true, true));
		do
			vm.Execute(true);
		while (vm.classPC != -1);
		assertEquals("5\n5\n", Printed());
	}

	/**
	 * Only a VMError is caught, so any other exception from call still fails the test.
	 */
	private static void assertError(int number, Runnable call)
	{
		try {
			call.run();
			fail("no error " + number);
		} catch (VMError e) {
			assertEquals(number, e.errorNumber);
		}
	}

	@Test
	public void spriteErrors()
	{
		final PhoneCanvas canvas = frame.canvas;
		// A 10 by 10 gel grabbed from the canvas gives sprite "a" something to refer to; the other
		// names were never made.
		canvas.GelGrab("ten", 0, 0, 10, 10);
		canvas.SpriteGEL("a", "ten");
		assertError(VMError.INVALID_SPRITE, () -> canvas.SpriteHit("a", "none"));
		assertError(VMError.INVALID_SPRITE, () -> canvas.SpriteMove("none", 0, 0));
		assertError(VMError.INVALID_SPRITE, () -> canvas.SpritePriority("none", 0));
		assertError(VMError.INVALID_GEL, () -> canvas.SpriteGEL("c", "none"));
	}

	@Test
	public void mapCellsTilesAndFiles() throws Exception
	{
		final PhoneCanvas canvas = frame.canvas;
		// One char per byte, 0 to 255, the form of string GelData takes.
		byte[] png = java.nio.file.Files.readAllBytes(new File(dir, "ball.png").toPath());
		StringBuffer data = new StringBuffer();
		for (int i = 0; i < png.length; i++)
			data.append((char) (png[i] & 0xff));
		canvas.GelData("ball", data.toString());
		assertEquals(16, canvas.GelWidth("ball"));
		assertEquals(0, canvas.GelWidth("none"));

		canvas.CreateMap(2, 2, 8, 8);
		canvas.MapLoadTile(1, "ball");
		canvas.MapSetCell(1, 1, 1);
		// 200 is a valid tile number even with no tile loaded for it; 256 below is rejected.
		canvas.MapSetCell(0, 1, 200);
		assertEquals(200, canvas.MapGetCell(0, 1));
		canvas.SetViewport(0, 0, 16, 16);
		BufferedImage screen = Screen();
		// Cell (1,1) holds the red ball tile and covers pixels 8 to 15; (17,9) is past the
		// 16-pixel viewport.
		assertPixel(screen, 9, 9, Color.red);
		assertPixel(screen, 1, 1, Color.white);
		assertPixel(screen, 17, 9, Color.white);

		// Column 2 is one past a two-column map; row -1 is rejected as well.
		assertError(VMError.INVALID_CELL, () -> canvas.MapSetCell(2, 0, 1));
		assertError(VMError.INVALID_CELL, () -> canvas.MapGetCell(0, -1));
		assertError(VMError.INVALID_TILE, () -> canvas.MapSetCell(0, 0, 256));
		assertError(VMError.INVALID_TILE, () -> canvas.MapLoadTile(256, ""));
		assertError(VMError.INVALID_GEL, () -> canvas.MapLoadTile(1, "none"));
		// A file of the wrong kind gives the error for the kind that was expected.
		assertError(VMError.INVALID_MAP_FILE, () -> canvas.MapLoad("tiles.til", ""));
		assertError(VMError.INVALID_TILE_FILE, () -> canvas.MapLoad("level.map", "level.map"));
		assertError(VMError.INVALID_GEL_FILE, () -> canvas.GelLoad("x", "level.map"));
		assertError(VMError.INVALID_GEL_FILE, () -> canvas.GelData("x", "not an image"));
	}

	private static JTextPane Editor()
	{
		// The source editor of the workspace's active frame, where compiling and error navigation
		// move the caret.
		return Find(JTextPane.class, MainFrame.workspace.activeFrame);
	}

	/**
	 * Waits until the IDE's queued updates have run.
	 */
	private static void Flush() throws Exception
	{
		// An empty task queued behind everything already on the event queue; invokeAndWait returns
		// once it has run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Runs an IDE action on the event dispatch thread, as its menu does, and returns where the
	 * editor's caret ends up.
	 */
	private static int Caret(final Runnable action) throws Exception
	{
		// The FutureTask carries the caret back from the event thread; get() rethrows anything the
		// action threw, wrapped in ExecutionException.
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() {
				action.run();
				return Editor().getCaretPosition();
			}
		});
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	@Test
	public void compileErrorNavigationAndSourceOffset() throws Exception
	{
		// Three wrong statements (a string into A%, a number into B$, a string for PLOT), while C%
		// = 2 is correct, so nerrors is 3.
		String source = "SUB MAIN\nA% = \"x\"\nB$ = 1\nC% = 2\nPLOT 1, \"y\"\nENDSUB\n";
		final Workspace workspace = Workspace(source);
		final byte[][] code = new byte[1][];
		int a = source.indexOf("A%"), b = source.indexOf("B$"), plot = source.indexOf("PLOT");
		assertEquals(a, Caret(() -> {
			try {
				code[0] = workspace.Compile(true, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
		assertNull(code[0]);
		assertEquals(3, workspace.nerrors);
		assertEquals(b, Caret(() -> workspace.NextError()));
		assertEquals(plot, Caret(() -> workspace.LastError()));
		assertEquals(b, Caret(() -> workspace.PrevError()));
		assertEquals(a, Caret(() -> workspace.FirstError()));

		// Build > Run, then the error items as their shortcuts reach them: enabled by the menu's
		// rule right after the compile, and never past the last error.
		JMenu build = mainFrame.getJMenuBar().getMenu(4);
		// Run's compile errors put the caret on the first error, as the direct compile did.
		assertEquals(a, Caret(() -> build.getItem(0).doClick()));
		JMenuItem nextError = Item(build, "Next Error");
		assertEquals(b, Caret(() -> nextError.doClick()));
		assertEquals(plot, Caret(() -> nextError.doClick()));
		// A third Next Error stays on PLOT, the last error.
		assertEquals(plot, Caret(() -> nextError.doClick()));

		// Source Offset with text that is no number says so and asks again.
		JMenuItem sourceOffset = Item(build, "Source Offset");
		// Queued rather than waited for, since the click does not return until its dialogs are
		// answered.
		SwingUtilities.invokeLater(() -> sourceOffset.doClick());
		// Text that is no number is answered by a message, OK on it brings the question back, and
		// closing that dialog leaves the caret on PLOT.
		Answer(MainFrame.desktopPane, "abc", false);
		Answer(MainFrame.desktopPane, null, false);
		Answer(MainFrame.desktopPane, null, true);
		assertEquals(plot, Caret(() -> {}));

		source = "SUB MAIN\nA% = 1\nB% = 2\nENDSUB\n";
		Workspace(source).Compile(true, true);
		final int offset = source.indexOf("B%");
		// After a clean compile, HighlightEOL moves the caret to the offset given.
		assertEquals(offset, Caret(() -> mainFrame.HighlightEOL(offset, true)));
	}

	/** The menu's item with this text. */
	private static JMenuItem Item(JMenu menu, String text)
	{
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
				return menu.getItem(i);
		return null;
	}

	@Test(timeout = 20000)
	public void breakStepContinueAndStop() throws Exception
	{
		// An endless loop of three statements, so the program only ends when it is stopped.
		String source = "SUB MAIN\nWHILE 1 = 1\nI% = I% + 1\nJ% = J% + 1\nENDWHILE\nENDSUB\n";
		int[] loop = { source.indexOf("I%"), source.indexOf("J%"), source.indexOf("ENDWHILE") };
		PhoneFrame frame = new PhoneFrame(MainFrame.desktopPane, mainFrame, Workspace(source).Compile(true, true), W, H);
		MainFrame.desktopPane.add(frame);
		// Runs freely for 200 ms and is stopped; after Flush the caret marks the loop statement
		// where it halted.
		frame.start(false);
		Thread.sleep(200);
		frame.stop();
		Flush();
		int at = Editor().getCaretPosition();
		int i = 0;
		while (i < loop.length && loop[i] != at)
			i++;
		assertTrue("stopped in the loop at " + at, i < loop.length);
		// Each start(true) runs one step, moving the caret to the next loop statement and wrapping
		// from ENDWHILE to I%; stopped at J% (i = 1), the steps reach ENDWHILE, I% and J%.
		for (int step = 1; step <= 3; step++) {
			frame.start(true);
			int next = loop[(i + step) % loop.length];
			for (long end = System.currentTimeMillis() + 5000; Editor().getCaretPosition() != next
				&& System.currentTimeMillis() < end; Thread.sleep(10))
				Flush();
			assertEquals(next, Editor().getCaretPosition());
			Thread.sleep(100);
		}
		// Resumed before closing, so the frame is closed while its program is running.
		frame.start(false);
		Thread.sleep(100);
		frame.doDefaultCloseAction();
		assertTrue(frame.isClosed());
	}
}
