/*
 * Loads and frees the game's resources in small steps, so each call does a bounded amount of work.
 * advanceLoad builds the menu data and advanceStageLoad builds the race data. Both switch on the
 * shared animStep counter, run one case, then increment it, and return true only from their final
 * case. A step that must repeat decrements animStep so the trailing increment cancels out, and it
 * counts its own passes in subStep. releaseResources nulls much of what advanceLoad set up, and
 * every loader shares its state through the static fields below.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Seven entries holding each value from 1 to 7 exactly once.
     */
    static final int[] levelOrder = {
        1, 5, 3, 4, 2, 6, 7
    };

    static final int[] codes = {
        60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 72, 73, 74, 75, 76
    };

    static final int[][] keyMap = {
        {32, 51, 46, 72},
        {33, 52, 50, 75},
        {34, 53, 47, 73},
        {35, 54, 48, 74},
        {36, 55, 49, 76}
    };

    /**
     * Seven rows; column 0 matches the row index. advanceLoad step 22 passes it to
     * DataReader.openBlock, and advanceStageLoad step 3 passes it to loadStage, picking the row by
     * selection[1] or bonusStageIndex.
     */
    static final int[][] itemTable = {
        {0, 164, 23, 172, -80, 41},
        {1, 168, 24, 172, -58, 40},
        {2, 165, 23, 172, -52, 46},
        {3, 166, 24, 173, 8, 38},
        {4, 167, 24, 174, 11, 27},
        {5, 170, 25, 176, 34, 51},
        {6, 171, 25, 177, 67, 39}
    };

    /**
     * Column 0 of each row is a sprite id that advanceLoad step 17 loads with setSprite(...,
     * true), giving sprites 38, 39 and 40.
     */
    static final int[][] menuItems = {
        {38, 54, 57, 1},
        {39, 55, 58, 10},
        {40, 56, 59, 17}
    };

    static final int[] bonusOrder = {
        1, 7, 4, 2
    };

    static Image bgImage3 = null;
    static int frameCounter2 = 0;
    static Graphics gfx = null;
    static int frameCounter3 = 0;
    static int stageId;
    static Graphics backGraphics;
    static Image backImage;
    static int levelIndex;
    static int screenMode;
    static Image iconSheet;
    static Image selectCar;
    static Image selectCar2;
    static Image fadeOut;
    static Image fontImage;
    /**
     * Indexed as used in advanceStageLoad: [0] picks the car row of carConfigs and spriteTable and
     * a carMask bit, [1] a stageMasks entry and itemTable row, [2] a bit number and loadStage
     * argument, [4] an extraMask bit or a negative value for none, and [5] an offset added to 2
     * for a region and block.
     */
    static byte[] selection;
    static byte[] extraData;
    static boolean bonusStage;
    static int bonusStageIndex;
    static int[] stageOffsets;
    static int[] stageSizes;
    static byte[] monsterFlags;
    static int[][] stageGrid;
    static byte[][] stageRows;
    static byte[][][] stageLayers;
    static byte[] stageHeader;
    static int[] actorStats;
    static int[] battleCounts;
    static byte[][] carConfigs;
    static byte[] chosenLevel;
    static int[][] encounterTable;
    static int[][] itemSpans;
    static byte[] paletteIndex;
    static short[][] spriteStats;
    static byte[] listIndex;
    static byte[] listState;
    static int[] cameraArray;
    static byte cursorByte;
    static byte[][][] animBytes;
    static int[][][] animTable;
    static int[] activeSlots;
    static int[] flySeq;
    static int totalScore;
    static int curLength;
    static int carMask;
    static int extraMask;
    /**
     * Per-stage bit sets; advanceStageLoad step 1 ORs in the bit of the chosen stage.
     */
    static byte[] stageMasks;
    /**
     * Sixteen bit sets, one per carConfigs column; each gains bit carConfigs[car][i] when that car
     * is raced.
     */
    static short[] partMasks;
    static Image previewImage;
    static Sprite[] sprites;
    static Image spriteSheet;
    static byte[][] frameBounds;
    static int[][] framePixels;
    static Image hudImage;
    static Graphics hudGraphics;
    static int[] hudValues;
    static int[] hudTargets;
    static boolean[] hudFlags;
    static Sprite[] uiSprites;
    static Sprite overlaySprite;
    static Sprite markerSprite;
    static Sprite trailSprite;
    static byte[][] spriteBytes;
    static short[][] spriteShorts;
    static byte[] paletteData;
    static byte[] mergedPalette;
    /**
     * Step number of whichever loader is running; each call runs the case matching it and then
     * adds one.
     */
    static int animStep;
    /**
     * Pass counter for steps that repeat; the step that first needs it, or the one before, resets
     * it to 0.
     */
    static int subStep;
    static int[] imageIds;
    static int[] pixelBuffer;
    static Image[] tileSheets;
    static Image tileImage;
    static Image tileImage2;
    static Image[][] tiles;
    static byte tileWidth;
    static short[] tileFrames;
    static int[] enemyTimers;
    static int[] laneStart;
    static int[] laneEnd;
    static int[] laneSpeed;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyType;
    static int[] lanePos;
    static int[] enemyFrame;
    static int[] laneDelay;
    static int[] laneCount;
    static short[] enemyHp;
    static Actor[][] enemyGroups;
    static short[] groupSizes;
    static Actor[][] groupActors;
    static int[] rowX;
    static int[] rowY;
    static int[] rowFrame;
    static int playerSpriteId;
    static Actor player;
    static Actor rival;
    static Actor opponent;
    static Actor pickupActor;
    static Actor playerShadow;
    static Actor bonusActor;
    static Actor[] helpers;
    /**
     * One flag per sprite slot 0..45; advanceStageLoad step 14 reads it to choose which slots to
     * load. Step 1 allocates it and step 27 drops it.
     */
    static boolean[] spriteNeeded = null;
    /**
     * Each of the six clip arrays holds 26 entries and is allocated in advanceLoad step 28, before
     * initScroller runs.
     */
    static int[] clipStart;
    static int[] clipWidth;
    static int[] clipBase;
    static int[] clipStride;
    static int[] clipDur;
    static int[] clipReps;
    static int[] gridCache;

    // Performs one step of the menu loading sequence; called repeatedly
    // until it returns true.
    private static boolean advanceLoad() throws Exception {
        // Ask the runtime to reclaim memory at the boundary of every step so
        // the per-step allocations below do not stack up.
        System.gc();

        // Step 2 has no case, so a call at that step only advances animStep.
        switch (animStep) {
            case 1: {
                // Reads slot 0 of the "/3" data for the current levelIndex, with the file opened
                // and closed in this same step.
                DataReader.open("/3");
                DataReader.selectSlot(0, levelIndex);
                DataReader.close();
                break;
            }
            case 3: {
                saveOrLoadRecords(true);

                // Created only when absent, so the 176x220 back buffer is reused on later loads;
                // step 26 fills exactly this area.
                if (backImage == null) {
                    backImage = Image.createImage(176, 220);
                    backGraphics = backImage.getGraphics();
                }

                // The twelve-entry tables match the twelve passes of steps 4, 15 and 16, which
                // index them by subStep 0..11.
                encounterTable = new int[12][16];
                itemSpans = new int[12][];
                paletteIndex = new byte[12];
                spriteStats = new short[12][6];
                chosenLevel = new byte[16];
                battleCounts = new int[4];
                activeSlots = new int[12];

                // "/7" stays open through the passes of step 4, which closes it. subStep starts at
                // 0 for that loop.
                DataReader.open("/7");
                subStep = 0;
                break;
            }
            case 4: {
                // Twelve calls load sets 0..11; animStep-- cancels the increment so the same step
                // repeats. On the thirteenth call subStep is 12, the file is closed and loading
                // moves to step 5.
                if (subStep < 12) {
                    loadAnimSet(subStep);
                    animStep--;
                    subStep++;
                } else {
                    DataReader.close();
                }
                break;
            }
            case 5: {
                // "/4" stays open for steps 6 to 8, and step 8 closes it.
                DataReader.open("/4");
                break;
            }
            case 6: {
                // The sheet is read only on the first load; after that the existing image is
                // copied again.
                if (iconSheet == null) {
                    iconSheet = DataReader.loadImage(30);
                }
                // Copy into a mutable image so it can be drawn on later.
                Image hudImg = iconSheet;
                // Image.createImage(width, height) yields a mutable image, and the loaded sheet is
                // drawn into it at the origin.
                iconSheet = Image.createImage(hudImg.getWidth(), hudImg.getHeight());
                iconSheet.getGraphics().drawImage(hudImg, 0, 0, 0);
                System.gc();
                break;
            }

            case 7: {
                selectCar = DataReader.loadImage(31);
                selectCar2 = DataReader.loadImage(32);
                break;
            }

            case 8: {
                fadeOut = DataReader.loadImage(33);
                fontImage = DataReader.loadImage(34);

                DataReader.close();
                break;
            }

            case 9: {
                // "/5" stays open for the sprite steps 10 to 20; step 20 closes it.
                DataReader.open("/5");
                break;
            }

            case 10: {
                // The old set is dropped and collected before loadSpriteSet builds the new one, so
                // both never have to fit in memory at once.
                uiSprites[1] = null;
                System.gc();
                loadSpriteSet(0, 1);
                // All setCell calls for a sprite come before its single commit().
                uiSprites[1].setCell(0, 0, -1, -1);
                uiSprites[1].setCell(3, 0, -1, -1);
                uiSprites[1].setCell(2, 0, 9, -1);
                uiSprites[1].setCell(2, 42, 43, -1);
                uiSprites[1].setCell(1, 0, 9, -1);
                uiSprites[1].setCell(1, 42, 43, -1);
                uiSprites[1].commit();
                break;
            }

            case 11: {
                uiSprites[0] = null;
                System.gc();
                loadSpriteSet(1, 0);
                uiSprites[0].setCell(0, 0, -1, -1);
                uiSprites[0].setCell(1, 0, -1, -1);
                uiSprites[0].commit();
                break;
            }

            // Unlike steps 10 and 11, this slot is not nulled before it is reloaded.
            case 12: {
                loadSpriteSet(2, 2);
                uiSprites[2].setCell(0, 0, -1, -1);
                uiSprites[2].commit();
                break;
            }

            case 13: {
                // Prepares subStep for the loop in step 15; step 14 does not use it.
                subStep = 0;
                break;
            }

            case 14: {
                sprites[9] = loadSprite(9, false, 16, 33);
                break;
            }

            case 15: {
                // Loads the sprite for each of the twelve activeSlots entries, one per call, then
                // resets subStep for step 16.
                if (subStep < 12) {
                    sprites[activeSlots[subStep]] = loadSprite(
                        activeSlots[subStep], false, 0, 0);
                    animStep--;
                    subStep++;
                } else {
                    subStep = 0;
                }
                break;
            }

            case 16: {
                if (subStep < 12) {
                    // An entry of -1 has no extra sprite to load, and that pass only advances
                    // subStep.
                    if (paletteIndex[subStep] != -1) {
                        setSprite(paletteIndex[subStep], false);
                    }
                    animStep--;
                    subStep++;
                } else {
                    subStep = 0;
                }
                break;
            }

            case 17: {
                // Three passes load sprites 38, 39 and 40. When subStep reaches 3 the case does
                // nothing and the step advances; subStep stays at 3, since no later step reads it.
                if (subStep < 3) {
                    setSprite(menuItems[subStep][0], true);
                    subStep++;
                    animStep--;
                }
                break;
            }

            case 18: {
                setSprite(41, true);
                break;
            }

            case 19: {
                setSprite(43, true);
                break;
            }

            case 20: {
                setSprite(44, true);
                setSprite(45, true);

                DataReader.close();
                break;
            }

            case 21: {
                DataReader.open("/1");
                loadData(4);

                byte hiCap = 0;
                // Takes the largest of the first sixteen monsterFlags entries, so loadData(4) must
                // have filled at least sixteen.
                for (int i = 0; i < 16; i++) {
                    if (hiCap < monsterFlags[i]) {
                        hiCap = monsterFlags[i];
                    }
                }

                int capA = 12;
                int capB = 7;
                int capC = 16;
                // Raises the size to at least 16, because 16 is the largest of the three floors.
                // For example, a maximum flag of 9 gives 16 and one of 20 stays 20.
                hiCap = (byte) Math.max(hiCap, capA);
                hiCap = (byte) Math.max(hiCap, capB);
                hiCap = (byte) Math.max(hiCap, capC);

                // listIndex, listState and cameraArray are sized to this common length, and the
                // cursor starts at 0.
                listIndex = new byte[hiCap];
                cursorByte = 0;
                listState = new byte[hiCap];
                cameraArray = new int[hiCap];
                DataReader.close();
                break;
            }

            case 22: {
                // Seven entries, matching the seven rows of itemTable.
                int itemCount = 7;
                animBytes = new byte[7][][];
                animTable = new int[7][][];

                DataReader.open("/2");
                for (int i = 0; i < itemCount; i++) {
                    DataReader.openBlock(itemTable[i][0]);

                    // Each block begins with its entry count c, followed by c records of nine
                    // numbers and 32 raw bytes.
                    int c = DataReader.readByte();
                    animBytes[i] = new byte[c][32];
                    animTable[i] = new int[c][9];

                    for (int j = 0; j < c; j++) {
                        // Fields are stored in file order into columns 0, 8, 7, 6, 1, 2, 3, 4, 5;
                        // the read order must follow the file layout, not the column order.
                        animTable[i][j][0] = DataReader.readByte();
                        animTable[i][j][8] = DataReader.readShort();
                        animTable[i][j][7] = DataReader.readShort();
                        animTable[i][j][6] = DataReader.readShort();
                        animTable[i][j][1] = DataReader.readByte();
                        animTable[i][j][2] = DataReader.readByte();
                        animTable[i][j][3] = DataReader.readShort();
                        animTable[i][j][4] = DataReader.readByte();
                        animTable[i][j][5] = DataReader.readByte();

                        DataReader.readBytes(animBytes[i][j], 0, 32);
                    }
                }
                DataReader.close();
                break;
            }

            case 23: {
                DataReader.open("/6");
                // releaseResources clears parts with these same numbers (0, 1, 7 and 8).
                DataReader.loadRegion(0);
                DataReader.loadRegion(1);
                DataReader.loadRegion(7);
                DataReader.loadRegion(8);
                DataReader.close();
                break;
            }

            case 24: {
                // Stage 29 uses block 1 and every other stage uses block 0, before the volume is
                // applied.
                DataReader.loadBlock(
                    stageId == 29 ? 1 : 0,
                    0
                );
                applySoundVolume();
                break;
            }

            case 25: {
                // Derives curLength from the running totalScore with findLevelIndex.
                curLength = findLevelIndex(totalScore);
                break;
            }

            case 26: {
                // Clears the whole back buffer to black, then draws the mutable icon sheet at the
                // origin.
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, 176, 220);
                backGraphics.drawImage(iconSheet, 0, 0, 0);
                break;
            }

            case 27: {
                tintImage(iconSheet, 1760, 1216, 624);
                break;
            }

            case 28: {
                // Twenty-six entries per clip array, allocated here before initScroller is called.
                int n = 26;
                clipStart = new int[n];
                clipWidth = new int[n];
                clipBase = new int[n];
                clipStride = new int[n];
                clipDur = new int[n];
                clipReps = new int[n];
                initScroller();
                flySeq = new int[10];
                break;
            }

            case 29: {
                // Returns before the increment, so animStep stays at 29 and later calls keep
                // returning true.
                return true;
            }
        }

        // Shared exit of every non-final step: move to the next step and tell the caller loading
        // is not finished.
        animStep++;
        return false;
    }

    // Frees the data loaded by advanceLoad().
    private static void releaseResources() throws Exception {
        backImage = null;
        backGraphics = null;
        // Clears sprite slots 0 to 45, all but slot 42.
        for (int i = 0; i < 46; i++) {
            if (i != 42) {
                clearSprite(i);
            }
        }
        DataReader.clearBlock(0);
        DataReader.clearRegion(0);
        DataReader.clearPart(0);
        DataReader.clearPart(1);
        DataReader.clearPart(7);
        DataReader.clearPart(8);
        // Nulling these references lets the collector reclaim the menu tables built in
        // advanceLoad.
        stageHeader = null;
        stageOffsets = null;
        stageSizes = null;
        monsterFlags = null;
        stageGrid = null;
        stageRows = null;
        stageLayers = null;
        battleCounts = null;
        encounterTable = null;
        chosenLevel = null;
        listIndex = null;
        animBytes = null;
        animTable = null;
        activeSlots = null;
        // Stage data is released before DataReader.reset() runs.
        releaseStageData();
        DataReader.reset();
        fontImage = null;
        clipStart = null;
        clipWidth = null;
        clipBase = null;
        clipStride = null;
        clipDur = null;
        clipReps = null;
        gridCache = null;
        selectCar = null;
        selectCar2 = null;
        fadeOut = null;
        flySeq = null;
        extraData = null;
    }

    // Performs one step of the race loading sequence; called repeatedly
    // until it returns true.
    private static boolean advanceStageLoad() throws Exception {
        System.gc();

        // Step 4 has no case, so it only advances animStep.
        switch (animStep) {
            case 1: {
                // Mark the chosen stage, car and parts as unlocked.
                if (bonusStage) {
                    // A bonus run sets bit 0 of its own entry. A normal run sets bit selection[2]
                    // of entry selection[1]; for example, stage 3 with selection[2]=2 ORs 4 into
                    // stageMasks[3].
                    stageMasks[bonusStageIndex] |= 1;
                } else {
                    stageMasks[selection[1]] |= (byte) (1 << selection[2]);
                }
                carMask |= 1 << selection[0];
                // For each of the sixteen parts, the bit named by this car's config value is set;
                // a value of 5 adds 32.
                for (int i = 0; i < 16; i++) {
                    partMasks[i] |= 1 << carConfigs[selection[0]][i];
                }
                // A negative selection[4] leaves extraMask unchanged.
                if (selection[4] >= 0) {
                    extraMask |= 1 << selection[4];
                }
                saveOrLoadRecords(true);
                // A fresh set of 46 flags for each race load, so no marks carry over from an
                // earlier race.
                spriteNeeded = new boolean[46];
                DataReader.open("/3");
                DataReader.selectSlot(1, levelIndex);
                // Resource 57, paletteData and resource 58 are merged in this order, and the
                // result is cut with sliceBytes(..., 0, 156).
                mergedPalette = mergeBytes(DataReader.readResource(57), paletteData);
                mergedPalette = mergeBytes(mergedPalette, DataReader.readResource(58));
                mergedPalette = sliceBytes(mergedPalette, 0, 156);
                break;
            }

            case 2: {
                DataReader.open("/6");
                // Region and block 2+selection[5] depend on the selection; regions 5 to 8 are
                // loaded for every race.
                DataReader.loadRegion(2 + selection[5]);
                DataReader.loadRegion(5);
                DataReader.loadRegion(6);
                DataReader.loadRegion(7);
                DataReader.loadRegion(8);
                DataReader.loadBlock(2 + selection[5], 0);
                // Per-enemy arrays hold 10 entries, and the lane and row arrays hold 11.
                enemyTimers = new int[10];
                laneStart = new int[11];
                laneEnd = new int[11];
                laneSpeed = new int[11];
                enemyX = new int[10];
                enemyY = new int[10];
                enemyType = new int[10];
                lanePos = new int[11];
                enemyFrame = new int[10];
                laneDelay = new int[11];
                laneCount = new int[11];
                enemyHp = new short[10];
                enemyGroups = new Actor[10][10];
                groupSizes = new short[10];
                groupActors = new Actor[10][10];
                rowX = new int[11];
                rowY = new int[11];
                rowFrame = new int[11];
                previewImage = Image.createImage(70, 60);
                break;
            }

            case 3: {
                // A bonus run uses the bonusStageIndex row with 0 as the second argument;
                // otherwise the chosen stage row and selection[2].
                if (bonusStage) {
                    loadStage(itemTable[bonusStageIndex][0], 0);
                    break;
                }
                loadStage(itemTable[selection[1]][0], selection[2]);
                break;
            }

            case 5: {
                DataReader.open("/4");
                // imageIds must be filled by this point, and step 8 drops it. Entries 0 and 1
                // become the two tile images and entries 2 and 3 the two sheets of step 6.
                tileImage = DataReader.loadImage(imageIds[0]);
                tileImage2 = DataReader.loadImage(imageIds[1]);
                pixelBuffer = new int[1024];
                tileSheets = new Image[2];
                tiles = new Image[2][125];
                subStep = 0;
                break;
            }

            case 6: {
                // Two passes: subStep 0 loads imageIds[2] and repeats the step, subStep 1 loads
                // imageIds[3], then subStep is reset and the step advances.
                tileSheets[subStep] = DataReader.loadImage(imageIds[2 + subStep]);
                subStep++;
                if (subStep < 2) {
                    animStep--;
                    break;
                }
                subStep = 0;
                break;
            }

            case 7: {
                // The post-increment passes 0 and then 1; after the second pass subStep is 2 and
                // the step advances.
                loadTileSet(subStep++);
                if (subStep < 2) {
                    animStep--;
                }
                break;
            }

            case 8: {
                tileFrames = new short[125];
                // Frame count of each tile in set 0 is its width divided by tileWidth; a
                // 96-pixel-wide tile with tileWidth 16 gives 6, and missing tiles keep 0.
                for (int i = 0; i < 125; i++) {
                    if (tiles[0][i] != null) {
                        tileFrames[i] = (short) (tiles[0][i].getWidth() / tileWidth);
                    }
                }
                // The id list and 1024-int scratch buffer are no longer needed once both tile sets
                // are built.
                imageIds = null;
                pixelBuffer = null;
                System.gc();
                break;
            }

            case 9: {
                // The sheet stays referenced until step 17 hands it to sprite 8.
                spriteSheet = DataReader.loadImage(35);
                DataReader.close();
                break;
            }

            case 10: {
                // Called with false here and with true in step 23.
                prepareEffects(false);
                break;
            }

            case 11: {
                requireSprite(5);
                requireSprite(7);
                requireSprite(6);
                requireSprite(8);
                break;
            }

            case 12: {
                requireSprite(34);
                requireSprite(35);
                requireSprite(36);
                requireSprite(37);
                break;
            }

            case 13: {
                player = new Actor(0);
                // initActor returns the sprite id for the player's car. A player without its own
                // sprite also needs sprite 9, used in steps 18 and 19.
                playerSpriteId = initActor(spriteTable[selection[0]][0], player);
                requireSprite(playerSpriteId);
                if (!player.ownSprite) {
                    requireSprite(9);
                }
                // A nonzero column 1 means the car has an extra sprite, read in step 21 with
                // palette column1-1.
                if (carConfigs[selection[0]][1] != 0) {
                    requireSprite(paletteIndex[selection[0]]);
                }
                helpers = new Actor[2];
                for (int i = 0; i < 2; i++) {
                    helpers[i] = new Actor(4);
                }
                requireSprite(4);
                rival = new Actor(2);
                rival.stats = new short[12];
                // The rival gets a new twelve-entry stats array with only entries 6 and 9 set.
                rival.stats[6] = 120;
                rival.stats[9] = 200;
                playerShadow = new Actor(1);
                // The shadow starts as a copy of the player, with stat 9 then halved; for example
                // 200 becomes 100.
                playerShadow.copyFrom(player);
                playerShadow.stats[9] /= 2;
                opponent = new Actor(3);
                initActor(12, opponent);
                opponent.stats[9] /= 2;
                requireSprite(10);
                pickupActor = new Actor(5);
                requireSprite(3);
                bonusActor = new Actor(6);
                bonusActor.stats = new short[12];
                bonusActor.stats[6] = 200;
                bonusActor.stats[9] = 200;
                requireSprite(29);
                System.gc();
                requireSprite(29);
                requireSprite(2);
                // Resets the scan position for step 14. "/5" stays open until that scan ends.
                subStep = 0;
                DataReader.open("/5");
                break;
            }

            case 14: {
                // Load the next sprite marked as needed, one per step.
                while (subStep < 46 && !spriteNeeded[subStep]) {
                    subStep++;
                }
                if (subStep < 46) {
                    setSprite(subStep, false);
                    subStep++;
                    animStep--;
                    break;
                }
                subStep = 0;
                DataReader.close();
                break;
            }

            case 15: {
                // Make every opaque pixel of sprite 6 translucent.
                for (int i = 0; i < sprites[6].pixels[0].length; i++) {
                    // The test keeps fully transparent pixels unchanged and rewrites only pixels
                    // with a nonzero alpha byte.
                    if ((sprites[6].pixels[0][i] & ~0xffffff) != 0) {
                        sprites[6].pixels[0][i] = 1711276032;
                    }
                }
                // Each sprite is set up with one cell and committed before the next.
                sprites[10].setCell(0, 0, -1, -1);
                sprites[10].commit();
                sprites[5].setCell(0, 0, -1, -1);
                sprites[5].commit();
                sprites[7].setCell(0, 0, -1, -1);
                sprites[7].commit();
                sprites[6].setCell(0, 0, -1, -1);
                sprites[6].commit();
                sprites[35].setCell(0, 0, -1, -1);
                sprites[35].commit();
                break;
            }

            case 16: {
                sprites[3].setCell(0, 0, -1, -1);
                sprites[3].commit();
                sprites[34].setCell(0, 0, -1, -1);
                sprites[34].commit();
                sprites[36].setCell(0, 0, -1, -1);
                sprites[36].commit();
                sprites[37].setCell(0, 0, -1, -1);
                sprites[37].commit();
                break;
            }

            case 17: {
                // Sprite 8 takes over the sheet, and the field is cleared so the image is held
                // only there.
                sprites[8].setImage(spriteSheet);
                spriteSheet = null;
                System.gc();
                // The menu's UI slot 2 is replaced by race sprite 2 and given its frame tables
                // from index 2.
                uiSprites[2] = sprites[2];
                uiSprites[2].frameData = spriteBytes[2];
                uiSprites[2].frameOffsets = spriteShorts[2];
                uiSprites[2].setCell(0, 0, -1, -1);
                overlaySprite = sprites[34];
                markerSprite = sprites[37];
                trailSprite = sprites[36];
                // These static Actor fields give every actor the same sprite objects.
                Actor.effectSprite = sprites[35];
                Actor.bodySprite = sprites[playerSpriteId];
                Actor.wheelSprite = sprites[10];
                Actor.sparkSprite = sprites[5];
                Actor.dustSprite = sprites[7];
                Actor.shadowSprite = sprites[6];
                Actor.flagSprite = sprites[3];
                break;
            }

            case 18: {
                // Pick a random palette that differs from the car's own one.
                int palette;
                // A draw equal to the car's own palette is moved to the next one; with four
                // palettes and own palette 3, a draw of 3 becomes (3+1)%4 = 0.
                if ((palette = DataReader.randomRange(0, player.paletteCount)) == carConfigs[selection[0]][0]) {
                    palette = (palette + 1) % player.paletteCount;
                }
                sprites[playerSpriteId].palette = palette;
                Sprite body = sprites[playerSpriteId];
                // Frame slot 0 takes frame 0 of sequence 2, and slot 1 uses frame 0 of sequence 1.
                int firstFrame = body.sequenceFrame(2, 0);
                extractFrame(0, playerSpriteId, firstFrame);
                Sprite bodyAgain = sprites[playerSpriteId];
                int secondFrame = bodyAgain.sequenceFrame(1, 0);
                if (player.ownSprite) {
                    extractFrame(1, playerSpriteId, secondFrame);
                } else {
                    // Compose the driver frame and the car frame into one image.
                    extractFrame(1, 9, sprites[9].sequenceFrame(player.stats[10], 0));
                    // frameBounds entries hold width, height, x offset and y offset in that order,
                    // and framePixels holds the rows packed at that width.
                    int[] driverPixels = framePixels[1];
                    byte driverW = frameBounds[1][0];
                    byte driverH = frameBounds[1][1];
                    byte driverX = frameBounds[1][2];
                    byte driverY = frameBounds[1][3];
                    framePixels[1] = null;
                    frameBounds[1] = null;
                    System.gc();
                    extractFrame(1, playerSpriteId, secondFrame);
                    int[] bodyPixels = framePixels[1];
                    byte bodyW = frameBounds[1][0];
                    byte bodyH = frameBounds[1][1];
                    byte bodyX = frameBounds[1][2];
                    byte bodyY = frameBounds[1][3];
                    framePixels[1] = null;
                    frameBounds[1] = null;
                    System.gc();
                    // The driver's offset is relative to the body, and the merged frame is the box
                    // around both. Body (x -10, y -8, 20x16) with driver (2, -6, 6x5) gives
                    // driverLeft -8, driverTop -14, left -10, top -14, width 20, height 22.
                    int driverLeft = driverX + bodyX;
                    int driverTop = driverY + bodyY;
                    int left = Math.min(bodyX, driverLeft);
                    int top = Math.min(bodyY, driverTop);
                    int width = Math.max(bodyX + bodyW, driverLeft + driverW) - left;
                    int height = Math.max(bodyY + bodyH, driverTop + driverH) - top;
                    int[] mergedPixels = new int[width * height];
                    // The driver is copied first, row by row; the body is then drawn over it only
                    // where its pixels have a nonzero alpha, so the body covers the driver
                    // wherever it is opaque.
                    for (int row = 0; row < driverH; row++) {
                        System.arraycopy(driverPixels, row * driverW, mergedPixels,
                            (driverTop - top + row) * width + (driverLeft - left), driverW);
                    }
                    for (int row = 0; row < bodyH; row++) {
                        for (int col = 0; col < bodyW; col++) {
                            if ((bodyPixels[row * bodyW + col] & ~0xffffff) != 0) {
                                mergedPixels[(bodyY - top + row) * width + (bodyX - left + col)] = bodyPixels[row * bodyW + col];
                            }
                        }
                    }
                    framePixels[1] = mergedPixels;
                    frameBounds[1] = new byte[4];
                    // Width, height, left and top are stored as signed bytes, so each must lie in
                    // -128..127.
                    frameBounds[1][0] = (byte) width;
                    frameBounds[1][1] = (byte) height;
                    frameBounds[1][2] = (byte) left;
                    frameBounds[1][3] = (byte) top;
                }
                System.gc();
                // The extra increment plus the trailing one skip step 19, which only recolours the
                // separate driver sprite.
                if (player.ownSprite) {
                    // No separate driver: skip the next step.
                    animStep++;
                    break;
                }
                subStep = 0;
                break;
            }

            case 19: {
                Sprite driver = sprites[9];
                byte palette = carConfigs[selection[0]][2];
                short sequence;
                // The first pass uses the sequence in stat 10 and the second the one in stat 11.
                // Every part of every frame in that sequence gets the car's column-2 palette.
                if (subStep == 0) {
                    sequence = player.stats[10];
                } else {
                    sequence = player.stats[11];
                }
                for (int i = 0; i < driver.sequenceLength(sequence); i++) {
                    int frame = driver.sequenceFrame(sequence, i);
                    for (int j = 0; j < driver.partCount(frame); j++) {
                        int part = driver.partAt(frame, j);
                        driver.setCell(palette, part, part, -1);
                    }
                }
                subStep++;
                if (subStep < 2) {
                    animStep--;
                    break;
                }
                // After both passes the driver is committed and published through
                // Actor.driverSprite before slot 9 is cleared.
                driver.commit();
                driver.palette = palette;
                Actor.driverSprite = driver;
                clearSprite(9);
                break;
            }

            case 20: {
                // Frame slot 6 takes frame 0 of sprite 8.
                extractFrame(6, 8, 0);
                Sprite body = sprites[playerSpriteId];
                byte palette = carConfigs[selection[0]][0];
                body.palette = palette;
                body.setCell(palette, 1, -1, -1);
                body.commit();
                break;
            }

            case 21: {
                // Copies body sequences 1 to 8 into sequences 0 to 7 of the extra sprite, using
                // the car's palette, then frees that sprite's slot.
                if (carConfigs[selection[0]][1] != 0) {
                    Sprite body = sprites[playerSpriteId];
                    byte palette = carConfigs[selection[0]][0];
                    Sprite decal = sprites[paletteIndex[selection[0]]];
                    decal.palette = carConfigs[selection[0]][1] - 1;
                    copyAnimation(body, palette, 1, decal, 0);
                    copyAnimation(body, palette, 2, decal, 1);
                    copyAnimation(body, palette, 3, decal, 2);
                    copyAnimation(body, palette, 4, decal, 3);
                    copyAnimation(body, palette, 5, decal, 4);
                    copyAnimation(body, palette, 6, decal, 5);
                    copyAnimation(body, palette, 7, decal, 6);
                    copyAnimation(body, palette, 8, decal, 7);
                    clearSprite(paletteIndex[selection[0]]);
                }
                break;
            }

            case 22: {
                // Frame slots 3 and 2 take frames 2 and 1 of sprite 4 before sprite 4 is cleared.
                extractFrame(3, 4, 2);
                extractFrame(2, 4, 1);
                clearSprite(4);
                System.gc();
                break;
            }

            case 23: {
                extractFrame(5, 6, 1);
                prepareEffects(true);
                break;
            }

            case 24: {
                Sprite flag = sprites[29];
                flag.setCell(0, 0, -1, -1);
                flag.commit();
                extractFrame(4, 29, 0);
                // Only frames 3 and 4 keep their cached image in the flag's current palette; every
                // other frame's cache entry is dropped.
                for (int i = 0; i < flag.frameTotal; i++) {
                    if (i < 3 || i > 4) {
                        flag.cache[flag.palette][i] = null;
                    }
                }
                System.gc();
                break;
            }

            case 25: {
                // Frame slots 7, 8 and 9 take frames 13, 12 and 11 of sprite 35.
                extractFrame(7, 35, 13);
                extractFrame(8, 35, 12);
                extractFrame(9, 35, 11);
                applyStats(player, actorStats);
                System.gc();
                break;
            }

            case 26: {
                // The 138x20 HUD buffer and its one-entry arrays are created before initHud runs.
                hudImage = Image.createImage(138, 20);
                hudGraphics = hudImage.getGraphics();
                hudValues = new int[1];
                hudTargets = new int[1];
                hudFlags = new boolean[1];
                initHud();
                break;
            }

            case 27: {
                // The need flags are dropped here, once step 14 has consumed them.
                spriteNeeded = null;
                break;
            }

            case 28: {
                // Like advanceLoad, the final step returns before the increment, so repeated calls
                // keep returning true.
                return true;
            }
        }

        animStep++;
        return false;
    }
}
