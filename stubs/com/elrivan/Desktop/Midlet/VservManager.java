package com.elrivan.Desktop.Midlet;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in for the ad service that Midlet calls at start and at end. It shows no ads: at
 * start it marks the main application as started and hands on to the MIDlet's
 * constructorMainApp and startMainApp; at end it ends the MIDlet. The settings table is not
 * read.
 */
public class VservManager {
	static boolean startMainApp = false;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((Midlet)midlet).constructorMainApp();
		((Midlet)midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
