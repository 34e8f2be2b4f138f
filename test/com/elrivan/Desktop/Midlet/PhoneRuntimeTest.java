/*
 * Runs short BASIC programs, compiled by BasicTestSupport, on a BytecodeInterpreter whose first
 * filter takes call 1 (PRINT) and collects the printed lines, followed by the plug-ins under test.
 * A static setup replaces MicroEmulator's record store manager and emulator with dynamic proxies,
 * so every test in the class shares one in-memory map of stores. Tests that show screens first
 * build a headless device of proxies that answers each text box or list as soon as it gets a
 * listener. The HTTP test registers a java.net connector for a local server and unregisters it
 * afterwards. errors() turns statements into a program that prints their ERR() numbers in order.
 */
package com.elrivan.Desktop.Midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;
import org.microemu.util.RecordStoreImpl;

import com.elrivan.Desktop.BasicTestSupport;
import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.sun.net.httpserver.HttpServer;

/**
 * The phone runtime's plug-ins on the phone VM, with MicroEmulator's MIDP classes: record stores
 * kept in memory, HTTP through java.net. Programs are compiled from BASIC text.
 */
public class PhoneRuntimeTest
{
	/**
	 * The cast is sound because the proxy implements exactly the one interface passed in, and the
	 * handler receives every call made on it.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return (T) Proxy.newProxyInstance(PhoneRuntimeTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** MicroEmulator's record stores, held in memory for the whole test class. */
	@BeforeClass
	public static void recordStoresInMemory()
	{
		// Keyed by store name and kept across tests, so a store made in one test, such as "raw",
		// is found again by name when a program opens it.
		final Map<String, RecordStoreImpl> stores = new HashMap<String, RecordStoreImpl>();
		// A one-element array lets the handler below pass the manager proxy to each new
		// RecordStoreImpl, although the proxy is still being assigned when the lambda is written.
		final RecordStoreManager[] manager = new RecordStoreManager[1];
		// getSizeAvailable reports 1 << 20 = 1048576 bytes; every other method except
		// openRecordStore returns null and does nothing.
		manager[0] = proxy(RecordStoreManager.class, (p, method, args) -> {
			if (method.getName().equals("getSizeAvailable"))
				return 1 << 20;
			if (!method.getName().equals("openRecordStore"))
				return null;
			RecordStoreImpl store = stores.get(args[0]);
			if (store == null) {
				// args[1] is the create flag, so opening an unknown name without it fails with
				// RecordStoreNotFoundException instead of making an empty store.
				if (!(Boolean) args[1])
					throw new RecordStoreNotFoundException((String) args[0]);
				store = new RecordStoreImpl(manager[0], (String) args[0]);
				stores.put((String) args[0], store);
			}
			// The store is marked open each time it is handed out, so a store closed by CLOSE can
			// be opened again by a later OPEN.
			store.setOpen(true);
			return store;
		});
		// The emulator answers only getRecordStoreManager, which routes the record stores the MIDP
		// classes open to the map above.
		MIDletBridge.setMicroEmulator(proxy(MicroEmulator.class,
			(p, method, args) -> method.getName().equals("getRecordStoreManager") ? manager[0] : null));
	}

	/** Runs the program with the plug-ins after a PRINT that collects its lines. */
	private static String run(String program, Filter... plugIns) throws Exception
	{
		final StringBuffer out = new StringBuffer();
		// Slot 0 is the PRINT catcher; it returns false for any other call number, so those calls
		// can reach the plug-ins copied in after it.
		Filter[] filters = new Filter[plugIns.length + 1];
		filters[0] = (vm, call) -> {
			if (call != 1)
				return false;
			// Pops the printed value by decrementing objTop before reading it.
			out.append(vm.objStack[--vm.objTop]).append('\n');
			return true;
		};
		System.arraycopy(plugIns, 0, filters, 1, plugIns.length);
		new BytecodeInterpreter(filters, BasicTestSupport.compile(program, false, false)).run(false);
		return out.toString();
	}

