/*
 * Provides the main menu and the settings menu as implicit lists, with the role chosen by state,
 * and routes each selection by its position to another screen held by the midlet. Main menu
 * entries start a new game, open instructions, info or settings, or exit; settings entries reload
 * and open the names form, the opponent menu or the CPU level menu.
 */
package com.solsanix.games.cannons;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CannonsImplicitMenu extends List implements CommandListener
{
  public static final int MAIN_MENU = 0;
  public static final int SETTINGS_MENU = 1;
  private Cannons midlet;
  private int state;
  private Command backCommand = new Command("Indietro", Command.BACK, 1);

  public CannonsImplicitMenu(Cannons midlet, int state) {
    // Both roles share this title.
    super("Cannons menu" , List.IMPLICIT);
    this.midlet = midlet;
    this.addCommand( backCommand);
    this.setCommandListener( this);
    this.initMenu( state);
  }

  // implements CommandListener
  public void commandAction(Command command, Displayable displayable) {
    // In an implicit list, choosing an entry fires List.SELECT_COMMAND, so the selected index is
    // the chosen entry.
    if (command == List.SELECT_COMMAND) {
      int selectedIndex = this.getSelectedIndex();
      if (state == MAIN_MENU) {
        if (selectedIndex == 0) {
          midlet.canvas.restartGame();
          midlet.canvas.changeDisplayMode( CannonsC.GAME_MODE, false);
        }
        else if (selectedIndex == 1) {
          Display.getDisplay( midlet).setCurrent( midlet.instructionsForm);
        }
        else if (selectedIndex == 2) {
          Display.getDisplay( midlet).setCurrent( midlet.aboutForm);
        }
        else if (selectedIndex == 3) {
          Display.getDisplay( midlet).setCurrent( midlet.settingsMenu);
        }
        else if (selectedIndex == 4) {
          // Exits without going through destroyApp, which notifyDestroyed does not call.
          midlet.notifyDestroyed();
        }
      }
      else if (state == SETTINGS_MENU) {
        if (selectedIndex == 0) {
          // Each target is reloaded first so it shows the canvas's current values rather than
          // those from its last display.
          midlet.playerNamesForm.reload();
          Display.getDisplay( midlet).setCurrent( midlet.playerNamesForm);
        }
        else if (selectedIndex == 1) {
          midlet.opponentMenu.reload();
          Display.getDisplay( midlet).setCurrent( midlet.opponentMenu);
        }
        else if (selectedIndex == 2) {
          midlet.levelMenu.reload();
          Display.getDisplay( midlet).setCurrent( midlet.levelMenu);
        }
      }
    }
    else if (command == backCommand) {
      // Back from the main menu returns to the canvas in mode 0 with true as the second argument,
      // unlike the false used when starting a new game.
      if (state == MAIN_MENU) midlet.canvas.changeDisplayMode( CannonsC.GAME_MODE, true);
      else if (state == SETTINGS_MENU) Display.getDisplay( midlet).setCurrent( midlet.mainMenu);
    }
  }

  public void initMenu( int state) {
    this.state = state;
    if (this.state == MAIN_MENU) {
      this.append("Nuovo gioco", null);
      this.append("Istruzioni", null);
      this.append("Info", null);
      this.append("Settaggi", null);
      this.append("Chiudi", null);
    }
    else if (this.state == SETTINGS_MENU) {
      this.append("Nomi giocatori", null);
      this.append("Nemico", null);
      this.append("Livello Cpu", null);
    }
  }
}
