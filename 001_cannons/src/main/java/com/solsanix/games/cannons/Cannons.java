/*
 * Sets up the game as a MIDlet: every screen is built once as a field and given this MIDlet, so
 * screens reach each other and the canvas through it. startApp shows the canvas, loads its
 * resources on one background thread, and runs run on another. run waits until startTime is
 * nonzero and IDLE_TIME milliseconds have passed, then switches the canvas display mode unless
 * wasMenuActivated is true.
 */
package com.solsanix.games.cannons;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Cannons extends MIDlet implements Runnable
{
  private static long IDLE_TIME = 3000;
  OEM oem = new OEM(Display.getDisplay(this));
  /**
   * Declared before the menus and forms because their constructors read canvas settings through
   * this field while the MIDlet is being initialized.
   */
  CannonsC canvas = new CannonsC(this);
  CannonsImplicitMenu mainMenu = new CannonsImplicitMenu(this, CannonsImplicitMenu.MAIN_MENU);
  CannonsImplicitMenu settingsMenu = new CannonsImplicitMenu(this, CannonsImplicitMenu.SETTINGS_MENU);
  CannonsExclusiveMenu levelMenu = new CannonsExclusiveMenu(this, CannonsExclusiveMenu.LEVEL_MENU);
  CannonsExclusiveMenu opponentMenu = new CannonsExclusiveMenu(this, CannonsExclusiveMenu.OPPONENT_MENU);
  CannonsForm instructionsForm = new CannonsForm(this, CannonsForm.INSTRUCTIONS_FORM);
  CannonsForm aboutForm = new CannonsForm(this, CannonsForm.ABOUT_FORM);
  CannonsForm playerNamesForm = new CannonsForm(this, CannonsForm.PLAYER_NAMES_FORM);

  long startTime = 0;
  boolean wasMenuActivated;

  protected void startApp()
      throws MIDletStateChangeException {
    Display.getDisplay(this).setCurrent(canvas);
    // resources are loaded on a separate thread
    new Thread() {
      public void run() {
          canvas.loadResources();
      }
    }.start();
    new Thread(this).start();
  }

  protected void pauseApp() {
      canvas.changeDisplayMode(CannonsC.MENU_MODE, false);
  }

  protected void destroyApp(boolean unconditional)
      throws MIDletStateChangeException {
  }

  // waits until startTime is set and IDLE_TIME has passed since then
  public void run() {
    // Wakes every 100 ms to recheck; with startTime 5000 the loop exits once the clock reaches
    // 8000.
    while (System.currentTimeMillis() - startTime < IDLE_TIME || startTime == 0) {
      synchronized(this) {
        try {
          wait(100);
        }
        catch (InterruptedException ex) {}
      }
    }
    if (!wasMenuActivated) {
      canvas.changeDisplayMode(CannonsC.MENU_MODE, false);
    }
  }
}
