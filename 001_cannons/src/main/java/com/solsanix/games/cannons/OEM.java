/*
 * Wraps Nokia UI API device features: backlight on or off, a short vibration, and five preset
 * tones played by name.
 */
package com.solsanix.games.cannons;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;

public class OEM
{
	Display midletDisplay;
	public String phoneConnected = "nokia";
	Sound alarmSound;
	Sound confirmationSound;
	Sound errorSound;
	Sound infoSound;
	Sound warningSound;

	public OEM(Display midletDisplay) {
	  this.midletDisplay = midletDisplay;
	  // Each Sound is a 10 ms tone at its own frequency in Hz.
	  alarmSound = new Sound( 1568, 10);
	  confirmationSound = new Sound( 2217, 10);
	  errorSound = new Sound( 3322, 10);
	  infoSound = new Sound( 2093, 10);
	  warningSound = new Sound( 3951, 10);
	}

  public void setLightOn() {
    // Light 0 is the display backlight; the level ranges from 0 to 100.
    DeviceControl.setLights( 0, 100);
  }

  public void setLightOff() {
    DeviceControl.setLights( 0, 0);
  }

  public void vibration() {
    DeviceControl.startVibra( 50, 15);
  }

  public void playSound( String sound) {
    // Lowercasing makes the name case-insensitive; a null name throws NullPointerException and an
    // unknown name plays nothing.
    sound = sound.toLowerCase();
  	if (sound.equals("alarm")) {
  	  alarmSound.play(1);
  	}
  	else if (sound.equals("confirmation")) {
  	  confirmationSound.play(1);
  	}
  	else if (sound.equals("error")) {
  	  errorSound.play(1);
  	}
  	else if (sound.equals("info")) {
  	  infoSound.play(1);
  	}
  	else if (sound.equals("warning")) {
  	  warningSound.play(1);
  	}
  }
}
