/*
 * Keeps the shared static state of a game canvas and provides helpers that use it. The helpers
 * reset a round to its starting values, walk a menu tree held in eventTable with a back stack, and
 * move list cursors from key states. They also draw menu screens, a sliding roulette, score and
 * result panels, and item graphics. Because nearly everything is static, the helpers communicate
 * through fields: updateCursor writes charIndexArray and dirtyFlags, advanceNode and popNode push
 * and pop node ids in damageArray with enemyCount as the depth, and every draw goes to whatever
 * Graphics gfx currently holds. initArrays must run before the cursor and node helpers, since it
 * creates the arrays they index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   /**
    * Holds the seven distinct values 1 to 7 in a fixed order.
    */
   static final int[] levelOrder = new int[]{1, 5, 3, 4, 2, 6, 7};
   /**
    * Ascending score thresholds; drawScoreBar treats the last entry, 1000000, as a full score bar.
    */
   static final int[] n2level = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
   static final int[] bonusScores = new int[]{8000, 4000, 2000};
   static final int[] bonusAmounts = new int[]{5000, 10000, 25000};
   static final int[][] keyMap = new int[][]{{32, 51, 46, 72}, {33, 52, 50, 75}, {34, 53, 47, 73}, {35, 54, 48, 74}, {36, 55, 49, 76}};
   /**
    * Seven rows whose first column equals the row index, 0 through 6.
    */
   static final int[][] uiLayout = new int[][]{{0, 164, 23, 172, -80, 41}, {1, 168, 24, 172, -58, 40}, {2, 165, 23, 172, -52, 46}, {3, 166, 24, 173, 8, 38}, {4, 167, 24, 174, 11, 27}, {5, 170, 25, 176, 34, 51}, {6, 171, 25, 177, 67, 39}};
   static final int[][] menuItems = new int[][]{{38, 54, 57, 1}, {39, 55, 58, 10}, {40, 56, 59, 17}};
   static int frameCounter2 = 0;
   static Graphics gfx = null;
   static long startTime;
   /**
    * Key states read by the helpers below, where a negative byte means pressed; indices 5 and 13
    * both act as confirm and 14 as back.
    */
   static byte[] buttonStates;
   static byte[] dataBuffer2;
   static boolean paused = false;
   static int animTick = 0;
   static long totalTime = 0L;
   static int nextState;
   static int pendingScene;
   static byte phase;
   static boolean needsRedraw;
   static boolean gameOver;
   static boolean fastMode;
   static boolean firstEntry;
   static boolean isLoaded;
   static int deltaMs;
   /**
    * Drawing target for backImage; swapToBackBuffer points gfx here.
    */
   static Graphics backGraphics;
   static Image backImage;
   /**
    * Holds the screen Graphics while gfx is redirected to the back buffer, and is null the rest of
    * the time.
    */
   static Graphics nullGraphics = null;
   static int cursorX;
   static int[] levelArray;
   static Image iconImage;
   static Image buttonImage;
   static Image badgeImage;
   static Image extraImage;
   static Image fontImage;
   /**
    * Cursor position for each of the ten list slots that updateCursor moves.
    */
   static int[] charIndexArray;
   static int dragSteps;
   static boolean loadingDone;
   static boolean soundOn;
   /**
    * Set for a slot whenever a move key is pressed on it, even when the cursor is stuck at an edge
    * without wrapping.
    */
   static boolean[] dirtyFlags;
   /**
    * Back stack of menu node ids: advanceNode pushes onto it, popNode pops from it, and enemyCount
    * is its depth.
    */
   static int[] damageArray;
   static int enemyCount;
   /**
    * Row of eventTable for the menu node shown now.
    */
   static int currentNode;
   static byte[] configBytes;
   static int gameMode;
   static boolean isTimedMode;
   static boolean isBonusMode;
   static int[] attrArray;
   static int[] monsterLevels;
   static int[] battleArray;
   static int[] battleCounts;
   static byte[][] dataBlocks;
   static byte[] chosenLevel;
   static int[][] itemSpans;
   static byte[] paletteIndex;
   static short[][] spriteStats;
   static byte[] listIndex;
   static byte[] listState;
   static byte cursorByte;
   static int scrollY;
   static int cursorX2;
   static int cursorY;
   static int[] activeSlots;
   static boolean confirmFlag;
   /**
    * Per-item offset for the roulette; an item's x is slideEdge minus this value.
    */
   static int[] itemPositions;
   static int slideEdge;
   static int selectedItem;
   /**
    * Counts down from 6144 to 0 as the roulette slides in; while it is above zero,
    * drawRouletteItem draws.
    */
   static int slideTimer;
   static int itemCount;
   static boolean battleFlag;
   static boolean eventFlag;
   static int totalScore;
   static int currentScore;
   static byte[] achievementFlags;
   static int cameraX;
   static int bonusTime;
   static int energyLevel;
   static int bonusTimer;
   static int equipTimer;
   static long elapsedTicks;
   static int dirtyFlags2;
   static int bound2;
   static int bound1;
   static int bound3;
   static int laneAngle;
   static int laneScale;
   static int laneCount;
   static int horizonY;
   static int laneBottom;
   static int laneStep;
   static int popupTimer;
   static boolean bgmOn;
   static Sprite[] sprites;
   static int eventIndex;
   static int hoverId;
   static int focusId;
   static int effectIndex;
   static int[] effectTimers;
   static int bonusAccum;
   static int bonusScale;
   static int bonusCount;
   static Sprite[] uiSprites;
   static int hitCount;
   static int dialogY;
   static int dialogLines;
   static boolean dialogDone;
   static int boardWidth;
   static int cameraHeight;
   static int atkValue;
   static int angleDelta;
   static int camAngle;
   static int lukValue;
   static int expCurrent;
   static int expNext;
   static int bumpOffset;
   static int camSmooth;
   static int killCount;
   static int mapStepX;
   static int mapStepY;
   static int horizonY2;
   static int drawX;
   static int baseX;
   static int groundY;
   static int drawY;
   static int baseY;
   static int menuCancel;
   static int cameraZ;
   static int loopLength;
   static int numLanes;
   static boolean pauseFlag2;
   static int roundLimit;
   static Actor player;
   static Actor enemyUnit;
   static boolean lockFlag;
   static int cameraLimit;
   static Actor bossData;
   static Actor bonusBanner;
   static Actor activePlayer;
   static Actor bonusEngine;
   static Actor[] cars;
   static int activeLanes;
   static int fxTimer;
   static int fxStep;
   static boolean freezeMode;
   static int livesLeft;
   static int maxLevel;
   static boolean bossFlag;
   static int dirTimer;

   private static void resetGame() throws Exception {
      boardWidth = 128;
      cameraHeight = 1080;
      cameraZ = 0;
      isTimedMode = false;
      isBonusMode = false;

      // Only the first two entries of cars are switched off here.
      for(int i = 0; i < 2; ++i) {
         cars[i].active = false;
      }

      enemyUnit.active = false;
      activePlayer.active = false;
      bossData.active = false;
      bonusBanner.active = false;
      bonusEngine.active = false;
      player.initPosition(0, loopLength - 1, 1023, 0);
      player.velX = 0;
      player.velY = 0;
      player.velZ = 0;
      Actor.dirState = 1;
      player.active = true;
      Actor.frame = 0;
      Actor.targetId = -1;
      angleDelta = 0;
      camAngle = 0;
      // Puts the camera 640 units behind the player on the looped track, where each segment is
      // 1024 units long.
      lukValue = player.worldX;
      expCurrent = player.worldY - 640;
      expNext = player.heading;
      bumpOffset = 0;
      killCount = 0;
      mapStepX = 0;
      // step back onto the previous segment, wrapping around the loop
      if (expCurrent < 0) {
         // Example: with worldY 200, expCurrent becomes -440 and then 584, and lukValue drops by
         // one; a lukValue of 0 becomes loopLength - 1.
         expCurrent += 1024;
         --lukValue;
         if (lukValue < 0) {
            lukValue += loopLength;
         }
      }

      drawX = 0;
      drawY = 0;
      horizonY2 = 132;
      cameraX = 0;
      Actor.scaleX = 4096;
      Actor.scaleY = 4096;
      energyLevel = 1024;
      bonusTime = 0;
      fxTimer = 0;
      fxStep = 0;
      freezeMode = false;
      expNext = player.heading;
      hitCount = 0;
      equipTimer = -1;
      bonusTimer = 0;
      lockFlag = pauseFlag2;
      cameraLimit = 16384;
      numLanes = 7;

      for(int lane = 0; lane < 7; ++lane) {
         // The first three lanes use 30 and the other four use 20, both scaled by roundLimit/128.
         // With roundLimit 64 they become 15 and 10. Both columns of a lane get the same value.
         int speed = lane < 3 ? 30 : 20;
         Actor.laneSpeeds[lane][1] = speed * roundLimit >> 7;
         Actor.laneSpeeds[lane][0] = Actor.laneSpeeds[lane][1];
      }

      Actor.clearExperience();
      // Mode 1 plays with one active lane; other modes use all seven.
      activeLanes = gameMode == 1 ? 1 : numLanes;
      initRandomTable();
      elapsedTicks = 0L;
      maxLevel = 3;

      // Zeroed before the mode branch below, so the += on attrArray[13] in mode 3 starts from 0.
      for(int i = 0; i < attrArray.length; ++i) {
         attrArray[i] = 0;
      }

      if (gameMode == 1) {
         livesLeft = 20;
         maxLevel = 2;
      } else if (gameMode == 3) {
         bonusTime = 30000;
         attrArray[13] += 30000;
         energyLevel = 4096;
      }

      bgmOn = false;
      popupTimer = 0;
      eventIndex = 0;
      focusId = -1;
      hoverId = -1;
      effectIndex = 0;

      for(int i = 0; i < 1; ++i) {
         effectTimers[i] = 0;
      }

      bonusAccum = 0;
      bonusScale = 0;
      bonusCount = 0;
      groundY = baseX;
      menuCancel = baseY;
      drawX = 0;
      drawY = 0;
      Actor.clearBreaks();
      dialogY = 0;
      dialogLines = 0;
      dialogDone = false;
      dirtyFlags2 = 0;
      // These take energyLevel after the mode adjustment, so they start at 4096 in mode 3 and at
      // 1024 otherwise.
      bound2 = energyLevel;
      bound3 = energyLevel;
      bound1 = energyLevel;
      laneAngle = 0;
      laneScale = 4096;
      laneCount = activeLanes;
      horizonY = 132;
      laneBottom = 217;
      laneStep = 1024;
      atkValue = 0;
      Actor.resetPhases();
      stopShake();
      dirTimer = 0;
      mapStepY = 0;
      camSmooth = 0;
      Actor.collisionTimer = 0;
      Actor.skidTimer = 0;
      bossFlag = false;
   }

   private static void initArrays() {
      charIndexArray = new int[10];
      dirtyFlags = new boolean[10];
      damageArray = new int[10];
      loadingDone = true;
   }

   /**
    * Clears all ten cursor slots and empties the back stack, so node becomes the root of a new
    * menu walk.
    */
   private static void resetStack(int node) {
      int i = 0;

      while(i < 10) {
         charIndexArray[i] = 0;
         dirtyFlags[i] = false;
         ++i;
      }

      enemyCount = 0;
      currentNode = node;
      loadingDone = true;
   }

   /**
    * Each eventTable row holds the state for setState in column 0, label ids in columns 1 and 2,
    * and the child node for each option from column 3 onward. A child of -1 means go back instead.
    * The current node is pushed before moving. damageArray has ten entries, so a walk can nest at
    * most ten levels below its root.
    */
   private static void advanceNode(int option) {
      int next;
      if ((next = eventTable[currentNode][option + 3]) == -1) {
         popNode();
      } else {
         int state = eventTable[next][0];
         int depth = enemyCount;
         damageArray[depth] = currentNode;
         setState(state);
         currentNode = next;
         enemyCount = depth + 1;
      }
   }

   /**
    * Does nothing at depth 0. Otherwise it returns to the parent node, re-enters that node's
    * state, and sets loadingDone.
    */
   private static void popNode() {
      int depth = enemyCount;
      if (depth > 0) {
         enemyCount = depth - 1;
         int node = damageArray[enemyCount];
         currentNode = node;
         loadingDone = true;
         setState(eventTable[node][0]);
      }
   }

   /**
    * Confirm is checked first and, when loadingDone is set, returns true without reading the move
    * keys; command 7 is sent only if channel 0 is idle, and any exception from the sound call is
    * swallowed. Otherwise prev and next move charIndexArray[index] within 0 to count - 1. With
    * count 4, prev at 0 gives 3 when wrap is set and stays at 0 when it is not. If both keys are
    * held, both moves apply and dragSteps ends at 1.
    */
   private static boolean updateCursor(int index, int count, int prevKey, int nextKey, boolean wrap) {
      dragSteps = 0;
      if (loadingDone && (buttonStates[5] < 0 || buttonStates[13] < 0)) {
         if (soundOn) {
            try {
               if (!DataReader.isBusy(0)) {
                  DataReader.sendCommand(7, 0, 1);
               }
            } catch (Exception e) {
            }
         }

         return true;
      } else {
         if (buttonStates[prevKey] < 0) {
            dragSteps = -1;
            if (charIndexArray[index] == 0) {
               if (wrap) {
                  charIndexArray[index] = count - 1;
               }
            } else {
               charIndexArray[index] = charIndexArray[index] - 1;
            }

            dirtyFlags[index] = true;
         }

         if (buttonStates[nextKey] < 0) {
            dragSteps = 1;
            if (charIndexArray[index] == count - 1) {
               if (wrap) {
                  charIndexArray[index] = 0;
               }
            } else {
               charIndexArray[index] = charIndexArray[index] + 1;
            }

            dirtyFlags[index] = true;
         }

         return false;
      }
   }

   /**
    * Confirm follows option 0 of the current node. Back plays command 8 when channel 0 is idle and
    * returns to the parent node. The back key is only checked when confirm did not fire.
    */
   private static boolean handleSelection(int index, int count, int prevKey, int nextKey) throws Exception {
      if (updateCursor(index, count, prevKey, nextKey, true)) {
         advanceNode(0);
         return true;
      } else {
         if (buttonStates[14] < 0) {
            if (!DataReader.isBusy(0)) {
               DataReader.sendCommand(8, 0, 1);
            }

            popNode();
         }

         return false;
      }
   }

   /**
    * Column 1 of the node row is drawn at the bottom right and column 2 at the bottom left.
    */
   private static void drawOptionPair(boolean showRight, boolean showLeft) {
      if (showRight) {
         drawNodeLabel(eventTable[currentNode][1], true);
      }

      if (showLeft) {
         drawNodeLabel(eventTable[currentNode][2], false);
      }

   }

   /**
    * Label id 10 draws nothing. Anchors 40 and 36 are Graphics BOTTOM|RIGHT and BOTTOM|LEFT, so
    * labels sit on the bottom edge of the 176x220 screen.
    */
   private static void drawNodeLabel(int label, boolean right) {
      int x = 0;
      int anchor = 0;
      if (label != 10) {
         if (right) {
            x = 174;
            anchor = 40;
         } else {
            x = 1;
            anchor = 36;
         }

         uiSprites[1].frame = 0;
         drawTextSprite(label, 1, x, 220, anchor);
      }
   }

   private static void drawFrame(boolean full) {
      gfx.setColor(0);
      fillClippedRect(0, 0, 176, 220);
      gfx.drawImage(iconImage, 0, 0, 0);
      if (full) {
         gfx.drawImage(buttonImage, 0, 5, 0);
         // Anchor 40 is BOTTOM|RIGHT, so the badge's bottom-right corner lands at the icon image's
         // width and height.
         gfx.drawImage(badgeImage, iconImage.getWidth(), iconImage.getHeight(), 40);
         if (extraImage != null) {
            // Anchor 33 is BOTTOM|HCENTER, which centres the optional image on the bottom edge.
            gfx.drawImage(extraImage, 88, 220, 33);
         }
      }

   }

   private static void drawMenuBackground(int y) {
      gfx.setColor(0);
      fillClippedRect(0, 0, 176, 220);
      gfx.drawImage(fontImage, 0, y, 0);
   }

   private static void drawPauseScreen() {
      setClip(0, 0, 176, 220);
      gfx.setColor(0);
      fillClippedRect(0, 0, 176, 220);
      drawMenuBackground(98);
      sprites[40].paint(gfx, 0, 0, 200, 0);
      sprites[41].paint(gfx, 0, 88, 0, 0);
      sprites[41].paint(gfx, 1, 88, 220, 0);
      sprites[41].paint(gfx, 3, 88, 220, 0);
   }

   private static void setTouchPos(int x, int y) {
      cursorX2 = x;
      cursorY = y;
   }

   private static void setDragPos(int x, int y) {
      cursorX2 = x;
      cursorY = y;
   }

   /**
    * Option 0 flips eventFlag and reapplies sound volume; option 1 flips battleFlag. Either needs
    * key 5 or 13 pressed. Any other option never toggles, and the return value reports whether a
    * flip happened.
    */
   private static boolean toggleByButton(int option) throws Exception {
      boolean toggled = false;
      if (option == 0) {
         if (buttonStates[5] >= 0 && buttonStates[13] >= 0) {
            return toggled;
         }

         eventFlag = !eventFlag;
         applySoundVolume();
      } else {
         if (option != 1 || buttonStates[5] >= 0 && buttonStates[13] >= 0) {
            return toggled;
         }

         battleFlag = !battleFlag;
      }

      toggled = true;
      return toggled;
   }

   /**
    * Must be paired with restoreGraphics. A second call before restoring would overwrite the saved
    * screen Graphics with the back buffer's.
    */
   private static void swapToBackBuffer() {
      nullGraphics = gfx;
      gfx = backGraphics;
   }

   private static void restoreGraphics() {
      gfx = nullGraphics;
      nullGraphics = null;
   }

   private static void drawBackground() {
      gfx.drawImage(backImage, 0, 0, 0);
   }

   /**
    * Needs count of at least 1 and itemPositions holding at least count entries. With shuffle, the
    * chosen item gets offset 0 and the others get 30, 60 and so on in randomly chosen free slots.
    * Without shuffle, all offsets are 0, slideEdge is 176 and slideTimer is 0, so drawRouletteItem
    * draws nothing.
    */
   private static void initRoulette(int count, boolean shuffle) {
      slideTimer = 6144;
      itemCount = count;
      confirmFlag = DataReader.nextRandom(0, 2) == 0;
      selectedItem = -1;
      int edge;
      if (shuffle) {
         slideTimer = 6144;
         itemCount = count;
         confirmFlag = DataReader.nextRandom(0, 2) == 0;
         selectedItem = DataReader.nextRandom(0, count);

         for(int i = 0; i < count; ++i) {
            itemPositions[i] = -1;
         }

         itemPositions[selectedItem] = 0;

         // every other item gets a free random slot, 30 apart from the last one
         for(int i = 1; i < count; ++i) {
            int slot = DataReader.nextRandom(0, count);
            // Linear probing with wrap-around finds the next free slot, which always exists
            // because fewer than count slots are filled.
            while(itemPositions[slot] >= 0) {
               slot = (slot + 1) % count;
            }

            itemPositions[slot] = 30 * i;
         }

         edge = 0;
      } else {
         slideTimer = 0;
         itemCount = count;
         confirmFlag = true;
         selectedItem = 0;

         for(int i = 0; i < count; ++i) {
            itemPositions[i] = 0;
         }

         edge = 176;
      }

      slideEdge = edge;
   }

   private static void drawRouletteItem(int item, int y) {
      if (slideTimer > 0) {
         // Items trail each other by their 30-pixel offset differences; with confirmFlag set, x is
         // mirrored so they enter from the right edge.
         int x = slideEdge - itemPositions[item];
         if (confirmFlag) {
            x = 176 - x;
         }

         // Clips to a 50x20 box centred on the item so only its own cell is painted.
         setClip(x - 25, y - 10, 50, 20);
         sprites[44].paint(gfx, item == selectedItem ? 1 : 0, x, y, confirmFlag ? 1 : 0);
      }
   }

   private static void setRouletteClip(int item, int y, int height) {
      int x;
      int width;
      if (confirmFlag) {
         // The visible width is the item's distance behind the slide edge, anchored at the right
         // edge when mirrored and at the left edge otherwise.
         width = slideEdge - itemPositions[item];
         x = 176 - width;
      } else {
         x = 0;
         width = slideEdge - itemPositions[item];
      }

      gfx.setClip(x, y, width, height);
   }

   /**
    * If no item is chosen yet, picks one and returns false without moving. Otherwise slideEdge
    * grows linearly to 176 + 30 * itemCount as slideTimer falls to 0. With itemCount 3 and step
    * 2048, slideEdge goes 88, 177, 266, and the third call returns true.
    */
   private static boolean spinRoulette(int step) {
      if (selectedItem == -1) {
         selectedItem = DataReader.nextRandom(0, itemCount);
         return false;
      } else {
         slideTimer -= step;
         if (slideTimer <= 0) {
            slideTimer = 0;
         }

         slideEdge = (176 + itemCount * 30) * (6144 - slideTimer) / 6144;
         return slideTimer == 0;
      }
   }

   private static void drawBadgeA(int x, int y) {
      // The animation phase is totalTime modulo 512 over a period of 512, so it repeats every 512
      // units of totalTime.
      Actor.drawSprite(sprites[41], 2, x, y, (int)(totalTime & 511L), 512);
   }

   private static void drawTickerFrame(int x, int y, boolean first, int anchor) {
      int sequence = first ? 0 : 1;
      int frames = sprites[41].animFrames(sequence);
      // animTick modulo the sequence's frame count keeps the frame index in range for either
      // sequence.
      sprites[41].paintFrame(gfx, sequence, animTick % frames, x, y, anchor);
   }

   private static void drawTickerFrameB(int x, int y, boolean first, int anchor) {
      int sequence = first ? 0 : 1;
      int frames = sprites[42].animFrames(sequence);
      sprites[42].paintFrame(gfx, sequence, animTick % frames, x, y, anchor);
   }

   private static void drawScoreBar() {
      drawNumberCentered(totalScore, 47, 0, 2, 2, 189, 20);
      uiSprites[1].frame = 0;
      // totalScore * 90 is computed in int, so the percentage is exact only while totalScore is
      // below about 23.8 million.
      int percent = totalScore * 90 / n2level[n2level.length - 1];
      if (percent > 90) {
         percent = 90;
      }

      int unlocked = 0;
      for(int i = 0; i < 28; ++i) {
         if (achievementFlags[i] == 1) {
            ++unlocked;
         }
      }

      // score gives up to 90 percent, achievements the last 10
      int progress = percent + unlocked * 10 / 28;
      // Any nonzero score shows at least 1, so a small score never reads as zero.
      if (progress == 0 && totalScore > 0) {
         progress = 1;
      }

      // The number is drawn first; its return value is subtracted from 174 to place text 26 to its
      // left.
      drawTextSprite(26, 1, 174 - drawNumberCentered(progress, 50, 0, 1, 174, 190, 24), 183, 24);
   }

   private static void drawResultPanel() {
      short[] stats = spriteStats[configBytes[0]];
      gfx.setColor(10256989);
      sprites[41].paint(gfx, 18, 88, 0, 0);
      fillClippedRect(0, 134, 176, 48);
      sprites[41].paint(gfx, 19, 88, 220, 0);
      sprites[38].paint(gfx, 3, 176, 191, 1);
      // battleCounts is built from chosenLevel and battleArray from the data block of
      // configBytes[0]; the values from battleArray count as old and those from battleCounts as
      // new.
      computeStats(battleCounts, chosenLevel);
      computeStats(battleArray, dataBlocks[configBytes[0]]);
      uiSprites[1].frame = 3;
      drawTextSprite(137, 1, 1, 135, 20);
      drawTextSprite(138, 1, 1, 150, 20);
      drawTextSprite(139, 1, 1, 165, 20);
      int oldFirst = applyStat(stats[0], 0, battleArray);
      int oldSecond = applyStat(stats[1], 1, battleArray);
      int oldThird = applyStat(stats[2], 2, battleArray);
      int newFirst = applyStat(stats[0], 0, battleCounts);
      int newSecond = applyStat(stats[1], 1, battleCounts);
      int newThird = applyStat(stats[2], 2, battleCounts);
      // 1609 metres to the mile
      if (!battleFlag) {
         // Example: 1609 becomes 1000 when battleFlag is off.
         oldFirst = oldFirst * 1000 / 1609;
         newFirst = newFirst * 1000 / 1609;
      }

      // The first stat passes new minus old, while the other two pass old minus new, so a drop in
      // those counts as positive.
      setDirection(newFirst - oldFirst);
      drawNumberCentered(newFirst, -1, 0, 1, 66, 141, 24);
      setDirection(oldSecond - newSecond);
      drawNumberCentered(newSecond, -1, 1, 1, 64, 156, 24);
      setDirection(oldThird - newThird);
      drawNumberCentered(newThird, -1, 1, 1, 64, 171, 24);
      uiSprites[1].frame = 0;
      // uiSprites[1] is reset to frame 0 first so offsets[3] comes from the same frame each time.
      int unitX = 64 + (uiSprites[1].offsets[3] - 1);
      Sprite panel = sprites[41];
      panel.paint(gfx, battleFlag ? 56 : 55, unitX + 2, 141, 0);
      panel.paint(gfx, 57, unitX, 156, 0);
      panel.paint(gfx, 57, unitX, 171, 0);
   }

   private static void drawScrollingList(boolean markEntries) {
      // Eases scrollY toward 0 by deltaMs*3/4096 of the remaining distance, capped at the whole
      // distance. With scrollY -48 and deltaMs 50, the shift step moves it to -47.
      scrollY += Math.min(Math.max(deltaMs * 3, 0), 4096) * (0 - scrollY) >> 12;
      // The extra step of 1 makes scrollY reach 0 even when the shift rounds the change down to
      // nothing. Continuing the example, -47 becomes -46.
      if (scrollY < 0) {
         scrollY = scrollY + 1;
      } else if (scrollY > 0) {
         scrollY = scrollY - 1;
      }

      int y = 88 + scrollY;
      int entry = charIndexArray[0];
      // The list is a ring of 17 entries; entry 16 always uses frame 36 and is never marked.
      int frame = entry == 16 ? 36 : monsterLevels[entry];

      // Paints backward from the cursor entry in 24-pixel steps until an entry's far end is past
      // -24, then forward from the next entry until one reaches 176. Indices wrap within 0 to 16.
      while(y + sprites[41].extent(frame, 0) > -24) {
         sprites[41].paint(gfx, frame, y, 0, 0);
         if (entry != 16 && markEntries && listState[entry] != 0) {
            drawLabelAt(frame, y);
         }

         --entry;
         y -= 24;
         if (entry < 0) {
            entry += 17;
         }

         frame = entry == 16 ? 36 : monsterLevels[entry];
      }

      y = 88 + scrollY + 24;
      entry = charIndexArray[0] + 1;
      if (entry > 16) {
         entry -= 17;
      }

      frame = entry == 16 ? 36 : monsterLevels[entry];

      while(y + sprites[41].extent(frame, 0) < 176) {
         sprites[41].paint(gfx, frame, y, 0, 0);
         if (entry != 16 && markEntries && listState[entry] != 0) {
            drawLabelAt(frame, y);
         }

         y += 24;
         ++entry;
         if (entry > 16) {
            entry -= 17;
         }

         frame = entry == 16 ? 36 : monsterLevels[entry];
      }

      sprites[38].paint(gfx, 2, 176, 191, 1);
   }

   private static void drawLabelAt(int frame, int y) {
      // Puts the marker at the entry's far end, found from the frame's extent, at a fixed 78 on
      // the other axis.
      int x = y + sprites[41].extent(frame, 0);
      drawIconAt(x, 78);
   }

   private static void drawIconAt(int x, int y) {
      Actor.drawSprite(sprites[41], 3, x, y, (int)(totalTime & 511L), 512);
   }

   private static void drawSlotBoard() {
      drawBackground();
      int slot = 0;

      // Slots are 43 pixels apart starting at x 4. There is one slot for each of the first
      // cursorByte entries.
      for(int x = 4; slot < cursorByte; x += 43) {
         int y = 24 + slot * 0;
         if (listIndex[slot] >= 0) {
            // animTick & 1 alternates between two frames on every tick.
            sprites[41].paintFrame(gfx, 5, animTick & 1, x, y, 0);
            sprites[41].paint(gfx, 51, x, y, 0);
         } else if (listState[slot] != -1) {
            drawBadgeA(x + 21, y);
         }

         ++slot;
      }

   }

   private static void drawItemAt(int item, byte[] look, int x, int y, int anchor) {
      Sprite sprite = sprites[activeSlots[item]];
      // An item is unlocked once currentScore reaches column 1 of its itemDefs row.
      boolean unlocked = currentScore >= itemDefs[item][1];
      int overlayY = sprite.origin(0, 0) + y;
      // The overlay sits at the sprite's extent from x: to the right when anchor bit 0 is clear,
      // to the left when it is set.
      int overlayX = (anchor & 1) == 0 ? x + sprite.extent(0, 0) : x - sprite.extent(0, 0);
      if (itemDefs[item][5] >= 0) {
         Sprite badge = sprites[9];
         if (unlocked) {
            badge.frame = look[2];
         } else {
            // Locked items show the badge's last frame instead of the frame from look[2].
            badge.frame = badge.frameCount - 1;
         }

         badge.paint(gfx, itemDefs[item][5], overlayX, overlayY, anchor);
         sprite = sprites[activeSlots[item]];
      }

      if (unlocked) {
         sprite.frame = look[0];
         sprite.paint(gfx, 0, x, y, anchor);
         // look[1] stores the detail frame plus one, so 0 means no detail overlay.
         if (look[1] == 0) {
            return;
         }

         Sprite detail = sprites[paletteIndex[item]];
         detail.frame = look[1] - 1;
         detail.paint(gfx, 8, overlayX, overlayY, anchor);
      } else {
         // The frame index equal to the span count is used for the locked look.
         sprite.frame = itemSpans[item].length;
         sprite.paint(gfx, 0, x, y, anchor);
      }
   }

   private static boolean isDisabled() {
      return false;
   }

   private static void clearItemImages(int item) {
      Sprite sprite = sprites[activeSlots[item]];
      if (sprite.cache != null) {
         // The loop runs to length inclusive, so the locked-look frame used by drawItemAt is
         // cleared too.
         for(int i = 0; i <= itemSpans[item].length; ++i) {
            if (sprite.cache[i] != null) {
               sprite.cache[i][0] = null;
            }
         }

      }
   }
}
