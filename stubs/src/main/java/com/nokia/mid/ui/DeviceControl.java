/*
 * Stand-in for the phone's Nokia UI API lights and vibration, which no registry serves: it drives
 * no hardware, it prints what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level) {
		System.out.println("DeviceControl: light " + num + " at level " + level);
	}

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibration at " + freq + " for " + duration + " ms");
	}
}
