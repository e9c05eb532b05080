/*
 * Renders and advances the pseudo-3D road view; all state lives in static fields. update(t) runs
 * each actor's logic and movement, checks collisions, and recomputes the lane count. It then
 * places the camera one fixed distance behind the player and sets the horizon and the parallax
 * scroll offsets. buildSegments turns that camera state into ten projected track slices in the
 * screen arrays. drawRoad reads entries k and k+1 of those arrays, so buildSegments must run
 * before it in a frame. drawRoad paints the slices front to back and narrows clipBottom and the
 * side clip window so that farther slices only fill what is still uncovered.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	static final int[] levelOrder = { 1, 5, 3, 4, 2, 6, 7 };
	static final int[] scoreThresholds = { 5000, 10000, 25000 };
	static final int[][] linkTable = { { 85, -1, 0 }, { 86, 2, 1 }, { 87, 4, 3 }, { 88, 6, 5 }, { 89, 8, 7 },
			{ 90, 10, 9 }, { 91, 12, 11 }, { 92, 15, 14 }, { 93, -1, 13 } };
	static Image bgImage3 = null;
	static Graphics gfx = null;
	static byte[] dataBuffer2;
	static int tickCounter = 0;
	static long totalTime = 0L;
	static int[] colorBuffer;
	static int gameMode;
	static boolean isBonusMode;
	static int redrawFlags;
	static int lastLaneCount;
	static boolean bgmOn;
	static int focalLength;
	static int cameraHeight;
	static int camZ;
	static int curve;
	static int camAngle;
	static int lukValue;
	static int expCurrent;
	static int camX;
	static int bumpOffset;
	static int camSmooth;
	static int curveAccum;
	static int pitchAccum;
	static int horizonY2;
	static int farScrollX;
	static int farBaseY;
	static int farScrollY;
	static int nearScrollX;
	static int nearBaseY;
	static int nearScrollY;
	static int farParallax;
	static int nearParallax;
	static int cameraZ;
	static int bottomBandColor;
	static int blendAmount;
	static int fogStart;
	static Image[][] glyphImages;
	static int colorLight;
	static int colorDark;
	static int boardWidth;
	static byte glyphScale;
	static short[] glyphWidths;
	static int loopLength;
	static int[] angleStep;
	static int[] segmentPitch;
	static byte[] dataA;
	static int[] effectIds2;
	static int[][] effectColors;
	static byte[] effectBytes;
	static byte[] bufferB;
	/**
	 * The slice and screen arrays are indexed 0 to 10, because buildSegments writes a closing
	 * entry at index 10 and drawRoad reads k + 1 and stores clipLeft[10]; each array needs at
	 * least eleven entries.
	 */
	static int[] sliceSegment;
	static int[] sliceX;
	static int[] sliceZ;
	static int[] sliceY;
	static int[] sliceDirX;
	static int[] sliceDirZ;
	static int[] sliceDirY;
	static int[] screenScale;
	static int[] clipTop;
	static int[] clipLeft;
	static int[] clipWidth;
	static short[] sliceShiftX;
	static short[] sliceShiftY;
	static int clipBottom;
	static int[] screenX;
	static int[] screenY;
	static int[] screenW;
	static int colorTextA;
	static int colorTextB;
	static Actor player;
	static Actor enemyUnit;
	static Actor bossData;
	static Actor activePlayer;
	static Actor rival;
	static Actor escortUnit;
	static Actor[] trafficUnits;
	static int laneCount;
	static int frameCounter3;
	/**
	 * Horizontal offset taken off the 176-pixel-wide clip window that drawRoad starts from.
	 */
	static int clipShift = 0;

	// Projects the next ten track slices from the camera into screen space.
	private static void buildSegments() throws Exception {
		int endX = 0;
		int endZ = 0;
		int endY = 0;
		int seg = lukValue;
		int yaw = curve;
		// Angles use an 11-bit cycle (masked with 0x7ff, 2048 steps). Reading sinTable at 512 - a,
		// a quarter of that cycle, is used as the cosine of a.
		int pitch = segmentPitch[seg] - camAngle;
		int cd = -camX;
		int sd = -expCurrent;
		int h = -cameraHeight;
		int depth = player.segmentPos
				* FixedMath.sinTable[512 - (segmentPitch[player.segment] - camAngle) & 0x7ff] >> 12;
		if (player.segment != lukValue) {
			depth += FixedMath.sinTable[512 - (segmentPitch[lukValue] - camAngle) & 0x7ff] << 10 >> 12;
		}
		depth = h - (depth + camSmooth);
		int w = boardWidth << 1;
		int dirZ = 0;
		int i;
		// Each pass stores the slice start and direction, then steps by direction >> 2. A
		// 4096-scaled unit vector therefore moves 1024, one segment length: for example dirX =
		// -4096 moves cd by -1024.
		for (i = 0; i < 10; i++) {
			sliceShiftX[i] = 0;
			sliceShiftY[i] = 0;
			int dirX = -FixedMath.sinTable[512 - yaw & 0x7ff];
			dirZ = FixedMath.sinTable[yaw & 0x7ff] * FixedMath.sinTable[pitch & 0x7ff] >> 12;
			short dirY = FixedMath.sinTable[512 - pitch & 0x7ff];
			sliceSegment[i] = seg;
			sliceX[i] = cd;
			sliceZ[i] = sd;
			sliceY[i] = depth;
			sliceDirX[i] = dirX;
			sliceDirZ[i] = dirZ;
			sliceDirY[i] = dirY;
			int x0 = cd - boardWidth;
			int z0 = sd;
			int y0 = depth;
			cd += dirX >> 2;
			sd += dirZ >> 2;
			depth += dirY >> 2;
			endX = cd - boardWidth;
			endZ = sd;
			endY = depth;
			screenW[i] = 0;
			screenScale[i] = 0;
			// 500 is the near plane. A slice whose far end is nearer keeps width and scale 0, and
			// drawRoad skips any slice whose width is 0.
			if (endZ >= 500) {
				// clip the near end of the slice to the near plane
				if (z0 < 500) {
					// Moves the near end along the slice to z = 500. With z0 = 200 and endZ = 800
					// the fraction is 300 / 600, so x0 and y0 move halfway toward the far end.
					x0 = (endX - x0) * (500 - z0) / (endZ - z0) + x0;
					y0 = (endY - y0) * (500 - z0) / (endZ - z0) + y0;
					z0 = 500;
				}
				// Perspective scale in 12-bit fixed point, with 88 as the horizontal centre. For
				// example, if focalLength is 200 and z0 is 1024, the scale is 800; then x0 = 512
				// gives 512 * 800 >> 12 = 100, so sx = 188.
				int scale = (focalLength << 12) / z0;
				int sy = horizonY2 - (y0 * scale >> 12);
				int sx = 88 + (x0 * scale >> 12);
				int sw;
				// Widths are kept between 22 and 518, the range drawRoad maps to glyph images
				// through (rowW - 22) >> 2. A narrow slice is recentred: sw = 10 shifts sx by (10
				// - 22) >> 1 = -6.
				if ((sw = w * scale >> 12) < 22) {
					sx += sw - 22 >> 1;
					sw = 22;
				} else if (sw > 518) {
					int over = sw - 518;
					// Clamping a wide slice shifts it right by half the excess, plus a share of
					// the excess in proportion to camX over the board width.
					sx += (over >> 1) + over * camX / (boardWidth << 1);
					sw = 518;
				}
				screenX[i] = sx;
				screenY[i] = sy;
				screenW[i] = sw;
				screenScale[i] = scale;
			}
			seg++;
			if (seg >= loopLength) {
				seg = 0;
			}
			// Yaw accumulates each segment's turn, while pitch is absolute per segment and
			// relative to the camera angle.
			yaw += angleStep[seg];
			pitch = segmentPitch[seg] - camAngle;
		}
		// The closing entry is projected only when the last endpoint is beyond the near plane and
		// the road still heads away (dirZ > 0). Here only the minimum width applies.
		screenW[i] = 0;
		screenScale[i] = 0;
		if (endZ >= 500 && dirZ > 0) {
			int scale = (focalLength << 12) / endZ;
			int sy = horizonY2 - (endY * scale >> 12);
			int sx = 88 + (endX * scale >> 12);
			int sw = w * scale >> 12;
			sliceX[i] = cd;
			sliceZ[i] = sd;
			sliceY[i] = depth;
			if (sw < 22) {
				sx += sw - 22 >> 1;
				sw = 22;
			}
			screenX[i] = sx;
			screenY[i] = sy;
			screenW[i] = sw;
			screenScale[i] = scale;
		}
	}

	// Draws the projected slices front to back, narrowing the clip window as walls cover the view.
	private static void drawRoad() {
		int prevLeftShrink = 0;
		int prevRightShrink = 0;
		int leftEdge = 0;
		int rightEdge = 0;
		boolean edgeStarted = false;
		boolean drawLeftSide = false;
		boolean drawRightSide = false;
		int curKind = lukValue;
		// Rows 44 to 196 are the road area. clipBottom moves up as near slices cover rows, and
		// clipX and clipW shrink as side walls cover columns.
		clipBottom = 196;
		int top = 196;
		int clipX = 0 - clipShift;
		int clipW = 176;
		int clipEnd = clipX + 176;
		gfx.setColor(16711680);
		resetClip();
		for (int k = 0; k < 10; k++) {
			boolean leftDrawn = false;
			boolean rightDrawn = false;
			// A slice is drawn only when both of its ends were projected.
			if (screenW[k] != 0 && screenW[k + 1] != 0) {
				clipTop[k] = top;
				clipLeft[k] = clipX;
				clipWidth[k] = clipW;
				int nearX = screenX[k];
				int nearY = screenY[k];
				int nearW = screenW[k];
				int farX = screenX[k + 1];
				int farY = screenY[k + 1];
				int farW = screenW[k + 1];
				// Bits 2-3 and 4-5 of dataA give how many of glyphScale width units are cut from
				// the left and right. For example, with glyphScale = 4, nearW = 100 and slideLeft
				// = 1, unit0 is 25 and the road starts 25 pixels further right.
				int slideLeft = dataA[curKind] >> 2 & 3;
				int slideRight = dataA[curKind] >> 4 & 3;
				int x0;
				int x1;
				int w0;
				int w1;
				if (slideLeft <= 0 && slideRight <= 0) {
					x0 = nearX;
					x1 = farX;
					w0 = nearW;
					w1 = farW;
				} else if (slideLeft + slideRight >= glyphScale) {
					x0 = nearX + (nearW >> 1);
					x1 = farX + (farW >> 1);
					w0 = 0;
					w1 = 0;
				} else {
					int unit0 = nearW / glyphScale;
					int unit1 = farW / glyphScale;
					int cut0 = unit0 * slideLeft;
					int cut1 = unit1 * slideLeft;
					x0 = nearX + cut0;
					w0 = nearW - (cut0 + unit0 * slideRight);
					x1 = farX + cut1;
					w1 = farW - (cut1 + unit1 * slideRight);
				}
				// A change in the cut starts a new wall run, so wall edges are taken again from
				// this slice.
				if (slideLeft != prevLeftShrink || slideRight != prevRightShrink) {
					edgeStarted = false;
				}
				prevLeftShrink = slideLeft;
				prevRightShrink = slideRight;
				// The top two bits of bufferB pick the side style: 0x80 is full-height side walls
				// (bit 0 left, bit 1 right), and 0x40 is edges described by the effect tables at
				// index special & 0xf. Bit 0x20 ends the current run.
				byte special = bufferB[curKind];
				if (nearY >= 44 && farY <= 196) {
					int sliceDepth = sliceZ[k];
					// fogFactor rises linearly from 0 at fogStart to 256 at depth 10240. For
					// example, fogStart = 4096 and depth 7168 give (3072 << 8) / 6144 = 128.
					int fogFactor = sliceDepth > fogStart ? (sliceDepth - fogStart << 8) / (10240 - fogStart) : 0;
					if ((special & 0xc0) == 128) {
						if (!edgeStarted) {
							drawLeftSide = (special & 1) != 0;
							drawRightSide = (special & 2) != 0;
						}
						int shade = (curKind & 1) == 0 ? colorTextA : colorTextB;
						int clr = blendColor(blendAmount, shade, fogFactor);
						gfx.setColor(clr);
						int bottom = clipBottom;
						if (drawLeftSide) {
							int xa;
							int xb;
							if (x0 < x1) {
								xa = x0;
								xb = x1;
							} else {
								xa = x1;
								xb = x0;
								// When the left wall edge recedes, this slice's stored window is
								// pulled in to the nearer edge.
								if (x0 > clipX) {
									clipWidth[k] += clipLeft[k] - xb;
									clipLeft[k] = xb;
								}
							}
							if (xb > clipEnd) {
								xb = clipEnd;
							}
							if (xb > clipX) {
								// The first slice of a run fills from the screen edge, so the wall
								// has no gap at the side.
								if (!edgeStarted || k == 0) {
									xa = 0 - clipShift;
								}
								if (xa < clipX) {
									xa = clipX;
								}
								gfx.fillRect(xa, 44, xb - xa, bottom - 44);
								// Columns covered by the left wall leave the window, so farther
								// slices draw only to its right.
								clipW += clipX - xb;
								clipX = xb;
							}
							leftDrawn = true;
						}
						if (drawRightSide) {
							int xa = x0 + w0;
							int xb;
							if ((xb = x1 + w1) > xa) {
								int tmp = xa;
								xa = xb;
								xb = tmp;
								if (tmp < clipEnd) {
									clipWidth[k] = xb - clipLeft[k];
								}
							}
							if (xb < clipX) {
								xb = clipX;
							}
							if (xb < clipEnd) {
								if (!edgeStarted || k == 0) {
									xa = 176 - clipShift;
								}
								if (xa > clipEnd) {
									xa = clipEnd;
								}
								gfx.fillRect(xb, 44, xa - xb, bottom - 44);
								// The right wall likewise ends the window at its inner edge.
								clipW = xb - clipX;
							}
							rightDrawn = true;
						}
						edgeStarted = true;
					}
					clipEnd = clipX + clipW;
					// When the near end is higher on screen than the far end, the slice is not
					// painted; only clipTop records the raised top.
					if (nearY < farY) {
						if (nearY < top) {
							top = nearY + 1;
						}
						clipTop[k] = top;
					} else if (nearY >= farY) {
						int y5 = nearY;
						// Painting starts no lower than the rows still free below clipBottom, and
						// not below row 195.
						if (nearY >= clipBottom) {
							y5 = clipBottom - 1;
						} else if (y5 >= 196) {
							y5 = 195;
						}
						if (farY < 44) {
							farY = 44;
						}
						if (y5 >= farY && clipWidth[k] > 0) {
							int ground = (curKind & 1) == 0 ? colorLight : colorDark;
							int clrMix = blendColor(bottomBandColor, ground, fogFactor);
							if ((special & 0xc0) == 64) {
								int cutoffIndex = special & 0xf;
								int color = effectColors[cutoffIndex][curKind & 1];
								int blendedColor = blendColor(blendAmount, color, fogFactor);
								int wallWidth = effectIds2[cutoffIndex];
								int nextScale = screenScale[k + 1];
								if (!edgeStarted) {
									drawLeftSide = false;
									drawRightSide = false;
									byte cutoffType = effectBytes[cutoffIndex];
									int startSpread = wallWidth * screenScale[k] >> 12;
									// Bits 0 and 1 of effectBytes enable the left and right edge.
									// Each starts at effectIds2 width scaled by this slice's
									// perspective scale, and later slices continue from the
									// previous edge.
									if ((cutoffType & 1) != 0) {
										leftEdge = x0 - startSpread;
										drawLeftSide = true;
									}
									if ((cutoffType & 2) != 0) {
										rightEdge = x0 + w0 + startSpread;
										drawRightSide = true;
									}
									edgeStarted = true;
								}
								int spread = wallWidth * nextScale >> 12;
								int innerEnd = 0;
								if (drawLeftSide) {
									int prevEdge = leftEdge;
									leftEdge = x1 - spread;
									fillTrapezoidLeft(prevEdge, leftEdge, x0 + 2, x1 + 2, nearY, farY, clipX,
											clrMix, blendedColor);
									leftDrawn = true;
									innerEnd = Math.max(x0, x1);
								}
								if (drawRightSide) {
									int prevEdge = rightEdge;
									rightEdge = x1 + w1 + spread;
									fillTrapezoidRight(prevEdge, rightEdge, x0 + w0 - 2, x1 + w1 - 2, nearY,
											farY, innerEnd, clipEnd, clrMix, blendedColor);
									rightDrawn = true;
								}
							}
							// Without a wall on a side, ground fills from the clip edge to the
							// road edge. The 2-pixel overlap leaves no seam.
							if (!leftDrawn) {
								int min = Math.min(Math.max(x0, x1) + 2, clipEnd);
								if (clipX < min) {
									gfx.setColor(clrMix);
									gfx.fillRect(clipX, farY, min - clipX, nearY - farY);
								}
							}
							if (!rightDrawn) {
								int max = Math.max(Math.min(x0 + w0, x1 + w1) - 2, clipX);
								if (clipEnd > max) {
									gfx.setColor(clrMix);
									gfx.fillRect(max, farY, clipEnd - max, nearY - farY);
								}
							}
							// The divisor is farY - nearY - 1, and this branch keeps it at -1 or
							// below because nearY >= farY, so it is never zero. The steps are
							// 16.16 fixed point per scanline, walked upward from the bottom row.
							int stepX = (farX - nearX << 16) / (farY - nearY - 1);
							int stepW = (farW - nearW << 16) / (farY - nearY - 1);
							// y5 can sit above nearY after clamping, so the start positions step
							// back by (y5 - nearY) rows.
							int posX = (nearX << 16) + (y5 - nearY) * stepX;
							int posW = (nearW << 16) + (y5 - nearY) * stepW;
							int nextBottom;
							if (slideLeft + slideRight < glyphScale) {
								Image[] images = glyphImages[curKind & 1];
								// one image row per scanline, cut to the current clip window
								while (y5 >= farY) {
									int rowW = posW >> 16;
									// Glyph images come in 4-pixel width steps starting at 22. For
									// example, a row 60 wide uses image (60 - 22) >> 2 = 9.
									int idx = rowW - 22 >> 2;
									int width = images[idx].getWidth();
									// The image is centred on the row. glyphWidths gives one width
									// unit inside that image, so the same slide cuts trim its left
									// and right.
									int rowX = (posX >> 16) - (width - rowW >> 1);
									int srcX = glyphWidths[idx] * slideLeft;
									int dstX = rowX + srcX;
									int srcW = width - (srcX + glyphWidths[idx] * slideRight);
									int over;
									// Cuts the source region to this slice's window on the left,
									// then on the right.
									if ((over = dstX - clipLeft[k]) < 0) {
										srcW += over;
										srcX -= over;
										dstX = clipLeft[k];
									}
									if ((over = clipLeft[k] + clipWidth[k] - (dstX + srcW)) < 0) {
										srcW += over;
									}
									if (srcW > 0) {
										// Anchor 20 is Graphics.TOP | LEFT, and transform 0 draws
										// the region unrotated.
										gfx.drawRegion(images[idx], srcX, 0, srcW, 1, 0, dstX, y5, 20);
									}
									y5--;
									posX -= stepX;
									posW -= stepW;
								}
								// Rows painted here are now covered, so the next slice may only
								// use rows above the last one drawn.
								nextBottom = y5 + 1;
							} else {
								nextBottom = farY;
							}
							clipBottom = nextBottom;
						}
					}
				}
				// curKind advances with every slice, drawn or skipped, so it stays in step with
				// sliceSegment.
				if (++curKind >= loopLength) {
					curKind = 0;
				}
				if ((special & 0x20) != 0) {
					edgeStarted = false;
				}
			} else if (++curKind >= loopLength) {
				curKind = 0;
			}
		}
		// The window left after all walls is kept at index 10 for later drawing.
		clipLeft[10] = clipX;
		clipWidth[10] = clipW;
	}

	// Advances all actors and the camera by the elapsed time.
	private static void update(int t) throws Exception {
		// Each actor runs its logic, then moves. Player bounds are refreshed before any collision
		// check, and rival and boss bounds just before their own checks.
		frameCounter3++;
		player.updatePlayer(t);
		player.move(t);
		enemyUnit.updateEnemy(t);
		enemyUnit.move(t);
		rival.updateRival(t);
		rival.move(t);
		bossData.updateBoss(t);
		bossData.move(t);
		activePlayer.updateHelper(t);
		for (int i = 0; i < trafficUnits.length; i++) {
			trafficUnits[i].updateTraffic(t);
		}
		player.updateBounds();
		if (!player.skipCollisions) {
			for (int i = 0; i < trafficUnits.length; i++) {
				if (trafficUnits[i].active) {
					trafficUnits[i].collideWithPlayer();
				}
			}
			if (rival.active) {
				rival.updateBounds();
				rival.collideWithPlayer();
			}
			if (enemyUnit.active) {
				enemyUnit.collideWithPlayer();
			}
		}
		escortUnit.updateEscort(t);
		if (!player.skipCollisions && bossData.active) {
			bossData.updateBounds();
			bossData.collideWithPlayer();
		}
		// In mode 1 the count is 0 or 1 from whether the rival has anything remaining, or from
		// whether it is within -100 of the player. In other modes it is the rival's rank plus one
		// when the rival is that close. Outside mode 2, a change sets bit 0x10 of redrawFlags.
		if (!isBonusMode) {
			if (gameMode == 1) {
				if (!rival.active) {
					laneCount = rival.remaining() <= 0 ? 0 : 1;
				} else {
					laneCount = 0;
					if (rival.distanceTo(player) > -100) {
						laneCount++;
					}
				}
			} else {
				laneCount = rival.rank;
				if (rival.active && rival.distanceTo(player) > -100) {
					laneCount++;
				}
			}
		}
		if (lastLaneCount != laneCount) {
			if (gameMode != 2) {
				redrawFlags |= 0x10;
			}
			lastLaneCount = laneCount;
		}
		horizonY2 = 132 + (cameraZ >> 1);
		bumpOffset = 0;
		// Eases camSmooth toward the player's height by t * 5 / 4096 of the gap, capped at the
		// whole gap. For example, t = 100 closes about 12 percent.
		camSmooth += Math.min(Math.max(t * 5, 0), 4096) * (player.height - camSmooth) >> 12;
		lukValue = player.segment;
		// The camera sits 640 + camZ behind the player. If that falls before the segment start it
		// moves back one segment, wrapping at 0. For example, segmentPos 300 with camZ 0 gives
		// -340, which becomes 684 in the previous segment.
		expCurrent = player.segmentPos - (640 + camZ);
		int baseX;
		int angle;
		if (expCurrent < 0) {
			// camera sits in the previous segment
			expCurrent += 1024;
			lukValue--;
			if (lukValue < 0) {
				lukValue += loopLength;
			}
			curve = -(angleStep[player.segment] * player.segmentPos) >> 10;
			camX = player.lateral;
			camX -= FixedMath.sinTable[512 - curve & 0x7ff] << 10 >> 12;
			baseX = camX;
			angle = curve + angleStep[player.segment];
		} else {
			curve = angleStep[player.segment] * (1024 - player.segmentPos) >> 10;
			baseX = player.lateral;
			angle = curve;
		}
		camX = baseX - (FixedMath.sinTable[512 - angle & 0x7ff] * player.segmentPos >> 12);
		if (!bgmOn) {
			camX += bumpOffset;
		}
		// The camera pitch eases toward the camera segment's pitch in the same way, at t * 3.
		camAngle += Math.min(Math.max(t * 3, 0), 4096) * (segmentPitch[lukValue] - camAngle) >> 12;
		int curveTotal = curveAccum + (angleStep[player.segment] * player.segmentPos >> 10);
		// Heading is divided by each layer's parallax and wrapped to 2048, then mapped onto 176
		// pixels. A wrapped value of 1024 gives a scroll of 88.
		farScrollX = 176 * ((curveTotal << 7) / farParallax & 0x7ff) >> 11;
		nearScrollX = 176 * ((curveTotal << 7) / nearParallax & 0x7ff) >> 11;
		int pitchTotal = pitchAccum + (segmentPitch[player.segment] * player.segmentPos >> 10);
		int farLift = ((FixedMath.sinTable[512 - camAngle & 0x7ff] << 13) / farParallax >> 12) + cameraZ;
		int nearLift = ((FixedMath.sinTable[512 - camAngle & 0x7ff] << 13) / nearParallax >> 12) + cameraZ;
		farScrollY = farBaseY + (pitchTotal << 2) / farParallax + farLift;
		nearScrollY = nearBaseY + (pitchTotal << 2) / nearParallax + nearLift;
		updateScenery(t);
		updateRace(t);
		if (gameMode == 1) {
			// handlePlayerState runs only on the update where the player enters state 2.
			if (player.state == 2 && player.state != player.prevState) {
				handlePlayerState();
			}
			// Event 15 is triggered on each update made while the player is on a segment divisible
			// by 50, the rival is inactive and it still has something remaining.
			if (!rival.active && rival.remaining() > 0 && player.segment % 50 == 0) {
				triggerEvent(15);
			}
		}
	}
}
