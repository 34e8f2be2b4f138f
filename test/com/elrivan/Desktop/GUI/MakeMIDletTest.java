/*
 * Each test writes a workspace folder (a program, the first bytes of a PNG and of a WAV file) and
 * a binary .mbw that names them, then loads it into the static MainFrame.workspace. It then calls
 * MainFrame's private MakeMIDletJAR and MakeMIDletJAD by reflection, where the assertions show
 * that 1 gives the Nokia build and 0 the Standard one. Read unpacks the JAR bytes into a map of
 * entries and decodes Modules.dat, so the assertions can name classes and modules directly. The
 * last test writes the JAR and JAD to disk and runs them in a separate MicroEmulator process
 * against a local HTTP server. The after-hook clears the static workspace so that no test sees
 * another's.
 */
package com.elrivan.Desktop.GUI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Build > Build MIDlet: the JAR that MakeMIDletJAR makes from the /Midlet.jar template for a
 * workspace, and the JAD that goes with it. Needs a display (xvfb-run in CI); nothing is shown.
 */
public class MakeMIDletTest
{
	/**
	 * A new folder for each test, into which Open writes the program, resources and .mbw.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each line uses a different feature (a picture, a form, a file and a sound), so the module
	 * list shows which plug-in the builder adds for each one.
	 */
	private static final String PROGRAM = "SUB MAIN\nGELLOAD \"ball\", \"ball.png\"\nFORM_BEGIN \"t\", \"\"\n"
		+ "OPEN #1, \"f\", \"OUTPUT\"\nPLAYWAV \"beep.wav\"\nENDSUB\n";

	@After
	public void closeWorkspace()
	{
		// The workspace is static on MainFrame; clearing it keeps a loaded workspace from reaching
		// later tests.
		MainFrame.workspace = null;
	}

	/** A saved workspace (.mbw) holding PROGRAM, a PNG and a WAV file. */
	private Workspace Open(boolean network) throws Exception
	{
		return Open(network, PROGRAM);
	}

