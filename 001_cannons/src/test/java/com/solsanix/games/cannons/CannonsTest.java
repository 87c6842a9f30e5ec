/*
 * Launches the Cannons MIDlet in MicroEmulator's headless device before each test, then plays it
 * by calling command listeners and key handlers directly. It checks the canvas's private fields by
 * reflection until the game thread reaches the expected state. Every check that depends on that
 * thread goes through await, which retries a condition every 20 ms for up to 20 seconds. get, set
 * and call find members by name, so renaming a field or method in the game breaks these tests when
 * they run, not when they compile. The arithmetic tests call the helpers directly on the started
 * canvas.
 */
package com.solsanix.games.cannons;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Cannons in MicroEmulator's headless device, as its start command does, and drives it
 * through its own menus, forms and keys.
 */
public class CannonsTest
{
	private Cannons midlet;
	private CannonsC canvas;

	/**
	 * Each test gets a freshly started MIDlet, and waiting for the main menu keeps a test from
	 * acting before startup has handed over to it.
	 */
	@Before
	public void start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", Cannons.class.getName()});
		midlet = (Cannons) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		shows(midlet.mainMenu);
	}

	@Test
	public void startShowsIntroThenMainMenu() throws Exception {
		assertTrue(midlet.startTime != 0);
		assertEquals("Nuovo gioco", midlet.mainMenu.getString(0));
	}

	@Test
	public void twoPlayersAimFireAndHitUntilTheWinnersBoard() throws Exception {
		chooseOpponent(0);
		assertFalse(canvas.isOpponentCpu);
		select(midlet.mainMenu, 0);
		shows(canvas);
		// These arrays are the canvas's own, so the hold loops see the game thread's changes and
		// the writes to angle below reach the game.
		int mover = (Integer) get(canvas, "playerMove");
		int[] angle = (int[]) get(canvas, "barrelAngle");
		int[] force = (int[]) get(canvas, "barrelForce");
		// Each hold keeps the key down until the game thread has moved the value past the bound:
		// key 2 raises force above 50, key 4 raises the angle above 90 and key 6 lowers it below
		// 90.
		hold(Canvas.KEY_NUM2, () -> force[mover] > 50);
		hold(Canvas.KEY_NUM4, () -> angle[mover] > 90);
		hold(Canvas.KEY_NUM6, () -> angle[mover] < 90);
		// straight up, so the missile falls back on the cannon that fired it
		angle[mover] = 90;
		// System.out is captured around the first shot to check for the vibration line, and the
		// finally restores it even if the wait inside times out.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			fireStraightUp(mover);
		} finally {
			System.setOut(out);
		}
		int[] life = (int[]) get(canvas, "cannonLife");
		assertTrue(life[mover] < 100);
		// After the hit the turn passes to the other index, 1 - mover.
		assertEquals(1 - mover, get(canvas, "playerMove"));
		assertTrue(printed.toString().contains("DeviceControl: vibration"));
		// Both players keep firing straight up, damaging themselves, until status reaches 3 or
		// more. The check below reads status - 3 as the player left standing, so with status 3 the
		// cannon at index 1 must have 0 life.
		while ((Integer) get(canvas, "status") < 3) {
			int next = (Integer) get(canvas, "playerMove");
			angle[next] = 90;
			fireStraightUp(next);
		}
		int status = (Integer) get(canvas, "status");
		assertEquals(0, life[1 - (status - 3)]);
		// The board is checked only after isCannonBurn is set, so the paint below draws the
		// finished state.
		await(() -> (Boolean) get(canvas, "isCannonBurn"));
		// the game-over board lies in the middle of the 176x144 area
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		// The sample point is relative to the field offsets, and getRGB returns ARGB, so the alpha
		// byte is masked off before comparing.
		screen.getRGB(pixel, 0, 1, (Integer) get(canvas, "xOffset") + 40, (Integer) get(canvas, "yOffset") + 57, 1, 1);
		assertEquals(0x3c3c3c, pixel[0] & 0xffffff);
	}

	@Test
	public void cpuAimsAndFiresAtEachLevel() throws Exception {
		// No opponent is chosen here, so the CPU opponent must be the default on a fresh start.
		assertTrue(canvas.isOpponentCpu);
		for (int level = 0; level < 3; level++) {
			// Settings item 2 opens the level list. Choosing index level and going back sets
			// cpuLevel to level + 1, so indexes 0..2 give levels 1..3.
			select(midlet.settingsMenu, 2);
			midlet.levelMenu.setSelectedIndex(level, true);
			back(midlet.levelMenu);
			assertEquals(level + 1, canvas.cpuLevel);
			select(midlet.mainMenu, 0);
			// If the human moves first, one shot hands the turn over. The two waits then require
			// the CPU to fire and to give the turn back, unless the game has ended.
			if ((Integer) get(canvas, "playerMove") == 0) {
				fireStraightUp(0);
			}
			await(() -> (Boolean) get(canvas, "missileFire") || (Integer) get(canvas, "status") >= 3);
			await(() -> (Integer) get(canvas, "playerMove") == 0 || (Integer) get(canvas, "status") >= 3);
		}
	}

	@Test
	public void playerNamesAreSavedAndReadOnTheNextStart() throws Exception {
		select(midlet.settingsMenu, 0);
		shows(midlet.playerNamesForm);
		((TextField) midlet.playerNamesForm.get(0)).setString("Anna");
		((TextField) midlet.playerNamesForm.get(1)).setString("");
		((TextField) midlet.playerNamesForm.get(2)).setString("Robot");
		back(midlet.playerNamesForm);
		shows(midlet.settingsMenu);
		// A second canvas reads the names in loadResources, which proves that going back from the
		// form stored them; all three must come back in order.
		CannonsC next = new CannonsC(midlet);
		next.loadResources();
		assertArrayEquals(new String[] {"Anna", "", "Robot"}, next.playerNames);
	}

	@Test
	public void instructionsAndInfoOpenAndReturnToTheMenu() throws Exception {
		select(midlet.mainMenu, 1);
		shows(midlet.instructionsForm);
		back(midlet.instructionsForm);
		shows(midlet.mainMenu);
		select(midlet.mainMenu, 2);
		shows(midlet.aboutForm);
		back(midlet.aboutForm);
		shows(midlet.mainMenu);
	}

	@Test
	public void scrollingAndTrajectoryPreview() throws Exception {
		chooseOpponent(0);
		select(midlet.mainMenu, 0);
		await(() -> !(Boolean) get(canvas, "isScrolling"));
		int from = (Integer) get(canvas, "desiredDisplayXOffset");
		// Key 3 is used when 10 more pixels still fit within the 300 bound beside the 176-pixel
		// view, otherwise key 1. For example, from 100 the sum is 100 + 176 + 10 = 286 ≤ 300, so
		// key 3 is pressed.
		int key = from + 176 + 10 <= 300 ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1;
		hold(key, () -> (Integer) get(canvas, "desiredDisplayXOffset") != from);
		// One step of the held key moves the desired offset by exactly 10 in either direction.
		assertEquals(10, Math.abs((Integer) get(canvas, "desiredDisplayXOffset") - from));
		// displayXOffset only follows the desired offset over several frames, so the test waits
		// until the two are equal.
		await(() -> get(canvas, "displayXOffset").equals(get(canvas, "desiredDisplayXOffset")));
		// two idle seconds bring the preview dots, and no shot
		await(() -> (Integer) get(canvas, "currentOldMissileCoordIndex") > 0);
		assertFalse((Boolean) get(canvas, "missileFire"));
	}

	@Test
	public void fireDuringTheTrajectoryPreviewKeepsTheGameRunning() throws Exception {
		chooseOpponent(0);
		select(midlet.mainMenu, 0);
		await(() -> (Boolean) get(canvas, "missileFirePreview"));
		int mover = (Integer) get(canvas, "playerMove");
		// the game thread is held while it erases a preview dot, and the player fires just then
		Graphics painter = (Graphics) get(canvas, "painter");
		CountDownLatch erasing = new CountDownLatch(1);
		CountDownLatch fired = new CountDownLatch(1);
		set(canvas, "painter", new Graphics() {
			public void setClip(int x, int y, int w, int h) {
				painter.setClip(x, y, w, h);
			}

			public void fillArc(int x, int y, int w, int h, int start, int arc) {
				painter.fillArc(x, y, w, h, start, arc);
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				erasing.countDown();
				try {
					fired.await(300, TimeUnit.MILLISECONDS);
					set(canvas, "painter", painter);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				painter.drawImage(image, x, y, anchor);
			}
		});
		// Waiting here makes the key press below land while the game thread is inside drawImage.
		erasing.await();
		// The press runs on its own thread, and fired is counted down only once keyPressed
		// returns; join waits for that.
		Thread player = new Thread(() -> {
			canvas.keyPressed(Canvas.KEY_NUM5);
			fired.countDown();
		});
		player.start();
		player.join();
		canvas.keyReleased(Canvas.KEY_NUM5);
		// The game must still finish the shot and pass the turn, or end.
		await(() -> (Integer) get(canvas, "playerMove") != mover || (Integer) get(canvas, "status") >= 3);
	}

	@Test
	public void chiudiEndsTheMidlet() throws Exception {
		// Selecting menu item 4 ends the MIDlet, and the wait passes once the bridge no longer
		// reports it as current.
		select(midlet.mainMenu, 4);
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void trajectoryArithmetic() throws Exception {
		// calcSin4096 returns the sine scaled by 4096, and these exact values fix its output at 0,
		// 45, 90 and 180 degrees.
		assertEquals(0, call(canvas, "calcSin4096", 0));
		assertEquals(3072, call(canvas, "calcSin4096", 45));
		assertEquals(4096, call(canvas, "calcSin4096", 90));
		assertEquals(0, call(canvas, "calcSin4096", 180));
		// 430080 is 3072 × 140, and 4096 × 240 is the value at force 100. Each velocity component
		// is the scaled sine or cosine times a speed that depends on force, and at 135 degrees x
		// changes sign.
		assertEquals(430080, call(canvas, "getV0x", 45, 50));
		assertEquals(-430080, call(canvas, "getV0x", 135, 50));
		assertEquals(0, call(canvas, "getV0x", 90, 50));
		assertEquals(4096 * 240, call(canvas, "getV0y", 90, 100));
		// the launch point lies just beyond the 8-pixel barrel
		assertEquals(111, call(canvas, "getBarrelEdgeX", 100, 0, true));
		assertEquals(89, call(canvas, "getBarrelEdgeX", 100, 180, true));
		assertEquals(101, call(canvas, "getBarrelEdgeX", 100, 90, true));
		assertEquals(89, call(canvas, "getBarrelEdgeY", 100, 90, true));
		assertEquals(99, call(canvas, "getBarrelEdgeY", 100, 0, true));
	}

	@Test
	public void hitCraterAndDamageArithmetic() throws Exception {
		canvas.initGameComponents();
		int[] relief = (int[]) get(canvas, "relief");
		java.util.Arrays.fill(relief, 100);
		int[] x = (int[]) get(canvas, "cannonX");
		int[] y = (int[]) get(canvas, "cannonY");
		x[0] = 20;
		x[1] = 250;
		// Over flat relief at 100, placeCannon puts the cannon's y at 88, 12 above the ground.
		y[0] = y[1] = (Integer) call(canvas, "placeCannon", 20);
		assertEquals(88, y[0]);
		// a missile rising from its own cannon passes it, one falling on it hits
		set(canvas, "playerMove", 0);
		assertEquals(-1, call(canvas, "getBlowY", 28, 95, -1));
		assertEquals(95, call(canvas, "getBlowY", 28, 95, 1));
		assertEquals(95, call(canvas, "getBlowY", 262, 95, -1));
		assertEquals(-1, call(canvas, "getBlowY", 150, 90, 1));
		assertEquals(99, call(canvas, "getBlowY", 150, 99, 1));
		// crater: a diamond of radius 7 centred at 98 over ground at 100
		call(canvas, "processBlow", 148, 96);
		assertEquals(106, relief[150]);
		assertEquals(104, relief[152]);
		assertEquals(100, relief[157]);
		assertEquals(100, relief[143]);
		// damage: half the overlap with the cannon's silhouette, rounded up
		int[] life = (int[]) get(canvas, "cannonLife");
		life[0] = life[1] = 100;
		set(canvas, "status", 0);
		// A hit that leaves life above zero keeps status 0. Cannon 1 with 3 life takes the same
		// hit, drops to 0 and not below, and status becomes 3.
		call(canvas, "checkHitCannon", 30, y[0] + 17, y[0] + 3);
		assertEquals(95, life[0]);
		assertEquals(0, get(canvas, "status"));
		life[1] = 3;
		call(canvas, "checkHitCannon", 260, y[1] + 17, y[1] + 3);
		assertEquals(0, life[1]);
		assertEquals(3, get(canvas, "status"));
	}

	@Test
	public void viewStaysOnTheField() throws Exception {
		canvas.initGameComponents();
		// The view's left edge is clamped to the field: centre 50 gives 50 - 88 < 0, so 0, and
		// centre 250 gives 162, clamped to 124, which is 300 - 176.
		assertEquals(0, call(canvas, "calcDisplayLeftByCenter", 50));
		assertEquals(124, call(canvas, "calcDisplayLeftByCenter", 250));
		set(canvas, "desiredDisplayXOffset", 120);
		set(canvas, "incRatio", 1);
		// With incRatio 1, scrolling from 120 stops at the 124 limit instead of passing it.
		call(canvas, "scrollScreen");
		assertEquals(124, get(canvas, "desiredDisplayXOffset"));
		set(canvas, "displayXOffset", 114);
		// shiftView moves the view 4 pixels toward the desired offset on each call, 114 to 118,
		// and two more calls stop at 124 rather than reaching 126.
		call(canvas, "shiftView");
		assertEquals(118, get(canvas, "displayXOffset"));
		call(canvas, "shiftView");
		call(canvas, "shiftView");
		assertEquals(124, get(canvas, "displayXOffset"));
	}

	/**
	 * A shot is fired only once no missile or blow is active. It then waits for the turn to change
	 * or the game to end, so consecutive calls never overlap.
	 */
	private void fireStraightUp(int mover) throws Exception {
		await(() -> !(Boolean) get(canvas, "missileFire") && !(Boolean) get(canvas, "isBlow"));
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.keyReleased(Canvas.KEY_NUM5);
		await(() -> (Integer) get(canvas, "playerMove") != mover || (Integer) get(canvas, "status") >= 3);
	}

	private void chooseOpponent(int index) throws Exception {
		select(midlet.settingsMenu, 1);
		midlet.opponentMenu.setSelectedIndex(index, true);
		back(midlet.opponentMenu);
	}

	/**
	 * Holding means a press, a wait on the game thread and a release, so the canvas sees the key
	 * as down throughout the wait.
	 */
	private void hold(int key, Callable<Boolean> until) throws Exception {
		canvas.keyPressed(key);
		await(until);
		canvas.keyReleased(key);
	}

	private void shows(Displayable screen) throws Exception {
		await(() -> Display.getDisplay(midlet).getCurrent() == screen);
	}

	/**
	 * The SELECT_COMMAND goes to the list's own listener, so each list passed here must itself
	 * implement CommandListener.
	 */
	private static void select(List list, int index) {
		list.setSelectedIndex(index, true);
		((CommandListener) list).commandAction(List.SELECT_COMMAND, list);
	}

	/**
	 * The command is read from each screen's private backCommand field, so every screen passed
	 * here must declare one.
	 */
	private static void back(Displayable screen) throws Exception {
		((CommandListener) screen).commandAction((Command) get(screen, "backCommand"), screen);
	}

	/**
	 * The condition is checked before the deadline, so a condition that is already true passes at
	 * once. After 20 seconds the assert fails with "timed out".
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * The first declared method with a matching name and argument count is invoked; overloads with
	 * the same count are not told apart. Boxed arguments are unboxed by invoke, and the result
	 * comes back boxed.
	 */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
