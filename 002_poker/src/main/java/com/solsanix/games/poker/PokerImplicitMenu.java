/*
 * Shows the main menu list and turns selections into actions on the midlet: start a new game, show
 * the instructions or about form, or quit. The selected index is matched against the order of the
 * append calls in initMenu, so reordering those items changes which action each one runs. The back
 * command returns to the game screen.
 */
package com.solsanix.games.poker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Poker implicit menu (creates options menu from implicit commands).
 * 
 */
public class PokerImplicitMenu extends List implements CommandListener
{
	// the implicit Poker menu
	public static final int MAIN_MENU = 0;

	private Poker midlet;

	// the current menu mode
	private int state;

	// back command
	private Command backCommand = new Command("Indietro", Command.BACK, 1);

	public PokerImplicitMenu(Poker midlet, int state)
	{
		super("Poker menu", List.IMPLICIT);

		this.midlet = midlet;

		this.addCommand(backCommand);
		this.setCommandListener(this);

		initMenu(state);
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == List.SELECT_COMMAND)
		{
			int number = getSelectedIndex();

			if (state == MAIN_MENU)
			{
				if (number == 0)
				{
					// start the game
					midlet.canvas.gameState = PokerC.RESTART;
					midlet.canvas.isRestarting = true;

					// The new-game path and the back command both switch to GAME_MODE. They differ
					// only in the second argument, which is false here and true on back.
					midlet.canvas.changeDisplayMode(PokerC.GAME_MODE, false);
				}
				else if (number == 1)
				{
					// show instructions form
					Display.getDisplay(midlet).setCurrent(midlet.instructionsForm);
				}
				else if (number == 2)
				{
					// show about form
					Display.getDisplay(midlet).setCurrent(midlet.aboutForm);
				}
				else if (number == 3)
					// end the game
					midlet.notifyDestroyed();
			}
		}
		else if (c == backCommand)
		{
			if (state == MAIN_MENU)
			{
				// return to game
				midlet.canvas.changeDisplayMode(PokerC.GAME_MODE, true);
			}
		}
	}

	public void initMenu(int state)
	{
		this.state = state;

		if (this.state == MAIN_MENU)
		{
			this.append("Nuovo gioco", null);
			this.append("Istruzioni", null);
			this.append("Info", null);
			this.append("Chiudi", null);
		}
	}
}