	/** Each statement runs under its own TRAP; the error numbers are printed in order. */
	private static String errors(String... statements)
	{
		// E$ starts empty so the first ERR() is appended to nothing; each statement i gets "TRAP
		// Li" before it and the label Li after it, so a failing statement jumps straight to the
		// line that appends its number and a space. One statement that raises error 5 yields "5
		// \n".
		StringBuffer program = new StringBuffer("SUB MAIN\nE$ = \"\"\n");
		for (int i = 0; i < statements.length; i++)
			program.append("TRAP L" + i + "\n" + statements[i] + "\nL" + i + ":\nE$ = E$ + STR$(ERR()) + \" \"\n");
		return program.append("PRINT E$\nENDSUB\n").toString();
	}

	@Test
	public void fileWrittenToARecordStoreReadsBack() throws Exception
	{
		// 100000 * 100000 = 10000000000 exceeds the int range, so the file also holds a number
		// that only fits in a long.
		String program = "SUB MAIN\nL# = 100000\nL# = L# * L#\n"
			+ "OPEN #1, \"data\", \"OUTPUT\"\nPUT #1, 200\nPRINT #1, 123456\nPRINT #1, L#\nPRINT #1, \"hello\"\n"
			+ "NOTE #1, P%\nCLOSE #1\n"
			+ "OPEN #1, \"data\", \"INPUT\"\nGET #1, B%\nINPUT #1, I%\nINPUT #1, M#\nINPUT #1, S$\n"
			+ "POINT #1, 0\nGET #1, C%\nCLOSE #1\n"
			+ "PRINT STR$(B%) + \" \" + STR$(I%) + \" \" + STR$(M#) + \" \" + S$ + \" \" + STR$(P%) + \" \" + STR$(C%)\n"
			+ "ENDSUB\n";
		// POINT #1, 0 rewinds the stream, so the last GET reads the first byte, 200, again.
		assertEquals("200 123456 10000000000 hello 20 200\n", run(program, new IOPlugIn()));
	}

	@Test
	public void fileErrors() throws Exception
	{
		// The expected numbers match the statements in order. Streams stay open between
		// statements: the first OPEN in statement six succeeds and only the second fails (514), so
		// statement seven does a GET on stream 1 while it is open for OUTPUT (512). Streams 10
		// here and -1 below both give 513.
		assertEquals("516 513 517 517 515 514 512 \n", run(errors(
			"OPEN #1, \"f\", \"APPEND\"",
			"OPEN #10, \"f\", \"OUTPUT\"",
			"OPEN #1, \"missing\", \"INPUT\"",
			"OPEN #1, \"jar:missing\", \"INPUT\"",
			"GET #2, X%",
			"OPEN #1, \"f\", \"OUTPUT\"\nOPEN #1, \"f\", \"OUTPUT\"",
			"GET #1, X%"), new IOPlugIn()));
	}

	/**
	 * Stream 1, opened in the first statement, stays open through the five statements after it;
	 * CLOSE #1 then succeeds, so 513 comes from CLOSE #10.
	 */
	@Test
	public void jarResourceStreamsAndStreamNumbers() throws Exception
	{
		// A stream opened from the JAR can be read only: no position, no writing.
		assertEquals("518 518 512 512 512 512 513 513 \n", run(errors(
			"OPEN #1, \"jar:com/elrivan/Desktop/Midlet/PhoneRuntimeTest.class\", \"INPUT\"\nNOTE #1, P%",
			"POINT #1, 0",
			"PUT #1, 1",
			"PRINT #1, 1",
			"L# = 1\nPRINT #1, L#",
			"PRINT #1, \"s\"",
			"CLOSE #1\nCLOSE #10",
			"CLOSE #-1"), new IOPlugIn()));
	}

