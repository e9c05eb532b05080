/*
 * Draws one frame of a pseudo-3D road onto a 176-pixel-wide screen whose play area runs from row
 * 44 to row 196, using per-segment tables filled before drawing. renderFrame runs buildSegments
 * and drawRoad, paints two horizontally wrapping background images with colour fills around them,
 * then sorts every active actor into a per-segment list with enqueueActor before calling
 * drawTrack. drawTrack walks the segments from far (9) to near (0), so nearer shapes overwrite
 * farther ones. In each segment it draws checkered bands, road panels, object shapes and that
 * segment's actors. World points become screen points as x = 88 + (wx * scale >> 12) and y =
 * horizonY2 - (wy * scale >> 12), with scale in 12-bit fixed point. All state is held in static
 * fields shared by these methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static final int[] levelOrder = {1, 5, 3, 4, 2, 6, 7};
    static Graphics  gfx      = null;
    static long      startTime;
    static byte[]    dataBuffer2;
    static int       frameCounter3  = 0;
    static long      totalTime      = 0L;
    static int       sceneState;
    static int       frameTick;
    static int       pendingScene;
    static byte      phase;
    static int       atkValue;
    static int       expCurrent;
    static int       horizonY2;
    static Image     fontImage2;
    static Image     bgImage2;
    static int       drawX, groundY, drawY;
    static int       menuCancel, cameraZ, colorSky, colorGround, bottomBandColor;
    static int       blendAmount, fogStart, nameX, colorGlow, colorShadow, bgColor;
    static int       loopLength;
    static byte[]    animFrameCounts;
    static short[][][] animFrames;
    static int[]     effectIds3;
    static byte[]    bufferA;
    static short[]   graphicShorts;
    static short[]   collisionTable;
    static byte[]    bufferB;
    /**
     * Per-segment projection tables indexed by segment 0 (near) to 10: graphicIds is the segment
     * id, graphicX the world x, graphicY the depth, graphicW the height and graphicOffset the
     * 12-bit projection scale, where 0 marks a segment that cannot be projected.
     */
    static int[]     graphicIds, graphicX, graphicY, graphicW, graphicOffset;
    /**
     * Per-segment clip box: left x in clipLeft2, width in clipWidth and bottom row in clipLeft.
     * The top row is always 44.
     */
    static int[]     clipLeft, clipLeft2, clipWidth;
    static short[]   graphicShortsC;
    /**
     * Per-segment draw lists kept sorted by descending posY. graphicShortsC holds how many entries
     * each list uses.
     */
    static Actor[][] actorGrid;
    static short[]   farCount;
    /**
     * Per-segment lists of actors of kind 0 or 4, whose update() drawTrack calls. farCount holds
     * how many entries each list uses.
     */
    static Actor[][] actorGrid2;

    static int       clipBottom;
    /**
     * Screen left x, width and bottom row of each segment's road edge. drawTrack reads index s +
     * 1, so these arrays need one more entry than the segments drawn.
     */
    static int[]     edgeLeftX, edgeBottomY, edgeWidth;
    static int       hudTop, hudLeft, hudRight, hudBottom;
    static int[]     colorSet;
    static short[]   itemShortsA, itemShortsB;
    static int       colorPanelA, colorPanelB, colorPanelC, colorPanelD, accentColor;
    static int       scrollSpeedY, heightScale, heightOffset;
    static Actor     player, enemyUnit, bossData, bonusBanner, activePlayer, bonusEngine;
    static Actor[]   cars;
    static boolean   freezeMode;
    /**
     * Five entries of {angle, length offset}. The angle is in units of a 2048-step circle,
     * matching the & 2047 used on Trig.sinTable.
     */
    static int[][]   dirTable = new int[5][2];
    static int       dirIndex = 0;
    static int       dirTimer;
    static int       clipShift = 0;
    static int       cursorCol = 0;
    /**
     * Nine triples of {dx, dy, rise} used for the level-3 lines: dx and dy offset the start point
     * from the player, and the end row is 196 - rise.
     */
    static int[] moveOffsets = {
        -15,-20,15, 16,-20,5, -9,-24,2, 10,-24,2,
         -4,-24,2,  5,-24,2,  0,-24,2,-13,-20,5, 14,-20,15
    };
    /**
     * Eight rows of indices 0..8 into the triples of moveOffsets. renderFrame picks one row per
     * two dirTable-timer steps.
     */
    static int[][] moveTable = {
        {2,5,7,8},{3,4},{0,6},{5,8},{1,2},{0,8},{4,5,7,8},{0,1,2,3,6}
    };

    /**
     * Painter's loop from segment 9 down to 0. Within each segment it draws the checkered band,
     * then the road panel that joins it to the previous drawn segment, then the segment's object
     * shapes, then its actors. It must run after enqueueActor has filled actorGrid for the frame.
     */
    private static void drawTrack() throws Exception {
        int hLx = 0, hRx = 0, hY = 0;
        boolean hSeen = false;
        // The road's horizontal drift between segments 0 and 3, divided by 10. renderFrame reads
        // it after this call as the end-point shift of the dirTable lines.
        dirIndex = (graphicX[3] - graphicX[0]) / 10;
        for (int s = 9; s >= 0; s--) {
            resetClip();
            // Narrows the reset clip to this segment's box, so anything drawn for it cannot spill
            // past the edges computed for it.
            gfx.clipRect(clipLeft2[s], 44, clipWidth[s], clipLeft[s] - 44);
            int segId = graphicIds[s],
                segX = graphicX[s],
                segZ = graphicY[s],
                segY = graphicW[s],
                segScale = graphicOffset[s];
            // Linear fog weight from 0 at fogStart to 256 at depth 10240. For example, with
            // fogStart 2048 and segZ 6144 it gives (4096 << 8) / 8192 = 128. The shift binds after
            // the subtraction.
            int fog = segZ > fogStart
                              ? (segZ - fogStart << 8) / (10240 - fogStart) : 0;
            // Segment id 0 closer than depth 500 gets a 2 by 8 checkerboard spanning heights 500
            // to 800 above the road, with a black post at each edge.
            if (segId == 0 && segZ > 500) {
                int wTop = segY + 800;
                int hTop = segY + 500;
                int tlx = edgeLeftX[s];
                int tlx2 = tlx + edgeWidth[s];
                // tlx4 is the screen row of the band top (height + 800) and tlx3 the row of the
                // band bottom (height + 500).
                int tlx4 = horizonY2 - (wTop * segScale >> 12);
                int tlx3 = horizonY2 - (hTop * segScale >> 12);
                // Each row starts on colour xi & 1 and toggles every column, so neighbouring cells
                // alternate black and white in both directions.
                for (int xi = 0; xi < 2; xi++) {
                    int xj = xi & 1;
                    for (int xk = 0; xk < 8; xk++) {
                        gfx.setColor(xj == 0 ? 0 : 0xFFFFFF);
                        fillClippedRect(
                            ((tlx2 - tlx) * xk >> 3) + tlx,
                            ((tlx3 - tlx4) * xi >> 1) + tlx4,
                            (tlx2 - tlx >> 3) + 1,
                            (tlx3 - tlx4 >> 1) + 1);
                        xj = xj + 1 & 1;
                    }
                }
                gfx.setColor(0);
                gfx.drawLine(tlx, tlx4, tlx, edgeBottomY[s]);
                gfx.drawLine(tlx2, tlx4, tlx2, edgeBottomY[s]);
            }
            // On segment 2, a shown bonusBanner is reset before nearer segments draw over it.
            if (bonusBanner.active && s == 2) {
                bonusBanner.reset();
            }
            // Road quads
            byte quadFlags2;
            // A panel is drawn only when both top flag bits 0xC0 are set for this segment id.
            if ((quadFlags2 = bufferB[segId]) != 0 && (quadFlags2 & 0xC0) == 0xC0) {
                int lx;
                int ly;
                int rx;
                // The nearest segment spans the full 176-pixel width, shifted by clipShift, with
                // its top at row 44. Other segments use their projected edges, raised by
                // heightOffset.
                if (s == 0) {
                    lx = 0 - clipShift;
                    rx = 176 - clipShift;
                    ly = 44;
                } else {
                    lx = edgeLeftX[s];
                    rx = lx + edgeWidth[s];
                    ly = horizonY2 - ((segY + heightOffset) * segScale >> 12);
                }
                // hSeen says a previous, farther panel left its edges in hLx, hRx and hY. Only
                // then is the gap between the two filled, so the first panel drawn forms no joint.
                if (hSeen) {
                    int rCol, rBrdr;
                    if ((segId & 1) == 0) {
                        rCol = colorPanelA; rBrdr = colorPanelB;
                    } else {
                        rCol = colorPanelC; rBrdr = colorPanelD;
                    }
                    // Parity of the segment id picks one of two colour pairs, which gives
                    // alternating stripes. Both colours are mixed with blendAmount by the fog
                    // weight.
                    int fPanel = rBrdr;
                    if (fog > 0) {
                        rCol = blendColor(blendAmount, rCol, fog);
                        fPanel = blendColor(blendAmount, fPanel, fog);
                    }
                    int rbrY = edgeBottomY[s + 1];
                    gfx.setColor(fPanel);
                    // The inner rectangle spans from this panel's top row to the previous panel's
                    // row. The four triangles then fill the slanted left and right sides between
                    // this segment's edge and the previous one.
                    fillClippedRect(lx, ly, rx - lx, hY - ly);
                    gfx.setColor(rCol);
                    int rbY = edgeBottomY[s];
                    fillTriangle(lx, ly, lx, rbY, hLx, hY);
                    fillTriangle(hLx, hY, lx, rbY, hLx, rbrY);
                    fillTriangle(rx, ly, rx, rbY, hRx, hY);
                    fillTriangle(hRx, hY, rx, rbY, hRx, rbrY);
                }
                // Stores this panel's edges for the next, nearer segment to join to.
                hLx = lx;
                hRx = rx;
                hY = ly;
                hSeen = true;
                // Flag 0x10 adds a raised block: two side pillars of width bound (panel width
                // times scrollSpeedY over 1024) and a top band. heightOffset must be non-zero for
                // the division.
                if ((quadFlags2 & 0x10) != 0) {
                    int bound = (rx - lx) * scrollSpeedY >> 10;
                    int topY = edgeBottomY[s];
                    int topY2 = ly - (topY - ly) * heightScale / heightOffset;
                    int rdAcc = accentColor;
                    if (fog > 0) rdAcc = blendColor(blendAmount, rdAcc, fog);
                    gfx.setColor(rdAcc);
                    fillClippedRect(lx - bound, topY2, bound, topY - topY2);
                    fillClippedRect(rx, topY2, bound, topY - topY2);
                    fillClippedRect(lx, topY2, rx - lx, ly - topY2);
                    hSeen = false; // continuity broken after special segment
                }
            }
            // Road objects
            short itemFlags;
            // The top nibble picks the object kind, bit 0x800 mirrors it and the low 11 bits index
            // the item. The depth test also keeps segZ above zero for the sprite scale
            // division below.
            if ((itemFlags = collisionTable[segId]) != 0 && segZ > 500) {
                if ((itemFlags & 0xF000) == 0x3000 && s != 0 && s < 15) {
                    // cMir mirrors every shape of the item across the segment centre by negating
                    // its x offsets.
                    int cMir = (itemFlags & 0x800) != 0 ? 1 : 0;
                    int cItem = itemFlags & 0x7FF;
                    int cColor = 0;
                    // Each entry of animFrames[cItem] is one command: 0 sets the colour, 1 fills a
                    // box, 2 fills a triangle and 3 draws a line. The colour stays in effect for
                    // later commands of the same item.
                    for (int ci = 0; ci < animFrameCounts[cItem]; ci += 1) {
                        short[] fls = animFrames[cItem][ci];

                        if (fls[0] == 0) {
                            // Colour command: fls[1], fls[2] and fls[3] are the red, green and
                            // blue parts, packed as 0xRRGGBB and then fogged.
                            cColor = fls[3] + (fls[2] << 8) + (fls[1] << 16);

                            if (fog != 0)
                                cColor = blendColor(blendAmount, cColor, fog);
                        }
                        else if (fls[0] == 1) {
                            // Box command: fls[1] is the x offset, fls[3] the width, fls[2] the
                            // base height and fls[4] the height, all projected with this segment's
                            // scale.
                            int leftX;
                            int rightX;

                            if (cMir != 0) {
                                leftX = -fls[1] + segX - fls[3];
                                rightX = -fls[1] + segX;
                            } else {
                                leftX = fls[1] + segX;
                                rightX = leftX + fls[3];
                            }

                            int shapeBottom = fls[2] + segY;
                            int shapeTop = fls[2] + segY + fls[4];
                            int screenLeft = 88 + (leftX * segScale >> 12);
                            int screenRight = 88 + (rightX * segScale >> 12);
                            int screenTop = horizonY2 - (shapeTop * segScale >> 12);
                            int screenBottom = horizonY2 - (shapeBottom * segScale >> 12);
                            gfx.setColor(cColor);
                            fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (fls[0] == 2) {
                            // Triangle command: each vertex's height short carries a segment
                            // offset in its bits from 14 up, added to s, and the height itself in
                            // its low 13 bits. This lets one shape span several segments.
                            int seg1 = s + (fls[2] >> 14);
                            int seg2 = s + (fls[4] >> 14);
                            int seg3 = s + (fls[6] >> 14);
                            // Vertices must fall on segments 0 to 9, and every scale must be
                            // non-zero. Otherwise the whole triangle is skipped.
                            if (
                                seg1 < 10
                                && seg2 < 10
                                && seg3 < 10) {
                                int scale1 = graphicOffset[seg1];
                                int scale2 = graphicOffset[seg2];
                                int scale3 = graphicOffset[seg3];
                                if (
                                    scale1 != 0
                                    && scale2 != 0
                                    && scale3 != 0) {
                                    int y1 = (fls[2] & 8191) + graphicW[seg1];
                                    int y2 = (fls[4] & 8191) + graphicW[seg2];
                                    int y3 = (fls[6] & 8191) + graphicW[seg3];
                                    int x1;
                                    int x2;
                                    int x3;
                                    if (cMir != 0) {
                                        x1 = -fls[1] + graphicX[seg1];
                                        x2 = -fls[3] + graphicX[seg2];
                                        x3 = -fls[5] + graphicX[seg3];
                                    } else {
                                        x1 = fls[1] + graphicX[seg1];
                                        x2 = fls[3] + graphicX[seg2];
                                        x3 = fls[5] + graphicX[seg3];
                                    }

                                    int sx1 = 88 + (x1 * scale1 >> 12);
                                    int sx2 = 88 + (x2 * scale2 >> 12);
                                    int sx3 = 88 + (x3 * scale3 >> 12);
                                    int sy1 = horizonY2 - (y1 * scale1 >> 12);
                                    int sy2 = horizonY2 - (y2 * scale2 >> 12);
                                    int sy3 = horizonY2 - (y3 * scale3 >> 12);
                                    gfx.setColor(cColor);
                                    fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
                                }
                            }
                        } else if (fls[0] == 3) {
                            // Line command: same vertex encoding as the triangle, but it accepts
                            // segment 10 too.
                            int seg1 = s + (fls[2] >> 14);
                            int seg2 = s + (fls[4] >> 14);
                            if (
                                seg1 <= 10 && seg2 <= 10) {
                                int scale1 = graphicOffset[seg1];
                                int scale2 = graphicOffset[seg2];
                                if (
                                    scale1 != 0
                                    && scale2 != 0) {
                                    int y1 = (fls[2] & 8191) + graphicW[seg1];
                                    int y2 = (fls[4] & 8191) + graphicW[seg2];
                                    int x1;
                                    int x2;

                                    if (cMir != 0) {
                                        x1 = -fls[1] + graphicX[seg1];
                                        x2 = -fls[3] + graphicX[seg2];
                                    } else {
                                        x1 = fls[1] + graphicX[seg1];
                                        x2 = fls[3] + graphicX[seg2];
                                    }

                                    int sx1 = 88 + (x1 * scale1 >> 12);
                                    int sx2 = 88 + (x2 * scale2 >> 12);
                                    int sy1 = horizonY2 - (y1 * scale1 >> 12);
                                    int sy2 = horizonY2 - (y2 * scale2 >> 12);
                                    gfx.setColor(cColor);
                                    gfx.drawLine(sx1, sy1, sx2, sy2);
                                }
                            }
                        }
                    }
                }
                // This box kind reads segment s + 1 for its far face, so it is not drawn on the
                // farthest segment, 9; that segment's actors below still are.
                if ((itemFlags & 0xF000) == 0x2000 && s < 9) {
                    // Box object: the front face is projected on this segment and the back face on
                    // segment s + 1. The horizontal start is nameX + hudTop, the width comes from
                    // itemShortsA and the height from itemShortsB.
                    int fMir = (itemFlags & 0x800) != 0 ? 1 : 0;
                    int fItem = itemFlags & 0x7FF;
                    int fGap1 = nameX + hudTop;
                    short fGap2 = itemShortsA[fItem];
                    // Mirroring reflects the span [fGap1, fGap1 + width] across zero, so the box
                    // lands on the other side at the same distance.
                    if (fMir != 0)
                        fGap1 = -fGap1 - fGap2;
                    int fGap3 = fGap1 + fGap2;
                    int fbxLl = 88 + ((segX + fGap1) * segScale >> 12);
                    int fbxLr = 88 + ((segX + fGap3) * segScale >> 12);
                    int fbyBl = horizonY2 - ((segY + itemShortsB[fItem]) * segScale >> 12);
                    int fbyBr = horizonY2 - (segY * segScale >> 12);
                    int fsc1 = graphicOffset[s + 1];
                    int fr2 = graphicW[s + 1];
                    int fru = horizonY2 - ((fr2 + itemShortsB[fItem]) * fsc1 >> 12);
                    int frl = horizonY2 - (fr2 * fsc1 >> 12);
                    // The front face is itemColour mixed with black by hudLeft, then fogged.
                    int fc2 = blendColor(colorSet[fItem], 0, hudLeft);
                    if (fog != 0)
                        fc2 = blendColor(blendAmount, fc2, fog);
                    gfx.setColor(fc2);
                    fillClippedRect(fbxLl, fbyBl, fbxLr - fbxLl, fbyBr - fbyBl);
                    int ftopR = 88 + ((graphicX[s + 1] + fGap3) * fsc1 >> 12);
                    int ftopL = 88 + ((graphicX[s + 1] + fGap1)* fsc1 >> 12);
                    int px1;
                    int py1;
                    int px2;
                    int py2;
                    int px3;
                    int py3;
                    // If the back face's right edge projects right of the front's, the right side
                    // is visible and is tinted toward white by hudBottom. Otherwise the left side
                    // is shaded toward black by hudRight. Each branch draws one triangle and sets
                    // up the second.
                    if (ftopR > fbxLr) {
                        int fTc1 = blendColor(colorSet[fItem], 0xFFFFFF, hudBottom);
                        if (fog != 0)
                            fTc1 = blendColor(blendAmount, fTc1, fog);
                        gfx.setColor(fTc1);
                        fillTriangle(fbxLr, fbyBl, ftopR, fru, fbxLr, fbyBr);
                        px1 = ftopR;
                        py1 = fru;
                        px2 = fbxLr;
                        py2 = fbyBr;
                        px3 = ftopR;
                        py3 = frl;
                    } else {
                        int fTc2 = blendColor(colorSet[fItem], 0, hudRight);
                        if (fog != 0)
                            fTc2 = blendColor(blendAmount, fTc2, fog);
                        gfx.setColor(fTc2);
                        fillTriangle(ftopL, fru, fbxLl, fbyBl, ftopL, frl);
                        px1 = fbxLl;
                        py1 = fbyBl;
                        px2 = ftopL;
                        py2 = frl;
                        px3 = fbxLl;
                        py3 = fbyBr;
                    }
                    // Second triangle completing the visible side face as a quad.
                    fillTriangle(px1, py1, px2, py2, px3, py3);
                }
                if ((itemFlags & 0xF000) == 0x1000) {
                    // Unlike the other kinds, this one mirrors the sprite when bit 0x800 is clear.
                    int sMir = (itemFlags & 0x800) == 0 ? 1 : 0;
                    int sItm = itemFlags & 0x7FF;
                    short sWv = graphicShorts[sItm];
                    int sFrm = bufferA[sItm] & 255;
                    int sxSh = sWv + segX;
                    // bufferA gives the unsigned frame number, and effectIds3 gives that frame's
                    // height offset.
                    int sySh = effectIds3[sFrm] + segY;
                    // Sprite scale is (640 + atkValue) * 4096 / depth, capped at 4096 for full
                    // size. For example, atkValue 0 at depth 1280 gives 2048, half size. The depth
                    // test above keeps segZ above 500.
                    int ssc = Math.min(4096, (640 + atkValue << 12) / segZ);
                    int sdsx = 88 + (sxSh * segScale >> 12);
                    int sdsy = horizonY2 - (sySh * segScale >> 12);
                    drawScaledFrame(10 + sFrm, ssc, sdsx, sdsy, sMir != 0 ? 1 : 0);
                }
            }
            // Actors in the update list are updated first, then the draw list is drawn from
            // largest posY to smallest, so later entries appear on top.
            if (s <= 12) {
                Actor[] ai = actorGrid2[s];
                short aiTotal = farCount[s];
                for (int ai2 = 0; ai2 < aiTotal; ai2++)
                    ai[ai2].update();
                Actor[] ac = actorGrid[s];
                short acTotal = graphicShortsC[s];
                for (int ac2 = 0; ac2 < acTotal; ac2++)
                    ac[ac2].draw();
            }
        }
        // Restores the full clip, since the loop left the clip of segment 0 in place.
        resetClip();
    }

    /**
     * Fills a band from row try_ (top) to row trx (bottom) split by a slanted edge running from x
     * ltx to x lty. The part left of the edge, down to border, gets colRight. The part right of
     * it, out to max(lbx, lby), gets colLeft. Nothing is drawn unless that max lies right of
     * border.
     */
    private static void fillTrapezoidLeft(int ltx, int lty, int lbx, int lby,
            int trx, int try_, int border, int colLeft, int colRight) {
        int tx1, ty1, tx2;
        int ty3 = trx;
        // Edge leaning right toward the top. If its bottom end lies left of border, ty3 becomes
        // the row where the edge crosses border, and the bottom x is clamped there.
        if (lty > ltx) {
            if (ltx < border) {
                ty3 = try_ + (trx - try_) * (border - lty) / (ltx - lty) + 1;
                ltx = border;
            }
            tx1 = ltx;
            ty1 = try_;
            tx2 = lty;
        } else {
            // Edge leaning left toward the top. Only the top x is clamped to border, and the
            // triangle's third corner moves to the bottom row.
            if (lty < border) lty = border;
            tx1 = lty;
            ty1 = trx;
            tx2 = ltx;
        }
        int th1;
        if ((th1 = Math.max(lbx, lby)) > border) {
            // The colLeft rectangle is drawn first and only reaches past the edge's far x. The
            // colRight triangle then overwrites the part left of the slanted edge.
            if (th1 > tx2) {
                gfx.setColor(colLeft);
                gfx.fillRect(tx1, try_, th1 - tx1, trx - try_);
            }
            gfx.setColor(colRight);
            if (tx2 > border)
                gfx.fillTriangle(ltx, ty3, lty, try_, tx1, ty1);
            if (tx1 > border)
                gfx.fillRect(border, try_, tx1 - border, trx - try_);
        }
    }

    /**
     * Mirror of fillTrapezoidLeft for the right side. colRight fills from the edge to clipRight,
     * and colLeft fills from min(lbx, lby), raised to at least border, up to the edge. Nothing is
     * drawn unless that min lies left of clipRight.
     */
    private static void fillTrapezoidRight(int ltx, int lty, int lbx, int lby,
            int trx, int try_, int border, int clipRight, int colLeft, int colRight) {
        int tx1, ty1, tx2;
        int ty3 = trx;
        // Edge leaning left toward the top. A bottom end past clipRight is cut at the row where
        // the edge crosses clipRight.
        if (lty < ltx) {
            if (ltx > clipRight) {
                ty3 = try_ + (trx - try_) * (clipRight - lty) / (ltx - lty) + 1;
                ltx = clipRight;
            }
            tx1 = ltx;
            tx2 = lty;
            ty1 = try_;
        } else {
            if (lty > clipRight) lty = clipRight;
            tx1 = lty;
            tx2 = ltx;
            ty1 = trx;
        }
        int th1;
        if ((th1 = Math.min(lbx, lby)) < clipRight) {
            if (th1 < tx2) {
                gfx.setColor(colLeft);
                if (th1 < border) th1 = border;
                gfx.fillRect(th1, try_, tx1 - th1, trx - try_);
            }
            gfx.setColor(colRight);
            if (tx2 < clipRight)
                gfx.fillTriangle(ltx, ty3, lty, try_, tx1, ty1);
            if (tx1 < clipRight)
                gfx.fillRect(tx1, try_, clipRight - tx1, trx - try_);
        }
    }

    /**
     * Order matters: buildSegments and drawRoad come first, then the backgrounds, then every actor
     * is enqueued before drawTrack reads the per-segment lists. The overlay lines are drawn last,
     * so they sit above everything.
     */
    private static void renderFrame() throws Exception {
        buildSegments();
        resetClip();
        drawRoad();
        resetClip();
        // bgImage2 is drawn from row menuCancel. Its visible height is cut so it ends no lower
        // than clipBottom.
        int bgRow = bgImage2.getHeight();
        int bgEnd;
        if ((bgEnd = menuCancel + bgRow) > clipBottom) {
            bgRow = clipBottom - menuCancel;
            bgEnd = clipBottom;
        }
        // The backgrounds are drawn only when segment 10's clip width is positive. Its clip then
        // confines them horizontally to rows 44 to 196.
        if (clipWidth[10] > 0) {
            resetClip();
            // Fill above (sky scroll)
            if (cursorCol > 0) {
                gfx.setColor(colorSky);
                gfx.fillRect(0 - clipShift, 44 - cursorCol, 176,cursorCol);
            } else if (cursorCol < 0) {
                gfx.setColor(bgColor);
                gfx.fillRect(0 - clipShift, 196, 176, -cursorCol);
            }
            gfx.clipRect(clipLeft2[10], 44, clipWidth[10], 152);
            int bg2Row = fontImage2.getHeight();
            int bgEnd2;
            // fontImage2 starts at row groundY and is clamped to clipBottom the same way.
            if ((bgEnd2 = groundY + bg2Row) > clipBottom) {
                bg2Row = clipBottom - groundY;
                bgEnd2 = clipBottom;
            }
            // Fill sky above the first background image
            if (groundY > 44) {
                gfx.setColor(colorSky);
                gfx.fillRect(0 - clipShift, 44, 176, Math.min(groundY, clipBottom) - 44);
            }
            // Fill between the two background images
            if (bgEnd2 < bgEnd) {
                gfx.setColor(colorGround);
                fillClippedRect(0 - clipShift, bgEnd2, 176, bgEnd - bgEnd2);
            } else {
                // When the first image reaches past the second's end, it is cut to end where the
                // second ends.
                bg2Row = bgEnd - groundY;
            }
            // Draw first background image, wrapped horizontally
            if (bg2Row > 0) {
                // Horizontal wrap for an image 176 wide: columns 0..175-drawX go to x = drawX and
                // the last drawX columns to x = 0. For example, drawX 40 puts 136 columns at x 40
                // and 40 columns at x 0.
                gfx.drawRegion(fontImage2, 0, 0, 176 - drawX, bg2Row, 0, drawX - clipShift, groundY, 0);
                gfx.drawRegion(fontImage2, 176 - drawX, 0, drawX, bg2Row, 0, -clipShift, groundY, 0);
            }
            // Draw second background image, wrapped horizontally
            if (bgRow > 0) {
                gfx.drawRegion(bgImage2, 0, 0, 176 - drawY, bgRow, 0, drawY - clipShift, menuCancel, 0);
                gfx.drawRegion(bgImage2, 176 - drawY, 0, drawY, bgRow, 0, -clipShift, menuCancel, 0);
            }
            // Fill strip below the second background image
            if (bgEnd < clipBottom) {
                gfx.setColor(bottomBandColor);
                gfx.fillRect(0 - clipShift, bgEnd, 176,clipBottom - bgEnd);
            }
        }
        // Cars are left out of the draw lists while freezeMode is set. The fixed actors follow,
        // and player is enqueued last, so it is drawn over others with equal posY.
        if (!freezeMode) {
            for (int vl = 0; vl < cars.length; vl++) enqueueActor(cars[vl]);
        }
        enqueueActor(bonusEngine);
        enqueueActor(enemyUnit);
        enqueueActor(activePlayer);
        enqueueActor(bossData);
        enqueueActor(player);
        // dirIndex is recomputed here, before the overlay below reads it.
        drawTrack();
        if (!freezeMode && player.level > 1) {
            resetClip();
            clipRect(1, 45, 174, 150);

            // Five lines, each starting 20 units from the point (88, 120 + cameraZ) along its
            // dirTable angle. Each ends at (60 - cameraZ + lengthOffset) / 10 units along that
            // angle, shifted right by dirIndex.
            for (int al = 0; al < 5; al++) {
                // Cosine is read as sin(512 - a), 512 being a quarter of the 2048-step circle. &
                // 2047 keeps the index in range for negative or wrapped angles.
                int aCos = Trig.sinTable[512 - dirTable[al][0] & 2047] << 4;
                int aSin = Trig.sinTable[dirTable[al][0] & 2047] << 4;
                int aLen = (60 - cameraZ + dirTable[al][1]) / 10;
                int aDst = aCos * 20 >> 12;
                int aDst2 = aSin * 20 >> 12;
                int aDst3 = aCos * aLen >> 12;
                int aDst4 = aSin * aLen >> 12;

                // Angles from 624 to 1416 inclusive take colorGlow, and all others take
                // colorShadow.
                if (dirTable[al][0] >= 624
                    && dirTable[al][0] <= 1416)
                    gfx.setColor(colorGlow);
                else
                    gfx.setColor(colorShadow);
                gfx.drawLine(88 + aDst, 120 + cameraZ + aDst2, 88 + dirIndex + aDst3, 120 + cameraZ + aDst4);
            }
            if (player.level > 2) {
                // Picks one of the eight moveTable rows, advancing every two steps of dirTimer and
                // repeating after sixteen.
                int ai = dirTimer >> 1 & 7;
                int[] aMoves = moveTable[ai];

                for (int ai2 = 0; ai2 < aMoves.length; ai2++) {
                    int am = aMoves[ai2] * 3;
                    // Start point is the triple's offset from the player, shifted left 15 pixels
                    // per unit of player.scale.
                    int apx = moveOffsets[am]+ player.worldX - player.scale * 15;
                    int apy = moveOffsets[am + 1] + player.worldY;
                    int an = 196 - moveOffsets[am + 2];
                    // End x lies on the ray from (88, 125) through the start point, at row an. For
                    // example, start (68, 100) and an 181 gives (20 << 12) / 25 = 3276, times -56,
                    // shifted right by 12 gives -45, so x = 133. A start on row 125 keeps its x,
                    // avoiding a division by zero.
                    int as = apy == 125
                              ? apx : 88 - ((88 - apx << 12) / (125 - apy) * (125 - an) >> 12);
                    gfx.setColor(14600869);
                    gfx.drawLine(apx, apy, as, an);
                }
            }
        }
    }

    /**
     * Adds an active actor to the draw list of the segment it stands on. The list is kept in
     * descending posY, and an actor equal to an entry goes after it. Neither count is cleared
     * here, so both must start the frame at zero.
     */
    private static void enqueueActor(Actor p) {
        if (!p.active) return;
        // Segment offset from the nearest segment, wrapped by loopLength. For example, loopLength
        // 200, nearest id 198 and column 2 give 2 - 198 + 200 = 4.
        int pGx = p.column - graphicIds[0];
        if (pGx < 0) pGx += loopLength;
        // Segments 0 to 8 are accepted. Segment 9 takes only actors with posY below expCurrent,
        // and farther actors are not enqueued.
        if (pGx < 9 || pGx == 9 && p.posY < expCurrent)
            if (p.canEnqueue(pGx)) {
                short pc =graphicShortsC[pGx];
                Actor[] pa = actorGrid[pGx];
                // A full draw list drops the actor from drawing this frame without an error.
                if (pc < pa.length) {
                    int pi = 0;
                    while (pi < pc && pa[pi].posY >= p.posY) pi++;
                    for (int pi2 = pc; pi2 > pi; pi2 --) pa[pi2] = pa[pi2 - 1];
                    pa[pi] = p;
                    graphicShortsC[pGx] ++;
                }
                // Kinds 0 and 4 also join the segment's update list, even when the draw list was
                // full.
                if (p.kind == 0 || p.kind == 4) {
                    actorGrid2[pGx][farCount[pGx]] = p;
                    farCount[pGx] ++;
                }
            }
    }
}
