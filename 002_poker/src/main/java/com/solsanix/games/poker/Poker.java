/*
 * Creates every screen up front, shows the loading canvas, then starts two threads. One thread
 * loads images and then initializes the game. The other waits until the title has been shown long
 * enough and then opens the menu. canvas is built in the constructor, before the intro is
 * displayed, because IntroC.paint reads its offsets and sizes. The static images are written by
 * IntroC.loadResources.
 */
package com.solsanix.games.poker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Poker extends MIDlet implements Runnable, CommandListener
{
	private static long IDLE_TIME = 3000;

	static Image images[] = new Image[5];
	static Image titleImage;
	static Image wonImage;
	static Image lostImage;

	// standard menu command
	Command menuCommand = new Command("Menu", Command.SCREEN, 1);

	IntroC introC;
	PokerC canvas;

	// menus and forms
	PokerImplicitMenu mainMenu;
	PokerForm instructionsForm;
	PokerForm aboutForm;

	// true if one of the menus was activated
	boolean wasMenuActivated;

	// time the title screen was first shown
	long startTime = 0;

	public Poker()
	{
		introC = new IntroC(this);
		canvas = new PokerC(this);
		mainMenu = new PokerImplicitMenu(this, PokerImplicitMenu.MAIN_MENU);
		instructionsForm = new PokerForm(this, PokerForm.INSTRUCTIONS_FORM);
		aboutForm = new PokerForm(this, PokerForm.ABOUT_FORM);
	}

	protected void startApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent(introC);

		new Thread()
		{
			public void run()
			{
				introC.loadResources();
				canvas.initGame();
			}
		}.start();

		new Thread(this).start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	// waits until the title has been shown for IDLE_TIME, then switches display mode
	public void run()
	{
		// Polls every 100 ms. startTime stays 0 until IntroC first paints the title, and the test
		// on 0 keeps the loop running until then; after that it waits another 3000 ms.
		while (System.currentTimeMillis() - startTime < IDLE_TIME || startTime == 0)
		{
			synchronized (this)
			{
				try
				{
					this.wait(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		// The automatic switch is skipped when wasMenuActivated is set.
		if (!wasMenuActivated)
			canvas.changeDisplayMode(PokerC.MENU_MODE, false);

	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == menuCommand)
			canvas.changeDisplayMode(PokerC.MENU_MODE, false);
	}

}
