/*
 * Loads one level's settings from the "/2" resource into static fields and builds tinted
 * one-pixel-high scanline images for a perspective strip. rasterizeFrame reads in a fixed order: a
 * row table, then a header of colours and sizes, then optional item, cycle, animation and effect
 * tables, and last the entity blocks with their angles, collision words and extra bytes.
 * reloadStrip copies a cached image into critArray and hands it to buildScanlineImages, which
 * samples source rows through fillScanline and mixes colours with blendColor. refreshTiles,
 * loadSprite, setSprite and clearSprite work on the shared sprites array and on doneFlags, and
 * both must be allocated before they are used.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static final int[] levelOrder = new int[] {1, 5, 3, 4, 2, 6, 7};
	static final int[][] itemTable = new int[][] {
		{0, 164, 23, 172, -80, 41},
		{1, 168, 24, 172, -58, 40},
		{2, 165, 23, 172, -52, 46},
		{3, 166, 24, 173, 8, 38},
		{4, 167, 24, 174, 11, 27},
		{5, 170, 25, 176, 34, 51},
		{6, 171, 25, 177, 67, 39}};
	static final int[][] menuItems = new int[][] {
		{38, 54, 57, 1},
		{39, 55, 58, 10},
		{40, 56, 59, 17}};

	static int gameMode;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	/**
	 * Sized to ten fixed slots plus one per cycle entry; each level load replaces both arrays and
	 * drops their old contents.
	 */
	static byte[][] frameBounds;
	static int[][] framePixels;
	/**
	 * Seven header numbers; slots 4, 5 and 6 come from shorts, and reloadStrip passes them on as
	 * divisor, near edge and far edge.
	 */
	static int[] headerValues;
	static int[] critArray;
	static Image[] cachedImages;
	static int heightFactor;
	static int heightmapShift;
	static int heightBaseline;
	static int avatarColorCount;
	static int colorSky;
	static int colorGround;
	static int colorHudFront;
	static int bottomBandColor;
	static int blendAmount;
	static int fogStart;
	static Image[][] glyphImages;
	static int colorLight;
	static int colorDark;
	static int nameX;
	static int nameY;
	static int colorGlow;
	static int colorShadow;
	static int bgColor;
	static int colorBottom;
	static byte glyphScale;
	static int stripeWidth;
	static int stripeOffset;
	static int activeBits;
	static int paletteMask;
	static int worldEntityCount;
	static int[] angleStep;
	static int[] kernelB;
	static byte[] dataA;
	/**
	 * Set to -1 when the level stores 255 here.
	 */
	static int musicId;
	static boolean pauseFlag2;
	static int frameCounter;
	static int animCount;
	static byte[] animFrameCounts;
	static short[][][] animFrames;
	static short[][] animTimings;
	static int effectCount;
	static int[] effectIds2;
	static int[][] effectColors;
	static byte[] effectBytes;
	static short[][] effectShorts;
	static short[][] effectTable;
	static int[] effectIds3;
	static int[] effectVols;
	static int effectCount2;
	static byte[] bufferA;
	static short[] graphicShorts;
	static short[] collisionTable;
	static byte[] bufferB;
	static int hudTop;
	static int hudLeft;
	static int hudRight;
	static int hudBottom;
	static int itemFlag;
	static int[] colorSet;
	static short[] itemShortsA;
	static short[] itemShortsB;
	static int colorPanelA;
	static int colorPanelB;
	static int colorPanelC;
	static int colorPanelD;
	static int accentColor;
	static int scrollSpeedY;
	static int heightScale;
	static int heightOffset;
	static int colorTextA;
	static int colorTextB;
	static int[] bonusValues;
	static int[] bonusWeights;
	static int[] bonusOffsets;
	/**
	 * Starts null and is indexed by sprite id, so it must be allocated before markVisited or
	 * refreshTiles(false) runs.
	 */
	static boolean[] doneFlags = null;

	private static void rasterizeFrame(int level, int frameBase) throws Exception {
		/*
		 *  reads the header and the tables of one level from the "/2" resource;
		 *  colours are stored as three bytes and packed into opaque ARGB
		 */
		try {
			DataReader.open("/2");
			DataReader.selectChunk(level);
			int rowsInLevel = DataReader.readByte();
			// Row records are 45 bytes each; with 5 rows and frameBase 2 this skips 97 bytes and
			// lands on byte 7 of record 2.
			DataReader.skip(45 * frameBase + 7);
			int entityBlocksBefore = DataReader.readByte();
			// Skips the rest of the row table, so the bytes read after the row count total 45 *
			// rowsInLevel; with the same example, 97 + 1 + (45 * 2 + 37 = 127) = 225 = 45 * 5.
			DataReader.skip(45 * (rowsInLevel - frameBase - 1) + 37);
			headerValues = new int[7];
			headerValues[0] = DataReader.readByte();
			headerValues[1] = DataReader.readByte();
			// Both are stored as offsets above 16, so a stored 0 gives 16.
			heightFactor = 16 + DataReader.readByte();
			heightmapShift = 16 + DataReader.readByte();
			heightBaseline = DataReader.readByte();
			avatarColorCount = DataReader.readByte();
			// Each colour is three bytes, high byte first, for example 0x12, 0x34, 0x56 packs to
			// 0xFF123456 with full alpha.
			colorSky = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorGround = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorHudFront = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			bottomBandColor = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			blendAmount = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			fogStart = DataReader.readShort();
			headerValues[2] = DataReader.readByte();
			headerValues[3] = DataReader.readByte();
			headerValues[4] = DataReader.readShort();
			headerValues[5] = DataReader.readShort();
			headerValues[6] = DataReader.readShort();
			colorLight = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorDark = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
// These three bytes are read only to move past them, so the following fields line up.
DataReader.readByte();
DataReader.readByte();
DataReader.readByte();
			nameX = DataReader.readShort();
			nameY = DataReader.readShort();
			colorGlow = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorShadow = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			byte stripeBits;
			// Bits 4 to 6 of this byte give glyphScale (0 to 7), and the low four bits give the
			// palette mask.
			glyphScale = (byte)(((stripeBits = (byte)DataReader.readByte()) & 0x70) >> 4);
			paletteMask = (byte)(stripeBits & 0xF);
			// Example: nameX 40 and glyphScale 4 give stripeWidth 20 and stripeOffset -80 / 2 + 10
			// = -30.
			stripeWidth = nameX * 2 / glyphScale;
			stripeOffset = -(stripeWidth * glyphScale) / 2 + stripeWidth / 2;
			activeBits = 0;
			// Counts the mask bits below glyphScale: mask 0b1011 with scale 4 gives 3, and with
			// scale 2 only bits 0 and 1 count, giving 2.
			for(int i = 0; i < glyphScale; i++) {
				if(((paletteMask >> i) & 1) == 1) {
					activeBits++;
				}
			}
			bgColor = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorBottom = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			musicId = DataReader.readByte();
			if(musicId == 255) {
				musicId = -1;
			}
			colorPanelA = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorPanelB = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorPanelC = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorPanelD = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			accentColor = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			heightOffset = DataReader.readShort();
			heightScale = DataReader.readShort();
			scrollSpeedY = DataReader.readShort();
			colorTextA = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			colorTextB = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
			hudTop = DataReader.readShort();
			hudLeft = DataReader.readByte();
			hudRight = DataReader.readByte();
			hudBottom = DataReader.readByte();
			itemFlag = DataReader.readByte();
			// A zero count sets the three item arrays to null rather than empty, so their readers
			// must check for null.
			if(itemFlag != 0) {
				colorSet = new int[itemFlag];
				itemShortsA = new short[itemFlag];
				itemShortsB = new short[itemFlag];
				for(int i = 0; i < itemFlag; i++) {
					colorSet[i] = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
					itemShortsA[i] = (short)DataReader.readShort();
					itemShortsB[i] = (short)DataReader.readShort();
				}
			}
			else {
				colorSet = null;
				itemShortsA = null;
				itemShortsB = null;
			}
			int cycleCount;
			// The cycle count also sizes framePixels and frameBounds below, where slots 10 and up
			// belong to these entries. A count of 0 leaves the arrays empty, not the last level's.
			if((cycleCount = DataReader.readShort()) >= 0) {
				effectIds3 = new int[cycleCount];
				effectVols = new int[cycleCount];
				effectShorts = new short[cycleCount][];
				effectTable = new short[cycleCount][];
				for(int i = 0; i < cycleCount; i++) {
					/* a stored 255 means "none" */
					int read;
					int pairFirst = (read = DataReader.readByte()) == 255 ? -1 : read;
					int pairSecond = (read = DataReader.readByte()) == 255 ? -1 : read;
					int tableFirst = (read = DataReader.readByte()) == 255 ? -1 : read;
					int tableSecond = (read = DataReader.readByte()) == 255 ? -1 : read;
					// If either value of a pair is 255 the slot stays null, and refreshTiles skips
					// null effectShorts entries.
					if(pairFirst >= 0 && pairSecond >= 0) {
						effectShorts[i] = new short[2];
						effectShorts[i][0] = (short)pairFirst;
						effectShorts[i][1] = (short)pairSecond;
					}
					if(tableFirst >= 0 && tableSecond >= 0) {
						effectTable[i] = new short[3];
						effectTable[i][0] = (short)tableFirst;
						effectTable[i][1] = (short)tableSecond;
						// The third value starts at zero on every load.
						effectTable[i][2] = 0;
					}
					effectIds3[i] = DataReader.readShort();
					effectVols[i] = DataReader.readShort();
				}
			}
			// A count of 0 or less keeps the animation arrays from the previous load; the two
			// effect tables below behave the same way.
			animCount = DataReader.readShort();
			if(animCount > 0) {
				animFrameCounts = new byte[animCount];
				animFrames = new short[animCount][][];
				animTimings = new short[animCount][];
				for(int i = 0; i < animCount; i++) {
					int timingPairs;
					// A zero pair count leaves animTimings[i] null; each pair is two shorts.
					if((timingPairs = DataReader.readByte()) > 0) {
						animTimings[i] = new short[timingPairs * 2];
						for(int j = 0; j < animTimings[i].length; j++) {
							animTimings[i][j] = (short)DataReader.readShort();
						}
					}
					animFrameCounts[i] = (byte)DataReader.readByte();
					animFrames[i] = new short[animFrameCounts[i]][];
					for(int j = 0; j < (int)animFrameCounts[i]; j++) {
						// Type 0 carries three bytes, types 1 and 3 four shorts and type 2 six
						// shorts; any other type leaves this frame slot null and reads nothing for
						// it.
						byte frameType = (byte)DataReader.readByte();
						if(frameType == 0) {
							animFrames[i][j] = new short[4];
							animFrames[i][j][0] = (short)frameType;
							animFrames[i][j][1] = (short)DataReader.readByte();
							animFrames[i][j][2] = (short)DataReader.readByte();
							animFrames[i][j][3] = (short)DataReader.readByte();
						}
						else if(frameType == 1 || frameType == 3) {
							animFrames[i][j] = new short[5];
							animFrames[i][j][0] = (short)frameType;
							animFrames[i][j][1] = (short)DataReader.readShort();
							animFrames[i][j][2] = (short)DataReader.readShort();
							animFrames[i][j][3] = (short)DataReader.readShort();
							animFrames[i][j][4] = (short)DataReader.readShort();
						}
						else if(frameType == 2) {
							animFrames[i][j] = new short[7];
							animFrames[i][j][0] = (short)frameType;
							animFrames[i][j][1] = (short)DataReader.readShort();
							animFrames[i][j][2] = (short)DataReader.readShort();
							animFrames[i][j][3] = (short)DataReader.readShort();
							animFrames[i][j][4] = (short)DataReader.readShort();
							animFrames[i][j][5] = (short)DataReader.readShort();
							animFrames[i][j][6] = (short)DataReader.readShort();
						}
					}
				}
			}
			effectCount = DataReader.readShort();
			if(effectCount > 0) {
				effectIds2 = new int[effectCount];
				effectBytes = new byte[effectCount];
				effectColors = new int[effectCount][2];
				for(int i = 0; i < effectCount; i++) {
					effectIds2[i] = DataReader.readShort();
					effectBytes[i] = (byte)DataReader.readByte();
					for(int j = 0; j < 2; j++) {
						effectColors[i][j] = 0xFF000000 | ((DataReader.readByte() << 16) | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF);
					}
				}
			}
			effectCount2 = DataReader.readShort();
			if(effectCount2 > 0) {
				bufferA = new byte[effectCount2];
				graphicShorts = new short[effectCount2];
				for(int i = 0; i < effectCount2; i++) {
					bufferA[i] = (byte)DataReader.readByte();
					graphicShorts[i] = (short)DataReader.readShort();
				}
			}
			// Eight fresh two-int slots replace any earlier ones.
			Actor.slots = new int[8][];
			for(int i = 0; i < 8; i++) {
				Actor.slots[i] = new int[2];
			}
			// One byte before the entity blocks is read and discarded.
			DataReader.readByte();
			/* skip the entity blocks that come before the wanted one */
			for(int i = 0; i < entityBlocksBefore; i++) {
				// Each earlier block is a count followed by five bytes per entity, so only the
				// count is needed to skip it.
				worldEntityCount = DataReader.readShort();
				DataReader.skip(worldEntityCount * 5);
			}
			worldEntityCount = DataReader.readShort();
			angleStep = new int[worldEntityCount];
			kernelB = new int[worldEntityCount];
			dataA = new byte[worldEntityCount];
			for(int i = 0; i < worldEntityCount; i++) {
				/* two signed 5-bit angles and a 6-bit value packed in one short */
				int packed = DataReader.readShort();
				// Bits 11 to 15 and bits 6 to 10 are sign-extended from five bits, so 31 becomes
				// -1, then scaled by 2048/360: 15 gives 30720 / 360 = 85, and -1 gives -2048 / 360
				// = -5 after truncation toward zero.
				int stepDegrees = packed >> 11 & 0x1f;
				if(stepDegrees > 15) {
					stepDegrees -= 32;
				}
				angleStep[i] = (stepDegrees << 11) / 360;
				int kernelDegrees = packed >> 6 & 0x1f;
				if(kernelDegrees > 15) {
					kernelDegrees -= 32;
				}
				kernelB[i] = (kernelDegrees << 11) / 360;
				dataA[i] = (byte)(packed & 0x3f);
			}
			collisionTable = new short[worldEntityCount];
			for(int i = 0; i < worldEntityCount; i++) {
				short collision = (short)DataReader.readShort();
				collisionTable[i] = collision;
				// Only words whose top four bits are 0100 refer to an effect: the low 11 bits
				// index bufferA, whose byte picks an effectShorts entry. In game modes 1 and 3
				// such a word becomes 0 unless that entry's mode is 1 or 2. This depends on
				// bufferA and effectShorts having been loaded above.
				if((collision & 61440) == 16384) {
					int effectIndex = bufferA[collision & 2047] & 255;
					short effectMode = effectShorts[effectIndex][1];
					if(gameMode == 1 || gameMode == 3) {
						if(effectMode != 1 && effectMode != 2) {
							collisionTable[i] = 0;
						}
					}
				}
			}
			bufferB = new byte[worldEntityCount];
			for(int i = 0; i < worldEntityCount; i++) {
				bufferB[i] = (byte)DataReader.readByte();
			}
			// Ten fixed slots plus one per cycle entry, to match rasterizeFrame(10 + i, ...).
			GameScreen.framePixels = new int[10 + cycleCount][];
			GameScreen.frameBounds = new byte[10 + cycleCount][];
			// The pause flag and frame counter are reset on every level load.
			pauseFlag2 = true;
			frameCounter = 0;
			// The bonus tables are fixed values set here, not read from the resource.
			GameScreen.bonusValues = new int[4];
			GameScreen.bonusValues[0] = 280;
			GameScreen.bonusValues[1] = 280;
			GameScreen.bonusValues[2] = 260;
			GameScreen.bonusValues[3] = 250;
			GameScreen.bonusWeights = new int[4];
			GameScreen.bonusWeights[0] = 128;
			GameScreen.bonusWeights[1] = 128;
			GameScreen.bonusWeights[2] = 120;
			GameScreen.bonusWeights[3] = 115;
			GameScreen.bonusOffsets = new int[4];
			GameScreen.bonusOffsets[0] = 0;
			GameScreen.bonusOffsets[1] = 0;
			GameScreen.bonusOffsets[2] = 10;
			GameScreen.bonusOffsets[3] = 20;
		}
		catch(Exception e) {
			// The exception is rethrown unchanged, and the finally block closes the reader on
			// success and on failure alike.
			throw e;
		}
		finally {
			DataReader.close();
		}
	}

	/**
	 * With clear true, every cycle entry that has a sprite pair is rebuilt into slot 10 + i from
	 * its sprite id and mode; a second pass then drops those sprites, and resets and releases the
	 * overlay sprites that still have frames. With clear false, it only marks the sprite ids and
	 * overlay ids in doneFlags.
	 */
	private static void refreshTiles(boolean clear) {
		for(int i = 0; i < effectShorts.length; i++) {
			if(effectShorts[i] != null) {
				short spriteId = effectShorts[i][0];
				short mode = effectShorts[i][1];
				if(clear) {
					rasterizeFrame(10 + i, spriteId, mode);
				}
				else {
					markVisited(spriteId);
				}
				short overlayId;
				if(effectTable[i] != null && (overlayId = effectTable[i][0]) >= 0 && !clear) {
					markVisited(overlayId);
				}
			}
		}
		if(clear) {
			for(int i = 0; i < effectShorts.length; i++) {
				if(effectShorts[i] != null) {
					clearSprite(effectShorts[i][0]);
				}
				Sprite sprite2;
				// The overlay check looks only at effectTable[i], so sprites[effectTable[i][0]]
				// must be non-null whenever that entry exists.
				if(effectTable[i] != null && (sprite2 = sprites[effectTable[i][0]]).frames != null) {
					sprite2.setBox(0, 0, -1, -1);
					sprite2.release();
				}
			}
		}
		// Asks the VM to collect the dropped sprites and frames.
		System.gc();
	}

	private static void reloadStrip(int index) throws Exception {
		// Copies the cached image into critArray, then frees the image before building 125 new
		// images (widths 22 to 518 in steps of 4), so glyphImages[index] needs at least 125 slots.
		copyRegionShifted(cachedImages[index], critArray, 0, 64, 0, 0, 64, 16);
		cachedImages[index] = null;
		System.gc();
		buildScanlineImages(critArray, glyphImages[index], 22, 518, colorHudFront, bottomBandColor, headerValues[5], headerValues[6], headerValues[4]);
	}

	/* Builds one-pixel-high images of growing width, tinted towards the given colours near both ends. */
	private static void buildScanlineImages(int[] source, Image[] images, int minWidth, int maxWidth, int farColor, int nearColor, int nearEdge, int farEdge, int divisor) {
		int startRow = 0;
		int imageIndex = 0;
		// blendAlpha rises from 0 at farEdge to 256 at maxWidth, and from 0 at nearEdge to 256 at
		// minWidth, where numerator and divisor are both negative; widths between the two edges
		// get no tint.
		for(int width = minWidth; width <= maxWidth; width += 4) {
			int blendAlpha = 0;
			int colorToUse = 0;
			if(width >= farEdge) {
				blendAlpha = (width - farEdge << 8) / (maxWidth - farEdge);
				colorToUse = farColor;
			}
			else if(width <= nearEdge) {
				blendAlpha = (width - nearEdge << 8) / (minWidth - nearEdge);
				colorToUse = nearColor;
			}
			// The source row follows a depth that falls as width grows: width 100 with divisor 7
			// gives depth 2560, scaled 5485 and row 13.
			int depth = 256000 / width;
			int scaled = depth * 15 / divisor;
			int row = scaled % 16;
			fillScanline(source, pixelBuffer, width, row, 1, colorToUse, blendAlpha);
			// pixelBuffer is reused for every width, and each image takes the first width pixels
			// of it.
			images[imageIndex++] = Image.createRGBImage(pixelBuffer, width, 1, false);
		}
	}

	/**
	 * Source rows are 64 pixels wide and the row index wraps at 16. idx is 8.8 fixed point, and
	 * step = 32768 / dstWidth makes half the output width cover all 64 source pixels: width 128
	 * gives step 256, one source pixel per output pixel. Each sample is written to both halves as
	 * a mirror image.
	 */
	private static void fillScanline(int[] critArray, int[] pixelBuffer, int dstWidth, int startRow, int numRows, int tintColor, int tintAmount) {
		int step = 32768 / dstWidth;
		int idx;
		for(int i = 0; i < numRows; i++) {
			idx = startRow + i;
			while(idx >= 16) {
				idx -= 16;
			}
			idx = 64 * idx << 8;
			int rowStart = i * dstWidth;
			for(int j = 0; j < dstWidth >> 1; j++) {
				int color = critArray[idx >> 8];
				// Mixes in the next pixel by the fraction of idx, except at the last column, so
				// sampling never reaches into the next row.
				if(((idx >> 8) + 1) % 64 != 0) {
					int next = critArray[(idx >> 8) + 1];
					color = blendColor(next, color, idx & 255);
				}
				// The tint is mixed in by tintAmount, and an amount of 0 keeps the sampled colour.
				int tinted = blendColor(tintColor, color, tintAmount);
				pixelBuffer[rowStart + j] = tinted;
				pixelBuffer[rowStart + (dstWidth - j - 1)] = tinted;
				idx += step;
			}
		}
	}

	/**
	 * alpha runs from 0 to 256 and weights color0 against color1; at or past either end one input
	 * is returned unchanged, and otherwise the result is opaque. Example: 0xFFFF0000 and
	 * 0xFF0000FF at 128 give 0xFF7F007F. Red products can pass the int range and turn negative,
	 * but the shift and mask keep only that component's bits.
	 */
	private static int blendColor(int color0, int color1, int alpha) {
		int mask = 16711680;
		int result = -16777216;
		if(alpha <= 0) {
			return color1;
		}
		if(alpha >= 256) {
			return color0;
		}
		for(; mask > 0; mask >>= 8) {
			/* blend each colour component separately */
			result |= (color0 & mask) * alpha + (color1 & mask) * (256 - alpha) >> 8 & mask;
		}
		return result;
	}

	private static void markVisited(int level) {
		doneFlags[level] = true;
	}

	/**
	 * Builds a sprite from the resource with this id; when useSharedImage is set, every frame gets
	 * the box x, y, -1 before release is called.
	 */
	private static Sprite loadSprite(int id, boolean useSharedImage, int x, int y) throws Exception {
		Sprite sprite;
		(sprite = new Sprite()).load(DataReader.readResource(id), 0, x, y);
		if(useSharedImage) {
			for(int i = 0; i < sprite.count; i++) {
				sprite.setBox(i, x, y, -1);
			}
			sprite.release();
		}
		return sprite;
	}

	private static void setSprite(int index, boolean dynamicColors) throws Exception {
		// The sprite is stored at the same index as its resource id, with x 0 and y -1.
		GameScreen.sprites[index] = loadSprite(index, dynamicColors, 0, -1);
	}

	private static void clearSprite(int index) {
		// Dropping the reference lets the collection in refreshTiles reclaim the sprite.
		GameScreen.sprites[index] = null;
	}
}
