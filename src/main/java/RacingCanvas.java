/*
 * Runs a whole racing game on a 128 by 128 canvas as one state machine: run repaints about every
 * 50 ms, paint turns key events into per-frame bits, and updateGame dispatches on gameState
 * through splash, staged loading, menus, a race setup spread over several frames, the countdown
 * and race loop, and teardown. Nearly all data lives in static fields shared by every method, so
 * call order matters: openResource must read a pack's index before seekEntry or readEntry, and
 * loadSprite must fill a set before drawSpriteFrame decodes its modules into the bitmap cache.
 * Sprites, car and track data, text and sounds all come from packs read through that entry index.
 * Each race frame steps the cars through updateRace, projects eight road segments ahead of the
 * camera, then draws sky, road strips, roadside shapes, depth-sorted cars and the HUD.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Instance methods here are only the platform callbacks, run and exitMidlet; everything else is
 * static and works on the shared fields below.
 */
public final class RacingCanvas extends FullCanvas implements Runnable {
    /**
     * Set from the Graphics argument at the start of every paint call; the drawing helpers all
     * draw through it, so they draw onto whichever paint call is in progress.
     */
    public static Graphics gfx;
    /**
     * Shared input stream for pack reading: seekEntry opens it positioned at an entry, and
     * readShort, readColor and the loaders consume it in order, so every read advances the same
     * position and two packs cannot be read interleaved.
     */
    public static InputStream dataStream;
    /**
     * Per car (4) and per part page (8), the option index being browsed on the parts screen; key
     * bits 2 and 4 cycle it through 0..3, or 0..2 for car 3 on pages 1 and 2.
     */
    public static byte[][] partChoice = new byte[4][8];
    public static Image splashImage = null;
    /**
     * Lets the splash state 17 load and draw its image only on its first frame; later frames just
     * wait until 3000 ms have passed since splashStartTime.
     */
    public static boolean firstFrame = true;
    public static long splashStartTime;
    // Each entry: title, menu items (action id in the low 16 bits, price / 1000 in the high bits), left and right soft key.
    public static int[][] menuTable = {{11, 30, 29}, {11, 30, 11}, {11, 12, 13, 15, 16, 17, 18, 33, 11}, {45, 31, 32, 33, 11},
            {13, 47, 13107248, 33, 29}, {11, 69, 2621510, 7864391, 15728712, 33, 29},
            {11, 11, 1310731, 10485771, 18350091, 33, 29}, {11, 58, 59, 33, 29}, {11, 35, 29}, {15, 19, 20, 33, 29},
            {11, 30, 29}, {46, 31, 32, 33, 29}, {46, 31, 32, 33, 29}, {11, 155, 15, 16, 34, 18, 33, 11}, {11, 36, 11}};
    /**
     * Current page of the text pager (menu kind 10): the shown text id is pageBase + pageIndex,
     * and the pager pops back to the previous state once pageIndex reaches pageCount. Action 16
     * sets base 35 and count 11, so ids 35 to 45 are shown in turn.
     */
    public static int pageIndex;
    public static int pageCount;
    public static int pageBase;
    /**
     * Sum of every frameDelta since the race setup last cleared it.
     */
    public static long elapsedMs;
    public static long frameTime;
    public static long prevFrameTime;
    /**
     * Milliseconds between this updateGame and the previous one; the race step is derived from it,
     * and a crash in progress sets it to 0 so the race stands still.
     */
    public static int frameDelta;
    /**
     * Counts updateGame calls since the last state or menu change. Menu input sets it back to 1 to
     * ask for a redraw, because the menu screen is only painted on the frame where it equals 1; at
     * 10 on the main menu the title music starts.
     */
    public static int stateTimer;
    /**
     * Milliseconds of slow motion left; while it is positive the race step is scaled down and
     * slowMotion is true, which also hides the HUD and shake.
     */
    public static int slowMotionTimer = 0;
    public static boolean slowMotion = false;
    /**
     * Counter with two uses: the loading step number 0 to 6 in states 1 and 2, and in the
     * countdown state 15 the last phase reached (1200, 2200, 3200, 4200, 5200) so each beep plays
     * only once.
     */
    public static int selector;
    /**
     * Saved progress, 36 ints: [0] the chosen car, [1] the chosen track, [2] the game mode or -1
     * when none is chosen, and from 4 + car * 8 eight values per car: the paint colour index, then
     * the option chosen on each of the seven part pages.
     */
    public static int[] saveData;
    /**
     * Per car 34 arrays: [0] six display stats (top speed, acceleration, braking, handling and two
     * more), [1..32] option records of three values (name text id or -1 for none, price in
     * thousands, effect word), [33] the paint colours.
     */
    public static int[][][] carStats;
    /**
     * Four formatted stat strings for the car screens; any menu move clears them all, and a null
     * first element makes the next redraw rebuild them with the current options.
     */
    public static String[] statLabels;
    /**
     * Race counters, 28 values. addScore puts event counts at even indexes and their money at the
     * next odd one; [20] to [23] hold the finish results read by the results screen.
     */
    public static int[] statValues;
    /**
     * Colour index for the AI cars, drawn at race setup from the colours allowed for the car and
     * never equal to the player's saved colour.
     */
    public static int aiCarColor;
    public static int tipIndex;
    /**
     * Selects which of two speed units the HUD and car screens show; the text ids and scale
     * factors switch with it, and it is stored in byte 0 of the save.
     */
    public static boolean unitToggle;
    /**
     * Gate for every playSound call; turning it off through action 20 also stops all sounds.
     */
    public static boolean musicOn;
    /**
     * Gauge from 0 to 500, clamped in awardEvent; the HUD fills its label in proportion and blinks
     * it when exactly full, and updateBoostCue plays cues as it rises.
     */
    public static int boostGauge;
    /**
     * Bonus gathered towards the next level; awardEvent turns each full 100 into one level.
     */
    public static int boostBonus;
    /**
     * Money earned in the current race: the HUD shows it, a crash respawn halves it and the finish
     * adds it to cash.
     */
    public static int score;
    public static int lastScore;
    /**
     * Starts at 2 in each race and is held at 8 at most; the HUD bar is 88 pixels at level 8, 11
     * pixels per level.
     */
    public static int level;
    public static int lastLevel;
    /**
     * Millisecond accumulators for event types 1 and 2; each call of awardEvent pays at most once
     * per 1000 ms gathered and keeps the rest.
     */
    public static int counterA;
    public static int counterB;
    public static int lastSpeed;
    /**
     * Milliseconds the event message stays visible; it keeps counting down to -3000, which
     * awardEvent uses to space out the frequent messages.
     */
    public static int msgTimer;
    /**
     * Text id of the current event message, event type + 155; 155 itself means no message.
     */
    public static int msgId;
    /**
     * 0 until the car first passes segment 1, then 1 to 3 during the laps; above 3 the race is
     * finished, and it counts on up to 6 so the finish sound plays at exactly one value.
     */
    public static byte lapCount;
    public static byte lastLap;
    /**
     * Milliseconds since the finished player came to a standstill; the result is paid out once it
     * passes 3000.
     */
    public static long finishTimer;
    /**
     * Set to 3000 at each lap crossing and counted down by the race step.
     */
    public static int lapBannerTimer;
    /**
     * Set to -1 by closeStream; openResource calls closeStream first whenever it is not -1.
     */
    public static int streamHandle;
    /**
     * Path of the pack whose index was read last; seekEntry reopens this path for every entry it
     * reads.
     */
    public static String resourcePath;
    public static int entryCount;
    /**
     * Offsets of the entries measured from the end of the index, so seekEntry adds headerSize to
     * reach the data.
     */
    public static int[] entryOffsets;
    public static int headerSize;
    /**
     * Byte size of each entry, the gap between its offset and the next one.
     */
    public static int[] entrySizes;
    /**
     * Bit number for each key code magnitude, read from a pack; key events turn it into a one-bit
     * mask.
     */
    public static byte[] keyMap;
    /**
     * Small table from pack entry 21: two stat numbers per part page at 2 * page, payout factors
     * per place from index 16 and per-track info texts from index 19.
     */
    public static byte[] textIndexes;
    /**
     * Sine over a full turn in 2048 steps, stored as the 16.16 sine halved, so 1.0 is about 32768;
     * index 512 is a quarter turn, and masking with 0x7ff wraps any angle.
     */
    public static short[] sineTable;
    public static int spareCounter;
    public static Image backgroundImage = null;
    /**
     * 128 by 48 backdrop drawn once per race from set 23 and scrolled sideways by cameraRoll
     * behind the road.
     */
    public static Image offscreenImage = Image.createImage(128, 48);
    public static Graphics offscreenGraphics = offscreenImage.getGraphics();
    public static DirectGraphics offscreenDirect = DirectUtils.getDirectGraphics(offscreenGraphics);
    /**
     * Points for cars taken out in mode 2; the finish turns 9, 7 or 5 points into a medal.
     */
    public static byte pointsEarned;
    public static byte lastPoints;
    public static int animTime;
    public static int idleTicks;
    public static int idleOffset;
    /**
     * All strings of one text entry as zero-separated UTF-8; getText scans it, and the pager swaps
     * it between entries 0 and 1.
     */
    public static byte[] textData;
    /**
     * Camera height above the road: 270 by default, 1070 easing down to 270 during the intro, 255
     * once the race has started.
     */
    public static int cameraHeight;
    /**
     * How far behind the player the camera sits, in track units; a segment is 1024 long.
     */
    public static int camDistance;
    /**
     * Accumulated road direction in 0..5760; it sets the backdrop scroll so curves swing the sky.
     */
    public static int heading;
    public static int cameraPitch;
    /**
     * Camera position: the segment and the distance into it, 0..1023, kept camDistance behind the
     * player.
     */
    public static int segmentIndex;
    public static int segmentFrac;
    public static int cameraX;
    /**
     * Camera position of the previous frame, used to turn heading by the distance moved.
     */
    public static int prevSegment;
    public static int prevFrac;
    /**
     * Screen row where infinitely far points project; 44 during the race.
     */
    public static int horizon;
    public static int[] trackHeader;
    public static int cameraRoll;
    /**
     * Top row of the backdrop image; rises and falls with the road pitch and speed.
     */
    public static int horizonShift;
    public static int skyColor;
    public static int groundColor;
    /**
     * Decoded road texture, kept only while the pre-scaled strips are built.
     */
    public static short[] gridPixels;
    public static int textureWidth;
    /**
     * Forty pre-scaled copies of one road texture row, laid end to end; roadWidths gives where
     * each ends.
     */
    public static short[] roadPalette;
    /**
     * End offset of each of the 40 strips in roadPalette; strip k runs from roadWidths[k - 1] (0
     * for k = 0) to roadWidths[k].
     */
    public static short[] roadWidths = new short[40];
    /**
     * The track's road width value halved at load; projection multiplies it by two again for the
     * full width.
     */
    public static int roadHalfWidth;
    public static int shoulderWidth;
    /**
     * Number of lanes, 2 to 4 going by the layouts loadTrack computes.
     */
    public static byte laneCount;
    /**
     * Centre strip width, 16 percent of roadHalfWidth.
     */
    public static int stripWidth;
    /**
     * Width of one lane and the centre of the first lane relative to the road centre; loadTrack
     * shows a worked case.
     */
    public static int laneWidth;
    public static int laneOffset;
    public static int leftLanes;
    public static int rightLanes;
    /**
     * Upper and lower nibbles of the track's lane byte; loadTrack counts their bits into leftLanes
     * and rightLanes.
     */
    public static int laneDirMask;
    public static int laneMask;
    /**
     * One countdown per lane, reduced by the race step while positive.
     */
    public static byte[] laneTimers;
    public static int segmentCount;
    /**
     * Per segment: curve and height, each stored shifted left by two, and a speed byte.
     */
    public static byte[] segCurve;
    public static byte[] segHeight;
    public static byte[] segSpeed;
    /**
     * Roadside shapes: each has a list of parts, and each part a type followed by its values.
     */
    public static short shapeCount;
    public static byte[] shapePartCounts;
    /**
     * Shape parts: type 0 sets a colour, 1 is a rectangle, 3 a line and 4 a wall; see drawSprites.
     */
    public static short[][][] shapeParts;
    public static int[] shapeParams;
    /**
     * Per object kind, the sprite sheet in [1] and animation in [2], or null; dropped after
     * loadObjectSprites has used it.
     */
    public static byte[][] objectSprites;
    /**
     * Per object kind, the two spawn bytes in [1] and [2], or null when the kind never spawns an
     * effect car.
     */
    public static byte[][] objectSpawn;
    /**
     * Per object kind: height above the road, size factor scaled at load and depth; indexed by
     * objectKinds values.
     */
    public static int[] objectHeights;
    public static int[] objectSizes;
    public static int[] objectDepths;
    public static byte[] objectFlagA;
    public static byte[] objectFlagB;
    /**
     * Placement table: object kind and lateral offset; segment flags with 0x3000 or 0x6000 refer
     * to it by the low 11 bits.
     */
    public static short placementCount;
    public static byte[] objectKinds;
    public static short[] objectOffsets;
    /**
     * Per segment flags: the high nibble selects a feature (0x1000 structure, 0x2000 side block,
     * 0x3000 object, 0x4000 label, 0x5000 shape, 0x6000 spawn, 0x7000 event 4), bit 0x800 mirrors
     * it and the low 11 bits index its table.
     */
    public static short[] segmentFlags;
    public static int labelCount;
    /**
     * Text ids of the track labels that 0x4000 segment flags point to.
     */
    public static short[] labelIds;
    /**
     * Label state: shown until 2000 ms after labelShowTime.
     */
    public static boolean labelShown;
    public static int labelIndex;
    public static long labelShowTime;
    /**
     * Number of segments projectRoad filled in this frame.
     */
    public static int visibleSegs;
    /**
     * Per visible segment: track segment number, start position relative to the camera and step
     * across it.
     */
    public static int[] segIndexes;
    public static int[] segXs;
    public static int[] segDepths;
    public static int[] segYs;
    public static int[] segDxs;
    public static int[] segDzs;
    public static int[] segDys;
    /**
     * Per visible segment, how many cars were sorted into it this frame and their codes and
     * depths.
     */
    public static short[] spriteCountPerSeg;
    public static short[][] drawOrder;
    public static int[][] drawDepths;
    /**
     * Topmost screen row the road was drawn to; the next frame limits the sky and ground fill to
     * it.
     */
    public static int clipY;
    /**
     * Per visible segment, projected row, centre column and strip index of its near (0) and far
     * (1) end.
     */
    public static int[] projX0;
    public static int[] projY0;
    public static int[] projW0;
    public static int[] projX1;
    public static int[] projY1;
    public static int[] projW1;
    /**
     * Gap between the road edge and the side blocks, scaled by 2/3 at load.
     */
    public static int sideGap;
    public static int sideCount;
    public static int[] sideColors;
    public static short[] sideWidths;
    public static short[] sideHeights;
    /**
     * Alternating colour pairs for tunnel walls and roof on even and odd segments.
     */
    public static int roadColorA;
    public static int roadColorB;
    public static int shoulderColorA;
    public static int shoulderColorB;
    public static int bridgeColor;
    /**
     * Bridge frame thickness per mille of the opening width, and frame height relative to
     * structureHeight.
     */
    public static int bridgeFrameWidth;
    public static int bridgeFrameHeight;
    public static int structureHeight;
    /**
     * Per visible segment: 0 none, 1 bridge, 2 tunnel; with projected left, right, bottom and top
     * edges in the arrays below.
     */
    public static int[] structureKind;
    public static int[] leftEdge;
    public static int[] rightEdge;
    public static int[] bottomEdge;
    public static int[] topEdge;
    /**
     * Money kept across races; stored in the save and compared with the price of cars, tracks and
     * options.
     */
    public static int cash;
    /**
     * Player car; its speed, segment and lane position drive the HUD and camera.
     */
    public static Car player;
    public static Car[] rivals;
    /**
     * Set once no racer entry is running or the player is first while the opponent car is
     * inactive.
     */
    public static boolean raceOver;
    public static Car opponentCar;
    public static int racerTotal;
    /**
     * Cars of the race: one rival, two AI racers that take part in the ranking, the opponent car
     * and three effect cars spawned by segment flags.
     */
    public static Car[] aiCars;
    public static Car[] effectCars;
    /**
     * Next segment whose events checkSegmentEvents has not handled; it follows the camera around
     * the track.
     */
    public static int spawnSegment;
    public static int lastSpawn;
    /**
     * Count of racer entries read from the track, each a row of Car.racers.
     */
    public static byte checkpointCount;
    /**
     * Player's place counted from 0; shown plus 1 on the HUD.
     */
    public static byte placeRank;
    public static byte lastPlace;
    public static int hudX;
    public static int hudY;
    public static int hudMode;
    /**
     * Milliseconds into the countdown state 15.
     */
    public static int introTimer;
    /**
     * True from startCrash until the crash respawn; freezes the race and paints the crash overlay.
     */
    public static boolean crashed;
    public static int crashTimer;
    public static boolean introDone;
    public static boolean finishShown;
    public static long pauseTime;
    /**
     * Animation slots, 39 in all: the sprite set drawn (0 free, -1 taken without a set), palette,
     * animation, frame, draw timer and a flag set after each full cycle.
     */
    public static short[] slotKinds = new short[39];
    public static boolean[] slotCycleDone = new boolean[39];
    public static byte[] slotPalette = new byte[39];
    public static int[] slotTicks = new int[39];
    public static int[] slotAnim = new int[39];
    public static int[] slotFrameIdx = new int[39];
    public static int[] slotTimer = new int[39];
    /**
     * Asks drawHud to clear and redraw every field on the next frame.
     */
    public static boolean needRedraw = true;
    /**
     * Key bits: keysDown is written by the key events, keysHeld is last frame's copy, keysPressed
     * and keysReleased are this frame's edges, keysTapped marks keys released before any paint saw
     * them.
     */
    public static int keysHeld = 0;
    public static int keysPressed = 0;
    public static int keysReleased = 0;
    public static int keysDown = 0;
    public static int keysTapped = 0;
    /**
     * State stack of depth 8 for pushState and popState; stackDepth -1 means empty.
     */
    public static int[] stackState = new int[8];
    public static int[] stackMenuKind = new int[8];
    public static int[] stackMenuSel = new int[8];
    public static int[] stackMenuSub = new int[8];
    public static int stackDepth = -1;
    /**
     * Index into menuTable of the menu shown in state 4.
     */
    public static int menuKind;
    public static int menuSel;
    /**
     * Sub page of the menu: the car on kind 6, the part page on kind 8, the results page on kind
     * 14.
     */
    public static int menuSub;
    public static int[] currentMenu;
    /**
     * Lets the main menu music start once after the menu was entered or the app shown again.
     */
    public static boolean menuDirty = false;
    /**
     * Shrink level chosen by playSlotSized: 0 full, 1 two thirds, 2 one third.
     */
    public static int detailLevel;
    // Pi in 16.16 fixed point.
    public static int piFixed = 205887;
    /**
     * Quarter turn in 16.16, used by sinFixed to fold angles.
     */
    public static int halfPi = piFixed >> 1;
    /**
     * One-entry cache of sinFixed: the last angle and its sine.
     */
    public static int lastAngle = -1;
    public static int lastSine = -1;
    /**
     * Gauge value of the last updateBoostCue call, to catch the gauge rising past a mark.
     */
    public static int prevBoostGauge;
    public static int boostTimer;
    /**
     * Save record bytes: 1 flag, 4 bytes of cash and 36 values of 4 bytes, 149 in all.
     */
    public static byte[] saveBuffer = new byte[149];
    /**
     * While true saveLoadRecord neither loads nor saves.
     */
    public static boolean paused = false;
    public static Sound[] sounds;
    /**
     * When set, playSound starts sounds with loop count 0 instead of 1.
     */
    public static boolean loopSfx;
    public static int currentSfx;
    /**
     * Pixels held by the bitmap cache, limited to 12288 by eviction.
     */
    public static int cacheBytes;
    /**
     * Ring of up to 100 cached bitmaps: oldest entry at cacheHead, cacheCount entries after it.
     */
    public static int cacheHead;
    public static int cacheCount;
    /**
     * Per sprite set, the ring slot of each cached module for every scale and palette, or -1;
     * indexed module + scale * modules * 10 + palette * modules.
     */
    public static byte[][] cacheSlots;
    /**
     * Per ring slot, the owner set, palette, scale and module packed 8 bits each, so eviction can
     * clear the owner's table entry.
     */
    public static int[] cacheKeys;
    public static short[][] cacheBitmaps;
    /**
     * Per sprite set: module count and each module's width and height in pixels.
     */
    public static int[] spriteModuleCounts;
    public static byte[][] spriteCellW;
    public static byte[][] spriteCellH;
    /**
     * Per sprite set: parts per frame and index of each frame's first part.
     */
    public static byte[][] spriteFramePartCounts;
    public static short[][] spriteFramePartStarts;
    /**
     * Per sprite set: 4 bytes per part (module, x offset, y offset, flags).
     */
    public static byte[][] spriteParts;
    /**
     * Per sprite set: frames per animation, first frame record of each, and 3-byte frame records.
     */
    public static byte[][] spriteAnimLengths;
    public static short[][] spriteAnimStarts;
    public static byte[][] spriteAnimFrames;
    /**
     * Per sprite set: up to 10 palettes of 16-bit 4444 colours and how many were loaded.
     */
    public static short[][][] spritePalettes;
    public static int[] spritePaletteCounts;
    /**
     * Palette chosen for sprite decoding, and also the text colour picked in drawText; callers set
     * it around a draw and restore it.
     */
    public static int paletteIndex;
    /**
     * Pixel format code per set: 10225 run-length, 1024 2-bit and 5632 4-bit packing.
     */
    public static short[] spriteFormat;
    /**
     * Per sprite set, all module pixel blocks in one array with each module's start offset.
     */
    public static byte[][] spritePixels;
    public static short[][] spritePixelOffsets;
    /**
     * Shrink level 0, 1 or 2 for the next sprite draw; the cache key uses shrinkH.
     */
    public static int shrinkW;
    public static int shrinkH;
    /**
     * Lets drawSpriteCell recolour or show the optional car parts by the saved options.
     */
    public static boolean highlightMode;
    /**
     * Maps the three flip bits of a sprite draw to a DirectGraphics manipulation value.
     */
    public static int[] colorTable;
    /**
     * Screen shake: total frames, frames left, direction, current sign and strength.
     */
    public static int shakeFrames;
    public static int shakeTime;
    public static int shakeX;
    public static int shakeY;
    public static int shakeSign;
    public static int shakeStrength;
    /**
     * Offset currently applied to gfx by translateCam.
     */
    public static int camX;
    public static int camY;
    /**
     * Substring range drawText uses when not -1; drawMultiline sets it per line.
     */
    public static int textStart;
    public static int textEnd;
    public static Font textFont;
    /**
     * Current state of the frame dispatcher in updateGame; -1 ends run.
     */
    public static int gameState;
    /**
     * Set when the app is shown again; the race opens the pause menu on the next race frame.
     */
    public static boolean pendingPause;
    /**
     * True from race setup until teardown; the music toggle does not restart the title music while
     * it is set.
     */
    public static boolean raceMode;
    /**
     * Created when run starts; randomInRange draws from it.
     */
    public static Random rng;
    public static int rngValue;
    public static long loopStart;
    /**
     * Launch phase timer; while it is not negative the horizon also moves with speed.
     */
    public static int launchTimer;
    /**
     * Progress through the four-key sequence checked in the menu state.
     */
    public static int comboIndex;
    public static boolean cheatOn;
    /**
     * Text palette per stat on the parts screen, marking options that raise or lower it.
     */
    public static int[] statColors;
    /**
     * DirectGraphics of the screen, remade each paint; drawTarget normally points to it and is
     * switched to the offscreen backdrop while that is drawn.
     */
    public static DirectGraphics screenDirect;
    public static DirectGraphics drawTarget;

    static {
        // Allocates the per-set tables for 28 sprite sets and the 100-entry bitmap cache ring
        // before any sprite is loaded.
        currentSfx = 0;
        cacheBytes = 0;
        cacheSlots = new byte[28][];
        cacheKeys = new int[100];
        cacheBitmaps = new short[100][];
        spriteModuleCounts = new int[28];
        spriteCellW = new byte[28][];
        spriteCellH = new byte[28][];
        spriteFramePartCounts = new byte[28][];
        spriteFramePartStarts = new short[28][];
        spriteParts = new byte[28][];
        spriteAnimLengths = new byte[28][];
        spriteAnimStarts = new short[28][];
        spriteAnimFrames = new byte[28][];
        spritePalettes = new short[28][][];
        spritePaletteCounts = new int[28];
        spriteFormat = new short[28];
        spritePixels = new byte[28][];
        spritePixelOffsets = new short[28][];
        highlightMode = false;
        colorTable = new int[]{0, 8192, 16384, 24576, 270, 8282, 16474, 90};
        camX = 0;
        camY = 0;
        textStart = -1;
        textEnd = -1;
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        launchTimer = 0;
        statColors = new int[4];
        screenDirect = null;
        drawTarget = null;
    }

