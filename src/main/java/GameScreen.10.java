/*
 * Runs a canvas game screen from static state. The screen has a particle field drifting down
 * between two y bounds, a band of sprite frames scrolling sideways, a two-row menu, title and
 * message screens with a slider bar, and a stage loop that steps through phases. handleMenu and
 * runStage both draw static content into a back buffer once when needsRedraw is set. On every tick
 * after that, they draw the background and then the animated layers. initScroller sets the band
 * state that scrollBand moves and drawScroller reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[][] menuItems = new int[][]{{38, 54, 57, 1}, {39, 55, 58, 10}, {40, 56, 59, 17}};
    static final int[] levelOrder = new int[]{1, 5, 3, 4, 2, 6, 7};
    static final int[] scoreLevels = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[] bonusScores = new int[]{8000, 4000, 2000};
    static final int[] bonusAmounts = new int[]{5000, 10000, 25000};
    static final int[] bonusOrder = new int[]{1, 7, 4, 2};
    static final int[][] keyMap2 = new int[][]{{85, -1, 0}, {86, 2, 1}, {87, 4, 3}, {88, 6, 5}, {89, 8, 7}, {90, 10, 9}, {91, 12, 11}, {92, 15, 14}, {93, -1, 13}};
    static Image bgImage3 = null;
    static Graphics gfx = null;
    static byte[] buttonStates;
    static long elapsedTime;
    static boolean running = false;
    static int animTick = 0;
    static long totalTime = 0L;
    static byte phase;
    static boolean needsRedraw;
    static boolean gameOver;
    static boolean fastMode;
    static boolean firstEntry;
    static int deltaMs;
    static Graphics nullGraphics = null;
    static int levelIndex;
    static int animTimer;
    static Image overlayImage;
    static int imageWidth;
    static int scrollY;
    static int[] highlights;
    static int[] mpArray;
    static byte[] dataBuffer;
    static int[] charIndexArray;
    static byte[] configBytes;
    static boolean compactMode;
    static int cursorX2;
    static int cursorY;
    static boolean battleFlag;
    static Sprite[] sprites;
    static Sprite[] uiSprites;
    static byte[] mapDataD;
    static byte[] mapDataE;
    static Sprite currentSprite;

    //_Particle buffer for move animation background. 每粒移动背景粒子
    static int moveIndex = 0;
    /**
     * Slot that the next spawned particle takes, wrapping modulo 26.
     */
    static int moveCount = 0;
    /**
     * Remaining spawn budget; once it reaches zero, existing particles keep moving but no new ones
     * spawn.
     */
    static int moveTarget;
    static int[] moveX;
    static int[] moveY;
    static int[] moveW;
    static int[] moveH;
    static int[] ages;
    static int[] cycles;
    static int startX;
    static int endX;
    static int scale;
    static int stepH;
    static int stepTimer;
    static int stepState;
    static int[] reserveList;

    private static void resetParticles(int startx, int endx, int mpTarget) {
        moveIndex = 0;
        moveCount = 0;
        moveTarget = mpTarget;
        startX = startx;
        endX = endx;
        // This is fixed-point drift per 4096 units of age: the band height times 4096 / 20480,
        // which is height/5. For example, bounds 0..220 give 220*4096/20480 = 176.
        scale = (endX - startX << 12) / 20480;

        // A slot counts as inactive while its y is at or below endX, so this frees all 26 slots.
        for(int i = 0; i < 26; ++i) {
            moveY[i] = endX;
        }

    }

    private static void updateParticles(int dt) {
        if (moveTarget > 0) {
            moveIndex -= dt;
            moveTarget -= dt;
            // A spawn waits until the countdown runs out and the slot at moveCount is free. Until
            // then moveIndex stays at or below zero, so the spawn is retried on every tick.
            if (moveIndex <= 0 && moveY[moveCount] >= endX) {
                moveX[moveCount] = DataReader.range(0, 176);
                moveY[moveCount] = startX;
                ages[moveCount] = 0;
                moveIndex = 819;
                moveCount = (moveCount + 1) % 26;
            }
        }

        for(int i = 0; i < 26; ++i) {
            if (moveY[i] < endX) {
                ages[i] += dt;
                if (ages[i] > cycles[i]) {
                    moveX[i] += moveW[i];
                    // When a cycle ends, x moves by the full sway and y by the drift built up over
                    // the whole cycle. Because age then restarts at 0, drawing continues from the
                    // same spot.
                    moveY[i] += scale * cycles[i] >> 12;
                    cycles[i] = DataReader.range(4096, 12288);
                    ages[i] = 0;
                    moveW[i] = DataReader.range(17, 88);
                    // Clears the lowest bit, so the sway width is even.
                    moveW[i] &= -2;
                    moveH[i] = DataReader.range(14, 31);
                    // Particles right of the centre (88 of 176) sway leftward.
                    if (moveX[i] > 88) {
                        moveW[i] = -moveW[i];
                    }
                }
            }
        }

    }

    private static void drawParticles() {
        setClip(0, startX, 176, endX - startX);

        for(int i = 0; i < 26; ++i) {
            if (moveY[i] < endX) {
                // Cycle progress scaled to 0..1024. For example, age 2048 of cycle 4096 gives
                // (2048<<12)/4096 = 2048, then 1024*2048>>12 = 512.
                int t = 1024 * ((ages[i] << 12) / cycles[i]) >> 12;
                // Sway takes the fraction (4096 - table value)/2 of moveW, in 12-bit fixed point.
                // The y below adds a bob read from the table at 512 - t, plus the linear drift
                // scale*age.
                int x = moveX[i] + ((4096 - DataReader.sinTable[t & 2047] >> 1) * moveW[i] >> 12);
                int y = moveY[i] + (DataReader.sinTable[512 - t & 2047] * Math.abs(moveH[i]) >> 12) + (scale * ages[i] >> 12);
                int frame = ages[i];
                // For particles swaying right, the animation frame counts down, so the sprite
                // animation plays reversed.
                if (moveW[i] > 0) {
                    frame = cycles[i] - frame;
                }

                Actor.draw(sprites[45], 0, x, y, frame, cycles[i]);
            }
        }

    }

    private static void initScroller() {
        stepH = 0;
        reserveList = new int[4];
        stepState = 12;
        // measure fills reserveList with the frame's extents, and entry 2 minus entry 0 is its
        // width. Starting at minus that width puts the first frame just off the left edge, with
        // all 12 entries drawn.
        sprites[43].measure(reserveList, uiLayout[stepH][4], 0, 0, 0);
        stepTimer = reserveList[0] - reserveList[2];
    }

    private static void scrollBand(int dt) {
        // Ticks longer than 819 are skipped, so a stall does not jump the band.
        if (dt <= 819) {
            stepTimer += 30 * dt >> 12;
            // When the leading gap grows past 10 pixels, the previous layout entry is put in
            // front. It wraps over 12 entries, and the offset moves left by that entry's width
            // plus the 10-pixel gap, so the band scrolls right.
            if (stepTimer > 10) {
                --stepH;
                if (stepH < 0) {
                    stepH += 12;
                }

                sprites[43].measure(reserveList, uiLayout[stepH][4], 0, 0, 0);
                stepTimer -= reserveList[2] - reserveList[0] + 10;
                if (stepState < 12) {
                    ++stepState;
                }

            }
        }
    }

    private static void drawScroller() {
        int x = stepTimer;
        int i = stepH;

        // Draws at most stepState entries and stops once x passes the 176-pixel width. Each frame
        // is shifted by its left extent so the spacing matches scrollBand's arithmetic.
        for(int j = stepState; j > 0 && x < 176; --j) {
            int frame = uiLayout[i][4];
            sprites[43].measure(reserveList, frame, 0, 0, 0);
            sprites[43].paint(gfx, frame, x - reserveList[0], 181, 0);
            x += reserveList[2] - reserveList[0] + 10;
            i = (i + 1) % 12;
        }

    }

    private static boolean handleMenu(int sceneId) {
        if (needsRedraw) {
            // Selection resets to the first row on each redraw, and rows sit 17 pixels apart (109
            // and 126).
            charIndexArray[sceneId] = 0;
            needsRedraw = false;
            swapToBackBuffer();
            setClip(0, 0, 176, 220);
            setTouchPos(68, 109 + charIndexArray[sceneId] * 17);
            drawFrame(true);
            drawTextSprite(105, 0, 36, 60, 6);
            drawTextSprite(103, 0, 68, 109, 6);
            drawTextSprite(104, 0, 68, 126, 6);
            drawNodeLabel(108, false);
            drawNodeLabel(110, true);
            restoreGraphics();
            setClip(0, 0, 176, 220);
        }

        setDragPos(68, 109 + charIndexArray[sceneId] * 17);
        drawBackground();
        drawTickerFrameB(cursorX2, cursorY, true, 0);
        scrollBand(deltaMs);
        drawScroller();
        // A negative state on button 14 leaves the menu with the selection reset and returns true.
        if (buttonStates[14] < 0) {
            charIndexArray[sceneId] = 0;
            return true;
        } else {
            return updateCursor(sceneId, 2, 1, 2, true);
        }
    }

    private static void loadCurrentSprite() throws Exception {
        // A negative config value falls back to sprite 38, which is also the first menu row's
        // sprite.
        int id = configBytes[4] >= 0 ? menuItems[configBytes[4]][0] : 38;
        // Reuses an already-loaded sprite instead of loading it again.
        currentSprite = sprites != null && sprites[id] != null ? sprites[id] : loadSprite(id, true, 0, -1);
    }

    private static void drawTitleScreen() {
        setClip(0, 0, 176, 220);
        gfx.setColor(0);
        fillClippedRect(0, 0, 176, 220);
        currentSprite.paint(gfx, 0, 0, 220, 0);
        if (mapDataE != null) {
            uiSprites[1].frame = 0;
            drawTextFontAlt(mapDataE, 1, 166, 110, 10);
        }

        drawSlider(88, 50);
    }

    private static void drawMessageScreen() {
        setClip(0, 0, 176, 220);
        drawFrame(false);
        currentSprite.paint(gfx, 0, 0, 220, 0);
        uiSprites[1].frame = 0;
        drawTextFontAlt(mapDataD, 1, 166, 118, 10);
        drawSlider(88, 50);
    }

    private static void drawSlider(int cx, int y) {
        // The bar is centred on cx, 50 wide and 2 tall, with a one-pixel black outline and its
        // label centred above it.
        cx -= 25;
        --y;
        gfx.setColor(0);
        gfx.drawRect(cx - 1, y - 1, 50 + 1, 2 + 1);
        gfx.setColor(4737096);
        fillClippedRect(cx, y, 50, 2);
        uiSprites[0].frame = 0;
        drawTextFont(dataBuffer, 0, cx + 25, y - 1 - 2, 33);
    }

    private static void drawMeter(int cx, int y, int value, int max) {
        cx -= 25;
        --y;
        if (value > 0) {
            gfx.setColor(16711680);
            // Fills the bar area used by drawSlider. The width is value*100/max/2, at most 50 when
            // value equals max; for example, 3 of 4 gives 300/4 = 75, then 37. max must be
            // nonzero.
            fillClippedRect(cx, y, value * 100 / max / 2, 2);
        }

    }

    private static void loadTitleText() {
        // Picks one text resource at random from the 78..84 range and wraps it to 106 pixels.
        mapDataE = wrapText(DataReader.readBytes(DataReader.range(78, 84)), 1, 106);
    }

    private static void runStage(int len, int dt) {
        if (needsRedraw) {
            if (firstEntry) {
                // Particles are reset only on first entry, with a spawn budget of 81920 units of
                // dt.
                resetParticles(0, 220, 81920);
            }

            swapToBackBuffer();
            setClip(0, 0, 176, 220);
            drawFrame(true);
            uiSprites[1].frame = 0;
            drawTextFontAlt(wrapText(DataReader.readBytes(len), 1, 134), 1, 85, 122, 3);
            restoreGraphics();
            needsRedraw = false;
        }

        setClip(0, 0, 176, 220);
        drawBackground();
        // blinking prompt
        if (phase == 0 && (totalTime & 511L) <= 255L) {
            uiSprites[1].frame = 0;
            drawTextSprite(0, 1, 67, 207, 33);
        }

        drawParticles();
        // Particles are drawn in every phase but move only while waiting for input.
        if (phase == 0) {
            updateParticles(dt);
        }

        if (phase == 0) {
            // A release moves to phase 1. Saving and the state change then happen on later ticks,
            // one step per tick.
            if (hasPendingRelease()) {
                phase = 1;
            }

        } else if (phase == 1) {
            saveOrLoadRecords(true);
            phase = 2;
        } else {
            setState(compactMode ? 15 : 20);
        }
    }

    private static void updatePending() {
        // Set whenever levelIndex is nonzero.
        battleFlag = levelIndex != 0;
    }
}
