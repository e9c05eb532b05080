/*
 * Holds the shared static game state and the routines that change it: choosing and applying timed
 * rewards when actors trigger events, spawning actors from timers and from camera position, and
 * loading level, animation and sprite data from resources. Actor events go through onActorEvent,
 * which picks an effect id and hands it to configureLevel. updateTimers is meant to be called with
 * a time delta, scaled by 4096, that it adds up until a spawn fires. loadHuffmanTables must run
 * before loadSpriteSet, which attaches the tables it built to each sprite slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static final int[] levelOrder = {
		1, 5, 3, 4, 2, 6, 7
	};

	final static int[] codes = {
		60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 72, 73, 74, 75, 76
	};

	final static int[] bonusAmounts = {
		5000, 10000, 25000
	};

	final static int[][] keyMap = {
		{
			32, 51, 46, 72
		},
		{
			33, 52, 50, 75
		},
		{
			34, 53, 47, 73
		},
		{
			35, 54, 48, 74
		},
		{
			36, 55, 49, 76
		}
	};

	final static int[][] menuItems = {
		{
			38, 54, 57, 1
		},
		{
			39, 55, 58, 10
		},
		{
			40, 56, 59, 17
		}
	};

	final static int[][] keyMap2 = {
		{
			85, -1, 0
		},
		{
			86, 2, 1
		},
		{
			87, 4, 3
		},
		{
			88, 6, 5
		},
		{
			89, 8, 7
		},
		{
			90, 10, 9
		},
		{
			91, 12, 11
		},
		{
			92, 15, 14
		},
		{
			93, -1, 13
		}
	};

	final static int[] bonusOrder = {
		1, 7, 4, 2
	};

	static byte[] dataBuffer2;

	static int frameTick;

	static byte[] configBytes;
	static int gameMode;

	static int[][] encounterTable;
	static int[][] itemSpans;
	static byte[] paletteIndex;
	static short[][] spriteStats;
	static int[] activeSlots;

	static int cameraX;
	static int energyLevel;
	static int bonusTimer;
	static int equipTimer;
	static int bonusTimer2;
	/**
	 * Bit flags set here: 1 whenever an effect is applied, 128 when a running effect is replaced,
	 * and 16 on every countHit call.
	 */
	static int dirtyFlags2;
	static int popupTimer;
	static boolean bgmOn;
	static int bgmIndex;

	static int[] pixelBuffer;

	static Sprite[] uiSprites;
	static int hitCount;
	static int dialogLines;
	static boolean dialogDone;
	static byte[][] dialogBytes;
	static short[][] dialogShorts;
	static int bumpOffset;
	static int loopLength;
	static boolean pauseFlag2;
	static Actor player;
	static boolean lockFlag;
	static Actor bossData;
	static Actor bonusBanner;
	static Actor activePlayer;
	static int livesLeft;
	static int maxLevel;
	static boolean bossFlag;
	static int lastHealth;
	static int statY;
	static int midTimer;

	/**
	 * Applies the effect chosen by id. Most cases call addReward with fixed arguments, and case 20
	 * falls through into case 16 after setting bossFlag. The camera and energy clamps and the
	 * timer update below run for every id unless case 15 returns early.
	 */
	static void configureLevel(int id) {
		switch(id) {
			case 0:
				addReward(false, 2, 2, 10, 5, 6, false);
				break;
			case 1:
				addReward(false, 3, 3, 20, 7, 8, false);
				break;
			case 2:
				addReward(true, 1, 2, 25, 13, -1, false);
				break;
			case 3:
				if (player.progress > 227555) {
					addReward(false, 3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				addReward(false, 3, 2, 256, 9, 10, false);
				break;
			case 5:
				if (gameMode != 3 && player.progress > 170666) {
					int i;
					if (player.progress >= 341333) {
						i = 4096;
					} else {
						// Maps progress between the two bounds onto 0..4096. For example, progress
						// 256000 gives (85334 << 12) / 170667 = 2048, so bgmIndex = 4 + 3 = 7, the
						// second argument is 2 + 4 = 6 and the third is 512 + 256 = 768.
						i = ((player.progress - 170666) << 12) / 170667;
					}
					bgmIndex = 4 + (Math.min(Math.max(i, 0), 4096) * 6 >> 12);
					addReward(true, bgmIndex, 2 + (Math.min(Math.max(i, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(i, 0), 4096) * 512 >> 12), 13, -1, false);
					bgmOn = true;
					bumpOffset = 0;
					popupTimer = 4096 * 4;
					setState(43);
				}
				break;
			case 6:
				addReward(true, 4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				addReward(true, 3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				addReward(id != 14, 5, 5, 256, 3, 4, true);
				break;
			case 11:
				addReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 13:
				addReward(true, 5, 5, 256, 3, 4, true);
				break;
			case 15:
				if (player.level >= 2) {
					return;
				}
				// For example, a value of 30 becomes (30 << 10) / 100 = 307.
				bonusTimer2 = loopLength - player.position + livesLeft;
				bonusTimer2 <<= 10;
				bonusTimer2 /= 100;
				break;
			case 20:
				bossFlag = true;
			case 16:
				addReward(false, 8, 15, 1536, 1, 2, true);
				break;
			case 17:
				addReward(true, 9, 20, 2048, 1, 2, true);
				break;
			case 18:
				addReward(false, 9, 20, 1536, 1, 2, true);
				break;
			case 19:
				addReward(true, 8, 15, 768, 1, 2, true);
				break;
		}
		if (cameraX > 250) {
			cameraX = 250;
		}
		if (energyLevel > 4096) {
			energyLevel = 4096;
		}
		// a running effect is only replaced by one of at least the same rank
		if (bonusTimer > 0 && id + 20 < equipTimer) {
			return;
		}
		// Bit 128 records that a still-running effect was overwritten, as opposed to one starting
		// fresh.
		if (bonusTimer > 0) {
			dirtyFlags2 |= 128;
		}
		dirtyFlags2 |= 1;
		// Storing id + 20 gives this effect's rank, which later calls compare against. bonusTimer
		// restarts at four units of 4096.
		equipTimer = id + 20;
		bonusTimer = 4096 * 4;
	}

	/**
	 * Sets a fixed timer of three units of 4096 and marks the dialog as done.
	 */
	static void setSkipTimer() {
		dialogLines = 4096 * 3;
		dialogDone = true;
	}

	/**
	 * The dirty bit is set for every actor, but only types 1 and 3 add to hitCount.
	 */
	private static void countHit(Actor actor) {
		if (actor.type == 3 || actor.type == 1) {
			hitCount++;
		}
		dirtyFlags2 |= 16;
	}

	/**
	 * A nonzero id and an id of 0 select different effect tables, and gameMode 3 has its own
	 * choices in both. Actor types with no case return without applying anything.
	 */
	static void onActorEvent(Actor actor, int id) {
		int i;
		if(id != 0) {
			if(actor.type == 2) {
				i = gameMode != 3 ? 7 : 12;
			}else if(actor.type == 1) {
				i = gameMode != 3 ? id != 3 ?10 : player.rank > 1 ? 9 : 8 : actor.variant != 0 ? 13 : 14;
			}else if(actor.type == 3) {
				i = 11;
			}else {
				return;
			}
		}else {
			if(gameMode == 3) {
				// In mode 3, type 3 gets 17, and any other actor gets 19 if variant is nonzero,
				// otherwise 20, the case that also sets bossFlag.
				i = actor.type == 3 ? 17 : actor.variant != 0 ? 19 : 20;
			}else{
				if(gameMode == 2) {
					countHit(actor);
				}
				if(actor.type == 3) {
					i = 17;
				}else if (actor.type == 1) {
					i = 16;
				}else{
					return;
				}
			}
		}
		configureLevel(i);
	}

	/**
	 * Mode 1 spawns purely on accumulated time. Modes 0, 2 and 4 spawn when cameraX crosses fixed
	 * thresholds and, past 210 and 250, on accumulated time as well.
	 */
	private static void updateTimers(int delta) throws Exception {
		if (gameMode == 1) {
			// configBytes[3] selects which timers run: 0 the boss timer only, 1 the bonus timer
			// only, 2 both.
			int i = configBytes[3];
			if((i == 0 || i == 2) && !bossData.active) {
				statY += delta;
				if(statY >= 4096 * 5) {
					Actor.spawnBoss();
					statY = 0;
				}
			}
			if((i == 1 || i == 2) && !bonusBanner.active) {
				midTimer += delta;
				if (midTimer >= 4096 * 10) {
					Actor.spawnBonus();
					midTimer = 0;
				}
			}
			if (player.level >= 2 && !activePlayer.active) {
				lockFlag = pauseFlag2;
				return;
			}
		} else if (gameMode == 0 || gameMode == 2 || gameMode == 4) {
			// lastHealth holds the previous cameraX. Pulling it down when the camera moves back
			// lets a threshold fire again when it is crossed upward once more; each spawn below
			// fires only on an upward crossing.
			if (lastHealth > cameraX) {
				lastHealth = cameraX;
			}
			int i = configBytes[4] == 2 ? 122 : 172;
			if(cameraX >= 95 && lastHealth < 95) {
				Actor.spawnBoss();
			}
			if(cameraX >= i && lastHealth < i) {
				Actor.spawnExtra();
			}
			if(cameraX >= 210) {
				if(midTimer >= 4096 * 5) {
					if(player.level < maxLevel || player.position <= loopLength - 20) {
						Actor.spawnBonus();
						midTimer = 0;
					}
				}else {
					midTimer += delta;
				}
			}
			if(cameraX >= 250) {
				// The boss timer does not build up while a boss is still active.
				if(bossData.active) {
					statY = 0;
				}else if(statY >= 4096 * 10) {
					Actor.spawnBoss();
					statY = 0;
				}else {
					statY += delta;
				}
			}
			lastHealth = cameraX;
		}
	}

	/**
	 * Reads one actor record from resource "/7". Distances are scaled by (v << 12) * 10 / 36, so
	 * 36 becomes 40960. Any exception is swallowed: the result stays -1 if it happens before the
	 * first byte, and otherwise the actor is left partly filled.
	 */
	private static int loadLevelData(int id, Actor actor) {
		int result = -1;
		try {
			DataReader.open("/7");
			DataReader.seek(id);
			actor.init(0, 0, 0, 0);
			result = DataReader.readByte();
			actor.enabled = DataReader.readByte() != 0;
			actor.size = DataReader.readShort() << 12;
			int x1 = DataReader.readShort(), y1 = 8;
			actor.entry = DataReader.lookup(x1, y1);
			for (int i = 0; i < 4; i++) {
				y1 = DataReader.readShort();
				actor.speeds[i] = (y1 << 12) * 10 / 36;
			}
			x1 = DataReader.readByte();
			// Slot 0 is a fixed zero and the x1 read values follow it, so the array always has at
			// least one entry.
			actor.thresholds = new int[x1 + 1];
			actor.thresholds[0] = 0;
			for (int i = 0; i < x1; i++) {
				y1 = DataReader.readShort();
				actor.thresholds[i + 1] = (y1 << 12) * 10 / 36;
			}
			actor.stats = new short[12];
			y1 = DataReader.readByte();
			// For example, a byte of 100 becomes (409600 * 10) / 1000 = 4096.
			x1 = (y1 << 12) * 10 / 1000;
			actor.stats[0] = (short)x1;
			y1 = DataReader.readByte();
			x1 = (y1 << 12) * 10 / 1000;
			actor.stats[1] = (short)x1;
			x1 = DataReader.readByte();
			actor.stats[2] = (short)(x1 * 100);//x100
			actor.health = actor.stats[2];
			actor.stats[4] = (short)DataReader.readByte();
			actor.stats[5] = (short)DataReader.readByte();
			actor.stats[6] = (short)DataReader.readByte();
			actor.stats[7] = (short)DataReader.readByte();
			actor.stats[8] = (short)DataReader.readByte();
			x1 = DataReader.readByte();
			actor.stats[9] = (short)(x1 * 10);//x10
			actor.stats[10] = (short)DataReader.readByte();
			actor.stats[11] = (short)DataReader.readByte();
			if (actor.type == 0) {
				Actor.tables = new byte[6][];
				for(int m = 0; m < 6; m++) {
					x1 = DataReader.readByte();
					Actor.tables[m] = new byte[x1 * 3];
					if (x1 > 0) {
						DataReader.read(Actor.tables[m], 0, x1 * 3);
					}
				}
			} else {
				// only the first actor type keeps these tables; others skip them
				for (int m = 0; m < 6; m++) {
					x1 = DataReader.readByte();
					DataReader.skip(x1 * 3);
				}
			}
			actor.kind = (byte) DataReader.readByte();
		} catch(Exception ignored) {
		}
		return result;
	}

	/**
	 * Skips the fields that loadLevelData reads, including the six three-byte-per-entry tables, to
	 * reach the color, sprite-stat and encounter data of record uiLayout[index][0]. The reader
	 * must already be open on the matching resource.
	 */
	private static void loadAnimSet(int index) throws Exception {
		DataReader.seek(uiLayout[index][0]);
		activeSlots[index] = DataReader.readByte();
		DataReader.skip(13);
		DataReader.skip(2 * DataReader.readByte() + 11);
		for (int k = 0; k < 6; k++) {
			DataReader.skip(DataReader.readByte() * 3);
		}
		int colorCount = DataReader.readByte();
		itemSpans[index] = new int[colorCount];
		for (int l1 = 0; l1 < colorCount; l1++) {
			// Each color is built opaque, with the alpha set to 255.
			itemSpans[index][l1] = 255 << 24 | (DataReader.readByte() << 16) | ((DataReader.readByte() & 255) << 8) | DataReader.readByte() & 255;
		}
		paletteIndex[index] = (byte) DataReader.readByte();
		spriteStats[index][0] = (short) DataReader.readShort();
		spriteStats[index][1] = (short) DataReader.readByte();
		spriteStats[index][2] = (short) DataReader.readByte();
		spriteStats[index][3] = (short) (DataReader.readByte() * 10);
		spriteStats[index][4] = (short) DataReader.readShort();
		spriteStats[index][5] = (short) DataReader.readShort();
		int entryCount = DataReader.readByte();
		for (int j = 0; j < entryCount; j++) {
			int slot = DataReader.readByte();
			encounterTable[index][slot] = DataReader.readShort();
		}
		// Sets bit 0 in the first 16 slots. Slot 0 is then overwritten with one bit per color, so
		// 5 colors give 31.
		for (int k1 = 0; k1 < 16; k1++) {
			encounterTable[index][k1] |= 1;
		}
		encounterTable[index][0] = (1 << colorCount) - 1;
	}

	/**
	 * Draws the source frame and then dst over a background of the device's display color for
	 * magenta, and turns every pixel of that color fully transparent. pixelBuffer must hold at
	 * least w * h entries.
	 */
	private static void recolorFrame(Sprite src, int frame, int part, Sprite dst, int type) {
		Image src2 = src.frames[frame][part];
		int w = src2.getWidth();
		int h = src2.getHeight();
		Image newImg = Image.createImage(w, h);
		Graphics s = newImg.getGraphics();
		// magenta background marks the pixels that become transparent
		int transColor = s.getDisplayColor(0xff00ff) & 0xffffff;
		s.setColor(transColor);
		s.fillRect(0, 0, w, h);
		s.drawImage(src2, 0, 0, 0);
		dst.draw(s, type, 0, 0, 0);
		copyRegionShifted(newImg, pixelBuffer, 0, w, 0, 0, w, h);
		for (int i = 0; i < w * h; i++) {
			if ((pixelBuffer[i] & 16777215) == transColor) {
				pixelBuffer[i] = 0;
			}
		}
		src.frames[frame][part] = Image.createRGBImage(pixelBuffer, w, h, true);
	}

	/**
	 * Builds three tables from records 1 to 3. Each table, sized by the second short plus one,
	 * maps every read index to its position in the list. An exception stops the loop and leaves
	 * later entries null.
	 */
	private static void loadHuffmanTables() {
		dialogBytes = new byte[3][];
		dialogShorts = new short[3][4];
		int i = 0;
		try {
			while (i < 3) {
				DataReader.seek(1 + i);
				int j1 = DataReader.readShort();
				dialogBytes[i] = new byte[DataReader.readShort() + 1];
				for (int l = 0; l < 4; l++) {
					dialogShorts[i][l] = (short) DataReader.readShort();
				}
				for (int i2 = 0; i2 < dialogBytes[i].length; i2++) {
					dialogBytes[i][i2] = 0;
				}
				for (int j2 = 0; j2 < j1; j2++) {
					int index = DataReader.readShort();
					dialogBytes[i][index] = (byte) j2;
				}
				i++;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * slot must be 0 to 2, because it also indexes the tables built by loadHuffmanTables.
	 */
	private static void loadSpriteSet(int resId, int slot) throws Exception {
		uiSprites[slot] = new Sprite();
		uiSprites[slot].load(DataReader.load(resId), 0, 0, -1);
		uiSprites[slot].indexTable = dialogBytes[slot];
		uiSprites[slot].params = dialogShorts[slot];
	}

	/**
	 * Frame 0 of sprites 0 and 1 is kept. Sprite 0 also loses its other frame arrays, while sprite
	 * 1 keeps them with their images cleared. Slot 2 is emptied.
	 */
	private static void releaseSprites() {
		Sprite sprite = uiSprites[0];
		if (sprite.frames != null) {
			for(int i = 0; i < sprite.frameCount; i++) {
				if (i != 0 && sprite.frames[i] != null) {
					for (int j = 0; j < sprite.frames[i].length; j++) {
						sprite.frames[i][j] = null;
					}
					sprite.frames[i] = null;
				}
			}
		}
		sprite.release();
		sprite = uiSprites[1];
		if (sprite.frames != null) {
			for(int i = 0; i < sprite.frameCount; i++) {
				if (i != 0 && sprite.frames[i] != null) {
					for (int j = 0; j < sprite.frames[i].length; j++) {
						sprite.frames[i][j] = null;
					}
				}
			}
		}
		sprite.release();
		sprite = null;
		uiSprites[2] = sprite;
	}

}
