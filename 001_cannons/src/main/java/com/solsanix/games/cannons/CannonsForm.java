/*
 * Provides a form in one of three roles chosen by state: instructions, about information, or
 * editing the three player names. For the names role, reload copies canvas.playerNames into the
 * fields, and back copies them out again, saves settings and returns to the settings menu; the
 * other roles just return to the main menu.
 */
package com.solsanix.games.cannons;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CannonsForm extends Form implements CommandListener
{
  public static final int INSTRUCTIONS_FORM = 0;
  public static final int ABOUT_FORM = 1;
  public static final int PLAYER_NAMES_FORM = 2;
  private Cannons midlet;
  private int state;
  /**
   * Each name field holds at most 10 characters of any input.
   */
  private TextField firstPlayerField = new TextField("Nome giocatore 1:", null, 10, TextField.ANY);
  private TextField secondPlayerField = new TextField("Nome giocatore 2:", null, 10, TextField.ANY);
  private TextField cpuPlayerField = new TextField("Nome Cpu:", null, 10, TextField.ANY);
  private Command backCommand = new Command("Indietro", Command.BACK, 1);

  public CannonsForm(Cannons midlet, int state) {
    // Placeholder title; initForm replaces it.
    super("Form");
    this.midlet = midlet;
    this.addCommand( backCommand);
    this.setCommandListener( this);
    // midlet must already be set, because initForm calls reload, which reads the canvas.
    this.initForm( state);
  }

  // implements CommandListener
  public void commandAction(Command command, Displayable displayable) {
    if (command == backCommand) {
      if (state == PLAYER_NAMES_FORM) {
        // Index 2 is the CPU name, matching the order of the field labels.
        midlet.canvas.playerNames[0] = firstPlayerField.getString();
        midlet.canvas.playerNames[1] = secondPlayerField.getString();
        midlet.canvas.playerNames[2] = cpuPlayerField.getString();
        midlet.canvas.saveSettings();
        Display.getDisplay(midlet).setCurrent(midlet.settingsMenu);
      }
      else {
        Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
      }
    }
  }

  public void initForm( int state) {
    this.state = state;
    if (this.state == INSTRUCTIONS_FORM) {
      this.setTitle("Istruzioni");
      this.append("Usa i tasti 2, 8 per cambiare la potenza di fuoco del cannone;\n4, 6 per cambiare l'angolazione.\nPer lanciare il missile, premi 5.\nPremi 1, 3 per vedere il campo di gioco");
    }
    else if (this.state == ABOUT_FORM) {
      this.setTitle("Info");
      this.append("Cannons V1.0\nPowered By\ngamestudio.example\nCopyright 2002\n");
    }
    else if (this.state == PLAYER_NAMES_FORM) {
      this.setTitle("Nomi giocatori");
      this.append( firstPlayerField);
      this.append( secondPlayerField);
      this.append( cpuPlayerField);
      this.reload();
    }
  }

  /**
   * Called by the settings menu before showing this form so the fields show the stored names; a
   * stored name longer than 10 characters makes setString throw IllegalArgumentException.
   */
  public void reload() {
    if (state == PLAYER_NAMES_FORM) {
      firstPlayerField.setString(midlet.canvas.playerNames[0]);
      secondPlayerField.setString(midlet.canvas.playerNames[1]);
      cpuPlayerField.setString(midlet.canvas.playerNames[2]);
    }
  }
}
