/*
 * A J2ME GameCanvas that keeps all game and level state in static fields and draws it through the
 * one shared Graphics in gr. unloadLevel drops a level's data so it can be collected and reloads
 * the base resource tables. A screen shake moves the drawing origin through translateTo. setClip
 * and clipRect subtract that offset, so clip boxes stay in screen coordinates. drawFrame draws the
 * transition, ending, finished or in-race screen; in a race it repaints HUD parts from dirtyFlags
 * bits on a six-frame rotation, then the progress bar, the speed needle and any timed message.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 主游戏屏幕类
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] geid = { 10, 12, 11 };
    static final int[] lgid = { 1, 5, 3, 4, 2, 6, 7 };
    static final int[] cpunid = { 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 72, 73, 74, 75, 76 };
    static final int[] lmscore = { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000,
            140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000,
            500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
    static final int[][] ready2 = { { 38, 54, 57, 1 }, { 39, 55, 58, 10 },
            { 40, 56, 59, 17 } };
    static final int[][] pairTable = {
            { 85, -1, 0 },
            { 86, 2, 1 },
            { 87, 4, 3 },
            { 88, 6, 5 },
            { 89, 8, 7 },
            { 90, 10, 9 },
            { 91, 12, 11 },
            { 92, 15, 14 },
            { 93, -1, 13 },
    };

    final static int[] levelWav = {
            1, 7, 4, 2
    };
    /**
     * Shared by every drawing helper and by translateTo, which call methods on it, so it must be
     * assigned before any shake or drawing call.
     */
    static Graphics gr = null;
    static long timeStamp;
    static byte[] keyPressed;
    static byte[] signatureData;
    static boolean wtou = false;
    static long levelStartTime;
    static boolean stateFlag = false;
    static int frame = 0;
    static long elapsedTime = 0L;
    static int menuIndex;
    static int menuTop;
    static int menuCount;
    static boolean fullRedraw;
    static int frameDelta;
    static boolean ready;
    static byte[] configBytes;
    static int gameMode;
    static int currentRace;
    static boolean useMetric;
    static int comboCount;
    static int score;
    static int displayLevel;
    static int messageId;
    static int distance;
    static int dirtyFlags;
    static int barMid;
    static int barStart;
    static int barEnd;
    static int prevBarStart;
    static int prevBarEnd;
    static int needleAngle;
    static int needleX;
    static int needleY;
    static int prevNeedleAngle;
    static Image bgPanelDimmed;
    static byte[][] textHandles;
    static Image[][] furnitureImages;
    static int[][] skyBoxes;
    static int messageTimer;
    static Image bufferImg;
    static Graphics bufferGfx;
    static int[] itemIds;
    static int[] itemCounts;
    static boolean[] itemFlags;
    static int pipCount;
    static Sprite[] uiSprites;
    static Sprite hudSprite;
    static Sprite menuSprite;
    static Sprite ch_map;
    static int cupIndex;
    static int endScroll;
    static int finishScroll;
    static boolean finished;
    static byte[] endingText;
    static int[] colorTable;
    static Image furnitureSprite;
    static Image serviceIcon;
    static int topColor;
    static Image[][] tileImages;
    static int bottomColor;
    static short[] trackPoints;
    static int[] mechPalette;
    static int[] mechVariant;
    static byte[] mechFlags;
    static int currentTrack;
    static byte[] tileFlags;
    static short[][][] tileLayers;
    static short[][] tileMap;
    static int[] objectTypes;
    static int[][] objectData;
    static byte[] objectFlags;
    static short[][] pathLeft;
    static short[][] pathRight;
    static int[] sceneryX;
    static int[] sceneryY;
    static byte[] sceneryKinds;
    static short[] sceneryStart;
    static short[] sceneryEnd;
    static byte[] sceneryFlags;
    static int[] segStart;
    static int[] segEnd;
    static int[] segCurve;
    static int[] segHill;
    static int[] segWidth;
    static int[] segSide;
    static int[] segColor;
    static int[] segObject;
    static int[] segPos;
    static int[] segLength;
    static int[] segTotal;
    static short[] segAngles;
    static Actor[][] segActors;
    static short[] laneIds;
    static Actor[][] laneActors;
    static int[] eventPos;
    static int[] eventType;
    static int[] eventValue;
    static int[] markerPos;
    static short[] markerX;
    static short[] markerY;
    static int[] splitTimes;
    static int[] lapTimes;
    static int[] bestTimes;
    static Actor player;
    static Actor ch_arrow;
    static Actor ch_monster;
    static Actor ch_hd;
    static Actor ch_thought;
    static Actor ch_cannon;
    static Actor[] otherActors;
    static int missionIndex;
    static boolean inTransition;
    static int transitionPos;
    static int maxLevel;
    static int tick;
    /**
     * Scratch text buffer: drawFrame calls formatNumber with it in place and then reads bytes mx1
     * to mx2 of it as the distance text and its highlight range.
     */
    static final byte[] boost = new byte[30];
    static int mx1 = 0;
    static int mx2 = 0;
    /**
     * Full length of the current shake; updateShake divides by it, so the strength fades as
     * screenShakeDuration counts down.
     */
    static int screenShakeLength;
    static int screenShakeDuration;
    static int screenShakeAmp;
    static int screenShakeAmp2;
    /**
     * Sign of the offset, +1 or -1, flipped on every update so the screen swings back and forth.
     */
    static int screenShakeDir;
    /**
     * Shake strength: startShake compares it to choose between shakes, and updateShake multiplies
     * it into the offset.
     */
    static int screenShakeInterval;
    /**
     * Offset now applied to gr; translateTo keeps it equal to gr's real translation, and the clip
     * helpers subtract it.
     */
    static int translateX = 0;
    static int translateY = 0;

    /**
     * Sets level data to null so it can be collected; nested arrays are cleared element by element
     * and actors get release() first. Resource table 2 + configBytes[5] and tables 5 to 8 are
     * reloaded, so configBytes needs at least six entries. Exceptions from Resources pass straight
     * to the caller.
     */
    private static void unloadLevel() throws Exception {
        colorTable = null;
        bgPanelDimmed = null;
        Resources.setFlag(0);
        Resources.setMode(0);
        Resources.loadTable(2 + configBytes[5]);
        Resources.loadTable(5);
        Resources.loadTable(6);
        Resources.loadTable(7);
        Resources.loadTable(8);
        segStart = null;
        segEnd = null;
        segCurve = null;
        segHill = null;
        segWidth = null;
        segSide = null;
        segColor = null;
        segObject = null;
        segPos = null;
        segLength = null;
        segTotal = null;
        segAngles = null;
        laneIds = null;
        // 清理Actor及其相关数据
        if (segActors != null) {
            // The inner arrays are nulled one by one before the outer array is dropped.
            for (int i = 0; i < segActors.length; i++) {
                segActors[i] = null;
            }
            segActors = null;
        }
        if (laneActors != null) {
            for (int i = 0; i < laneActors.length; i++) {
                laneActors[i] = null;
            }
            laneActors = null;
        }
        eventPos = null;
        eventType = null;
        eventValue = null;
        furnitureSprite = null;
        serviceIcon = null;
        mechPalette = null;
        mechVariant = null;
        mechFlags = null;
        markerPos = null;
        markerX = null;
        markerY = null;
        sceneryX = null;
        sceneryY = null;
        trackPoints = null;
        if (pathLeft != null) {
            for (int i = 0; i < pathLeft.length; i++) {
                pathLeft[i] = null;
            }
            pathLeft = null;
        }
        if (pathRight != null) {
            for (int i = 0; i < pathRight.length; i++) {
                pathRight[i] = null;
            }
            pathRight = null;
        }
        sceneryKinds = null;
        sceneryStart = null;
        sceneryEnd = null;
        sceneryFlags = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int j = 0; j < tileImages[i].length; j++) {
                        tileImages[i][j] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        tileFlags = null;
        tileMap = null;
        if (tileLayers != null) {
            for (int i = 0; i < tileLayers.length; i++) {
                if (tileLayers[i] != null) {
                    for (int j = 0; j < tileLayers[i].length; j++) {
                        tileLayers[i][j] = null;
                    }
                    tileLayers[i] = null;
                }
            }
            tileLayers = null;
        }
        splitTimes = null;
        lapTimes = null;
        bestTimes = null;
        Actor.pipSprite = null;
        Actor.slotSprite = null;
        Actor.tokenSprite = null;
        Actor.labelSprite = null;
        Actor.iconSprite = null;
        Actor.fillSprite = null;
        Actor.bgSprite = null;
        Actor.hudSprite = null;
        hudSprite = null;
        ch_map = null;
        // 清理Actor对象
        if (player != null) {
            // Each named actor is released before its field is nulled, and a null field is
            // skipped.
            player.release();
            player = null;
        }
        if (ch_cannon != null) {
            ch_cannon.release();
            ch_cannon = null;
        }
        if (ch_hd != null) {
            ch_hd.release();
            ch_hd = null;
        }
        if (ch_monster != null) {
            ch_monster.release();
            ch_monster = null;
        }
        if (ch_arrow != null) {
            ch_arrow.release();
            ch_arrow = null;
        }
        if (ch_thought != null) {
            ch_thought.release();
            ch_thought = null;
        }
        if (otherActors != null) {
            for (int i = 0; i < otherActors.length; i++) {
                if (otherActors[i] != null) {
                    otherActors[i].release();
                    otherActors[i] = null;
                }
            }
            otherActors = null;
        }
        // Per-frame data held in Actor's static field is dropped here too, because it outlives any
        // single actor.
        if (Actor.frameData != null) {
            for (int i = 0; i < Actor.frameData.length; i++) {
                Actor.frameData[i] = null;
            }
            Actor.frameData = null;
        }
        // 清理其他资源
        itemIds = null;
        itemCounts = null;
        itemFlags = null;
        if (textHandles != null) {
            for (int i = 0; i < textHandles.length; i++) {
                textHandles[i] = null;
            }
            textHandles = null;
        }
        if (furnitureImages != null) {
            for (int i = 0; i < furnitureImages.length; i++) {
                furnitureImages[i] = null;
            }
            furnitureImages = null;
        }
        if (skyBoxes != null) {
            for (int i = 0; i < skyBoxes.length; i++) {
                skyBoxes[i] = null;
            }
            skyBoxes = null;
        }
        menuSprite = null;
        // 清理帧缓冲
        bufferImg = null;
        bufferGfx = null;
        Actor.mapTiles = null;
        Actor.mapAttrs = null;
        Resources.clearTables();
        // 清理其他资源句柄
        for (int i = 0; i < 46; i++) {
            if (i != 42) {
                clearSprite(i);
            }
        }
        // 清理最终数据
        objectTypes = null;
        objectFlags = null;
        objectData = null;
        endingText = null;
        Actor.tables = null;
        releaseSprites();
        // 强制垃圾回收
        System.gc();
    }

    /**
     * 启动屏幕震动效果
     * 
     * @param duration 震动持续时间
     * @param AmpDir   水平方向幅度系数
     * @param AmpEle   垂直方向幅度系数
     * @param interval 震动强度 (判定用)
     */
    static void startShake(int duration, int AmpDir, int AmpEle, int interval) {
        // 仅当震动未激活，或者新震动强度不低于当前强度时才启动
        if (screenShakeDuration <= 0 || screenShakeInterval <= interval) {
            // Example: while a shake of strength 3 runs, a call with strength 2 is ignored; a call
            // with 3 or more replaces it, restarts the countdown at the new full length and resets
            // the swing direction to +1.
            screenShakeLength = duration;
            screenShakeAmp = AmpDir;
            screenShakeAmp2 = AmpEle;
            screenShakeInterval = interval;
            screenShakeDir = 1;
            screenShakeDuration = duration;
        }
    }

    /** 停止屏幕震动 */
    private static void stopShake() {
        // Stops the countdown and puts the drawing origin back, so no offset stays in effect.
        screenShakeDuration = 0;
        translateTo(0, 0); // 重置平移
    }

    /** 更新屏幕震动动画状态 */
    private static void updateShake(int l) throws Exception {
        // While finished or in a transition, the countdown pauses and no offset is applied, so the
        // shake goes on afterwards.
        if (finished) {
            return;
        }
        if (inTransition) {
            return;
        }
        // Offset equals amplitude × strength × remaining / length. Example: length 1000, remaining
        // 500, strength 4 gives factor (500·4 << 12)/1000 = 8192; amplitude 3 then gives (3·8192
        // >> 12) = 6 pixels.
        if (screenShakeDuration > 0) {
            // 计算当前帧衰减系数
            int factor = (screenShakeDuration * screenShakeInterval << 12) / screenShakeLength;
            // 计算当前偏移量
            translateTo((screenShakeAmp * factor >> 12) * screenShakeDir,
                    (screenShakeAmp2 * factor >> 12) * screenShakeDir);
            screenShakeDir = -screenShakeDir; // 反向晃动
            // l is the time since the last update; a large step can end the shake at once.
            screenShakeDuration -= l; // 倒计时
            // When the countdown runs out, the origin is reset so the last swing does not stay on
            // screen.
            if (screenShakeDuration <= 0) {
                translateTo(0, 0);
                return;
            }
        }
    }

    /**
     * 设置绘图偏移（平移）
     * 
     * @param x 目标X坐标
     * @param y 目标Y坐标
     */
    private static void translateTo(int x, int y) {
        // 相对移动
        gr.translate(x - translateX, y - translateY);
        // 更新当前偏移记录
        translateX = x;
        // Both fields must be updated together with the relative gr.translate call. Otherwise
        // later moves and clip boxes would be off by the old offset.
        translateY = y;
    }

    /** 重置裁剪区域为主游戏互动区 */
    private static void resetClip() {
        // 0, 44 是游戏区域的左上角坐标
        // 176, 152 是游戏区域的宽和高
        setClip(0, 44, 176, 152);
    }

    /**
     * 设置裁剪区域
     * 
     * @param x 裁剪区域X
     * @param y 裁剪区域Y
     * @param z 裁剪区域宽
     * @param e 裁剪区域高
     */
    private static void setClip(int x, int y, int z, int e) {
        // 减去平移偏移量以确保裁剪框位置正确
        gr.setClip(x - translateX, y - translateY, z, e);
    }

    /**
     * Intersects the current clip instead of replacing it. Example: with translateX 4, screen x 10
     * is passed as 6, which lands at 10 again once the translation is applied.
     */
    private static void clipRect(int x, int y, int z, int e) {
        gr.clipRect(x - translateX, y - translateY, z, e);
    }

    /**
     * Draws one frame. Only one of the transition, end-scroll or finished screens is drawn, in
     * that order of priority; otherwise the in-race HUD is redrawn.
     */
    private static void drawFrame() throws Exception {

        // Cancels any shake offset first, so the HUD, bars and needle below are drawn at fixed
        // screen places.
        translateTo(0, 0);

        if (inTransition) {
            drawBackground(transitionPos, 14336, 56);
            return;
        }

        if (endScroll > 0) {
            drawEndScroll();
            return;
        }

        if (finished) {
            if (ch_hd.visible) {
                drawBackground(finishScroll, 12288, -1);
            } else {
                setClip(0, 0, 176, 220);
                drawMessage(Resources.readEntry(messageId), 198, 17);
            }

            // Setting the old bar range to 0 to 4096 makes drawMarkers repaint the whole progress
            // bar, not just the changed ends.
            prevBarEnd = 4096;
            prevBarStart = 0;

            drawMarkers();
            return;
        }

        // 每帧只刷新一部分区域，按帧轮换
        int i = 1 << frame % 6;

        setClip(0, 0, 176, 220);
        // A full redraw sets bit 64 in the rotation mask. Every group mask below contains 64, so
        // all groups may draw this frame.
        if (fullRedraw) {
            prevBarEnd = 4096;
            prevBarStart = 0;
            i |= 64;
            gr.setColor(topColor);
            fillClippedRect(0, 0, 176, 44);
            gr.setColor(bottomColor);
            fillClippedRect(0, 196, 176, 24);
            gr.setColor(16777215);
            gr.drawLine(0, 23, 176, 23);
            gr.setColor(2128330);
            gr.drawLine(0, 22, 176, 22);
            hudSprite.draw(gr, 9, 88, 0, 0);
            hudSprite.draw(gr, gameMode == 1 ? 3 : 4, 88, 0, 0);
            if (gameMode != 1 && gameMode != 3) {
                hudSprite.draw(gr, 5, 88, 0, 0);
            }
            hudSprite.draw(gr, 31, 88, 220, 0);
            hudSprite.draw(gr, useMetric ? 35 : 34, 88, 220, 0);
            drawFooter();
            // Marks level, mission or cup icon, track number, score, status strip and position as
            // dirty: bits 8, 16, 32, 64, 128 and 65536.
            dirtyFlags |= 0x100f8;

            if (gameMode != 3 && gameMode != 1) {
                dirtyFlags |= 4;
            }
            if (displayLevel > 0) {
                dirtyFlags |= 1;
            }
        }
        // Rotation: i has bit frame % 6. Masks 65, 66, 68, 72, 80 and 96 test bits 0 to 5, so each
        // group draws on one frame in six. Example: frame 7 gives i = 2, so only the mask-66 group
        // runs.
        if (dirtyFlags != 0) {
            gr.setColor(topColor);
            if ((i & 66) != 0) {
                if ((dirtyFlags & 2) != 0) {
                    hudSprite.draw(gr, 5, 88, 0, 0);
                    // ANDing with a negative value clears one bit: -3 is ~2, so only bit 2 is
                    // removed.
                    dirtyFlags &= -3;
                }
                if ((dirtyFlags & 4) != 0) {
                    // The gauge grows to 68 pixels at comboCount 250; 125 gives 34. A zero width
                    // skips drawing, and the clip is restored afterwards.
                    int s = (comboCount * 68) / 250;
                    if (s > 0) {
                        setClip(107, 0, s, 44);
                        hudSprite.draw(gr, 6, 88, 0, 0);
                        setClip(0, 0, 176, 220);
                    }
                    dirtyFlags &= -5;
                }
            }

            // Level frames are 0-based, so player.level is clamped to 1..maxLevel and then 1 is
            // subtracted.
            if ((dirtyFlags & 8) != 0 && (i & 68) != 0) {
                // 绘制等级
                hudSprite.draw(gr, 0 + Math.min(Math.max(player.level, 1), maxLevel) - 1, 88, 0, 0);

                dirtyFlags &= -9;
            }
            if ((dirtyFlags & 16) != 0 && (i & 72) != 0) {
                int s = 0;
                fillClippedRect(1, 0, 25, 19);

                // Cup mode (2) shows frame 55 + cupIndex; other modes show 18 + missionIndex.
                if (gameMode == 2) {
                    s = 55;
                    s += cupIndex;
                } else {
                    s = 18;
                    s += missionIndex;
                }

                hudSprite.draw(gr, s, 88, 0, 0);

                dirtyFlags &= -17;
            }
            if ((dirtyFlags & 32) != 0 && (i & 72) != 0) {
                // currentRace is treated as 1-based in mode 2; currentTrack is used as it is.
                int s = gameMode == 2 ? (currentRace - 1) : currentTrack;
                fillClippedRect(43, 1, 12, 9);

                hudSprite.draw(gr, 10 + s, 88, 0, 0);

                dirtyFlags &= -33;
            }
            if ((dirtyFlags & 64) != 0 && (i & 80) != 0) {
                // 清除区域并重绘数字
                fillClippedRect(122, 0, 52, 9);

                drawNumberCentered(score, 83, 0, 2, 174, 0, 24);

                dirtyFlags &= -65;
            }
            if ((dirtyFlags & 512) != 0) {
                hudSprite.draw(gr, 26, 88, 0, 0);
                dirtyFlags &= -513;
            }
            if ((dirtyFlags & 1024) != 0) {
                fillClippedRect(0, 24, 50, 20);
                dirtyFlags &= -1025;
            }
            // Modes 1 and 3 clear the whole strip width. Other modes start at x 50 and leave the
            // left 50 pixels, which bit 1024 clears on its own.
            if ((i & 65) != 0) {
                if ((dirtyFlags & 128) != 0) {
                    int s = 50, y = 24, z = 176 - 50;
                    if (gameMode == 3 || gameMode == 1) {
                        s = 0;
                        z = 176;
                    }

                    fillClippedRect(s, y, z, 20);
                    dirtyFlags &= -129;
                }

                if ((dirtyFlags & 1) != 0) {

                    // The text is centred on x 109 from the width found by setBytes. Outside modes
                    // 1 and 3 it never starts left of 50. Example: width 80 gives 69; width 150
                    // gives 34, which becomes 50.
                    if (messageId != -1) {
                        byte[] bs2 = Resources.readEntry(messageId);
                        uiSprites[0].setBytes(bs2, 0, bs2.length);
                        int da = (Sprite.textWidth);
                        int px = 109 - (da >> 1);
                        if (gameMode == 3 || gameMode == 1) {

                        } else if (px < 50) {
                            px = 50;
                        }
                        // Message 35 adds a distance after the text. When useMetric is false, the
                        // value is scaled by 1000/914, so 1000 becomes 1094. The start moves left
                        // by half the number's width to keep both parts centred. The highlight is
                        // reset to -1 so later text is drawn plainly.
                        if (messageId == 35) {
                            int sae = distance;
                            // 非公制时换算单位
                            if (!useMetric)
                                sae = (sae * 1000) / 914;
                            formatNumber(sae, useMetric ? 81 : 82, 0);
                            uiSprites[0].setBytes(boost, mx1, mx2);
                            px -= Sprite.textWidth >> 1;
                            Sprite.highlightStart = mx1;
                            Sprite.highlightEnd = mx2;
                            drawTextOutline(boost, 0, px + da - 30, 30, 20);
                            Sprite.highlightStart = -1;
                            Sprite.highlightEnd = -1;
                        }

                        drawTextSprite(messageId, 0, px, 26, 20);

                        // Up to three pips are drawn 6 pixels apart, starting 20 pixels left of
                        // the message's right end.
                        if (messageId != 35) {
                            int n = px + da;
                            int cnt = Math.min(pipCount, 3);
                            for (int a = 0; a < cnt; a++) {
                                Actor.pipSprite.draw(gr, 16, n - 20, 27, 0);
                                n += 6;
                            }
                        }
                    }

                    dirtyFlags &= -2;
                }
            }
            // Redraws the position number on a grey box, after passing it through scaleByMode.
            if ((dirtyFlags & 65536) != 0 && (i & 96) != 0) {
                gr.setColor(0x606060);
                fillClippedRect(149, 203, 22, 9);

                drawNumberCentered(scaleByMode(player.position), -1, 0, 0, 171, 203, 24);

                dirtyFlags &= -65537;
            }
            if ((dirtyFlags & 131072) != 0) {
                hudSprite.draw(gr, 33, 88, 220, 0);
                dirtyFlags &= -131073;
            }
            if ((dirtyFlags & 262144) != 0) {
                hudSprite.draw(gr, 32, 88, 220, 0);
                dirtyFlags &= -262145;
            }
        }

        // Drawn after the HUD. drawBar leaves the clip on its last bar slice, so the full clip is
        // restored next.
        drawMarkers();

        setClip(0, 0, 176, 220);

        // 指针：先用黑色擦除旧位置，再用白色画新位置
        int w = 132 + (((Resources.sineTable[needleAngle & 2047] * 11)) >> 12);
        // The end point is 11 pixels from the pivot (132, 217); the table values are scaled by
        // 4096, hence >> 12. The second index is offset by a quarter of the 2048-step table.
        int h = 217 + (((Resources.sineTable[(512 - needleAngle) & 2047] * 11)) >> 12);

        // The old needle is erased by drawing over its saved end in black. This only works if
        // needleX and needleY still match what is on screen.
        gr.setColor(0);
        gr.drawLine(132, 217, needleX, needleY);

        gr.setColor(16777215);
        gr.drawLine(132, 217, w, h);

        needleX = w;
        needleY = h;
        prevNeedleAngle = needleAngle;

        // With a full gauge (250), the combo frame switches between 7 and 8 every 8 ticks, so it
        // blinks.
        if (gameMode != 3 && gameMode != 1 && comboCount == 250) {
            int n = 7;
            if (((tick >> 3) & 1) != 0) {
                n = 8;
            }
            hudSprite.draw(gr, n, 88, 0, 0);
        }

        // The message stays up until frameDelta has been subtracted enough times to bring the
        // timer to zero or below.
        if (messageTimer > 0) {
            messageTimer -= frameDelta;
            drawAt(19, 76);
        }
    }

    /**
     * Moves needleAngle toward a target of 1024 plus up to 768, set by how far player.position has
     * got between the thresholds at Actor.segment - 1 and Actor.segment. The two thresholds must
     * differ, since their difference is the divisor, and segment must be at least 1.
     */
    private static void updateAngle(int deltaTime) {

        // 转速控制
        int ct = 1024;
        int prev = player.thresholds[Actor.segment - 1];
        int next = player.thresholds[Actor.segment];
        int factor = ((player.position - prev) * 512) / (next - prev);

        // Example: thresholds 100 and 300 with position 200 give factor 256, so the target is
        // 1280; past the upper threshold the factor stops at 768.
        if (factor > 768) {
            factor = 768;
        } else if (factor < (0)) {
            factor = (0);
        }

        ct += factor;
        // deltaTime × 5, held between 0 and 4096, is the blend weight out of 4096. Example:
        // deltaTime 400 gives 2000, which moves the needle about halfway to the target.
        deltaTime *= 5;
        deltaTime = Math.min(deltaTime, 4096);
        deltaTime = Math.max(deltaTime, 0);
        ct = prevNeedleAngle + (deltaTime * (((ct & 2047) - prevNeedleAngle)) >> 12);
        // Adds 0 or 16 depending on tick bit 4, which makes the needle jitter slightly.
        ct += (tick & 16);
        needleAngle = ct;
    }

    /**
     * Draws a scrolling map by progress s toward end value ct, with message entry i, or no text
     * when i is -1. Example with ct 14336: s 13000 scrolls frames 0 and 1 by 1336; s 1000 scrolls
     * frames 2 and 3 by 1048. s 5000 shows fixed frames 8 and 14 plus frame 4 at (14336 - 5000 -
     * 2048) % 10240 = 7288.
     */
    private static void drawBackground(int s, int ct, int i) {
        setClip(0, 0, 176, 220);
        drawMessage(i == -1 ? null : Resources.readEntry(i), 208, 3);
        if (s > ct + (-2048)) {
            Actor.drawScrolled(ch_map, 0, 88, 0, ct - s, 2048);
            Actor.drawScrolled(ch_map, 1, 88, 220, ct - s, 2048);
        } else if (s < 2048) {
            Actor.drawScrolled(ch_map, 2, 88, 0, 2048 - s, 2048);
            Actor.drawScrolled(ch_map, 3, 88, 220, 2048 - s, 2048);
        } else {
            ch_map.draw(gr, 8, 88, 0, 0);
            ch_map.draw(gr, 14, 88, 220, 0);
            Actor.drawScrolled(ch_map, 4, 88, 0, (ct - s - 2048) % 10240, 10240);
        }
    }

    /**
     * The text and frame 8 are drawn only when endScroll is 16384 or on a full redraw. Frame 9 and
     * the looping frame 4 are drawn on every call, with 4 scrolled by (16384 - endScroll) % 10240.
     */
    private static void drawEndScroll() {
        setClip(0, 0, 176, 220);

        if (endScroll == 16384 || fullRedraw) {
            drawMessage(endingText, 205, 3);
            ch_map.draw(gr, 8, 88, 0, 0);
        }

        ch_map.draw(gr, 9, 88, 0, 0);
        Actor.drawScrolled(ch_map, 4, 88, (0), (16384 - endScroll) % 10240, 10240);
    }

    /**
     * Blacks out the top 44 and bottom 28 pixel bands and redraws the footer. With s null, only
     * the text is skipped; the bands and footer are still drawn. Text is wrapped to 166 pixels and
     * centred on x 88.
     */
    private static void drawMessage(byte[] s, int pt, int x) {

        gr.setColor(0);
        fillClippedRect(0, 0, 176, 44);
        fillClippedRect(0, 192, 176, 28);

        if (s != null) {
            drawTextFont(wrapText(s, 0, 166), 0, 88, pt - 5, x);
        }
        drawFooter();
    }

    /**
     * Maps bar units 0..4096 onto 101 pixels starting at x 12, then clips to the span so only that
     * slice of frame i shows. Example: s 1024 and e 2048 give a clip at x 37, width 25. Nothing is
     * drawn when e ≤ s.
     */
    private static void drawBar(int s, int e, int i) {
        if (e > s) {
            int x = (s * 101) >> 12;
            int r = (e * 101) >> 12;

            setClip(x + 12, 211, r - x, 7);
            hudSprite.draw(gr, i, 88, 220, 0);
        }
    }

    private static void drawMarkers() {
        // The middle spans use frame 29 or 30 by tick parity, so they blink. Frame 28 repaints the
        // part left of the new start and frame 27 the part right of the new end. The saved ends
        // let the next call repaint only what changed.
        int n2 = (tick & 1) == 0 ? 29 : 30;
        drawBar(prevBarStart, barStart, 28);
        drawBar(barStart, barMid, n2);
        drawBar(barMid, barEnd, n2);
        drawBar(barEnd, prevBarEnd, 27);

        prevBarEnd = barEnd;
        prevBarStart = barStart;
    }

    private static int drawPanel(int e, int s, int a, int i) {
        int n = 17 * (e + 1) + 15;
        int m = (220 - n + 20);
        m /= 2;

        gr.setColor(s);
        fillClippedRect(5, m, 166, n);
        gr.setColor(16777215);
        gr.drawRect(5, m, 165, n - 1);

        gr.drawLine(5, m + n - 17 - 4, 170, m + n - 17 - 4);
        if (a >= 0) {
            drawTextSprite(a, 0, 169, m + n - 8 - 11, 10);
        }
        if (i >= 0) {
            drawTextSprite(i, 0, 7, m + n - 8 - 11, 6);
        }

        return m;
    }

    /**
     * Fills row i of a panel whose top is m, 18 pixels tall at m + 17i - 1. It calls gr.fillRect
     * directly, so it does not subtract the shake offset.
     */
    private static void drawRow(int m, int i, int s) {
        gr.setColor(s);
        gr.fillRect(10, m + i * 17 - 1, 156, 18);
        gr.setColor(0);
        gr.drawRect(10, m + i * 17 - 1, 155, 17);
    }

    /**
     * Footer art, frame 36, anchored at the screen's bottom-right corner (176, 220).
     */
    private static void drawFooter() {
        hudSprite.draw(gr, 36, 176, 220, 0);
    }
}
