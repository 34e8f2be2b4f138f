package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the Nokia UI API's Sound (a Nokia phone has the real one), played through MIDP 2.0
 * media: a frequency tone with Manager.playTone, WAV data with a Player. Tone-sequence data
 * (FORMAT_TONE bytes) is kept but makes no sound here.
 */
public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;

	private int freq;
	private long duration;
	private byte[] data;
	private int type;
	private int gain = 255;

	public Sound(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
	}

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public static int[] getSupportedFormats() {
		return new int[] { FORMAT_TONE, FORMAT_WAV };
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	/**
	 * Plays loop times; a frequency tone plays once per call.
	 */
	public void play(int loop) {
		try {
			if (data == null) {
				// The MIDI note nearest the frequency: 440 Hz is note 69, one octave is 12 notes.
				int note = (int)Math.round(69 + 12 * Math.log(freq / 440.0) / Math.log(2));
				Manager.playTone(Math.max(0, Math.min(127, note)), (int)duration, gain * 100 / 255);
			} else if (type == FORMAT_WAV) {
				Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
				player.setLoopCount(loop);
				player.start();
			}
		} catch (Exception ex) {
			System.out.println("Sound: " + ex);
		}
	}
}
