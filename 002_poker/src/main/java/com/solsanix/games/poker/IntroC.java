/*
 * Shows a loading screen with a progress bar while the card, title and result images are read into
 * static fields of Poker, then shows the title image. loadResources runs on a thread started by
 * Poker.startApp and raises progress in steps, asking for a repaint after each one. paint reads
 * progress to choose between the bar and the title. On the first title paint it sets
 * midlet.startTime, which Poker.run polls before opening the menu.
 */
package com.solsanix.games.poker;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The startup screen of the game. It also loads the game images.
 * 
 */
public class IntroC extends Canvas
{
	// the midlet
	private Poker midlet;

	// current loading progress
	private int progress;

	public IntroC(Poker midlet)
	{
		this.midlet = midlet;

		this.addCommand(this.midlet.menuCommand);
		// Menu presses on this screen reach Poker.commandAction, which switches the canvas to the
		// menu mode even while loading.
		this.setCommandListener(this.midlet);
	}

	/**
	 * Draws the startup screen and loads the images.
	 */
	void loadResources()
	{
		try
		{
			// repaint only queues a paint, so the screen may show a later progress value than the
			// one just set. An IOException from any image stops loading and ends the midlet.
			repaint();
			Poker.titleImage = Image.createImage("/img/title.png");

			progress = 12;
			repaint();
			Poker.images[0] = Image.createImage("/img/spades.png");

			progress = 25;
			repaint();
			Poker.images[1] = Image.createImage("/img/clubs.png");

			progress = 37;
			repaint();
			Poker.images[2] = Image.createImage("/img/diamonds.png");

			progress = 50;
			repaint();
			Poker.images[3] = Image.createImage("/img/hearts.png");

			progress = 62;
			repaint();
			Poker.images[4] = Image.createImage("/img/back.png");

			progress = 75;
			repaint();
			Poker.wonImage = Image.createImage("/img/won.png");

			progress = 87;
			repaint();
			Poker.lostImage = Image.createImage("/img/lost.png");

			progress = 100;
			repaint();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			midlet.notifyDestroyed();
		}
	}

	protected void paint(Graphics g)
	{
		if (progress < 100)
		{
			g.setColor(PokerC.BLUE_COLOR);
			g.fillRect(midlet.canvas.xOffset, midlet.canvas.yOffset, midlet.canvas.width, midlet.canvas.height);

			g.setColor(PokerC.WHITE_COLOR);
			g.drawString("Poker", (getWidth() >> 1), 20 + midlet.canvas.yOffset, Graphics.TOP | Graphics.HCENTER);
			g.drawString("attendere prego...", (getWidth() >> 1), 110 + midlet.canvas.yOffset, Graphics.TOP | Graphics.HCENTER);
			g.drawRect(42 + midlet.canvas.xOffset, 64 + midlet.canvas.yOffset, 87, 10);

			// Scales progress to the 86-pixel interior of the 87-pixel outline drawn at x 42. For
			// example, progress 37 gives 86*37/100 = 31 pixels.
			int progressBarWidth = (86 * progress) / 100;
			g.setColor(PokerC.RED_COLOR);
			g.fillRect(43 + midlet.canvas.xOffset, 65 + midlet.canvas.yOffset, progressBarWidth, 9);
		}
		else
		{
			g.drawImage(Poker.titleImage, midlet.canvas.xOffset, midlet.canvas.yOffset, Graphics.TOP | Graphics.LEFT);
			// Set only once, so later repaints of the title do not restart the IDLE_TIME wait in
			// Poker.run.
			if (midlet.startTime == 0)
				midlet.startTime = System.currentTimeMillis();
		}
	}

}