	/** With more files of the folder named after the three. */
	private Workspace Open(boolean network, String program, String... more) throws Exception
	{
		File dir = folder.getRoot();
		// Written in the platform's default charset; the program text is plain ASCII.
		Files.write(new File(dir, "game.mb2").toPath(), program.getBytes());
		// Only the first four bytes of a PNG; the builder copies .png files unchanged, so no whole
		// image is needed.
		Files.write(new File(dir, "ball.png").toPath(), new byte[] { (byte)0x89, 'P', 'N', 'G' });
		// Five bytes, so the length the builder puts in front of a .wav file reads 0, 5.
		Files.write(new File(dir, "beep.wav").toPath(), new byte[] { 'R', 'I', 'F', 'F', 1 });
		File mbw = new File(dir, "game.mbw");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(mbw));
		// The header int that Workspace.Load checks before it reads the rest.
		out.writeInt(0x4d425701);
		// Five strings in a fixed order; the first, "Game", appears as the MIDlet name in the
		// manifest's MIDlet-1.
		for (String s : new String[] { "Game", "A game", "1.0", "Me", "" })
			out.writeUTF(s);
		// The networking flag, which selects NetworkIOPlugIn in the Standard build; the next flag
		// and the four empty strings stay false and empty.
		out.writeBoolean(network);
		out.writeBoolean(false);
		for (int i = 0; i < 4; i++)
			out.writeUTF("");
		// Two ints in the slot where the simulator test writes its phone's width and height.
		out.writeInt(176);
		out.writeInt(208);
		// The three files written above come first; any extra names in more must already exist in
		// the folder, as tune.ott does.
		List<String> names = new ArrayList<String>(Arrays.asList("game.mb2", "ball.png", "beep.wav"));
		names.addAll(Arrays.asList(more));
		// Each file entry is its name followed by four ints, all zero here.
		for (String name : names) {
			out.writeUTF(name);
			for (int i = 0; i < 4; i++)
				out.writeInt(0);
		}
		out.close();
		Workspace workspace = new Workspace();
		// A file that Load rejects stops the test here rather than letting it build from an empty
		// workspace.
		assertTrue(workspace.Load(mbw.getPath()));
		return workspace;
	}

	/**
	 * getDeclaredMethod matches the exact parameter types, so primitive parameters need int.class
	 * and not Integer.class. An exception thrown by the method arrives wrapped in
	 * InvocationTargetException.
	 */
	private static Object Call(MainFrame frame, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method = MainFrame.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(frame, args);
	}

	/** The JAR's entries by name; Modules.dat's canvas and sorted module names under "canvas" and "modules". */
	private static Map<String, Object> Read(byte[] jar) throws Exception
	{
		Map<String, Object> entries = new HashMap<String, Object>();
		// JarInputStream takes the manifest out of the entry stream, so it is read with
		// getManifest and the loop sees only the other entries.
		JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar));
		entries.put("manifest", in.getManifest().getMainAttributes());
		for (JarEntry entry; (entry = in.getNextJarEntry()) != null;)
			entries.put(entry.getName(), in.readAllBytes());
		// Modules.dat as read here: a UTF canvas class name, an int count, then that many UTF
		// class names that begin with the package prefix the substring strips. Sorting makes the
		// comparison independent of the order the builder used.
		DataInputStream modules = new DataInputStream(new ByteArrayInputStream((byte[]) entries.get("Modules.dat")));
		entries.put("canvas", modules.readUTF());
		String[] names = new String[modules.readInt()];
		for (int i = 0; i < names.length; i++)
			names[i] = modules.readUTF().substring("com.elrivan.Desktop.Midlet.".length());
		Arrays.sort(names);
		entries.put("modules", names);
		return entries;
	}

	@Test
	public void nokiaAndStandardBuildsTakeTheClassesTheProgramNeeds() throws Exception
	{
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		MainFrame frame = constructor.newInstance();
		Class<?>[] jarTypes = { int.class };

		MainFrame.workspace = Open(false);
		// Build type 1, which the assertions below show to be the Nokia build.
		byte[] nokia = (byte[]) Call(frame, "MakeMIDletJAR", jarTypes, 1);
		Map<String, Object> jar = Read(nokia);
		assertEquals("Game,,com.elrivan.Desktop.Midlet.Midlet", ((java.util.jar.Attributes) jar.get("manifest")).getValue("MIDlet-1"));
		assertEquals("MIDP-1.0", ((java.util.jar.Attributes) jar.get("manifest")).getValue("MicroEdition-Profile"));
		assertEquals("com.elrivan.Desktop.Midlet.Nokia_Canvas", jar.get("canvas"));
		assertArrayEquals(new String[] { "CorePlugIn", "FormsPlugIn", "IOPlugIn", "Nokia_Sound" }, (String[]) jar.get("modules"));
		// The classes asserted present and absent show what the Nokia build packs and what it
		// leaves out, including the platform's own FullCanvas class.
		assertTrue(jar.containsKey("com/elrivan/Desktop/Midlet/RandomAccessFile.class"));
		assertTrue(jar.containsKey("com/elrivan/Desktop/Midlet/VservManager.class"));
		assertFalse(jar.containsKey("com/elrivan/Desktop/Midlet/J2ME_Canvas.class"));
		assertFalse(jar.containsKey("com/elrivan/Desktop/Midlet/J2ME_Sound.class"));
		assertFalse(jar.containsKey("com/elrivan/Desktop/Midlet/NetworkIOPlugIn.class"));
		assertFalse(jar.containsKey("com/nokia/mid/ui/FullCanvas.class"));
		// Must be present and non-empty; its content is not checked here.
		assertTrue(((byte[]) jar.get("Autorun.bas")).length > 0);
		// The class rewriter of MicroEmulator reads class files up to Java 8 (major version 52).
		assertEquals(52, ((byte[]) jar.get("com/elrivan/Desktop/Midlet/Midlet.class"))[7]);
		// A .wav file goes in after its two-byte length; a .png file as it is.
		assertArrayEquals(new byte[] { 0, 5, 'R', 'I', 'F', 'F', 1 }, (byte[]) jar.get("beep.wav"));
		assertArrayEquals(new byte[] { (byte)0x89, 'P', 'N', 'G' }, (byte[]) jar.get("ball.png"));

		// The JAD is made from the finished JAR bytes, so MIDlet-Jar-Size can state their exact
		// length; MIDlet-Jar-URL is the name passed in.
		String jad = new String((byte[]) Call(frame, "MakeMIDletJAD", new Class<?>[] { int.class, String.class, byte[].class },
			1, "Game-Nokia.jar", nokia));
		assertTrue(jad.contains("MIDlet-Jar-URL: Game-Nokia.jar\n"));
		assertTrue(jad.contains("MIDlet-Jar-Size: " + nokia.length + "\n"));

		// With networking the network plug-in serves files too; IOPlugIn comes along as its base.
		MainFrame.workspace = Open(true);
		// Build type 0, the Standard build, this time from a workspace with networking on.
		jar = Read((byte[]) Call(frame, "MakeMIDletJAR", jarTypes, 0));
		assertEquals("com.elrivan.Desktop.Midlet.J2ME_Canvas", jar.get("canvas"));
		assertArrayEquals(new String[] { "CorePlugIn", "FormsPlugIn", "J2ME_Sound", "NetworkIOPlugIn" }, (String[]) jar.get("modules"));
		assertTrue(jar.containsKey("com/elrivan/Desktop/Midlet/IOPlugIn.class"));
		assertFalse(jar.containsKey("com/elrivan/Desktop/Midlet/Nokia_Canvas.class"));
		assertFalse(jar.containsKey("com/elrivan/Desktop/Midlet/Nokia_Sound.class"));
	}

	/**
	 * A ring tone file that is not one is named in a message and left out; the rest of the JAR is
	 * made.
	 */
	@Test(timeout = 20000)
	public void aRingToneThatIsNotOneIsLeftOut() throws Exception
	{
		// MakeMIDletJAR is an instance method, so a frame is built here as in the other tests.
		Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		MainFrame frame = constructor.newInstance();
		// Text that is not ring tone data, added to the workspace as an extra file.
		Files.write(new File(folder.getRoot(), "tune.ott").toPath(), "not a ring tone".getBytes());
		MainFrame.workspace = Open(false, PROGRAM, "tune.ott");
		byte[][] made = new byte[1][];
		// The build runs on its own thread because the message it shows waits for an answer, which
		// the test thread gives. made[0] carries the JAR back; an exception on that thread leaves
		// it null, and Read then fails.
		Thread build = new Thread(() -> {
			try {
				made[0] = (byte[]) Call(frame, "MakeMIDletJAR", new Class<?>[] { int.class }, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		build.start();
		JOptionPane pane = WorkspaceTest.ShownMessage();
		assertTrue(pane.getMessage().toString().endsWith("tune.ott doesn't contain Nokia OTT Ring Tone Data"));
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		// Waits at most ten seconds, within the test's twenty-second timeout.
		build.join(10000);
		Map<String, Object> jar = Read(made[0]);
		// The bad ring tone is left out while the other resources are still packed.
		assertFalse(jar.containsKey("tune.ott"));
		assertArrayEquals(new byte[] { (byte)0x89, 'P', 'N', 'G' }, (byte[]) jar.get("ball.png"));
	}

	/**
	 * A Standard build, run by MicroEmulator without a display: after the unregistered countdown
	 * the program fetches a page from a server on this machine, and the MIDlet ends.
	 */
	@Test(timeout = 180000)
	public void builtMidletRunsInMicroEmulator() throws Exception
	{
		// Synchronized because the server's handler thread adds to it while the test thread reads
		// it at the end.
		final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system pick a free port, read back below for the program's URL; a
		// backlog of 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			// The declared length of 2 matches the two bytes written, and GET #1 reads from them.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write(new byte[] { 'o', 'k' });
			exchange.close();
		});
		server.start();
		try {
			Constructor<MainFrame> constructor = MainFrame.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			MainFrame frame = constructor.newInstance();
			// Networking on, so the Standard build takes NetworkIOPlugIn for the http URL the
			// program opens.
			MainFrame.workspace = Open(true, "SUB MAIN\nOPEN #1, \"http://127.0.0.1:" + server.getAddress().getPort()
				+ "/started\", \"INPUT\"\nGET #1, A%\nCLOSE #1\nENDSUB\n");
			byte[] jar = (byte[]) Call(frame, "MakeMIDletJAR", new Class<?>[] { int.class }, 0);
			byte[] jad = (byte[]) Call(frame, "MakeMIDletJAD", new Class<?>[] { int.class, String.class, byte[].class },
				0, "Game-J2ME.jar", jar);
			Files.write(new File(folder.getRoot(), "Game-J2ME.jar").toPath(), jar);
			File jadFile = new File(folder.getRoot(), "Game-J2ME.jad");
			Files.write(jadFile.toPath(), jad);

			// Only the MicroEmulator and ASM jars from this JVM's class path go to the child
			// process; the MIDlet's own classes come from the JAR.
			StringBuilder classpath = new StringBuilder();
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
				if (entry.contains("microemu") || entry.contains("asm-3.1"))
					classpath.append(entry).append(File.pathSeparator);
			// Runs the same Java as the test, with user.home inside the temporary folder so
			// anything the emulator writes there is removed with it. Its output goes to
			// emulator.log.
			Process emulator = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + folder.getRoot(), "-cp", classpath.toString(),
				"org.microemu.app.Headless", "--rms", "memory", "--quit", jadFile.getPath())
				.redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "emulator.log")).start();
			// waitFor returns false if the process is still running after 150 seconds, which is
			// within the test's 180-second timeout.
			assertTrue("the MIDlet ends", emulator.waitFor(150, TimeUnit.SECONDS));
			// Exactly one request, the GET from the program's OPEN, proves the MIDlet ran that
			// far.
			assertEquals(Arrays.asList("GET /started"), requests);
		} finally {
			// Stops the server whatever happened; 0 means no wait for open exchanges.
			server.stop(0);
		}
	}
}
