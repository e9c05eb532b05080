import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	
	static final int[] levelOrder = {1, 5, 3, 4, 2, 6, 7};
	static final int[] scoreLevels = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};

	static int frameCounter3 = 0;
	static long totalTime = 0L;
	
	static int cursorX;
	static int[] colorBuffer;
	static int[] levelArray;
	static boolean battleFlag;
	static boolean eventFlag;
	static int[] pixelBuffer;
	static Entity player;
	static boolean lockFlag;
	static Entity activePlayer;
	static int livesLeft;
	static int[][] dirTable = new int[5][2];

	private static void applySoundVolume() throws Exception {
		Utils.setVolume(0, eventFlag ? 100 : 0);
	}

	private static void resetActivePlayer() {
		activePlayer.active = true;
		activePlayer.attach(player, livesLeft << 10);
		activePlayer.state = 2;
		activePlayer.mode = player.mode;
		lockFlag = false;
	}

	// Returns the index of the highest threshold in scoreLevels that the score has passed.
	private static int findLevelIndex(int score) {
		int index;
		// The comparison is strict, so a score equal to a threshold stays at the lower index: 8000
		// gives 0, 8001 gives 1, and anything above 1000000 gives 30.
		for(index = 0; index < scoreLevels.length - 1 && score > scoreLevels[index + 1]; ++index) {
		}

		return index;
	}

	// Reads a region of the image into the buffer, then spreads its rows out to the given
	// scanlength starting at offset, clearing the source positions.
	static void copyRegionShifted(Image image, int[] buffer, int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(buffer, 0, width, x, y, width, height);
		int gap;
		// When scanlength equals width and offset is 0, the rows are already in place and only
		// getRGB is needed.
		if((offset += (gap = scanlength - width) * height) == 0) {
			return;
		} else {
			// Rows, and the pixels in each row, are moved from the last one back because each lands
			// at or above the index it came from, so the ones before it are still unread. The source
			// is cleared before the write, so a pixel that stays in place is kept.
			for(int row = height - 1; row >= 0; --row) {
				int rowStart;
				offset -= gap;
				rowStart = row * width;

				for(int col = width - 1; col >= 0; --col) {
					int pixel = buffer[rowStart + col];
					buffer[rowStart + col] = 0;
					buffer[rowStart + offset + col] = pixel;
				}
			}

		}
	}

	private static void initRandomTable() {
		for(int i = 0; i < 5; ++i) {
			dirTable[i][0] = Utils.randomInt(0, 2048);
			dirTable[i][1] = Utils.randomInt(0, 50);
		}

	}

	// Converts the image to gray in bands that fit the pixel buffer; brightness is a 4.12 fixed-point factor.
	private static void grayscaleImage(javax.microedition.lcdui.Image image, int brightness) {
		javax.microedition.lcdui.Graphics graphics = image.getGraphics();
		int bottom = 0;
		int top = 0;
		int bandRows = pixelBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();

		for(; top < height; top = bottom) {
			bottom += bandRows;
			if(bottom > height) {
				bottom = height;
			}

			copyRegionShifted(image, pixelBuffer, 0, width, 0, top, width, bottom - top);

			for(int i = 0; i < (bottom - top) * width; ++i) {
				int sum;
				// 4096 leaves brightness unchanged; keep it at most 4096 so gray stays within
				// 0..255 and does not spill into the next channel. Example: (30,60,90) averages to
				// 60, and 2048 halves it to 30.
				int gray = ((sum = (pixelBuffer[i] & 255) + (pixelBuffer[i] >> 8 & 255) + (pixelBuffer[i] >> 16 & 255)) / 3) * brightness >> 12;
				pixelBuffer[i] = gray + (gray << 8) + (gray << 16);
			}

			graphics.drawRGB(pixelBuffer, 0, width, 0, top, width, bottom - top, false);
		}

	}

	// Scales each color channel of the image by a 4.12 fixed-point factor, in bands that fit the pixel buffer.
	private static void tintImage(javax.microedition.lcdui.Image image, int redScale, int greenScale, int blueScale) {
		javax.microedition.lcdui.Graphics graphics = image.getGraphics();
		int bottom = 0;
		int top = 0;
		int bandRows = pixelBuffer.length / image.getWidth();
		int width = image.getWidth();
		int height = image.getHeight();

		for(; top < height; top = bottom) {
			bottom += bandRows;
			if(bottom > height) {
				bottom = height;
			}

			copyRegionShifted(image, pixelBuffer, 0, width, 0, top, width, bottom - top);

			for(int i = 0; i < (bottom - top) * width; ++i) {
				int red = pixelBuffer[i] >> 16 & 255;
				int green = pixelBuffer[i] >> 8 & 255;
				int blue = pixelBuffer[i] >> 0 & 255;
				// Alpha is dropped and drawn opaque; a scale of 4096 keeps a channel unchanged.
				pixelBuffer[i] = red * redScale >> 12 << 16 | green * greenScale >> 12 << 8 | blue * blueScale >> 12 << 0;
			}

			graphics.drawRGB(pixelBuffer, 0, width, 0, top, width, bottom - top, false);
		}

	}

	private static int scaleByMode(int value) {
		if(value == 0) {
			return 0;
		} else {
			int numerator;
			int divisor;
			if(battleFlag) {
				numerator = value * 36;
				divisor = 10;
			} else {
				numerator = value * 2237;
				divisor = 1000;
			}

			int result;
			// The factor is 3.6 in battle and 2.237 otherwise, then >>12 drops the fraction: 4096
			// gives 3 or 2. value*2237 overflows int above about 960000.
			return result = numerator / divisor >> 12;
		}
	}
}
