/*
 * Launches the Poker MIDlet in MicroEmulator's headless device and plays hands through key
 * presses, polling the canvas's private state by reflection until it reaches the expected values.
 * Hand ranking, tie breaking and the CPU's exchange are tested on fresh PokerC instances that are
 * not on screen, loaded with cards encoded by hand. A card is suit × 13 + rank, and compareCards
 * returns 1 when the first hand wins, 2 when the second wins and 3 on a tie. The CPU strategy
 * table is checked against the transit table for allowed moves, bet range and roll percentages.
 */
package com.solsanix.games.poker;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Poker in MicroEmulator's headless device, as its start command does, and drives it
 * through its own menu, forms and keys.
 */
public class PokerTest
{
	/**
	 * The index of each hand is the rank expected in the low 4 bits of its weight, and each hand
	 * must beat the one before it.
	 */
	private static final String[] HANDS_BY_RANK = {"2s 4c 6d 8h Ts", "2s 2c 6d 8h Ts", "2s 2c 6d 6h Ts",
		"2s 2c 2d 8h Ts", "3s 4c 5d 6h 7s", "2s 4s 6s 8s Ts", "2s 2c 2d 8h 8s", "2s 2c 2d 2h 8s",
		"3s 4s 5s 6s 7s", "Ts Js Qs Ks As"};