    /**
     * Starts the crash state; updateGame then freezes the race for up to 3500 ms before respawning
     * the player.
     */
    public static final void startCrash(byte crashType) {
        // Only the first call acts; calls while already crashed leave crashTimer running, so the
        // freeze is not restarted.
        if (!crashed) {
            crashed = true;
            crashTimer = 0;
            launchTimer = 0;
        }
    }

    /**
     * Resets an animation slot and returns its number; the caller then stores a sprite set in
     * slotKinds.
     */
    public static final int allocSlot(int slot) {
        if (slot < 0) {
            // A negative slot asks for the first free one among 19 to 38; slots below 19 are given
            // out by fixed number elsewhere.
            for (int i = 19; i < 39; i++) {
                if (slotKinds[i] == 0) {
                    slot = i;
                    break;
                }
            }
        }
        // -1 marks the slot taken but without a sprite set, so a later search skips it and
        // stepSlot draws nothing until a set is stored.
        slotKinds[slot] = -1;
        slotPalette[slot] = 0;
        slotCycleDone[slot] = false;
        slotTicks[slot] = 0;
        slotAnim[slot] = 0;
        slotFrameIdx[slot] = 0;
        slotTimer[slot] = 0;
        return slot;
    }

    /**
     * Draws and advances a slot at full size and without flips.
     */
    public static final void playSlotAnim(int slot, int x, int y) {
        stepSlot(slot, x, y, 0, 0);
    }

    /**
     * Draws the slot's current animation frame with palette slotPalette[slot] and the given
     * scale, then advances. slotTimer counts draws, and once it reaches the frame's duration the
     * next frame starts. A duration of 0 holds the frame forever. Wrapping past the last frame
     * sets slotCycleDone to mark one full cycle.
     */
    public static final void stepSlot(int slot, int x, int y, int scale, int flags) {
        // Kind -1 and anything outside the 28 sets draw nothing and do not advance.
        if (slotKinds[slot] >= 0 && slotKinds[slot] < 28) {
            paletteIndex = slotPalette[slot];
            shrinkW = scale;
            shrinkH = scale;
            drawAnimFrame(slotKinds[slot], slotAnim[slot], slotFrameIdx[slot], x, y, flags);
            // Shrink and palette go back to defaults right after the draw, because drawText and
            // other sprite draws read the same fields.
            shrinkW = 0;
            shrinkH = 0;
            paletteIndex = 0;
            slotTimer[slot]++;
            int duration;
            if ((duration = getAnimFrameDuration(slotKinds[slot], slotAnim[slot], slotFrameIdx[slot])) != 0
                    && duration <= slotTimer[slot]) {
                slotTimer[slot] = 0;
                // Example: an animation of 3 frames at frame 2 wraps to frame 0 and sets the done
                // flag rather than moving on to frame 3. The length byte is read unsigned.
                if (slotFrameIdx[slot] + 1 >= (spriteAnimLengths[slotKinds[slot]][slotAnim[slot]] & 0xff)) {
                    slotFrameIdx[slot] = 0;
                    slotCycleDone[slot] = true;
                    return;
                }
                slotFrameIdx[slot]++;
            }
        }
    }

    /**
     * Switching resets frame, timer and done flag, but asking again for the animation already
     * running changes nothing, so callers can set it every frame without restarting it.
     */
    public static final void setSlotAnim(int slot, int anim) {
        if (slotAnim[slot] != anim) {
            slotAnim[slot] = anim;
            slotCycleDone[slot] = false;
            slotFrameIdx[slot] = 0;
            slotTimer[slot] = 0;
        }
    }

    /**
     * Jumps to a frame and restarts its duration count.
     */
    public static final void setSlotFrame(int slot, int frame) {
        slotTimer[slot] = 0;
        slotFrameIdx[slot] = frame;
    }

    /**
     * Redraws the HUD incrementally: each value is compared with the one drawn last, and only
     * changed fields are blanked with the background colour and redrawn. needRedraw clears the
     * whole screen and sets every last value to -1, so everything is drawn again.
     */
    public static final void drawHud() {
        gfx.translate(0, 0);
        gfx.setClip(0, 0, 128, 128);
        // While crashed the background colour is red, both for the full clear and for blanking
        // changed fields.
        if (crashed) {
            gfx.setColor(0x920909);
            gfx.fillRect(0, 0, 128, 128);
        } else {
            gfx.setColor(0);
        }
        if (needRedraw) {
            gfx.fillRect(0, 0, 128, 128);
            drawSpriteFrame((short) 17, 1, 2, 121, 0, 0, 0);
            lastLevel = -1;
            lastScore = -1;
            lastPlace = -1;
            lastLap = -1;
            lastSpeed = -1;
            lastPoints = -1;
            needRedraw = false;
        }
        int pageMode = saveData[2];
        int racerCount = 0;
        // Counts the racer entries still running; the place field shows placeRank + 1 over this
        // count + 1, the player being the extra one.
        for (int i = 0; i < checkpointCount; i++) {
            if (Car.racers[i][4] > 0) {
                racerCount++;
            }
        }
        if (score != lastScore) {
            gfx.fillRect(90, 0, 36, 11);
            drawText(new StringBuffer().append(score).append("$").toString(), 126, 0, 24);
            lastScore = score;
        }
        // Mode 2 shows points in the left field instead of the place.
        if (pageMode == 2) {
            if (lastPoints != pointsEarned) {
                gfx.fillRect(3, 4, 30, 14);
                drawText(new StringBuffer().append(pointsEarned).append(" \u5206").toString(), 4, 6, 20);
                lastPoints = pointsEarned;
            }
        } else if (placeRank != lastPlace) {
            gfx.fillRect(3, 4, 30, 14);
            drawText(new StringBuffer().append(placeRank + 1).append("/").append(racerCount + 1).toString(),
                    4, 6, 20);
            lastPlace = placeRank;
        }
        // The lap is shown as 1 while lapCount is still 0 before the first crossing, and the field
        // is left alone once the count passes 3.
        if (lapCount != lastLap && lapCount <= 3) {
            gfx.fillRect(38, 4, 42, 14);
            drawText(new StringBuffer().append(getText(40)).append(lapCount == 0 ? 1 : lapCount).append("/3")
                    .toString(), 39, 6, 20);
            lastLap = lapCount;
        }
        // The gauge label uses palette 2, or palette 1 on alternate 8-frame spans of stateTimer
        // when the gauge is full, which makes it blink.
        paletteIndex = 2;
        if (boostGauge == 500 && (stateTimer >> 3 & 1) == 0) {
            paletteIndex = 1;
        }
        drawText(getText(39), 86, 11, 20);
        paletteIndex = 0;
        int boostWidth;
        // A partial gauge redraws the label in palette 3 clipped to gauge * 38 / 500 pixels: 250
        // gives 19 pixels, 13 gives 0 and draws nothing.
        if (boostGauge != 500 && (boostWidth = boostGauge * 38 / 500) > 0) {
            gfx.setClip(86, 11, boostWidth, 23);
            paletteIndex = 3;
            drawText(getText(39), 86, 11, 20);
            paletteIndex = 0;
        }
        if (level != lastLevel) {
            gfx.setClip(0, 0, 128, 128);
            gfx.fillRect(11, 118, 50, 11);
            drawText(new StringBuffer().append(level).toString(), 11, 118, 20);
            setSlotAnim(12, 0);
            playSlotAnim(12, 22, 118);
            int fillW;
            int totalW;
            // Bar width is level * 88 / 8 plus the bonus part of one more level: level 4 with
            // bonus 50 gives 44 + 5 = 49 pixels of animation 2 drawn over animation 0.
            if ((totalW = (fillW = level * 88 / 8) + boostBonus * 88 / 8 / 100) != 0) {
                gfx.setClip(22, 118, totalW, 8);
                setSlotAnim(12, 2);
                playSlotAnim(12, 22, 118);
            }
            lastLevel = level;
        }
        gfx.setClip(0, 0, 128, 128);
        if (player.speed != lastSpeed) {
            gfx.fillRect(77, 104, 46, 11);
            // Shown speed is speed * 72 / 2560 in one unit or speed * 44 / 2560 in the other: 7111
            // gives 199 or 122. Anchor 40 aligns it bottom right.
            drawText(new StringBuffer().append(player.speed * (unitToggle ? 36 : 22) * 2 / 2560)
                    .append(getText(unitToggle ? 24 : 25)).toString(), 123, 114, 40);
            lastSpeed = player.speed;
        }
    }

    /**
     * Maps the key code through keyMap to one bit; negative codes are made positive, and a code
     * outside the table throws and is ignored. The assignment replaces earlier bits, so only the
     * most recent key is down.
     */
    public final void keyPressed(int key) {
        try {
            keysDown = 1 << keyMap[Math.abs(key)];
        } catch (Exception e) {}
    }

    /**
     * Same as keyPressed, so a held key keeps its bit set.
     */
    public final void keyRepeated(int key) {
        try {
            keysDown = 1 << keyMap[Math.abs(key)];
        } catch (Exception e) {}
    }

    /**
     * Clears a key's bit, or records a tap when no paint has seen the key yet.
     */
    public final void keyReleased(int key) {
        try {
            int bit = 1 << keyMap[Math.abs(key)];
            // If a paint already saw the key it is in keysHeld and is cleared now. Otherwise press
            // and release fell between two paints, so the bit stays down and is marked tapped;
            // paint clears keysDown after that one frame, so the key still counts as pressed once.
            if ((keysHeld & bit) != 0) {
                keysDown &= ~bit;
            } else {
                keysTapped |= bit;
            }
        } catch (Exception e) {}
    }

    /**
     * Forgets every held and pressed key so a key held through the crash respawn is not read as
     * new; keysTapped is left alone.
     */
    public static final void clearInput() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Reads the driving values of car entry carIndex from the car pack into car; for the player
     * the five options saved for pages 3 to 7 are then applied on top.
     */
    public static final void loadCar(int carIndex, Car car, boolean asPlayer) {
        openResource("/CAR.pak");
        seekEntry(carIndex);
        // Put at the start of the track before the stats are read.
        car.setPosition(0, 0);
        try {
            // The entry begins with 2 ignored bytes, then 5 signed acceleration bytes, 5 top-speed
            // bytes and 12 handling bytes, the 24 bytes that loadCarStats skips.
            dataStream.read();
            dataStream.read();
            for (int i = 0; i <= 4; i++) {
                int v;
                // Bytes above 127 become negative, e.g. 250 becomes -6, before being scaled by
                // 128.
                if ((v = dataStream.read() & 0xff) > 127) {
                    v = -(256 - v);
                }
                car.gearAccel[i] = v << 7;
            }
            for (int i = 0; i <= 4; i++) {
                int v = dataStream.read() & 0xff;
                // Speeds are rescaled by 2560 / 36 with rounding: a byte of 180 gives (460800 +
                // 36) / 36 = 12801.
                car.gearSpeeds[i] = (v * 2560 + 36) / 36;
            }
            car.handling = new short[12];
            // Handling bytes are scaled by 10, 100 * 2 / 3, 10 * 2 / 3 or 1 as listed; the integer
            // steps run left to right, so a byte of 7 with 100 * 2 / 3 gives 466.
            car.handling[0] = (short) ((dataStream.read() & 0xff) * 10);
            car.handling[1] = (short) ((dataStream.read() & 0xff) * 10);
            car.handling[2] = (short) ((dataStream.read() & 0xff) * 100 * 2 / 3);
            car.handling[3] = (short) ((dataStream.read() & 0xff) * 100 * 2 / 3);
            car.handling[4] = (short) (dataStream.read() & 0xff);
            car.handling[5] = (short) ((dataStream.read() & 0xff) * 10 * 2 / 3);
            car.handling[6] = (short) ((dataStream.read() & 0xff) * 10 * 2 / 3);
            car.handling[7] = (short) (dataStream.read() & 0xff);
            car.handling[8] = (short) (dataStream.read() & 0xff);
            car.handling[9] = (short) (dataStream.read() & 0xff);
            car.handling[10] = (short) (dataStream.read() & 0xff);
            car.handling[11] = (short) (dataStream.read() & 0xff);
            // The next 9 bytes are the display stats read by loadCarStats; after them come 32
            // option records of three shorts, 192 bytes, which only the player reads.
            dataStream.skip(9L);
            if (!asPlayer) {
                dataStream.skip(192L);
            } else {
                // Copies of the stock values: every option adds a percentage of these bases, so
                // two options add up instead of compounding.
                short[] chassisBase = new short[car.handling.length];
                System.arraycopy(car.handling, 0, chassisBase, 0, chassisBase.length);
                int[] accelBase = new int[car.gearAccel.length];
                System.arraycopy(car.gearAccel, 0, accelBase, 0, accelBase.length);
                int[] speedBase = new int[car.gearSpeeds.length];
                System.arraycopy(car.gearSpeeds, 0, speedBase, 0, speedBase.length);
                // Skips the records of pages 0 to 2 (12 records, 72 bytes); the 60 shorts read
                // next are the 20 records of pages 3 to 7, four options of three shorts each.
                dataStream.skip(72L);
                short[] upgrades = new short[60];
                for (int i = 0; i < 60; i++) {
                    upgrades[i] = readShort();
                }
                // Each of the five installed parts stores its effect type in the high byte and its amount in the low byte.
                int part1 = saveData[4 + saveData[0] * 8 + 3];
                // Page 3 starts at 0 in this array; option 2, for example, reads its effect from
                // upgrades[8].
                short entry1 = upgrades[0 + part1 * 3 + 2];
                int type1 = (entry1 & 0xff00) >> 8;
                int amount1 = entry1 & 0xff;
                // Option 0 leaves the car stock.
                if (part1 > 0) {
                    applyUpgrade(car, type1, amount1, chassisBase, accelBase, speedBase);
                }
                // Pages 4 to 7 follow at 12 shorts per page.
                int part2 = saveData[4 + saveData[0] * 8 + 4];
                short entry2 = upgrades[12 + part2 * 3 + 2];
                int type2 = (entry2 & 0xff00) >> 8;
                int amount2 = entry2 & 0xff;
                if (part2 > 0) {
                    applyUpgrade(car, type2, amount2, chassisBase, accelBase, speedBase);
                }
                int part3 = saveData[4 + saveData[0] * 8 + 5];
                short entry3 = upgrades[24 + part3 * 3 + 2];
                int type3 = (entry3 & 0xff00) >> 8;
                int amount3 = entry3 & 0xff;
                if (part3 > 0) {
                    applyUpgrade(car, type3, amount3, chassisBase, accelBase, speedBase);
                }
                int part4 = saveData[4 + saveData[0] * 8 + 6];
                short entry4 = upgrades[36 + part4 * 3 + 2];
                int type4 = (entry4 & 0xff00) >> 8;
                int amount4 = entry4 & 0xff;
                if (part4 > 0) {
                    applyUpgrade(car, type4, amount4, chassisBase, accelBase, speedBase);
                }
                int part5 = saveData[4 + saveData[0] * 8 + 7];
                short entry5 = upgrades[48 + part5 * 3 + 2];
                int type5 = (entry5 & 0xff00) >> 8;
                int amount5 = entry5 & 0xff;
                if (part5 > 0) {
                    applyUpgrade(car, type5, amount5, chassisBase, accelBase, speedBase);
                }
            }
        } catch (Exception e) {}
        car.secondModel = carIndex == 1;
    }

    /**
     * Raises the top speed of gears 1 to 4 by amount percent of the base values; gear 0 is not
     * touched. A base of 12800 with amount 10 adds 1280, and a negative amount lowers it.
     */
    public static final void applyEngineMod(Car car, int amount, int[] base) {
        car.gearSpeeds[1] += base[1] * amount / 100;
        car.gearSpeeds[2] += base[2] * amount / 100;
        car.gearSpeeds[3] += base[3] * amount / 100;
        car.gearSpeeds[4] += base[4] * amount / 100;
    }

    /**
     * Adds amount percent of base[1] to the acceleration value of gear 1.
     */
    public static final void applyBrakeMod(Car car, int amount, int[] base) {
        car.gearAccel[1] += base[1] * amount / 100;
    }

    /**
     * Lowers gear 0's acceleration value by amount percent of its base, so a negative amount
     * raises it: base 1000 with amount 10 subtracts 100.
     */
    public static final void applyTireMod(Car car, int amount, int[] base) {
        car.gearAccel[0] += base[0] * -amount / 100;
    }

    /**
     * Raises handling values 2 and 3 and lowers 0 and 1 by amount percent of their bases; a
     * negative amount does the reverse.
     */
    public static final void applyChassisMod(Car car, int amount, short[] base) {
        car.handling[2] += base[2] * amount / 100;
        car.handling[3] += base[3] * amount / 100;
        car.handling[0] += base[0] * -amount / 100;
        car.handling[1] += base[1] * -amount / 100;
    }

    /**
     * Maps an option's effect type to one or two of the modifiers above with multipliers: type 3
     * with amount 5 adds 10 percent to the gear top speeds and passes -15 to applyTireMod, which
     * raises gear 0 acceleration by 15 percent of its base. Unknown types do nothing.
     */
    public static final void applyUpgrade(Car car, int type, int amount, short[] chassisStats, int[] accelStats,
            int[] speedStats) {
        switch (type) {
            case 0:
                applyChassisMod(car, amount, chassisStats);
                return;
            case 1:
                applyChassisMod(car, 3 * amount, chassisStats);
                applyTireMod(car, -2 * amount, accelStats);
                return;
            case 2:
                applyEngineMod(car, amount, speedStats);
                return;
            case 3:
                applyEngineMod(car, 2 * amount, speedStats);
                applyTireMod(car, -3 * amount, accelStats);
                return;
            case 4:
                applyEngineMod(car, 3 * amount, speedStats);
                applyTireMod(car, 2 * amount, accelStats);
                return;
            case 5:
                applyEngineMod(car, amount, speedStats);
                applyBrakeMod(car, amount, speedStats);
                return;
            case 6:
                applyEngineMod(car, amount, speedStats);
                applyBrakeMod(car, -amount, speedStats);
                return;
            case 7:
                applyEngineMod(car, amount, speedStats);
                applyChassisMod(car, -amount, chassisStats);
                break;
            default:
                break;
        }
    }

    /**
     * Decodes entry spriteId of the sprite pack into set number set, replacing its tables. The
     * stream is closed before decoding and the collector run afterwards; the result is always 1.
     */
    public static final int loadSpriteSheet(int spriteId, int set) {
        openResource("/SPRITE1.pak");
        byte[] buf = readEntry(spriteId);
        closeStream();
        loadSprite((short) set, buf);
        System.gc();
        return 1;
    }

    public static final void freeSpriteSet(int set) {
        // Set 0 is never freed; drawMultiline and the menus read its first cell height as the line
        // height.
        if (set == 0) {
            return;
        }
        spriteCellW[set] = null;
        spriteCellH[set] = null;
        spriteFramePartCounts[set] = null;
        spriteFramePartStarts[set] = null;
        spriteParts[set] = null;
        spriteAnimLengths[set] = null;
        spriteAnimStarts[set] = null;
        spriteAnimFrames[set] = null;
        spritePalettes[set] = null;
        spritePixels[set] = null;
        spritePixelOffsets[set] = null;
        cacheSlots[set] = null;
        // The whole bitmap cache is emptied, not only this set's entries. Each cached module of
        // another set is marked -1 in all 3 scales and 10 palettes so it is rebuilt on its next
        // draw; this set's table is already gone.
        cacheBytes = 0;
        for (int i = 0; i < cacheCount; i++) {
            int slot = (cacheHead + i) % 100;
            int owner;
            if ((owner = cacheKeys[slot] & 0xff) != set) {
                int module = cacheKeys[slot] >> 24 & 0xff;
                // Sets without module tables have no cache table to mark.
                if (spriteCellW[owner] != null) {
                    for (int scale = 0; scale < 3; scale++) {
                        for (int palette = 0; palette < 10; palette++) {
                            cacheSlots[owner][module + scale * spriteModuleCounts[owner] * 10
                                    + palette * spriteModuleCounts[owner]] = -1;
                        }
                    }
                }
            }
            cacheBitmaps[slot] = null;
        }
        cacheHead = 0;
        cacheCount = 0;
    }

