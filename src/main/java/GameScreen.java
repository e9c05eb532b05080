/*
 * Runs the game as a full-screen GameCanvas: its run loop ticks one frame at a time until state
 * goes negative, then asks the application instance to destroy itself. Key events from the
 * platform land in keyBuffer. Each tick calls updateState and then updateKeys, which copies the
 * buffer into keyStates, so state code reads input gathered up to the end of the previous tick.
 * State changes go through setState, which records the state being left and raises entry flags
 * that later frames read. hideNotify and showNotify pause and resume both the loop and sound
 * channel 0, while the static helpers reset career data, load the upgrade table and apply its
 * 12-bit fixed-point stat modifiers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: holds the static tables and shared state, drives the frame loop
// and translates key presses into the game's own key codes.
public final class GameScreen
extends GameCanvas
implements Runnable {
    static final int[] PRIMARY_ITEMS = new int[]{1, 2, 5, 6, 7, 9};
    static final int[] SECONDARY_ITEMS = new int[]{10, 12, 11};
    static final int[] TERTIARY_ITEMS = new int[]{13, 14, 16};
    static final int[] ITEM_ORDER = new int[]{1, 5, 3, 4, 2, 6, 7};
    static final int[] LABEL_IDS = new int[]{60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 72, 73, 74, 75, 76};
    /**
     * Fourteen rows of differing length; rows 6, 7 and 8 each hold a single value.
     */
    static final int[][] MENU_LAYOUTS = new int[][]{{15, 10, 108, 7, 3, 9, 10, 11, 13}, {23, 110, 108}, {25, 110, 108, -1}, {20, 110, 108, 4}, {21, 110, 108, 12}, {26, 110, 108, 6, 1, 2}, {33}, {32}, {0}, {17, 110, 108}, {18, 110, 10}, {19, 110, 10}, {22, 110, 108, 5}, {16, 10, 108, -1, 8}};
    /**
     * Thirty-one ascending values: 0 and 8000, then every 20000 from 20000 to 300000, then every
     * 50000 up to 1000000.
     */
    static final int[] SCORE_THRESHOLDS = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[] PLACE_REWARDS = new int[]{8000, 4000, 2000};
    static final int[] BONUS_REWARDS = new int[]{5000, 10000, 25000};
    static final int[][] TEXT_GROUPS = new int[][]{{32, 51, 46, 72}, {33, 52, 50, 75}, {34, 53, 47, 73}, {35, 54, 48, 74}, {36, 55, 49, 76}};
    static final int[][] ENTRY_TABLE = new int[][]{{0, 164, 23, 172, -80, 41}, {1, 168, 24, 172, -58, 40}, {2, 165, 23, 172, -52, 46}, {3, 166, 24, 173, 8, 38}, {4, 167, 24, 174, 11, 27}, {5, 170, 25, 176, 34, 51}, {6, 171, 25, 177, 67, 39}};
    static final int[][] RECORD_TABLE = new int[][]{{0, 0, 115, 125, 0, 40}, {1, 0, 116, 126, 2, 43}, {2, 0, 124, 135, 6, -1}, {3, 1, 120, 130, 8, 39}, {4, 3, 121, 132, 7, 37}, {5, 4, 119, 129, 3, 44}, {6, 6, 124, 136, 6, -1}, {7, 8, 118, 131, 4, 42}, {8, 10, 117, 127, 1, 36}, {9, 13, 122, 133, 9, 38}, {10, 16, 118, 128, 4, 41}, {11, 19, 123, 134, 5, -1}};
    static final int[][] LEVEL_TABLE = new int[][]{{38, 54, 57, 1}, {39, 55, 58, 10}, {40, 56, 59, 17}};
    static final int[][] LINK_TABLE = new int[][]{{85, -1, 0}, {86, 2, 1}, {87, 4, 3}, {88, 6, 5}, {89, 8, 7}, {90, 10, 9}, {91, 12, 11}, {92, 15, 14}, {93, -1, 13}};
    static final int[] ORDER_TABLE = new int[]{1, 7, 4, 2};
    static Image offscreenImage = null;
    static int offscreenState = 0;
    /**
     * Set by tick to the canvas Graphics for the duration of updateState; drawMessageImage draws
     * through it.
     */
    static Graphics graphics = null;
    static long frameStartTime;
    /**
     * Per-tick snapshot of the key slots read by state code: 0 means up, a positive value counts
     * the frames held, and a negative value marks a release seen this tick. Slot 0 collects every
     * key that mapKey does not recognise.
     */
    static byte[] keyStates;
    /**
     * Written by the key callbacks and aged by updateKeys, using the same encoding as keyStates.
     */
    static byte[] keyBuffer;
    /**
     * Volatile so that a change made by hideNotify or resumeGame is seen by the run loop.
     */
    static volatile boolean paused = false;
    static long currentTime;
    static boolean running = false;
    static int frameCount = 0;
    /**
     * Milliseconds since the previous tick, capped at 819 in tick.
     */
    static int frameDelta = 0;
    /**
     * Timestamp of the previous tick; both resumeGame and tick reset it after a pause so the
     * hidden time is not counted.
     */
    private static long lastTime = 0L;
    static long totalTime = 0L;
    /**
     * Any negative value ends the run loop at its next check.
     */
    static int state;
    static int previousState;
    static int nextState;
    static int pendingState;
    /**
     * Reset to 0 by every setState call.
     */
    static byte stateFrame;
    /**
     * Set by every setState call and by resumeGame, so the current state can rerun its entry work
     * after a resume.
     */
    static boolean stateEntered;
    /**
     * Set by resumeGame and consumed by the next tick, which copies it into wasResumed and clears
     * it.
     */
    static boolean resumed;
    static boolean wasResumed;
    static boolean stateChangedLastFrame;
    /**
     * Raised by setState during a tick; at the end of each tick it is copied into
     * stateChangedLastFrame and cleared.
     */
    static boolean stateChanged;
    static int layerCount;
    static Graphics layerGraphics;
    static Image layerImage;
    static Graphics bufferGraphics = null;
    static int selectedIndex;
    static int selectionOffset;
    static Image backgroundImage;
    static int backgroundX;
    static int backgroundY;
    static int[] colorTable;
    static int[] shadeTable;
    static int[] fadeTable;
    static int tableSize;
    static int[] rowValues;
    static int[] columnValues;
    static int[] cellValues;
    static Image titleImage;
    static Image logoImage;
    static Image menuImage;
    static Image frameImage;
    static Image cursorImage;
    static byte[] flagBytes;
    static int[] scoreValues;
    static int scoreCount;
    static boolean scoreChanged;
    static boolean loadingDone;
    static boolean[] unlockedFlags;
    static int[] recordValues;
    static int recordIndex;
    static int recordCount;
    static byte[] raceSetup;
    static int setupIndex;
    static int setupCursor;
    static int setupScroll;
    static int setupTimer;
    static int setupCount;
    static boolean raceActive;
    static boolean needsReset;
    static int[] raceStats;
    static byte[] trackData;
    static byte[] trackFlags;
    static int trackIndex;
    static int trackLength;
    static int trackCount;
    static boolean trackLoaded;
    static int upgradeCount;
    static int[] upgradeTextIds;
    static int[] upgradeIconIds;
    static byte[] upgradeLevelCounts;
    static int[][] upgradePrices;
    static byte[][] upgradeLevelFlags;
    static byte[][][] upgradeModifiers;
    static byte[] statScales;
    static int[] carStats;
    static int[] baseStats;
    static byte[][] carUpgradeLevels;
    static byte[] selectedUpgrades;
    static int[][] carStatTable;
    static int[][] carStatLimits;
    static byte[] carFlags;
    static short[][] carFrames;
    static byte[] carColors;
    static byte[] carOwners;
    static int[] carPrices;
    static byte carSelected;
    static int carIndex;
    static int carCursorX;
    static int carCursorY;
    static byte[][][] modelData;
    static int[][][] modelVertices;
    static boolean modelLoaded;
    static int modelCount;
    static boolean cameraLocked;
    static boolean cameraMoving;
    static int cameraX;
    static int cameraY;
    static int[] cameraPath;
    static boolean replayMode;
    static boolean replayDone;
    static int[] replayData;
    static int replayIndex;
    static int replayLength;
    static int replayTimer;
    static int replayFrame;
    static boolean careerFinished;
    static boolean careerLoaded;
    static int careerStage;
    static int careerMoney;
    static int careerPoints;
    static int careerRaces;
    static int[] eventScores;
    static byte[] eventResults;
    static int eventIndex;
    static int eventCount;
    static byte[] bonusFlags;
    static short[] itemStates;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int hudTimer;
    static int hudMode;
    static long raceStartTime;
    static int raceTime;
    static int lapTime;
    static int bestLapTime;
    static int lapCount;
    static int currentLap;
    static int racePosition;
    static int racerCount;
    static int speed;
    static int maxSpeed;
    static int nitro;
    static int nitroMax;
    static int damage;
    static boolean boosting;
    static int boostTimer;
    static Image hudImage;
    static boolean hudVisible;
    static Sprite[] sprites;
    /**
     * initGame also assigns this array to Sprite.pixelBuffer, so both names refer to one 10000-int
     * buffer.
     */
    static int[] spriteBuffer;
    static Image fontImage;
    static byte[][] fontData;
    static Image[][] spriteImages;
    static int[][] spriteOffsets;
    static int messageScroll;
    static int messageTextId;
    static Image messageImage;
    static Graphics messageGraphics;
    static int messageStep;
    static int messageWidth;
    static int[] messageLines;
    static int[] messageWidths;
    static boolean[] messageFlags;
    static int messageCount;
    static int messageTimer;
    static int messageX;
    static int messageTop;
    static Sprite[] overlaySprites;
    static Sprite smallFont;
    static Sprite messageFrame;
    static Sprite iconSprite;
    static int loadStep;
    static int loadTotal;
    static int loadProgress;
    static boolean loadFinished;
    static byte[][] textData;
    static short[][] textOffsets;
    static byte[] trackLayout;
    static byte[] trackHeights;
    static byte[] trackCurves;
    static byte[] trackWidths;
    static byte[] trackObjects;
    static Sprite roadSprite;
    static int roadX;
    static int roadY;
    static int roadZ;
    static int roadAngle;
    static int roadCurve;
    static int roadPitch;
    static int roadWidth;
    static int roadOffset;
    static int roadSpeed;
    static int roadSegment;
    static int roadPosition;
    static int roadLength;
    static int roadStart;
    static int roadEnd;
    static int roadStep;
    static int roadScale;
    static int[] segmentX;
    static int[] segmentY;
    static Image[] sceneryImages;
    static Image skyImage;
    static Image groundImage;
    static int horizonY;
    static int horizonX;
    static int skyOffset;
    static int groundOffset;
    static int viewWidth;
    static int viewHeight;
    static int viewCenterX;
    static int viewCenterY;
    static int viewDistance;
    static int viewAngle;
    static int viewPitch;
    static int viewTilt;
    static int viewShake;
    static int viewZoom;
    static int viewFov;
    static Image[][] opponentImages;
    static int opponentCount;
    static int opponentIndex;
    static int opponentX;
    static int opponentY;
    static int opponentSpeed;
    static int opponentLane;
    static int opponentGap;
    static int opponentTimer;
    static byte opponentState;
    static short[] opponentPositions;
    static int collisionX;
    static int collisionY;
    static int collisionTimer;
    static int collisionForce;
    static int collisionType;
    static int[] trafficX;
    static int[] trafficZ;
    static byte[] trafficTypes;
    static int trafficCount;
    static int trafficTimer;
    static boolean trafficEnabled;
    static int policeCount;
    static int policeTimer;
    static int policeLevel;
    static byte[] policeStates;
    static short[][][] pathPoints;
    static short[][] pathNodes;
    static int pathCount;
    static int[] pathLengths;
    static int[][] pathOffsets;
    static byte[] pathFlags;
    static short[][] objectPositions;
    static short[][] objectSizes;
    static int[] objectTypes;
    static int[] objectFrames;
    static int objectCount;
    static byte[] objectFlags;
    static short[] objectXs;
    static short[] objectZs;
    static byte[] racerStates;
    static int[] racerX;
    static int[] racerY;
    static int[] racerZ;
    static int[] racerSpeed;
    static int[] racerLane;
    static int[] racerLap;
    static int[] racerDistance;
    static int[] racerTargets;
    static int[] racerTimers;
    static int[] racerPositions;
    static int[] racerFrames;
    static short[] racerAngles;
    static Entity[][] racerEntities;
    static short[] racerSteer;
    static Entity[][] racerShadows;
    static int activeRacers;
    static int[] rankOrder;
    static int[] rankTimes;
    static int[] rankPoints;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerSpeed;
    static int playerLane;
    static int[] playerStats;
    static short[] playerPath;
    static short[] playerAngles;
    static int playerAngle;
    static int playerSteer;
    static int playerAccel;
    static int playerBrake;
    static int playerGear;
    static int playerRpm;
    static int playerDrift;
    static int playerJump;
    static int playerCrash;
    static int playerScore;
    static int[] effectX;
    static int[] effectY;
    static int[] effectTimers;
    static int effectCount;
    static Entity playerEntity;
    static Entity targetEntity;
    static boolean targetLocked;
    static int targetDistance;
    static Entity leaderEntity;
    static int leaderGap;
    static Entity cameraEntity;
    static Entity shadowEntity;
    static Entity smokeEntity;
    static Entity[] particleEntities;
    static int particleCount;
    static int particleTimer;
    static int particleIndex;
    static boolean particlesEnabled;
    static int soundId;
    static int soundVolume;
    static int soundTimer;
    static boolean soundEnabled;
    /**
     * Five rows of two ints each.
     */
    static int[][] highScores = new int[5][2];
    static int highScoreCount = 0;
    static int bonusCount;
    static boolean bonusActive;
    static int bonusTimer;
    /**
     * Final, so the same 30 bytes are reused for every name entered.
     */
    static final byte[] nameBuffer = new byte[30];
    static int nameLength = 0;
    static int nameCursor = 0;
    static boolean nameEditing = false;
    static final int[] REWARD_STEPS = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static int rewardIndex;
    static int rewardTimer;
    static int rewardValue;
    static boolean[] achievementFlags = null;
    static int achievementIndex;
    static int achievementCount;
    static int achievementTimer;
    static int popupX;
    static int popupY;
    static int popupTimer;
    static int shakeX = 0;
    static int shakeY = 0;
    static int[] partOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    static int[][] partLinks = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    static int animationFrame = 0;
    static int animationTimer = 0;
    static int animationCount;
    static int[] animationX;
    static int[] animationY;
    static int[] animationFrames;
    static int[] animationTimers;
    static int[] animationTypes;
    static int[] animationStates;
    static int menuIndex;
    static int menuCount;
    static int menuScroll;
    static int menuTimer;
    static int menuX;
    static int menuY;
    static int[] menuItems;

    /**
     * super(false) keeps key events arriving at keyPressed and keyReleased instead of only through
     * polled key states.
     */
    GameScreen() {
        super(false);
        // Fifteen slots, one for each index mapKey can return (0 to 14).
        keyStates = new byte[15];
        keyBuffer = new byte[15];
        // setState copies the old state into previousState, so previousState and the other state
        // links are reset to -1 only after the call.
        setState(1);
        previousState = -1;
        nextState = -1;
        pendingState = -1;
        stateFrame = 0;
        stateEntered = true;
    }

    /**
     * Called by the platform when the canvas is hidden; it stops ticking and pauses or stops
     * sound.
     */
    public final void hideNotify() {
        paused = true;
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Clearing both key arrays drops keys held when the screen was hidden, so none reads as held
     * after resume. Sound channel 0 is touched only if it is playing: with Util.soundStates[0] at
     * 7 or above it is stopped, otherwise paused. Any exception is swallowed, so pausing cannot
     * throw.
     */
    private static void pauseGame() {
        paused = true;
        clearKeys();
        try {
            if (!Util.isSoundPlaying(0)) {
                return;
            }
            if (Util.soundStates[0] >= 7) {
                Util.stopSound(0);
                return;
            }
            Util.pauseSound(0);
        } catch (Exception e) {
        }
    }

    /**
     * lastTime and frameStartTime are reset before paused is cleared, so the first tick after
     * resume measures a small frameDelta rather than the whole hidden period. The resumed flag
     * lets that tick restart sound.
     */
    private void resumeGame() {
        stateEntered = true;
        resumed = true;
        clearKeys();
        lastTime = System.currentTimeMillis();
        frameStartTime = lastTime;
        this.repaint();
        paused = false;
    }

    /**
     * run checks state before each frame, so the loop exits once the current tick finishes.
     */
    static void stop() {
        state = -1;
    }

    /**
     * Each frame records its start time, ticks with the canvas's off-screen Graphics, shows the
     * result with flushGraphics, then yields until the frame has lasted 50 ms, giving at most
     * about 20 frames a second. While paused, the loop keeps cycling without ticking. An exception
     * in the loop sets state to -1 and falls through to destroyApp(true), so the application ends
     * either way.
     */
    public final void run() {
        try {
            this.setCommandListener(null);
            this.setFullScreenMode(true);
            running = true;
            while (state >= 0) {
                if (!paused) {
                    frameStartTime = System.currentTimeMillis();
                    tick(this.getGraphics());
                    this.flushGraphics();
                    // keep each frame at least 50 ms long
                    while (System.currentTimeMillis() - frameStartTime < 50L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = -1;
        }

        GloftASP3.instance.destroyApp(true);
    }

    /**
     * Left empty because all drawing goes through getGraphics and flushGraphics in run.
     */
    public final void paint(Graphics graphics) {
    }

    private static void tick(Graphics g) {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        // resumed is read and cleared together, so the resume work below runs only on the first
        // tick after a resume.
        wasResumed = resumed;
        resumed = false;
        if (wasResumed) {
            try {
                // Sound channel 0 is resumed only while state is below 37.
                if (state < 37) {
                    Util.resumeSound(0);
                }
                // Reset again here because time may pass between resumeGame and this tick.
                lastTime = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }

        currentTime = System.currentTimeMillis();
        frameDelta = (int) (currentTime - lastTime);
        lastTime = currentTime;
        // A capped delta keeps one slow frame from advancing the game by more than 819 ms; a 2000
        // ms stall, for example, counts as 819.
        if (frameDelta > 819) {
            frameDelta = 819;
        }

        // totalTime sums the capped deltas, not wall-clock time.
        totalTime += (long) frameDelta;
        frameCount++;

        try {
            graphics = g;
            // Any exception from the state update sets state to -1, and the run loop stops after
            // this tick.
            updateState();
        } catch (Exception e) {
            state = -1;
        }

        System.currentTimeMillis();
        // A garbage collection is requested whenever free memory falls below 50000 bytes.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }

        // Keys are aged after the state update, so presses arriving during this tick are seen by
        // the next one.
        updateKeys();
        stateChangedLastFrame = stateChanged;
        stateChanged = false;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // A slot that is already positive means the key is still held, so a repeated press event
        // changes nothing.
        byte key = mapKey(keyCode);
        if (keyBuffer[key] > 0) {
            return;
        }

        // release every other key that is still held
        for (int i = 0; i < 15; ++i) {
            if (keyBuffer[i] > 0 && key != i) {
                keyBuffer[i] *= -1;
            }
        }

        // A slot still negative from a release that updateKeys has not yet seen is overwritten
        // with 1, so that release never reaches keyStates.
        keyBuffer[key] = 1;
    }

    @Override
    protected final void keyRepeated(int keyCode) {
    }

    @Override
    protected final void keyReleased(int keyCode) {
        // Negating keeps the held count: a key held for 4 frames becomes -4, which the next
        // updateKeys copies into keyStates and then clears to 0. A slot already zero or negative
        // is left as it is.
        byte key = mapKey(keyCode);
        if (keyBuffer[key] > 0) {
            keyBuffer[key] *= -1;
        }
    }

    // Maps a device key code to the game's key index, first by game action, then by raw key code.
    private static byte mapKey(int keyCode) {
        try {
            int gameAction;
            // The Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE map to slots 1, 3, 4, 2 and
            // 5; if getGameAction throws, the raw key checks below still run.
            if ((gameAction = ((Canvas) GloftASP3.canvas).getGameAction(keyCode)) == 1) {
                return 1;
            }

            if (gameAction == 2) {
                return 3;
            }

            if (gameAction == 5) {
                return 4;
            }

            if (gameAction == 6) {
                return 2;
            }

            if (gameAction == 8) {
                return 5;
            }
        } catch (Exception e) {
        }

        // Raw codes equal to the game action constants map the same way as the actions.
        if (keyCode == 1) {
            return 1;
        }

        if (keyCode == 2) {
            return 3;
        }

        if (keyCode == 5) {
            return 4;
        }

        if (keyCode == 6) {
            return 2;
        }

        // The # and * keys map to 12 and 11. Digits 0 to 9 map to 6, 7, 1, 8, 3, 5, 4, 9, 2 and
        // 10, so digits 2, 4, 6, 8 and 5 duplicate up, left, right, down and fire.
        if (keyCode == 35) {
            return 12;
        }

        if (keyCode == 42) {
            return 11;
        }

        if (keyCode == 48) {
            return 6;
        }

        if (keyCode == 49) {
            return 7;
        }

        if (keyCode == 50) {
            return 1;
        }

        if (keyCode == 51) {
            return 8;
        }

        if (keyCode == 52) {
            return 3;
        }

        if (keyCode == 53) {
            return 5;
        }

        if (keyCode == 54) {
            return 4;
        }

        if (keyCode == 55) {
            return 9;
        }

        if (keyCode == 56) {
            return 2;
        }

        if (keyCode == 57) {
            return 10;
        }

        // Codes -6 and -7 go to slots 13 and 14, which updateKeys releases after one frame.
        if (keyCode == -6) {
            return 13;
        }

        if (keyCode == -7) {
            return 14;
        }

        // Any other code goes to slot 0, which anyKeyReleased skips.
        return 0;
    }

    // Copies the pending key states and ages them: released keys clear, held keys count up,
    // soft keys (13 and above) fire only once.
    private static void updateKeys() {
        // Trace for a press of key 5: the next tick copies 1 and raises the buffer to 2, then the
        // following ticks read 2, 3 and so on. The count stops at 126 so the byte cannot wrap.
        // After a release the buffer holds, say, -3; keyStates reads -3 for one tick and the
        // buffer then returns to 0.
        for (int i = 0; i < 15; ++i) {
            keyStates[i] = keyBuffer[i];
            if (keyBuffer[i] != 0) {
                if (keyBuffer[i] < 0) {
                    keyBuffer[i] = 0;
                } else if (keyBuffer[i] < 126) {
                    keyBuffer[i] = (byte) (keyBuffer[i] + 1);
                    // Slots 13 and 14 are negated right after their first increment, so a press
                    // reads as 1, then -2, then 0, even while the key is still down.
                    if (i >= 13) {
                        keyBuffer[i] *= -1;
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 15; ++i) {
            keyStates[i] = 0;
            keyBuffer[i] = 0;
        }
    }

    /**
     * Returns true when any mapped key shows a release this tick; slot 0, used for unmapped keys,
     * is ignored.
     */
    private static boolean anyKeyReleased() {
        for (int i = 1; i < 15; ++i) {
            if (keyStates[i] < 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Routing every change through here keeps previousState, stateFrame and the change flags in
     * step with state.
     */
    private static void setState(int newState) {
        previousState = state;
        state = newState;
        stateFrame = 0;
        stateEntered = true;
        stateChanged = true;
    }

    /**
     * setState leaves nextState unchanged, so followingState stays available for a later
     * gotoNextState.
     */
    static void setStateWithNext(int newState, int followingState) {
        setState(newState);
        nextState = followingState;
    }

    /**
     * If nextState is still -1, as the constructor leaves it, this sets state to -1 and the run
     * loop ends.
     */
    private static void gotoNextState() {
        setState(nextState);
    }

    /**
     * Because setState records the state being left, repeated calls swap between two states: from
     * state 5 with previous 3, one call gives state 3 with previous 5.
     */
    private static void gotoPreviousState() {
        setState(previousState);
    }

    /**
     * The career arrays are allocated before resetCareer runs, because it writes into raceSetup,
     * carUpgradeLevels, eventResults, eventScores, bonusFlags and itemStates.
     */
    private static void initGame() throws Exception {
        Entity.sharedTable = (int[][]) null;
        loadProgress = 0;
        loadFinished = false;
        raceActive = false;
        needsReset = true;
        sprites = new Sprite[46];
        overlaySprites = new Sprite[3];
        spriteBuffer = new int[10000];
        Sprite.pixelBuffer = spriteBuffer;
        bonusFlags = new byte[7];
        itemStates = new short[16];
        raceSetup = new byte[6];
        careerMoney = 0;
        // Twelve rows of 16 levels each; computeStats reads one row as the level of each of the 16
        // upgrades.
        carUpgradeLevels = new byte[12][16];
        eventResults = new byte[28];
        eventScores = new int[28];
        raceStats = new int[22];
        initRaceData();
        carStats = new int[4];
        selectedIndex = -1;
        Util.prepareSound(9, 100);
        loadingDone = false;
        careerLoaded = false;
        resetCareer();
    }

    /**
     * Puts the career back to starting values; every array it writes must already exist, as
     * initGame ensures.
     */
    private static void resetCareer() {
        eventIndex = 0;
        eventCount = 0;
        careerPoints = 0;
        raceSetup[4] = -1;
        raceSetup[1] = 0;
        raceSetup[2] = 0;
        raceSetup[0] = 1;
        raceSetup[3] = 0;
        raceSetup[5] = 0;
        careerMoney = 0;

        for (int i = 0; i < 12; ++i) {
            for (int j = 0; j < 16; ++j) {
                carUpgradeLevels[i][j] = 0;
            }
        }

        for (int i = 0; i < eventResults.length; ++i) {
            eventResults[i] = 0;
        }

        for (int i = 0; i < eventScores.length; ++i) {
            eventScores[i] = 0;
        }

        for (int i = 0; i < 7; ++i) {
            bonusFlags[i] = 0;
        }

        for (int i = 0; i < 16; ++i) {
            // Item 0 starts at -1 and items 1 to 15 start at 1.
            itemStates[i] = (short) (i == 0 ? -1 : 1);
        }

        careerRaces = 0;
        careerFinished = false;
        bonusCount = 0;
        bonusActive = false;
    }

    /**
     * Setting messageStep to 2 makes the next three renderMessage calls draw the frame, then the
     * text, then set messageScroll. The text is fetched only when step 1 runs.
     */
    static void showMessage(int textId) {
        messageScroll = 0;
        messageStep = 2;
        messageTextId = textId;
    }

    // Builds the message image over several frames: frame, then text, then starts the scroll.
    private static void renderMessage() {
        if (messageStep < 0) {
            return;
        }

        // Steps count down, so the frame (step 2) is drawn before the text (step 1) and the text
        // ends up on top.
        switch (messageStep) {
            case 0:
                messageScroll = 16384;
                break;
            case 1:
                overlaySprites[0].draw(messageGraphics, Util.getText(messageTextId), 69, 1, 3);
                break;
            case 2:
                messageFrame.draw(messageGraphics, 0, 0, 0, 0);
                break;
            default:
                break;
        }

        // After step 0 the value is -1, and later calls return at once.
        --messageStep;
    }

    private static void drawMessageImage(int x, int y) {
        // MIDP treats anchor 0 as top-left, so x and y give the image's top-left corner.
        graphics.drawImage(messageImage, x, y, 0);
    }

    // Reads the upgrade table: four stat scales, then for each of the 16 upgrades its levels,
    // each with a 12-bit price, a flag byte and four signed 4-bit stat modifiers.
    private static void loadUpgrades(int resourceId) throws Exception {
        Util.openResource(resourceId);
        statScales = new byte[4];

        for (int i = 0; i < 4; ++i) {
            statScales[i] = (byte) Util.readByte();
        }

        upgradeTextIds = new int[16];
        upgradeIconIds = new int[16];
        upgradeLevelCounts = new byte[16];
        upgradePrices = new int[16][];
        upgradeLevelFlags = new byte[16][];
        upgradeModifiers = new byte[16][][];

        for (int i = 0; i < 16; ++i) {
            upgradeTextIds[i] = Util.readShort();
            upgradeIconIds[i] = Util.readByte();
            upgradeLevelCounts[i] = (byte) Util.readByte();
            upgradePrices[i] = new int[upgradeLevelCounts[i]];
            upgradeModifiers[i] = new byte[upgradeLevelCounts[i]][4];
            upgradeLevelFlags[i] = new byte[upgradeLevelCounts[i]];
            // Level 0 stores only its price; its flag and modifiers keep the zeros they were
            // allocated with.
            upgradePrices[i][0] = Util.readShort();

            for (int level = 1; level < upgradeLevelCounts[i]; ++level) {
                // Example: packed 0x5123 gives price 0x123 (291) and signs 5. values 0x0234 then
                // gives magnitudes 4, 3, 2 and 0 for stats 0 to 3, and sign bits 0 and 2 turn
                // these into -4, 3, -2 and 0.
                int packed = Util.readShort();
                upgradePrices[i][level] = packed & 4095;
                upgradeLevelFlags[i][level] = (byte) Util.readByte();
                // Only the low four bits of signs are read, one per stat.
                int signs = packed >> 12;
                int values = Util.readShort();

                for (int stat = 0; stat < 4; ++stat) {
                    upgradeModifiers[i][level][stat] = (byte) (values >> stat * 4 & 15);
                    if ((signs >> stat & 1) != 0) {
                        upgradeModifiers[i][level][stat] = (byte) (-upgradeModifiers[i][level][stat]);
                    }
                }
            }
        }
    }

    /**
     * Sums each stat's modifiers over all 16 upgrades at the given levels, then scales the sum to
     * 12-bit fixed point as (sum * scale << 12) / 10000. With a sum of 6 and a scale of 25: 150 <<
     * 12 is 614400, divided by 10000 gives 61, about 0.015 of 4096. levels needs 16 entries, each
     * below that upgrade's level count.
     */
    private static void computeStats(int[] stats, byte[] levels) {
        for (int i = 0; i < 4; ++i) {
            stats[i] = 0;
        }

        for (int i = 0; i < 16; ++i) {
            for (int stat = 0; stat < 4; ++stat) {
                stats[stat] += upgradeModifiers[i][levels[i]][stat];
            }
        }

        for (int i = 0; i < 4; ++i) {
            stats[i] = (stats[i] * statScales[i] << 12) / 10000;
        }
    }

    // Applies a 12-bit fixed-point stat modifier to a value; stats 1 and 2 work inversely.
    private static int applyStat(int value, int stat, int[] stats) {
        int modifier = stats[stat];
        if (stat == 1 || stat == 2) {
            modifier = -modifier;
        }

        // Example: value 1000 with modifier 61 gives 1000 + (61000 >> 12) = 1014. For stat 1 or 2
        // the negated modifier gives 1000 + (-61000 >> 12) = 985, because the arithmetic shift
        // rounds down.
        return value + (value * modifier >> 12);
    }

    /**
     * Stores the sign of delta on overlaySprites[1]: 1 for positive, 2 for negative and 0 for
     * zero.
     */
    private static void setOverlayDirection(int delta) {
        Sprite sprite;
        int direction;
        if (delta > 0) {
            sprite = overlaySprites[1];
            direction = 1;
        } else if (delta < 0) {
            sprite = overlaySprites[1];
            direction = 2;
        } else {
            sprite = overlaySprites[1];
            direction = 0;
        }

        sprite.direction = direction;
    }
}
