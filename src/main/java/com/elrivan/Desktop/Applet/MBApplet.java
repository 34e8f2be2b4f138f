package com.elrivan.Desktop.Applet;

import com.elrivan.Desktop.VM.BytecodeInterpreter;
import com.elrivan.Desktop.VM.Filter;
import com.elrivan.Desktop.VM.VMException;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applet that runs the VM on its own thread while a GelCanvas shows its output.
 */
public class MBApplet extends Applet implements Runnable {
	Thread thread = null;
	BytecodeInterpreter vm = null;
	GelCanvas canvas = null;
	
	public MBApplet () {
		Filter[] plugins = new Filter[1];
		plugins[0] = new GUIPlugIn(this);
		
		byte[] autoRun = null;
		try {
			// Autorun.bas comes from the classpath root. When it is absent, autoRun stays null and
			// BytecodeInterpreter receives null.
			InputStream is = plugins[0].getClass().getResourceAsStream("/Autorun.bas");
			if(is != null) {
				// Read to the end of the stream, as available() and a single read may give only part
				// of it.
				autoRun = is.readAllBytes();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		vm = new BytecodeInterpreter(plugins, autoRun);
	}
	
	public void init () {
		Dimension dim = size();
		canvas = new GelCanvas(dim.width, dim.height, this);
		
		setLayout(new BorderLayout());
		add(canvas , BorderLayout.CENTER );
		validate();
		
		return;
	}
	
	public void start () {
		// A thread is started only while the field is null, so repeated start calls do not run the
		// VM twice.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		
		return;
	}
	
	public void stop () {
		if (thread != null && thread.isAlive()) {
			try {
				// Halt comes before join, so run() can return and join can finish.
				vm.halt();
				thread.join();
				// start() runs the VM on from where the halt left it. A program that has ended keeps
				// its thread, so it is not run again.
				thread = null;
			}
			catch (InterruptedException e) {
			}
		}
		return;
	}
		
	public void destroy () {

	}
	
	public void run () {
		try {
			// Errors are printed and not rethrown, so the thread just ends.
			vm.run(false);
		}
		catch (VMException e) {
			System.out.println("MBApplet> VMError: "+e.errorCode);
			e.printStackTrace();
		}
		catch (Throwable e) {
			System.out.println("MBApplet> Throwable object caught");
			e.printStackTrace();
		}
	}
	
}
