package com.solsanix.games.poker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * PokerForm is a displayable UI element containing information about the
 * game to the user.
 * 
 */
public class PokerForm extends Form implements CommandListener
{
    // the form used for instructions about the game to the user
    public static final int INSTRUCTIONS_FORM = 0;
    
    // the form with some general information about the Poker
    public static final int ABOUT_FORM = 1;
    
	private Poker midlet;
	
	// current state of the form
	private int state;

    // back command to the Poker menu
	private Command backCommand = new Command("Indietro", Command.BACK, 1);
	
	// creates a standard PokerForm
	public PokerForm(Poker midlet, int state)
	{
		// Placeholder title, replaced by initForm() for known states.
		super("Poker");
		
		this.midlet = midlet;
		
		this.addCommand(backCommand);
		this.setCommandListener(this);
		
		// A state other than INSTRUCTIONS_FORM or ABOUT_FORM leaves the form empty, titled
		// "Poker".
		initForm(state);
	}
	
	/**
	 * Back always returns to the main menu, whatever the state.
	 */
	public void commandAction(Command c, Displayable d)
	{
		// go back to main Poker menu
		if (c == backCommand)		
			Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
	}
	
	// initializes the form content
	public void initForm(int state)
	{
		// append() adds to existing content, so calling this again on the same form duplicates the
		// text.
		this.state = state;

		if (this.state == INSTRUCTIONS_FORM)
		{
			this.setTitle("Istruzioni");
			this.append("Al tuo turno, usa i tasti sinistra o '4' e destra o '6' per cambiare l'azione corrente. " +
					"Premi su o '2' e giù o '8' per cambiare puntata. Al termine premi fuoco o '9' per confermare.");
		}
		else if (this.state == ABOUT_FORM)
		{
			this.setTitle("Info");
			this.append("Poker V1.0\nPowered By\ngamestudio.example\nCopyright 2002\n");
		}
	}
}
