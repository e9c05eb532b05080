/*
 * Shared static game state plus drawing, text, save and reward helpers for a MIDP canvas. Sprite
 * frames are first flattened by rasterizeFrame into per-slot ARGB arrays in framePixels with their
 * size and origin in frameBounds. drawScaledFrame and setFrameAlpha then read those slots, so a
 * slot must be rasterized before either is used. Numbers are formatted right-aligned into
 * dirBytes, and the window hintIndex..hintCount is handed to the font sprites through
 * Sprite.textStart/textEnd. Game progress is packed into one fixed 391-byte record store record
 * and unpacked again by the same method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] levelOrder = {1, 5, 3, 4, 2, 6, 7};
    static final int[] scoreLevels = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000,
                                     180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000,
                                     450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000,
                                     850000, 900000, 950000, 1000000};
    static final int[] bonusScores = {8000, 4000, 2000};
    static final int[][] keyMap = {
        {32,51,46,72}, {33,52,50,75}, {34,53,47,73}, {35,54,48,74}, {36,55,49,76}
    };
    /**
     * Target for every draw helper below; it starts null, so it must be assigned before any of
     * them runs.
     */
    static Graphics gfx = null;
    static long elapsedTime;
    /**
     * Time step subtracted from each active effect timer on every drawEffects call.
     */
    static int deltaMs;
    static int levelIndex;
    /**
     * Six bytes saved at record offset 7; when byte 4 is zero, adjustFrameOffsets adds 20 to its
     * inputs.
     */
    static byte[] configBytes;
    static int gameMode;
    static int[] attrArray;
    /**
     * Rows of at least 16 bytes; twelve of them are saved, and storeRow/loadRow move single rows
     * to and from chosenLevel.
     */
    static byte[][] dataBlocks;
    static byte[] chosenLevel;
    static boolean battleFlag;
    static boolean eventFlag;
    static int difficulty;
    static int transitionCount;
    static int totalScore;
    static int[] bestScores;
    static byte[] achievementFlags;
    static int coins;
    static int flagMaskB;
    static byte[] carSelection;
    static short[] equipShorts;
    static int cameraX;
    static int bonusTime;
    static int energyLevel;
    static int dirtyFlags2;
    static Sprite[] sprites;
    /**
     * Scratch ARGB buffer shared by rasterizeFrame (one part at a time, stride = part width) and
     * drawScaledFrame (whole scaled frame, stride = scaled width), so it must hold the larger of
     * the two.
     */
    static int[] pixelBuffer;
    static byte[][] frameBounds;
    static int[][] framePixels;
    /**
     * Effect slot bookkeeping; spawnEffect wraps effectIndex back to 0 when it reaches 1, so with
     * the shown code only slot 0 is ever written or drawn.
     */
    static int effectIndex;
    static int[] effectIds;
    static int[] effectTimers;
    static boolean[] effectLoop;
    static int bonusAccum;
    static int bonusScale;
    static int bonusCount;
    static Sprite[] uiSprites;
    static Sprite actorA;
    static int expNext;
    static Actor player;
    static Actor bonusBanner;
    static boolean freezeMode;
    static int freezeX;
    /**
     * Output buffer for formatNumber; text is built from the last byte leftwards, and only
     * hintIndex up to hintCount holds the current result.
     */
    static final byte[] dirBytes = new byte[30];
    static int hintIndex = 0;
    static int hintCount = 0;
    /**
     * Set for the whole duration of a saveOrLoadRecords call and cleared in its finally block.
     */
    static boolean hintFlag = false;
    /**
     * Reward amounts picked by tierIdx in addReward, so tierIdx must stay within 0..15.
     */
    static final int[] expSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000,
                                  5000, 10000, 15000, 20000, 30000, 50000};

    /**
     * Copies the 16-byte working row chosenLevel into one dataBlocks row; loadRow below does the
     * reverse.
     */
    private static void storeRow(int row) {
        for (int i = 0; i < 16; i++) {
            dataBlocks[row][i] = chosenLevel[i];
        }
    }

    private static void loadRow(int row) {
        for (int i = 0; i < 16; i++) {
            chosenLevel[i] = dataBlocks[row][i];
        }
    }

    /**
     * The +20 changes the caller's vals array in place, so passing the same array twice adds 40.
     * All four stats use mode 0, then stat2 uses mode 2 and stat1 mode 1, all against the adjusted
     * vals.
     */
    private static void adjustFrameOffsets(Actor self, int[] vals) {
        if (configBytes[4] == 0) {
            for (int i = 0; i < vals.length; i++) {
                vals[i] += 20;
            }
        }
        for (int i = 0; i < 4; i++) {
            self.stats[i] = applyStat(self.stats[i], 0, vals);
        }
        self.stat2 = applyStat(self.stat2, 2, vals);
        self.stat1 = applyStat(self.stat1, 1, vals);
    }

    // Renders all parts of a sprite frame into one ARGB buffer stored in the given slot
    private static void rasterizeFrame(int slot, int spriteIdx, int frameIdx) {
        Sprite sprite = sprites[spriteIdx];
        int[] bounds = new int[4];
        // bounds comes back as min x, min y, max x, max y of the frame, so the differences below
        // give the output size and the minimum corner becomes the origin.
        sprite.computeBounds(bounds, frameIdx, 0, 0, 0);
        int originX = bounds[0];
        int originY = bounds[1];
        int outW = bounds[2] - bounds[0];
        int outH = bounds[3] - bounds[1];
        // Requests a collection before allocating the output array, whose size is outW * outH
        // ints.
        System.gc();
        int[] out = new int[outW * outH];
        byte partCount = sprite.frameCounts[frameIdx];
        // Each part takes four bytes in frameData (part index, x, y, flags), hence the start index
        // times 4.
        int dataOffset = sprite.frameStart[frameIdx] << 2;

        for (int p = 0; p < partCount; p++) {
            byte partIdx = sprite.frameData[dataOffset++];
            // Part positions are shifted by the frame origin so they index directly into out,
            // whose top-left is (originX, originY).
            int dx = sprite.frameData[dataOffset++] - originX;
            int dy = sprite.frameData[dataOffset++] - originY;
            byte flags = sprite.frameData[dataOffset++];
            byte pw = sprite.widths[partIdx];
            byte ph = sprite.heights[partIdx];
            boolean flipX = (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;
            int srcOff = 0;

            // Without a palette map, the cached image of the current set is copied into
            // pixelBuffer at offset 0 with stride pw; the copy loop below always reads pixelBuffer
            // from offset 0.
            if (sprite.paletteMap != null) {
                sprite.applyPalette(partIdx, 0);
            } else if (sprite.frameImages != null
                       && sprite.frameImages[sprite.currentSet] != null
                       && sprite.frameImages[sprite.currentSet][partIdx] != null) {
                copyRegionShifted(sprite.frameImages[sprite.currentSet][partIdx],
                                 pixelBuffer, 0, pw, 0, 0, pw, ph);
            }

            int rowStart, rowEnd, rowStep;
            // For a vertical flip, source rows are still read in order but written from the bottom
            // destination row upwards, so source row 0 lands on row ph - 1.
            if (flipY) {
                rowStart = ph - 1;
                rowEnd = -1;
                rowStep = -1;
            } else {
                rowStart = 0;
                rowEnd = ph;
                rowStep = 1;
            }

            for (int row = rowStart; row != rowEnd; row += rowStep) {
                int dstOff = (dy + row) * outW + dx;
                if (!flipX) {
                    for (int col = pw; col-- > 0;) {
                        // Pixels with a zero alpha byte are skipped, so later parts overlay
                        // earlier ones only where they are opaque or translucent.
                        if ((pixelBuffer[srcOff] & 0xFF000000) != 0) {
                            out[dstOff] = pixelBuffer[srcOff];
                        }
                        srcOff++;
                        dstOff++;
                    }
                } else {
                    // For a horizontal flip, srcOff jumps to the last pixel of the source row and
                    // is read backwards; the final increment puts it on the next row's start.
                    // Example: pw 4 and srcOff 0 read 3, 2, 1, 0, then srcOff becomes 4.
                    srcOff += pw - 1;
                    for (int col = 0; col < pw; col++) {
                        if ((pixelBuffer[srcOff - col] & 0xFF000000) != 0) {
                            out[dstOff] = pixelBuffer[srcOff - col];
                        }
                        dstOff++;
                    }
                    srcOff++;
                }
            }
        }

        framePixels[slot] = out;
        // Width, height and origin are stored as bytes, so they round-trip only within -128..127;
        // drawScaledFrame reads them back as signed bytes.
        frameBounds[slot] = new byte[4];
        frameBounds[slot][0] = (byte) outW;
        frameBounds[slot][1] = (byte) outH;
        frameBounds[slot][2] = (byte) originX;
        frameBounds[slot][3] = (byte) originY;
    }

    // Draws a rasterized frame scaled by scale/4096 (at most 2x), optionally flipped
    static void drawScaledFrame(int slot, int scale, int x, int y, int flags) {
        int[] src = framePixels[slot];
        if (scale > 8192) scale = 8192;
        byte fw = frameBounds[slot][0];
        byte fh = frameBounds[slot][1];
        byte oX = frameBounds[slot][2];
        byte oY = frameBounds[slot][3];
        // Sizes and origin offsets are scaled in 12-bit fixed point. Example: fw 20 at scale 6144
        // (1.5x) gives sw 30.
        int sw = (fw * scale) >> 12;
        int sh = (fh * scale) >> 12;
        int ox = (oX * scale) >> 12;
        int oy = (oY * scale) >> 12;
        int startCol = 0, colStep = 1;
        // Flips are done by reversing where output pixels are written, not by changing which
        // source pixel is sampled.
        if ((flags & 1) != 0) { startCol = sw - 1; colStep = -1; }
        int startRow = 0, rowStep = 1;
        if ((flags & 2) != 0) { startRow = sh - 1; rowStep = -1; }
        int row = startRow;
        for (int py = 0; py < sh; py++) {
            int col = startCol;
            for (int px = 0; px < sw; px++) {
                // Nearest-neighbour sampling around the centre: the output offset from the middle
                // is divided by the scale, then the source middle is added. Example: sw 30, fw 20,
                // scale 6144 gives px 0 -> 0 and px 29 -> 19; the clamps catch rounding at the
                // edges.
                int srcX = ((px - (sw >> 1)) << 12) / scale + (fw >> 1);
                int srcY = ((py - (sh >> 1)) << 12) / scale + (fh >> 1);
                if (srcX < 0) srcX = 0;
                if (srcX >= fw) srcX = fw - 1;
                if (srcY < 0) srcY = 0;
                if (srcY >= fh) srcY = fh - 1;
                pixelBuffer[col + row * sw] = src[srcX + srcY * fw];
                col += colStep;
            }
            row += rowStep;
        }
        // The scaled origin is added to the position, and processAlpha is true so the transparent
        // pixels from rasterization stay transparent.
        gfx.drawRGB(pixelBuffer, 0, sw, x + ox, y + oy, sw, sh, true);
    }

    /**
     * Replaces the alpha byte of each non-transparent pixel with the low 8 bits of alpha in the
     * stored frame itself. Pixels set to alpha 0 are skipped by later calls, so a fade to 0 cannot
     * be reversed without rasterizing again.
     */
    private static void setFrameAlpha(int slot, int alpha) {
        int[] pixels = framePixels[slot];
        int len = pixels.length;
        alpha &= 0xFF;
        for (int i = len - 1; i >= 0; i--) {
            if ((pixels[i] & 0xFF000000) != 0) {
                pixels[i] = alpha << 24 | pixels[i] & 0xFFFFFF;
            }
        }
    }

    /**
     * Clips the rectangle against the current clip before filling. Example: clip x 0..176 with x
     * -10, w 30 gives x 0, w 20. A rectangle wholly outside returns without drawing; one ending
     * exactly at the clip start passes the test with its size cut to 0.
     */
    private static void fillClippedRect(int x, int y, int w, int h) {
        int clipX = gfx.getClipX();
        int clipR = clipX + gfx.getClipWidth();
        int clipY = gfx.getClipY();
        int clipB = clipY + gfx.getClipHeight();
        if (x >= clipR || x + w < clipX || y >= clipB || y + h < clipY) return;
        if (x < clipX) { int d = clipX - x; x += d; w -= d; }
        if (x + w >= clipR) { w -= x + w - clipR; }
        if (y < clipY) { int d = clipY - y; y += d; h -= d; }
        if (y + h >= clipB) { h -= y + h - clipB; }
        gfx.fillRect(x, y, w, h);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Writes the number right-aligned into dirBytes, followed by an optional text resource
    private static void formatNumber(int value, int prefix, int decimalPos) {
        int digits = 0;
        boolean negative = false;
        // The sign is written last, in front of the digits, and only if the buffer still has room.
        if (value < 0) {
            value = -value;
            negative = true;
        }
        // The buffer is filled from its last byte leftwards, so the resource text ends up after
        // the number, separated by one space.
        int pos = dirBytes.length - 1;
        if (prefix >= 0) {
            byte[] prefixData = DataReader.readData(prefix);
            int prefixLen = prefixData.length;
            pos -= prefixLen;
            System.arraycopy(prefixData, 0, dirBytes, pos + 1, prefixLen);
            dirBytes[pos--] = 32;
        }
        // Digits go on past the value's own up to the one before the point, so 5 with one
        // decimal place reads "0.5".
        do {
            digits++;
            dirBytes[pos--] = (byte) (value % 10 + 48);
            value /= 10;
            if (decimalPos == digits) {
                dirBytes[pos--] = 46;
            }
            // For resources 47 and 83 only, a space goes in after every third digit when more
            // digits follow. Example: 1234567 reads "1 234 567". A decimalPos of 0 or less never
            // writes a point.
            if (value > 0 && (prefix == 47 || prefix == 83)) {
                if (digits % 3 == 0) {
                    dirBytes[pos--] = 32;
                }
            }
        } while (pos >= 0 && (value > 0 || digits <= decimalPos));
        if (negative && pos >= 0) {
            dirBytes[pos--] = 45;
        }
        // hintIndex is the first written byte, and hintCount the exclusive end, always 30.
        hintIndex = pos + 1;
        hintCount = dirBytes.length;
    }

    /**
     * Limits the font draw to the formatted window through Sprite.textStart/textEnd, then resets
     * both to -1 so later text calls draw whole arrays. The return value is Sprite.advance as it
     * stands after the draw.
     */
    private static int drawNumberWidth(int value, int prefix, int decimalPos, int font, int x, int y, int align) {
        formatNumber(value, prefix, decimalPos);
        Sprite.textStart = hintIndex;
        Sprite.textEnd = hintCount;
        drawTextFont(dirBytes, font, x, y, align);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return Sprite.advance;
    }

    /**
     * Same windowing as drawNumberWidth, but drawn through drawTextOutline.
     */
    private static int drawNumberCentered(int value, int prefix, int decimalPos, int font, int x, int y, int align) {
        formatNumber(value, prefix, decimalPos);
        Sprite.textStart = hintIndex;
        Sprite.textEnd = hintCount;
        drawTextOutline(dirBytes, font, x, y, align);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return Sprite.advance;
    }

    // Returns the position where a line starting at start has to be broken to fit maxWidth
    private static int findLineBreak(byte[] text, int font, int start, int maxWidth) {
        int width = 0;
        int pos = start;
        int len = text.length;
        boolean inWord = true;
        int lastSpace = pos;
        int wordStart = pos;
        // Whole words are measured once a space or the end is reached, and each space between
        // words adds spacing[3]. lastSpace starts at start, so a first word that alone overflows
        // returns start.
        while (width < maxWidth) {
            if (pos == len || text[pos] == 10) {
                if (inWord) {
                    uiSprites[font].measureText(text, wordStart, pos);
                    width += Sprite.advance;
                }
                // At the end of the text or a newline, the position itself is returned if
                // everything fitted; otherwise the break falls back to the last space. Example:
                // maxWidth 50, "ab cd", ab 20, space 4, cd 40 gives 64, so 2 is returned.
                if (width < maxWidth) {
                    return pos;
                }
                return lastSpace;
            }
            if (inWord) {
                if (text[pos] == 32) {
                    uiSprites[font].measureText(text, wordStart, pos);
                    width += Sprite.advance;
                    if (width >= maxWidth) {
                        return lastSpace;
                    }
                    // lastSpace records the first space after a word that still fitted, which is
                    // where wrapText will put the newline.
                    lastSpace = pos;
                    inWord = false;
                } else {
                    pos++;
                }
            } else {
                if (text[pos] == 32) {
                    width += uiSprites[font].spacing[3];
                    pos++;
                } else {
                    wordStart = pos;
                    inWord = true;
                }
            }
        }
        return lastSpace;
    }

    /**
     * Measures on the original text but writes newlines into a copy, so inserted breaks never
     * change the measurement of later lines.
     */
    private static byte[] wrapText(byte[] text, int font, int maxWidth) {
        int pos = 0;
        int len = text.length;
        byte[] result = new byte[len];
        System.arraycopy(text, 0, result, 0, len);
        while (pos < len) {
            int breakPos = findLineBreak(text, font, pos, maxWidth);
            // A break equal to pos, other than at an empty line's newline, means no space fitted,
            // so the rest stays on one line.
            if (breakPos == pos && text[pos] != 10) {
                breakPos = len;
            }
            // A break at len is the end of the text and writes nothing; a break on an existing
            // newline rewrites the same byte.
            if (breakPos < len) {
                result[breakPos] = 10;
            }
            // The next line starts just after the break character.
            pos = breakPos + 1;
        }
        return result;
    }

    /**
     * The resource variants load the text bytes by id through DataReader and pass them to the
     * byte-array draw helpers.
     */
    private static void drawTextSprite(int resource, int font, int x, int y, int opts) {
        drawTextFont(DataReader.readData(resource), font, x, y, opts);
    }

    private static void drawTextFont(byte[] text, int font, int x, int y, int opts) {
        uiSprites[font].drawText(gfx, text, x, y, opts);
    }

    private static void drawTextFontAlt(byte[] text, int font, int x, int y, int opts) {
        uiSprites[font].drawTextAlt(gfx, text, x, y, opts);
    }

    private static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static void drawTextOutlineRes(int resource, int font, int x, int y, int opts) {
        drawTextOutline(DataReader.readData(resource), font, x, y, opts);
    }

    private static void drawTextOutline(byte[] text, int font, int x, int y, int opts) {
        uiSprites[font].drawOutline(gfx, text, x, y, opts);
    }

    private static void drawTextBold(byte[] text, int font, int x, int y, int opts) {
        uiSprites[font].drawBold(gfx, text, x, y, opts);
    }

    // Writes the game state to the record store when save is true, otherwise reads it back
    private static boolean saveOrLoadRecords(boolean save) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        hintFlag = true;
        try {
            // Record layout: byte 0 is a marker; 1 level, 2 and 3 flags, 4 difficulty, 6
            // transitionCount; 7-12 configBytes; 13-19 carSelection; 20-21 coins; 22 flagMaskB;
            // 23-54 sixteen shorts; 55-58 totalScore; 59-250 twelve 16-byte rows; 251-362 28 best
            // scores; 363-390 28 achievement flags.
            byte[] buf = new byte[391];
            rs = RecordStore.openRecordStore("Asphalt3", true);
            // The enumeration serves only to find the first record id, so the store is treated as
            // holding a single record.
            re = rs.enumerateRecords(null, null, false);
            if (save) {
                buf[0] = 33;
                // Single-byte values survive only within -128..127 and are sign-extended when read
                // back.
                buf[1] = (byte) levelIndex;
                buf[2] = (byte)(battleFlag ? 1 : 0);
                buf[4] = (byte) difficulty;
                buf[3] = (byte)(eventFlag ? 1 : 0);
                buf[6] = (byte) transitionCount;
                System.arraycopy(configBytes, 0, buf, 7, 6);
                System.arraycopy(carSelection, 0, buf, 13, 7);
                System.arraycopy(carSelection, 0, buf, 13, 7);
                // Multi-byte values are written big-endian, high byte first.
                buf[20] = (byte)(coins >>> 8);
                buf[21] = (byte)(coins & 0xFF);
                buf[22] = (byte) flagMaskB;
                for (int i = 0; i < 16; i++) {
                    buf[23 + 2 * i] = (byte)(equipShorts[i] >>> 8);
                    buf[23 + i * 2 + 1] = (byte)(equipShorts[i] & 0xFF);
                }
                buf[55] = (byte)(totalScore >>> 24);
                buf[56] = (byte)(totalScore >>> 16);
                buf[57] = (byte)(totalScore >>> 8);
                buf[58] = (byte)(totalScore & 0xFF);
                for (int i = 0; i < 12; i++) {
                    System.arraycopy(dataBlocks[i], 0, buf, 59 + i * 16, 16);
                }
                for (int i = 0; i < 28; i++) {
                    buf[251 + (i << 2)] = (byte)(bestScores[i] >>> 24);
                    buf[251 + (i << 2) + 1] = (byte)(bestScores[i] >>> 16);
                    buf[251 + (i << 2) + 2] = (byte)(bestScores[i] >>> 8);
                    buf[251 + (i << 2) + 3] = (byte)(bestScores[i] & 0xFF);
                }
                System.arraycopy(achievementFlags, 0, buf, 363, 28);
                // Overwrites the first existing record, or adds one when the store is empty.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), buf, 0, buf.length);
                    return true;
                } else {
                    rs.addRecord(buf, 0, buf.length);
                    return true;
                }
            } else {
                try {
                    // An empty store makes nextRecordId throw InvalidRecordIDException; the
                    // enumeration is then reset and the method ends with false. A record whose
                    // marker differs leaves all state untouched but still returns true.
                    byte[] data = rs.getRecord(re.nextRecordId());
                    if (data[0] == 33) {
                        levelIndex = data[1];
                        battleFlag = data[2] != 0;
                        eventFlag = data[3] != 0;
                        difficulty = data[4];
                        transitionCount = data[6];
                        System.arraycopy(data, 7, configBytes, 0, 6);
                        System.arraycopy(data, 13, carSelection, 0, 7);
                        // coins is read back through a short cast, so a stored value above 32767
                        // comes back negative.
                        coins = (short)((data[20] & 255) << 8 | data[21] & 255);
                        flagMaskB = data[22];
                        for (int i = 0; i < 16; i++) {
                            equipShorts[i] = (short)((data[23 + 2 * i] & 255) << 8
                                                   | data[23 + 2 * i + 1] & 255);
                        }
                        // Each byte is masked with 255 to undo sign extension before shifting.
                        totalScore = (data[55] & 255) << 24
                                   | (data[56] & 255) << 16
                                   | (data[57] & 255) << 8
                                   | (data[58] & 255);
                        for (int i = 0; i < 12; i++) {
                            for (int j = 0; j < 16; j++) {
                                dataBlocks[i][j] = data[59 + i * 16 + j];
                            }
                        }
                        for (int i = 0; i < 28; i++) {
                            bestScores[i] = (data[251 + (i << 2)] & 255) << 24
                                           | (data[251 + (i << 2) + 1] & 255) << 16
                                           | (data[251 + (i << 2) + 2] & 255) << 8
                                           | data[251 + (i << 2) + 3] & 255;
                        }
                        System.arraycopy(data, 363, achievementFlags, 0, 28);
                    }
                    return true;
                } catch (InvalidRecordIDException irie) {
                    re.reset();
                }
            }
        } catch (RecordStoreException rse) {
            int code = 0;
            return false;
        } finally {
            // Runs before every return in the try, so the enumeration is destroyed and the store
            // closed on success and on failure alike.
            if (re != null) re.destroy();
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {}
            }
            System.gc();
            hintFlag = false;
        }
        return false;
    }

    /**
     * Runs only while freezeMode is false and sets it itself, so repeat calls do nothing until
     * freezeMode is cleared. It copies player.points into expNext before changing the player's
     * state.
     */
    static void initGame() {
        if (!freezeMode) {
            expNext = player.points;
            freezeMode = true;
            freezeX = 14336;
            Actor.breaks();
            player.state = 1;
            setState(42);
        }
    }

    private static void addReward(boolean inc, int tierIdx, int bonusToggle,
                                  int eventToggle, int rewardCategory,
                                  int achievementIdx, boolean chainBonus) {
        // tierIdx selects the amount from expSteps; the two toggles are added to cameraX and
        // energyLevel unconditionally.
        int amount = expSteps[tierIdx];
        cameraX += bonusToggle;
        energyLevel += eventToggle;
        dirtyFlags2 |= 0x80000;
        // Bit 4 of dirtyFlags2 is set for every mode except 1 and 3; bit 0x80000 is always set.
        if (gameMode != 3 && gameMode != 1) {
            dirtyFlags2 |= 4;
        }
        if (gameMode == 3 && inc) {
            // In mode 3 with inc, the amount is capped at the remaining bonusTime. Example: amount
            // 50 with bonusTime 30 removes 30, leaving 0.
            if (amount > bonusTime) amount = bonusTime;
            bonusTime -= amount;
            dirtyFlags2 |= 0x40;
            attrArray[rewardCategory] -= amount;
            if (achievementIdx < 0) return;
        } else {
            boolean shielded = bonusBanner.armored;
            // A chain bonus goes into bonusAccum and bonusCount and resets bonusScale to 8192
            // without touching bonusTime.
            if (chainBonus) {
                bonusAccum += amount;
                bonusCount++;
                bonusScale = 8192;
            } else {
                bonusTime += amount;
                // When the banner actor is armored, bonusTime gets the amount twice, and the extra
                // copy is also added to attrArray[13].
                if (shielded) {
                    bonusTime += amount;
                    attrArray[13] += amount;
                }
                dirtyFlags2 |= 0x40;
            }
            attrArray[rewardCategory] += amount;
            // A negative achievementIdx skips the counter increment in both branches.
            if (achievementIdx < 0) return;
        }
        attrArray[achievementIdx]++;
    }

    /**
     * Effect ids are offset by 37 into actorA's frames, and the timer starts at 4096. Because of
     * the wrap at 1, every call writes slot 0, replacing any running effect.
     */
    static void spawnEffect(int type, boolean looping) {
        effectIds[effectIndex] = type + 37;
        effectTimers[effectIndex] = 4096;
        effectLoop[effectIndex] = looping;
        effectIndex++;
        if (effectIndex == 1) {
            effectIndex = 0;
        }
    }

    static void drawEffects(int cx, int cy) {
        for (int i = 0; i < 1; i++) {
            if (effectTimers[i] > 0) {
                // The effect rises 0 to 30 pixels as its timer falls from 4096 to 0. Example:
                // timer 2048 gives 15.
                int yOff = (4096 - effectTimers[i]) * 30 / 4096;
                if (effectLoop[i]) {
                    // Looping effects draw frame 54 first, underneath the effect frame.
                    actorA.drawFrame(gfx, 54, cx, cy - yOff, 0);
                }
                actorA.drawFrame(gfx, effectIds[i], cx, cy - yOff, 0);
                // The timer is reduced after drawing, so the effect shows its final position once
                // and then stops when the timer reaches 0 or below.
                effectTimers[i] -= deltaMs;
            }
        }
    }

}