	@Test
	public void storeWithoutHeaderKeepsPositionsAndWrites() throws Exception
	{
		// A store made elsewhere: one record, no header.
		RecordStore store = RecordStore.openRecordStore("raw", true);
		// Twelve bytes, 10 through 21, in record 1.
		store.addRecord(new byte[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 }, 0, 12);
		store.closeRecordStore();
		// OPEN for OUTPUT keeps the existing bytes and starts at 0. POINT 1 followed by GET reads
		// 11, which moves the position to 2, so PUT writes 99 over the third byte, and the second
		// OPEN reads it back from position 2.
		String program = "SUB MAIN\nOPEN #1, \"raw\", \"OUTPUT\"\nNOTE #1, P%\nPOINT #1, 1\nGET #1, A%\nPUT #1, 99\nCLOSE #1\n"
			+ "OPEN #1, \"raw\", \"INPUT\"\nPOINT #1, 2\nGET #1, B%\nCLOSE #1\n"
			+ "PRINT STR$(P%) + \" \" + STR$(A%) + \" \" + STR$(B%)\nENDSUB\n";
		assertEquals("0 11 99\n", run(program, new IOPlugIn()));
	}

	@Test
	public void mapWithoutTilesPaints() throws Exception
	{
		// A 2 x 1 map resource, loaded with no tile set and no grid size before it.
		File file = new File(new File(PhoneRuntimeTest.class.getResource("PhoneRuntimeTest.class").toURI()).getParentFile(), "test.map");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// A header int, then width 2 and height 1, then one tile byte per cell in row order.
		out.writeInt(0x4D415000);
		out.writeInt(2);
		out.writeInt(1);
		out.write(new byte[] { 1, 2 });
		out.close();
		try {
			TileMap map = new TileMap();
			map.loadMap("com/elrivan/Desktop/Midlet/test.map", "");
			// A zero-sized clip and a drawImage that draws nothing, so the test only checks that
			// paint runs with no tile set loaded.
			map.paint(new Graphics() {
				public void drawImage(Image image, int x, int y, int anchor) {}
				public int getClipX() { return 0; }
				public int getClipY() { return 0; }
				public int getClipWidth() { return 0; }
				public int getClipHeight() { return 0; }
				public void setClip(int x, int y, int width, int height) {}
			});
			// Column 1, row 0 is the second tile byte, 2.
			assertEquals(2, map.getTile(1, 0));
		} finally {
			// Deleted in finally so the resource is removed even when an assertion fails.
			file.delete();
		}
	}

	/**
	 * A device whose screens and commands do nothing, with an event queue that is never run. The
	 * user answers a text box or list at once, as soon as it has a listener.
	 */
	private static Object device(Class<?> type, final Displayable screen)
	{
		// Each call on an interface-typed result gets another such proxy; the proxy made for
		// createTextBoxUI or createListUI keeps its Displayable and, when a listener is set, fires
		// SELECT_COMMAND on it at once. EventDispatcher gets a real instance that nothing starts;
		// boolean results are false, int results 0 and all others null.
		return proxy(type, (p, method, args) -> {
			if (screen != null && method.getName().equals("setCommandListener") && args[0] != null)
				((CommandListener) args[0]).commandAction(List.SELECT_COMMAND, screen);
			Class<?> result = method.getReturnType();
			if (result == EventDispatcher.class)
				return new EventDispatcher();
			if (result.isInterface())
				return device(result, method.getName().matches("create(TextBox|List)UI") ? (Displayable) args[0] : null);
			return result == boolean.class ? (Object) false : result == int.class ? (Object) 0 : null;
		});
	}

	private static void headlessDisplay() throws Exception
	{
		// The device is set before the Display instance is built below.
		DeviceFactory.setDevice((Device) device(Device.class, null));
		// Alert's commands are made as it loads, ahead of the factory that makes them.
		Class.forName("javax.microedition.lcdui.Alert");
		// Display's no-argument constructor is not public, so reflection builds it; Midlet.display
		// and Midlet.engine are static and shared with later tests.
		Constructor<Display> display = Display.class.getDeclaredConstructor();
		display.setAccessible(true);
		Midlet.display = display.newInstance();
		Midlet.engine = new TileMap();
	}

