package com.elrivan.Desktop.Applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Example host that does a browser's part for MBApplet, since no browser runs applets any more:
 * the document and code base are the working folder, audio clips and images come from the JDK,
 * and the applet is sized, put in a Frame, started, and stopped and destroyed when the Frame
 * closes. The compiled program (/Autorun.bas) and its resources must be on the classpath, e.g. a
 * MIDlet JAR built by the IDE.
 *
 * java -cp <classes>:<MIDlet>.jar com.elrivan.Desktop.Applet.AppletHost [width height]
 */
public class AppletHost implements AppletStub, AppletContext {
	private Applet applet;
	private URL base;
	private Hashtable streams = new Hashtable();

	public static void main (String[] args) throws Exception {
		int width = (args.length == 2) ? Integer.parseInt(args[0]) : 240;
		int height = (args.length == 2) ? Integer.parseInt(args[1]) : 320;
		show(new MBApplet(), width, height);
	}

	/**
	 * Sets the stub, sizes the applet, shows it in a Frame, then calls init and start.
	 */
	public static Frame show (final Applet applet, int width, int height) throws Exception {
		AppletHost host = new AppletHost();
		host.applet = applet;
		host.base = new File(System.getProperty("user.dir")).toURI().toURL();
		applet.setStub(host);
		applet.setSize(width, height);

		final Frame frame = new Frame("Mobile BASIC");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		frame.add(applet);
		applet.init();
		// pack gives the canvas its peer, and with it the off-screen images, before the VM runs.
		frame.pack();
		frame.setVisible(true);
		applet.start();
		return frame;
	}

	// AppletStub

	public boolean isActive () {
		return true;
	}

	public URL getDocumentBase () {
		return base;
	}

	public URL getCodeBase () {
		return base;
	}

	public String getParameter (String name) {
		return null;
	}

	public AppletContext getAppletContext () {
		return this;
	}

	public void appletResize (int width, int height) {
		applet.setSize(width, height);
	}

	// AppletContext

	public AudioClip getAudioClip (URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage (URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet (String name) {
		return null;
	}

	public Enumeration getApplets () {
		Vector applets = new Vector();
		applets.addElement(applet);
		return applets.elements();
	}

	public void showDocument (URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument (URL url, String target) {
		showDocument(url);
	}

	public void showStatus (String status) {
		System.out.println(status);
	}

	public void setStream (String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream (String key) {
		return (InputStream)streams.get(key);
	}

	public Iterator getStreamKeys () {
		return streams.keySet().iterator();
	}
}
