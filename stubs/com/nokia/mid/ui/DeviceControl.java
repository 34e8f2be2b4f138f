package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl (a Nokia phone has the real one). An emulator has
 * no lights or vibrator, so each call keeps the state it asks for and reports it on the console.
 */
public class DeviceControl {
	/** Level last set per light number (0 is the display backlight), 0 to 100. */
	static int[] lightLevels = new int[8];
	static long vibraEnd = 0;

	public static void setLights(int num, int level) {
		lightLevels[num] = level;
		System.out.println("DeviceControl: light " + num + " at " + level);
	}

	public static void flashLights(long duration) {
		System.out.println("DeviceControl: lights flash for " + duration + " ms");
	}

	public static void startVibra(int freq, long duration) {
		vibraEnd = System.currentTimeMillis() + duration;
		System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
	}
}