	@Test(timeout = 30000)
	public void formCommandPressedBeforeTheWaitIsSeen() throws Exception
	{
		headlessDisplay();
		final FormsPlugIn forms = new FormsPlugIn();
		// The user presses the command as the form is shown, before the VM thread waits.
		Filter press = (vm, call) -> {
			// press precedes forms in the filter list and returns false, so the Go command is
			// delivered during call 130, before FormsPlugIn handles that same call.
			if (call == 130)
				forms.commandAction(new Command("Go", Command.SCREEN, 1), null);
			return false;
		};
		assertEquals("Go\n", run("SUB MAIN\nFORM_BEGIN \"t\", \"\"\nCOMMAND \"Go\", 1\nFORM_END\nPRINT FORM_GETCOMMAND(0)\nENDSUB\n",
			press, forms));
	}

	@Test(timeout = 30000)
	public void inputAndSelectAnsweredBeforeTheWaitAreSeen() throws Exception
	{
		headlessDisplay();
		// Both the INPUT box and the SELECT list are answered at setCommandListener, before the VM
		// waits; the timeout fails the test if either answer is missed.
		assertEquals("ok\n", run("SUB MAIN\nINPUT \"Name\", A$\nS% = SELECT(\"t\", \"a,b\")\nPRINT \"ok\"\nENDSUB\n", new CorePlugIn()));
	}

	@Test(timeout = 30000)
	public void resumeAfterPauseStartsNoSecondRun() throws Exception
	{
		// entered counts runs that reached PRINT; go holds each such run inside PRINT until
		// finally releases it.
		final Semaphore entered = new Semaphore(0);
		final Semaphore go = new Semaphore(0);
		Filter print = (vm, call) -> {
			if (call != 1)
				return false;
			// Pops the printed string without recording it.
			vm.objTop--;
			entered.release();
			go.acquireUninterruptibly();
			return true;
		};
		Midlet midlet = new Midlet();
		// The private runtime field is replaced with an interpreter for a program that only
		// PRINTs.
		Field runtime = Midlet.class.getDeclaredField("runtime");
		runtime.setAccessible(true);
		runtime.set(midlet, new BytecodeInterpreter(new Filter[] { print },
			BasicTestSupport.compile("SUB MAIN\nPRINT \"run\"\nENDSUB\n", false, false)));
		// Set only for this test and reset in finally.
		VservManager.startMainApp = true;
		try {
			midlet.startMainApp();
			assertTrue(entered.tryAcquire(20, TimeUnit.SECONDS));
			// MIDP calls startApp again when a paused MIDlet is resumed.
			midlet.pauseApp();
			midlet.startApp();
			assertFalse("a second run started", entered.tryAcquire(2, TimeUnit.SECONDS));
		} finally {
			VservManager.startMainApp = false;
			// Two permits free the blocked run and, if one started, a second run as well, so no VM
			// thread stays blocked after the test.
			go.release(2);
		}
	}

