package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a Nokia phone has the real one). An emulator has
 * no lights or vibrator, so each call reports what it asks for on the console.
 */
public class DeviceControl {
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: light " + num + " at " + level);
	}

	public static void flashLights(long duration) {
		System.out.println("DeviceControl: lights flash for " + duration + " ms");
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
	}
}
