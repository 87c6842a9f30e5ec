/*
 * Stand-in for the phone's Nokia UI API tone player, which no registry serves: it plays no
 * sound, it prints the tone that it was asked to play.
 */
package com.nokia.mid.sound;

public class Sound
{
	private int freq;
	private long duration;

	public Sound(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
	}

	public void play(int loop) {
		System.out.println("Sound: " + freq + " Hz, " + duration + " ms, " + loop + " time(s)");
	}
}
