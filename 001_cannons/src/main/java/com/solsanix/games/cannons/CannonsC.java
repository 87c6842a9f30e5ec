/*
 * Runs a two-cannon artillery game on an MIDP canvas. It loads images and settings, builds random
 * ground, places two cannons, and runs a game thread that animates aiming, missile flight,
 * explosions and a burning loser. All drawing goes into a field-sized off-screen buffer through
 * painter, and parts of it are erased by copying back from enviromentImage. paint only copies the
 * window selected by displayXOffset and adds the score boards. Key handlers only set flags that
 * the run loop applies each tick, and a computer opponent tunes its own angle and force in
 * cpuFire. loadResources must run before startGame or restartGame, because the game thread's setup
 * reads the loaded images.
 */
package com.solsanix.games.cannons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CannonsC extends Canvas implements Runnable, CommandListener {

    public static final long DEMO_TIME = 0;

    /**
     * Time of the first game-screen paint, recorded by paint only while still zero.
     */
    long demoStartTime;

    static final int FIRST_PLAYER = 0;

    static final int SECOND_PLAYER = 1;

    static final int MIN_CPU_LEVEL = 1;

    private static final int MIN_SMOOTH = 2;

    private static final int MAX_SMOOTH = 10;

    private static final int SMOOTH_INTERVAL = 3;

    private static final int BLOW_COUNT = 3;

    private static final int BLOW_RADIUS = 7;

    private static final int BURN_COUNT = 3;

    private static final int MIN_STEEP = 3;

    private static final int MAX_STEEP = 20;

    private static final int STEEP_INTERVAL = 5;

    private static final int SCROLL_VALUE = 10;

    private static final int SCROLL_STEP = 4;

    /**
     * Pixel height of the cannon silhouette at each of its 21 columns, indexed by x - cannonX. Its
     * length must match cannonWidth, because isHitCannon and checkHitCannon index it by column
     * offset.
     */
    private static final int CANNON_HEIGHT[] = {3, 4, 4, 5, 5, 6, 7, 8, 9, 9, 9,
        9, 9, 9, 8, 7, 6, 5, 5, 4, 3};

    /**
     * Phase in which the current player may aim and fire; keyPressed and the run loop apply aiming
     * and firing only here.
     */
    private static final int MOVE_STATUS = 0;

    /**
     * Holds until run has built the terrain and placed the cannons; while it holds, paint shows
     * the loading screen or the intro image.
     */
    private static final int INIT_STATUS = 1;

    /**
     * status - WON_STATUS is used as a 0/1 index, and status >= WON_STATUS as "game over", so
     * WON_STATUS and LOST_STATUS must stay adjacent and be the highest values.
     */
    private static final int WON_STATUS = 3;

    private static final int LOST_STATUS = 4;

    private static final String CANNONS_STORE = "Cannons-Store";

    private static final String WON_MESSAGE = "Hai vinto";

    static final int GAME_MODE = 0;

    static final int MENU_MODE = 1;

    /**
     * length of missile fire preview. Comprised by points on time
     * line: 0..MISSILE_FIRE_PREVIEW_LENGTH - nuber of points for preview.
     */
    private static final int MISSILE_FIRE_PREVIEW_LENGTH = 2;

    /**
     * Milliseconds without a key press before run draws a short trajectory preview for the current
     * player.
     */
    private static final int MISSILE_FIRE_PREVIEW_DELAY = 2000;

    private static final int WHITE = 0xffffff;

    private static final int BLUE = 0x2266aa;

    private static final int BLACK = 0x000000;

    private static final int RED = 0x960000;

    private static final int GREEN = 0x006400;

    private static final int LIGHT_RED = 0xff0000;

    private static final int LIGHT_GREEN = 0x00ff00;

    /**
     * Offset of the barrel pivot from the cannon's top-left corner; both barrel drawing and launch
     * points start there.
     */
    private static final int BARREL_XOFFSET = 11;

    private static final int BARREL_YOFFSET = 7;

    /**
     * Row 0 holds the darker colours passed to drawCannon for life bars and burning, row 1 the
     * light colours for the winner's name; the column is the player index.
     */
    private static final int[][] PLAYER_COLORS = {
        {GREEN, RED},
        {LIGHT_GREEN, LIGHT_RED}};

    /**
     * Shared by terrain generation, cannon placement and the choice of first mover in restartGame.
     */
    private static Random random = new Random();

    /**
     * Loading progress in percent, raised by loadResources and drawn by paint as a bar 86 pixels
     * wide at 100.
     */
    private int resourceIndicator;

    private Cannons midlet;

    /**
     * ACTIVE_STATE or CLOSE_STATE; once stopThread sets CLOSE_STATE, the run loop exits after its
     * current tick.
     */
    private int state;

    int status;

    /**
     * GAME_MODE or MENU_MODE. Outside GAME_MODE the run loop skips all game logic and paint draws
     * nothing.
     */
    private int displayMode;

    /**
     * Index of the player whose turn it is. It also decides which cannon isHitCannon ignores while
     * the missile is rising.
     */
    private int playerMove;

    /**
     * One entry per field column: the y of the topmost ground pixel. Larger values mean lower
     * ground, and processBlow raises them to dig craters.
     */
    private int[] relief;

    private boolean isBlow;

    private int blowXCenter;

    private int blowYCenter;

    /**
     * Explosion frames still to show; set to BLOW_COUNT by processBlow and counted down by run
     * once per tick.
     */
    private int blowCounter;

    /**
     * Set whenever the off-screen buffer changes; run clears it and requests a repaint.
     */
    private boolean needRepaint;

    /**
     * Logical play area of 176x144 pixels, centred on the canvas by xOffset and yOffset.
     */
    private int width;
    private int height;
    /**
     * Width of the whole battlefield, taken from the background image; the visible window slides
     * across it.
     */
    private int fieldWidth;
    private Font smallFont;
    private Font smallBoldFont;
    private int cannonWidth;
    private int cannonHeight;
    private int cannonBaseHeight;
    private int barrelLength;
    /**
     * Tallest the ground may grow, measured up from the bottom edge; initGameComponents caps it by
     * the rocks image height so the rock texture always covers it.
     */
    private int maxReliefHeigth;
    private Image backgroundImage;
    private Image rocksImage;
    /**
     * Background plus rocks without cannons or missiles. clearRect copies pieces of it to erase
     * things drawn on displayImage.
     */
    private Image enviromentImage;
    private Image[] cannonsImg;
    private Image[] damagedImg;
    private Image[] blowImg;
    private Image introImg;
    private Image boardImg;
    private Image wideBoardImg;
    /**
     * Life of each cannon from 100 down to 0; checkHitCannon lowers it and ends the game at 0.
     */
    private int[] cannonLife = new int[2];
    /**
     * Left edge of each cannon in field coordinates.
     */
    private int[] cannonX = new int[2];
    /**
     * Top of each cannon's 15-pixel box; placeCannon recomputes it after ground changes.
     */
    private int[] cannonY = new int[2];
    /**
     * Missile launch point just beyond the barrel end, recomputed on each shot and preview.
     */
    private int[] barrelEdgeX = new int[2];
    private int[] barrelEdgeY = new int[2];
    /**
     * angle in degrees
     * center is comprised by position on <code>X</code> axis of edge of barrel
     * acording direction of missile fire.
     */
    private int[] barrelAngle = new int[2];
    /**
     * Shot force, kept in 0..100 by the run loop and cpuFire.
     */
    private int[] barrelForce = new int[2];
    private int missileSize;
    /**
     * Up to five recent missile positions, each packed as x | (y << 16); x is read back with a
     * 14-bit mask, so it must be non-negative and below 16384.
     */
    private int[] oldMissileCoords;
    private int currentOldMissileCoordIndex;
    private int prevMissileX;
    private int prevMissileY;
    private int missileX;
    private int missileY;
    private int missileX0;
    private int missileY0;
    /**
     * Launch velocities in 4096-based fixed point, as returned by getV0x and getV0y.
     */
    private int missileV0x4096;
    private int missileV0y4096;
    /**
     * Gravity constant in the same fixed-point scale; its quadratic term bends the path downward
     * in both traceMissile and cpuFire.
     */
    private int gdiv2 = 20070;
    /**
     * Divisors that scale the fixed-point velocity into pixels per tick.
     */
    private int ratioX = 20;
    private int ratioY = 20;
    /**
     * Ticks since launch; initMissileFire sets it to 1, so the first traced point is already one
     * step past the barrel.
     */
    private int currentTime = 0;
    private boolean missileFire;
    private boolean missileFirePreview;
    /**
     * Preview steps still to draw, counted down in traceMissile.
     */
    private int missileFirePreviewLength;
    /**
     * Step for held-key changes. It is +1 or -1 on key press, doubles after each applied angle or
     * force step, and returns to 1 on key release.
     */
    private int incRatio;
    private boolean changeAngle;
    private boolean changeForce;
    private boolean scrollScreen;
    /**
     * left offset in displaying window
     */
    private int displayXOffset;
    /**
     * Target left offset of displaying window; <code>displayXOffset</code>
     * is moved towards it by <code>SCROLL_STEP</code> per step.
     */
    private int desiredDisplayXOffset;
    /**
     * Field-sized off-screen buffer that paint copies to the screen; painter draws into it.
     */
    private Image displayImage;
    private Graphics painter;
    /**
     * Canvas offset that centres the 176x144 play area; it is negative when the canvas is smaller.
     */
    private int xOffset;
    private int yOffset;
    Command menuCommand = new Command("Menu", Command.SCREEN, 1);

    /**
     * Time of the last key press, or of the last preview; used to time the next preview.
     */
    private long idleTime;

    private static int ACTIVE_STATE = 0;

    private static int CLOSE_STATE = 1;

    /**
     * Shared lock so that each tick of run, a shot fired by a key and menu commands do not
     * interleave.
     */
    private static Object WORK_SYNCHRONIZATOR = new Object();

    /**
     * True while displayXOffset is still moving toward desiredDisplayXOffset; the CPU holds its
     * shot and new scroll steps wait until it clears.
     */
    private boolean isScrolling;
    boolean isOpponentCpu = true;

    /**
     * indicates that cpu selects parameters for shoot
     */
    private boolean isCpuMove;

    /**
     * indicates that cpu shoot selected parameters
     */
    private boolean foundRightParams;

    /**
     * Number of aim refinements the CPU makes per turn in cpuFire; saved as one byte in the
     * settings record.
     */
    int cpuLevel = MIN_CPU_LEVEL;

    /**
     * direction ot cannon barrel
     * <code>1</code> - left to right<br>
     * <code>-1</code> - right to left;
     */
    private int cpuBarrelDirection;

    /**
     * CPU launch point, recomputed after every aim adjustment.
     */
    private int secondBarrelEdgeX;

    private int secondBarrelEdgeY;

    /**
     * Switches paint from the loading bar to the intro image.
     */
    private boolean isResourceLoaded;

    /**
     * Indexes 0 and 1 hold the two human names; index 2 holds the name used for the CPU opponent.
     */
    String[] playerNames = new String[]{"Rico", "Manowar", "John"};

    /**
     * Set by the game thread once setup is done and cleared when it exits; restartGame polls it
     * through threadStateSync.
     */
    private boolean isThreadActive;
    private Object threadStateSync = new Object();

    private boolean isCannonBurn;
    private int burnImageIndex;
    /**
     * Height of the burning-cannon image area. It is taller than cannonHeight, so the burn frame
     * is drawn higher up so that its bottom stays level with the cannon's.
     */
    private int burnCannonHeight = 27;

    public CannonsC(Cannons midlet) {
        this.midlet = midlet;
        status = INIT_STATUS;
        oldMissileCoords = new int[5];
        currentOldMissileCoordIndex = 0;
        width = 176;
        height = 144;
        // Halving the spare canvas space centres the fixed 176x144 area.
        xOffset = (getWidth() - width) >> 1;
        yOffset = (getHeight() - height) >> 1;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        cannonBaseHeight = 9;
        cannonWidth = 21;
        cannonHeight = 15;
        barrelLength = 8;
        missileSize = 4;
        addCommand(menuCommand);
        setCommandListener(this);
        incRatio = 1;
        // This initial mover is replaced by startGame's firstMove argument.
        playerMove = SECOND_PLAYER;
        needRepaint = true;
    }

    /**
     * Loads settings and then each image, raising resourceIndicator and requesting a repaint after
     * each step so paint can show progress. Any failure prints the message and asks the midlet to
     * exit.
     */
    public void loadResources() {
        try {
            repaint();
            loadSettings();
            resourceIndicator = 6;
            repaint();
            cannonsImg = new Image[2];
            cannonsImg[0] = Image.createImage("/pics/tank1.png");
            resourceIndicator = 13;
            repaint();
            cannonsImg[1] = Image.createImage("/pics/tank2.png");
            resourceIndicator = 20;
            repaint();
            backgroundImage = Image.createImage("/pics/back.png");
            resourceIndicator = 27;
            repaint();
            rocksImage = Image.createImage("/pics/rocks.png");
            resourceIndicator = 32;
            repaint();
            blowImg = new Image[BLOW_COUNT];
            blowImg[0] = Image.createImage("/pics/expl1.png");
            resourceIndicator = 37;
            repaint();
            blowImg[1] = Image.createImage("/pics/expl2.png");
            resourceIndicator = 43;
            repaint();
            blowImg[2] = Image.createImage("/pics/expl3.png");
            resourceIndicator = 48;
            repaint();
            introImg = Image.createImage("/pics/intro.png");
            resourceIndicator = 60;
            repaint();
            boardImg = Image.createImage("/pics/board.png");
            resourceIndicator = 70;
            repaint();
            damagedImg = new Image[BURN_COUNT];
            damagedImg[0] = Image.createImage("/pics/ftank1.png");
            resourceIndicator = 76;
            repaint();
            damagedImg[1] = Image.createImage("/pics/ftank2.png");
            resourceIndicator = 83;
            repaint();
            damagedImg[2] = Image.createImage("/pics/ftank3.png");
            resourceIndicator = 90;
            repaint();
            wideBoardImg = Image.createImage("/pics/wideboard.png");
            resourceIndicator = 100;
            repaint();
        } catch (Exception e) {
            System.out.println("Cannot load image " + e.getMessage());
            midlet.notifyDestroyed();
        }
        // Set even after a failed load, which moves paint from the progress bar to the intro
        // image.
        isResourceLoaded = true;
        repaint();
    }

    /**
     * Writes settings in persistental memory.
     */
    public void saveSettings() {
        // Writes the current opponent mode, CPU level and three names as a single record in the
        // store.
        RecordStore settingsRs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Record layout: opponent flag byte, CPU level byte, then three UTF names in index
            // order; loadSettings reads them back in the same order.
            dos.writeByte(isOpponentCpu ? 1 : 0);
            dos.writeByte(cpuLevel);
            dos.writeUTF(playerNames[FIRST_PLAYER]);
            dos.writeUTF(playerNames[SECOND_PLAYER]);
            dos.writeUTF(playerNames[2]);
            dos.close();
            byte[] buffer = baos.toByteArray();
            settingsRs = RecordStore.openRecordStore(CANNONS_STORE, true);
            RecordEnumeration renum = settingsRs.enumerateRecords(null, null,
                    false);
            // Keeps one record only: the first existing record is overwritten, and a new one is
            // added only when the store is empty.
            if (renum.hasNextElement()) {
                settingsRs.setRecord(renum.nextRecordId(), buffer, 0,
                        buffer.length);
            } else {
                settingsRs.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
        } finally {
            if (null != settingsRs) {
                try {
                    settingsRs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Loads setings from persistent memory.
     */
    private void loadSettings() {
        RecordStore settingsRs = null;
        try {
            // Opening with create set to true means a first run gets an empty store and keeps the
            // field defaults.
            settingsRs = RecordStore.openRecordStore(CANNONS_STORE, true);
            RecordEnumeration renum = settingsRs.enumerateRecords(null, null,
                    false);
            if (renum.hasNextElement()) {
                byte[] b = renum.nextRecord();
                if (b.length > 0) {
                    try {
                        final DataInputStream dataInpStream = new DataInputStream(
                                new ByteArrayInputStream(b));
                        // All five values are read before any field is assigned, so a truncated
                        // record throws before changing anything and the defaults survive.
                        byte o = dataInpStream.readByte();
                        byte l = dataInpStream.readByte();
                        String fp = dataInpStream.readUTF();
                        String sp = dataInpStream.readUTF();
                        String cp = dataInpStream.readUTF();
                        isOpponentCpu = o == 1;
                        cpuLevel = l;
                        playerNames[FIRST_PLAYER] = fp;
                        playerNames[SECOND_PLAYER] = sp;
                        playerNames[2] = cp;
                        dataInpStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (null != settingsRs) {
                try {
                    settingsRs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads resources/culculates needed values.
     */
    public void initGameComponents() {
        // Must run after loadResources, since the field size and ground limit come from the loaded
        // images.
        fieldWidth = backgroundImage.getWidth();
        // Leaves room above the ground for two cannon heights plus margins: 144 - 2 * (15 + 3) =
        // 108, then capped by the rocks image height.
        maxReliefHeigth = height - ((cannonHeight + 3) << 1);
        maxReliefHeigth = (rocksImage.getHeight() < maxReliefHeigth ? rocksImage
                .getHeight() : maxReliefHeigth);
        relief = new int[fieldWidth];
        displayImage = Image.createImage(fieldWidth, height);
        enviromentImage = Image.createImage(fieldWidth, height);
        // Starts with the view centred on the field, with no scrolling pending.
        displayXOffset = (fieldWidth - width) >> 1;
        desiredDisplayXOffset = displayXOffset;
        painter = displayImage.getGraphics();
        painter.setFont(smallFont);
    }

    /**
     * Resets lives to 100, barrels to 90 degrees and force 50, clears all animation flags, and
     * starts a new game thread. Because status is INIT_STATUS, that thread builds fresh terrain
     * before play.
     */
    public void startGame(int firstMove) {
        // restarting game
        status = INIT_STATUS;
        state = ACTIVE_STATE;
        cannonLife[SECOND_PLAYER] = cannonLife[FIRST_PLAYER] = 100;
        playerMove = firstMove;
        barrelAngle[SECOND_PLAYER] = barrelAngle[FIRST_PLAYER] = 90;
        barrelForce[SECOND_PLAYER] = barrelForce[FIRST_PLAYER] = 50;
        missileFire = false;
        missileFirePreview = false;
        isBlow = false;
        isScrolling = false;
        scrollScreen = false;
        changeAngle = false;
        changeForce = false;
        isCpuMove = false;
        isCannonBurn = false;
        // firing thread
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Stops the running game thread, waits until it has exited, then starts a new game with a
     * random first mover and waits until the new thread has finished its setup. Both waits poll
     * isThreadActive every 50 ms.
     */
    public void restartGame() {
        stopThread();
        while (isThreadActive) {
            synchronized (threadStateSync) {
                try {
                    threadStateSync.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
        // nextInt-style draw: the remainder modulo 2 is 0 or ±1, so its absolute value picks
        // player 0 or 1.
        startGame(Math.abs(random.nextInt() % 2));
        while (!isThreadActive) {
            synchronized (threadStateSync) {
                try {
                    threadStateSync.wait(50);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Any key press postpones the next trajectory preview by MISSILE_FIRE_PREVIEW_DELAY.
        idleTime = System.currentTimeMillis();
        // Keys are taken on the human's turn, on either turn against another human, or in any
        // non-play phase (scrolling only), but never while a missile flies.
        if ((playerMove == FIRST_PLAYER || !isOpponentCpu || status != MOVE_STATUS)
                && !missileFire) {
            int gameAction = getGameAction(keyCode);
            if ((gameAction == UP || keyCode == KEY_NUM2)
                    && status == MOVE_STATUS) {
                // force
                incRatio = 1;
                changeForce = true;
            } else if ((gameAction == DOWN || keyCode == KEY_NUM8)
                    && status == MOVE_STATUS) {
                // force
                incRatio = -1;
                changeForce = true;
            } else if ((gameAction == LEFT || keyCode == KEY_NUM4)
                    && status == MOVE_STATUS) {
                // angle
                incRatio = 1;
                changeAngle = true;
            } else if ((gameAction == RIGHT || keyCode == KEY_NUM6)
                    && status == MOVE_STATUS) {
                // angle
                incRatio = -1;
                changeAngle = true;
            } else if ((gameAction == FIRE || keyCode == KEY_NUM5)
                    && status == MOVE_STATUS && !isBlow) {
                // Launch point: the barrel edge pushed a little further out (c = true), so the
                // missile starts outside its own cannon. As for the CPU, no shot starts while an
                // explosion shows, and none in the middle of a tick of run.
                synchronized (WORK_SYNCHRONIZATOR) {
                    barrelEdgeX[playerMove] = getBarrelEdgeX(
                            cannonX[playerMove] + BARREL_XOFFSET,
                            barrelAngle[playerMove], true);
                    barrelEdgeY[playerMove] = getBarrelEdgeY(
                            cannonY[playerMove] + BARREL_YOFFSET,
                            barrelAngle[playerMove], true);
                    initMissileFire(barrelAngle[playerMove],
                            barrelForce[playerMove], barrelEdgeX[playerMove],
                            barrelEdgeY[playerMove], false);
                }
            } else if (keyCode == Canvas.KEY_NUM1) {
                // Keys 1 and 3 request scrolling left or right; run turns this into 10-pixel steps
                // toward the view target.
                scrollScreen = true;
                incRatio = -1;
            } else if (keyCode == Canvas.KEY_NUM3) {
                scrollScreen = true;
                incRatio = 1;
            }
        }
    }

    /**
     * Prepeares to missile flight - calculates missile start parameters.
     */
    private void initMissileFire(int angle, int force, int x, int y,
            boolean preview) {
        // Sets both the start and previous positions to the launch point, so the first line drawn
        // by traceMissile begins at the barrel.
        missileX0 = x;
        missileX = x;
        prevMissileX = missileX0;
        missileY0 = y;
        missileY = y;
        prevMissileY = missileY0;
        missileV0x4096 = getV0x(angle, force);
        missileV0y4096 = getV0y(angle, force);
        currentTime = 1;
        // Empties the trace list for the new flight or preview.
        currentOldMissileCoordIndex = 0;
        // A preview shows MISSILE_FIRE_PREVIEW_LENGTH small dots and never collides; a real shot
        // is traced until it hits or leaves the field.
        if (preview) {
            missileFirePreviewLength = MISSILE_FIRE_PREVIEW_LENGTH;
            missileFire = false;
            missileFirePreview = true;
        } else {
            missileFirePreview = false;
            missileFire = true;
        }
    }

    /**
     * Any key release stops all held actions at once and resets the step to 1, so the next hold
     * accelerates from the start again.
     */
    protected void keyReleased(int keyCode) {
        changeAngle = false;
        changeForce = false;
        scrollScreen = false;
        incRatio = 1;
    }

    /**
     * All bucllets, blows, burns graphics and regarding to this functionality
     * logic is implements inside this method.
     */
    public void run() {
        // When status is INIT_STATUS, builds terrain and places the cannons first. It then loops
        // one tick at a time until CLOSE_STATE, each tick applying held keys, scrolling, missile
        // or explosion steps, the CPU shot and the burn animation, then waiting 15, 50 or 200 ms.
        try {
            if (status == INIT_STATUS) {
                // what player on what side to place
                initGameComponents();
                initRelief();
                // Sides are chosen at random. The left cannon starts somewhere in the left half
                // less a margin, the right one at least 15 pixels right of centre. For a 300-pixel
                // field that gives 0..113 and 165..278, so the right cannon ends by column 298.
                int switchSide = nextInt(2);
                int leftRange = nextInt((fieldWidth >> 1) - cannonWidth
                        - 15);
                int rightRange = (fieldWidth >> 1)
                        + 15
                        + nextInt((fieldWidth >> 1) - cannonWidth
                        - 15);
                if (switchSide == 0) {
                    cannonX[FIRST_PLAYER] = leftRange;
                    cannonX[SECOND_PLAYER] = rightRange;
                } else {
                    cannonX[FIRST_PLAYER] = rightRange;
                    cannonX[SECOND_PLAYER] = leftRange;
                }
                if (isOpponentCpu) {
                    // shooting direction of Cpu
                    cpuBarrelDirection = sgn(cannonX[SECOND_PLAYER]
                            - cannonX[FIRST_PLAYER]);
                    foundRightParams = false;
                    // barrel direction
                    barrelAngle[SECOND_PLAYER] = cpuBarrelDirection * 45 + 90;
                    barrelForce[SECOND_PLAYER] = 50;
                }
                cannonY[FIRST_PLAYER] = placeCannon(cannonX[FIRST_PLAYER]);
                cannonY[SECOND_PLAYER] = placeCannon(cannonX[SECOND_PLAYER]);
                // Flattens the ground under each cannon to cannonY + cannonHeight - 3, the level
                // placeCannon chose, so both cannons start on a flat platform.
                for (int x = 0; x < cannonWidth; x++) {
                    relief[cannonX[FIRST_PLAYER] + x] = cannonY[FIRST_PLAYER]
                            + cannonHeight
                            - 3;
                    relief[cannonX[SECOND_PLAYER] + x] = cannonY[SECOND_PLAYER]
                            + cannonHeight
                            - 3;
                }
                // redrawing
                refreshEnviroment();
                changeMove(playerMove);
                redrawDisplay();
                // start game
                status = MOVE_STATUS;
            }
            // Wakes restartGame, which waits for this flag after starting the thread.
            isThreadActive = true;
            synchronized (threadStateSync) {
                threadStateSync.notifyAll();
            }
            // thread firing block
            idleTime = System.currentTimeMillis();
            while (state != CLOSE_STATE) {
                if (displayMode == GAME_MODE) synchronized (WORK_SYNCHRONIZATOR) {
                    // Holding a key accelerates the change. From 90 going up, the angle steps to
                    // 91, 93, 97, 105, 121, 153; the next step of 64 would pass 180, so it is
                    // clamped to 180.
                    if (changeAngle) {
                        // angle
                        if ((barrelAngle[playerMove] + incRatio <= 180 && barrelAngle[playerMove]
                                + incRatio >= 0)) {
                            barrelAngle[playerMove] += incRatio;
                            incRatio <<= 1;
                            redrawCannon(playerMove);
                        } else if (barrelAngle[playerMove] != 180
                                && barrelAngle[playerMove] != 0) {
                            if (barrelAngle[playerMove] + incRatio > 180) {
                                barrelAngle[playerMove] = 180;
                            } else {
                                barrelAngle[playerMove] = 0;
                            }
                            redrawCannon(playerMove);
                        }
                    } else if (changeForce) {
                        // force
                        if ((barrelForce[playerMove] + incRatio <= 100 && barrelForce[playerMove]
                                + incRatio >= 0)) {
                            barrelForce[playerMove] += incRatio;
                            incRatio <<= 1;
                            needRepaint = true;
                        } else if (barrelForce[playerMove] != 100
                                && barrelForce[playerMove] != 0) {
                            if (barrelForce[playerMove] + incRatio > 100) {
                                barrelForce[playerMove] = 100;
                            } else {
                                barrelForce[playerMove] = 0;
                            }
                            needRepaint = true;
                        }
                    } else if (scrollScreen && !isScrolling) {
                        scrollScreen();
                    }
                    // Moves the view up to SCROLL_STEP pixels per tick toward its target, and
                    // keeps isScrolling true until it arrives.
                    if (displayXOffset != desiredDisplayXOffset) {
                        isScrolling = true;
                        shiftView();
                        needRepaint = true;
                        isScrolling = !(displayXOffset == desiredDisplayXOffset);
                    } else {
                        isScrolling = false;
                    }
                    // At most one of flight, explosion or preview advances per tick, in that
                    // priority.
                    if (missileFire && status == MOVE_STATUS) {
                        traceMissile();
                    } else if (isBlow) {
                        // The post-decrement shows three frames, with blowCounter at 2, 1 and 0
                        // inside drawBlow; the fourth tick finishes the explosion.
                        if (blowCounter-- > 0) {
                            drawBlow();
                            needRepaint = true;
                        } else {
                            isBlow = false;
                            // The crater may have removed ground under a cannon, so both cannons
                            // are re-seated on the new relief before the scene is rebuilt.
                            cannonY[FIRST_PLAYER] = placeCannon(cannonX[FIRST_PLAYER]);
                            cannonY[SECOND_PLAYER] = placeCannon(cannonX[SECOND_PLAYER]);
                            refreshEnviroment();
                            redrawDisplay();
                            needRepaint = true;
                            // A finished explosion that ended the game starts the burning loop.
                            if (status >= WON_STATUS) {
                                isCannonBurn = true;
                            }
                        }
                    } else if (status == MOVE_STATUS) {
                        if (missileFirePreview) {
                            traceMissile();
                        } else if (System.currentTimeMillis() - idleTime > MISSILE_FIRE_PREVIEW_DELAY) {
                            missileFirePreview = true;
                            barrelEdgeX[playerMove] = getBarrelEdgeX(
                                    cannonX[playerMove] + BARREL_XOFFSET,
                                    barrelAngle[playerMove], true);
                            barrelEdgeY[playerMove] = getBarrelEdgeY(
                                    cannonY[playerMove] + BARREL_YOFFSET,
                                    barrelAngle[playerMove], true);
                            initMissileFire(barrelAngle[playerMove],
                                    barrelForce[playerMove],
                                    barrelEdgeX[playerMove],
                                    barrelEdgeY[playerMove], true);
                            idleTime = System.currentTimeMillis();
                        }
                    }
                    // Cleaning missile tracks
                    if (!missileFire && !missileFirePreview
                            && currentOldMissileCoordIndex > 0) {
                        removeTracePoint();
                        needRepaint = true;
                    }
                    // The CPU fires only once the view has reached its cannon and no explosion is
                    // showing.
                    if (isCpuMove && !isScrolling && !isBlow
                            && status == MOVE_STATUS) {
                        cpuFire();
                    }
                    if (isCannonBurn) {
                        // WON_STATUS gives 1 and LOST_STATUS gives 0: the index of the losing
                        // cannon. ind picks which name to show: the first player's, the second
                        // human's, or the CPU's.
                        int losePlayer = 1 - (status - WON_STATUS);
                        int ind = (losePlayer == FIRST_PLAYER ? FIRST_PLAYER
                                : (!isOpponentCpu) ? SECOND_PLAYER : 2);
                        int x = cannonX[losePlayer];
                        // Shifts up by burnCannonHeight - cannonHeight so the taller burn frame
                        // shares the cannon's bottom edge.
                        int y = cannonY[losePlayer] + (cannonHeight - burnCannonHeight);
                        painter.setClip(x, y, cannonWidth, burnCannonHeight);
                        drawCannon(damagedImg[burnImageIndex],
                                PLAYER_COLORS[0][losePlayer], x, y, 0, 0, 0, 0,
                                playerNames[ind], false, true);
                        // Cycles through the three damaged images, one per tick.
                        burnImageIndex = (burnImageIndex + 1) % BURN_COUNT;
                    }

                    // really repaint screen
                    synchronized (WORK_SYNCHRONIZATOR) {
                        // Outstanding trace dots also force a repaint so their erasure reaches the
                        // screen.
                        if (needRepaint || currentOldMissileCoordIndex > 0) {
                            needRepaint = false;
                            repaint();
                        }
                    }
                }

                // Missile flight ticks every 15 ms, scrolling every 50 ms, and everything else
                // every 200 ms.
                int delay = 200;
                if (missileFire) {
                    delay = 15;
                } else if (isScrolling || scrollScreen) {
                    delay = 50;
                }
                synchronized (this) {
                    try {
                        wait(delay);
                    } catch (InterruptedException ie) {
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even after an exception, so restartGame's wait for the thread to end always
        // completes.
        isThreadActive = false;
        synchronized (threadStateSync) {
            threadStateSync.notifyAll();
        }
    }

    /**
     * Displays next part of map on display.
     */
    private void scrollScreen() {
        // incRatio is ±1 here (it doubles only in the angle and force branches), so each call
        // moves the target 10 pixels. A move past an edge snaps to that edge, unless the target is
        // already there. With room for offsets 0..124, a target of 120 moving right becomes 124.
        int y = incRatio * SCROLL_VALUE;
        if (desiredDisplayXOffset + y >= 0
                && desiredDisplayXOffset + y + width <= fieldWidth) {
            desiredDisplayXOffset += y;
        } else if (desiredDisplayXOffset != 0
                && desiredDisplayXOffset + width != fieldWidth) {
            if (desiredDisplayXOffset + y < 0) {
                desiredDisplayXOffset = 0;
            } else if (desiredDisplayXOffset + y + width > fieldWidth) {
                desiredDisplayXOffset = fieldWidth - width;
            }
        }
    }

    protected void paint(Graphics g) {
        // Outside GAME_MODE nothing is drawn.
        if (displayMode != GAME_MODE) {
            return;
        }
        // INIT_STATUS has two screens: a progress bar while images load, then the intro image
        // until the game thread finishes setup.
        if (status != INIT_STATUS) {
            g.setFont(smallFont);
            if (displayMode == GAME_MODE) {
                if (demoStartTime == 0) {
                    demoStartTime = System.currentTimeMillis();
                }
                g.setClip(xOffset, yOffset, width, height);
                // The off-screen field is drawn shifted left by displayXOffset, so only the window
                // starting there falls inside the clip.
                drawImage(g);
                int x = 0;
                g.drawImage(boardImg, xOffset + x, yOffset, Graphics.TOP
                        | Graphics.LEFT);
                x += boardImg.getWidth();
                // The second board is right-aligned. Both text lines are centred within a board's
                // width, the first player's values on the left board and the second player's on
                // the right.
                int x1 = width - x;
                g.drawImage(boardImg, xOffset + x1, yOffset, Graphics.TOP
                        | Graphics.LEFT);
                String f = "A:" + barrelAngle[FIRST_PLAYER] + " F:"
                        + barrelForce[FIRST_PLAYER];
                String s = "A:" + barrelAngle[SECOND_PLAYER] + " F:"
                        + barrelForce[SECOND_PLAYER];
                g.setFont(smallFont);
                g.setColor(LIGHT_GREEN);
                g.drawString(f, xOffset
                        + ((x - smallFont.stringWidth(f)) >> 1), yOffset + 7,
                        Graphics.TOP | Graphics.LEFT);
                g.setColor(LIGHT_RED);
                g.drawString(s, xOffset + x1
                        + ((x - smallFont.stringWidth(s)) >> 1), yOffset + 7,
                        Graphics.TOP | Graphics.LEFT);
                // Game over: shows a central board with the winner's name and the message. The
                // first player's name appears on WON_STATUS; on LOST_STATUS it is the second
                // human's or the CPU's name.
                if (status > MOVE_STATUS) {
                    int wideBoardWidth = wideBoardImg.getWidth();
                    int wideBoardHeight = wideBoardImg.getHeight();
                    int wideboardX = (width - wideBoardWidth) >> 1;
                    int wideboardY = (height - wideBoardHeight) >> 1;
                    g.setClip(wideboardX + xOffset, wideboardY + yOffset,
                            wideBoardWidth, wideBoardHeight);
                    g.drawImage(wideBoardImg, wideboardX + xOffset, wideboardY
                            + yOffset, Graphics.TOP | Graphics.LEFT);
                    int p = (status == WON_STATUS ? FIRST_PLAYER
                            : (!isOpponentCpu ? SECOND_PLAYER : 2));
                    int wdt = smallFont.stringWidth(playerNames[p]);
                    g.setColor(PLAYER_COLORS[1][status - WON_STATUS]);
                    g.drawString(playerNames[p], xOffset + ((width - wdt) >> 1),
                            wideboardY + yOffset + 8, Graphics.TOP
                            | Graphics.LEFT);
                    g.drawString(WON_MESSAGE, xOffset + ((width - smallFont.stringWidth(WON_MESSAGE)) >> 1),
                            wideboardY + yOffset + 18, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        } else if (!isResourceLoaded) {
            g.setColor(BLUE);
            g.fillRect(xOffset, yOffset, width, height);
            g.setColor(WHITE);
            int x = getWidth() >> 1;
            g.drawString("Cannons", x, (20 + yOffset), Graphics.TOP
                    | Graphics.HCENTER);
            g.drawString("attendere prego...", x, (110 + yOffset), Graphics.TOP
                    | Graphics.HCENTER);
            g.drawRect((42 + xOffset), (64 + yOffset), 87, 10);
            // Scales the 0..100 progress value to the bar's 86-pixel inner width; at 50 the bar
            // fills 43 pixels.
            x = (86 * resourceIndicator) / 100;
            g.setColor(RED);
            g.fillRect((43 + xOffset), (65 + yOffset), x, 9);
            // border
            g.setColor(BLACK);
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 2);
        } else {
            // start menu
            if (midlet.startTime == 0) {
                // Records when the intro screen first appears, once only.
                midlet.startTime = System.currentTimeMillis();
            }
            g.setClip(xOffset, yOffset, width, height);
            g.drawImage(introImg, xOffset, yOffset, Graphics.TOP
                    | Graphics.LEFT);

        }
    }

    private void drawImage(Graphics g) {
        g.drawImage(displayImage, xOffset - displayXOffset, yOffset,
                Graphics.TOP | Graphics.LEFT);
    }

    private void redrawDisplay() {
        // Copies the whole environment back first, which erases every cannon, label and trace;
        // both cannons are then drawn again.
        redrawEnviroment();
        redrawCannon(FIRST_PLAYER);
        redrawCannon(SECOND_PLAYER);
        needRepaint = true;
    }

    private void redrawEnviroment() {
        painter.setClip(0, 0, fieldWidth, height);
        painter.drawImage(enviromentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command c, Displayable d) {
        // Uses the same lock as the repaint request in run.
        synchronized (WORK_SYNCHRONIZATOR) {
            if (c == menuCommand) {
                changeDisplayMode(MENU_MODE, false);
            }
        }
    }

    /**
     * Changes display mode.<br>
     * 
     * @param mode
     *            display mode to change. Possible values:
     *            <code>GAME_MODE</code>, <code>MENU_MODE</code>.
     * @param restartIfStopped
     *            <code>true</code> - restart the game if its thread is not
     *            running.
     * @see GAME_MODE
     * @see MENU_MODE
     */
    public void changeDisplayMode(int mode, boolean restartIfStopped) {
        // Showing the game again rebuilds the buffer; if the game thread has stopped and
        // restartIfStopped is true, a whole new game starts instead. displayMode changes last, so
        // the run loop resumes game logic only after that.
        midlet.wasMenuActivated = true;
        if (mode == MENU_MODE) {
            Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
        } else if (mode == GAME_MODE) {
            if (!isThreadActive && restartIfStopped) {
                restartGame();
            } else {
                redrawDisplay();
            }
            Display.getDisplay(midlet).setCurrent(this);
        }
        displayMode = mode;
    }

    public Displayable getDisplay() {
        return this;
    }

    public void activate() {

    }

    public void deactivate() {

    }

    /**
     * Stops game thread.
     */
    public void stopThread() {
        // Only sets the flag; the thread notices it at its next loop check, and restartGame waits
        // for isThreadActive to fall.
        state = CLOSE_STATE;
    }

    /**
     * Calculates cannon Y coordinate so that the cannon rests on the relief.
     */
    private int placeCannon(int x) {
        // Finds the highest ground point (smallest relief) under the cannon's 21 columns and sets
        // the cannon top so its bottom sinks 3 pixels into it. With a peak at 100, the result is
        // 100 - 15 + 3 = 88.
        int minY = 1000;
        for (int i = x; i < x + cannonWidth; i++) {
            minY = Math.min(minY, relief[i]);
        }
        return minY - cannonHeight + 3;
    }

    /**
     * Redraw just one cannon.
     * 
     * @param player
     *            whitch cannon to draw. <code>player</code> is index of cannon
     *            to draw. Possible values <code>player=0</code>,
     *            <code>player=1</code>.
     * @see FIRST_PLAYER
     * @see SECOND_PLAYER
     */
    private void redrawCannon(int player) {
        // Against the CPU the second cannon is labelled with the CPU name at index 2. Only the
        // player whose turn it is gets a visible label.
        int ind = (isOpponentCpu && player != FIRST_PLAYER ? 2 : player);
        drawCannon(cannonsImg[player], PLAYER_COLORS[0][player],
                cannonX[player], cannonY[player], BARREL_XOFFSET,
                BARREL_YOFFSET, barrelAngle[player], cannonLife[player],
                playerNames[ind], player == playerMove, false);
    }

    /**
     * Prepeares to cpu fire - calculates Cpu missille fire start siritions.
     */
    private void initCpuFire() {
        // Computes the CPU launch point from its current barrel and marks the CPU turn; run then
        // calls cpuFire once the view has scrolled there.
        secondBarrelEdgeX = getBarrelEdgeX(cannonX[SECOND_PLAYER]
                + BARREL_XOFFSET, barrelAngle[SECOND_PLAYER], true);
        secondBarrelEdgeY = getBarrelEdgeY(cannonY[SECOND_PLAYER]
                + BARREL_YOFFSET, barrelAngle[SECOND_PLAYER], true);
        missileX = missileX0 = secondBarrelEdgeX;
        missileY = missileY0 = secondBarrelEdgeY;
        isCpuMove = true;
    }

    /**
     * One shot imitation.
     */
    private void cpuFire() {
        // Once a hit has been found, the stored angle and force are reused on every later turn
        // without searching again; only a new game resets this.
        if (!foundRightParams) {
            for (int x = 0, y, t; x < cpuLevel; x++) {
                // t = missile flying time
                t = ((((cannonX[FIRST_PLAYER] + (cannonWidth >> 1)) - missileX0) << 12)
                        * ratioX / getV0x(barrelAngle[SECOND_PLAYER],
                        barrelForce[SECOND_PLAYER]));
                // In long: one degree off vertical makes t so large that g * t * t passes int.
                y = missileY0
                        - (int) ((getV0y(barrelAngle[SECOND_PLAYER],
                        barrelForce[SECOND_PLAYER])
                        * (long) t - gdiv2
                        * (long) t
                        * t)
                        / ratioY >> 12);
                int cn = cannonY[FIRST_PLAYER] + cannonHeight;
                int cd = cn - cannonBaseHeight;
                // The shot counts as good only when the predicted y falls strictly within the
                // cannon's lower body, more than 2 pixels inside both ends of the band from cannon
                // bottom minus base height to cannon bottom.
                if (y <= cd + 2 || y >= cn - 2) {
                    // Miss distance relative to the cannon top. Force changes by a quarter of it
                    // and the angle by a thirty-second; a prediction 40 pixels too low adds 10
                    // force and moves the angle by 1 degree.
                    int iterAngle = y - cannonY[FIRST_PLAYER];
                    barrelForce[SECOND_PLAYER] += iterAngle >> 2;
                    int angleInc = 1;
                    // Above force 90 the angle correction is reversed, so the CPU flattens or
                    // steepens its aim instead of adding more force.
                    if (barrelForce[SECOND_PLAYER] > 90) {
                        angleInc = -1;
                    }
                    barrelAngle[SECOND_PLAYER] += (iterAngle >> 5)
                            * (-angleInc * cpuBarrelDirection);
                    // checking if calculated parameters are in the bounds == ok
                    if (barrelForce[SECOND_PLAYER] > 100) {
                        barrelForce[SECOND_PLAYER] = 100;
                    } else if (barrelForce[SECOND_PLAYER] < 0) {
                        barrelForce[SECOND_PLAYER] = 0;
                    }
                    // If the angle drifts to vertical or past it, away from the player, it resets
                    // to one degree off vertical toward the player, so the horizontal speed used
                    // as a divisor above stays non-zero.
                    if (sgn(barrelAngle[SECOND_PLAYER] - 90) != cpuBarrelDirection) {
                        barrelAngle[SECOND_PLAYER] = 90 + cpuBarrelDirection;
                    } else if (barrelAngle[SECOND_PLAYER] > 180) {
                        barrelAngle[SECOND_PLAYER] = 180;
                    } else if (barrelAngle[SECOND_PLAYER] < 0) {
                        barrelAngle[SECOND_PLAYER] = 0;
                    }
                } else {
                    foundRightParams = true;
                    break;
                }
                secondBarrelEdgeX = getBarrelEdgeX(cannonX[SECOND_PLAYER]
                        + BARREL_XOFFSET, barrelAngle[SECOND_PLAYER], true);
                secondBarrelEdgeY = getBarrelEdgeY(cannonY[SECOND_PLAYER]
                        + BARREL_YOFFSET, barrelAngle[SECOND_PLAYER], true);
                missileX = missileX0 = secondBarrelEdgeX;
                missileY = missileY0 = secondBarrelEdgeY;
            }
        }
        // Fires with whatever values the refinement reached, even if no hit was predicted within
        // cpuLevel tries.
        initMissileFire(barrelAngle[SECOND_PLAYER],
                barrelForce[SECOND_PLAYER], missileX, missileY, false);
        isCpuMove = false;

    }

    /**
     * Missile flight imitation.
     */
    private void traceMissile() {
        boolean makeTrace = true;
        // Preview ends after MISSILE_FIRE_PREVIEW_LENGTH steps. The decrement only happens in
        // preview, since the && short-circuits otherwise.
        if (missileFirePreview && missileFirePreviewLength-- <= 0) {
            missileFirePreview = false;
        } else {
            // culculating current missile fire point by timer
            missileX = missileX0
                    + ((missileV0x4096 * currentTime >> 1) / ratioX >> 12);
            missileY = missileY0
                    - (((missileV0y4096 * currentTime >> 1) - (gdiv2
                    * currentTime * currentTime >> 2)) / ratioY >> 12);
            // A real shot keeps the view locked on the missile with no gradual scroll.
            if (!missileFirePreview) {
                desiredDisplayXOffset = calcDisplayLeftByCenter(missileX);
                displayXOffset = desiredDisplayXOffset;
            }
            int dx = (missileX - prevMissileX);
            int dy = (missileY - prevMissileY);
            // missile flying line part
            int startX = prevMissileX;
            int startY = prevMissileY;
            int dt1 = 0;
            int dt2 = 0;
            int res = 0;
            // Walks every pixel along the segment from the previous to the current position in
            // 12-bit fixed point, so a fast missile cannot skip thin ground or a cannon edge. The
            // longer axis steps 1 pixel. For dx = 6 and dy = -3, dt2 = -2048 and the y offsets are
            // 0, -1, -1, -2, -2, -3.
            if (dx != 0 || dy != 0) {
                int st = 4096;
                int delta;
                if (Math.abs(dx) > Math.abs(dy)) {
                    delta = Math.abs(dx);
                    dt1 = st;
                    dt2 = (dy << 12) / Math.abs(dx);
                } else {
                    delta = Math.abs(dy);
                    dt2 = st;
                    dt1 = (dx << 12) / Math.abs(dy);
                }
                for (int x = 0, a, b, blowY; x < delta && res == 0; x++) {
                    a = (startX + (x * dt1 >> 12));
                    b = (startY + (x * dt2 >> 12));
                    // Only points inside the field are tested; a preview never collides.
                    if (a >= 0 && a < fieldWidth) {
                        if (!missileFirePreview) {
                            // Checking moving missile for
                            // boundary.
                            blowY = -1;
                            // Treats reaching the bottom margin as a hit, with the blow placed
                            // just above the bottom edge.
                            if (b + (missileSize << 1) >= height) {
                                blowY = height - missileSize;
                            } else if (b < 0) {
                                missileFire = false;
                                removeTracePoint();
                                // need delete old trace point!
                                missileFire = true;
                            }
                            // Without a bottom hit, getBlowY tests cannons and ground, passing the
                            // vertical direction of this tick's motion.
                            if (blowY != -1
                                    || (blowY = getBlowY(a, b, missileY
                                    - prevMissileY)) != -1) {
                                missileX = a;
                                missileY = b;
                                // Digs the crater and may end the game. The turn passes only while
                                // play continues, so a winning hit does not hand the turn back.
                                processBlow(a, blowY);
                                midlet.oem.vibration();
                                res = 1;
                                missileFire = false;
                                removeTracePoint();
                                if (status == MOVE_STATUS) {
                                    changeMove(1 - playerMove);
                                }
                            }
                        }
                    } else {
                        // Leaving the field sideways ends the shot with no explosion: the turn
                        // passes, and no trace point is stored for this step.
                        if (missileFire) {
                            // missile out of bounds
                            missileFirePreview = false;
                            missileFire = false;
                            changeMove(1 - playerMove);
                            redrawCannon(FIRST_PLAYER);
                            redrawCannon(SECOND_PLAYER);
                            makeTrace = false;
                            res = 1;
                        }
                    }
                }
            }
            currentTime++;
            prevMissileX = missileX;
            prevMissileY = missileY;
            // Stores the new position, erases dots beyond the allowed count, then draws what
            // remains, so a flying missile shows as one moving dot.
            if (makeTrace) {
                addTracePoint(missileX, missileY);
                removeTracePoint();
                drawTracePoint();
            }
        }
        needRepaint = true;
    }

    /**
     * Passing the turn to the CPU also arms its shot, and in every case the view starts scrolling
     * toward the mover's cannon. isScrolling is set so the CPU waits at least one tick before
     * firing.
     */
    private void changeMove(int player) {
        playerMove = player;
        if (playerMove != FIRST_PLAYER && isOpponentCpu) {
            initCpuFire();
        }
        if (playerMove == FIRST_PLAYER) {
            desiredDisplayXOffset = calcDisplayLeftByCenter(cannonX[FIRST_PLAYER]);
        } else {
            desiredDisplayXOffset = calcDisplayLeftByCenter(cannonX[SECOND_PLAYER]);
        }
        isScrolling = true;
        needRepaint = true;
    }

    /**
     * Adds trace point into trace.
     * 
     * @param x1
     *            x coordinate of point.
     * @param y1
     *            y coordinate of point.
     */
    private void addTracePoint(int x1, int y1) {
        // Points at y <= 0 and points beyond the five slots are dropped; y goes into the high 16
        // bits.
        if (y1 > 0 && currentOldMissileCoordIndex < oldMissileCoords.length) {
            oldMissileCoords[currentOldMissileCoordIndex++] = x1 | (y1 << 16);
        }
    }

    /**
     * Draws missile trace in buffer. Missile trace is painted also for players.
     */
    private void drawTracePoint() {
        if (missileFire || missileFirePreview) {
            // Preview dots are 1 pixel, flight dots missileSize; each is drawn under its own clip
            // in the painter's current colour.
            int s = (missileFirePreview ? 1 : missileSize);
            for (int i = 0, x1, y1; i < currentOldMissileCoordIndex; i++) {
                x1 = oldMissileCoords[i] & 0x3fff;
                y1 = oldMissileCoords[i] >> 16;
                painter.setClip(x1, y1, s, s);
                painter.fillArc(x1, y1, s, s, 0, 360);
            }
        }
    }

    /**
     * Clears missile trace on display.
     */
    private void removeTracePoint() {
        // Dots allowed to remain: 2 in preview, 1 in flight (the missile itself), 0 afterwards. At
        // most one dot, the oldest, is erased per call.
        int max = (missileFirePreview ? MISSILE_FIRE_PREVIEW_LENGTH
                : missileFire ? 1 : 0);
        if (currentOldMissileCoordIndex > 0
                && currentOldMissileCoordIndex > max) {
            // Erases a full missileSize square even for 1-pixel preview dots.
            clearRect(oldMissileCoords[0] & 0x3fff, oldMissileCoords[0] >> 16,
                    missileSize, missileSize);
            shiftOldMissileCoords();
        }
    }

    /**
     * Shifts array of trace point coordinates <code>oldMissileCoords</code> to
     * left. After each tracing position of missile, previous missile position
     * should be deleted.
     */
    private void shiftOldMissileCoords() {
        // Drops the oldest entry by moving the rest down one slot.
        for (int i = 0; i < currentOldMissileCoordIndex - 1; i++) {
            oldMissileCoords[i] = oldMissileCoords[i + 1];
        }
        currentOldMissileCoordIndex--;
    }

    /**
     * Gets Y coordinate of collision point.
     * 
     * @param x
     *            x missile point coordinate.
     * @param y
     *            y missile point coordinate.
     * @return Y coordinate of collision, or <code>-1</code> - if no collision
     *         occurred.
     */
    private int getBlowY(int x, int y, int dy) {
        // Returns the missile's own y on any hit. Ground counts as hit when the column's top is at
        // or above y + 1.
        boolean wasHit = isHitCannon(x, y, dy);

        if (wasHit) {
            return y;
        }
        if (relief[x] <= y + 1) {
            return y;
        }
        return -1;
    }

    /**
     * Draws next step in blow animation on display. It displays one of 3 fires
     * images in animated circle.
     */
    private void drawBlow() {
        // Picks frame 0, 1, 2 as blowCounter goes 2, 1, 0, centred on the blow point.
        Image im = blowImg[BLOW_COUNT - blowCounter - 1];
        int x = blowXCenter - (im.getWidth() >> 1);
        int y = blowYCenter - (im.getHeight() >> 1);
        painter.setClip(x, y, im.getWidth(), im.getHeight());
        painter.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Checks if cannon was hit by missile.
     */
    private boolean isHitCannon(int x, int y, int dy) {
        boolean wasHit = false;
        int cy = -1;
        int ch = -1;
        // Tests the missile's centre rather than its corner.
        x += (missileSize >> 1);
        y += (missileSize >> 1);
        // While the missile is rising or level, the firing player's cannon is ignored, so a fresh
        // shot cannot hit its own launcher; on the way down it can.
        boolean skip0 = (playerMove == FIRST_PLAYER && dy <= 0);
        boolean skip1 = (playerMove == SECOND_PLAYER && dy <= 0);
        // Cannon 0 is tested first, and cannon 1 only when the x is not over cannon 0.
        if (cannonX[0] <= x && cannonX[0] + cannonWidth - 1 >= x && !skip0) {
            cy = cannonY[0] + cannonHeight;
            ch = CANNON_HEIGHT[x - cannonX[0]];
        } else if (cannonX[1] <= x && cannonX[1] + cannonWidth - 1 >= x
                && !skip1) {
            cy = cannonY[1] + cannonHeight;
            ch = CANNON_HEIGHT[x - cannonX[1]];
        }
        if (cy != -1) {
            // Hit when y lies between the silhouette top and the cannon bottom. In the middle
            // column (height 9) that is cannonY + 6 to cannonY + 15.
            if ((cy - ch <= y) && (cy >= y)) {
                wasHit = true;
            }
        }
        return wasHit;
    }

    /**
     * Deletes hitted part of ground, damages cannon.
     * 
     * @param x
     *            x coordinate of missile.
     * @param y
     *            y coordinate of missile.
     */
    private void processBlow(int x, int y) {
        blowXCenter = x + (missileSize >> 1);
        blowYCenter = y + (missileSize >> 1);
        // The blow is a diamond: column offset z spans -7..7 and reaches 7 - |z| pixels above and
        // below the centre; columns outside the field are skipped.
        for (int z = -BLOW_RADIUS, j, j1, depth; z <= BLOW_RADIUS; z++) {
            if (blowXCenter + z > -1 && blowXCenter + z < fieldWidth) {
                j = blowYCenter + (BLOW_RADIUS - Math.abs(z));
                j1 = blowYCenter - (BLOW_RADIUS - Math.abs(z));
                // Damage is computed before the column's ground changes.
                checkHitCannon(blowXCenter + z, j, j1);
                // Only columns whose diamond reaches the ground lose height. With ground at 100
                // and a centre at 98, the middle column spans 91..105 and drops by 105 - 100 + 1 =
                // 6, to 106. A diamond lying wholly below the surface lowers it by the diamond's
                // full height instead.
                if (j >= relief[blowXCenter + z]) {
                    // lower the ground by the part covered by the blow
                    depth = j - Math.max(j1, relief[blowXCenter + z]) + 1;
                    relief[blowXCenter + z] += depth;
                    // Keeps every column at least one pixel above the bottom edge.
                    if (relief[blowXCenter + z] >= height) {
                        relief[blowXCenter + z] = height - 1;
                    }
                }
            }
        }
        isBlow = true;
        // Run shows BLOW_COUNT frames before rebuilding the scene.
        blowCounter = BLOW_COUNT;
    }

    /**
     * Checks if blow radius covers cannon area and damages life of player.
     * 
     * @param index
     *            X coordinate of the checked blow column.
     * @param yf
     *            low Y border of blow radius.
     * @param yt
     *            high Y border of blow radius.
     */
    private void checkHitCannon(int index, int yf, int yt) {
        int y1;
        int y2;
        // For a blow column over a cannon, overlaps the blow span with the silhouette span and
        // removes half the overlap, rounded up, from life. A centre at cannonY + 10 in a height-9
        // column overlaps cannonY + 6..15 and costs 5.
        if (cannonX[0] <= index && cannonX[0] + cannonWidth - 1 >= index) {
            y1 = Math.min(yf, cannonY[0] + cannonHeight);
            y2 = Math
                    .max(yt, cannonY[0]
                    + cannonHeight
                    - CANNON_HEIGHT[index - cannonX[0]]);
            if (y1 - y2 >= 0) {
                cannonLife[0] -= (y1 - y2 + 1) >> 1;
                if (cannonLife[0] < 0) {
                    cannonLife[0] = 0;
                }
            }
        }
        if (cannonX[1] <= index && cannonX[1] + cannonWidth - 1 >= index) {
            y1 = Math.min(yf, cannonY[1] + cannonHeight);
            y2 = Math
                    .max(yt, cannonY[1]
                    + cannonHeight
                    - CANNON_HEIGHT[index - cannonX[1]]);
            if (y1 - y2 >= 0) {
                cannonLife[1] -= (y1 - y2 + 1) >> 1;
                if (cannonLife[1] < 0) {
                    cannonLife[1] = 0;
                }
            }
        }
        // Checked after every column; if both cannons reach 0 in one blow, the player's loss takes
        // precedence.
        if (cannonLife[0] == 0) {
            status = LOST_STATUS;
        } else if (cannonLife[1] == 0) {
            status = WON_STATUS;
        }
    }

    /**
     * Draws cannon of specified player in specified coordinates.<br>
     * Clears cannon before drawing.
     * 
     * @param cannonImg
     *            image of cannon.
     * @param color
     *            player color.
     * @param x
     *            x coordinate of cannon image.
     * @param y
     *            y coordinate of cannon image.
     * @param barrelXoff
     *            x barrel offset relative to cannon position.
     * @param barrelYoff
     *            y barrel offset relative to cannon position.
     * @param angle
     *            barrel angle in degrees.
     * @param life
     *            life of cannon. When is drawing life bar.
     * @param label
     *            player caption. Drawing on cannon top.
     * @param mark
     *            if <code>true</code> displayes player caption.
     * @param withoutBarrel
     *            if <code>true</code> draws a burning cannon without barrel
     *            and life bar.
     */
    private void drawCannon(Image cannonImg, int color, int x, int y,
            int barrelXoff, int barrelYoff, int angle, int life, String label,
            boolean mark, boolean withoutBarrel) {
        int x1;
        int y1;
        clearCannon(x, y, withoutBarrel);
        // A normal cannon image is bottom-aligned within the 15-pixel box; a burn frame starts at
        // the given y.
        int imgY = withoutBarrel ? y : y + (cannonHeight - cannonBaseHeight);
        // drawing cannon
        painter.drawImage(cannonImg, x, imgY, Graphics.TOP | Graphics.LEFT);
        // drawing barrel
        if (!withoutBarrel) {
            // The barrel is drawn twice, one pixel apart, to make it 2 pixels thick. It stays
            // under the clip left by clearCannon, so it is cut to the cannon's box.
            x1 = getBarrelEdgeX(x + barrelXoff, angle, false);
            y1 = getBarrelEdgeY(y + barrelYoff, angle, false);
            painter.setColor(BLACK);
            painter.drawLine(x + barrelXoff, y + barrelYoff, x1, y1);
            painter.drawLine(x + barrelXoff - 1, y + barrelYoff, x1 - 1, y1);
            // The player colour set here is what the life bar below uses.
            painter.setColor(color);
        }
        // drawing cannon label
        x1 = x + (cannonImg.getWidth() >> 1);
        int wdth = smallBoldFont.stringWidth(label);
        int hth = smallBoldFont.getHeight();
        x1 = x1 - (wdth >> 1);
        y1 = y - hth - 4;
        // The label area is always erased, so a label disappears when its cannon loses the turn.
        clearRect(x1, y1, wdth, hth);
        if (mark) {
            painter.setFont(smallBoldFont);
            painter.drawString(label, x1, y1, Graphics.TOP | Graphics.LEFT);
        }
        if (!withoutBarrel) {
            // drawing life
            painter.setClip(x, y - 5, cannonWidth, 3);
            painter
                    .drawLine(x, y - 5, x + ((cannonWidth * life) / 100), y - 5);
            painter
                    .drawLine(x, y - 4, x + ((cannonWidth * life) / 100), y - 4);
            painter.setColor(BLACK);
            painter.drawLine(x, y - 3, x + cannonWidth, y - 3);
        }
        needRepaint = true;
    }

    /**
     * Calculates X coordinate of barrel edge by X coordinate of barrel center.
     * 
     * @param x
     *            X coordinate of barrel center.
     * @param angle
     *            barrel angle in degrees.
     * @param c
     *            if <code>true</code> the point is moved a bit further
     *            beyond the barrel edge.
     * @return X coordinate of barrel edget.
     */

    private int getBarrelEdgeX(int x, int angle, boolean c) {
        // Angles above 90 are mirrored and x moves left. At 0 degrees the end lies 8 pixels right,
        // or 11 with c; at 90 it lies on the pivot x, or 1 further with c.
        int delta = 1;
        if (angle > 90) {
            angle = 180 - angle;
            delta = -1;
        }
        int a = calcSin4096(90 - angle);
        int b = (a * barrelLength);
        x = x + (delta * b >> 12);
        if (c) {
            x += delta * ((a >> 11) + 1);
        }
        return x;
    }

    /**
     * Calculates Y coordinate of barrel edge by Y coordinate of barrel center.
     * 
     * @param y
     *            Y coordinate of barrel center.
     * @param angle
     *            barrel angle in degrees.
     * @param c
     *            if <code>true</code> the point is moved a bit further
     *            beyond the barrel edge.
     * @return Y coordinate of barrel edget.
     */
    private int getBarrelEdgeY(int y, int angle, boolean c) {
        // y always moves up by sin times the barrel length. At 90 degrees that is 8 pixels, or 11
        // with c; at 0 degrees it is 0, or 1 with c.
        int a = calcSin4096(angle);
        int b = (a * barrelLength);
        y = y - (b >> 12);
        if (c) {
            y -= (a >> 11) + 1;
        }
        return y;
    }

    /**
     * Clears cannon on <code>painter</code> buffer.
     * 
     * @param x
     *            X coordinate of cannon base.
     * @param y
     *            Y coordinate of cannon base, corresponding to Y coordinate of
     *            cannon image.
     */
    private void clearCannon(int x, int y, boolean b) {
        // A burning cannon needs the taller area cleared.
        clearRect(x, y, cannonWidth, (b ? burnCannonHeight : cannonHeight));
    }

    /**
     * Clears rectangular square in buffer by drawing there image with
     * enviroment.
     * 
     * @param x
     *            X coordinate of square left corner top corner.
     * @param y
     *            Y coordinate of square left corner top corner.
     * @param w
     *            square width.
     * @param h
     *            square heigth.
     */
    private void clearRect(int x, int y, int w, int h) {
        // Redrawing the whole environment image under a small clip restores just that rectangle of
        // background and rocks.
        painter.setClip(x, y, w, h);
        painter.drawImage(enviromentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Recalculates left coordinate of view field, by distance from right and
     * left edges of game field.
     * 
     * @param x
     *            X coordinate of point on game field for centering displaying
     *            window.
     * @return position of left corner of displaying window.
     */
    private int calcDisplayLeftByCenter(int x) {
        // The result is clamped so the window stays on the field. With a 300-pixel field, x = 50
        // gives 0 and x = 250 gives 124.
        x = x - (width >> 1);
        if (x < 0) {
            x = 0;
        } else if (x + width > fieldWidth) {
            x = fieldWidth - width;
        }
        return x;
    }

    /**
     * Makes displaying window movement according to possible scrolling
     * condition.
     */
    private void shiftView() {
        // Moves 4 pixels per call and snaps when closer than that; a 10-pixel gap closes in steps
        // of 4, 4 and 2.
        int delta = desiredDisplayXOffset - displayXOffset;
        if (Math.abs(delta) < SCROLL_STEP) {
            displayXOffset = desiredDisplayXOffset;
        } else {
            displayXOffset += sgn(delta) * SCROLL_STEP;
        }
    }

    /**
     * Draws background and relief into <code>enviromentImage</code>.
     */
    private void refreshEnviroment() {
        // Fills each column with rock from its relief value down to the bottom, using tiles
        // aligned to the rock image width and anchored at the top of the allowed ground band.
        Graphics g = enviromentImage.getGraphics();
        g.setClip(0, 0, enviromentImage.getWidth(), enviromentImage.getHeight());
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int y = height - maxReliefHeigth;
        for (int x = 0; x < relief.length; x++) {
            g.setClip(x, relief[x], 1, height - relief[x]);
            g.drawImage(rocksImage,
                    (x / rocksImage.getWidth()) * rocksImage.getWidth(), y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Horizontal start speed of the missile, scaled by 4096.
     * 
     * @param angle
     *            angle of the missile fire.
     * @param force
     *            barrel power.
     * @return <code>cos(angle)*(20+force)*2</code>.
     */
    private int getV0x(int angle, int force) {
        int delta = 1;
        if (angle > 90) {
            angle = 180 - angle;
            delta = -1;
        }
        // At 45 degrees and force 50 this is 3072 * 140 = 430080; at 135 degrees it is negative,
        // moving the missile left.
        return ((calcSin4096(90 - angle)) * delta) * ((20 + force) << 1);
    }

    /**
     * Vertical start speed of the missile, scaled by 4096.
     * 
     * @param angle
     *            angle of the missile fire.
     * @param force
     *            barrel power.
     * @return <code>sin(angle)*(20+force)*2</code>.
     */
    private int getV0y(int angle, int force) {
        // No mirroring is needed, since calcSin4096 is symmetric about 90 degrees.
        return ((calcSin4096(angle)) * ((20 + force) << 1));
    }

    /**
     * Generates relief for map.
     */
    private void initRelief() {
        boolean end = false;
        int x = 0;
        // Starts at a random height within the allowed band; yo is the highest the ground may
        // reach.
        int yi = height - nextInt(maxReliefHeigth);
        int yo = height - maxReliefHeigth;
        // base length of a smooth interval
        int fmin = nextInt(5) + MIN_SMOOTH;
        // base steep
        int fmax = nextInt(12) + MIN_STEEP;
        // randomly generated value for steep
        int incz = 0;
        // randomly generated value of smooth interval
        int smoothLength;
        int x1;
        int incal;
        int yiw;
        while (!end) {
            // Each segment picks a length and a signed slope change. The running slope incz is
            // clamped to ±(fmax + STEEP_INTERVAL), in tenths of a pixel per column.
            smoothLength = nextInt(SMOOTH_INTERVAL) + fmin;
            incal = nextInt(STEEP_INTERVAL) + fmax;
            x1 = nextInt(2);
            if (x1 == 0) {
                x1 = -1;
            }
            incal *= x1;
            if (Math.abs(incz + incal) > fmax + STEEP_INTERVAL) {
                incz = x1 * (fmax + STEEP_INTERVAL);
            } else {
                incz += incal;
            }
            int j = 0;
            boolean end1 = false;
            while (!end1) {
                // yi - last good Y coordinate. yiw - new Y
                // coordinate for relief column.
                j = incz + j;
                yiw = (yi + (j / 10));
                // A column leaving the band between yo and height is not written; the segment ends
                // and a new slope is tried for the same x.
                if (yiw > yo && yiw < height) {
                    yi = yiw;
                    relief[x] = yi;
                    j = j % 10;
                    x++;
                    if (x == fieldWidth) {
                        end1 = true;
                        end = true;
                    } else {
                        if (--smoothLength <= 0) {
                            end1 = true;
                        }
                    }
                } else {
                    end1 = true;
                }
            }
        }
    }

    /**
     * Approximates the sine of an angle in degrees (0..180) by a parabola.
     * 
     * @param d
     *            angle in degrees.
     * @return sine of the angle scaled by 4096.
     */
    private int calcSin4096(int d) {
        // p = d * 64 / 45, so 90 degrees maps to 128 and 180 to 256. The parabola p * (64 - p/4)
        // gives 0 at 0 and 180 degrees, 4096 at 90, and 3072 at 45 degrees, against a true value
        // of about 2896.
        int p = (d << 6) / 45;
        return (-(p) * ((p >> 2) - 64));
    }

    /**
     * Gets sign of number<br>
     * 
     * @return <code>1</code> if argument is positive, <code>-1</code> if
     *         argument is negative and <code>0</code> if argument is 0.
     */
    private int sgn(int x) {
        return x > 0 ? 1 : (x < 0) ? -1 : 0;
    }

    /**
     * Returns next random number.
     * 
     * @return random number in range <code>[ 0, n )</code>.
     */
    private int nextInt(int n) {
        // The remainder lies in (-n, n), so its absolute value falls in [0, n).
        return Math.abs(random.nextInt() % n);
    }

    public void setFirstPlayerName(String firstPlayerName) {
        playerNames[FIRST_PLAYER] = firstPlayerName;
    }

    public void setSecondPlayerName(String secondPlayerName) {
        playerNames[SECOND_PLAYER] = secondPlayerName;
    }

    public void setCpuPlayerName(String cpuPlayerName) {
        playerNames[2] = cpuPlayerName;
    }
}