    /**
     * Runs one loading step per frame, numbered by the selector counter in states 1 and 2, so the
     * loading bar can advance between steps; step 1 and unknown numbers do nothing.
     */
    public static final void loadStage(int stage) {
        switch (stage) {
            case 0:
                {
                    // Only the first boot (state 1) loads the text sprite set 0, the key map and
                    // the text index table from entries 20 and 21; a return from a race (state 2)
                    // keeps them.
                    if (gameState == 1) {
                        loadSpriteSheet(4, 0);
                        openResource("/SPRITE1.pak");
                        readEntry(19);
                        keyMap = readEntry(20);
                        textIndexes = readEntry(21);
                        closeStream();
                    }
                    openResource("/TEXT.pak");
                    textData = readEntry(0);
                    closeStream();
                    // Set 17 holds the menu frame parts; slot 4 animates it as cursor and arrows.
                    loadSpriteSheet(8, 17);
                    slotKinds[4] = 17;
                    return;
                }
            case 2:
                {
                    // 2048 steps per turn: i = 512 gives 512 * 2pi / 2048 = pi/2, 102943 in 16.16,
                    // whose sine of about 65526 is stored halved as 32763.
                    sineTable = new short[2048];
                    for (int i = 0; i < 2048; i++) {
                        int angle = i * piFixed * 2 / 2048;
                        sineTable[i] = (short) (sinFixed(angle) >> 1);
                    }
                    loadSpriteSheet(0, 23);
                    return;
                }
            case 3:
                // Slots 0 to 3 show the four cars, from sets 12 to 15 loaded from entries 9 to 12.
                for (int i = 0; i < 4; i++) {
                    loadSpriteSheet(9 + i, 12 + i);
                    allocSlot(0 + i);
                    slotKinds[0 + i] = (short) (12 + i);
                }
                break;
            case 4:
                loadCarStats();
                return;
            case 5:
                try {
                    // A missing image leaves backgroundImage null, and the menus then clear to
                    // black instead.
                    backgroundImage = Image.createImage("/s.png");
                    return;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Releases the four car preview sets and slots and every car stat table; loadCarStats must run
     * again before a car screen is drawn.
     */
    public static final void freeCarImages() {
        for (int i = 0; i < 4; i++) {
            freeSpriteSet(slotKinds[0 + i]);
            slotKinds[0 + i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < carStats[i].length; j++) {
                carStats[i][j] = null;
            }
            carStats[i] = null;
        }
        carStats = null;
        System.gc();
    }

    public static final void loadCarStats() {
        // Reads the display stats, option records and colours of each of the four cars from the
        // car pack. Each option record holds a name text id (-1 when the option does not exist), a
        // price in thousands and an effect word with the type in the high byte and the amount in
        // the low byte.
        carStats = new int[4][][];
        openResource("/CAR.pak");
        for (int i = 0; i < 4; i++) {
            carStats[i] = new int[34][];
            seekEntry(i);
            try {
                // Skips the 24 driving bytes that loadCar reads.
                dataStream.skip(24L);
                carStats[i][0] = new int[6];
                carStats[i][0][0] = readShort();
                carStats[i][0][1] = dataStream.read() & 0xff;
                carStats[i][0][2] = dataStream.read() & 0xff;
                carStats[i][0][3] = dataStream.read() & 0xff;
                carStats[i][0][4] = readShort();
                carStats[i][0][5] = readShort();
                // Record j is option (j - 1) % 4 of page (j - 1) / 4, so page p starts at p * 4 +
                // 1: page 3 option 2 is record 15.
                for (int j = 1; j < 33; j++) {
                    carStats[i][j] = new int[3];
                    for (int k = 0; k < 3; k++) {
                        carStats[i][j][k] = readShort();
                    }
                }
                // The count byte is taken as the number of colours that follow.
                int count = dataStream.read();
                carStats[i][33] = new int[count];
                for (int j = 0; j < count; j++) {
                    carStats[i][33][j] = readColor();
                }
            } catch (Exception e) {}
        }
        closeStream();
    }

    /**
     * Saves the state and menu on the stack and starts the next screen at item 1 with a fresh
     * redraw; popState reverses it.
     */
    public static final void pushState() {
        stackDepth++;
        stackState[stackDepth] = gameState;
        stackMenuKind[stackDepth] = menuKind;
        stackMenuSel[stackDepth] = menuSel;
        stackMenuSub[stackDepth] = menuSub;
        menuSel = 1;
        stateTimer = 0;
    }

    /**
     * An empty stack leaves everything unchanged.
     */
    public static final void popState() {
        if (stackDepth <= -1) {
            return;
        }
        gameState = stackState[stackDepth];
        // enterMenu rebuilds the menu and clears menuSub, so the saved sub page is put back after
        // it.
        if (stackMenuKind[stackDepth] >= 0) {
            enterMenu(stackMenuKind[stackDepth], stackMenuSel[stackDepth]);
            menuSub = stackMenuSub[stackDepth];
        }
        stackDepth--;
        stateTimer = 0;
    }

    /**
     * Items 19 and 20 show their current setting after the label: text 24 or 25 by unit, text 22
     * or 23 by music.
     */
    public static final String menuLabel(int id) {
        if (id == 19) {
            return new StringBuffer().append(getText(19)).append(" ").append(getText(24 + (unitToggle ? 0 : 1)))
                    .toString();
        }
        if (id == 20) {
            return new StringBuffer().append(getText(20)).append(" ").append(getText(22 + (musicOn ? 1 : 0)))
                    .toString();
        }
        return getText(id);
    }

    /**
     * Makes kind the current menu at page and sub page 0 and asks for a redraw by setting
     * stateTimer to 0, which the next frame raises to 1. Kinds 6 and 8 preselect the saved colour
     * of the current car instead of sel.
     */
    private static void enterMenu(int kind, int sel) {
        stateTimer = 0;
        menuKind = kind;
        menuSel = sel;
        menuSub = 0;
        pageIndex = 0;
        if (menuKind == 6) {
            menuSel = saveData[4 + saveData[0] * 8 + 0] + 1;
        } else if (menuKind == 8) {
            menuSel = (saveData[4 + saveData[0] * 8 + 0] & 0xff) + 1;
        }
        // menuDirty lets the main menu start its music once it has been shown for 10 frames.
        menuDirty = true;
        currentMenu = menuTable[kind];
    }

    /**
     * Draws currentMenu's items centred around baseY; the row height is the font cell height plus
     * 6, plus 2 more when compact is not 0. The rows stop at the first id 11, and an item priced
     * above cash shows its price instead of its label.
     */
    private static void drawMenuList(int baseY, int compact) {
        int top = baseY - (currentMenu.length - 3) * (spriteCellH[0][0] + 6) / 2;
        paletteIndex = 0;
        // A title other than id 11 moves the list 10 pixels down and is drawn 20 pixels above it.
        if ((currentMenu[0] & 0xffff) != 11) {
            top += 10;
            drawMultiline(menuLabel(currentMenu[0] & 0xffff), 64, top - 20, 17);
        }
        int rowBase = top - (spriteCellH[0][0] + 6 - 3);
        int row = 1;
        int entry;
        for (int i = 1; i <= currentMenu.length - 3 && ((entry = currentMenu[i]) & 0xffff) != 11; i++) {
            String label;
            // The price is entry >> 16 thousands: 2621510 is action 70 priced 40 * 1000 = 40000.
            if ((entry >> 16) * 1000 > cash) {
                label = new StringBuffer().append(getText(41)).append((entry >> 16) * 1000).append("$").toString();
            } else {
                label = menuLabel(entry & 0xffff);
            }
            // The selected row gets palette 3 and the cursor animation left of the text, placed
            // from the label length at 12 pixels per character.
            if (menuSel == i) {
                setSlotAnim(4, 1);
                if (compact == 0) {
                    playSlotAnim(4, (128 - label.length() * 12) / 2 - (currentMenu == menuTable[9] ? 3 : 5),
                            rowBase + row * (spriteCellH[0][0] + 6) + (spriteCellH[0][0] + 6) / 3 + 2);
                } else {
                    playSlotAnim(4, (128 - label.length() * 12) / 2 - (currentMenu == menuTable[9] ? 3 : 5),
                            rowBase + row * (spriteCellH[0][0] + 6 + 2) + (spriteCellH[0][0] + 6) / 3 + 2);
                }
                paletteIndex = 3;
            }
            if (compact == 0) {
                drawText(label, 64, rowBase + row * (spriteCellH[0][0] + 6), 17);
            } else {
                drawText(label, 64, rowBase + row * (spriteCellH[0][0] + 6 + 2), 17);
            }
            paletteIndex = 0;
            row++;
        }
        paletteIndex = 0;
    }

    /**
     * Handles one frame of menu input: bits 2 and 4 move the selection back and forward, bits 8
     * and 16 change the sub page, and the soft keys and select run actions. count is how many rows
     * can be chosen and wrap how many sub pages exist.
     */
    private static void updateMenu() {
        int wrap = 0;
        int count;
        switch (menuKind) {
            case 6:
                // Kind 6 counts the car's colours, at most 4, stopping at the first missing
                // record.
                for (count = 0; count < 4 && carStats[saveData[0]][1 + count][0] != -1; count++) {}
                wrap = 4;
                break;
            case 8:
                // Kind 8 counts the options on the current part page.
                for (count = 0; count < 4 && carStats[saveData[0]][menuSub * 4 + 1 + count][0] != -1; count++) {}
                wrap = 8;
                break;
            case 14:
                wrap = 3;
                count = currentMenu.length - 3;
                break;
            default:
                count = currentMenu.length - 3;
                break;
        }
        // The selection wraps at both ends: moving back from 1 goes to count, forward from count
        // to 1.
        if ((keysPressed & 6) != 0) {
            stateTimer = 1;
            playSound(14);
            int prevSel = menuSel;
            if ((keysPressed & 2) != 0) {
                menuSel--;
                if (menuSel <= 0) {
                    menuSel = count;
                }
            } else {
                menuSel++;
                if (menuSel > count) {
                    menuSel = 1;
                }
            }
            // On the parts page, moving onto an option whose price is above cash puts the
            // selection back.
            if (menuKind == 8 && 1000 * carStats[saveData[0]][menuSub * 4 + 1 + menuSel - 1][1] != -1
                    && 1000 * carStats[saveData[0]][menuSub * 4 + 1 + menuSel - 1][1] > cash) {
                menuSel = prevSel;
                return;
            }
            // Clearing the stat labels makes the car screen recompute them with the new choice.
            for (int i = 0; i < statLabels.length; i++) {
                statLabels[i] = null;
            }
        } else if ((keysPressed & 0x18) != 0) {
            playSound(14);
            stateTimer = 1;
            // The pager (kind 10) has no sub pages.
            if (menuKind != 10) {
                if ((keysPressed & 8) != 0) {
                    // On the parts page, pages whose first option record is missing are skipped in
                    // both directions.
                    do {
                        menuSub--;
                        if (menuSub < 0) {
                            menuSub = wrap - 1;
                        }
                    } while (menuKind == 8 && carStats[saveData[0]][menuSub * 4 + 1 + 0][0] == -1);
                } else {
                    do {
                        menuSub++;
                        if (menuSub >= wrap) {
                            menuSub = 0;
                        }
                    } while (menuKind == 8 && carStats[saveData[0]][menuSub * 4 + 1 + 0][0] == -1);
                }
                // A new part page selects the option saved for it; a new car on kind 6 is stored
                // as the chosen car and its saved colour selected.
                if (menuKind == 8) {
                    menuSel = (saveData[4 + saveData[0] * 8 + 0 + menuSub] & 0xff) + 1;
                } else if (menuKind == 6) {
                    saveData[0] = menuSub;
                    menuSel = saveData[4 + saveData[0] * 8 + 0] + 1;
                }
            }
            for (int i = 0; i < statLabels.length; i++) {
                statLabels[i] = null;
            }
        }
        // Bit 0x200 runs the left soft-key entry, the second last of the menu row; in the pager it
        // turns the page instead. On the car screen it works only for a car whose price is within
        // cash.
        if ((keysPressed & 0x200) != 0) {
            if (menuKind == 10) {
                playSound(13);
                stateTimer = 0;
                pageIndex++;
                return;
            }
            if (pageIndex == 0 && (menuKind == 6 && (currentMenu[menuSub + 1] >> 16) * 1000 <= cash || menuKind != 6)) {
                runMenuAction(currentMenu[currentMenu.length - 2]);
                return;
            }
        } else {
            // Bit 0x100 runs the right soft-key entry, after saving the record on the car and
            // parts screens.
            if ((keysPressed & 0x100) != 0) {
                if (menuKind == 6 || menuKind == 8) {
                    saveLoadRecord(1);
                }
                runMenuAction(currentMenu[currentMenu.length - 1]);
                return;
            }
            // Select (bit 0x80) on an affordable car opens the parts menu 7; on other menus except
            // 8 it runs the highlighted item.
            if ((keysPressed & 0x80) != 0) {
                if (menuKind == 6 && (currentMenu[menuSub + 1] >> 16) * 1000 <= cash) {
                    playSound(13);
                    pushState();
                    enterMenu(7, 1);
                    return;
                }
                if (menuKind != 8) {
                    runMenuAction(currentMenu[menuSel]);
                }
            }
        }
    }

    /**
     * Runs one action id, taken from the low 16 bits, and does nothing for id 11 or an entry
     * priced above cash. Leaving by break done plays sound 13; break back pops the state first;
     * ids 31 and 32, unless 31 returns early, fall through to the yes/no handling after the
     * switch.
     */
    private static void runMenuAction(int action) {
        if ((action & 0xffff) == 11) {
            return;
        }
        if ((action >> 16) * 1000 > cash) {
            return;
        }
        done: {
            back: {
                int id;
                switch (id = action & 0xffff) {
                    // Quick race: mode 0, and state 5 picks car, track and colour at random.
                    case 12:
                        stopSounds();
                        pushState();
                        saveData[2] = 0;
                        gameState = 5;
                        break done;
                    case 13:
                        pushState();
                        enterMenu(4, 1);
                        break done;
                    case 15:
                        pushState();
                        enterMenu(9, 1);
                        break done;
                    case 16:
                        // Text pages 35 to 45 in the pager.
                        pageBase = 35;
                        pageCount = 11;
                        pageIndex = 0;
                        pushState();
                        enterMenu(10, 1);
                        break done;
                    case 17:
                        // Text pages 0 to 34 in the pager.
                        pageBase = 0;
                        pageCount = 35;
                        pageIndex = 0;
                        pushState();
                        enterMenu(10, 1);
                        break done;
                    case 18:
                        pushState();
                        enterMenu(11, 2);
                        break done;
                    case 19:
                        stateTimer = 0;
                        unitToggle = !unitToggle;
                        break done;
                    case 20:
                        stateTimer = 0;
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopSounds();
                            break done;
                        }
                        if (!raceMode) {
                            playSound(15);
                        }
                        break done;
                    case 29:
                        break back;
                    case 31:
                        // Yes on menu 11 saves and sets state -1, which ends run; yes on menu 12
                        // abandons the race and tears it down in state 13.
                        switch (menuKind) {
                            case 11:
                                {
                                    saveLoadRecord(1);
                                    gameState = -1;
                                    return;
                                }
                            case 12:
                                stackDepth = -1;
                                saveData[2] = -1;
                                gameState = 13;
                                return;
                            default:
                                break;
                        }
                        break;
                    case 32:
                        break;
                    case 33:
                        switch (menuKind) {
                            // On the car screen this commits the shown car and opens the next
                            // menu; elsewhere it acts as select on the highlighted item.
                            case 6:
                                {
                                    saveData[0] = menuSub;
                                    pushState();
                                    enterMenu(7, 1);
                                    break;
                                }
                            default:
                                runMenuAction(currentMenu[menuSel]);
                                break;
                        }
                        break done;
                    case 34:
                        pushState();
                        enterMenu(12, 2);
                        break done;
                    case 35:
                    case 59:
                        // Start race: frees the car screens, saves and leaves the parts screen
                        // when coming from it, then shows the first loading frame; state 6 begins
                        // the race setup.
                        stopSounds();
                        freeCarImages();
                        if (menuKind == 8) {
                            saveLoadRecord(1);
                        }
                        if (menuKind == 8) {
                            popState();
                        }
                        // Index of the loading-screen text 183 + tipIndex, in 0..4.
                        tipIndex = randomInRange(0, 5, -1);
                        drawLoadingBar(0, 4);
                        gameState = 6;
                        break done;
                    case 36:
                        // Back from the results: with a mode set, three saved states are popped;
                        // otherwise the stack is emptied and the main menu opened. Either way the
                        // mode is cleared.
                        selector = 0;
                        if (saveData[2] != 0) {
                            popState();
                            popState();
                            popState();
                        } else {
                            stackDepth = -1;
                            enterMenu(2, 1);
                        }
                        saveData[2] = -1;
                        break done;
                    case 47:
                    case 48:
                        // Stores the chosen mode from the selection and opens the track menu 5.
                        saveData[2] = menuSel;
                        pushState();
                        enterMenu(5, 1);
                        break done;
                    case 58:
                        pushState();
                        enterMenu(8, 1);
                        // The parts menu opens on page 0, the colour, with the saved colour
                        // selected.
                        menuSel = saveData[4 + saveData[0] * 8 + 0] + 1;
                        break done;
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                        // Track choice from the row: actions 69 to 72 give tracks 0 to 3 via
                        // menuSel - 1, then the car menu opens on the saved car and colour.
                        saveData[1] = menuSel - 1;
                        pushState();
                        enterMenu(6, 1);
                        menuSub = saveData[0];
                        menuSel = saveData[4 + saveData[0] * 8 + 0] + 1;
                        break done;
                    case 155:
                        // Resume from the pause menu: clears the pause request, forces a full HUD
                        // redraw and pops back to the race.
                        pendingPause = false;
                        needRedraw = true;
                        break back;
                    default:
                        break done;
                }
                // Yes/No answers of the sound, exit and quit-race questions.
                switch (menuKind) {
                    case 3:
                        // On menu 3 the answer turns music on for id 31 and off for 32.
                        musicOn = id == 31;
                        break;
                    case 11:
                    case 12:
                        // Answer 32 on the exit or quit-race question just returns to the previous
                        // screen.
                        popState();
                        return;
                    default:
                        break;
                }
                // After the sound question the main menu opens.
                enterMenu(2, 1);
                break done;
            }
            popState();
        }
        playSound(13);
    }

    /**
     * Draws car slot 0 + car with its base animation, then overlays animations 5 and 6 when the
     * current car's saved options on pages 1 and 2 are set.
     */
    public static final void drawCarPreview(int car, int x, int y) {
        setSlotAnim(0 + car, 0);
        playSlotAnim(0 + car, x, y);
        if (saveData[4 + saveData[0] * 8 + 1] != 0) {
            setSlotAnim(0 + car, 5);
            playSlotAnim(0 + car, x, y);
        }
        if (saveData[4 + saveData[0] * 8 + 2] != 0) {
            setSlotAnim(0 + car, 6);
            playSlotAnim(0 + car, x, y);
        }
    }

    /**
     * Finds string id by counting zero bytes: the string starts where the count reaches id and
     * ends where it reaches id + 1, terminator included and cut off below. A '~' is replaced by
     * the app version with every dot after the first removed, so 1.2.3 becomes 1.23.
     */
    public static final String getText(int id) {
        short wanted = (short) id;
        short start = -1;
        short length = 0;
        short index = 0;
        for (short pos = 0; pos < textData.length; pos++) {
            if (start == -1 && index == wanted) {
                start = pos;
            }
            if (index == wanted + 1 || pos == textData.length - 1) {
                length = (short) (pos - start);
                break;
            }
            if (textData[pos] == 0) {
                index++;
            }
        }
        String text = "";
        try {
            // Bad bounds or a decoding error leave the empty string.
            text = new String(textData, start, length, "UTF-8");
        } catch (Exception e) {}
        if (text.indexOf("~") != -1) {
            text = new StringBuffer().append(text.substring(0, text.indexOf("~")))
                    .append(skipTokens(GloftASP3.app.getAppProperty("MIDlet-Version"), '.', 1))
                    .append(text.substring(text.indexOf("~") + 1, text.length())).toString();
        }
        if (text.indexOf(0) != -1) {
            text = text.substring(0, text.indexOf(0));
        }
        return text;
    }

    /**
     * Reads track trackId in one pass in this order: backdrop frame, sky and ground colours, road
     * and lanes, per-segment bytes, road colours and structure sizes, side blocks, object kinds,
     * shapes, placements, segment flags, racer entries and label ids. Horizontal distances are
     * halved as they are read. A read error stops the pass and keeps what was read so far.
     */
    public static final void loadTrack(int trackId) {
        openResource("/TRACK.pak");
        seekEntry(trackId);
        trackHeader = new int[6];
        try {
            trackHeader[0] = dataStream.read();
            skyColor = readColor();
            groundColor = readColor();
            roadHalfWidth = readShort() / 2;
            shoulderWidth = readShort() / 2;
            readShort();
            laneCount = (byte) (dataStream.read() & 0x7f);
            laneTimers = new byte[laneCount];
            byte laneBits = (byte) dataStream.read();
            // The centre strip takes 16 percent of the half width and the lanes share the rest of
            // the full width: half width 1000 gives strip 160 and, for 3 lanes, lanes of 560. The
            // first lane centre is -840 + 280 = -560, so lanes sit at -560, 0 and 560.
            stripWidth = roadHalfWidth * 16 / 100;
            laneWidth = (roadHalfWidth - stripWidth << 1) / laneCount;
            if (laneCount == 2) {
                laneOffset = -laneWidth;
            } else if (laneCount == 3) {
                laneOffset = -laneWidth - (laneWidth >> 1);
            } else if (laneCount == 4) {
                laneOffset = -2 * laneWidth;
            }
            laneOffset += laneWidth / 2;
            // leftLanes counts the bits set in laneMask and rightLanes those set in laneMask but
            // not in laneDirMask.
            laneDirMask = (byte) ((laneBits & 0xf0) >>> 4) & 0xf;
            laneMask = (byte) (laneBits & 0xf);
            leftLanes = 0;
            rightLanes = 0;
            for (int i = 0; i < laneCount; i++) {
                if ((laneMask >> i & 1) == 1) {
                    leftLanes++;
                }
            }
            for (int i = 0; i < laneCount; i++) {
                if (((laneMask & ~laneDirMask) >> i & 1) == 1) {
                    rightLanes++;
                }
            }
            segmentCount = readShort();
            segCurve = new byte[segmentCount];
            segHeight = new byte[segmentCount];
            segSpeed = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // Curve and height are shifted left by two and kept to a byte, so a stored 10
                // becomes 40.
                segCurve[i] = (byte) (dataStream.read() << 2);
                segHeight[i] = (byte) (dataStream.read() << 2);
                segSpeed[i] = (byte) dataStream.read();
            }
            roadColorA = readColor();
            roadColorB = readColor();
            shoulderColorA = readColor();
            shoulderColorB = readColor();
            bridgeColor = readColor();
            structureHeight = readShort();
            bridgeFrameHeight = readShort();
            bridgeFrameWidth = readShort() / 2;
            // The side gap is scaled by 2/3 and each side block's width halved.
            sideGap = readShort() * 2 / 3;
            readShort();
            readShort();
            readShort();
            sideCount = readShort();
            if (sideCount != 0) {
                sideColors = new int[sideCount];
                sideWidths = new short[sideCount];
                sideHeights = new short[sideCount];
                for (int i = 0; i < sideCount; i++) {
                    sideColors[i] = readColor();
                    sideWidths[i] = (short) (readShort() / 2);
                    sideHeights[i] = readShort();
                }
            } else {
                sideColors = null;
                sideWidths = null;
                sideHeights = null;
            }
            short objectCount;
            objectHeights = new int[objectCount = readShort()];
            objectSizes = new int[objectCount];
            objectDepths = new int[objectCount];
            objectFlagA = new byte[objectCount];
            objectFlagB = new byte[objectCount];
            objectSprites = new byte[objectCount][];
            objectSpawn = new byte[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                byte sprite = (byte) dataStream.read();
                byte anim = (byte) dataStream.read();
                byte spawnA = (byte) dataStream.read();
                byte spawnB = (byte) dataStream.read();
                // Sprite -1 means the kind has no sprite; spawn bytes both -1 mean it never spawns
                // an effect car.
                if (sprite != -1) {
                    objectSprites[i] = new byte[3];
                    objectSprites[i][1] = sprite;
                    objectSprites[i][2] = anim;
                }
                if (spawnA != -1 || spawnB != -1) {
                    objectSpawn[i] = new byte[3];
                    objectSpawn[i][1] = spawnA;
                    objectSpawn[i][2] = spawnB;
                }
                objectHeights[i] = readShort();
                objectSizes[i] = readShort();
                objectDepths[i] = readShort() / 2;
                objectFlagA[i] = (byte) dataStream.read();
                objectFlagB[i] = (byte) dataStream.read();
                // Size is scaled by 640 * 512 / 12800, 25.6 times with truncation: 100 becomes
                // 2560.
                objectSizes[i] = objectSizes[i] * 640 * 512 / 12800;
            }
            shapeCount = readShort();
            shapePartCounts = new byte[shapeCount];
            shapeParts = new short[shapeCount][][];
            shapeParams = new int[shapeCount];
            for (int i = 0; i < shapeCount; i++) {
                shapePartCounts[i] = (byte) dataStream.read();
                shapeParts[i] = new short[shapePartCounts[i]][];
                shapeParams[i] = readShort();
                for (int j = 0; j < shapePartCounts[i]; j++) {
                    byte partType;
                    // Part types: 0 sets the colour from three bytes, 1 is a rectangle (x, y,
                    // width, height), 3 a line between two points and 4 a wall with a side mask
                    // and offset. Other types leave that part null.
                    if ((partType = (byte) dataStream.read()) == 0) {
                        shapeParts[i][j] = new short[4];
                        shapeParts[i][j][0] = partType;
                        shapeParts[i][j][1] = (short) dataStream.read();
                        shapeParts[i][j][2] = (short) dataStream.read();
                        shapeParts[i][j][3] = (short) dataStream.read();
                    } else if (partType == 1) {
                        shapeParts[i][j] = new short[5];
                        shapeParts[i][j][0] = partType;
                        shapeParts[i][j][1] = (short) (readShort() / 2);
                        shapeParts[i][j][2] = readShort();
                        shapeParts[i][j][3] = (short) (readShort() / 2);
                        shapeParts[i][j][4] = readShort();
                    } else if (partType == 4) {
                        shapeParts[i][j] = new short[3];
                        shapeParts[i][j][0] = partType;
                        shapeParts[i][j][1] = readShort();
                        shapeParts[i][j][2] = (short) (readShort() / 2);
                    } else if (partType == 3) {
                        shapeParts[i][j] = new short[5];
                        shapeParts[i][j][0] = partType;
                        shapeParts[i][j][1] = (short) (readShort() / 2);
                        shapeParts[i][j][2] = readShort();
                        shapeParts[i][j][3] = (short) (readShort() / 2);
                        shapeParts[i][j][4] = readShort();
                    }
                }
            }
            // Placements pair an object kind with a lateral offset; segment flags point into this
            // table.
            placementCount = readShort();
            objectKinds = new byte[placementCount];
            objectOffsets = new short[placementCount];
            for (int i = 0; i < placementCount; i++) {
                objectKinds[i] = (byte) dataStream.read();
                objectOffsets[i] = (short) (readShort() / 2);
            }
            segmentFlags = new short[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentFlags[i] = readShort();
            }
            checkpointCount = (byte) dataStream.read();
            // Two spare racer rows follow the entries read. Per entry, value 0 is scaled by 256 /
            // 100, value 2 by 1000, value 4 starts equal to value 5, and the rank in 6 starts at
            // -1.
            Car.racers = new int[checkpointCount + 2][];
            for (int i = 0; i < checkpointCount + 2; i++) {
                Car.racers[i] = new int[7];
            }
            for (int i = 0; i < checkpointCount; i++) {
                Car.racers[i][0] = dataStream.read() & 0xff;
                Car.racers[i][1] = readShort();
                Car.racers[i][2] = dataStream.read() & 0xff;
                Car.racers[i][5] = dataStream.read() & 0xff;
                Car.racers[i][3] = readShort();
                Car.racers[i][4] = Car.racers[i][5];
                Car.racers[i][6] = -1;
                Car.racers[i][0] = (short) ((Car.racers[i][0] << 8) / 100);
                Car.racers[i][2] *= 1000;
            }
            labelCount = readShort();
            if (labelCount > 0) {
                labelIds = new short[labelCount];
                for (int i = 0; i < labelCount; i++) {
                    labelIds[i] = readShort();
                }
            }
        } catch (Exception e) {}
        closeStream();
    }

    /**
     * Gives each object kind i with sprite data the animation slot 13 + i, loading the sheet into
     * the set with the same number and starting the named animation. The slot is allocated even
     * when a byte is negative and then stays -1, drawing nothing. The sprite table is dropped
     * afterwards, so this runs once per track load.
     */
    public static final void loadObjectSprites() {
        for (int i = 0; i < objectSprites.length; i++) {
            if (objectSprites[i] != null) {
                byte sprite = objectSprites[i][1];
                byte anim = objectSprites[i][2];
                allocSlot(13 + i);
                if (sprite >= 0 && anim >= 0) {
                    loadSpriteSheet(sprite, sprite);
                    slotKinds[13 + i] = sprite;
                    setSlotAnim(13 + i, anim);
                }
                objectSprites[i] = null;
            }
        }
        objectSprites = null;
        System.gc();
    }

    /**
     * Picks a shrink level from the projected size: 448 and up full size, 175 to 447 two thirds,
     * 75 to 174 one third, anything smaller not drawn. Size 200 draws at two thirds.
     */
    public static final void playSlotSized(int slot, int x, int y, int size, int flags) {
        if (size >= 448) {
            detailLevel = 0;
        } else if (size >= 175) {
            detailLevel = 1;
        } else {
            if (size < 75) {
                return;
            }
            detailLevel = 2;
        }
        stepSlot(slot, x, y, detailLevel, flags);
    }

    /**
     * Multiplies two 16.16 numbers through a long so the 32-bit product cannot overflow: 1.5
     * (98304) times 2.0 (131072) gives 196608, which is 3.0.
     */
    public static final int fixedMul(int x, int y) {
        if (x == 0) {
            return 0;
        }
        return (int) ((long) x * y >> 16);
    }

    /**
     * Sine of a 16.16 angle in 0..2pi, returned in 16.16. The last angle and result are cached,
     * which pays off when the same angle is asked again right away.
     */
    public static final int sinFixed(int angle) {
        if (angle == 0) {
            return 0;
        }
        if (angle == lastAngle) {
            return lastSine;
        }
        lastAngle = angle;
        int sign = 1;
        // Folds the angle into 0..pi/2 and keeps the sign: angles above pi give negative sines,
        // and above 3pi/2 the angle is mirrored from 2pi.
        if (angle > halfPi && angle <= piFixed) {
            angle = piFixed - angle;
        } else if (angle > piFixed && angle <= piFixed + halfPi) {
            angle -= piFixed;
            sign = -1;
        } else if (angle > piFixed + halfPi) {
            angle = (piFixed << 1) - angle;
            sign = -1;
        }
        // Polynomial approximation of the sine on [0, pi/2].
        int square = fixedMul(angle, angle);
        // Evaluates a * (1 - 10882/65536 * a^2 + 498/65536 * a^4). At pi/2 (102943): square
        // 161701, inner value 41716, result about 65526.
        lastSine = sign * fixedMul(fixedMul(fixedMul(498, square) - 10882, square) + 65536, angle);
        return lastSine;
    }

    /**
     * Adds money to score and to statValues[moneyStat], adds the gauge and level bonus amounts,
     * and counts one event in statValues[countStat] unless it is -1. awardEvent applies the
     * limits.
     */
    public static final void addScore(boolean counted, int money, int boost, int bonus, int moneyStat,
            int countStat) {
        score += money;
        boostGauge += boost;
        boostBonus += bonus;
        statValues[moneyStat] += money;
        if (countStat != -1) {
            statValues[countStat]++;
        }
    }

    /**
     * Pays a scoring event by type, then clamps the gauge to 500, turns level bonus into levels
     * and may show text 155 + type as the message.
     */
    public static final void awardEvent(int eventType) {
        switch (eventType) {
            case 1:
                // Types 1 and 2 arrive every frame; each call pays at most once and keeps the
                // rest, so 1050 ms pays and leaves 50.
                counterA += frameDelta;
                if (counterA > 1000) {
                    counterA -= 1000;
                    addScore(false, 25, 2, 3, 11, 10);
                }
                break;
            case 2:
                counterB += frameDelta;
                if (counterB > 1000) {
                    counterB -= 1000;
                    addScore(false, 50, 3, 4, 13, 12);
                }
                break;
            case 3:
                // Type 3 pays only above speed 7111, with the bonus growing by one per 256 over
                // it: 8135 gives 4.
                if (player.speed > 7111) {
                    addScore(false, 50, 3, (player.speed - 7111) / 256, 15, 14);
                }
                break;
            case 6:
                addScore(false, 10, 2, 1, 15, 14);
                break;
            case 7:
                addScore(true, 100, 2, 4, 9, 8);
                break;
            case 8:
                addScore(true, 50, 5, 4, 7, 6);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                addScore(true, 250, 5, 15, 5, 4);
                break;
            case 13:
            case 14:
                addScore(true, 250, 5, 6, 5, 4);
                break;
            case 16:
            case 17:
                addScore(true, 2000, 15, 200, 1, 0);
                break;
            case 18:
            case 19:
                addScore(true, 3000, 20, 200, 3, 2);
                break;
            default:
                break;
        }
        if (boostGauge > 500) {
            boostGauge = 500;
        }
        // At level 8 the bonus is discarded. Below it every full 100 of bonus adds one level and
        // the rest is dropped: 250 adds 2.
        if (level >= 8) {
            boostBonus = 0;
            level = 8;
        } else if (boostBonus >= 100) {
            boostBonus /= 100;
            level += boostBonus;
            boostBonus = 0;
        }
        // A new message needs none running or a higher type than the running one. Types 1 and 2
        // also wait until msgTimer has run down to -3000, 3000 ms after the last message ended.
        // Types without a payout here, such as 4 and 15, can still show their text.
        if (eventType >= 1 && (msgTimer <= 0 || eventType + 155 > msgId)) {
            if (eventType <= 2 && msgTimer > -3000) {
                return;
            }
            msgId = eventType + 155;
            msgTimer = 1000;
        }
    }

    /**
     * Adds points for a car the player took out in mode 2: kind 3 gives 1, kind 1 gives 2 when its
     * racer rank is 0 to 2 and 1 otherwise, other kinds nothing.
     */
    public static final void countCheckpoint(Car car) {
        if (car.kind == 3) {
            pointsEarned++;
            return;
        }
        if (car.kind == 1) {
            int next;
            if ((next = Car.racers[car.racerIndex][6] + 1) >= 1 && next <= 3) {
                pointsEarned += 2;
                return;
            }
            pointsEarned++;
        }
    }

    /**
     * Turns a contact into a scoring event. When car is the player and other still has health, the
     * event depends on other's kind, state and damage, below 466 giving the lower type; when other
     * is out, mode 2 counts points and kinds 3 and 1 pay events 18 and 16. Another car hitting the
     * player in mode 2 raises event 15.
     */
    public static final void onCollision(Car car, Car other) {
        int mode = saveData[2];
        if (car.kind == 0) {
            if (other.getHealth() > 0) {
                if (other.kind == 2) {
                    awardEvent(8);
                    return;
                }
                if (other.kind == 1) {
                    if (other.state == 1) {
                        // spareCounter below 800 picks type 10 over 9.
                        if (spareCounter < 800) {
                            awardEvent(10);
                            return;
                        }
                        awardEvent(9);
                        return;
                    }
                    if (other.damage < 466) {
                        awardEvent(11);
                        return;
                    }
                    awardEvent(12);
                    return;
                }
                if (other.kind == 3) {
                    if (other.damage < 466) {
                        awardEvent(13);
                        return;
                    }
                    awardEvent(14);
                    return;
                }
                awardEvent(7);
                return;
            }
            if (mode == 2) {
                countCheckpoint(other);
            }
            if (other.kind == 3) {
                awardEvent(18);
                return;
            }
            if (other.kind == 1) {
                awardEvent(16);
                return;
            }
        } else if (other.kind == 0 && mode == 2) {
            awardEvent(15);
        }
    }

    /**
     * Plays the boost cue once when the gauge rises into 190..344 from below 190, and at a full
     * gauge repeats it every 10000 ms of dt while the opponent car is inactive. prevBoostGauge
     * follows drops at once, so falling and rising again cues again.
     */
    public static final void updateBoostCue(int dt) {
        if (prevBoostGauge > boostGauge) {
            prevBoostGauge = boostGauge;
        }
        if (boostGauge >= 190 && boostGauge < 345) {
            if (prevBoostGauge < 190) {
                Car.playBoostSound();
            }
        } else if (boostGauge >= 500) {
            if (opponentCar.active) {
                boostTimer = 0;
            } else if (boostTimer >= 10000) {
                Car.playBoostSound();
                boostTimer = 0;
            } else {
                boostTimer += dt;
            }
        }
        prevBoostGauge = boostGauge;
    }

    /**
     * Little-endian signed short: bytes 0x34 then 0x12 give 0x1234; 0xFF 0xFF gives -1.
     */
    public static final short readShort() throws Exception {
        return (short) (dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8);
    }

    /**
     * Three bytes red, green, blue in that order, made opaque: 0x12 0x34 0x56 gives 0xFF123456.
     */
    public static final int readColor() throws Exception {
        return 0xff000000 | (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 8
                | dataStream.read() & 0xff;
    }

    /**
     * Reads only a pack's index: a count, then one 4-byte little-endian offset per entry. The
     * stream is closed again and seekEntry reopens the path for data. Returns false when the
     * resource cannot be read.
     */
    public static final boolean openResource(String path) {
        resourcePath = path;
        if (streamHandle != -1) {
            closeStream();
        }
        try {
            dataStream = "".getClass().getResourceAsStream(path);
            entryCount = readShort();
            // Index size in bytes, 2 for the count and 4 per entry, so 3 entries make 14.
            headerSize = 2 + (entryCount << 2);
            entryOffsets = new int[entryCount];
            entrySizes = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i] = dataStream.read() & 0xff | (dataStream.read() & 0xff) << 8
                        | ((dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24);
                // Sizes are the gaps between consecutive offsets.
                if (i != 0) {
                    entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
                }
            }
            dataStream.close();
            dataStream = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a whole entry into a new array and closes the stream. Callers reading several entries
     * call it again for each, and every call reopens the pack and skips from its start.
     */
    public static final byte[] readEntry(int id) {
        byte[] buf = null;
        seekEntry(id);
        try {
            buf = new byte[entrySizes[id]];
            dataStream.read(buf);
        } catch (Exception e) {}
        closeStream();
        return buf;
    }

    /**
     * Resource streams only read forward, so the pack is reopened and the bytes before the entry
     * are read away in 1024-byte blocks. Offset 3000 with a 14-byte index skips 3014 bytes: two
     * blocks of 1024, then 966.
     */
    public static final void seekEntry(int id) {
        int skipTo = entryOffsets[id] + headerSize;
        byte[] buf = new byte[1024];
        try {
            dataStream = "".getClass().getResourceAsStream(resourcePath);
            for (; skipTo > 1024; skipTo -= 1024) {
                dataStream.read(buf, 0, 1024);
            }
            if (skipTo > 0) {
                dataStream.read(buf, 0, skipTo);
            }
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * Errors on close, including no open stream, are ignored; streamHandle becomes -1 either way.
     */
    public static final void closeStream() {
        try {
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {}
        streamHandle = -1;
        System.gc();
    }

    /**
     * Mode 0 loads and mode 1 saves record 1 of store A2: byte 0 the unit setting, bytes 1 to 4
     * cash and then the 36 saveData values, all big-endian, 1 + 4 + 144 = 149 bytes. Returns false
     * while paused, when loading finds no record, or on any store error.
     */
    public static final boolean saveLoadRecord(int mode) {
        if (paused) {
            return false;
        }
        switch (mode) {
            case 0:
                try {
                    RecordStore store;
                    if ((store = RecordStore.openRecordStore("A2", true)).getNumRecords() >= 1) {
                        saveBuffer = store.getRecord(1);
                        store.closeRecordStore();
                        unitToggle = saveBuffer[0] != 0;
                        cash = saveBuffer[4] & 0xff | (saveBuffer[3] & 0xff) << 8
                                | ((saveBuffer[2] & 0xff) << 16 | (saveBuffer[1] & 0xff) << 24);
                        for (int i = 0; i < 36; i++) {
                            saveData[i] = saveBuffer[5 + i * 4 + 3] & 0xff | (saveBuffer[5 + i * 4 + 2] & 0xff) << 8
                                    | ((saveBuffer[5 + i * 4 + 1] & 0xff) << 16 | (saveBuffer[5 + i * 4] & 0xff) << 24);
                        }
                        break;
                    }
                    store.closeRecordStore();
                    return false;
                } catch (Exception e) {
                    return false;
                }
            case 1:
                try {
                    RecordStore store = RecordStore.openRecordStore("A2", true);
                    saveBuffer[0] = (byte) (unitToggle ? 1 : 0);
                    saveBuffer[1] = (byte) (cash >>> 24);
                    saveBuffer[2] = (byte) (cash >>> 16 & 0xff);
                    saveBuffer[3] = (byte) (cash >>> 8 & 0xff);
                    saveBuffer[4] = (byte) (cash & 0xff);
                    for (int i = 0; i < 36; i++) {
                        saveBuffer[5 + i * 4] = (byte) (saveData[i] >>> 24);
                        saveBuffer[5 + i * 4 + 1] = (byte) (saveData[i] >>> 16 & 0xff);
                        saveBuffer[5 + i * 4 + 2] = (byte) (saveData[i] >>> 8 & 0xff);
                        saveBuffer[5 + i * 4 + 3] = (byte) (saveData[i] & 0xff);
                    }
                    // The first save adds the record; later saves overwrite record 1.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(saveBuffer, 0, saveBuffer.length);
                    } else {
                        store.setRecord(1, saveBuffer, 0, saveBuffer.length);
                    }
                    store.closeRecordStore();
                    break;
                } catch (Exception e) {
                    return false;
                }
            default:
                break;
        }
        System.gc();
        return true;
    }

    /**
     * Reads 16 sounds stored back to back from entry 0 of the sound pack, each as long as its
     * entry, on one open stream. A failure stops the loop and leaves the later sounds unset.
     */
    public static final void loadSounds() {
        if (sounds == null) {
            sounds = new Sound[16];
        }
        openResource("/SFX.pak");
        seekEntry(0);
        short i = 0;
        try {
            for (; i < 16; i++) {
                byte[] buf = new byte[entrySizes[i]];
                dataStream.read(buf);
                sounds[i] = new Sound(buf, 1);
            }
        } catch (Exception e) {}
        closeStream();
    }

    /**
     * Plays one sound after stopping all others, at gain 100, once or with loop count 0 per
     * loopSfx. Nothing plays while music is off.
     */
    public static final void playSound(int sound) {
        // Sound 15 is not interrupted while it is still playing.
        if (musicOn && (currentSfx != 15 || sounds[currentSfx].getState() != Sound.SOUND_PLAYING)) {
            try {
                stopSounds();
                sounds[sound].setGain(100);
                if (loopSfx) {
                    sounds[sound].play(0);
                } else {
                    sounds[sound].play(1);
                }
                currentSfx = sound;
            } catch (Exception e) {}
        }
    }

    /**
     * Stops all 16 sounds; does nothing when the sound table has not been created yet.
     */
    public static final void stopSounds() {
        try {
            if (sounds != null) {
                for (short i = 0; i < 16; i++) {
                    if (sounds[i] != null) {
                        sounds[i].stop();
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * A frame record is 3 bytes: sprite frame number, duration in draws and flip bits, which are
     * combined with the caller's flags by XOR, so a flipped caller flips a flipped frame back.
     */
    public static final void drawAnimFrame(short set, int anim, int frame, int x, int y, int flags) {
        int entry = (spriteAnimStarts[set][anim] + frame) * 3;
        drawSpriteLayer(set, spriteAnimFrames[set][entry] & 0xff, x, y, flags ^ spriteAnimFrames[set][entry + 2] & 0xf);
    }

    /**
     * Draws every part of a sprite frame in order, so later parts cover earlier ones.
     */
    public static final void drawSpriteLayer(short set, int frame, int x, int y, int flags) {
        byte parts = spriteFramePartCounts[set][frame];
        for (int i = 0; i < parts; i++) {
            drawSpriteCell(set, frame, i, x, y, flags);
        }
    }

    /**
     * Draws one part of 4 bytes: module, x offset, y offset and flags. Flag bits 0 and 1 flip,
     * bits 0x40 and 0x80 mark optional parts coloured by the car's saved options. With shrinkW and
     * shrinkH set the part and its offsets are scaled together.
     */
    public static final void drawSpriteCell(short set, int frame, int part, int x, int y, int flags) {
        int offset = spriteFramePartStarts[set][frame] + part << 2;
        int partFlags = spriteParts[set][offset + 3] & 0xff;
        int savedPalette = paletteIndex;
        int allowed = 0;
        // In highlightMode, 0x40 parts use palette 4 + option2 - 1 (one lower for sets 5 and 14)
        // and 0x80 parts palette 7 + option1 - 1; allowed collects which of these marks are
        // enabled.
        if (highlightMode) {
            if (saveData[4 + saveData[0] * 8 + 2] != 0) {
                allowed = 64;
            }
            if (saveData[4 + saveData[0] * 8 + 1] != 0) {
                allowed |= 0x80;
            }
            if ((partFlags & 0x40) != 0) {
                paletteIndex = 4 + (saveData[4 + saveData[0] * 8 + 2] - 1);
                if (set == 5 || set == 14) {
                    paletteIndex--;
                }
            }
            if ((partFlags & 0x80) != 0) {
                paletteIndex = 7 + (saveData[4 + saveData[0] * 8 + 1] - 1);
            }
        }
        // Parts with a flag bit in 0xec that is not enabled are skipped, except a 0x40 part while
        // the car's second option is 0, which is drawn with the caller's palette.
        if ((partFlags & 0xec) != 0 && (partFlags & allowed) == 0) {
            paletteIndex = savedPalette;
            if (saveData[4 + saveData[0] * 8 + 2] != 0 || (partFlags & 0x40) == 0) {
                return;
            }
        }
        byte module = spriteParts[set][offset];
        int width = spriteCellW[set][module] & 0xff;
        int height = spriteCellH[set][module] & 0xff;
        // shrinkW and shrinkH values 0, 1 and 2 shrink to 3/3, 2/3 and 1/3, and a result of zero
        // falls back to full size. Width 9 with shrink 2 gives 3.
        int scaledW = width - width * shrinkW / 3;
        int scaledH = height - height * shrinkH / 3;
        if (scaledW == 0) {
            scaledW = width;
        }
        if (scaledH == 0) {
            scaledH = height;
        }
        // Ratios are 16.16: 8 of 12 gives 43690. The top moves down by the lost height times the
        // ratio, so shrunk parts sit lower.
        int ratioY = (scaledH << 16) / height;
        int ratioX = (scaledW << 16) / width;
        int baseX = x << 16;
        int baseY = (y << 16) + (height - scaledH) * ratioY;
        int drawX;
        // A horizontal flip measures the offset from the other side: the part lands at x - (dx +
        // w) * ratio.
        if ((flags & 1) != 0) {
            drawX = baseX - (spriteParts[set][offset + 1] * ratioX + spriteCellW[set][module] * ratioX);
        } else {
            drawX = baseX + spriteParts[set][offset + 1] * ratioX;
        }
        int drawY;
        if ((flags & 2) != 0) {
            drawY = baseY - (spriteParts[set][offset + 2] * ratioY + spriteCellH[set][module] * ratioY);
        } else {
            drawY = baseY + spriteParts[set][offset + 2] * ratioY;
        }
        // The part's own flip bits combine with the caller's by XOR.
        drawSpriteFrame(set, module, drawX >> 16, drawY >> 16, flags ^ partFlags & 3, scaledW, scaledH);
        paletteIndex = savedPalette;
    }

    /**
     * Draws one module as 4444 pixels through drawTarget, using the cache entry for the current
     * shrinkH and paletteIndex and building it on a miss. Width and height of 0 or less mean the
     * module size; the array is drawn with this width as its scanline length.
     */
    public static final void drawSpriteFrame(short set, int module, int x, int y, int flags, int width, int height) {
        int baseW = spriteCellW[set][module] & 0xff;
        int baseH = spriteCellH[set][module] & 0xff;
        if (width <= 0) {
            width = baseW;
        }
        if (height <= 0) {
            height = baseH;
        }
        // Table index: module + shrinkH * modules * 10 + paletteIndex * modules; a set of 20
        // modules at scale 1, palette 2 and module 3 gives 3 + 200 + 40 = 243.
        if (cacheSlots[set][module + shrinkH * spriteModuleCounts[set] * 10 + spriteModuleCounts[set] * paletteIndex] == -1
                && buildSpriteCache(set, module, width, height) == null) {
            return;
        }
        short[] rgb = cacheBitmaps[cacheSlots[set][module + shrinkH * spriteModuleCounts[set] * 10
                + spriteModuleCounts[set] * paletteIndex]];
        // colorTable turns the three flip bits into DirectGraphics manipulation values.
        drawTarget.drawPixels(rgb, true, 0, width, x, y, width, height, colorTable[flags & 7],
                DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Decodes one module of a sprite set, using the current paletteIndex and shrinkH scale, into a
     * 4444 pixel array. The array is stored in a cache ring of 100 entries holding about 12288
     * pixels in total, and is returned.
     */
    private static short[] buildSpriteCache(short set, int module, int width, int height) {
        // The palette comes from the current paletteIndex; decoding reads the whole module and
        // writes width by height pixels.
        short[] palette = spritePalettes[set][paletteIndex];
        int srcW = spriteCellW[set][module] & 0xff;
        int srcH = spriteCellH[set][module] & 0xff;
        if (width == 0) {
            width = srcW;
        }
        if (height == 0) {
            height = srcH;
        }
        // The array has room for the unscaled pixel count plus 7, which covers any shrunk copy and
        // row padding.
        int size = srcW * srcH + 7;
        // Evict the oldest cached bitmaps until the new one fits.
        while (cacheCount > 0 && (cacheBytes + size > 12288 || cacheCount == 100)) {
            int key;
            int oldModule = (key = cacheKeys[cacheHead]) >> 24 & 0xff;
            int oldScale = key >> 16 & 0xff;
            int oldPalette = key >> 8 & 0xff;
            int oldSet = key & 0xff;
            int oldSize = (spriteCellW[oldSet][oldModule] & 0xff) * (spriteCellH[oldSet][oldModule] & 0xff) + 7;
            cacheBytes -= oldSize;
            cacheSlots[oldSet][oldModule + oldScale * spriteModuleCounts[oldSet] * 10
                    + spriteModuleCounts[oldSet] * oldPalette] = -1;
            cacheBitmaps[cacheHead] = null;
            cacheHead = (cacheHead + 1) % 100;
            cacheCount--;
        }
        // The new entry goes at the tail of the ring: head 95 with 10 entries gives slot 5.
        int slot = (cacheHead + cacheCount) % 100;
        cacheCount++;
        // The key packs set, palette, scale and module 8 bits each, so eviction and freeSpriteSet
        // can find the owner's table entry.
        cacheKeys[slot] = set + (paletteIndex << 8) + (shrinkH << 16) + (module << 24);
        cacheSlots[set][module + shrinkH * spriteModuleCounts[set] * 10 + spriteModuleCounts[set] * paletteIndex] = (byte) slot;
        cacheBitmaps[slot] = new short[size];
        cacheBytes += size;
        short[] dst = cacheBitmaps[slot];
        int srcCount = 0;
        int dstIndex = 0;
        int rowStarted = 0;
        // Source pixels per output pixel in 16.16: 12 columns drawn as 8 give 98304, 1.5. Each
        // source pixel takes 1.0 off accX, and every time accX drops to 0 or below one output
        // pixel is written and the step added back, so 12 source pixels yield 8 outputs.
        int stepX = (srcW << 16) / width;
        int stepY = (srcH << 16) / height;
        int accX = stepX;
        int fracY = 0;
        if (spriteFormat[set] == 10225) {
            // Run-length encoded pixels: a byte above 127 repeats the following palette index.
            byte[] data = spritePixels[set];
            int offset = spritePixelOffsets[set][module] & 0xffff;
            int total = srcW * srcH;
            pixels: while (srcCount < total) {
                int code;
                // Bytes 0x83 0x05 write three pixels of palette[5]; a lone byte of 5 writes one.
                if ((code = data[offset++] & 0xff) > 127) {
                    short color = palette[data[offset++] & 0xff];
                    code -= 128;
                    while (true) {
                        int remaining = code;
                        code = remaining - 1;
                        if (remaining <= 0) {
                            continue pixels;
                        }
                        srcCount++;
                        // At the first source pixel of a row, the vertical step beyond 1.0 decides
                        // how many whole source rows to drop; they are added, times srcW, to accX
                        // so those pixels write nothing, and the fraction carries in fracY. An
                        // unfinished output row is padded with the current colour first.
                        if (rowStarted == 0 && (srcCount - 1) % srcW == 0) {
                            rowStarted = 1;
                            int rowStep = fracY + (stepY - 65536);
                            accX += (rowStep >> 16 << 16) * srcW;
                            fracY = rowStep - (rowStep >> 16 << 16);
                            while (dstIndex % width != 0) {
                                dst[dstIndex++] = color;
                            }
                        }
                        if ((accX -= 65536) <= 0) {
                            dst[dstIndex++] = color;
                            accX += stepX;
                            rowStarted = 0;
                        }
                    }
                }
                // A byte below 128 is one pixel of that palette index.
                srcCount++;
                if (rowStarted == 0 && (srcCount - 1) % srcW == 0) {
                    rowStarted = 1;
                    int rowStep = fracY + (stepY - 65536);
                    accX += (rowStep >> 16 << 16) * srcW;
                    fracY = rowStep - (rowStep >> 16 << 16);
                    while (dstIndex % width != 0) {
                        dst[dstIndex++] = palette[code];
                    }
                }
                if ((accX -= 65536) <= 0) {
                    dst[dstIndex++] = palette[code];
                    accX += stepX;
                    rowStarted = 0;
                }
            }
        } else {
            // Packed pixels of 2 or 4 bits each.
            byte[] data = spritePixels[set];
            int offset = spritePixelOffsets[set][module] & 0xffff;
            int total = srcW * srcH;
            int bits = 0;
            int mask = 0;
            // Format 1024 packs 2 bits per pixel and 5632 4 bits; pixels come from the high end of
            // each byte, so the 2-bit byte 0xE4 gives indexes 3, 2, 1, 0.
            switch (spriteFormat[set]) {
                case 1024:
                    bits = 2;
                    mask = 3;
                    break;
                case 5632:
                    bits = 4;
                    mask = 15;
                    break;
                default:
                    break;
            }
            int shift = 8 - bits;
            while (srcCount < total) {
                srcCount++;
                if (rowStarted == 0 && (srcCount - 1) % srcW == 0) {
                    rowStarted = 1;
                    int rowStep = fracY + (stepY - 65536);
                    accX += (rowStep >> 16 << 16) * srcW;
                    fracY = rowStep - (rowStep >> 16 << 16);
                    while (dstIndex % width != 0) {
                        dst[dstIndex++] = palette[0];
                    }
                }
                if ((accX -= 65536) <= 0) {
                    dst[dstIndex++] = palette[data[offset] >> shift & mask];
                    accX += stepX;
                    rowStarted = 0;
                }
                if (shift == 0) {
                    offset++;
                    shift = 8 - bits;
                    continue;
                }
                shift -= bits;
            }
        }
        return dst;
    }

    /**
     * Parses a sprite set from one pack entry, all counts little-endian shorts: module sizes,
     * parts of 4 bytes, frames (part count bytes then start shorts), 3-byte animation frames,
     * animations (length bytes then start shorts), palettes, format and per-module pixel blocks.
     * The set's cache table is sized for 10 palettes and 3 scales and filled with -1.
     */
    public static final void loadSprite(short set, byte[] data) {
        int pos = 0;
        pos++;
        int low = data[0] & 0xff;
        pos++;
        short moduleCount = (short) (low + ((data[1] & 0xff) << 8));
        spriteModuleCounts[set] = moduleCount;
        if (moduleCount > 0) {
            spriteCellW[set] = new byte[moduleCount];
            spriteCellH[set] = new byte[moduleCount];
            cacheSlots[set] = new byte[moduleCount * 10 * 3];
            for (int i = 0; i < moduleCount * 10 * 3; i++) {
                cacheSlots[set][i] = -1;
            }
            for (int i = 0; i < moduleCount; i++) {
                spriteCellW[set][i] = data[pos++];
                spriteCellH[set][i] = data[pos++];
            }
        }
        int partCount;
        if ((partCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            int length = partCount << 2;
            spriteParts[set] = new byte[length];
            System.arraycopy(data, pos, spriteParts[set], 0, length);
            pos += length;
        }
        int frameCount;
        if ((frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            spriteFramePartCounts[set] = new byte[frameCount];
            spriteFramePartStarts[set] = new short[frameCount];
            System.arraycopy(data, pos, spriteFramePartCounts[set], 0, frameCount);
            pos += frameCount;
            for (int i = 0; i < frameCount; i++) {
                spriteFramePartStarts[set][i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        int animFrameCount;
        if ((animFrameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            int length = animFrameCount * 3;
            spriteAnimFrames[set] = new byte[length];
            System.arraycopy(data, pos, spriteAnimFrames[set], 0, length);
            pos += length;
        }
        int animCount;
        if ((animCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) > 0) {
            spriteAnimLengths[set] = new byte[animCount];
            spriteAnimStarts[set] = new short[animCount];
            System.arraycopy(data, pos, spriteAnimLengths[set], 0, animCount);
            pos += animCount;
            for (int i = 0; i < animCount; i++) {
                spriteAnimStarts[set][i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        // One byte palette count and one byte colour count, then that many 16-bit 4444 colours per
        // palette; the palette table always has 10 slots.
        spritePaletteCounts[set] = data[pos++] & 0xff;
        int colorCount = data[pos++] & 0xff;
        spritePalettes[set] = new short[10][];
        for (int i = 0; i < spritePaletteCounts[set]; i++) {
            spritePalettes[set][i] = new short[colorCount];
            for (int j = 0; j < colorCount; j++) {
                spritePalettes[set][i][j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        spriteFormat[set] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        // Pixel blocks each start with a 2-byte length. A first pass adds the lengths to size one
        // array and records each module's offset, a second copies the blocks in; offsets are
        // stored as shorts and read back unsigned, up to 65535.
        if (moduleCount > 0) {
            spritePixelOffsets[set] = new short[moduleCount];
            int total = 0;
            int scan = pos;
            for (int i = 0; i < moduleCount; i++) {
                int length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                spritePixelOffsets[set][i] = (short) total;
                scan += length;
                total += length;
            }
            spritePixels[set] = new byte[total];
            for (int i = 0; i < moduleCount; i++) {
                int length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                System.arraycopy(data, pos, spritePixels[set], spritePixelOffsets[set][i] & 0xffff, length);
                pos += length;
            }
        }
    }

    /**
     * Reads the middle byte of the 3-byte frame record, unsigned.
     */
    public static final int getAnimFrameDuration(short set, int anim, int frame) {
        return spriteAnimFrames[set][(spriteAnimStarts[set][anim] + frame) * 3 + 1] & 0xff;
    }

    /**
     * Walks eight segments ahead of the camera, summing each segment's direction, and projects
     * their near and far edges. projY0/projY1 receive screen rows, projX0/projX1 receive screen
     * columns, and projW0/projW1 receive an index into roadWidths.
     */
    public static final void projectRoad() {
        int seg = segmentIndex;
        // The starting yaw is the current segment's curve weighted by the part still ahead, plus
        // 512, a quarter of the 2048-step table: with no curve dx = sin(pi) = 0 and dz is full.
        int yaw = segCurve[seg] * (1024 - segmentFrac) / 1024 + 512;
        int pitch = segHeight[seg] - cameraPitch;
        // The road is shifted by the negative of the player's lateral position (cameraX holds
        // player.laneX), so the player stays centred.
        int x = -cameraX;
        int depth = -segmentFrac;
        int y = -cameraHeight;
        visibleSegs = 0;
        for (int n = 0; n < 8; n++) {
            spriteCountPerSeg[n] = 0;
            // Table values are sine * 32768, so >> 5 makes a straight flat step about 1023 units
            // deep, close to a segment's 1024. dz multiplies by cos(pitch) through the 512 offset,
            // with >> 15 for the product.
            int dx = sineTable[512 + yaw & 0x7ff] >> 5;
            int dz = sineTable[yaw & 0x7ff] * sineTable[512 + pitch & 0x7ff] >> 15 >> 5;
            int dy = sineTable[pitch & 0x7ff] >> 5;
            int nearDepth = depth;
            int farDepth = depth + dz;
            int nearX = x;
            int farXPos = x + dx;
            int nearYPos = y;
            int farYPos = y + dy;
            // Only segments reaching past depth 300 are projected.
            if (farDepth >= 300) {
                // Clip the segment against the near plane.
                if (nearDepth < 300) {
                    // The near end is moved along the segment to depth 300: a segment from 100 to
                    // 1100 has its near x moved by dx * 200 / 1000.
                    nearX += dx * (300 - depth) / dz;
                    nearYPos += dy * (300 - depth) / dz;
                    nearDepth = 300;
                }
                // 8388608 is 128 << 16, so x * scale >> 16 equals x * 128 / depth: x 320 at depth
                // 640 gives 63, column 127. Rows are made even by & ~1.
                int nearScale = 8388608 / nearDepth;
                projY0[n] = horizon - (nearYPos * nearScale >> 16) & ~1;
                projX0[n] = 64 + (nearX * nearScale >> 16);
                // Projected road width minus 20, times about 40 / 330, picks the pre-scaled strip
                // of matching width; a 350-pixel road gives index 39, the widest.
                projW0[n] = (2 * roadHalfWidth * nearScale - 1310720 >> 16) * 7943 >> 16;
                int farScale = 8388608 / farDepth;
                projY1[n] = horizon - (farYPos * farScale >> 16) & ~1;
                projX1[n] = 64 + (farXPos * farScale >> 16);
                projW1[n] = (2 * roadHalfWidth * farScale - 1310720 >> 16) * 7943 >> 16;
            }
            segIndexes[n] = seg;
            segXs[n] = x;
            segDepths[n] = depth;
            segYs[n] = y;
            segDxs[n] = dx;
            segDzs[n] = dz;
            segDys[n] = dy;
            visibleSegs++;
            seg++;
            if (seg >= segmentCount) {
                seg = 0;
            }
            // The next segment starts where this one ended and its curve is added to the yaw, so
            // curves accumulate along the view.
            x += dx;
            depth += dz;
            y += dy;
            yaw += segCurve[seg];
            pitch = segHeight[seg] - cameraPitch;
        }
        // Lowers the first segment's far row to the second segment's near row when it lies above
        // it, so the two meet.
        if (projY1[0] < projY0[1]) {
            projY1[0] = projY0[1];
        }
    }

    /**
     * Fills the road row by row for the eight projected segments, from each near row up to its far
     * row, interpolating centre column and strip index linearly. Each row copies one pre-scaled
     * strip of roadPalette centred on that column. clipY ends as the topmost row written.
     */
    public static final void drawRoadStrips() {
        clipY = 103;
        gfx.setColor(0xff0000);
        for (int n = 0; n < 8; n++) {
            int nearX = projX0[n];
            int farX = projX1[n];
            int nearY = projY0[n];
            int farY = projY1[n];
            int nearW = projW0[n];
            int farW = projW1[n];
            // Only segments within the 23..103 view band whose near row is not above the far row
            // are drawn.
            if (nearY >= 23 && farY <= 103 && nearY >= farY) {
                int row = nearY;
                if (nearY >= farY) {
                    int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                    int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                    int posX = (nearX << 16) + (row - nearY) * stepX;
                    int posW = (nearW << 16) + (row - nearY) * stepW;
                    while (row >= farY) {
                        if (posW >> 16 >= 0 && posW >> 16 < 40) {
                            int widthIndex;
                            // Strip k lies between roadWidths[k - 1] and roadWidths[k] in
                            // roadPalette, strip 0 from 0; strip 0 is 20 pixels long.
                            short start = (widthIndex = posW >> 16) > 0 ? roadWidths[widthIndex - 1] : 0;
                            int length = widthIndex > 0 ? roadWidths[widthIndex] - roadWidths[widthIndex - 1]
                                    : roadWidths[widthIndex];
                            int left = (posX >> 16) - length / 2;
                            drawTarget.drawPixels(roadPalette, true, start, start + length, left, row, length, 1, 0,
                                    DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                        row--;
                        posX -= stepX;
                        posW -= stepW;
                    }
                    clipY = row + 1;
                }
            }
        }
    }

    /**
     * Advances one race step of dt ms: lane timers, each car's own update, then movement and
     * collisions with the player (skipped in player state 9), then the player's move. Afterwards
     * it places the camera behind the player, ranks the racers, and derives pitch, horizon shift,
     * heading and backdrop scroll.
     */
    public static final void updateRace(int dt) {
        for (int i = 0; i < laneCount; i++) {
            if (laneTimers[i] > 0) {
                laneTimers[i] -= dt;
            }
        }
        for (int i = 0; i < rivals.length; i++) {
            rivals[i].updateRival(dt);
        }
        player.updatePlayer(dt);
        for (int i = 0; i < aiCars.length; i++) {
            aiCars[i].updateAi(dt);
        }
        if (!crashed) {
            opponentCar.updateChase(dt);
        }
        if (player.state != 9) {
            for (int i = 0; i < effectCars.length; i++) {
                if (effectCars[i].active) {
                    effectCars[i].collide(player, dt);
                }
            }
            for (int i = 0; i < aiCars.length; i++) {
                if (aiCars[i].active) {
                    if (aiCars[i].getHealth() > 0) {
                        aiCars[i].move(dt);
                    }
                    if (aiCars[i].getHealth() > 0) {
                        aiCars[i].collide(player, dt);
                    }
                    aiCars[i].animate(dt);
                }
            }
            for (int i = 0; i < rivals.length; i++) {
                if (rivals[i].active) {
                    rivals[i].collide(player, dt);
                    rivals[i].animate(dt);
                }
            }
            if (opponentCar.active) {
                if (opponentCar.getHealth() > 0) {
                    opponentCar.move(dt);
                }
                if (opponentCar.getHealth() > 0) {
                    opponentCar.collide(player, dt);
                }
                opponentCar.animate(dt);
            }
        }
        if (!crashed) {
            player.move(dt);
            player.animate(dt);
        }
        // The camera sits 640 behind the player: player at segment 5, position 300 puts it at
        // segment 4, 684.
        horizon = 44;
        camDistance = 640;
        prevSegment = segmentIndex;
        prevFrac = segmentFrac;
        segmentIndex = player.segment;
        segmentFrac = player.segmentPos - camDistance;
        if (segmentFrac < 0) {
            segmentFrac += 1024;
            segmentIndex--;
            if (segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }
        // Ranking runs only until the finish. Running racer entries get ranks 0, 1, ... in table
        // order, entries marked -2 are counted as finished, and stopped ones get -1.
        if (lapCount <= 3) {
            int ranked = 0;
            int racing = 0;
            int finished = 0;
            for (int i = 0; i < checkpointCount; i++) {
                if (Car.racers[i][4] > 0) {
                    racing++;
                    if (Car.racers[i][6] == -2) {
                        finished++;
                    } else {
                        Car.racers[i][6] = ranked;
                        ranked++;
                    }
                } else {
                    Car.racers[i][6] = -1;
                }
            }
            placeRank = -1;
            // Each active, healthy AI car with a racer entry whose compareToPlayer() is negative
            // offers its rank for the player's place and moves its own rank down by one; the
            // smallest offer becomes placeRank.
            for (int i = 0; i < 2; i++) {
                if (aiCars[i].active && aiCars[i].racerIndex >= 0 && aiCars[i].getHealth() > 0
                        && aiCars[i].compareToPlayer() < 0) {
                    int rank = Car.racers[aiCars[i].racerIndex][6];
                    if (placeRank == -1 || placeRank > rank) {
                        placeRank = (byte) rank;
                    }
                    Car.racers[aiCars[i].racerIndex][6]++;
                }
            }
            // Without an offer: with no ranked entry the player is first; otherwise the place is
            // one past the highest rank among the AI cars, or racing minus finished when no AI car
            // qualifies.
            if (placeRank == -1) {
                int i;
                for (i = 0; i < checkpointCount && (Car.racers[i][6] < 0 || Car.racers[i][4] <= 0); i++) {}
                if (i == checkpointCount) {
                    placeRank = 0;
                } else {
                    int best = -1;
                    for (int j = 0; j < 2; j++) {
                        int rank;
                        if (aiCars[j].active && aiCars[j].racerIndex >= 0 && aiCars[j].getHealth() > 0
                                && (rank = Car.racers[aiCars[j].racerIndex][6]) > best) {
                            best = rank;
                        }
                    }
                    if (best == -1) {
                        placeRank = (byte) (racing - finished);
                    } else {
                        placeRank = (byte) (best + 1);
                    }
                }
            }
            // The race is flagged over once no racer entry is running or the player is first,
            // while the opponent car is inactive.
            if (!opponentCar.active && (racing <= 0 || placeRank == 0)) {
                raceOver = true;
            }
        }
        cameraX = player.laneX;
        int prev;
        if ((prev = segmentIndex - 1) < 0) {
            prev += segmentCount;
        }
        // Pitch is interpolated from the previous to the current segment height by segmentFrac /
        // 1000: heights 0 and 40 at 500 give 20.
        cameraPitch = (segHeight[segmentIndex] - segHeight[prev]) * segmentFrac / 1000 + segHeight[prev];
        // The angle is cameraPitch * pi / 360 in 16.16. Its sine times 128 moves the horizon, plus
        // one pixel per 2560 of speed while launchTimer is not negative.
        horizonShift = 15 + (sinFixed(cameraPitch * piFixed / 360) << 7 >> 16)
                + (launchTimer >= 0 ? player.speed / 2560 : 0);
        // Heading turns by the curve over the distance travelled: within one segment by curve *
        // moved / 1000 * 16, across a boundary by the rest of the old segment plus the part of the
        // new one.
        if (prevSegment == segmentIndex) {
            int turn = segCurve[prevSegment] * (segmentFrac - prevFrac) / 1000 << 4;
            heading -= turn;
        } else {
            int turn = segCurve[prevSegment] * (1000 - prevFrac) / 1000 << 4;
            heading -= turn;
            int nextTurn = segCurve[segmentIndex] * segmentFrac / 1000 << 4;
            heading -= nextTurn;
        }
        // Heading is kept in 0..5760 and mapped to a backdrop scroll of 0..128 pixels: heading
        // 2880 gives 64.
        while (heading < 0) {
            heading += 5760;
        }
        while (heading > 5760) {
            heading -= 5760;
        }
        cameraRoll = 128 * heading / 5760;
        while (cameraRoll < 0) {
            cameraRoll += 128;
        }
        while (cameraRoll > 128) {
            cameraRoll -= 128;
        }
    }

    /**
     * For tunnel and bridge segments (flags 0x1000 and 0x1001) farther than 500, projects the road
     * edges and the structureHeight. structureKind 1 is the bridge and 2 the tunnel.
     */
    public static final void projectSprites() {
        // Walks the visible segments far to near and clears structureKind for each first, so
        // non-structure segments read 0 in drawSprites.
        for (int n = visibleSegs - 1; n >= 0; n--) {
            structureKind[n] = 0;
            int seg = segIndexes[n];
            short flags;
            if ((flags = segmentFlags[seg]) == 0x1000 || flags == 0x1001) {
                int left = -roadHalfWidth + segXs[n];
                int right = roadHalfWidth + segXs[n];
                int bottom = 0 + segYs[n];
                int top = structureHeight + segYs[n];
                int depth;
                if ((depth = segDepths[n]) > 500) {
                    structureKind[n] = (flags & 1) + 1;
                    // Same projection as the road: column 64 + x * 128 / depth, row horizon - y *
                    // 128 / depth.
                    int scale = 8388608 / depth;
                    leftEdge[n] = 64 + (left * scale >> 16);
                    rightEdge[n] = 64 + (right * scale >> 16);
                    bottomEdge[n] = horizon - (bottom * scale >> 16);
                    topEdge[n] = horizon - (top * scale >> 16);
                }
            }
        }
    }

    /**
     * Paints everything standing on the road, segment by segment from the farthest to the nearest
     * so nearer items cover farther ones: finish banner, roadside shapes, side blocks, tunnel or
     * bridge, the cars sorted into the segment, placed objects and label triggers. Drawing is
     * clipped to the 80-row view band from row 23.
     */
    public static final void drawSprites() {
        gfx.setClip(0, 23, 128, 80);
        for (int n = visibleSegs - 1; n >= 0; n--) {
            int seg;
            int depth;
            // Segment 0 farther than 500 gets a black and white 8 by 2 banner from 500 to 800
            // units above the road.
            if ((seg = segIndexes[n]) == 0 && (depth = segDepths[n]) > 500) {
                // Checkered start/finish banner.
                int left = -roadHalfWidth + segXs[n];
                int right = roadHalfWidth + segXs[n];
                int bottom = 500 + segYs[n];
                int top = 800 + segYs[n];
                int scale = 8388608 / depth;
                int x0 = 64 + (left * scale >> 16);
                int x1 = 64 + (right * scale >> 16);
                int y0 = horizon - (bottom * scale >> 16);
                int y1 = horizon - (top * scale >> 16);
                for (int row = 0; row < 2; row++) {
                    int shade = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (shade == 0) {
                            gfx.setColor(0);
                        } else {
                            gfx.setColor(0xffffff);
                        }
                        gfx.fillRect(((x1 - x0) * col >> 3) + x0, ((y0 - y1) * row >> 1) + y1, x1 - x0 >> 3,
                                y0 - y1 >> 1);
                        shade = shade + 1 & 1;
                    }
                }
            }
            short flags;
            // Shapes are drawn for segments flagged 0x5000 (shape id in the low 11 bits, mirrored
            // by 0x800) and for odd structure segments using shape 0; the nearest segment and
            // those from 15 on are skipped.
            if ((((flags = segmentFlags[seg]) & 0xf000) == 0x5000 || (structureKind[n] & 3) != 0 && (segIndexes[n] & 1) == 1)
                    && n != 0 && n < 15) {
                int mirror = flags & 0x800;
                int shapeId = flags & 0x7ff;
                if ((structureKind[n] & 3) != 0) {
                    shapeId = 0;
                }
                int shapeDepth = segDepths[n];
                int color = 0;
                if (shapeDepth > 500) {
                    for (int part = 0; part < shapePartCounts[shapeId]; part++) {
                        short[] shape;
                        // Type 0 parts only set the colour for the parts after them, packed as
                        // 0xRRGGBB from three values.
                        if ((shape = shapeParts[shapeId][part])[0] == 0) {
                            color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                        } else if (shape[0] == 1) {
                            int x0;
                            int x1;
                            // Mirroring negates x, so a rectangle at x 100 and width 50 covers
                            // -150..-100 around the segment's x.
                            if (mirror != 0) {
                                x0 = -shape[1] - shape[3] + segXs[n];
                                x1 = -shape[1] + segXs[n];
                            } else {
                                x0 = shape[1] + segXs[n];
                                x1 = shape[1] + shape[3] + segXs[n];
                            }
                            int y0 = shape[2] + segYs[n];
                            int y1 = shape[2] + shape[4] + segYs[n];
                            if (segDepths[n] != 0) {
                                int scale = 8388608 / segDepths[n];
                                int sx0 = 64 + (x0 * scale >> 16);
                                int sx1 = 64 + (x1 * scale >> 16);
                                int sy0 = horizon - (y0 * scale >> 16);
                                int sy1 = horizon - (y1 * scale >> 16);
                                gfx.setColor(color);
                                gfx.fillRect(sx0, sy1, sx1 - sx0, sy0 - sy1);
                            }
                        } else if (shape[0] == 3) {
                            int segA = n;
                            int segB = n;
                            int yA = shape[2];
                            int yB = shape[4];
                            // Bit 15 of a y value moves that end of the line to the next segment:
                            // stored as a signed short, -32668 has the bit set and becomes 100
                            // after adding 32768.
                            if ((yA & 0x8000) != 0) {
                                segA = n + 1;
                                yA += 32768;
                            }
                            if ((yB & 0x8000) != 0) {
                                segB = n + 1;
                                yB += 32768;
                            }
                            int xA;
                            int xB;
                            if (mirror != 0) {
                                xA = -shape[1] + segXs[segA];
                                xB = -shape[3] + segXs[segB];
                            } else {
                                xA = shape[1] + segXs[segA];
                                xB = shape[3] + segXs[segB];
                            }
                            if (segDepths[segA] != 0 && segDepths[segB] != 0) {
                                int scaleA = 8388608 / segDepths[segA];
                                int scaleB = 8388608 / segDepths[segB];
                                int sxA = 64 + (xA * scaleA >> 16);
                                int sxB = 64 + (xB * scaleB >> 16);
                                int syA = horizon - ((yA + segYs[segA]) * scaleA >> 16);
                                int syB = horizon - ((yB + segYs[segB]) * scaleB >> 16);
                                gfx.setColor(color);
                                gfx.drawLine(sxA, syA, sxB, syB);
                            }
                        } else if (shape[0] == 4) {
                            int sides = shape[1];
                            short offset = shape[2];
                            if (mirror != 0) {
                                // Mirroring swaps side bits 1 and 2.
                                sides = (sides & 1) << 1 | (sides & 2) >> 1;
                            }
                            if (segDepths[n] != 0 && segDepths[n + 1] != 0) {
                                int scaleNear = 8388608 / segDepths[n];
                                int scaleFar = 8388608 / segDepths[n + 1];
                                int nearY = horizon - (segYs[n] * scaleNear >> 16);
                                int farY = horizon - (segYs[n + 1] * scaleFar >> 16);
                                gfx.setColor(color);
                                // Bit 1 builds a wall at +offset: a triangle along the slanted
                                // edge between the two segments and a rectangle out to the right
                                // edge of the screen. Bit 2 does the same at -offset towards the
                                // left edge.
                                if ((sides & 1) != 0) {
                                    int nearX = 64 + ((offset + segXs[n]) * scaleNear >> 16);
                                    int farX = 64 + ((offset + segXs[n + 1]) * scaleFar >> 16);
                                    int edgeX;
                                    int edgeY;
                                    if (nearX > farX) {
                                        edgeX = nearX;
                                        edgeY = farY;
                                    } else {
                                        edgeX = farX;
                                        edgeY = nearY;
                                    }
                                    drawTarget.fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY, color | 0xff000000);
                                    gfx.fillRect(edgeX, farY, 128 - edgeX, nearY - farY);
                                }
                                if ((sides & 2) != 0) {
                                    int nearX = 64 + ((-offset + segXs[n]) * scaleNear >> 16);
                                    int farX = 64 + ((-offset + segXs[n + 1]) * scaleFar >> 16);
                                    int edgeX;
                                    int edgeY;
                                    if (nearX < farX) {
                                        edgeX = nearX;
                                        edgeY = farY;
                                    } else {
                                        edgeX = farX;
                                        edgeY = nearY;
                                    }
                                    drawTarget.fillTriangle(farX, farY, edgeX, edgeY, nearX, nearY, color | 0xff000000);
                                    gfx.fillRect(0, farY, edgeX, nearY - farY);
                                }
                            }
                        }
                    }
                }
            }
            int sideSeg = segIndexes[n];
            short sideFlags;
            // Flag 0x2000 places side block number (low 11 bits) at the road edge plus sideGap,
            // mirrored to the left by 0x800; the rectangle is drawn for either order of its edges.
            if (((sideFlags = segmentFlags[sideSeg]) & 0xf000) == 0x2000) {
                int mirror = sideFlags & 0x800;
                int side = sideFlags & 0x7ff;
                int offset = roadHalfWidth + sideGap;
                int width = sideWidths[side];
                if (mirror != 0) {
                    offset *= -1;
                    width *= -1;
                }
                int x0 = offset + segXs[n];
                int x1 = offset + width + segXs[n];
                int y0 = 0 + segYs[n];
                int y1 = sideHeights[side] + segYs[n];
                int sideDepth;
                if ((sideDepth = segDepths[n]) > 500) {
                    int scale = 8388608 / sideDepth;
                    int sx0 = 64 + (x0 * scale >> 16);
                    int sx1 = 64 + (x1 * scale >> 16);
                    int sy0 = horizon - (y0 * scale >> 16);
                    int sy1 = horizon - (y1 * scale >> 16);
                    int color = sideColors[side];
                    gfx.setColor(color);
                    if (sx0 <= sx1) {
                        gfx.fillRect(sx0, sy1, sx1 - sx0, sy0 - sy1);
                    } else {
                        gfx.fillRect(sx1, sy1, sx0 - sx1, sy0 - sy1);
                    }
                }
            } else if ((structureKind[n] & 3) == 2) {
                // Tunnel walls and roof.
                int left = leftEdge[n];
                int right = rightEdge[n];
                int base = bottomEdge[n];
                int top = topEdge[n];
                int wallColor;
                int roofColor;
                // Colours alternate between even and odd segments, using the road and shoulder
                // colour pairs, which draws bands.
                if ((segIndexes[n] & 1) == 0) {
                    wallColor = roadColorA;
                    roofColor = roadColorB;
                } else {
                    wallColor = shoulderColorA;
                    roofColor = shoulderColorB;
                }
                gfx.setColor(wallColor);
                // If the next nearer segment is also a structure, the walls fill between its edges
                // and this segment's and the roof between the two tops; otherwise walls and roof
                // run to the sides and top of the view.
                if (n > 0 && structureKind[n - 1] != 0) {
                    int prevLeft = leftEdge[n - 1];
                    int prevRight = rightEdge[n - 1];
                    int prevTop = topEdge[n - 1];
                    gfx.fillRect(prevLeft, prevTop, left - prevLeft, base - prevTop);
                    gfx.fillRect(right, prevTop, prevRight - right, base - prevTop);
                    gfx.setColor(roofColor);
                    gfx.fillRect(left, prevTop, right - left, top - prevTop);
                } else {
                    if (left >= 0) {
                        gfx.fillRect(0, 23, left, base - 23);
                    }
                    if (right < 128) {
                        gfx.fillRect(right, 23, 128 - right, base - 23);
                    }
                    if (top > 23) {
                        gfx.setColor(roofColor);
                        gfx.fillRect(left, 23, right - left, top - 23);
                    }
                }
            } else if ((structureKind[n] & 3) == 1) {
                // Bridge frame.
                int left = leftEdge[n];
                int right = rightEdge[n];
                int base = bottomEdge[n];
                int top = topEdge[n];
                // The frame adds bridgeFrameWidth per mille of the opening width on each side and
                // rises bridgeFrameHeight relative to structureHeight: an opening 40 wide with 250
                // gives 10 pixels a side.
                int extraWidth = (right - left) * bridgeFrameWidth / 1000;
                int extraHeight = (base - top) * bridgeFrameHeight / structureHeight;
                int outerLeft = left - extraWidth;
                int outerRight = right + extraWidth;
                int outerTop = base - extraHeight;
                int color = bridgeColor;
                gfx.setColor(color);
                gfx.fillRect(outerLeft, outerTop, left - outerLeft, base - outerTop);
                gfx.fillRect(right, outerTop, outerRight - right, base - outerTop);
                gfx.fillRect(left, outerTop, right - left, top - outerTop);
            }
            if (spriteCountPerSeg[n] > 0) {
                // Cars in segments beyond 12 are not drawn.
                if (n > 12) {
                    continue;
                }
                gfx.setClip(0, 23, 128, 80);
                for (int k = 0; k < spriteCountPerSeg[n]; k++) {
                    short spriteId;
                    // drawOrder codes hold the car kind in the low 12 bits and the array index
                    // above: 0 is the player, 1 an AI car, 2 a rival, 3 the opponent, 4 an effect
                    // car; 4 + (2 << 12) is effectCars[2].
                    if ((spriteId = drawOrder[n][k]) == 0) {
                        player.drawPlayer(n);
                    } else if ((spriteId & 0xfff) == 2) {
                        rivals[spriteId >> 12].draw(n);
                    } else if ((spriteId & 0xfff) == 1) {
                        aiCars[spriteId >> 12].draw(n);
                    } else if (spriteId == 3) {
                        opponentCar.draw(n);
                    } else if ((spriteId & 0xfff) == 4) {
                        effectCars[spriteId >> 12].draw(n);
                    }
                }
            }
            if ((sideFlags & 0xf000) == 0x3000 && n < 12) {
                int placement = sideFlags & 0x7ff;
                short offset = objectOffsets[placement];
                int kind;
                // Kinds with bit 0x80 are not drawn here. Kinds other than 1 are pushed 512 units
                // deeper, and objects at depth 500 or less are skipped. On track 1, kind 1 is also
                // drawn mirrored on the other side of the road.
                if (((kind = objectKinds[placement] & 0xff) & 0x80) == 0) {
                    int objX = offset + segXs[n];
                    int extraDepth = 0;
                    if (kind != 1) {
                        extraDepth = 512;
                    }
                    int objDepth = segDepths[n] + extraDepth;
                    int objY = segYs[n] + objectHeights[kind];
                    if (objDepth > 500) {
                        int screenX = 64 + objX * 128 / objDepth;
                        int screenY = horizon - objY * 128 / objDepth;
                        int size = objectSizes[kind] * 128 / objDepth;
                        playSlotSized(13 + kind, screenX, screenY, size, 0);
                        if (kind == 1 && saveData[1] == 1) {
                            playSlotSized(13 + kind, 64 + (-offset + segXs[n]) * 128 / objDepth,
                                    screenY, size, 1);
                        }
                    }
                }
            }
            // A label flag starts the 2000 ms label with the index from the remaining bits.
            if ((sideFlags & 0xf000) == 0x4000) {
                labelShown = true;
                labelIndex = sideFlags & ~0x4000;
                labelShowTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Draws the current track label in a framed green box near the top of the view and hides it
     * 2000 ms after it was triggered.
     */
    public static final void drawLabel() {
        gfx.setClip(16, 30, 96, 18);
        gfx.setColor(0xffffff);
        gfx.drawRect(18, 32, 92, 14);
        gfx.setColor(0x138d19);
        gfx.fillRect(19, 33, 91, 13);
        drawText(getText(labelIds[labelIndex]), 64, 38, 3);
        if (System.currentTimeMillis() - labelShowTime > 2000L) {
            labelShown = false;
        }
    }

    /**
     * One frame: measures frameDelta, then runs the current gameState. States: 17 splash, 0 load
     * the save, 1 and 2 staged loading, 4 menus, 5 random race choice, 6 to 9 race setup over four
     * frames, 15 countdown, 14 racing, 13 teardown. The incoming paletteIndex is kept in
     * outerPalette for the road texture step.
     */
    public static final void updateGame() {
        int outerPalette = paletteIndex;
        prevFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        frameDelta = (int) (frameTime - prevFrameTime);
        elapsedMs += frameDelta;
        stateTimer++;
        switch (gameState) {
            case 0:
                {
                    // Loads the save, then starts the boot loading sequence (state 1) with the
                    // loading picture from set 9.
                    saveLoadRecord(0);
                    gameState = 1;
                    selector = 0;
                    saveData[2] = -1;
                    loadSpriteSheet(5, 9);
                    gfx.setColor(0x0a246a);
                    gfx.fillRect(0, 0, 128, 128);
                    drawLoadingBar(selector, 6);
                    drawSpriteLayer((short) 9, 0, 64, 64, 0);
                    pendingPause = false;
                    return;
                }
            case 1:
            case 2:
                // Each frame runs one loadStage step and redraws the bar; the tip is chosen at
                // step 0, and on first boot the sounds load right after it.
                if (selector == 0) {
                    tipIndex = randomInRange(0, 5, -1);
                }
                loadStage(selector++);
                drawLoadingBar(selector, 6);
                if (gameState == 1) {
                    drawSpriteLayer((short) 9, 0, 64, 64, 0);
                    if (selector == 1) {
                        loadSounds();
                    }
                }
                // After the last step the first boot opens menu 3 and a return from a race the
                // main menu 2, replaced by the results menu 14 when a mode was played. Set 9 is
                // freed only when no results are shown.
                if (selector == 6) {
                    if (gameState == 1) {
                        enterMenu(3, 1);
                    } else {
                        enterMenu(2, 1);
                    }
                    gameState = 4;
                    stateTimer = 0;
                    if (saveData[2] != -1) {
                        enterMenu(14, 1);
                        return;
                    }
                    freeSpriteSet(9);
                    System.gc();
                    return;
                }
                break;
            case 4:
                {
                    // Four-key sequence, each element a key bit; a wrong key restarts it.
                    // Completing it toggles cheatOn and paused; while cheatOn, key bit 0x2000 sets
                    // cash to 1000000. Not checked in the pause menu 13 or the pager.
                    int[] keyCombo = {2, 4096, 16, 4};
                    if (menuKind != 13 && menuKind != 10) {
                        if ((keysPressed & keyCombo[comboIndex]) != 0) {
                            comboIndex++;
                        } else if (keysPressed != 0) {
                            comboIndex = 0;
                        }
                        if (comboIndex == keyCombo.length) {
                            comboIndex = 0;
                            cheatOn = !cheatOn;
                            paused = !paused;
                        }
                        if (cheatOn && (keysPressed & 0x2000) != 0) {
                            cash = 1000000;
                            stateTimer = 1;
                        }
                    }
                    updateMenu();
                    // The main menu music starts once, 10 frames after the menu was entered.
                    if (menuDirty && stateTimer == 10 && menuKind == 2) {
                        playSound(15);
                        menuDirty = false;
                    }
                    // The menu screen is drawn only on the frame where stateTimer is 1; input
                    // handlers set it back to 1 after a change.
                    if (stateTimer == 1) {
                        gfx.setClip(0, 0, 128, 128);
                        if (backgroundImage != null) {
                            gfx.drawImage(backgroundImage, 0, 0, 0);
                            if (menuKind > 4 && menuKind <= 8 || menuKind == 14) {
                                gfx.setColor(0x0c0c24);
                                if (menuKind == 5) {
                                    gfx.fillRect(0, 0, 128, 13);
                                } else {
                                    gfx.fillRect(0, 0, 128, 25);
                                }
                            }
                        } else {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 128);
                        }
                        gfx.setColor(0);
                        gfx.fillRect(0, 115, 128, 13);
                        drawText(getText(currentMenu[currentMenu.length - 2]), 7, 126, 36);
                        drawText(getText(currentMenu[currentMenu.length - 1]), 121, 126, 40);
                        drawSpriteFrame((short) 17, 12, 0, 114, 0, 0, 0);
                        // listY is where drawMenuList centres the items; screens that lay out
                        // their own content set it to -1.
                        int listY = 64 + 6 * (menuKind == 13 ? -1 : 1);
                        switch (menuKind) {
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                                drawSpriteLayer((short) 17, 10, 0, 102, 0);
                                drawSpriteLayer((short) 17, 10, 0, 105, 0);
                                drawText(new StringBuffer().append(getText(44)).append(cash).append("$").toString(), 123,
                                        113, 40);
                                drawSpriteFrame((short) 17, 12, 0, 101, 0, 0, 0);
                                break;
                            default:
                                break;
                        }
                        switch (menuKind) {
                            case 4:
                            case 5:
                                gfx.setClip(0, 0, 128, 128);
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 128, 101);
                                break;
                            default:
                                break;
                        }
                        switch (menuKind) {
                            case 5:
                                {
                                    listY = 44;
                                    shrinkH = 2;
                                    drawSpriteLayer((short) 23, menuSel - 1, 0, -9, 0);
                                    shrinkH = 0;
                                    drawSpriteFrame((short) 17, 12, 0, 0, 0, 0, 0);
                                    drawSpriteFrame((short) 17, 12, 0, 17, 0, 0, 0);
                                    drawSpriteFrame((short) 17, 12, 0, 78, 0, 0, 0);
                                    int menuPalette = paletteIndex;
                                    paletteIndex = 6;
                                    drawText(new StringBuffer().append(getText(69 + (menuSel - 1)))
                                            .append(getText(73 + (menuSel - 1))).toString(), 124, 3, 10);
                                    paletteIndex = menuPalette;
                                    drawText(getText(85), 5, 83, 20);
                                    drawText(getText(26 + textIndexes[19 + (menuSel - 1)]), 58, 83, 24);
                                    drawText(getText(86), 65, 83, 20);
                                    drawText(getText((unitToggle ? 77 : 81) + (menuSel - 1)), 128, 83, 24);
                                    break;
                                }
                            case 6:
                            case 7:
                            case 8:
                            case 14:
                                {
                                    highlightMode = true;
                                    listY = -1;
                                    int car = menuKind == 6 ? menuSub : saveData[0];
                                    int previewX = 60;
                                    int previewY = 40;
                                    int locked = 0;
                                    if (currentMenu.length > car + 1) {
                                        locked = (currentMenu[car + 1] >> 16) * 1000 > cash ? 1 : 0;
                                    }
                                    // Stats are rebuilt only after element 0 was cleared. On the
                                    // parts screen the browsed option is first written into the
                                    // save, so the stats include it.
                                    if (statLabels[0] == null) {
                                        if (menuKind == 8) {
                                            saveData[4 + saveData[0] * 8 + 0 + menuSub] = (byte) (menuSel - 1);
                                        }
                                        int speedMod = 0;
                                        int accelMod = 0;
                                        int brakeMod = 0;
                                        int handlingMod = 0;
                                        // Sums the percentage effects of the chosen options on
                                        // pages 1 to 7 into speed, acceleration, braking and
                                        // handling, with multipliers per effect type as below.
                                        for (int part = 1; part < 8; part++) {
                                            int choice = saveData[4 + saveData[0] * 8 + 0 + part];
                                            int effect;
                                            if ((effect = carStats[saveData[0]][part * 4 + 1 + choice][2]) != 0) {
                                                int effectType = (effect & 0xff00) >> 8;
                                                int amount = effect & ~0xff00;
                                                if (effectType == 0) {
                                                    handlingMod += amount;
                                                } else if (effectType == 1) {
                                                    handlingMod += 3 * amount;
                                                    brakeMod += 2 * amount;
                                                } else if (effectType == 2) {
                                                    speedMod += amount;
                                                } else if (effectType == 3) {
                                                    speedMod += 2 * amount;
                                                    brakeMod += 3 * amount;
                                                } else if (effectType == 4) {
                                                    speedMod += 3 * amount;
                                                    brakeMod -= 2 * amount;
                                                } else if (effectType == 5) {
                                                    speedMod += amount;
                                                    accelMod += amount;
                                                } else if (effectType == 6) {
                                                    speedMod += amount;
                                                    accelMod -= amount;
                                                } else if (effectType == 7) {
                                                    speedMod += amount;
                                                    handlingMod -= amount;
                                                }
                                            }
                                        }
                                        // Text palette per stat: speed and handling get 4 for a
                                        // rise and 1 for a drop, acceleration and braking the
                                        // opposite mapping; no change keeps 0.
                                        statColors[0] = speedMod < 0 ? 1 : speedMod == 0 ? 0 : 4;
                                        statColors[1] = accelMod < 0 ? 4 : accelMod == 0 ? 0 : 1;
                                        statColors[2] = brakeMod < 0 ? 4 : brakeMod == 0 ? 0 : 1;
                                        statColors[3] = handlingMod < 0 ? 1 : handlingMod == 0 ? 0 : 4;
                                        int topSpeed = carStats[car][0][0] + carStats[car][0][0] * speedMod / 100;
                                        int accelTime = carStats[car][0][1] + carStats[car][0][1] * accelMod / 100;
                                        int brakeTime = carStats[car][0][2] + carStats[car][0][2] * brakeMod / 100;
                                        int handling = carStats[car][0][3] + carStats[car][0][3] * handlingMod / 100;
                                        // The other unit scales top speed by 62139 / 100000: 200
                                        // becomes 124.
                                        if (!unitToggle) {
                                            topSpeed = topSpeed * 62139 / 100000;
                                        }
                                        statLabels[0] = locked != 0 ? getText(43)
                                                : new StringBuffer().append(topSpeed)
                                                .append(getText(unitToggle ? 24 : 25)).toString();
                                        // Times are in tenths and shown with a comma: 45 gives
                                        // 4,5. A locked car shows text 43 instead of each stat.
                                        statLabels[1] = locked != 0 ? getText(43)
                                                : new StringBuffer().append(accelTime / 10).append(",")
                                                .append(accelTime % 10).append(" \u79d2").toString();
                                        statLabels[2] = locked != 0 ? getText(43)
                                                : new StringBuffer().append(brakeTime / 10).append(",")
                                                .append(brakeTime % 10).append(" \u79d2").toString();
                                        statLabels[3] = locked != 0 ? getText(43)
                                                : new StringBuffer().append(handling).append(" bps")
                                                .toString();
                                    }
                                    switch (menuKind) {
                                        case 6:
                                        case 7:
                                        case 14:
                                            if (menuKind == 14) {
                                                gfx.setColor(0);
                                                gfx.fillRect(0, 25, 128, 89);
                                            } else {
                                                gfx.setColor(0x777777);
                                                gfx.fillRect(0, 22, 128, 32);
                                            }
                                            if (menuKind != 14) {
                                                drawSpriteFrame((short) 17, 12, 0, 22, 0, 0, 0);
                                            } else {
                                                drawSpriteFrame((short) 17, 12, 0, 26, 0, 0, 0);
                                            }
                                            if (menuKind != 14) {
                                                drawSpriteFrame((short) 17, 12, 0, 54, 0, 0, 0);
                                            }
                                            gfx.setColor(0x777777);
                                            if (menuKind != 7) {
                                                gfx.fillRect(0, 55, 128, 46);
                                            } else {
                                                gfx.fillRect(0, 55, 128, 59);
                                            }
                                            // The car screen shows the car's colour swatches 8
                                            // pixels apart with the chosen one outlined white, and
                                            // stores the browsed colour in the save when the car
                                            // is affordable.
                                            if (menuKind == 6) {
                                                previewX = 39;
                                                setSlotAnim(4, 0);
                                                playSlotAnim(4, 10, 40);
                                                setSlotAnim(4, 1);
                                                playSlotAnim(4, 80, 40);
                                                if ((currentMenu[car + 1] >> 16) * 1000 <= cash) {
                                                    saveData[4 + saveData[0] * 8 + 0] = (byte) (menuSel - 1);
                                                    int colorCount;
                                                    for (colorCount = 0; colorCount < 4
                                                            && carStats[saveData[0]][1 + colorCount][0] != -1; colorCount++) {}
                                                    for (int i = 0; i < colorCount; i++) {
                                                        gfx.setColor(carStats[car][33][i]);
                                                        gfx.fillRect(90, 23 + 8 * i, 26, 6);
                                                        if (i == menuSel - 1) {
                                                            gfx.setColor(0xffffff);
                                                        } else {
                                                            gfx.setColor(0);
                                                        }
                                                        gfx.drawRect(90, 23 + 8 * i, 25, 5);
                                                    }
                                                }
                                            } else {
                                                listY = 98;
                                            }
                                            // Results screen: three pages by menuSub of four
                                            // lines, each showing an event count and its money
                                            // from statValues pairs; page 2 leaves out its last
                                            // line and the count on its third.
                                            if (menuKind == 14) {
                                                gfx.setClip(0, 0, 128, 128);
                                                gfx.setColor(0);
                                                gfx.fillRect(0, 0, 128, 114);
                                                drawSpriteFrame((short) 17, 12, 0, 26, 0, 0, 0);
                                                drawText(getText(127), 64, 1, 17);
                                                if (statValues[22] != 3 || saveData[2] != 2) {
                                                    drawText(new StringBuffer().append(getText(128)).append(" ")
                                                            .append(getText(147 + statValues[22])).toString(), 64, 14, 17);
                                                }
                                                drawText(getText(130), 72, 102, 24);
                                                paletteIndex = 3;
                                                drawText(new StringBuffer().append(statValues[23]).append(" $").toString(),
                                                        76, 102, 20);
                                                slotKinds[11] = 17;
                                                setSlotAnim(11, 0);
                                                playSlotAnim(11, 9, 53);
                                                setSlotAnim(11, 1);
                                                playSlotAnim(11, 119, 53);
                                                for (int i = 0; i < 4; i++) {
                                                    if (menuSub != 2 || i != 3) {
                                                        paletteIndex = 0;
                                                        drawText(getText(131 + menuSub * 4 + i), 12, 28 + i * 18, 20);
                                                        if (menuSub != 2 || i != 2) {
                                                            paletteIndex = 4;
                                                            drawText(new StringBuffer().append(" X ")
                                                                    .append(statValues[(menuSub * 4 + i) * 2]).append(":")
                                                                    .toString(), 116, 28 + i * 18, 24);
                                                        }
                                                        paletteIndex = 3;
                                                        drawText(new StringBuffer()
                                                                .append(statValues[(menuSub * 4 + i) * 2 + 1])
                                                                .append(" $").toString(), 116, 37 + i * 18, 24);
                                                    }
                                                }
                                                paletteIndex = 0;
                                                break;
                                            }
                                            for (int i = 0; i < 3; i++) {
                                                drawText(getText(53 + i), 3, 59 + (spriteCellH[0][0] + 5) * i, 6);
                                                drawText(statLabels[i], 79, 59 + (spriteCellH[0][0] + 5) * i, 6);
                                            }
                                            break;
                                        case 8:
                                            {
                                                gfx.setColor(0x777777);
                                                gfx.fillRect(0, 0, 128, 39);
                                                gfx.fillRect(0, 25, 128, 76);
                                                drawSpriteFrame((short) 17, 12, 0, 0, 0, 0, 0);
                                                setSlotAnim(4, 0);
                                                playSlotAnim(4, 86, 33);
                                                setSlotAnim(4, 1);
                                                playSlotAnim(4, 96, 33);
                                                // Two stat numbers per part page pick which stats
                                                // this page shows.
                                                byte statA = textIndexes[menuSub << 1];
                                                byte statB = textIndexes[(menuSub << 1) + 1];
                                                previewX = 31;
                                                previewY = 23;
                                                // Eight page icons, drawn with palette 1 when the
                                                // page has no options, and a blue box behind the
                                                // current page.
                                                for (int i = 0; i < 8; i++) {
                                                    slotPalette[4] = 0;
                                                    if (carStats[saveData[0]][i * 4 + 1 + 0][0] == -1) {
                                                        slotPalette[4] = 1;
                                                    }
                                                    if (i == menuSub) {
                                                        gfx.setColor(0, 0, 255);
                                                        gfx.fillRect(6 + i * 16 - 8, 38, 16, 12);
                                                    }
                                                    setSlotAnim(4, 4 + i);
                                                    playSlotAnim(4, 6 + i * 16, 43);
                                                }
                                                slotPalette[4] = 0;
                                                drawSpriteFrame((short) 17, 12, 0, 37, 0, 0, 0);
                                                drawSpriteFrame((short) 17, 12, 0, 51, 0, 0, 0);
                                                gfx.setColor(0xf59722);
                                                if (menuSub == 0) {
                                                    gfx.setColor(0x777777);
                                                    gfx.fillRect(5, 54, 56, 33);
                                                }
                                                if (menuSub == 0) {
                                                    for (int i = 0; i < 4
                                                            && (menuSub != 0 || i < carStats[saveData[0]][33].length); i++) {
                                                        gfx.setColor(carStats[car][33][i]);
                                                        gfx.fillRect(7, 56 + 8 * i, 52, 6);
                                                        if (i == menuSel - 1) {
                                                            gfx.setColor(0xffffff);
                                                        } else {
                                                            gfx.setColor(0);
                                                        }
                                                        gfx.drawRect(7, 56 + 8 * i, 51, 5);
                                                    }
                                                } else {
                                                    // Key bits 2 and 4 browse a part page by changing
                                                    // partChoice, wrapping over four options, or three
                                                    // for car 3 on pages 1 and 2.
                                                    if ((keysPressed & 2) != 0) {
                                                        partChoice[car][menuSub]--;
                                                        if (partChoice[car][menuSub] < 0) {
                                                            partChoice[car][menuSub] = 3;
                                                            if (car == 3 && (menuSub == 1 || menuSub == 2)) {
                                                                partChoice[car][menuSub]--;
                                                            }
                                                        }
                                                    } else if ((keysPressed & 4) != 0) {
                                                        partChoice[car][menuSub]++;
                                                        if (car == 3 && (menuSub == 1 || menuSub == 2)) {
                                                            if (partChoice[car][menuSub] == 3) {
                                                                partChoice[car][menuSub] = 0;
                                                            }
                                                        } else if (partChoice[car][menuSub] == 4) {
                                                            partChoice[car][menuSub] = 0;
                                                        }
                                                    }
                                                    drawSpriteFrame((short) 17, 1, 61, 54, 2, 0, 0);
                                                    drawSpriteFrame((short) 17, 1, 61, 74, 0, 0, 0);
                                                    int partName;
                                                    // A missing option record ends this screen's drawing
                                                    // here.
                                                    if ((partName = carStats[saveData[0]][menuSub * 4 + 1
                                                            + partChoice[car][menuSub]][0]) == -1) {
                                                        break;
                                                    }
                                                    if (1000 * carStats[saveData[0]][menuSub * 4 + 1
                                                            + partChoice[car][menuSub]][1] > cash) {
                                                        drawText(new StringBuffer().append(getText(41))
                                                                .append(1000 * carStats[saveData[0]][menuSub * 4 + 1
                                                                        + partChoice[car][menuSub]][1])
                                                                .append("$").toString(), 64, 60, 17);
                                                    } else {
                                                        drawText(getText(partName), 64, 60, 17);
                                                    }
                                                }
                                                if (menuSub == 0) {
                                                    int labelA;
                                                    // Stat label 54 switches to 55 in the other speed
                                                    // unit.
                                                    if ((labelA = 53 + statA) == 54 && !unitToggle) {
                                                        labelA++;
                                                    }
                                                    int labelB;
                                                    if ((labelB = 53 + statB) == 54 && !unitToggle) {
                                                        labelB++;
                                                    }
                                                    drawText(getText(labelA), 70, 54, 20);
                                                    drawText(getText(labelB), 70, 54 + (spriteCellH[0][0] + 5) * 2, 20);
                                                    int menuPalette = paletteIndex;
                                                    paletteIndex = statColors[statA];
                                                    drawText(statLabels[0 + statA], 70, 54 + spriteCellH[0][0] + 5, 20);
                                                    paletteIndex = statColors[statB];
                                                    drawText(statLabels[0 + statB], 70, 54 + (spriteCellH[0][0] + 5) * 3,
                                                            20);
                                                    paletteIndex = menuPalette;
                                                    break;
                                                }
                                                int labelA;
                                                if ((labelA = 53 + statA) == 54 && !unitToggle) {
                                                    labelA++;
                                                }
                                                int labelB;
                                                if ((labelB = 53 + statB) == 54 && !unitToggle) {
                                                    labelB++;
                                                }
                                                drawText(getText(labelA), 5, 76, 20);
                                                drawText(getText(labelB), 5, 76 + spriteCellH[0][0] + 6, 20);
                                                int menuPalette = paletteIndex;
                                                paletteIndex = statColors[statA];
                                                drawText(statLabels[0 + statA], 75, 76, 20);
                                                paletteIndex = statColors[statB];
                                                drawText(statLabels[0 + statB], 75, 76 + spriteCellH[0][0] + 6, 20);
                                                paletteIndex = menuPalette;
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // Every car screen but the results draws the car preview with
                                    // its saved colour, the page name on the parts screen, a
                                    // locked note, and either the car's price or its name.
                                    if (menuKind != 14) {
                                        slotPalette[0 + car] = (byte) saveData[4 + saveData[0] * 8 + 0];
                                        drawCarPreview(car, previewX, previewY);
                                        if (menuKind == 8) {
                                            drawText(getText(60 + menuSub), 90, 22, 3);
                                        }
                                        if (locked != 0) {
                                            int menuPalette = paletteIndex;
                                            paletteIndex = 7;
                                            drawText(getText(42), previewX + 6, previewY, 3);
                                            paletteIndex = menuPalette;
                                        }
                                        int titleShift = menuKind == 8 ? -3 : 0;
                                        if (currentMenu.length > car + 1 && (currentMenu[car + 1] >> 16) * 1000 > cash) {
                                            drawText(new StringBuffer().append(getText(41))
                                                    .append((currentMenu[car + 1] >> 16) * 1000).append("$").toString(),
                                                    72, 8 + titleShift, 3);
                                        } else {
                                            int menuPalette = paletteIndex;
                                            paletteIndex = 6;
                                            drawMultiline(getText(49 + car), 21 + (car == 0 ? 15 : 0), 8 + titleShift, 6);
                                            paletteIndex = menuPalette;
                                        }
                                        drawAnimFrame((short) (12 + car), 1, 0, 0, 9, 0);
                                    }
                                    break;
                                }
                            case 10:
                                {
                                    gfx.setClip(0, 0, 128, 128);
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 0, 128, 114);
                                    // Past the last page the pager pops back.
                                    if (pageIndex >= pageCount) {
                                        popState();
                                        break;
                                    }
                                    // Page texts live in text entry 1; textData is swapped to it
                                    // and back to entry 0 around the draw.
                                    openResource("/TEXT.pak");
                                    textData = readEntry(1);
                                    drawMultiline(getText(pageBase + pageIndex % pageCount), 64, 59, 3);
                                    textData = readEntry(0);
                                    break;
                                }
                            default:
                                break;
                        }
                        // The track menu 5 uses the compact row spacing.
                        if (listY != -1) {
                            switch (menuKind) {
                                case 5:
                                    drawMenuList(listY - 2, 1);
                                    return;
                                default:
                                    drawMenuList(listY, 0);
                                    return;
                            }
                        }
                    }
                    break;
                }
            case 5:
                {
                    freeCarImages();
                    int cars;
                    // Random race: counts the leading cars and tracks whose price fits cash, picks
                    // one of each and a colour at random. Car 1 has one colour to pick from, car 2
                    // three and the others four.
                    for (cars = 0; cars < 4 && cash >= (menuTable[6][cars + 1] >> 16) * 1000; cars++) {}
                    saveData[0] = randomInRange(0, cars, -1);
                    int tracks;
                    for (tracks = 0; tracks < 4 && cash >= (menuTable[5][tracks + 1] >> 16) * 1000; tracks++) {}
                    saveData[1] = randomInRange(0, tracks, -1);
                    saveData[4 + saveData[0] * 8 + 0] = randomInRange(0,
                            saveData[0] == 1 ? 1 : saveData[0] == 2 ? 3 : 4, -1);
                    tipIndex = randomInRange(0, 5, -1);
                    drawLoadingBar(0, 4);
                    gameState = 6;
                    return;
                }
            case 6:
                // The AI colour comes from 4 colours, or 2 for car 3, excluding the player's.
                aiCarColor = randomInRange(0, saveData[0] != 3 ? 4 : 2, saveData[4 + saveData[0] * 8 + 0]);
                // Frees every sprite set except the menu set 17 and the backdrop set 23 still
                // needed below.
                for (int i = 1; i < 28; i++) {
                    if (i != 17 && i != 23) {
                        freeSpriteSet(i);
                    }
                }
                pointsEarned = 0;
                lastPoints = -1;
                placeRank = 8;
                lastPlace = -1;
                lastSpeed = -1;
                lastScore = -1;
                finishTimer = 0L;
                backgroundImage = null;
                System.gc();
                loadTrack(saveData[1]);
                // Draws the track's backdrop frame into offscreenImage by pointing drawTarget at
                // it, then points it back at the screen and frees set 23.
                drawTarget = offscreenDirect;
                drawSpriteLayer((short) 23, trackHeader[0], 0, 0, 0);
                drawTarget = screenDirect;
                freeSpriteSet(23);
                System.gc();
                // Per-segment work arrays for 20 segments with room for 10 cars each, and
                // structure arrays for 8.
                segIndexes = new int[20];
                segXs = new int[20];
                segDepths = new int[20];
                segYs = new int[20];
                segDxs = new int[20];
                segDzs = new int[20];
                segDys = new int[20];
                spriteCountPerSeg = new short[20];
                drawOrder = new short[20][10];
                drawDepths = new int[20][10];
                projX0 = new int[20];
                projY0 = new int[20];
                projW0 = new int[20];
                projY1 = new int[20];
                projX1 = new int[20];
                projW1 = new int[20];
                structureKind = new int[8];
                leftEdge = new int[8];
                rightEdge = new int[8];
                bottomEdge = new int[8];
                topEdge = new int[8];
                loadObjectSprites();
                heading = 0;
                cameraPitch = 0;
                segmentIndex = 0;
                // The camera starts at segment 0, 360 units in, with the horizon low until
                // updateRace sets it.
                segmentFrac = 360;
                cameraX = 0;
                prevSegment = segmentIndex;
                prevFrac = segmentFrac;
                cameraRoll = 0;
                horizonShift = 58;
                horizon = 116;
                frameTime = System.currentTimeMillis();
                elapsedMs = 0L;
                System.gc();
                raceOver = true;
                spawnSegment = 0;
                drawLoadingBar(1, 4);
                gameState = 7;
                return;
            case 7:
                {
                    // Creates the cars and gives them slots and sprite sets: the player with set 3
                    // + car and effect slots using set 8, the opponent from car entry 5 with set
                    // 24, one rival from entry 4, two AI cars of the player's car entry, and three
                    // effect cars. Slot 7 gets set 7, and slot 9 repeats the player's set.
                    player = new Car(0, 5);
                    allocSlot(player.slots[0]);
                    loadCar(0 + saveData[0], player, true);
                    loadSpriteSheet(13 + saveData[0], 3 + saveData[0]);
                    slotKinds[player.slots[0]] = (short) (3 + saveData[0]);
                    allocSlot(player.slots[2]);
                    slotKinds[player.slots[2]] = 8;
                    allocSlot(player.slots[4]);
                    slotKinds[player.slots[4]] = 8;
                    allocSlot(player.slots[1]);
                    loadSpriteSheet(2, 8);
                    slotKinds[player.slots[1]] = 8;
                    allocSlot(10);
                    slotKinds[10] = 8;
                    opponentCar = new Car(3, 1);
                    allocSlot(opponentCar.slots[0]);
                    loadCar(5, opponentCar, false);
                    loadSpriteSheet(3, 24);
                    slotKinds[opponentCar.slots[0]] = 24;
                    rivals = new Car[1];
                    for (int i = 0; i < 1; i++) {
                        rivals[i] = new Car(2, 0);
                        loadCar(4, rivals[i], false);
                    }
                    loadSpriteSheet(17, 7);
                    slotKinds[7] = 7;
                    aiCars = new Car[2];
                    for (int i = 0; i < 2; i++) {
                        aiCars[i] = new Car(1, 0);
                        loadCar(saveData[0], aiCars[i], false);
                    }
                    allocSlot(9);
                    slotKinds[9] = slotKinds[player.slots[0]];
                    effectCars = new Car[3];
                    for (int i = 0; i < 3; i++) {
                        effectCars[i] = new Car(4, 1);
                    }
                    drawLoadingBar(2, 4);
                    gameState = 8;
                    return;
                }
            case 8:
                {
                    // Loads set 1 into slots 6 and 8 and set 2 into slot 12, then builds the road
                    // texture with the track's palette from trackHeader[0].
                    raceMode = true;
                    allocSlot(11);
                    loadSpriteSheet(6, 1);
                    slotKinds[6] = 1;
                    slotKinds[8] = slotKinds[6];
                    loadSpriteSheet(7, 2);
                    allocSlot(12);
                    slotKinds[12] = 2;
                    paletteIndex = trackHeader[0];
                    loadSpriteSheet(1, 27);
                    textureWidth = spriteCellW[27][0] & 0xff;
                    // The texture is decoded through the sprite cache at full size and only its
                    // first row used; paletteIndex is restored afterwards.
                    gridPixels = buildSpriteCache((short) 27, 0, 0, 0);
                    paletteIndex = outerPalette;
                    int span = textureWidth << 1;
                    System.gc();
                    // Pre-scale the road texture to 40 widths, mirrored around its centre.
                    roadPalette = new short[7220];
                    short pos = 0;
                    short[] row = new short[350];
                    for (int strip = 0; strip < 40; strip++) {
                        // Strip widths grow from 20 by 330/40 per step: strip 10 is 102 pixels.
                        // The texture is stretched over twice its width and mirrored past the
                        // middle: with a 16-pixel texture, source 20 reads pixel 11.
                        int width = 20 + 330 * strip / 40;
                        int step = (span << 16) / width;
                        for (int line = 0; line < 1; line++) {
                            for (int x = 0; x < width; x++) {
                                int src;
                                if ((src = x * step >> 16) >= textureWidth) {
                                    src = 2 * textureWidth - src - 1;
                                }
                                row[line * width + x] = gridPixels[line * textureWidth + src];
                            }
                        }
                        System.arraycopy(row, 0, roadPalette, pos, width);
                        pos += width;
                        // roadWidths records where each strip ends in roadPalette.
                        roadWidths[strip] = pos;
                    }
                    gridPixels = null;
                    freeSpriteSet(27);
                    drawLoadingBar(3, 4);
                    gameState = 9;
                    return;
                }
            case 9:
                // Resets scores, counters and racers for a new race, which then begins in the
                // countdown state 15.
                needRedraw = true;
                launchTimer = 0;
                msgId = 0;
                for (int i = 0; i < 28; i++) {
                    statValues[i] = 0;
                }
                Car.resetRacers();
                placeRank = checkpointCount;
                boostGauge = 0;
                boostBonus = 0;
                score = 0;
                level = 2;
                lapCount = 0;
                spawnSegment = 0;
                player.setPosition(0, 0);
                introTimer = 0;
                crashed = false;
                gameState = 15;
                cameraX = player.laneX;
                pendingPause = false;
                return;
            case 13:
                // Tears the race down: shows the waiting text, drops every race array, car and
                // sprite set, clears the effect slots and returns to loading state 2, which
                // rebuilds the menus.
                raceMode = false;
                gfx.setClip(0, 0, 128, 128);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 128);
                drawText(getText(9), 64, 64, 17);
                segIndexes = null;
                segXs = null;
                segDepths = null;
                segYs = null;
                segDxs = null;
                segDzs = null;
                segDys = null;
                spriteCountPerSeg = null;
                for (int i = 0; i < drawOrder.length; i++) {
                    drawOrder[i] = null;
                }
                drawOrder = null;
                for (int i = 0; i < drawDepths.length; i++) {
                    drawDepths[i] = null;
                }
                drawDepths = null;
                projX0 = null;
                projY0 = null;
                projW0 = null;
                projY1 = null;
                projX1 = null;
                projW1 = null;
                structureKind = null;
                leftEdge = null;
                rightEdge = null;
                bottomEdge = null;
                topEdge = null;
                segCurve = null;
                segHeight = null;
                segSpeed = null;
                laneTimers = null;
                sideColors = null;
                sideWidths = null;
                sideHeights = null;
                objectHeights = null;
                objectSizes = null;
                objectDepths = null;
                objectFlagA = null;
                objectFlagB = null;
                objectKinds = null;
                objectOffsets = null;
                segmentFlags = null;
                shapeParams = null;
                shapePartCounts = null;
                for (int i = 0; i < shapeParts.length; i++) {
                    for (int j = 0; j < shapeParts[i].length; j++) {
                        shapeParts[i][j] = null;
                    }
                    shapeParts[i] = null;
                }
                shapeParts = null;
                slotKinds[6] = -1;
                slotKinds[8] = -1;
                roadPalette = null;
                player.release();
                player = null;
                for (int i = 0; i < rivals.length; i++) {
                    if (rivals[i] != null) {
                        rivals[i].release();
                        rivals[i] = null;
                    }
                }
                rivals = null;
                for (int i = 0; i < aiCars.length; i++) {
                    if (aiCars[i] != null) {
                        aiCars[i].release();
                        aiCars[i] = null;
                    }
                }
                aiCars = null;
                for (int i = 0; i < effectCars.length; i++) {
                    if (effectCars[i] != null) {
                        effectCars[i].release();
                        effectCars[i] = null;
                    }
                }
                effectCars = null;
                for (int i = 0; i < Car.racers.length; i++) {
                    if (Car.racers[i] != null) {
                        Car.racers[i] = null;
                    }
                }
                Car.racers = null;
                // Slots 19 to 38 are the ones allocSlot hands out by search.
                for (int i = 19; i < 39; i++) {
                    slotKinds[i] = 0;
                }
                slotKinds[saveData[0]] = 0;
                for (int i = 1; i < 28; i++) {
                    freeSpriteSet(i);
                }
                labelIds = null;
                System.gc();
                selector = 0;
                gameState = 2;
                return;
            case 14:
            case 15:
                {
                    // With cheatOn, key bit 0x2000 during the race jumps to the finish with rank 0
                    // or 2, or 9 points in mode 2.
                    if (gameState == 14 && cheatOn && (keysPressed & 0x2000) != 0) {
                        lapCount = 4;
                        if (saveData[2] == 1) {
                            placeRank = (byte) randomInRange(0, 3, 1);
                        } else if (saveData[2] == 2) {
                            pointsEarned = 9;
                        }
                    }
                    // The result is settled 3000 ms after the finished player stopped: in mode 2
                    // by points (9, 7, 5 give bonuses 10000, 5000, 2500 and results 0, 1, 2; fewer
                    // give 3 and nothing), otherwise ranks 0 to 2 earn textIndexes[16 + rank] *
                    // 100. The score goes to cash, the save is written and the race torn down.
                    if (lapCount > 3 && player.speed == 0) {
                        if (finishTimer > 3000L) {
                            if (saveData[2] == 2) {
                                if (pointsEarned >= 9) {
                                    statValues[22] = 0;
                                    score += 10000;
                                    cash += score;
                                    statValues[20]++;
                                    statValues[21] = 10000;
                                    statValues[23] = score;
                                } else if (pointsEarned >= 7) {
                                    statValues[22] = 1;
                                    score += 5000;
                                    cash += score;
                                    statValues[20]++;
                                    statValues[21] = 5000;
                                    statValues[23] = score;
                                } else if (pointsEarned >= 5) {
                                    statValues[22] = 2;
                                    score += 2500;
                                    cash += score;
                                    statValues[20]++;
                                    statValues[21] = 2500;
                                    statValues[23] = score;
                                } else {
                                    statValues[22] = 3;
                                }
                            } else {
                                statValues[22] = placeRank;
                                if (placeRank + 1 <= 3) {
                                    score += textIndexes[16 + placeRank] * 100;
                                    cash += score;
                                    statValues[23] = score;
                                    statValues[21] = textIndexes[16 + placeRank] * 100;
                                }
                            }
                            saveLoadRecord(1);
                            selector = 0;
                            gameState = 13;
                            return;
                        }
                        finishTimer += frameDelta;
                    }
                    // A crash freezes the race for 3500 ms or until select; then the player
                    // restarts where it was with an empty gauge, the opponent removed and half the
                    // score.
                    if (crashed) {
                        crashTimer += frameDelta;
                        if (crashTimer < 3500 && (keysPressed & 0x80) == 0) {
                            frameDelta = 0;
                        } else {
                            player.setPosition(player.segment, player.segmentPos);
                            player.state = 0;
                            player.stateTime = 0;
                            boostGauge = 0;
                            opponentCar.active = false;
                            crashed = false;
                            score /= 2;
                            lastScore = score;
                            needRedraw = true;
                            clearInput();
                        }
                    }
                    int step = frameDelta;
                    // Slow motion while its timer runs.
                    if (slowMotionTimer > 0) {
                        slowMotionTimer -= step;
                        if (slowMotionTimer <= 0) {
                            needRedraw = true;
                            slowMotion = false;
                        } else {
                            // Game time runs at step * 1024 / rate: rate 2048 is half speed and
                            // 8192 an eighth. It starts at half speed at slowMotionTimer 1800, slows to
                            // an eighth by 1000, stays there down to 800 and returns to half speed
                            // by 0.
                            int rate = 8192;
                            if (slowMotionTimer >= 1000) {
                                rate = 2048 + (1800 - slowMotionTimer << 10) / 800 * 6;
                            }
                            if (slowMotionTimer <= 800) {
                                rate = 2048 + (slowMotionTimer << 10) / 800 * 6;
                            }
                            if (rate < 1024) {
                                rate = 1024;
                            }
                            step = (step << 10) / rate;
                            slowMotion = true;
                        }
                    }
                    // In the countdown state the cars do not move, but projection, shake and the
                    // intro timer below use the real frame time again.
                    if (gameState == 15) {
                        step = 0;
                    }
                    animTime += step;
                    // msgTimer counts down to -3000 and stops there; once it is negative the
                    // message id falls back to 155.
                    if (msgTimer > -3000) {
                        msgTimer -= step;
                        if (msgTimer < 0 && msgId != 155) {
                            msgId = 155;
                        }
                    }
                    if (lapBannerTimer > 0) {
                        lapBannerTimer -= step;
                    }
                    updateRace(step);
                    checkSegmentEvents();
                    for (int i = 0; i < effectCars.length; i++) {
                        effectCars[i].update();
                    }
                    if (gameState == 15) {
                        step = frameDelta;
                    }
                    projectRoad();
                    projectSprites();
                    if (!slowMotion) {
                        drawHud();
                    }
                    applyShake(step);
                    if (gameState == 14 || gameState == 15) {
                        int skyBottom;
                        // Sky and ground meet at horizonShift + 48, the backdrop's bottom, limited
                        // by last frame's topmost road row and by row 23.
                        if ((skyBottom = horizonShift + 48) > clipY) {
                            skyBottom = clipY;
                        }
                        if (skyBottom < 23) {
                            skyBottom = 23;
                        }
                        gfx.setColor(skyColor);
                        gfx.setClip(0, 23, 128, 80);
                        if (horizonShift > 23) {
                            gfx.fillRect(0, 23, 128, horizonShift - 23);
                        }
                        gfx.setClip(0, horizonShift < 23 ? 23 : horizonShift, 128,
                                skyBottom - (horizonShift < 23 ? 23 : horizonShift));
                        // The backdrop scrolls left by cameraRoll and a second copy fills the gap
                        // on the right, so it wraps.
                        gfx.drawImage(offscreenImage, -cameraRoll, horizonShift, 0);
                        if (cameraRoll != 0) {
                            gfx.drawImage(offscreenImage, -cameraRoll + 128, horizonShift, 0);
                        }
                        gfx.setClip(0, 23, 128, 80);
                        gfx.setClip(0, skyBottom, 128, 103 - skyBottom);
                        gfx.setColor(groundColor);
                        gfx.fillRect(0, skyBottom, 128, 103 - skyBottom);
                        drawRoadStrips();
                        // Collect the visible cars per road segment.
                        for (int i = 0; i < effectCars.length; i++) {
                            if (effectCars[i].active) {
                                int rel;
                                // Relative segment wraps around the track: a car at segment 2 with
                                // the camera at 98 of 100 is 4 ahead.
                                if ((rel = effectCars[i].segment - segmentIndex) < 0) {
                                    rel = effectCars[i].segment + segmentCount - segmentIndex;
                                }
                                if (rel >= 0 && rel < visibleSegs) {
                                    short count = spriteCountPerSeg[rel];
                                    drawOrder[rel][count] = (short) (effectCars[i].kind + (i << 12));
                                    drawDepths[rel][count] = effectCars[i].segmentPos;
                                    spriteCountPerSeg[rel]++;
                                }
                            }
                        }
                        for (int i = 0; i < rivals.length; i++) {
                            if (rivals[i].active) {
                                int rel;
                                if ((rel = rivals[i].segment - segmentIndex) < 0) {
                                    rel = rivals[i].segment + segmentCount - segmentIndex;
                                }
                                if (rel >= 0 && rel < visibleSegs) {
                                    short count = spriteCountPerSeg[rel];
                                    drawOrder[rel][count] = (short) (rivals[i].kind + (i << 12));
                                    drawDepths[rel][count] = rivals[i].segmentPos;
                                    spriteCountPerSeg[rel]++;
                                }
                            }
                        }
                        for (int i = 0; i < aiCars.length; i++) {
                            if (aiCars[i].active) {
                                int rel;
                                if ((rel = aiCars[i].segment - segmentIndex) < 0) {
                                    rel = aiCars[i].segment + segmentCount - segmentIndex;
                                }
                                if (rel >= 0 && rel < visibleSegs) {
                                    short count = spriteCountPerSeg[rel];
                                    drawOrder[rel][count] = (short) (aiCars[i].kind + (i << 12));
                                    drawDepths[rel][count] = aiCars[i].segmentPos;
                                    spriteCountPerSeg[rel]++;
                                }
                            }
                        }
                        if (opponentCar.active) {
                            int rel;
                            if ((rel = opponentCar.segment - segmentIndex) < 0) {
                                rel = opponentCar.segment + segmentCount - segmentIndex;
                            }
                            if (rel >= 0 && rel < visibleSegs) {
                                short count = spriteCountPerSeg[rel];
                                drawOrder[rel][count] = (short) opponentCar.kind;
                                drawDepths[rel][count] = opponentCar.segmentPos;
                                spriteCountPerSeg[rel]++;
                            }
                        }
                        int playerRel;
                        if ((playerRel = player.segment - segmentIndex) < 0) {
                            playerRel = player.segment + segmentCount - segmentIndex;
                        }
                        if (playerRel >= 0 && playerRel < visibleSegs) {
                            short count = spriteCountPerSeg[playerRel];
                            drawOrder[playerRel][count] = 0;
                            drawDepths[playerRel][count] = player.segmentPos;
                            spriteCountPerSeg[playerRel] = (short) (count + 1);
                        }
                        // Sort each segment's cars far to near.
                        for (int segNo = 0; segNo < visibleSegs; segNo++) {
                            if (spriteCountPerSeg[segNo] > 1) {
                                for (int a = 0; a < spriteCountPerSeg[segNo] - 1; a++) {
                                    for (int b = a + 1; b < spriteCountPerSeg[segNo]; b++) {
                                        // A larger segmentPos is farther, so it moves to the front
                                        // and is drawn under nearer cars.
                                        if (drawDepths[segNo][a] < drawDepths[segNo][b]) {
                                            short order = drawOrder[segNo][a];
                                            drawOrder[segNo][a] = drawOrder[segNo][b];
                                            drawOrder[segNo][b] = order;
                                            int depth = drawDepths[segNo][a];
                                            drawDepths[segNo][a] = drawDepths[segNo][b];
                                            drawDepths[segNo][b] = depth;
                                        }
                                    }
                                }
                            }
                        }
                        drawSprites();
                        gfx.setClip(0, 23, 128, 80);
                        // Messages 156 and up are drawn over the road; the message is dropped
                        // while crashed or once expired.
                        if (!crashed && msgTimer > 0) {
                            if (msgId >= 156) {
                                gfx.setClip(0, 0, 128, 128);
                                int msgPalette = paletteIndex;
                                paletteIndex = 6;
                                drawMultiline(getText(msgId), 64, 64, 3);
                                paletteIndex = msgPalette;
                            }
                        } else {
                            msgId = 155;
                        }
                        if (gameState == 15) {
                            int countdownFrame = -1;
                            if (introTimer < 1000) {
                                cameraHeight = 270;
                                int ease;
                                // Opening camera move with ease = (1 - t/1000)^2. cameraHeight is
                                // 1070 at t = 0, 470 at 500 and 270 at 1000.
                                int eased = (ease = 1024 - (introTimer << 10) / 1000) * ease >> 10;
                                cameraHeight += 800 * eased >> 10;
                            } else if (introTimer < 1200) {
                                // Then 200 ms of quiet, followed by four 1000 ms phases with
                                // countdown frames 8 to 11; each phase plays its sound once when
                                // selector first reaches it, the last one a different sound.
                                selector = 1200;
                            } else if (introTimer <= 2200) {
                                if (selector != 2200) {
                                    playSound(11);
                                }
                                countdownFrame = 8;
                                selector = 2200;
                            } else if (introTimer <= 3200) {
                                if (selector != 3200) {
                                    playSound(11);
                                }
                                countdownFrame = 9;
                                selector = 3200;
                            } else if (introTimer <= 4200) {
                                if (selector != 4200) {
                                    playSound(11);
                                }
                                countdownFrame = 10;
                                selector = 4200;
                            } else if (introTimer <= 5200) {
                                if (selector != 5200) {
                                    playSound(12);
                                }
                                countdownFrame = 11;
                                selector = 5200;
                            } else {
                                // After 5200 ms the race begins in state 14 with the final camera
                                // height.
                                needRedraw = true;
                                cameraHeight = 255;
                                gameState = 14;
                            }
                            if (countdownFrame != -1) {
                                setSlotAnim(8, countdownFrame);
                                playSlotAnim(8, 64, 64);
                            }
                            introTimer += step;
                        } else if (launchTimer >= 0) {
                            // launchTimer 0 is stepped to -1 at once, so from the first race frame
                            // it is negative and the launch boost is cleared.
                            if (launchTimer == 0) {
                                launchTimer--;
                            }
                            launchTimer -= frameDelta;
                            if (launchTimer < 0) {
                                player.launchBoost = 0;
                            }
                        }
                        updateBoostCue(frameDelta);
                        // Crash overlay: red bars top and bottom with the penalty text showing
                        // half the score.
                        if (crashed) {
                            clearShake();
                            String penalty = new StringBuffer().append(getText(177)).append(" ").append(score / 2)
                                    .append(" ").toString();
                            String hint = getText(178);
                            String message = new StringBuffer().append(penalty).append(hint).toString();
                            gfx.setClip(0, 0, 128, 128);
                            gfx.setColor(0x920909);
                            gfx.fillRect(0, 0, 128, 20);
                            gfx.fillRect(0, 108, 128, 20);
                            drawSpriteFrame((short) 17, 1, 2, 121, 0, 0, 0);
                            drawText(getText(176), 64, 10, 3);
                            drawMultiline(message, 64, 114, 3);
                        }
                        if (slowMotion) {
                            gfx.setClip(0, 0, 128, 128);
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 23);
                            gfx.fillRect(0, 103, 128, 128);
                            drawText(getText(msgId), 64, 12, 3);
                            drawText(new StringBuffer().append(getText(38)).append(" +2").toString(), 64, 115, 3);
                            // Slow-motion overlay with a marker blinking on for 50 ms of every
                            // 100.
                            if (frameTime % 100L < 50L) {
                                gfx.setColor(0xff0000);
                                gfx.fillArc(113, 28, 10, 10, 0, 360);
                                int recPalette = paletteIndex;
                                paletteIndex = 1;
                                drawText(getText(175), 109, 30, 24);
                                paletteIndex = recPalette;
                            }
                            drawSpriteFrame((short) 17, 1, 2, 121, 0, 0, 0);
                        }
                        // After the finish: success is 5 or more points in mode 2, or one of the
                        // top three places. lapCount rises to 6 so the win or lose sound plays
                        // once at 5, and the medal animation is 8 + (2 - medal), so first place
                        // shows 10.
                        if (lapCount > 3) {
                            int success;
                            if (saveData[2] == 2) {
                                success = pointsEarned >= 5 ? 1 : 0;
                            } else {
                                success = placeRank <= 2 ? 1 : 0;
                            }
                            if (lapCount == 5) {
                                if (success != 0) {
                                    playSound(9);
                                } else {
                                    playSound(10);
                                }
                            }
                            if (lapCount < 6) {
                                lapCount++;
                            }
                            if (success != 0) {
                                byte medal = placeRank;
                                if (saveData[2] == 2) {
                                    if (pointsEarned >= 9) {
                                        medal = 0;
                                    } else if (pointsEarned >= 7) {
                                        medal = 1;
                                    } else if (pointsEarned >= 5) {
                                        medal = 2;
                                    }
                                }
                                setSlotAnim(8, 8 + (2 - medal));
                                playSlotAnim(8, 64, 67);
                            }
                            int finishPalette = paletteIndex;
                            paletteIndex = 7;
                            if (saveData[2] == 2) {
                                drawMultiline(new StringBuffer().append(pointsEarned).append(" ").append(getText(179))
                                        .toString(), 64, 40, 3);
                            }
                            gfx.setColor(0);
                            // Dark lines on every second row from 57 to 69 behind the finish text.
                            for (int y = 57; y < 71; y += 2) {
                                gfx.fillRect(0, y, 128, 1);
                            }
                            drawText(getText(181), 64, 60, 3);
                            paletteIndex = finishPalette;
                        }
                        if (labelShown && !crashed) {
                            drawLabel();
                        }
                    }
                    // The left soft key, or a pause requested after the app was hidden, opens
                    // pause menu 13 on top of the race.
                    if ((keysPressed & 0x200) == 0 && !pendingPause) {
                        break;
                    }
                    pendingPause = false;
                    pushState();
                    enterMenu(13, 1);
                    gameState = 4;
                    break;
                }
            case 17:
                // Splash: the image is loaded and drawn once; after 3000 ms the game moves to
                // state 0 and drops it.
                if (firstFrame) {
                    firstFrame = false;
                    try {
                        splashImage = Image.createImage("/bbox111.png");
                    } catch (Exception e) {}
                    gfx.setClip(0, 0, 128, 128);
                    gfx.setColor(0xffffff);
                    gfx.fillRect(0, 0, 128, 128);
                    gfx.drawImage(splashImage, 64, 64, 3);
                    splashStartTime = System.currentTimeMillis();
                }
                if (frameTime - splashStartTime > 3000L) {
                    gameState = 0;
                    splashImage = null;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Catches spawnSegment up with the camera's segment, handling each passed segment once: laps
     * are counted on segment 1 and spawn flags (0x6000) become effect cars 20 segments ahead. Then
     * flag 0x7000 at look-ahead slot 10 raises event 4.
     */
    public static final void checkSegmentEvents() {
        for (int n = 0; n < visibleSegs; n++) {
            // spawnSegment counts as behind while it is less than half a track behind, or more
            // than half a track ahead after wrapping: with 100 segments, camera 2 and spawnSegment
            // 98, segments 98, 99, 0, 1 and 2 are handled.
            while (segIndexes[0] >= spawnSegment && segIndexes[0] - spawnSegment < segmentCount >> 1
                    || spawnSegment - segIndexes[0] > segmentCount >> 1) {
                if (spawnSegment == 1 && lapCount <= 3) {
                    lapCount++;
                    lapBannerTimer = 3000;
                }
                short flags;
                if (((flags = segmentFlags[spawnSegment]) & 0xf000) == 0x6000) {
                    int spawnAt = spawnSegment;
                    int placement = flags & 0x7ff;
                    short offset = objectOffsets[placement];
                    int kind = objectKinds[placement] & 0xff;
                    // Kinds with spawn byte 2 equal to 1 are skipped at random except on lap 3: a
                    // draw from 0..4 must be below lapCount to spawn, so lap 1 spawns one time in
                    // five and lap 2 two in five.
                    if (objectSpawn[kind][2] == 1 && lapCount != 3 && randomInRange(0, 5, -1) >= lapCount) {
                        spawnSegment++;
                        if (spawnSegment == segmentCount) {
                            spawnSegment = 0;
                        }
                        continue;
                    }
                    // Takes the first inactive effect car; with all three active the spawn is
                    // dropped.
                    for (int i = 0; i < effectCars.length; i++) {
                        if (!effectCars[i].active) {
                            effectCars[i].active = true;
                            effectCars[i].phase = 0;
                            effectCars[i].timer = 0;
                            // The car appears 20 segments past the spawn point, wrapped: spawn 90
                            // on 100 segments gives 10.
                            effectCars[i].segment = spawnAt + 20;
                            if (effectCars[i].segment >= segmentCount) {
                                effectCars[i].segment -= segmentCount;
                            }
                            effectCars[i].segmentPos = 0;
                            effectCars[i].laneX = offset;
                            effectCars[i].slots[0] = 13 + kind;
                            effectCars[i].variant = objectSpawn[kind][2];
                            effectCars[i].spawnSegment = spawnAt;
                            break;
                        }
                    }
                }
                spawnSegment++;
                if (spawnSegment == segmentCount) {
                    spawnSegment = 0;
                }
            }
        }
        // Look-ahead slot 10 of the per-segment arrays.
        int ahead = segIndexes[10];
        short flags;
        if (((flags = segmentFlags[ahead]) & 0xf000) == 0x7000) {
            awardEvent(4);
        }
    }

    /**
     * Starts a shake lasting frames frames in direction dx, dy with the given strength; a running
     * shake is replaced only by one at least as strong.
     */
    public static final void addShake(int frames, int dx, int dy, int strength) {
        if (shakeTime <= 0 || shakeStrength <= strength) {
            shakeFrames = frames;
            shakeX = dx;
            shakeY = dy;
            shakeStrength = strength;
            shakeSign = 1;
            shakeTime = frames;
        }
    }

    public static final void clearShake() {
        shakeTime = 0;
        translateCam(0, 0);
    }

    /**
     * Offsets the view by an amount falling linearly from strength to 0 over the frames, flipping
     * sign each frame: strength 2, 4 frames and dx 3 give offsets 6, -4, 3, -1. Skipped during
     * slow motion and crashes; a frame without shake puts the offset back to 0.
     */
    public static final void applyShake(int dt) {
        if (slowMotion) {
            return;
        }
        if (crashed) {
            return;
        }
        if (shakeTime > 0) {
            int amount = (shakeTime * shakeStrength << 8) / shakeFrames;
            translateCam((shakeX * amount >> 8) * shakeSign, (shakeY * amount >> 8) * shakeSign);
            shakeSign = -shakeSign;
            shakeTime--;
            needRedraw = true;
        }
        if (shakeTime <= 0) {
            translateCam(0, 0);
        }
    }

    /**
     * Graphics.translate is relative, so only the difference from the current offset is applied;
     * camX and camY keep the absolute offset.
     */
    public static final void translateCam(int newX, int newY) {
        gfx.translate(newX - camX, newY - camY);
        camX = newX;
        camY = newY;
    }

    /**
     * Draws s, or the range textStart..textEnd set by drawMultiline, with the small system font in
     * the colour picked by paletteIndex, then restores the caller's colour. Anchors are Graphics
     * values; 3 (centred both ways) is drawn top-centred 4 pixels higher because drawString does
     * not accept VCENTER, and 10 is drawn top-right.
     */
    public static final void drawText(String s, int x, int y, int anchor) {
        try {
            int callerColor = gfx.getColor();
            int from = textStart >= 0 ? textStart : 0;
            int to = textEnd >= 0 ? textEnd : s.length();
            if (from < 0) {
                from = 0;
            }
            if (to > s.length()) {
                to = s.length();
            }
            int color = 0xffffff;
            // Palette 5 and values above 7 keep white.
            switch (paletteIndex) {
                case 0:
                    color = 0xffffff;
                    break;
                case 1:
                    color = 0xf69d1d;
                    break;
                case 2:
                    color = 0xff0000;
                    break;
                case 3:
                    color = 0x90391c;
                    break;
                case 4:
                    color = 0x93a3e1;
                    break;
                case 6:
                    color = 0x0000ff;
                    break;
                case 7:
                    color = 0xff0000;
                    break;
                default:
                    break;
            }
            gfx.setColor(color);
            gfx.setFont(textFont);
            switch (anchor) {
                case 3:
                    gfx.drawString(s.substring(from, to > s.length() ? s.length() : to), x, y - 4, 17);
                    break;
                case 10:
                    gfx.drawString(s.substring(from, to), x, y, 24);
                    break;
                case 17:
                    gfx.drawString(s.substring(from, to > s.length() ? s.length() : to), x, y, 17);
                    break;
                case 20:
                    gfx.drawString(s.substring(from, to), x, y, 20);
                    break;
                case 24:
                    gfx.drawString(s.substring(from, to), x, y, 24);
                    break;
                case 33:
                    gfx.drawString(s.substring(from, to), x, y, 33);
                    break;
                case 36:
                    gfx.drawString(s.substring(from, to), x, y, 36);
                    break;
                case 40:
                    gfx.drawString(s.substring(from, to), x, y, 40);
                    break;
                default:
                    gfx.drawString(s.substring(from, to), x, y, 20);
                    break;
            }
            gfx.setColor(callerColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps s up to and including the count-th c, then removes every later c: 1.2.3 with '.' and
     * count 1 gives 1.23, and count 0 removes them all. If fewer than count c exist, or the first
     * lies at index 0, s comes back unchanged.
     */
    public static final String skipTokens(String s, char c, int count) {
        if (s == null) {
            return null;
        }
        String head = "";
        String tail = s;
        int from = 0;
        for (; count > 0; count--) {
            int found;
            if ((found = s.indexOf(c, from)) <= 0) {
                return s;
            }
            from = found + 1;
        }
        if (from != 0) {
            head = s.substring(0, from);
            tail = from < s.length() ? s.substring(from) : "";
        }
        if (from < s.length()) {
            int found;
            String rest;
            String before;
            for (; (found = tail.indexOf(c)) != -1; tail = new StringBuffer().append(before).append(rest).toString()) {
                String piece = tail.substring(0, found);
                if (found < tail.length() - 1) {
                    rest = tail.substring(found + 1);
                } else {
                    rest = "";
                }
                before = new StringBuffer().append(piece).toString();
            }
        }
        return new StringBuffer().append(head).append(tail).toString();
    }

    /**
     * Strips carriage returns, splits msg at each newline and draws the lines one row apart (set
     * 0's cell height plus 6) through drawText's substring fields. A bottom anchor (bit 0x20)
     * moves the first line up by all extra rows, vertical centring (bit 2) by half: three lines of
     * 12-pixel rows centred at 64 start at 52.
     */
    public static final void drawMultiline(String msg, int x, int y, int anchor) {
        String clean = skipTokens(msg, '\r', 0);
        int lines = 0;
        int length = clean.length();
        int[] breaks = new int[100];
        for (int i = 0; i < length; i++) {
            if (clean.charAt(i) == '\n') {
                breaks[lines++] = i;
            }
        }
        breaks[lines++] = length;
        int lineHeight = 6 + spriteCellH[0][0];
        if ((anchor & 0x20) != 0) {
            y -= lineHeight * (lines - 1);
        } else if ((anchor & 2) != 0) {
            y -= lineHeight * (lines - 1) >> 1;
        }
        for (int line = 0; line < lines; line++) {
            textStart = line > 0 ? breaks[line - 1] + 1 : 0;
            textEnd = breaks[line];
            drawText(clean, x, y + line * lineHeight, anchor);
        }
        // Resets the range so later drawText calls draw whole strings.
        textStart = -1;
        textEnd = -1;
    }

    /**
     * Sets the starting state 17 (splash) and the values used before any save is loaded: no cash,
     * unit setting on, music off, cameraHeight 270.
     */
    public RacingCanvas() {
        Font.getDefaultFont().getHeight();
        Car.racers = null;
        gameState = 17;
        pendingPause = false;
        rng = null;
        rngValue = 0;
        slowMotionTimer = 0;
        slowMotion = false;
        cash = 0;
        statValues = new int[28];
        cameraHeight = 270;
        saveData = new int[36];
        statLabels = new String[4];
        unitToggle = true;
        musicOn = false;
    }

    public final void hideNotify() {}

    /**
     * When the canvas is shown again the race is asked to pause, frame timing restarts from now so
     * the hidden time does not become one huge frameDelta, the exit and quit questions default to
     * their second item, and the main menu music may start again.
     */
    public final void showNotify() {
        pendingPause = true;
        stateTimer = 0;
        frameTime = System.currentTimeMillis();
        if (menuKind == 11 || menuKind == 12) {
            menuSel = 2;
        }
        menuDirty = true;
    }

    public final void exitMidlet() {
        Display.getDisplay(GloftASP3.app).setCurrent(null);
    }

    /**
     * Frame loop: repaints, waits for the paint to finish, then yields until 50 ms have passed
     * since the frame began, at most 20 frames a second. It ends once a state sets gameState to
     * -1, then destroys the app.
     */
    public final void run() {
        rng = new Random(System.currentTimeMillis());
        while (gameState != -1) {
            Thread.yield();
            loopStart = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            Thread.yield();
            while (System.currentTimeMillis() - loopStart < 50L) {
                Thread.yield();
            }
        }
        GloftASP3.app.destroyApp(true);
    }

    /**
     * Turns the key bits into per-frame edges before updating: keysPressed holds bits down now but
     * not last frame, keysReleased the reverse. After updateGame a tap clears keysDown, so a key
     * released before any paint counts for one frame. An exception from the update is printed; one
     * from the steps around it sets state -1, which ends run.
     */
    public final void paint(Graphics g) {
        try {
            keysPressed = ~keysHeld & keysDown;
            keysReleased = keysHeld & ~keysDown;
            keysHeld = keysDown;
            gfx = g;
            screenDirect = DirectUtils.getDirectGraphics(g);
            drawTarget = screenDirect;
            try {
                updateGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (keysTapped != 0) {
                keysDown = 0;
            }
            keysTapped = 0;
        } catch (Exception e) {
            e.printStackTrace();
            gameState = -1;
        }
    }

    /**
     * Returns a value in min..max-1 other than excluded, drawing again until it differs; callers
     * pass -1 when nothing is excluded. With min equal to max it returns max. Example: (0, 4, 2)
     * yields 0, 1 or 3.
     */
    public static final int randomInRange(int min, int max, int excluded) {
        if (max != min) {
            do {
                rngValue = rng.nextInt();
                if (rngValue < 0) {
                    rngValue *= -1;
                }
            } while (min + rngValue % (max - min) == excluded);
            return min + rngValue % (max - min);
        }
        return max;
    }

    /**
     * Clears the screen and draws a 50-pixel bar at row 116 during first boot, or at row 30 on the
     * framed loading screen with tip text 183 + tipIndex. The filled part is done * 100 / total /
     * 2 pixels: 3 of 4 gives 37. The waiting text appears once text data is loaded.
     */
    public static final void drawLoadingBar(int done, int total) {
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0x0c0c24);
        gfx.fillRect(0, 0, 128, 128);
        int barY = 30;
        if (gameState == 1) {
            barY = 116;
        } else {
            gfx.setColor(0x02428e);
            gfx.fillRect(0, 0, 128, 128);
            drawSpriteFrame((short) 17, 12, 0, 9, 0, 0, 0);
            drawSpriteFrame((short) 17, 12, 0, 117, 0, 0, 0);
            drawSpriteLayer((short) 17, 10, 0, 0, 0);
            drawSpriteLayer((short) 17, 10, 0, 118, 0);
            drawSpriteFrame((short) 17, 13, 93, 58, 0, 0, 0);
            drawMultiline(getText(183 + tipIndex), 54, 68, 3);
        }
        gfx.setColor(0x484848);
        gfx.fillRect(39, barY, 50, 2);
        if (done > 0) {
            gfx.setColor(0xff0000);
            gfx.fillRect(39, barY, done * 100 / total / 2, 2);
        }
        if (textData != null) {
            drawText(getText(9), 64, barY - 13, 17);
        }
    }
}