	@Test
	public void httpGetAndPostReachALocalServer() throws Exception
	{
		final StringBuffer seen = new StringBuffer();
		// Port 0 lets the system pick a free port. The handler records method, URI and body
		// length, and replies "ok:" plus the body from its third byte on: the 6-byte POST body
		// gives "ok:sent", of which the program reads the first four bytes, "ok:s".
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			seen.append(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.length + "\n");
			byte[] reply = ("ok:" + (body.length > 2 ? new String(body, 2, body.length - 2) : "")).getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// The phone's HTTP connections, made with java.net as MicroEmulator makes them.
		ConnectorDelegate http = proxy(ConnectorDelegate.class, (p, method, args) -> {
			// Each OPEN makes its own HttpURLConnection. The inner proxy forwards only the
			// HttpConnection methods listed; any other call throws, so a call the plug-in was not
			// expected to make fails the test.
			final HttpURLConnection connection = (HttpURLConnection) new URL((String) args[0]).openConnection();
			return proxy(HttpConnection.class, (q, call, values) -> {
				switch (call.getName()) {
				case "setRequestMethod": connection.setRequestMethod((String) values[0]); return null;
				case "getRequestMethod": return connection.getRequestMethod();
				case "setRequestProperty": connection.setRequestProperty((String) values[0], (String) values[1]); return null;
				// java.net allows getOutputStream only after setDoOutput(true).
				case "openOutputStream": connection.setDoOutput(true); return connection.getOutputStream();
				case "openInputStream": return connection.getInputStream();
				case "close": connection.disconnect(); return null;
				default: throw new UnsupportedOperationException(call.getName());
				}
			});
		});
		ImplFactory.registerGCF("http", http);
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			String program = "SUB MAIN\nOPEN #1, \"" + base + "/get\", \"INPUT\"\nGET #1, A%\nGET #1, B%\nCLOSE #1\n"
				+ "OPEN #2, \"" + base + "/post\", \"OUTPUT\"\nPRINT #2, \"sent\"\nGET #2, C%\nGET #2, D%\nGET #2, E%\nGET #2, F%\nCLOSE #2\n"
				+ "PRINT CHR$(A%) + CHR$(B%) + \" \" + CHR$(C%) + CHR$(D%) + CHR$(E%) + CHR$(F%)\nENDSUB\n";
			assertEquals("ok ok:s\n", run(program, new NetworkIOPlugIn(), new CorePlugIn()));
			// GET sent no body, while PRINT #2, "sent" reached the server as 6 bytes.
			assertEquals("GET /get 0\nPOST /post 6\n", seen.toString());
		} finally {
			ImplFactory.unregistedGCF("http", http);
			server.stop(0);
		}
	}

	@Test
	public void propertiesAndStringCalls() throws Exception
	{
		String program = "SUB MAIN\nSETPROPERTY \"k\", \"v1\"\nGETPROPERTY \"k\", A$\nGETPROPERTY \"none\", B$\n"
			+ "PRINT A$ + \"|\" + B$ + \"|\" + LEFT$(\"hello\", 2) + MID$(\"hello\", 2, 3) + RIGHT$(\"hello\", 2)\nENDSUB\n";
		// GETPROPERTY of an unset key gives an empty string. MID$("hello", 2, 3) is "ell", so its
		// start counts from 1, and LEFT$ and RIGHT$ add "he" and "lo".
		assertEquals("v1||heelllo\n", run(program, new CorePlugIn()));
		// A MID$ start past the end of "abc" raises error 5.
		assertEquals("5 \n", run(errors("A$ = MID$(\"abc\", 9, 1)"), new CorePlugIn()));
	}

	@Test
	public void standardSoundRaisesItsErrors() throws Exception
	{
		String[] calls = { "PLAYTONE 440, 100", "PLAYOTT \"none.ott\"", "PLAYWAV \"none.wav\"", "PLAYAU \"a.au\"", "VIBRATE 1, 10" };
		// Each sound statement raises its own number: 1024 through 1027 for the four play calls,
		// 12 for VIBRATE.
		assertEquals("1024 1025 1026 1027 12 \n", run(errors(calls), new J2ME_Sound()));
	}

	@Test
	public void formCallsOutOfOrder() throws Exception
	{
		Midlet.engine = new TileMap();
		// ALERT with 9 gives 768, FORM_END with no FORM_BEGIN gives 770, and FORM_GETINT with no
		// form gives 773.
		assertEquals("768 770 773 \n", run(errors("ALERT \"t\", \"m\", \"\", 9, 0", "FORM_END", "X% = FORM_GETINT(0)"),
			new FormsPlugIn()));
	}
}