	private Poker midlet;
	private PokerC canvas;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", Poker.class.getName()});
		midlet = (Poker) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		shows(midlet.mainMenu);
	}

	@Test
	public void startShowsTitleThenMainMenu() throws Exception {
		assertTrue(midlet.startTime != 0);
		// startTime and lostImage must already be set by the time the main menu shows.
		assertNotNull(Poker.lostImage);
		assertEquals("Nuovo gioco", midlet.mainMenu.getString(0));
	}

	@Test
	public void handsArePlayedToTheShowdownAndPaid() throws Exception {
		newGame();
		// A new game already holds 3 in yourBank, the amount newGame's money of 97 is short of
		// 100.
		assertEquals(3, get(canvas, "yourBank"));
		boolean betTried = false;
		boolean showdown = false;
		// Hands are played until one reaches the showdown without the opponent passing.
		while (!showdown) {
			boolean passed = false;
			while (!state("gameState", 9) || !state("opponentGameState", 9)) {
				if ((Boolean) get(canvas, "isExchanging") && (Boolean) get(canvas, "isYourTurn")) {
					byte[] deck = (byte[]) get(canvas, "deck");
					// The card that replaces slot 0 comes from deck index 10 when this side is the
					// first player and 15 otherwise. Key '1' marks the first card and '9' confirms
					// the exchange.
					byte drawn = deck[(Boolean) get(canvas, "isFirstPlayer") ? 10 : 15];
					canvas.keyPressed('1');
					canvas.keyPressed('9');
					assertEquals(drawn, ((byte[]) get(canvas, "currentCards"))[0]);
				} else if (state("gameState", 0) || (Boolean) get(canvas, "isYourTurn")) {
					// Whatever bet is shown, '8' must give 10 and '2' then 5; this is tried once,
					// on the first turn in state 3 or 4.
					if (!betTried && (state("gameState", 3) || state("gameState", 4))) {
						// the bet wraps within 5..10
						canvas.keyPressed('8');
						assertEquals(10, get(canvas, "bet"));
						canvas.keyPressed('2');
						assertEquals(5, get(canvas, "bet"));
						betTried = true;
					}
					// A hand in which the opponent was in state 6 at one of our confirmations
					// counts as passed, so no showdown compare is made for it.
					passed |= state("opponentGameState", 6);
					canvas.keyPressed('9');
				}
				Thread.sleep(30);
			}
			await(() -> (Boolean) get(canvas, "isCounted"));
			// Counting only moves money between the players, so the total stays at 200.
			assertEquals(200, (Integer) get(canvas, "money") + (Integer) get(canvas, "opponentMoney"));
			showdown = !passed;
			if (showdown) {
				assertEquals(get(canvas, "matchResult"), call(canvas, "compareCards"));
			}
			int money = (Integer) get(canvas, "money");
			// Two presses of '9' start the next hand, which takes 3 more from money before
			// gameState returns to 0.
			canvas.keyPressed('9');
			canvas.keyPressed('9');
			await(() -> state("gameState", 0) && state("money", money - 3));
		}
		assertTrue(betTried);
	}

	@Test
	public void gameIsOverWhenThePlayerRunsOutOfMoney() throws Exception {
		newGame();
		set(canvas, "money", 1);
		while (!state("gameState", 9)) {
			if (state("gameState", 0)) {
				canvas.keyPressed('9');
			} else if ((Boolean) get(canvas, "isYourTurn")) {
				canvas.keyPressed(state("gameState", 6) ? '9' : '6');
			}
			Thread.sleep(30);
		}
		assertEquals(2, get(canvas, "matchResult"));
		canvas.keyPressed('9');
		canvas.keyPressed('9');
		await(() -> state("gameState", 11));
		assertEquals(2, get(canvas, "matchResult"));
		canvas.keyPressed('9');
		// State 11 holds on a further '9', and after changeDisplayMode newGame must still start a
		// fresh game.
		assertTrue(state("gameState", 11));
		canvas.changeDisplayMode(1, false);
		newGame();
	}

	@Test
	public void instructionsAndInfoOpenAndReturnToTheMenu() throws Exception {
		select(1);
		shows(midlet.instructionsForm);
		back(midlet.instructionsForm);
		shows(midlet.mainMenu);
		select(2);
		shows(midlet.aboutForm);
		back(midlet.aboutForm);
		shows(midlet.mainMenu);
	}

	@Test
	public void chiudiEndsTheMidlet() throws Exception {
		select(3);
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void handsRankFromNothingToRoyalFlush() throws Exception {
		PokerC table = new PokerC(midlet);
		for (int rank = 0; rank < HANDS_BY_RANK.length; rank++) {
			byte[] cards = hand(HANDS_BY_RANK[rank]);
			// Cards are sorted before calcCards fills the rank groups that getCardsWeigth reads.
			call(table, "sortCards", cards);
			byte[][] groups = new byte[5][2];
			int weight = (Integer) call(table, "getCardsWeigth", groups, call(table, "calcCards", cards, groups));
			assertEquals(HANDS_BY_RANK[rank], rank, weight & 0xF);
			if (rank > 0) {
				assertEquals(1, compare(table, HANDS_BY_RANK[rank], HANDS_BY_RANK[rank - 1]));
				assertEquals(2, compare(table, HANDS_BY_RANK[rank - 1], HANDS_BY_RANK[rank]));
			}
		}
	}

	@Test
	public void tiesAreBrokenByRanksThenKickers() throws Exception {
		PokerC table = new PokerC(midlet);
		// In order: identical ranks tie; a pair of 3s beats a pair of 2s despite the ace; the
		// kicker decides equal pairs; two pair is decided by the top pair, then the second pair; a
		// full house goes by its three of a kind; the A-5 straight loses to the 6-high straight
		// but beats king high.
		assertEquals(3, compare(table, "Ks Kc Ad 5h 3s", "Kd Kh Ac 5s 3c"));
		assertEquals(1, compare(table, "3s 3c 4d 5h 6s", "2s 2c Ad Kh Qs"));
		assertEquals(1, compare(table, "Ks Kc Ad 5h 3s", "Kd Kh Qd 5c 3c"));
		assertEquals(1, compare(table, "As Ac 9d 9h 2s", "Ad Ah 8d 8h Ks"));
		assertEquals(1, compare(table, "3s 3c 3d 2h 2s", "2d 2c 2h As Ad"));
		assertEquals(2, compare(table, "As 2c 3d 4h 5s", "2s 3c 4d 5h 6s"));
		assertEquals(1, compare(table, "As 2c 3d 4h 5s", "Ks Qc Jd 9h 7s"));
	}

	@Test
	public void cpuStrategyOffersOnlyAllowedMovesAndRollsWithinAHundred() throws Exception {
		// transitTable is static, so it is read with a null target.
		byte[] transitTable = (byte[]) field(PokerC.class, "transitTable").get(null);
		for (int row = 0; row < 3; row++) {
			for (int category = 0; category < 10; category++) {
				PokerStrategy[] strategies = PokerStrategy.CPU_STRATEGY[row][category];
				for (int opened = 0; opened < 2; opened++) {
					int sum = 0;
					for (int s = 0; s < 4; s++) {
						// strategy s is CPU state s + 3, allowed after the player's state row + 2
						boolean allowed = (transitTable[s + 1] >> (5 - row) & 1) != 0;
						assertEquals(row + "/" + category + "/" + s, allowed, strategies[s] != null);
						if (strategies[s] != null) {
							sum += strategies[s].getPercent(opened == 1);
							// Every bet a strategy offers, open or not, must lie in 5..10.
							for (int bet : strategies[s].getAvailableBets(opened == 1)) {
								assertTrue(bet >= 5 && bet <= 10);
							}
						}
					}
					// a roll above the sum leaves the CPU's state as it was
					assertTrue(sum <= 100);
				}
			}
		}
	}

	@Test
	public void cpuExchangesTheCardsItsHandDoesNotUse() throws Exception {
		// Replacements come from deck index 15 in the order 7h 3s 2c 4d 6d, so the result shows
		// what was kept. A pair keeps its highest kicker and draws 2; king-jack draws 3; a pair's
		// 9 keeps the two pair with 1 drawn; trips keep the 9 and draw 1; a flush draws nothing.
		assertEquals("Ks Kc 9d 7h 3s", cpuExchange("Ks Kc 9d 5h 3s"));
		assertEquals("Ks Jc 7h 3s 2c", cpuExchange("Ks Jc 9d 5h 3s"));
		assertEquals("As Kc Qd 7h 3s", cpuExchange("As Kc Qd 5h 3s"));
		assertEquals("Ks Kc 9d 9h 7h", cpuExchange("Ks Kc 9d 9h 3s"));
		assertEquals("Ks Kc Kd 9h 7h", cpuExchange("Ks Kc Kd 9h 3s"));
		assertEquals("Ts 8s 6s 4s 2s", cpuExchange("2s 4s 6s 8s Ts"));
	}

	private String cpuExchange(String cards) throws Exception {
		PokerC table = new PokerC(midlet);
		byte[] deck = (byte[]) get(table, "deck");
		System.arraycopy(hand("7h 3s 2c 4d 6d"), 0, deck, 15, 5);
		System.arraycopy(hand(cards), 0, (byte[]) get(table, "opponentCurrentCards"), 0, 5);
		set(table, "gameState", 8);
		set(table, "opponentGameState", 8);
		call(table, "cpuMove");
		assertEquals(7, get(table, "opponentGameState"));
		byte[] result = (byte[]) get(table, "opponentCurrentCards");
		call(table, "sortCards", result);
		StringBuilder text = new StringBuilder();
		for (byte card : result) {
			// The inverse of hand: rank is card % 13 and suit is card / 13.
			text.append(text.length() > 0 ? " " : "").append("23456789TJQKA".charAt(card % 13)).append("scdh".charAt(card / 13));
		}
		return text.toString();
	}

	private int compare(PokerC table, String own, String opponent) throws Exception {
		System.arraycopy(hand(own), 0, (byte[]) get(table, "currentCards"), 0, 5);
		System.arraycopy(hand(opponent), 0, (byte[]) get(table, "opponentCurrentCards"), 0, 5);
		return (Integer) call(table, "compareCards");
	}

	/** Cards as rank and suit, "Ts" for the ten of spades; a card is suit * 13 + rank. */
	private static byte[] hand(String cards) {
		String[] names = cards.split(" ");
		byte[] hand = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			// For example, "Ts" is suit 0 and rank 8, so 8, and "Ah" is 3 × 13 + 12 = 51.
			hand[i] = (byte) ("scdh".indexOf(names[i].charAt(1)) * 13 + "23456789TJQKA".indexOf(names[i].charAt(0)));
		}
		return hand;
	}

	private void newGame() throws Exception {
		select(0);
		shows(canvas);
		// A game counts as started only when money is 97 and the restart has finished.
		await(() -> state("gameState", 0) && state("money", 97) && !(Boolean) get(canvas, "isRestarting"));
	}

	/**
	 * The named field must be an int, since its boxed value is unboxed for the comparison.
	 */
	private boolean state(String name, int value) throws Exception {
		return (Integer) get(canvas, name) == value;
	}

	private void shows(Displayable screen) throws Exception {
		await(() -> Display.getDisplay(midlet).getCurrent() == screen);
	}

	private void select(int index) {
		midlet.mainMenu.setSelectedIndex(index, true);
		// The main menu's own commandAction receives the select, as a real key press would send
		// it.
		midlet.mainMenu.commandAction(List.SELECT_COMMAND, midlet.mainMenu);
	}

	private static void back(Displayable screen) throws Exception {
		((CommandListener) screen).commandAction((Command) get(screen, "backCommand"), screen);
	}

	/**
	 * The condition is checked before the deadline, so a condition that is already true passes at
	 * once. After 20 seconds the assert fails with "timed out".
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Only name and argument count are matched, so the first same-count overload declared wins.
	 * Arguments are unboxed by invoke.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
