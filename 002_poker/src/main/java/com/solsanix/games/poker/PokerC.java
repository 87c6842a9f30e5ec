/*
 * Plays five-card draw poker between the user and a computer opponent on a MIDP canvas, drawing a
 * fixed 176×144 board centred on the screen. A thread started by initGame deals each hand and
 * charges the ante. It then ticks every 16 ms, letting the opponent act when it is not the user's
 * turn and redrawing an off-screen image that paint copies to the screen. Key presses on the UI
 * thread choose actions, bet sizes or cards to swap. Key handling, opponent replies and redraws
 * take the paintSync lock. A hand runs a betting round, a draw, a second betting round and a
 * showdown that ranks both hands and pays the pot, and then the opening player alternates.
 */
package com.solsanix.games.poker;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PokerC
  extends Canvas
  implements Runnable
{
  /**
   * Time in milliseconds when the canvas was built; paint measures demoMode against it.
   */
  long demoTimer;
  /**
   * When positive, the number of milliseconds after construction at which paint covers the board
   * with a black screen and message; zero or less disables this.
   */
  int demoMode;
  
  
  
  /**
   * Values of displayMode; in MENU_MODE, processGame skips all game work, so the thread only
   * sleeps.
   */
  static final int GAME_MODE = 0;
  
  
  static final int MENU_MODE = 1;
  
  
  Command menuCommand;
  
  
  /**
   * Colours are packed as 0xRRGGBB, the form Graphics.setColor takes.
   */
  static final int WHITE_COLOR = 16777215;
  
  
  static final int BLACK_COLOR = 0;
  
  
  static final int BLUE_COLOR = 2254506;
  
  
  static final int GREEN_COLOR = 5286432;
  static final int RED_COLOR = 16711680;
  
  
  /**
   * Value of menuState; it equals THINKING, but the two live in different fields.
   */
  private static final int PLAYING = 1;
  
  
  /**
   * Values of gameState and opponentGameState. WAIT to OK (2 to 7) must stay contiguous, because
   * isAvailableStateChanged and transitTable index them by state - 2, cpuMove maps strategy slot s
   * to state s + 3, and cpuMove tests gameState < CALL.
   */
  private static final int START = 0;
  
  
  private static final int THINKING = 1;
  
  
  private static final int WAIT = 2;
  
  
  private static final int BET = 3;
  
  
  private static final int RAISE = 4;
  
  
  private static final int CALL = 5;
  
  
  private static final int PASS = 6;
  
  
  private static final int OK = 7;
  
  
  private static final int EXCHANGE = 8;
  
  
  private static final int FINISH = 9;
  
  
  static final int RESTART = 10;
  
  
  private static final int GAME_OVER = 11;
  
  
  /**
   * Values of matchResult.
   */
  private static final int UNDEFINED = 0;
  
  
  private static final int WON = 1;
  
  
  private static final int LOST = 2;
  
  
  private static final int DRAW = 3;
  
  
  /**
   * Hand categories ascend by strength, because compareCards compares them as numbers; each fits
   * in the low 4 bits of a weight from getCardsWeigth.
   */
  private static final byte NOTHING = 0;
  
  
  private static final byte PAIR = 1;
  
  
  private static final byte TWO_PAIR = 2;
  
  
  private static final byte THREE = 3;
  
  
  private static final byte STRAIGHT = 4;
  
  
  private static final byte FLASH = 5;
  
  
  private static final byte FULL_HOUSE = 6;
  
  
  private static final byte FOUR = 7;
  
  
  private static final byte STRAIGHT_FLASH = 8;
  
  
  private static final byte ROYAL_FLASH = 9;
  
  
  private static final int FONT_HEIGHT = Font.getDefaultFont().getHeight();
  
  
  /**
   * Card box size in pixels; five cards span 150 of the 176 board pixels.
   */
  private static final int CARD_WIDTH = 30;
  
  
  private static final int CARD_HEIGTH = 50;
  
  
  /**
   * Taken from both stacks at the start of every hand.
   */
  private static final int ANTE = 3;
  
  
  /**
   * The user's bet cycles within MIN_BET..MAX_BET and wraps at either end.
   */
  private static final int MAX_BET = 10;
  
  
  private static final int MIN_BET = 5;
  
  
  /**
   * Indexed by rank (card % 13); the '1' entry stands for ten and is drawn as "10".
   */
  private static final char[] cardChar = { '2', '3', '4', '5', '6', '7', '8', '9', '1', 'J', 'Q', 'K', 'A' };
  
  // Bit masks of the states reachable from each state, indexed by state - 2
  private static final byte[] transitTable = { 0, 32, 16, 24, 56, 7 };
  
  
  private static final Random random = new Random();
  
  
  
  /**
   * Logical board size, fixed by the constructor whatever the screen size.
   */
  int width;
  
  
  int height;
  
  
  /**
   * Screen offset that centres the board; paint draws the off-screen image here.
   */
  int xOffset;
  
  
  int yOffset;
  
  
  /**
   * Y of the line between the green card area and the status area; line2Offset separates the
   * user's status line from the opponent's.
   */
  private int line1Offset;
  
  
  private int line2Offset;
  
  
  /**
   * Dirty flag: game() rebuilds the off-screen image only while it is set, then clears it.
   */
  private boolean repaintBackGround;
  
  
  /**
   * Cards are 0..51 with suit = card / 13 and rank = card % 13. Slots 0-4 go to the user, 5-9 to
   * the opponent, and 10-19 supply replacements at the draw.
   */
  private byte[] deck = new byte[52];
  
  
  private boolean isYourTurn;
  
  
  /**
   * Bit 0x40 on an entry marks that card for exchange; it is cleared when the card is replaced.
   */
  private byte[] currentCards = new byte[5];
  
  
  private byte[] opponentCurrentCards = new byte[5];
  
  
  /**
   * True during the betting round before the draw, false after it.
   */
  private boolean isFirstPart = true;
  
  
  /**
   * Shared buffer for all text drawing; each use clears it first.
   */
  private StringBuffer stringBuffer = new StringBuffer();
  
  
  private int menuState;
  
  
  int gameState;
  
  
  private int money = 100;
  
  
  /**
   * Chips the user has put into this hand's pot, ante included; opponentBank is the same for the
   * opponent.
   */
  private int yourBank;
  
  
  /**
   * Amount the user will stake with BET or RAISE.
   */
  private int bet = MIN_BET;
  
  
  private int opponentGameState;
  
  
  private int opponentMoney = 100;
  
  
  private int opponentBank;
  
  
  private int opponentBet = MIN_BET;
  
 
  private int matchResult = UNDEFINED;
  
  
  /**
   * Becomes true once the opponent has finished and a result exists; from then on drawDesc shows
   * the opponent's cards or the result screen.
   */
  private boolean finalResultPaint;
  
  
  private boolean isExchanging;
  
  
  /**
   * Set after each user action and cleared by initMatch; while set, isAvailableStateChanged never
   * offers RAISE.
   */
  private boolean isMyTurnSecond;
  
  
  /**
   * Lock shared by keyPressed, processCpuMove and game() so the UI and game threads do not
   * interleave state changes and redraws.
   */
  private Object paintSync = new Object();
  
  
  /**
   * run's loops continue only while this is true.
   */
  private boolean isActive;
  
  
  private Poker midlet;
  
  
  /**
   * Flips after every hand. When true, the opponent opens each betting round, the user draws
   * replacements from deck slot 10 and the opponent from slot 15; when false, the other way round.
   */
  private boolean isFirstPlayer = true;
  
  
  /**
   * Guards game() so the pot is paid out once per hand, although the redraw repeats.
   */
  private boolean isCounted = false;
  
 
  /**
   * When set, run resets both stacks to 100 and starts a fresh hand; setting it also ends the
   * current hand's loop.
   */
  boolean isRestarting = false;
  
  
  private int displayMode;
  
  
  /**
   * 0 shows the cards at the end of a hand; 1 shows the win or lose image.
   */
  private int resultImageNum;
  
  
  /**
   * The board is fixed at 176×144 and centred. For example, on a 240×320 screen, xOffset =
   * (240-176)>>1 = 32 and yOffset = (320-144)>>1 = 88; subtraction binds tighter than >>.
   */
  public PokerC(Poker midlet)
  {
	demoTimer = Calendar.getInstance().getTime().getTime();  
    
    this.midlet = midlet;
    addCommand(this.midlet.menuCommand);
    
    int w = getWidth();
    int h = getHeight();
    width = 176;
    height = 144;

    
    xOffset = (w - width >> 1);
    yOffset = (h - height >> 1);
    
    
    // With height 144: line1Offset = 72+5 = 77 and line2Offset = 77 + (67>>1) = 110.
    line1Offset = (height >> 1) + 5;
    line2Offset = line1Offset;
    line2Offset += (height - line2Offset >> 1);
    
    // All drawing goes to this image; paint only copies it, so a hand is never shown half drawn.
    offImage = Image.createImage(width, height);
    offGraphics = offImage.getGraphics();
    setCommandListener(this.midlet);
  }
  
  
  /**
   * One iteration per hand: reset per-hand state, take the ante, deal, then tick processGame and
   * repaint until the hand reaches RESTART, a restart is requested or the canvas stops.
   */
  public void run()
  {
    while (isActive)
    {
      // A restart request refills both stacks before the ante is taken.
      if (isRestarting)
      {
        money = 100;
        opponentMoney = 100;
        isRestarting = false;
      }
      resultImageNum = 0;
      // The user acts first only when isFirstPlayer is false.
      isYourTurn = !isFirstPlayer;
      menuState = PLAYING;
      gameState = START;
      opponentGameState = START;
      matchResult = UNDEFINED;
      isCounted = false;
      initDeck();
      opponentBank = 0;
      yourBank = 0;
      money -= ANTE;
      opponentMoney -= ANTE;
      yourBank += ANTE;
      opponentBank += ANTE;
      repaintBackGround = true;
      finalResultPaint = false;
      isExchanging = false;
      // Checked after the ante, so a stack of 3 or less ends the game here. The inner loop still
      // runs, but GAME_OVER blocks keys and opponent moves.
      if (money <= 0)
      {
        matchResult = LOST;
        gameState = GAME_OVER;
      }
      else if (opponentMoney <= 0)
      {
        matchResult = WON;
        gameState = GAME_OVER;
      }
      // The shuffled deck is dealt without removing cards; exchangeCards later draws from slot 10
      // onwards.
      playOutCards();
      while ((isActive) && (gameState != RESTART) && (!isRestarting))
      {
        processGame();
        repaint();
        try
        {
          // About 60 ticks a second.
          Thread.sleep(16L);
        }
        catch (Exception e) {}
      }
      // Alternates the opening player for the next hand.
      isFirstPlayer = (!isFirstPlayer);
      isFirstPart = true;
    }
  }
  
  
  /**
   * Copies slots 0-4 to the user and 5-9 to the opponent.
   */
  private void playOutCards()
  {
    System.arraycopy(deck, 0, currentCards, 0, 5);
    System.arraycopy(deck, 5, opponentCurrentCards, 0, 5);
  }
  
  
  /**
   * isActive must be true before the thread starts, or run exits at once. isRestarting makes the
   * first hand start with full stacks.
   */
  public void initGame()
  {
    isActive = true;
    isRestarting = true;
    new Thread(this).start();
  }
  
  
  /**
   * Finishes the opponent's reply. If the opponent is done, the user is too; otherwise the user's
   * highlighted action moves to the first one still legal against the opponent's new state. Then
   * the turn passes back.
   */
  public void processCpuMove()
  {
    synchronized (paintSync)
    {
      if (opponentGameState == FINISH) {
        gameState = FINISH;
      } else {
        // skipCurrent = true lets the current action stay selected if it is still legal.
        isAvailableStateChanged(1, true);
      }
      repaintBackGround = true;
      isYourTurn = true;
    }
  }
  
  
  /**
   * Copies the off-screen board at the centring offsets. In demo mode, once demoMode ms have
   * passed since construction, it covers the whole screen and centres a message.
   */
  protected void paint(Graphics graphics)
  {
	graphics.drawImage(offImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);

	if(this.demoMode>0) {
		if(Calendar.getInstance().getTime().getTime() - this.demoTimer >= this.demoMode) {
			
			graphics.setColor(BLACK_COLOR);
			graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			
			graphics.setColor(WHITE_COLOR);
	        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
	        		Font.SIZE_SMALL));
	 
	        String demoString = "Fine demo";
	        graphics.drawString(demoString, (getWidth() - graphics
	                .getFont().stringWidth(demoString)) >> 1, getHeight() >> 1,
	                Graphics.TOP | Graphics.LEFT);
		}
	}
	    
    
  }
  
  
  /**
   * Ignored once the game is over. Fire, 9 or 7 confirms. Left/right cycle the legal actions, and
   * up/down change the bet. During the draw, keys 1-5 toggle cards instead.
   */
  protected void keyPressed(int keyCode)
  {
    if (gameState != GAME_OVER) {
      synchronized (paintSync)
      {
        if (menuState == PLAYING)
        {
          int gameAction = getGameAction(keyCode);
          // Key 5 is excluded while exchanging because devices can map it to FIRE; there it must
          // toggle the fifth card.
          if (((((gameAction == FIRE) || (keyCode == KEY_NUM9)) && !((keyCode == KEY_NUM5) && (isExchanging))) || (keyCode == KEY_NUM7))) {
            firePressed();
          }
          else if (!isExchanging)
          {
            // Only on the user's turn; the flag is set only if another legal action was found.
            if ((gameAction == RIGHT) || (keyCode == KEY_NUM6))
            {
              if ((isYourTurn) && (isAvailableStateChanged(1, false))) {
                repaintBackGround = true;
              }
            }
            else if ((gameAction == LEFT) || (keyCode == KEY_NUM4))
            {
              if ((isYourTurn) && (isAvailableStateChanged(-1, false))) {
                repaintBackGround = true;
              }
            }
            else if ((gameAction == UP) || (keyCode == KEY_NUM2))
            {
              // Example: bet 10 and up gives 11, which wraps to MIN_BET 5; bet 5 and down wraps to
              // 10.
              if ((isYourTurn) && ((gameState == BET) || (gameState == RAISE)))
              {
                bet += 1;
                if (bet > MAX_BET) {
                  bet = MIN_BET;
                }
                repaintBackGround = true;
              }
            }
            else if (((gameAction == DOWN) || (keyCode == KEY_NUM8)) && (
            
              (isYourTurn) && ((gameState == BET) || (gameState == RAISE))))
            {
              bet -= 1;
              if (bet < MIN_BET) {
                bet = MAX_BET;
              }
              repaintBackGround = true;
            }
          }
          else
          {
            // KEY_NUM1..KEY_NUM5 are the character codes '1'..'5', so these cases catch the number
            // keys.
            int cardNumber = 0;
            switch (keyCode)
            {
            case '1': 
              cardNumber = 1;
              break;
            case '2': 
              cardNumber = 2;
              break;
            case '3': 
              cardNumber = 3;
              break;
            case '4': 
              cardNumber = 4;
              break;
            case '5': 
              cardNumber = 5;
            }
            if (cardNumber != 0)
            {
              keyNumPressed(cardNumber);
              repaintBackGround = true;
            }
          }
        }
      }
    }
  }
  
  
  // Toggles the exchange mark (0x40) on the chosen card
  private void keyNumPressed(int cardNumber)
  {
    currentCards[(cardNumber - 1)] = ((byte)(currentCards[(cardNumber - 1)] ^ 0x40));
  }
  
  
  /**
   * Confirms whatever the current phase needs: start the betting, finish the draw, step through
   * the end-of-hand screens, or commit the user's chosen action and hand the turn to the opponent.
   */
  private void firePressed()
  {
    if (gameState == START)
    {
      initMatch();
    }
    else if (isExchanging)
    {
      // The user draws from slot 10 or 15, as set by isFirstPlayer; the opponent has already drawn
      // in cpuMove.
      exchangeCards(currentCards, isFirstPlayer);
      isFirstPart = false;
      isYourTurn = (!isFirstPlayer);
      initMatch();
      isExchanging = false;
    }
    else if (gameState == FINISH)
    {
      // The first press after a showdown shows the result image; the second ends the hand so run
      // deals again.
      if (resultImageNum == 0) {
        resultImageNum += 1;
      } else {
        gameState = RESTART;
      }
      repaintBackGround = true;
    }
    else if (isYourTurn)
    {
      if (gameState == BET)
      {
        money -= bet;
        yourBank += bet;
      }
      else if (gameState == RAISE)
      {
        // Pays the gap to the opponent plus the raise. Example: yourBank 3, opponentBank 8, bet 5
        // → pays 10, and yourBank becomes 13.
        money -= opponentBank - yourBank + bet;
        yourBank = bet + opponentBank;
      }
      else if (gameState == CALL)
      {
        // Pays only the gap, so both banks become equal.
        money -= opponentBank - yourBank;
        yourBank = opponentBank;
      }
      else if (gameState == OK)
      {
        // Accepting ends the round. If the opponent passed, the user wins without a showdown.
        // After the draw, it leads to the showdown. Before the draw, it opens the exchange.
        if (opponentGameState == PASS)
        {
          matchResult = WON;
          gameState = FINISH;
          opponentGameState = FINISH;
        }
        else if (!isFirstPart)
        {
          gameState = FINISH;
          opponentGameState = FINISH;
        }
        else
        {
          gameState = EXCHANGE;
          opponentGameState = EXCHANGE;
          // The opponent marks and swaps its cards at once, while the user picks cards with keys
          // 1-5.
          cpuMove();
          isFirstPart = false;
          isExchanging = true;
        }
      }
      isYourTurn = false;
      isMyTurnSecond = true;
      // Passing folds: the user loses the pot at once.
      if (gameState == PASS)
      {
        gameState = FINISH;
        opponentGameState = FINISH;
        matchResult = LOST;
      }
      repaintBackGround = true;
    }
  }
  
  
  /**
   * Starts a betting round. If isFirstPlayer is true, the user waits while the opponent thinks;
   * otherwise the user opens with BET while the opponent waits.
   */
  private void initMatch()
  {
    isMyTurnSecond = false;
    if ((!isFirstPlayer) || (!isYourTurn)) {
      if (isFirstPlayer)
      {
        gameState = WAIT;
        opponentGameState = THINKING;
      }
      else
      {
        gameState = BET;
        opponentGameState = WAIT;
      }
    }
    repaintBackGround = true;
  }
  
  
  /**
   * Replaces every card marked with 0x40 by the next deck card, starting at slot 10 or 15.
   * Example: first player marking cards 2 and 5 gets deck[10] and deck[11]. At most five marks
   * keep the two ranges apart.
   */
  private void exchangeCards(byte[] cards, boolean isFirst)
  {
    int deckIndex = isFirst ? 10 : 15;
    for (int j = 0; j < cards.length; j++) {
      if ((cards[j] & 0x40) != 0) {
        cards[j] = deck[(deckIndex++)];
      }
    }
  }
  
  
  /**
   * Moves gameState in direction step through WAIT..OK, wrapping around, to the first action that
   * transitTable allows against the opponent's state. RAISE is skipped while isMyTurnSecond is
   * set. Examples: opponent at WAIT allows BET or PASS; BET allows RAISE, CALL or PASS; RAISE
   * allows CALL or PASS; CALL, PASS or OK allow only OK. Returns false when the search comes back
   * to the starting action.
   */
  private boolean isAvailableStateChanged(int step, boolean skipCurrent)
  {
    int opponentStateIdx = opponentGameState - 2;
    int currentIdx = gameState - 2;
    int maxIdx = 5;
    int idx = currentIdx;
    if (!skipCurrent) {
      idx += step;
    }
    for (;;)
    {
      if (idx < 0) {
        idx = maxIdx;
      } else if (idx > maxIdx) {
        idx = 0;
      }
      if ((idx == currentIdx) && (!skipCurrent)) {
        return false;
      }
      skipCurrent = false;
      int candidate = idx + 2;
      // Bit (5 - opponent index) of the candidate's entry; e.g. opponent BET gives index 1 and
      // tests bit 4, which is set for RAISE (16), CALL (24) and PASS (56).
      if (((transitTable[idx] >> maxIdx - opponentStateIdx & 0x1) != 0) && (
        (!isMyTurnSecond) || (candidate != RAISE)))
      {
        gameState = candidate;
        return true;
      }
      idx += step;
    }
  }
  
  
  /**
   * In menu mode, neither the opponent moves nor the board is redrawn.
   */
  private void processGame()
  {
    if (displayMode == GAME_MODE)
    {
      if ((!isYourTurn) && (gameState != GAME_OVER)) {
        cpuMove();
      }
      game();
    }
  }
  
  
  /**
   * Decides the opponent's move from its hand category. At the draw, it marks cards to swap and
   * accepts. In a betting round, it picks an action at random by strategy percentages and pays for
   * it. Otherwise it accepts.
   */
  private void cpuMove()
  {
    if ((gameState != START) && (gameState != FINISH) && (gameState != PASS))
    {
      // Sorting descending by rank puts the weakest cards at the end, where the discard loops
      // start.
      sortCards(opponentCurrentCards);
      byte[][] groups = new byte[5][2];
      byte shape = calcCards(opponentCurrentCards, groups);
      int category = getCardsWeigth(groups, shape) & 0xF;
      if ((gameState == EXCHANGE) && (opponentGameState == EXCHANGE))
      {
        if (category == NOTHING)
        {
          // With no combination, the three lowest cards are swapped. Only two are swapped if the
          // third-highest rank is above 8, i.e. J or better; e.g. A K J 6 3 keeps A K J.
          int exchangeCount = 3;
          if (groups[2][1] > 8) {
            exchangeCount = 2;
          }
          for (int k = 0; k < exchangeCount; k++) {
            opponentCurrentCards[(4 - k)] = ((byte)(opponentCurrentCards[(4 - k)] | 0x40));
          }
        }
        else if (category == PAIR)
        {
          // With a pair, the two lowest non-pair cards are swapped, keeping the highest kicker.
          byte value = groups[getGroupIndex(groups, shape, 2, 0)][1];
          int exchangeCount = 2;
          for (int k = 0; k < 5; k++) {
            if (exchangeCount > 0) {
              if (opponentCurrentCards[(4 - k)] % 13 != value)
              {
                opponentCurrentCards[(4 - k)] = ((byte)(opponentCurrentCards[(4 - k)] | 0x40));
                exchangeCount--;
              }
            }
          }
        }
        else if (category == TWO_PAIR)
        {
          // With two pair, only the single odd card is swapped.
          byte value = groups[getGroupIndex(groups, shape, 1, 0)][1];
          for (int j = 0; j < 5; j++) {
            if (opponentCurrentCards[(4 - j)] % 13 == value)
            {
              opponentCurrentCards[(4 - j)] = ((byte)(opponentCurrentCards[(4 - j)] | 0x40));
              break;
            }
          }
        }
        else if (category == THREE)
        {
          // With three of a kind, only the lowest card outside the triple is swapped.
          byte value = groups[getGroupIndex(groups, shape, 3, 0)][1];
          for (int j = 0; j < 5; j++) {
            if (opponentCurrentCards[(4 - j)] % 13 != value)
            {
              opponentCurrentCards[(4 - j)] = ((byte)(opponentCurrentCards[(4 - j)] | 0x40));
              break;
            }
          }
        }
        exchangeCards(opponentCurrentCards, !isFirstPlayer);
        opponentGameState = OK;
      }
      else
      {
        if (gameState < CALL)
        {
          // Rows are indexed by gameState - 2 (WAIT, BET, RAISE) and by category; percentages come
          // from the strategy for the current round.
          PokerStrategy[] strategies = PokerStrategy.CPU_STRATEGY[(gameState - 2)][category];
          // roll is 0..99. Slot s is chosen when the running total of percentages first exceeds
          // it. Example: 40 and 30 with roll 55 picks the second slot.
          int roll = rand(100);
          int cumulative = 0;
          for (int s = 0; s < strategies.length; s++) {
            if (strategies[s] != null)
            {
              cumulative += strategies[s].getPercent(!isFirstPart);
              if (cumulative > roll)
              {
                // Slot s maps to BET, RAISE, CALL, PASS... (s + 3).
                opponentGameState = (s + 3);
                int[] availableBets = strategies[s].getAvailableBets(!isFirstPart);
                if (availableBets.length > 0) {
                  opponentBet = availableBets[rand(availableBets.length)];
                }
                if (opponentGameState == CALL)
                {
                  // Matches the user's bank; opponentBet does not count here.
                  opponentMoney -= yourBank - opponentBank;
                  opponentBank = yourBank;
                  break;
                }
                if (opponentGameState == BET)
                {
                  opponentMoney -= opponentBet;
                  opponentBank += opponentBet;
                  break;
                }
                if (opponentGameState == RAISE)
                {
                  // Pays the gap plus opponentBet, like the user's RAISE.
                  opponentMoney -= yourBank - opponentBank + opponentBet;
                  opponentBank = (yourBank + opponentBet);
                }
                break;
              }
            }
          }
        }
        else
        {
          opponentGameState = OK;
        }
        processCpuMove();
      }
    }
  }
  
  
  /**
   * Redraws only when flagged. Once both sides are finished, it settles the result once, pays out
   * the pot and then draws the board.
   */
  private void game()
  {
    if (repaintBackGround) {
      synchronized (paintSync)
      {
        repaintBackGround();
        if ((gameState == FINISH) && (opponentGameState == FINISH))
        {
          if (matchResult == UNDEFINED) {
            matchResult = compareCards();
          }
          if (!isCounted)
          {
            // A win takes both banks, a loss gives both to the opponent, and a draw returns each
            // bank to its owner.
            switch (matchResult)
            {
            case WON: 
              money += yourBank + opponentBank;
              break;
            case LOST: 
              opponentMoney += yourBank + opponentBank;
              break;
            case DRAW: 
              money += yourBank;
              opponentMoney += opponentBank;
            }
            isCounted = true;
          }
        }
        drawDesc();
        repaintBackGround = false;
      }
    }
  }
  
  
  /**
   * Draws the board for the current phase: the user's cards, the opponent's cards and the result
   * once the hand is settled, the status lines, or the game-over screen.
   */
  private void drawDesc()
  {
    if (gameState != GAME_OVER)
    {
      // (77 - 50) >> 1 = 13, centring the cards in the area above line1Offset; they are drawn 3 px
      // higher.
      int cardsY = line1Offset - CARD_HEIGTH >> 1;
      offGraphics.setColor(BLACK_COLOR);
      offGraphics.drawRect(0, 0, width - 1, height - 1);
      if (gameState != FINISH)
      {
        offGraphics.setColor(GREEN_COLOR);
        offGraphics.fillRect(1, 1, width - 2, line1Offset);
        offGraphics.setColor(BLUE_COLOR);
        offGraphics.fillRect(1, line1Offset, width - 2, height - line1Offset - 1);
        offGraphics.setColor(BLACK_COLOR);
        offGraphics.drawLine(0, line2Offset, width - 1, line2Offset);
        offGraphics.drawLine(0, line1Offset, width - 1, line1Offset);
      }
      if ((opponentGameState == FINISH) && (matchResult != UNDEFINED)) {
        finalResultPaint = true;
      }
      if (resultImageNum == 0) {
        drawDeck(currentCards, cardsY - 3);
      }
      if (finalResultPaint) {
        if (resultImageNum == 0)
        {
          drawDeck(opponentCurrentCards, line1Offset + 3);
          drawStringOnCenter("Carte", line1Offset - FONT_HEIGHT + 3);
        }
        else
        {
          offGraphics.setColor(BLUE_COLOR);
          offGraphics.fillRect(0, 0, width, height);
          if (matchResult == WON) {
            offGraphics.drawImage(Poker.wonImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            offGraphics.drawImage(Poker.lostImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          printFinalResult(123);
        }
      }
      if (gameState != FINISH)
      {
        offGraphics.setColor(BLACK_COLOR);
        // Vertically centres one text line in each band: between line1Offset and line2Offset for
        // the user, and below line2Offset for the opponent.
        int stateY = line1Offset + (line2Offset - line1Offset >> 1) - (FONT_HEIGHT >> 1);
        int opponentStateY = line2Offset + (height - line2Offset >> 1) - (FONT_HEIGHT >> 1);
        if (gameState != START)
        {
          drawGameState(gameState, stateY + 3, 'Y', bet, money);
          drawGameState(opponentGameState, opponentStateY + 2, 'P', opponentBet, opponentMoney);
        }
        else
        {
          stringBuffer.delete(0, stringBuffer.length());
          stringBuffer.append("Premi '9'...");
          drawStringOnCenter(stringBuffer.toString(), stateY + 3);
        }
      }
    }
    else
    {
      offGraphics.setColor(BLUE_COLOR);
      offGraphics.fillRect(0, 0, width, height);
      if (matchResult == WON) {
        offGraphics.drawImage(Poker.wonImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else {
        offGraphics.drawImage(Poker.lostImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      drawStringOnCenter("Game over", 123);
    }
  }
  
  
  /**
   * Builds the result text; the prompt to continue is added unless the game is over.
   */
  private void printFinalResult(int y)
  {
    stringBuffer.delete(0, stringBuffer.length());
    switch (matchResult)
    {
    case WON: 
      stringBuffer.append("Hai vinto");
      break;
    case LOST: 
      stringBuffer.append("Hai perso");
      break;
    case DRAW: 
      stringBuffer.append("Pareggio");
    }
    if (gameState != GAME_OVER) {
      stringBuffer.append(", premi '9'");
    }
    drawStringOnCenter(stringBuffer.toString(), y);
  }
  
  
  /**
   * Draws the cards in a centred row, at startX = (176 - 150) >> 1 = 13. At START it shows backs
   * only.
   */
  private void drawDeck(byte[] cards, int y)
  {
    int startX = width - cards.length * CARD_WIDTH >> 1;
    int padding = 0;
    int charX = 15 - (Font.getDefaultFont().charWidth('Q') >> 1);
    int textX = 15 - (Font.getDefaultFont().stringWidth("10") >> 1) - 2;
    int charY = 25;
    for (int cardIdx = 0; cardIdx < cards.length; cardIdx++)
    {
      byte card = cards[cardIdx];
      int raise;
      // A card marked for exchange is drawn 4 px lower; the mark is cleared before the suit and
      // rank are read.
      if ((card & 0x40) != 0)
      {
        raise = 4;
        card = (byte)(card & 0xFFFFFFBF);
      }
      else
      {
        raise = 0;
      }
      if (gameState != START)
      {
        offGraphics.setColor(BLACK_COLOR);
        offGraphics.drawRect(startX + cardIdx * CARD_WIDTH, y + raise, CARD_WIDTH, CARD_HEIGTH);
        offGraphics.setColor(WHITE_COLOR);
        offGraphics.fillRect(startX + cardIdx * CARD_WIDTH + 1, y + raise + 1, CARD_WIDTH - 1, CARD_HEIGTH - 1);
        // Suits 2 and 3 are drawn in red, suits 0 and 1 in black.
        offGraphics.setColor(card / 13 > 1 ? RED_COLOR : BLACK_COLOR);
        offGraphics.drawImage(Poker.images[(card / 13)], startX + 3 + cardIdx * CARD_WIDTH, y + 3 + raise, Graphics.TOP | Graphics.LEFT);
        if (cardChar[(card % 13)] != '1') {
          offGraphics.drawChar(cardChar[(card % 13)], startX + charX + cardIdx * CARD_WIDTH, y + charY + raise + 8, Graphics.TOP | Graphics.LEFT);
        } else {
          stringBuffer.delete(0, stringBuffer.length());
          stringBuffer.append('1');
          stringBuffer.append('0');
          offGraphics.drawString(stringBuffer.toString(), startX + textX + cardIdx * CARD_WIDTH, y + charY + raise + 8, Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        // images[4] is the card back, used while the hand has not started.
        offGraphics.drawImage(Poker.images[4], startX + cardIdx * CARD_WIDTH, y + raise, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
  
  
  /**
   * Writes one status line: a player letter, the action (the bet amount for BET and RAISE) and the
   * stack. During the draw, both lines show the exchange text whatever the state.
   */
  private void drawGameState(int state, int y, char prefix, int betAmount, int money)
  {
    stringBuffer.delete(0, stringBuffer.length());
    stringBuffer.append(prefix);
    if (isExchanging)
    {
      stringBuffer.append(": cambia");
    }
    else
    {
      switch (state)
      {
      case THINKING: 
        stringBuffer.append(": aspetta");
        break;
      case WAIT: 
        stringBuffer.append(": aspetta");
        break;
      case BET: 
        stringBuffer.append(": punta: ").append(betAmount);
        break;
      case RAISE: 
        stringBuffer.append(": rilancia: ").append(betAmount);
        break;
      case CALL: 
        stringBuffer.append(": chiama");
        break;
      case PASS: 
        stringBuffer.append(": passa");
        break;
      case OK: 
        stringBuffer.append(": accetta");
        break;
      case EXCHANGE: 
        stringBuffer.append(": cambia");
      }
    }
    stringBuffer.append(", $").append(money);
    drawStringOnCenter(stringBuffer.toString(), y);
  }
  
  
  /**
   * Bubble sort by rank only, highest first; suit order is left arbitrary.
   */
  private void sortCards(byte[] cards)
  {
    int swapped = 1;
    while (swapped != 0)
    {
      swapped = 0;
      for (int j = 0; j < cards.length - 1; j++) {
        if (cards[j] % 13 < cards[(j + 1)] % 13)
        {
          byte temp = cards[(j + 1)];
          cards[(j + 1)] = cards[j];
          cards[j] = temp;
          swapped = 1;
        }
      }
    }
  }
  
  
  /**
   * Groups a sorted hand by rank into groups[g] = {count, rank} in descending rank order. It
   * returns the group count in the low bits and the flush flag at bit 4. Example: K K 7 7 2 gives
   * {2,11}, {2,5}, {1,0} and returns 3.
   */
  private byte calcCards(byte[] cards, byte[][] groups)
  {
    int groupCount = 0;int sameSuit = 1;
    int suit = -1;
    for (int k = 0; k < 5; k++)
    {
      int cardSuit = cards[k] / 13;
      int rank = cards[k] % 13;
      if (suit == -1) {
        suit = cardSuit;
      } else if (suit != cardSuit) {
        sameSuit = 0;
      }
      int found = 0;
      for (int g = 0; g < groupCount; g++) {
        if (rank == groups[g][1])
        {
          groups[g][0] = ((byte)(groups[g][0] + 1));
          found = 1;
          break;
        }
      }
      if (found == 0)
      {
        groups[groupCount][1] = ((byte)rank);
        groups[groupCount][0] = 1;
        groupCount++;
      }
    }
    return (byte)(groupCount | sameSuit << 4);
  }
  
  
  /**
   * Decides the showdown by category, then the first and second key ranks from the weights, then
   * the ranks of the first three groups.
   */
  private int compareCards()
  {
    sortCards(currentCards);
    sortCards(opponentCurrentCards);
    byte[][] ownGroups = new byte[5][2];
    byte[][] oppGroups = new byte[5][2];
    int ownWeight = getCardsWeigth(ownGroups, calcCards(currentCards, ownGroups));
    int ownCategory = ownWeight & 0xF;
    int ownHigh1 = ownWeight >> 4 & 0xF;
    int ownHigh2 = ownWeight >> 8 & 0xF;
    int oppWeight = getCardsWeigth(oppGroups, calcCards(opponentCurrentCards, oppGroups));
    int oppCategory = oppWeight & 0xF;
    int oppHigh1 = oppWeight >> 4 & 0xF;
    int oppHigh2 = oppWeight >> 8 & 0xF;
    int result;
    if (ownCategory > oppCategory) {
      result = WON;
    } else if (oppCategory > ownCategory) {
      result = LOST;
    } else if (ownHigh1 > oppHigh1) {
      result = WON;
    } else if (ownHigh1 < oppHigh1) {
      result = LOST;
    } else if (ownHigh2 > oppHigh2) {
      result = WON;
    } else if (ownHigh2 < oppHigh2) {
      result = LOST;
    } else {
      result = findBigger(ownGroups, oppGroups, 3);
    }
    return result;
  }
  
  
  /**
   * Packs category | high << 4 | second << 8. Five distinct ranks may be a straight; two groups
   * mean four of a kind or a full house; three mean three of a kind or two pair; four mean one
   * pair. A flush with no straight keeps FLASH with high 0.
   */
  private int getCardsWeigth(byte[][] groups, byte shape)
  {
    int isFlush = (shape & 0x10) != 0 ? 1 : 0;
    byte groupCount = (byte)(shape & 0x7);
    int category = NOTHING;
    if (isFlush != 0) {
      category = FLASH;
    }
    byte high = 0;byte second = 0;
    // Counts A-5-4-3-2 (ranks 12,3,2,1,0) as a straight, as well as a plain run such as 9..5. For
    // the wheel, the high card is the 5 (rank 3), so only an ace-high straight flush becomes
    // ROYAL_FLASH.
    if ((groupCount == 5) && ((groups[0][1] - groups[4][1] == 4) || ((groups[1][1] - groups[4][1] == 3) && (groups[4][1] == 0) && (groups[0][1] == 12))))
    {
      high = groups[0][1] - groups[4][1] != 4 ? groups[1][1] : groups[0][1];
      if (isFlush != 0) {
        if (high == 12) {
          category = ROYAL_FLASH;
        } else {
          category = STRAIGHT_FLASH;
        }
      } else {
        category = STRAIGHT;
      }
    }
    else if (groupCount == 2)
    {
      int num = getGroupIndex(groups, groupCount, 4, 0);
      if (num != -1)
      {
        high = groups[num][1];
        category = FOUR;
      }
      else
      {
        high = groups[getGroupIndex(groups, groupCount, 3, 0)][1];
        category = FULL_HOUSE;
      }
    }
    else if (groupCount == 3)
    {
      int num = getGroupIndex(groups, groupCount, 3, 0);
      if (num != -1)
      {
        high = groups[num][1];
        category = THREE;
      }
      else
      {
        int num1 = getGroupIndex(groups, groupCount, 2, 0);
        high = groups[num1][1];
        // Searches after the first pair for the second one.
        second = groups[getGroupIndex(groups, groupCount, 2, num1 + 1)][1];
        category = TWO_PAIR;
      }
    }
    else if (groupCount == 4)
    {
      high = groups[getGroupIndex(groups, groupCount, 2, 0)][1];
      category = PAIR;
    }
    if (high < second)
    {
      byte swap = high;
      high = second;
      second = swap;
    }
    // Example: K K 7 7 2 gives 2 | 11<<4 | 5<<8 = 1458.
    return category | high << 4 | second << 8;
  }
  
  
  /**
   * Compares the first count group ranks in order and returns the first difference as WON or LOST,
   * or DRAW if all are equal.
   */
  private int findBigger(byte[][] ownGroups, byte[][] oppGroups, int count)
  {
    for (int k = 0; k < count; k++) {
      if (ownGroups[k][1] > oppGroups[k][1]) {
        return WON;
      }
      if (ownGroups[k][1] < oppGroups[k][1]) {
        return LOST;
      }
    }
    return DRAW;
  }
  
  
  /**
   * Returns the first index from start whose count equals target, or -1.
   */
  private int getGroupIndex(byte[][] groups, byte groupCount, int target, int start)
  {
    for (int k = start; k < groupCount; k++) {
      if (groups[k][0] == target) {
        return k;
      }
    }
    return -1;
  }
  
  
  /**
   * Draws black text offset by one pixel, then white text on top, as a drop shadow.
   */
  private void drawStringOnCenter(String text, int y)
  {
    offGraphics.setColor(BLACK_COLOR);
    offGraphics.drawString(text, (width >> 1) + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
    offGraphics.setColor(WHITE_COLOR);
    offGraphics.drawString(text, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
  }
  
  
  private void repaintBackGround()
  {
    offGraphics.setColor(BLUE_COLOR);
    offGraphics.fillRect(0, 0, width, height);
  }
  
  
  /**
   * Fills the deck with 0..51 in order, then shuffles it.
   */
  private void initDeck()
  {
    byte card = 0;
    for (card = 0; card < deck.length; card = (byte)(card + 1)) {
      deck[card] = card;
    }
    shuffle();
  }
  
  
  /**
   * Swaps each position with a random position in the whole deck.
   */
  private void shuffle()
  {
    for (int i = 0; i < deck.length; i++)
    {
      int index = rand(deck.length);
      byte temp = deck[index];
      deck[index] = deck[i];
      deck[i] = temp;
    }
  }
  
  
  /**
   * Gives a value in 0..bound-1.
   */
  private int rand(int bound)
  {
    return Math.abs(random.nextInt()) % bound;
  }
  
  
  /**
   * Menu mode shows the midlet's main menu and flags it. Game mode brings the canvas back and
   * forces a full redraw. The stored mode gates processGame.
   */
  public synchronized void changeDisplayMode(int displayMode, boolean forceRepaint)
  {
    if (displayMode == MENU_MODE)
    {
      midlet.wasMenuActivated = true;
      Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
    }
    else if (displayMode == GAME_MODE)
    {
      Display.getDisplay(midlet).setCurrent(this);
      repaintBackGround = true;
    }
    
    
    this.displayMode = displayMode;
  }
  
  
  /**
   * Graphics of offImage; every drawing method writes here.
   */
  private Graphics offGraphics;
  
  
  private Image offImage;
}
