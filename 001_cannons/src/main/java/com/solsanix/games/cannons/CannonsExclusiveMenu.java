/*
 * Shows a single-choice list for either the opponent type or the CPU level, picked at construction
 * by the state value. reload marks the entry matching the canvas's current setting, and pressing
 * back writes the choice to the canvas, saves settings and returns to the settings menu.
 */
package com.solsanix.games.cannons;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CannonsExclusiveMenu extends List implements CommandListener
{
  public static final int OPPONENT_MENU = 0;
  public static final int LEVEL_MENU = 1;
  private Command backCommand = new Command("Indietro", Command.BACK, 1);
  private Cannons midlet;
  private int state;
  private boolean[] flags;

  public CannonsExclusiveMenu(Cannons midlet, int state) {
    super(null, EXCLUSIVE);
    // Set before initMenu, whose reload call reads the canvas through midlet.
    this.midlet = midlet;
    this.addCommand( backCommand);
    this.setCommandListener( this);
    this.initMenu( state);
    // Sized after initMenu has appended the entries, so it matches the list length.
    flags = new boolean[this.size()];
  }

  // implements CommandListener
  public void commandAction(Command command, Displayable displayable) {
    int index = -1;
    if (command == backCommand) {
      // The count is above zero, so the scan for the first true flag stops inside the array; index
      // starts at -1 because it is pre-incremented.
      if (this.getSelectedFlags(flags) > 0) {
        while (!flags[++index]) ;
        if (state == OPPONENT_MENU) {
          // Entry 1 is Cpu; settings are saved and the game restarted only when the opponent type
          // actually changes.
          if (midlet.canvas.isOpponentCpu != (index == 1)) {
            midlet.canvas.isOpponentCpu = (index == 1);
            midlet.canvas.saveSettings();
            midlet.canvas.restartGame();
          }
        }
        else if (state == LEVEL_MENU) {
          // Maps Facile, Medio and Difficile to levels 1, 2 and 3; reload subtracts one to get
          // back to the entry.
          midlet.canvas.cpuLevel = index + 1;
          midlet.canvas.saveSettings();
        }
      }
      Display.getDisplay(midlet).setCurrent(midlet.settingsMenu);
    }
  }

  public void initMenu( int state) {
    this.state = state;
    if (this.state == OPPONENT_MENU) {
      this.setTitle("Nemico");
      this.append("Umano", null);
      this.append("Cpu", null);
    }
    else if (this.state == LEVEL_MENU) {
      this.setTitle("Livello Cpu");
      this.append("Facile", null);
      this.append("Medio", null);
      this.append("Difficile", null);
    }
    this.reload();
  }

  public void reload() {
    if (state == OPPONENT_MENU)
      if (midlet.canvas.isOpponentCpu) this.setSelectedIndex(1, true);
      else this.setSelectedIndex(0, true);
    else if (state == LEVEL_MENU) setSelectedIndex( midlet.canvas.cpuLevel - 1, true);
  }
}
