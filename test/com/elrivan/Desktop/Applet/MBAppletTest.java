/*
 * Runs BASIC programs compiled by BasicTestSupport inside MBApplet and checks what they print and
 * what they paint. start writes the bytecode into a temporary folder, loads the applet through a
 * new class loader and shows it at 120x100. finish joins the VM thread and filters the captured
 * console down to the program's own lines, and screen paints the applet's first component into an
 * image for pixel checks. System.out is redirected in start and restored in close, which also
 * closes the window, so each test calls start before any other helper.
 */
package com.elrivan.Desktop.Applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elrivan.Common.Float;
import com.elrivan.Desktop.BasicTestSupport;
import com.elrivan.Desktop.GUI.MapModel;
import com.elrivan.Desktop.GUI.TileModel;
import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.sixlegs.image.png.PngImage;

/**
 * Programs compiled for the phone run as /Autorun.bas in MBApplet, shown by the example host
 * AppletHost, with the program and its resources on the classpath as a MIDlet JAR puts them. Needs
 * a display (xvfb-run in CI).
 */
public class MBAppletTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream systemOut = System.out;
	private Applet applet;
	private Frame frame;

	/**
	 * Writes the program and starts it in a class loader that holds the folder first, then the
	 * applet runtime.
	 */
	private void start(String program) throws Exception
	{
		File dir = folder.getRoot();
		FileOutputStream fout = new FileOutputStream(new File(dir, "Autorun.bas"));
		// Both debugFlag and desktopFlag are false here.
		fout.write(BasicTestSupport.compile(program, false, false));
		fout.close();
		// A class shares its code source with the rest of its jar or classes directory, so one
		// class from each of the applet, VM, Common and PNG decoder builds puts that whole
		// location on the path.
		Class[] runtime = { MBApplet.class, BytecodeInterpreter.class, Float.class, PngImage.class };
		URL[] urls = new URL[runtime.length + 1];
		urls[0] = dir.toURI().toURL();
		for (int i = 0; i < runtime.length; i++)
			urls[i + 1] = runtime[i].getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, the test's own classpath is not consulted, so
		// MBApplet and AppletHost are loaded afresh from urls.
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		// Autoflush makes each println reach out at once, which printed() polls while the VM
		// thread is still running.
		System.setOut(new PrintStream(out, true));
		// Its class comes from the new loader and differs from the test's MBApplet, so it is only
		// handled as an Applet.
		applet = (Applet) loader.loadClass(MBApplet.class.getName()).getDeclaredConstructor().newInstance();
		// show is static, hence the null target; the Frame it returns is the one closed in
		// close().
		Method show = loader.loadClass(AppletHost.class.getName()).getMethod("show", Applet.class, int.class, int.class);
		frame = (Frame) show.invoke(null, applet, 120, 100);
	}

	private Thread vmThread() throws Exception
	{
		// The field is read again on each call, so after stop and start this returns whatever
		// thread the applet holds at that moment.
		Field field = applet.getClass().getDeclaredField("thread");
		field.setAccessible(true);
		return (Thread) field.get(applet);
	}

	/** Waits for the program to end and returns what it printed. */
	private String finish() throws Exception
	{
		// join returns early once the program ends; after 10 s the next line fails the test if the
		// thread is still alive.
		vmThread().join(10000);
		assertFalse("program still running", vmThread().isAlive());
		return printed();
	}

	private String printed()
	{
		StringBuffer sb = new StringBuffer();
		// Only lines with the plug-in or applet prefix count, cut after "> ": "MBApplet> 120 100"
		// becomes "120 100".
		for (String line : out.toString().split("\n"))
			if (line.startsWith("TestPlugIn> ") || line.startsWith("MBApplet> "))
				sb.append(line.substring(line.indexOf("> ") + 2)).append('\n');
		return sb.toString();
	}

	private void waitFor(String text) throws Exception
	{
		// Polls up to 500 times at 10 ms, about 5 s, then asserts with everything printed so far
		// as the failure message.
		for (int i = 0; i < 500 && printed().indexOf(text) < 0; i++)
			Thread.sleep(10);
		assertTrue(printed(), printed().indexOf(text) >= 0);
	}

	/** What the canvas shows: the drawing, the map in its viewport and the sprites. */
	private BufferedImage screen() throws Exception
	{
		final BufferedImage image = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
		// Painting runs on the event thread, and invokeAndWait blocks until the image has been
		// filled.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				applet.getComponent(0).paint(image.getGraphics());
			}
		});
		return image;
	}

	private void assertPixel(Color expected, BufferedImage image, int x, int y)
	{
		// Alpha is forced to opaque on both sides, so only the red, green and blue bytes are
		// compared.
		assertEquals("pixel " + x + "," + y, expected.getRGB() | 0xFF000000, image.getRGB(x, y) | 0xFF000000);
	}

	private void png(String name, int w, int h, Color color) throws Exception
	{
		// Written into the folder that the applet's loader searches first, so GELLOAD finds it by
		// its bare name.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		ImageIO.write(image, "png", new File(folder.getRoot(), name));
	}

	private static String sub(String body)
	{
		return "SUB MAIN\n" + body + "ENDSUB\n";
	}

	@After
	public void close() throws Exception
	{
		System.setOut(systemOut);
		// Closing the window as a user would; the key test calls this directly to check that it
		// also ends the VM thread.
		if (frame != null)
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	}

	@Test
	public void drawsGraphicsAndText() throws Exception
	{
		start(sub("CLS\nSETCOLOR 255, 0, 0\nFILLRECT 5, 5, 20, 10\nBLIT 5, 5, 20, 10, 60, 5\n"
			+ "SETCOLOR 0, 0, 255\nDRAWLINE 0, 50, 119, 50\nDRAWSTRING \"Hi\", 5, 60\n"
			+ "PRINT STR$(SCREENWIDTH()) + \" \" + STR$(SCREENHEIGHT())\n"
			+ "REPAINT\n"));
		// SCREENWIDTH and SCREENHEIGHT report the 120x100 size passed to show.
		assertEquals("120 100\n", finish());
		BufferedImage image = screen();
		// The rectangle covers 5..24 by 5..14 and BLIT copies it to x 60, so 70,10 is red while
		// 45,10, between the two, stays white after CLS.
		assertPixel(Color.red, image, 10, 10);
		assertPixel(Color.red, image, 70, 10);
		assertPixel(Color.white, image, 45, 10);
		assertPixel(Color.blue, image, 100, 50);
		boolean text = false;
		// Text pixels are not fixed, so any blue pixel in the 25x20 box at 5,60 passes.
		for (int x = 5; x < 30; x++)
			for (int y = 60; y < 80; y++)
				text |= image.getRGB(x, y) == Color.blue.getRGB();
		assertTrue(text);
	}

	@Test
	public void readsKeysAndGameActionsAcrossStopAndStartAndStopsWhenClosed() throws Exception
	{
		start(sub("REPEAT\nSLEEP 5\nUNTIL UP() <> 0\n"
			+ "PRINT STR$(INKEY()) + \" \" + STR$(UP()) + \" \" + STR$(DOWN())\n"
			+ "REPEAT\nSLEEP 5\nUNTIL GAME_A() <> 0\nPRINT STR$(INKEY())\n"
			+ "REPEAT\nSLEEP 5\nUNTIL 0 <> 0\n"));
		Canvas canvas = (Canvas) applet.getComponent(0);
		// VK_UP is 38, so the first wait ends and the program prints INKEY 38, UP 1 and DOWN 0.
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED));
		waitFor("38 1 0\n");
		// the page is left and visited again
		Thread first = vmThread();
		// stop must already have ended the first thread by the time it returns.
		applet.stop();
		assertFalse(first.isAlive());
		applet.start();
		// INKEY reports the key code of VK_A, 65, not the character 'a', which is 97.
		canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
		waitFor("65\n");
		Thread second = vmThread();
		close();
		assertFalse(second.isAlive());
		assertFalse(frame.isDisplayable());
	}

	@Test
	public void drawsImagesFromPngResources() throws Exception
	{
		// 10x8 red image, so GELWIDTH and GELHEIGHT give 10 and 8.
		png("red.png", 10, 8, Color.red);
		start(sub("GELLOAD \"red\", \"red.png\"\nCLS\nDRAWGEL \"red\", 5, 5\n"
			+ "GELGRAB \"copy\", 0, 0, 20, 20\nDRAWGEL \"copy\", 40, 40\n"
			+ "PRINT STR$(GELWIDTH(\"red\")) + \"x\" + STR$(GELHEIGHT(\"red\")) + \" \" + STR$(GELWIDTH(\"copy\"))\nREPAINT\n"));
		assertEquals("10x8 20\n", finish());
		BufferedImage image = screen();
		// Red covers 5..14 by 5..12; GELGRAB's 20x20 copy of 0,0 drawn at 40,40 puts it at 45..54
		// by 45..52, so 54,52 is red and 54,53 white.
		assertPixel(Color.red, image, 5, 5);
		assertPixel(Color.red, image, 14, 12);
		assertPixel(Color.white, image, 15, 5);
		assertPixel(Color.red, image, 54, 52);
		assertPixel(Color.white, image, 54, 53);
	}

	@Test
	public void drawsSpritesByLayerAndTestsCollisions() throws Exception
	{
		png("red.png", 10, 10, Color.red);
		png("blue.png", 10, 10, Color.blue);
		// Sprite a spans 40..49 on both axes; b at 50,45 or 40,50 only touches it, while b at
		// 49,35 shares column 49 and rows 40..44.
		start(sub("GELLOAD \"red\", \"red.png\"\nGELLOAD \"blue\", \"blue.png\"\nCLS\n"
			+ "SPRITEGEL \"a\", \"red\"\nSPRITEGEL \"b\", \"blue\"\nSPRITEPRIORITY \"a\", 2\n"
			+ "SPRITEMOVE \"a\", 40, 40\nSPRITEMOVE \"b\", 40, 40\nPRINT STR$(SPRITEHIT(\"a\", \"b\"))\n"
			+ "SPRITEMOVE \"b\", 50, 45\nPRINT STR$(SPRITEHIT(\"a\", \"b\"))\n"
			+ "SPRITEMOVE \"b\", 40, 50\nPRINT STR$(SPRITEHIT(\"b\", \"a\"))\n"
			+ "SPRITEMOVE \"b\", 49, 35\nPRINT STR$(SPRITEHIT(\"b\", \"a\"))\n"
			+ "SPRITEMOVE \"b\", 45, 45\nPRINT STR$(SPRITEHIT(\"a\", \"b\"))\nREPAINT\n"));
		// same place, touching right edge, touching bottom edge, one column over, overlapping
		assertEquals("1\n0\n0\n1\n1\n", finish());
		BufferedImage image = screen();
		// b ends at 45,45 over a: 47,47 lies in the overlap and shows red, so a with priority 2 is
		// drawn above b, while 52,52 is b alone.
		assertPixel(Color.red, image, 47, 47);
		assertPixel(Color.blue, image, 52, 52);
		assertPixel(Color.white, image, 39, 39);
	}

	@Test
	public void drawsIdeMapWithTilesInScrolledViewport() throws Exception
	{
		TileModel tiles = new TileModel();
		// Tile i is the 10-pixel-wide column at i*10 of tileImages, coloured yellow, blue, magenta
		// and cyan in that order.
		tiles.New(4, 10, 10);
		Graphics g = tiles.tileImages.getGraphics();
		Color[] colors = { Color.yellow, Color.blue, Color.magenta, Color.cyan };
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			g.fillRect(i * 10, 0, 10, 10);
		}
		MapModel map = new MapModel(8, 6);
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 8; x++)
				map.SetTile(x, y, (x + y) % 4);
		// SaveTiles and SaveMap are private, so reflection is used to write the files that the
		// program loads.
		Method save = TileModel.class.getDeclaredMethod("SaveTiles", String.class);
		save.setAccessible(true);
		save.invoke(tiles, new File(folder.getRoot(), "world.til").getPath());
		save = MapModel.class.getDeclaredMethod("SaveMap", String.class);
		save.setAccessible(true);
		save.invoke(map, new File(folder.getRoot(), "world.map").getPath());

		start(sub("MAPLOAD \"world.map\", \"world.til\"\nCLS\nSETVIEWPORT 20, 20, 60, 40\nMAPMOVETO 15, 5\n"
			+ "PRINT STR$(MAPNX()) + \" \" + STR$(MAPNY()) + \" \" + STR$(MAPWIDTH()) + \" \" + STR$(MAPHEIGHT())\n"
			+ "PRINT STR$(MAPGETCELL(7, 4)) + \" \" + STR$(MAPX(25)) + \" \" + STR$(MAPY(20))\n"
			+ "MAPSETCELL 2, 0, 0\nREPAINT\n"));
		// 8x6 cells of 10 pixels give 80x60; screen x 25 lies 5 into the viewport, plus the scroll
		// of 15 makes 20, cell 2, and screen y 20 plus 5 makes cell 0.
		assertEquals("8 6 80 60\n3 2 0\n", finish());
		BufferedImage image = screen();
		// Screen 20,20 shows map pixel 15,5, cell 1,0, blue; 25,20 is cell 2,0, set to yellow;
		// 79,59 is map 74,44, cell 7,4, cyan; 19,19 and 80,40 lie outside the viewport.
		assertPixel(Color.blue, image, 20, 20);
		assertPixel(Color.yellow, image, 25, 20);
		assertPixel(Color.cyan, image, 79, 59);
		assertPixel(Color.white, image, 19, 19);
		assertPixel(Color.white, image, 80, 40);
	}

	@Test
	public void drawsNoMapLoadedWithoutTiles() throws Exception
	{
		Method save = MapModel.class.getDeclaredMethod("SaveMap", String.class);
		save.setAccessible(true);
		save.invoke(new MapModel(8, 6), new File(folder.getRoot(), "world.map").getPath());
		start(sub("MAPLOAD \"world.map\", \"\"\nCLS\nSETVIEWPORT 20, 20, 60, 40\nPRINT STR$(MAPNX())\nREPAINT\n"));
		assertEquals("8\n", finish());
		// With no tile file the viewport stays white after CLS, even though the map's 8 columns
		// are still loaded.
		assertPixel(Color.white, screen(), 30, 30);
	}

	@Test
	public void readsDateAndTime() throws Exception
	{
		start(sub("T# = TIME()\nPRINT STR$(T#)\n"
			+ "PRINT STR$(YEAR(T#)) + \" \" + STR$(MONTH(T#)) + \" \" + STR$(DAY(T#)) + \" \" + STR$(HOUR(T#))"
			+ " + \" \" + STR$(MINUTE(T#)) + \" \" + STR$(SECOND(T#)) + \" \" + STR$(MILLISECOND(T#))\n"));
		String[] lines = finish().split("\n");
		long time = Long.parseLong(lines[0]);
		// TIME is compared with the host clock in milliseconds, allowing one minute of drift.
		assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// MONTH counts from 1 while Calendar.MONTH counts from 0, hence the +1; both sides use the
		// default time zone.
		assertEquals(c.get(Calendar.YEAR) + " " + (c.get(Calendar.MONTH) + 1) + " " + c.get(Calendar.DAY_OF_MONTH) + " "
			+ c.get(Calendar.HOUR_OF_DAY) + " " + c.get(Calendar.MINUTE) + " " + c.get(Calendar.SECOND) + " "
			+ c.get(Calendar.MILLISECOND), lines[1]);
	}

	@Test
	public void setsAndGetsProperties() throws Exception
	{
		start(sub("SETPROPERTY \"level\", \"7\"\nGETPROPERTY \"level\", V$\nPRINT V$\n"
			+ "GETPROPERTY \"java.version\", V$\nPRINT V$\nGETPROPERTY \"unset\", V$\nPRINT \"[\" + V$ + \"]\"\n"));
		// An unset property comes back as an empty string, and java.version comes back with the
		// host's value.
		assertEquals("7\n" + System.getProperty("java.version") + "\n[]\n", finish());
	}

	@Test
	public void writesAndReadsLocalFile() throws Exception
	{
		String name = new File(folder.getRoot(), "data.bin").getPath();
		start(sub("OPEN #1, \"" + name + "\", \"OUTPUT\"\nPUT #1, 65\nPRINT #1, 1234\nPRINT #1, \"hello\"\n"
			+ "NOTE #1, P%\nCLOSE #1\n"
			+ "OPEN #2, \"" + name + "\", \"INPUT\"\nPOINT #2, 1\nINPUT #2, B%\nINPUT #2, S$\nPOINT #2, 0\nGET #2, A%\nCLOSE #2\n"
			+ "PRINT STR$(P%) + \" \" + STR$(A%) + \" \" + STR$(B%) + \" \" + S$\n"));
		// PUT writes 1 byte, PRINT # an int as 4 bytes and the string as a 2-byte length plus 5
		// bytes, so NOTE reports 1+4+7 = 12, and POINT 1 skips the byte before reading 1234.
		assertEquals("12 65 1234 hello\n", finish());
		DataInputStream in = new DataInputStream(new FileInputStream(name));
		assertEquals(65, in.readByte());
		assertEquals(1234, in.readInt());
		assertEquals("hello", in.readUTF());
		in.close();
	}

	@Test
	public void playsAudioClipFromHost() throws Exception
	{
		// 800 zero bytes at 8000 Hz, 8-bit mono, make a tenth of a second of silence written as an
		// AU file.
		byte[] samples = new byte[800];
		AudioFormat format = new AudioFormat(8000, 8, 1, true, true);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
			AudioFileFormat.Type.AU, new File(folder.getRoot(), "beep.au"));
		start(sub("PLAYAU \"beep.au\"\nPRINT \"played\"\n"));
		assertEquals("played\n", finish());
	}

	@Test
	public void trapsPlugInErrors() throws Exception
	{
		start(sub("TRAP T1\nPLAYAU \"missing.au\"\nPRINT \"not reached\"\nT1:\nPRINT STR$(ERR())\n"
			+ "TRAP T2\nI% = SELECT(\"Pick\", \"a,b\")\nT2:\nPRINT STR$(ERR())\n"));
		// The missing clip traps with 1028 and the SELECT call with 1280; each PRINT runs at the
		// label that its TRAP named.
		assertEquals("1028\n1280\n", finish());
	}

	@Test
	public void printsUntrappedErrorNumber() throws Exception
	{
		start(sub("SPRITEMOVE \"none\", 1, 1\nPRINT \"not reached\"\n"));
		// Without a TRAP the error stops the program, and the applet prints its number under its
		// own prefix: 256 for the unknown sprite.
		assertEquals("VMError: 256\n", finish());
	}
}
